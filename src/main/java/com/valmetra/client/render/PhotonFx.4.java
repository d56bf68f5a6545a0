package com.valmetra.client.render;
import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction3;

import java.util.ArrayList;

public final class PhotonFx {

    private static FX teleportOut() {
        return template("teleport_out", k -> {
            B spiral  = new B(8, false, 80).sphere(1.7F, .25F).life(5, 7).speed(-9, -6).size(.025F, .05F).burst(count(48)).streak(1, 4).sizeCurve(0, .6F,.6F,1,1,.2F).colors(11064063, -2560257, -1, 1090519039).look("circle", 7317759, 1.30F);
            // The flash is keyed to 3 and the sparks to 4, so the sparks follow it by one.
            B burst   = new B(8, false, 4).dot().life(6, 6).speed(0, 0).size(1.1F, 1.1F).burstAt(3, 1).sizeCurve(0, 1,.6F,.5F,1,0).colors(-1057949441, -2135369473, 6987007).look("circle", 9222399, 1.40F);
            B sparks  = new B(8, false, 24).sphere(.9F, 1).world().life(8, 14).speed(.05F, .3F).size(.02F, .04F).burstAt(4, count(12)).physics(-.02F, .95F).sizeCurve(0, 0,.3F,1,1,0).colors(15267071, -286722817, 11064063).look("circle", 11064063, 1.1F);
            return fx(spiral, burst, sparks);
        });
    }

    private static FX teleportIn(boolean own) {
        // The flag is part of the name, so the own and other variants never share a template key.
        return template("teleport_in_" + own, k -> {
            B rebuild = new B(8, false, 40).sphere(own ? 1.5F : .9F, own ? .1F : 1).world().life(10, 20).speed(.1F, .6F).size(.02F, .045F).burst(count(own ? 14 : 22)).physics(-.02F, .95F).noise(.6F, .05F).sizeCurve(0, 0,.25F,1,1,0).colors(15267071, -286722817, 11064063).look("circle", 11064063, 1.1F);
            B body    = new B(12, false, 40).sphere(own ? 1.45F : .95F, own ? .15F : .75F).world().life(16, 28).speed(-.15F, .24F).size(.025F, .065F).burst(count(own ? 12 : 24)).physics(-.015F, .96F).noise(.35F, .055F).sizeCurve(0, 0,.18F,1,.65F,.65F,1,0).colors(3251967, -801522433, -2008182785, 1727743).look("circle", 2531071, 1.35F);
            // The viewer's own teleport keeps only rebuild and body; beam, flash and ring are
            // built only for other players.
            if (own) return fx(rebuild, body);
            B beam    = new B(8, false, 80).sphere(.35F, 1).life(5, 10).speed(5, 11).size(.025F, .055F).burst(count(46)).streak(1, 4.5F).physics(0, .86F).sizeCurve(0, 1,.6F,.8F,1,0).colors(-1, -3152129, -1602701057, 3963135).look("circle", 7317759, 1.30F);
            B flash   = new B(8, false, 4).dot().life(5, 5).speed(0, 0).size(1.3F, 1.3F).burst(1).sizeCurve(0, .3F,.2F,1,1,0).colors(-1057949441, -2135369473, 6987007).look("circle", 9222399, 1.40F);
            B ring    = new B(8, false, 4).dot().life(8, 8).speed(0, 0).size(2.6F, 2.6F).burst(1).sizeCurve(0, .15F,.5F,.75F,1,1).colors(-1326910209, 1621676799, 6987007).look("ring", 9222399, 1.2F);
            return fx(rebuild, body, beam, flash, ring);
        });
    }

    /* === ambient === */

    private static FX flightWake() {
        return template("flight_wake", k -> {
            B trails = new B(20, true, 90).world().sphere(.45F, 1).perBlock(rate(2.2F)).life(8, 14).speed(0, .08F).size(.012F, .024F).sizeCurve(0, 1,.5F,.8F,1,0).colors(14544639, -1998721281, 1152964863, 12114175).look("circle", 11064063, .9F);
            B haze = new B(20, true, 24).world().sphere(.35F, 1).perBlock(rate(.45F)).life(10, 16).speed(0, .05F).size(.22F, .36F).sizeCurve(0, .4F,.4F,1,1,1.4F).colors(14544639, 450752255, 13164792).mist();
            return fx(trails, haze);
        });
    }

    /* === open domain === */

    private static FX simpleDomainMotes() {
        return template("simple_domain_motes", k -> {
            B motes = new B(20, true, 60).world().ring(2.3040001F, .06F).life(18, 30).speed(.02F, .12F).size(.018F, .036F).rate(rate(.9F)).physics(-.035F, .97F).noise(.4F, .04F).sizeCurve(0, 0,.25F,1,1,0).colors(4186326, -865078040, -2011187002, 2078918).look("circle", 4186326, 1.05F);
            return fx(motes);
        });
    }

    private static FX amplificationSmoke() {
        return template("amplification_smoke", k -> {
            B dust  = new B(20, true, 40).world().sphere(.42F, 1).stretch(1, 1.9F, 1).life(16, 28).speed(.05F, .2F).size(.18F, .32F).rate(rate(.6F)).physics(-.04F, .96F).noise(.4F, .06F).sizeCurve(0, .5F,.4F,1,1,1.4F).colors(2099216, 1782515736, 1076364304, 2622480).dark("smoke");
            B motes = new B(20, true, 20).world().sphere(.5F, 1).stretch(1, 1.8F, 1).life(8, 14).speed(.05F, .25F).size(.015F, .03F).rate(rate(.3F)).physics(-.03F, .95F).sizeCurve(0, 0,.3F,1,1,0).colors(11541554, -858771396, 7936562).look("circle", 11541554, .9F);
            return fx(dust, motes);
        });
    }

    /* === soul domain ===
       A wide, flat mist veil near the ground, motes floating higher up and a
       ring of wisps around the centre. */
    private static FX soulDomainMist() {
        return template("soul_domain_mist", k -> {
            B veil  = new B(20, true, 80).world().sphere(15, 1).stretch(1, .10F, 1).at(0, 1.25F, 0).life(70, 112).speed(.05F, .19F).size(.80F, 1.50F).rate(rate(.62F)).physics(-.002F, .99F).noise(.15F, .057F).sizeCurve(0, 0,.28F,1,1,0).colors(6766969, 849309335, 342374519, 5715044).mist();
            B smoke = new B(20, true, 92).world().sphere(14, 1).stretch(1, .45F, 1).at(0, 5.7F, 0).life(42, 80).speed(.10F, .35F).size(.014F, .037F).rate(rate(.85F)).physics(-.009F, .98F).noise(.32F, .09F).sizeCurve(0, 0,.30F,1,1,0).colors(12424407, -1212834869, 1535594884, 6964349).look("circle", 12222663, .42F);
            B wisps = new B(20, true, 55).world().ring(11, .22F).at(0, .35F, 0).life(58, 93).speed(.08F, .21F).size(.28F, .58F).rate(rate(.44F)).physics(-.008F, .96F).noise(.20F, .08F).sizeCurve(0, 0,.32F,1,1,0).colors(3609161, 1450848887, 541533027, 3609161).mist();
            return fx(veil, smoke, wisps);
        });
    }

    private static FX soulDomainOpening() {
        return template("soul_domain_opening", k -> {
            var list = new ArrayList<B>();
            list.add(new B(40, false, 140).sphere(4.5F, .35F).at(0, 1.2F, 0).life(14, 20).speed(-5, -3).size(.03F, .07F).rate(rate(3.2F)).noise(.80F, .25F).streak(1, 3).sizeCurve(0, 0,.25F,1,1,.3F).colors(13215464, -287522060, -860725355, 6964349).look("circle", 11894000, 1.1F));
            list.add(new B(40, false, 40).sphere(1.3F, 1).at(0, .5F, 0).life(30, 46).speed(.20F, .70F).size(.45F, .85F).rate(rate(.55F)).physics(-.03F, .96F).noise(.30F, .10F).sizeCurve(0, .4F,.5F,1,1,1.5F).colors(1511202, -1944448986, 1343885350, 1708070).dark("smoke"));
            // The clap tick is held as a float and rounded once, so the flash, ring and spark
            // burst below all share tick 48 and the point (0, 4.7, 2).
            float clapTime = 48.0F;
            int clap = Math.round(clapTime);
            list.add(new B(70, false, 4).dot().at(0, 4.7F, 2).life(8, 8).speed(0, 0).size(3.4F, 3.4F).burstAt(clap, 1).sizeCurve(0, .4F,.15F,1,1,0).colors(-788530945, -1864184586, 10252496).look("circle", 14072063, 1.5F));
            list.add(new B(70, false, 4).dot().at(0, 4.7F, 2).life(13, 13).speed(0, 0).size(7.5F, 7.5F).burstAt(clap, 1).sizeCurve(0, .1F,.45F,.7F,1,1).colors(-1056968457, -2134268184, 8017072).look("ring", 12885247, 1.3F));
            list.add(new B(70, false, 120).sphere(.6F, 1).at(0, 4.7F, 2).life(8, 16).speed(6, 14).size(.035F, .075F).burstAt(clap, count(64)).streak(1, 5).physics(.05F, .88F).sizeCurve(0, 1,.6F,.8F,1,0).colors(-2305, -388579853, 9198792).look("circle", 13081336, 1.2F));
            // The wide ring fires at 40, ahead of the clap at 48.
            list.add(new B(70, false, 180).ring(1.2F, .15F).life(13, 17).speed(32, 40).size(.35F, .70F).burstAt(40, count(130)).physics(0, .97F).sizeCurve(0, .5F,.3F,1,1,1.3F).colors(10386640, 1721662672, 813323440, 8017072).look("smoke", 10120416, .9F));
            /* staggered smoke and spark bursts spread around a wide circle */
            int n = Math.max(6, count(10));
            for (int i=0; i<n; i++) {
                // (i*7) % n reorders the delays rather than running them in ring order: for n = 10
                // it gives 0,7,4,1,8,5,2,9,6,3, so delays run 42 to 61.8 in steps of 2.2. This
                // holds only while n shares no factor with 7; for n = 7 or 14, every index maps to
                // 0 and all delays collapse to 42.
                float delay = 42 + ((i*7) % n) * 2.2F;
                // The .31 offset rotates the whole circle. The radius wobbles by sin(i*2.7), so it
                // stays within 14.3 to 16.9.
                float a = i*6.2831855F/n + .31F, r = 15.6F + 1.3F*(float) Math.sin(i*2.7F);
                float x = (float) Math.cos(a)*r, z = (float) Math.sin(a)*r;
                // The first site fires at round(42 + 3) = 45, just before the clap at 48, and the
                // last at about round(61.8 + 3) = 65.
                int at = Math.round(delay + 3);
                list.add(new B(120, false, 12).sphere(1.1F, 1).at(x, .3F, z).life(26, 42).speed(.6F, 1.6F).size(.5F,.95F).burstAt(at, count(5)).physics(-.02F, .94F).noise(.35F, .12F).sizeCurve(0, .4F,.5F,1,1,1.6F).colors(3287096, 1714563128, 975971380, 2892852).dark("smoke"));
                list.add(new B(120, false, 24).cone(35, .6F).at(x, .2F, z).life(10,18).speed(4,9).size(.03F,.06F).burstAt(at, count(14)).streak(1,4).physics(.12F,.90F).sizeCurve(0,1,.6F,.8F,1,0).colors(-858369, -658596624, 7621808).look("circle", 12094704, 1.1F));
            }
            return fx(list.toArray(new B[0]));
        });
    }

    /* === mutual love domain ===
       A flattened fog field raised above the ground. */
    private static FX mutualLoveMist() {
        return template("mutual_love_mist", k -> {
            float s = 1.2F;
            B fog   = new B(20, true, 96).world().sphere(16*s, 1).life(90, 150).speed(.08F, .18F).size(1.0F, 2.2F).rate(rate(.50F)).physics(-.002F, .995F).noise(.15F, .065F).sizeCurve(0, .4F,.35F,.9F,1,1.25F).colors(12168352, 549039264, 415544490, 12891306).mist();
            // The flattening and lift are set on the shape after building, not through the builder
            // calls. With s = 1.2, the radius is 19.2, height is scaled to .22 and the centre is
            // raised 4.8.
            fog.c.shape.setScale(new NumberFunction3(1, 0.22F, 1));
            fog.c.shape.setPosition(new NumberFunction3(0, 4*s, 0));
            return fx(fog);
        });
    }

    /* === void cosmic mist === */
    private static FX voidMist() {
        return template("void_cosmic_mist", k -> {
            float s = 1.2F;
            B navy = new B(20, true, 96).world().sphere(12.5F*s, 1).life(90, 130).speed(.12F, .25F).size(.85F, 1.65F).rate(rate(.32F)).physics(-.003F, .995F).noise(.13F, .07F).sizeCurve(0, .5F,.25F,.85F,1,1.2F).colors(10469352, 383444202, 383444202, 10469352).mist();
            // With s = 1.2, the radius is 15 and the centre is raised 6.6, with height scaled to
            // .38.
            navy.c.shape.setScale(new NumberFunction3(1, 0.38F, 1));
            navy.c.shape.setPosition(new NumberFunction3(0, 5.5F*s, 0));
            B stars = new B(20, true, 64).world().sphere(14*s, 1).at(0, 4.0F, 0).life(25, 48).speed(.20F, .50F).size(.012F, .028F).rate(rate(.50F)).sizeCurve(0, 0,.3F,1,1,0).colors(14547199, -1141571585, 6990777).look("circle", 11659247, .8F);
            B breach = new B(12, false, 96).world().sphere(3F, 1).at(0, 1.4F, 0).life(12, 26).speed(14, 24).size(.012F,.035F).burst(count(64)).streak(1,10).sizeCurve(0, 0,.15F,1,.8F,.8F,1,0).colors(16777215, -1, -1599609365, 6787496).look("circle", 12842495, 1.1F);
            return fx(navy, stars, breach);
        });
    }

    private static FX blueOrb(boolean adv) {
        // The flag is part of the name, so the two orb sizes get separate templates.
        return template("blue_orb_" + adv, k -> {
            // s scales the non-adv orb to 60%. For s = 1, shell = 3.0 and orb = 1.05; for s = .6,
            // shell = 2.04 and orb = .63.
            float s = adv ? 1f : 0.6f, shell = 2.4F*s + .6F, orb = 1.05F*s;

            // The pull speed is shell*20/15.5, so the ratio of shell radius to speed is 15.5/20.
            // The 15.5 sits just above the 15 upper life; keep the divisor tied to life when
            // changing either. With adv, shell is 3.0 and the speed magnitude is about 3.87.
            B pull = new B(20, true, 600).sphere(shell, 0).life(13, 15).speed(-shell*20/15.5F, -shell*20/15.5F).size(.03F*(adv ? 1.4F : 1), .05F*(adv ? 1.4F : 1)).rate(rate(adv ? 3.4F : 2.2F)).streak(1, 10).sizeCurve(0, .4F,.2F,1,1,.55F).colors(9885951, -4266241, -1640193, -2130706433).look("circle", 4033791, 1.1F);
            // The rates are higher for the plain orb (3.6 and 3.0 against 1.6 and 2.0 here and on
            // glints), not lower.
            B constellation = new B(20, true, 200).sphere(orb*.55F, 0).life(3, 6).speed(2.5F*orb+1, 7*orb+2).size(.016F,.03F).rate(rate(adv ? 1.6F : 3.6F)).physics(0f, .72F).streak(1,8).sizeCurve(0,1,.6F,.8F,1,0).colors(-1, -4200705, -1604671233, 2117887).look("circle", 4889855, 1.6F);
            B glints = new B(20, true, 80).sphere(orb*1.15F, 1).life(2, 4).speed(0,0).size(.025F,.05F).rate(rate(adv ? 2.0F : 3.0F)).sizeCurve(0,0,.3F,1,1,0).colors(16777215, -1, 12576511).look("circle", 10279167, 1.7F);
            if (adv) {
                B corona = new B(20, true, 8).dot().life(3, 3).speed(0, 0).size(1.15F*s, 1.15F*s).rate(1.0F).colors(2780159, 1211993343, 2780159).look("circle", 3107839, .9F);
                // This follows the same pattern as pull. The divisor 6.3 sits just above the fixed
                // life of 6, and the radius is 3.4*orb.
                B burst  = new B(14, false, 120).sphere(3.4F*orb, 0).life(6,6).speed(-3.4F*orb*20/6.3F, -3.4F*orb*20/6.3F).size(.035F,.06F).burst(count(56)).streak(1,10).sizeCurve(0,.3F,.2F,1,1,.5F).colors(9885951, -3609857, -1).look("circle", 4885759, 1.4F);
                return fx(pull, corona, constellation, glints, burst, blueSurface(orb*.93F, 1f));
            } else {
                B corona  = new B(20, true, 12).sphere(.38F*orb, .47F).life(3,6).speed(.08F,.65F).size(.68F*orb, 1.15F*orb).rate(1.5F).colors(2780159, 943557887, 2780159).look("circle", 3107839, .69F);
                float pullR = 2.6F*orb+.4F;
                // The divisor 4.2 sits just above the fixed life of 4, and pullR is derived from
                // orb. For the plain orb, orb = .63, so pullR is about 2.04.
                B burst  = new B(12, false, 80).sphere(pullR, 0).life(4,4).speed(-pullR*20/4.2F, -pullR*20/4.2F).size(.03F,.05F).burst(count(40)).streak(1,10).colors(9885951, -1640193, -1).look("circle", 5938431, 1.4F);
                B blast  = new B(12, false, 80).sphere(.3F*orb, 1).life(6,11).speed(5,12).size(.025F,.045F).burstAt(4, count(34)).physics(0f,.80F).streak(1,6).sizeCurve(0,1,.6F,.8F,1,0).colors(-1, -5710593, -1069908737, 1056832).look("circle", 4889855, 1.5F);
                B flash  = new B(12, false, 4).dot().life(6,6).speed(0,0).size(1.6F*orb,1.6F*orb).burstAt(4,1).sizeCurve(0,.3F,.3F,1,1,1.1F).colors(-1058473729, 1883933951, 2117887).look("circle", 4884223, 1.6F);
                return fx(pull, corona, constellation, glints, burst, blast, flash);
            }
        });
    }

}
