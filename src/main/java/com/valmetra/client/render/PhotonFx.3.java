package com.valmetra.client.render;

import com.lowdragmc.photon.client.fx.FX;

import java.util.ArrayList;

/**
 * Every factory passes template a key built from all of its parameters, so two variants never
 * share a key. A new parameter that changes the layers must go into the key too. The lambda
 * argument k is not read by any factory here.
 */
public final class PhotonFx {

    private static FX daburaBurst(boolean dark) {
        // Concatenating a boolean gives "dabura_burst_true" or "dabura_burst_false", one key per
        // variant.
        return template("dabura_burst_" + dark, k -> {
            // Both accent values are below 2^24 = 16777216, so OR-ing them with 0xbb000000 or
            // 0x78000000 only sets the top byte and leaves the low 24 bits equal to accent.
            int accent = dark ? 10785397 : 16767880;
            // dark changes the burst count (20 vs 13) and flips the sign of the first physics
            // value (-0.065 vs 0.04).
            B shards = new B(3, false, 35).world().sphere(0.25F, 1).life(5, 13).speed(0.35F, 1.8F)
                    .size(0.014F, 0.052F).burst(count(dark ? 20 : 13))
                    .physics(dark ? -0.065F : 0.04F, 0.92F).streak(1, 4).sizeCurve(0, 0.2F, 0.16F, 1, 1, 0)
                    .colors(16777215, -2082, 0xbb000000 | accent, accent)
                    .look("circle", accent, 0.62F);
            // Because | binds tighter than ?:, the dark branch uses -1860561130 as it stands, and
            // only the light branch ORs 0x78000000 into accent.
            B smoke = new B(3, false, 16).world().sphere(0.26F, 1).life(9, 14).speed(0.3F, 0.88F)
                    .size(0.08F, 0.24F).burst(count(7)).noise(0.3F, 0.1F).sizeCurve(0, 0.2F, 0.24F, 1, 1, 1.4F)
                    .colors(16777215, dark ? -1860561130 : 0x78000000 | accent, dark ? 1250584 : accent)
                    .dark("smoke");
            return fx(shards, smoke);
        });
    }

    private static FX iceShatter() {
        return template("uraume_ice", k -> {
            B mist = new B(3, false, 16).world().sphere(0.28F, 1).life(7, 16).speed(0.2F, 0.65F)
                    .size(0.16F, 0.36F).burst(count(6)).noise(0.28F, 0.12F)
                    .sizeCurve(0, 0.2F, 0.24F, 1, 1, 1.6F)
                    .colors(10013663, 2109596911, 12115949).dark("smoke");
            B needles = new B(3, false, 24).world().sphere(0.25F, 1).life(6, 13).speed(0.48F, 1.4F)
                    .size(0.014F, 0.045F).burst(count(11)).physics(0.11F, 0.96F).streak(1, 3)
                    .sizeCurve(0, 0.35F, 0.2F, 1, 1, 0)
                    .colors(8306907, -1639425, -1435056928, 7716308)
                    .look("circle", 11660287, 0.45F);
            return fx(mist, needles);
        });
    }

    private static FX rikaRift() {
        return template("rika_rift", k -> {
            B dust = new B(20, true, 32).world().box(1.3F, 2.8F, 0.5F).life(8, 17)
                    .speed(0.12F, 0.38F).size(0.018F, 0.045F).rate(rate(0.82F))
                    .physics(-0.04F, 0.96F).sizeCurve(0, 0, 0.22F, 1, 1, 0)
                    .colors(4667730, -1497656880, 3286590)
                    .look("circle", 8212621, 0.28F);
            B smoke = new B(20, true, 26).world().box(1.6F, 2.5F, 0.62F).life(10, 19)
                    .speed(0.1F, 0.28F).size(0.2F, 0.42F).rate(rate(0.54F))
                    .physics(-0.035F, 0.96F).noise(0.2F, 0.08F).sizeCurve(0, 0.35F, 0.28F, 1, 1, 1.48F)
                    .colors(1051672, 1763382053, 1248539).dark("smoke");
            return fx(dust, smoke);
        });
    }

    private static FX shadowPool(float radius) {
        // The float is rendered by string concatenation, so radius 2.0F gives "shadow_pool_2.0".
        // Every distinct radius value builds and keys its own effect.
        return template("shadow_pool_" + radius, k -> {
            // The fog ring is 0.75 of radius and the drops ring is 0.7 of it. For radius 4 these
            // are 3 and 2.8, set just above the origin at 0.04 and 0.05.
            B fog = new B(20, true, 48).world().ring(radius * 0.75F, 0.35F).at(0, 0.04F, 0)
                    .life(12, 25).speed(0.08F, 0.3F).size(0.18F, 0.4F).rate(rate(0.9F))
                    .physics(-0.07F, 0.96F).noise(0.4F, 0.05F).sizeCurve(0, 0, 0.25F, 1, 1, 1.4F)
                    .colors(131587, -1073610237, 1694761989, 263173)
                    .dark("smoke");
            B drops = new B(20, true, 24).world().ring(radius * 0.7F, 0.3F).at(0, 0.05F, 0)
                    .life(8, 16).speed(0.3F, 0.7F).size(0.028F, 0.07F).rate(rate(0.5F))
                    .physics(0.08F, 0.98F).sizeCurve(0, 0, 0.2F, 1, 1, 0)
                    .colors(460552, -16316664, 460552).dark("circle");
            return fx(fog, drops);
        });
    }

    private static FX bloodDroplets(boolean compression) {
        // compression changes only the clots layer: a sphere of 0.11 vs 0.1 and rate 1 vs 1.5. The
        // wet layer is identical in both variants.
        return template("blood_droplets_" + compression, k -> {
            B clots = new B(20, true, 64).world().sphere(compression ? 0.11F : 0.1F, 1).life(8, 16)
                    .speed(0.1F, 0.6F).size(0.018F, 0.048F).rate(rate(compression ? 1 : 1.5F))
                    .physics(0.1F, 0.96F).streak(1, 3).sizeCurve(0, 0.2F, 0.2F, 1, 1, 0)
                    .colors(11342628, -324398045, -1605695726, 4917010).dark("circle");
            B wet = new B(20, true, 24).world().sphere(0.12F, 1).life(3, 6).speed(0.2F, 0.7F)
                    .size(0.009F, 0.018F).rate(rate(0.45F)).streak(1, 4)
                    .sizeCurve(0, 0, 0.3F, 1, 1, 0).colors(15886198, -286103690, 6949152)
                    .look("circle", 15289192, 0.65F);
            return fx(clots, wet);
        });
    }

    private static FX hometownSnow() {
        return template("hometown_snow", k -> {
            float depth = 1.2F;
            // All three box extents and the height scale with depth. At 1.2 the box is 36 x 9.6 x
            // 36, raised to y = 7.2.
            B flakes = new B(20, true, 260).world().box(30 * depth, 8 * depth, 30 * depth)
                    .at(0, 6 * depth, 0).life(55, 100).speed(-0.55F, -0.2F).size(0.035F, 0.09F)
                    .rate(rate(1.8F)).physics(0.004F, 0.998F).noise(0.12F, 0.025F)
                    .colors(15332607, -1143149836, -1141507329, 15332607).dark("circle");
            return fx(flakes);
        });
    }

    private static FX hometownLife() {
        return template("hometown_life", k -> {
            java.util.ArrayList<B> cells = new java.util.ArrayList<>();
            // Each FLUES entry must hold at least three floats (x, y, z) and adds one layer. An
            // empty table adds no smoke layers.
            for (float[] flue : HometownCity.FLUES) {
                cells.add(new B(20, true, 56).world().cone(9, 0.05F).at(flue[0], flue[1], flue[2])
                        .life(80, 125).speed(0.4F, 0.7F).size(0.2F, 0.3F).rate(rate(0.24F))
                        .physics(-0.0016F, 0.985F).noise(0.09F, 0.04F)
                        .sizeCurve(0, 0.45F, 0.3F, 1, 1, 1.9F)
                        .colors(11845584, 2007939274, 1436000950, 8424352).dark("smoke"));
            }
            for (float[] p : HometownCity.LIGHTS) {
                if (p[1] < 3.5F) continue; // only lights at or above 3.5 get falling motes
                // LIGHTS entries need four floats. The fourth scales the rate, so p[3] = 2 passes
                // rate(1.1F) and p[3] = 0 passes rate(0).
                cells.add(new B(20, true, 72).world().box(1.7F, 0.2F, 1.7F).at(p[0], p[1] - 0.55F, p[2])
                        .life(60, 110).speed(-0.55F, -0.28F).size(0.018F, 0.034F)
                        .rate(rate(0.55F * p[3])).noise(0.35F, 0.025F).colors(16767400, -285222488,
                                -855644476, 16770756).look("circle", 16758886, 1.25F));
            }
            for (float[] ridge : HometownCity.RIDGES) {
                // ridge[4] is passed to Math.sin, so it is read in radians. |sin| < 0.5 holds
                // within 30 degrees of 0 or pi. At 0 the box runs along X, at pi/2 (sin = 1) along
                // Z. Entries need at least five floats.
                boolean alongX = Math.abs(Math.sin(ridge[4])) < 0.5;
                // A short ridge is floored at 0.6, so ridge[3] = 0.2 still yields a 0.6-long box.
                float len = Math.max(0.6F, ridge[3]);
                cells.add(new B(20, true, 36).world().box(alongX ? len : 0.35F, 0.1F, alongX ? 0.35F : len)
                        .at(ridge[0], ridge[1], ridge[2]).life(18, 32).speed(0.45F, 1.1F)
                        .size(0.04F, 0.11F).rate(rate(0.42F)).physics(0.0025F, 0.95F).noise(0.5F, 0.07F)
                        .colors(15923199, -1712392961, 1726936319, 15660287).dark("circle"));
            }
            // This local is separate from the depth in hometownSnow. Changing one leaves the
            // other's scale as it is. Here the box is 31.2 x 0.25 x 31.2.
            float depth = 1.2F;
            cells.add(new B(20, true, 90).world().box(26 * depth, 0.25F, 26 * depth).at(0, 0.25F, 1)
                    .life(26, 48).speed(0.18F, 0.45F).size(0.03F, 0.07F).rate(rate(1.1F))
                    .physics(0.0015F, 0.96F).noise(0.4F, 0.05F)
                    .colors(15791871, 1726936319, 1156510975, 15660287).dark("circle"));
            // Layer order is flues, then lights, then ridges, then this ground layer. With all
            // three tables empty, the effect still has this one layer.
            return fx(cells.toArray(new B[0]));
        });
    }

    private static FX hometownArrival() {
        return template("hometown_arrival", k -> {
            B reveal = new B(70, false, count(360)).world().cone(78, 1.2F).at(0, 0.4F, 0)
                    .burst(count(300)).life(45, 85).speed(5, 11.5F).size(0.04F, 0.1F)
                    .physics(0.0022F, 0.9F).noise(0.45F, 0.06F)
                    .colors(16054527, -571410689, -1427442945, 15397631).dark("circle");
            B skirt = new B(70, false, count(160)).world().ring(1.2F, 0.25F).burst(count(140))
                    .life(30, 55).speed(8, 13).size(0.08F, 0.18F).physics(0.0012F, 0.88F)
                    .noise(0.3F, 0.04F).sizeCurve(0, 0.6F, 0.4F, 1, 1, 1.6F)
                    .colors(15660287, -1998262534, 1440540918, 14477558).dark("smoke");
            return fx(reveal, skirt);
        });
    }

    private static FX infinityPush() {
        return template("infinity_push", k -> {
            B gust = new B(16, false, count(20)).sphere(0.35F, 1).burst(count(16))
                    .life(8, 16).speed(2.5F, 5.5F).size(0.022F, 0.05F).physics(0, 0.84F)
                    .streak(1, 7).colors(15923967, -1142360321, 2010311423, 13822719)
                    .look("circle", 12575999, 0.9F);
            B haze = new B(16, false, count(4)).sphere(0.2F, 1).burst(count(3))
                    .life(10, 16).speed(0.6F, 1.4F).size(0.18F, 0.3F).physics(0, 0.9F)
                    .sizeCurve(0, 0.5F, 0.4F, 1, 1, 1.4F)
                    .colors(14544639, 819851007, 415817976, 13164792).mist();
            return fx(gust, haze);
        });
    }

    // charge: a wider sphere whose motes fly inward (negative speed) at a higher rate.
    private static FX pureLoveMotes(boolean charge) {
        // One key per value of charge: "pure_love_true" or "pure_love_false".
        return template("pure_love_" + charge, k -> {
            // The charge variant uses a negative speed range (-2.7 to -1.7) and a higher rate, 3.6
            // vs 1.05.
            B petals = new B(20, true, 120).world().sphere(charge ? 2 : 1.1F, 1)
                    .life(charge ? 14 : 8, charge ? 22 : 15)
                    .speed(charge ? -2.7F : 0.5F, charge ? -1.7F : 2.1F)
                    .size(0.025F, 0.07F).rate(rate(charge ? 3.6F : 1.05F)).streak(1, 4.5F)
                    .sizeCurve(0, 0, 0.2F, 1, 1, 0)
                    .colors(15317247, -5124, -640711185, 9719754)
                    .look("circle", 14523135, 1.05F);
            // charge widens both secondary spheres, 1.4 vs 1.2 and 1.8 vs 1.35, and raises their
            // rates, 1.1 vs 0.4 and 0.7 vs 0.25.
            B glints = new B(20, true, 32).world().sphere(charge ? 1.4F : 1.2F, 1)
                    .life(4, 8).speed(-0.1F, 0.5F).size(0.045F, 0.12F)
                    .rate(rate(charge ? 1.1F : 0.4F)).sizeCurve(0, 0, 0.25F, 1, 1, 0)
                    .colors(16773884, -352324868, 12884719)
                    .look("circle", 15716607, 0.95F);
            B cinders = new B(20, true, 32).world().sphere(charge ? 1.8F : 1.35F, 1)
                    .life(12, 22).speed(0.15F, 0.55F).size(0.025F, 0.055F)
                    .rate(rate(charge ? 0.7F : 0.25F)).physics(-0.06F, 0.97F).noise(0.5F, 0.14F)
                    .sizeCurve(0, 0, 0.2F, 1, 1, 0)
                    .colors(11893231, -927106317, 15053308)
                    .look("circle", 11953902, 0.8F);
            return fx(petals, glints, cinders);
        });
    }

    private static FX pureLoveCorona() {
        return template("pure_love_corona", k -> {
            B shards = new B(20, true, 80).world().sphere(0.72F, 0.12F).life(6, 12)
                    .speed(2.0F, 4.0F).size(0.025F, 0.065F).rate(rate(2.6F)).streak(1, 5)
                    .physics(0, 0.9F).colors(-4612, -421819665, 10442443)
                    .look("circle", 15506667, 1.1F);
            B star = new B(20, true, 18).dot().life(5, 7).speed(0, 0).size(1.05F, 1.35F)
                    .rate(rate(0.7F)).sizeCurve(0, 0, 0.4F, 1, 1, 0)
                    .colors(11693042, 850553842, 11693042)
                    .look("circle", 10376685, 0.8F);
            B mist = new B(20, true, 24).world().sphere(0.8F, 1).life(14, 22)
                    .speed(0.2F, 0.55F).size(0.18F, 0.38F).rate(rate(0.65F)).physics(-0.04F, 0.97F)
                    .noise(0.4F, 0.1F).sizeCurve(0, 0, 0.4F, 0.8F, 1, 1.2F)
                    .colors(11834835, 615814611, 11834835).mist();
            return fx(shards, star, mist);
        });
    }

    private static FX pureLoveWake() {
        return template("pure_love_wake", k -> {
            B core = new B(20, true, 80).sphere(0.95F, 1).world().life(7, 14)
                    .speed(2.0F, 5.0F).size(0.025F, 0.06F).rate(rate(2.1F))
                    .streak(1, 5).physics(0, 0.92F)
                    .colors(-268292, -825916942, 9786315)
                    .look("circle", 14855932, 1.0F);
            B ring = new B(20, true, 16).ring(1.25F, 0).world().life(12, 20)
                    .speed(0.3F, 0.8F).size(0.12F, 0.26F).rate(rate(0.5F))
                    .physics(-0.02F, 0.95F).noise(0.35F, 0.16F)
                    .colors(12950240, 717593312, 12950240).mist();
            return fx(core, ring);
        });
    }

    /**
     * The impact burst: a block hit adds falling chips and dust, any other hit adds a soft
     * smoke puff.
     */
    private static FX pureLoveImpact(boolean block) {
        // The key carries block, so block and non-block hits stay separate effects.
        return template("pure_love_hit_" + block, k -> {
            // flash and rim use a smaller size for block hits: 1.3-1.8 vs 1.6-2.2, and a fixed 2.1
            // vs 2.8.
            B flash = new B(4, false, 4).dot().life(5, 8).speed(0, 0)
                    .size(block ? 1.3F : 1.6F, block ? 1.8F : 2.2F).burst(1)
                    .sizeCurve(0, 0.35F, 0.18F, 1, 1, 0)
                    .colors(-1056967940, -1863929611, 11891934)
                    .look("circle", 15317759, 1.3F);
            // Life and size have equal bounds, so the rim has no random spread.
            B rim = new B(4, false, 4).dot().life(9, 9).speed(0, 0)
                    .size(block ? 2.1F : 2.8F, block ? 2.1F : 2.8F).burst(1)
                    .sizeCurve(0, 0.15F, 0.5F, 0.75F, 1, 1)
                    .colors(-788536070, -2133353742, 10706912)
                    .look("ring", 14261503, 1.25F);
            // Block hits use a narrower cone (70 vs 120) and fewer shards (30 vs 44).
            B shards = new B(6, false, 80).cone(block ? 70 : 120, 0.25F).world()
                .life(8, 18).speed(4, 11).size(0.03F, 0.08F).burst(count(block ? 30 : 44))
                    .streak(1, 5.5F).physics(0.14F, 0.9F)
                    .sizeCurve(0, 1, 0.6F, 0.8F, 1, 0)
                    .colors(-5381, -1924888, -1197122606, 10836946)
                    .look("circle", 13998320, 1.1F);
            B lovePuff = new B(6, false, 40).ring(block ? 0.6F : 0.45F, 0).world()
                    .life(7, 12).speed(3, 6.5F).size(0.035F, 0.07F).burst(count(22))
                .physics(0, 0.9F)
                    .colors(-789131784, -2135326489, 9661640)
                    .look("circle", 13802995, 1.0F);
            // Slow rising embers that drift with noise.
            B starOrbit = new B(8, false, 24).sphere(0.5F, 1).world()
                    .life(20, 36).speed(0.3F, 1.2F).size(0.025F, 0.05F)
                    .burst(count(block ? 6 : 12)).physics(-0.05F, 0.95F).noise(0.6F, 0.12F)
                    .sizeCurve(0, 0, 0.2F, 1, 1, 0)
                    .colors(15775472, -571030284, 10510554)
                    .look("circle", 14721782, 1.0F);

            // The first five layers are built before this branch, so both variants share them in
            // the same order. Only the tail differs: aftermath here, chips and dust for blocks.
            if (!block) {
                B aftermath = new B(8, false, 16).sphere(0.35F, 1).world()
                        .life(16, 28).speed(0.8F, 2).size(0.35F, 0.7F).burst(count(5))
                        .physics(-0.05F, 0.95F).noise(0.4F, 0.15F).sizeCurve(0, 0.3F, 0.5F, 1, 1, 1.6F)
                    .colors(12558800, 1086300624, 12558800).mist();
                return fx(flash, rim, shards, lovePuff, starOrbit, aftermath);
            }

            // From here on, block is always true because the non-block case has already returned.
            B chips = new B(8, false, 24).cone(75, 0.3F).world().life(18, 30)
                .speed(3, 7).size(0.045F, 0.1F).burst(count(10)).physics(0.55F, 0.96F)
                    .sizeCurve(0, 1, 0.8F, 1, 1, 0.4F)
                    .colors(-298177468, -584441804, 2103336)
                    .dark("circle");
            B dust = new B(8, false, 8).sphere(0.45F, 1).world().life(24, 40)
                    .speed(0.6F, 1.6F).size(0.45F, 0.9F).burst(count(3))
                    .physics(-0.02F, 0.94F).noise(0.35F, 0.12F)
                    .sizeCurve(0, 0.4F, 0.5F, 1, 1, 1.7F)
                    .colors(8418436, 1434481796, 813066878, 7760510)
                    .dark("smoke");
            return fx(flash, rim, shards, lovePuff, starOrbit, chips, dust);
        });
    }

    private static FX pureLoveRelease() {
        return template("pure_love_release", k -> {
            // flash and shockwave use equal life and size bounds with a single burst, so each is
            // one fixed-size particle.
            B flash = new B(10, false, 4).dot().life(8, 8).speed(0, 0).size(2.8F, 2.8F).burst(1)
                    .sizeCurve(0, 0.5F, 0.15F, 1, 1, 0)
                    .colors(-788531971, -1594837774, 10706912)
                    .look("circle", 15775999, 1.5F);
            B shockwave = new B(10, false, 4).dot().life(12, 12).speed(0, 0).size(5.5F, 5.5F).burst(1)
                    .sizeCurve(0, 0.1F, 0.45F, 0.7F, 1, 1)
                    .colors(-520099589, -1864918286, 10706912)
                    .look("ring", 14261503, 1.35F);
            // A narrow forward cone of fast streaks.
            B shards = new B(10, false, 120).cone(26, 0.45F).life(8, 16)
                    .speed(10, 22).size(0.035F, 0.08F).burst(count(70)).streak(1, 6)
                    .physics(0, 0.9F).sizeCurve(0, 1, 0.6F, 0.8F, 1, 0)
                    .colors(-3844, -1003282, -1331340334, 10836946)
                    .look("circle", 14721270, 1.2F);
            // Unlike shards, which are a cone of count(70), loveSparks spread from a sphere with a
            // lower speed range of 4-9.
            B loveSparks = new B(10, false, 80).sphere(0.7F, 1).life(8, 14)
                    .speed(4, 9).size(0.03F, 0.065F).burst(count(46)).streak(1, 5)
                    .physics(0, 0.88F).sizeCurve(0, 1, 0.6F, 0.8F, 1, 0)
                    .colors(-5381, -522678545, 10113740)
                    .look("circle", 13998320, 1.1F);
            B driftFlare = new B(10, false, 12).sphere(0.8F, 1).world().life(18, 30)
                    .speed(0.6F, 1.6F).size(0.5F, 0.95F).burst(count(6))
                    .physics(-0.03F, 0.95F).noise(0.35F, 0.12F).sizeCurve(0, 0.3F, 0.5F, 1, 1, 1.6F)
                    .colors(11834835, 884250067, 11834835).mist();
            return fx(flash, shockwave, shards, loveSparks, driftFlare);
        });
    }

    private static FX boogieSwap() {
        return template("boogie_swap", k -> {
            B motes = new B(8, false, 48).sphere(0.42F, 0.7F).world()
                    .life(7, 15).speed(2.6F, 5.6F).size(0.02F, 0.05F).burst(count(26))
                    .streak(1, 3).physics(0, 0.88F)
                    .sizeCurve(0, 0, 0.15F, 1, 1, 0)
                    .colors(-854529, -5186561, -2136369153, 9995263)
                    .look("circle", 10202879, 1.15F);
            B shock = new B(8, false, 4).dot().life(9, 9).speed(0, 0).size(1.8F, 1.8F).burst(1)
                    .sizeCurve(0, 0.1F, 0.4F, 0.75F, 1, 1)
                    .colors(-1427114241, 1721544703, 10268671)
                    .look("ring", 10202879, 1.1F);
            return fx(motes, shock);
        });
    }

}
