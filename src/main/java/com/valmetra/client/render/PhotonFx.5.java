package com.valmetra.client.render;

import com.valmetra.config.ClientConfig;
import com.valmetra.config.EffectQuality;
import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.gameobject.emitter.data.TrailsSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.ValueSpace;
import com.lowdragmc.photon.client.gameobject.emitter.data.VelocityOverLifetimeSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction3;

/**
 * Each factory passes the builder a string key made from every parameter that builder reads. Two
 * calls with equal arguments therefore produce equal keys.
 */
public final class PhotonFx {

    private static FX blueImplode(boolean collapse) {
        return template("blue_implode_" + collapse, key -> {
            // With collapse, r = 1.7 + 0.3 = 2.0. Without it, s = 0.6 and r = 1.32.
            float s = collapse ? 1.0F : 0.60F;
            float r = 1.7F * s + 0.3F;
            // The inward speed is proportional to r, so the travel time to the centre is r /
            // (20r/6) = 0.3 for both sizes. For example, r = 2.0 gives a speed of about -6.67, and
            // r = 1.32 gives about -4.4.
            B f = new B(8, false, 160).sphere(r, 0.2F).life(5.0F, 7.0F).speed(-20.0F * r / 6.0F, -20.0F * r / 6.0F).size(0.03F, 0.05F).burst(count(collapse ? 60 : 36)).streak(1.0F, 6.0F).colors(-1509121, -5711617, 3833087).look("circle", 5938431, 1.3F);
            B c = new B(8, false, 4).dot().life(7.0F, 7.0F).speed(0.0F, 0.0F).size(1.4F * s, 1.4F * s).burst(1).sizeCurve(0.0F, 1.0F, 0.5F, 0.65F, 1.0F, 0.05F).colors(-1059524353, -1874162433, 2117887).look("circle", 4884223, 1.6F);
            B rg = new B(10, false, 4).dot().life(8.0F, 8.0F).speed(0.0F, 0.0F).size(2.6F * s, 2.6F * s).burst(1).sizeCurve(0.0F, 1.0F, 1.0F, 0.04F).colors(-2133266177, -1064515329, 2117887).look("ring", 5938431, 1.3F);
            B sp = new B(14, false, 60).sphere(0.1F, 1.0F).life(6.0F, 12.0F).speed(3.0F, 9.0F).size(0.02F, 0.035F).burstAt(7, count(collapse ? 30 : 18)).physics(0.0F, 0.82F).streak(1.0F, 6.0F).sizeCurve(0.0F, 1.0F, 0.6F, 0.8F, 1.0F, 0.0F).colors(-1, -6302465, 3173631).look("circle", 5938431, 1.5F);
            return fx(f, c, rg, sp);
        });
    }

    private static FX redChargeSpirals(boolean enraged, boolean bodyEmitter, int charge) {
        return template("red_charge_spirals_" + enraged + "_" + bodyEmitter + "_" + charge, key -> {
            // A negative charge gives full size, charge 2 gives 0.84, and any other value,
            // including 0, 1 and 3, gives 0.54.
            float chargeScale = charge < 0 ? 1.0F : charge == 2 ? 0.84F : 0.54F;
            // The factors multiply. For example, enraged with a body emitter at charge 2 gives
            // 1.34 * 0.33 * 0.84 ≈ 0.37.
            float s = (enraged ? 1.34F : 1.0F) * (bodyEmitter ? 0.33F : 1.0F) * chargeScale;
            B l = new B(20, true, count(92)).sphere(0.77F * s, 0.12F).life(10.0F, 16.0F).speed(0.0F, 0.0F).size(0.010F * s + 0.002F, 0.026F * s + 0.002F).rate(rate(enraged ? 3.2F : 1.7F)).sizeCurve(0.0F, 0.0F, 0.18F, 1.0F, 0.66F, 0.7F, 1.0F, 0.0F).colors(16713496, -1459674058, 2129791010, 13762585).look("circle", 16713494, 0.56F);
            VelocityOverLifetimeSetting v = l.c.velocityOverLifetime;
            v.setEnable(true);
            v.setSpace(ValueSpace.Local);
            // The negative radial value pulls particles back toward the emitter centre. It is
            // scaled by s so smaller variants keep the same proportions.
            v.setRadial(NumberFunction.constant(-0.72F * s));
            TrailsSetting trails = l.c.trails;
            // Trails are turned off only at LOW quality. Quality is read here and is not part of
            // the template key.
            trails.setEnable(ClientConfig.quality() != EffectQuality.LOW);
            trails.setRatio(enraged ? 0.67F : 0.45F);
            trails.setLifetime(NumberFunction.constant(5));
            // Trails end with their particle, and neither their width nor their lifetime follows
            // particle size. Width comes only from the curve below.
            trails.setDieWithParticles(true);
            trails.setSizeAffectsWidth(false);
            trails.setSizeAffectsLifetime(false);
            trails.setInheritParticleColor(true);
            trails.config.setMinVertexDistance(0.018F);
            // Every non-zero width is a multiple of s, so shrunken body and low-charge variants
            // get proportionally thinner trails.
            trails.config.setWidthOverTrail(curve(0.0F, 0.0F, 0.23F, 0.032F * s, 0.68F, 0.020F * s, 1.0F, 0.0F));
            // Trails reuse the particle renderer's materials, so the trails and their particles
            // render alike.
            trails.config.renderer.setMaterials(l.c.renderer.getMaterials());
            trails.config.lights.setEnable(true);
            B h = new B(9, false, count(40)).sphere(1.02F * s, 0.15F).life(6.0F, 8.0F).speed(-3.7F * s, -2.9F * s).size(0.016F * s, 0.036F * s).burst(count(enraged ? 34 : 22)).streak(0.82F, 6.0F).sizeCurve(0.0F, 0.0F, 0.24F, 0.88F, 0.73F, 1.0F, 1.0F, 0.0F).colors(16715804, -1476449983, -939564167, 16719154).look("circle", 16718375, 0.69F);
            B cg = new B(20, true, count(31)).sphere(0.36F * s, 0.30F).life(4.0F, 7.0F).speed(0.6F * s, 2.8F * s).size(0.014F * s, 0.029F * s).rate(rate(enraged ? 1.75F : 0.65F)).streak(0.82F, 5.0F).sizeCurve(0.0F, 0.0F, 0.22F, 1.0F, 1.0F, 0.0F).colors(16716059, -1224758347, -1644752088, 16719914).look("circle", 16716333, 0.66F);
            return fx(l, h, cg);
        });
    }

    private static FX redFlight(boolean enraged, float length) {
        // Length enters the key in twentieths, rounded. Both 3.01 and 3.02 give 60, while the
        // builder itself reads the exact length.
        return template("red_flight_" + enraged + "_" + Math.round(length * 20.0F), key -> {
            float s = enraged ? 1.45F : 1.0F;
            B b = new B(20, true, count(590)).world().sphere(0.22F * s, 0.70F).life(9.0F, 15.0F).speed(0.2F, 0.8F).size(0.023F * s, 0.05F * s).along(length).perBlock(rate(enraged ? 5.2F : 3.4F)).rate(0.45F).noise(0.67F, 0.035F).sizeCurve(0.0F, 1.0F, 0.3F, 0.93F, 0.62F, 0.54F, 1.0F, 0.0F).colors(-603992108, -1157677741, 1774654510, 5572377).look("circle", 16718131, 0.81F);
            B o = new B(20, true, 8).dot().life(2.0F, 2.0F).speed(0.0F, 0.0F).size(0.85F * s, 0.85F * s).rate(1.0F).colors(704581149, 704581149).look("circle", 16716570, 0.59F);
            B tr = new B(20, true, 400).world().sphere(0.30F * s, 0.0F).life(5.0F, 9.0F).speed(1.5F, 4.0F).size(0.020F * s, 0.035F * s).along(length).perBlock(rate(enraged ? 2.5F : 1.6F)).physics(0.0F, 0.82F).streak(1.0F, 6.0F).sizeCurve(0.0F, 1.0F, 0.6F, 0.8F, 1.0F, 0.0F).colors(-251665946, -889244592, -2034233307, 4195344).look("circle", 16717635, 1.02F);
            B burst = new B(10, false, 80).world().sphere(0.30F * s, 0.0F).life(5.0F, 10.0F).speed(5.0F * s, 12.0F * s).size(0.025F * s, 0.045F * s).burst(count(enraged ? 36 : 22)).physics(0.0F, 0.8F).streak(1.0F, 6.0F).sizeCurve(0.0F, 1.0F, 0.6F, 0.8F, 1.0F, 0.0F).colors(-3864, -42432, -1329590256, 3146756).look("circle", 16726562, 1.5F);
            B origin = new B(10, false, 4).world().dot().life(5.0F, 5.0F).speed(0.0F, 0.0F).size(1.1F * s, 1.1F * s).burst(1).sizeCurve(0.0F, 0.4F, 0.3F, 1.0F, 1.0F, 1.1F).colors(-520099616, -2130752976, 16722456).look("circle", 16726562, 1.6F);
            // The spread grows with length until the cap of 1.8, reached at a length of about
            // 3.33. A length of 2 gives 1.08.
            B slip = new B(20, true, count(82)).sphere(0.42F * s, 0.24F).life(4.0F, 7.0F).speed(0.1F, 0.46F).size(0.029F * s, 0.054F * s).along(Math.min(1.8F, length * 0.54F)).rate(rate(enraged ? 3.9F : 1.9F)).streak(0.82F, 6.0F).sizeCurve(0.0F, 0.0F, 0.20F, 1.0F, 0.66F, 0.72F, 1.0F, 0.0F).colors(16716390, -1442889885, 1894256168, 7607588).look("circle", 16258882, 0.78F);
            return fx(b, o, tr, burst, origin, slip);
        });
    }

    private static FX redBurst(boolean big) {
        return template("red_burst_" + big, key -> {
            // Only the speeds, sizes and burst counts that are multiplied by s change with big.
            // The other lifetimes and radii stay fixed.
            float s = big ? 1.75F : 1.0F;
            B debris = new B(10, false, 260).sphere(0.3F, 1.0F).life(14.0F, 26.0F).speed(7.0F * s, 19.0F * s).size(0.045F, 0.080F).burst(count(big ? 110 : 64)).physics(0.35F, 0.87F).streak(1.0F, 5.0F).sizeCurve(0.0F, 1.0F, 0.7F, 0.7F, 1.0F, 0.0F).colors(-2840, -30112, -521656292, 5244422).look("circle", 16730664, 1.35F);
            B c = new B(10, false, 4).dot().life(8.0F, 8.0F).speed(0.0F, 0.0F).size(2.6F * s, 2.6F * s).burst(1).sizeCurve(0.0F, 0.45F, 0.3F, 1.0F, 1.0F, 1.15F).colors(-5920, -1862313408, 16722456).look("circle", 16726562, 1.5F);
            B rg = new B(10, false, 4).dot().life(11.0F, 11.0F).speed(0.0F, 0.0F).size(4.2F * s, 4.2F * s).burst(1).sizeCurve(0.0F, 0.15F, 1.0F, 1.0F).colors(-14152, -1862315976, 16722456).look("ring", 16728104, 1.2F);
            B gnd = new B(10, false, 4).dot().life(16.0F, 16.0F).speed(0.0F, 0.0F).size(6.5F * s, 6.5F * s).burst(1).flat().sizeCurve(0.0F, 0.1F, 0.6F, 0.85F, 1.0F, 1.0F).colors(-12096, -1862320080, 12587024).look("ring", 16724000, 1.25F);
            B em = new B(10, false, 160).world().sphere(1.2F * s, 1.0F).life(30.0F, 50.0F).speed(0.3F, 1.5F).size(0.03F, 0.06F).burst(count(big ? 50 : 30)).physics(-0.12F, 0.95F).noise(1.2F, 0.1F).sizeCurve(0.0F, 1.0F, 0.6F, 0.9F, 1.0F, 0.0F).colors(-8000, -38336, -1866459128, 3146756).look("circle", 16726560, 1.25F);
            B b = new B(10, false, count(60)).world().ring(0.62F * s, 0.14F).life(7.0F, 12.0F).speed(12.0F * s, 20.0F * s).size(0.038F * s, 0.067F * s).burstAt(1, count(big ? 48 : 26)).streak(1.1F, 4.0F).sizeCurve(0.0F, 0.3F, 0.12F, 1.0F, 0.64F, 0.75F, 1.0F, 0.0F).colors(-369118300, -570484952, 14682401).look("circle", 15997477, 0.91F);
            return fx(debris, c, rg, gnd, em, b);
        });
    }

    private static B blueSurface(float radius, float scale) {
        B b = new B(20, true, count(88)).sphere(radius, 0.025F).life(15.0F, 22.0F).speed(0.0F, 0.0F).size(0.026F * scale, 0.056F * scale).rate(rate(3.7F)).streak(0.81F, 10.0F).sizeCurve(0.0F, 0.0F, 0.20F, 1.0F, 0.80F, 0.7F, 1.0F, 0.0F).colors(1603837, -1371497473, -591402753, 2640319).look("circle", 5873151, 0.77F);
        // Speed is zero, so all movement of this shell comes from the orbital setting below.
        VelocityOverLifetimeSetting v = b.c.velocityOverLifetime;
        v.setEnable(true);
        v.setOrbitalMode(VelocityOverLifetimeSetting.OrbitalMode.AngularVelocity);
        // The middle component is several times larger than the others, so one axis dominates the
        // spin.
        v.setOrbital(new NumberFunction3(0.48F, 3.8F, 0.32F));
        return b;
    }

    private static FX castBlue(boolean firstPerson, int stage) {
        return template("cast_blue_" + firstPerson + "_" + stage, key -> {
            boolean large = stage == 2;
            // For example, first person at stage 0 gives s = 0.30 and t = 0.15. Third person at
            // stage 2 gives s = 0.76 * 1.57 ≈ 1.19 and t ≈ 0.60.
            float s = (firstPerson ? 0.30F : 0.76F) * (large ? 1.57F : 1.0F);
            float t = 0.5F * s;
            B arc = new B(20, true, firstPerson ? 50 : 110).sphere(0.6F * t, 0.0F).life(3.0F, 6.0F).speed(2.5F * t + 0.4F, 7.0F * t + 0.8F).size(0.012F * s + 0.004F, 0.024F * s + 0.006F).rate(rate(firstPerson ? 1.6F : 3.0F)).physics(0.0F, 0.72F).streak(1.0F, 8.0F).sizeCurve(0.0F, 1.0F, 0.6F, 0.8F, 1.0F, 0.0F).colors(-1, -4200705, -1604671233, 2117887).look("circle", 4889855, 1.6F);
            B link = new B(20, true, 40).sphere(1.1F * t, 1.0F).life(2.0F, 4.0F).speed(0.0F, 0.0F).size(0.020F * s + 0.005F, 0.040F * s + 0.008F).rate(rate(firstPerson ? 1.2F : 2.4F)).sizeCurve(0.0F, 0.0F, 0.3F, 1.0F, 1.0F, 0.0F).colors(16777215, -1, 12576511).look("circle", 10279167, 1.7F);
            if (stage > 0) {
                // Later stages use the orbiting surface shell instead of the halo.
                return fx(arc, link, blueSurface(t, s));
            }
            B core = new B(20, true, 12).sphere(0.37F * t, 0.4F).life(2.0F, 4.0F).speed(0.0F, 0.0F).size(0.7F * t, 1.15F * t).rate(1.5F).colors(2780159, 943557887, 2780159).look("circle", 3107839, 0.69F);
            return fx(arc, link, core);
        });
    }

    private static FX castMerge(boolean firstPerson, boolean large) {
        return template("cast_merge_" + firstPerson + large, key -> {
            // First person without large gives s = 0.30 and r = 0.42. Third person with large
            // gives s = 2.4 and r = 3.36.
            float s = (firstPerson ? 0.30F : 1.0F) * (large ? 2.4F : 1.0F);
            float r = 1.4F * s;
            // The inward speed is proportional to r, so the travel time to the centre stays 9.5 /
            // 20 at every scale.
            B b = new B(20, true, 200).sphere(r, 0.0F).life(9.0F, 10.0F).speed(-20.0F * r / 9.5F, -20.0F * r / 9.5F).size(0.018F * s + 0.006F, 0.030F * s + 0.008F).rate(rate(firstPerson ? 1.6F : 3.2F)).noise(1.8F, 0.12F * s).streak(1.0F, 8.0F).sizeCurve(0.0F, 0.4F, 0.25F, 1.0F, 1.0F, 0.5F).colors(9885951, -3609857, -1509121, -2130706433).look("circle", 4033791, 1.3F);
            // This emitter matches b in every setting but its colours. Both use the same r and
            // speed, so they converge together, and any change to one should be mirrored in the
            // other.
            B o = new B(20, true, 200).sphere(r, 0.0F).life(9.0F, 10.0F).speed(-20.0F * r / 9.5F, -20.0F * r / 9.5F).size(0.018F * s + 0.006F, 0.030F * s + 0.008F).rate(rate(firstPerson ? 1.6F : 3.2F)).noise(1.8F, 0.12F * s).streak(1.0F, 8.0F).sizeCurve(0.0F, 0.4F, 0.25F, 1.0F, 1.0F, 0.5F).colors(16734784, -14148, -6416, -2130706433).look("circle", 16726592, 1.3F);
            B sp = new B(20, true, 40).sphere(0.7F * s, 1.0F).life(2.0F, 4.0F).speed(0.0F, 0.0F).size(0.020F * s + 0.005F, 0.040F * s + 0.008F).rate(rate(firstPerson ? 1.0F : 2.0F)).sizeCurve(0.0F, 0.0F, 0.3F, 1.0F, 1.0F, 0.0F).colors(16777215, -728833, 11563263).look("circle", 13144319, 1.7F);
            B c = new B(20, true, 8).dot().life(3.0F, 3.0F).speed(0.0F, 0.0F).size(0.7F * s, 0.7F * s).rate(1.0F).colors(10506495, 1084248319, 10506495).look("circle", 10108159, 0.9F);
            return fx(b, o, sp, c);
        });
    }

    private static FX castImpact(int stage, boolean firstPerson) {
        return template("cast_impact_" + stage + "_" + firstPerson, key -> {
            boolean major = stage > 0;
            // Stage 2 in third person gives 1.25 * 2.4 = 3.0, which is then multiplied by the
            // growth factor for the stage.
            float s = (firstPerson ? 0.30F : 1.0F) * (major ? 1.25F : 1.0F) * (stage == 2 ? 2.4F : 1.0F) * PurpleView.growth(stage);
            B b = new B(10, false, 160).sphere(0.2F * s, 1.0F).life(8.0F, 16.0F).speed(6.0F * s, 16.0F * s).size(0.020F * s + 0.008F, 0.040F * s + 0.01F).burst(count(firstPerson ? 36 : major ? 90 : 60)).physics(0.0F, 0.82F).streak(1.0F, 6.0F).sizeCurve(0.0F, 1.0F, 0.6F, 0.8F, 1.0F, 0.0F).colors(-2817, -3109633, -1065340688, 3148912).look("circle", 11028735, 1.5F);
            B c = new B(10, false, 4).dot().life(7.0F, 7.0F).speed(0.0F, 0.0F).size(1.8F * s, 1.8F * s).burst(1).sizeCurve(0.0F, 0.3F, 0.3F, 1.0F, 1.0F, 1.15F).colors(-3841, -1866436353, 6955216).look("circle", 11559167, 1.8F);
            B rg = new B(10, false, 4).dot().life(10.0F, 10.0F).speed(0.0F, 0.0F).size(3.2F * s, 3.2F * s).burst(1).sizeCurve(0.0F, 0.1F, 1.0F, 1.0F).colors(-5889, -1867484929, 8007904).look("ring", 11559167, 1.4F);
            B got = new B(10, false, 60).world().sphere(0.8F * s, 1.0F).life(20.0F, 34.0F).speed(0.2F * s, 1.2F * s).size(0.012F * s + 0.005F, 0.025F * s + 0.007F).burst(count(firstPerson ? 12 : 28)).physics(-0.05F, 0.94F).noise(1.4F, 0.05F * s).colors(-1, -2051841, 9453808).look("circle", 12615935, 1.4F);
            // Stage 0 returns four emitters. Only stages above 0 add the delayed pl burst.
            if (!major) return fx(b, c, rg, got);
            // Stage 2 raises both speed bounds, from 5–13 to 9–20 before scaling.
            B pl = new B(14, false, count(100)).sphere(0.23F * s, 0.49F).life(8.0F, 13.0F).speed((stage == 2 ? 9.0F : 5.0F) * s, (stage == 2 ? 20.0F : 13.0F) * s).size(0.024F * s + 0.006F, 0.039F * s + 0.009F).burstAt(3, count(firstPerson ? 22 : stage == 2 ? 76 : 44)).physics(0.0F, 0.89F).streak(0.78F, 8.0F).sizeCurve(0.0F, 0.3F, 0.16F, 1.0F, 0.48F, 0.86F, 1.0F, 0.0F).colors(15716863, -335546881, -1227386625, 7545550).look("circle", 15056895, 0.92F);
            return fx(b, c, rg, got, pl);
        });
    }
}
