package com.valmetra.client.render;

import com.valmetra.ability.PurpleStats;
import com.valmetra.config.ClientConfig;
import com.valmetra.jogo.JogoEntity;
import com.lowdragmc.lowdraglib2.math.GradientColor;
import com.lowdragmc.lowdraglib2.math.HDRColor;
import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.gameobject.emitter.data.EmissionSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.MaterialSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.VelocityOverLifetimeSetting;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.BlendMode;
import com.lowdragmc.photon.client.gameobject.emitter.data.material.TextureMaterial;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.NumberFunction3;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.RandomConstant;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.color.Gradient;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.curve.Curve;
import com.lowdragmc.photon.client.gameobject.emitter.data.number.curve.ECBCurves;
import com.lowdragmc.photon.client.gameobject.emitter.data.shape.Box;
import com.lowdragmc.photon.client.gameobject.emitter.data.shape.Circle;
import com.lowdragmc.photon.client.gameobject.emitter.data.shape.Cone;
import com.lowdragmc.photon.client.gameobject.emitter.data.shape.Dot;
import com.lowdragmc.photon.client.gameobject.emitter.data.shape.Sphere;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleConfig;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleRendererSetting;
import com.mojang.blaze3d.platform.BlendFactor;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.Identifier;

public final class PhotonFx {

        // --------------------------------------------------------- Jogo burst --------------------------------------------------------

        // Flames + sparks for both variants; the meteor adds smoke, a fire front and two ground-dust bands.
    private static FX jogoBurst(boolean meteor) {
        // The name differs per variant, so meteor and plain bursts get separate templates.
        return template("jogo_burst_" + meteor, k -> {
            // Every radius below scales from r; the plain burst uses 2, so its flame sphere has
            // radius 0.44.
            float r = meteor ? (float) JogoEntity.meteorDamageRadius() : 2f;
            B flames = new B(12, false, count(meteor ? 330 : 90)).world().sphere(r * (meteor ? 0.22f : 0.22f), 1f).life(meteor ? 12f : 12f, meteor ? 25f : 25f).speed(meteor ? 16f : 4f, meteor ? 36f : 8f).size((meteor ? 0.45f : 0.18f), (meteor ? 1.36f : 0.45f)).burst(count(meteor ? 255 : 48)).physics(meteor ? -0.1f : -0.1f, 0.9f).noise(0.9f, 0.09f).streak(0.8f, 0.6f).sizeCurve(0, 0, 0.15f, 1f, 0.6f, 0.7f, 1f, 0f).colors(0xFFFFC15A, 0xFFFFAE35, 0xC0EF4E14, 0x006B2110).look("smoke", 0xFF8E25, 0.9f);
            B sparks = new B(12, false, count(meteor ? 270 : 80)).world().sphere(r * (meteor ? 0.2f : 0.20f), 1f).life(meteor ? 14f : 14f, meteor ? 30f : 30f).speed(meteor ? 6f : 6f, meteor ? 39f : 12f).size(meteor ? 0.03f : 0.03f, meteor ? 0.1f : 0.09f).burst(count(meteor ? 205 : 48)).physics(meteor ? 0.4f : 0.4f, 0.94f).streak(1f, 4f).sizeCurve(0, 1f, 0.6f, 0.6f, 1f, 0f).colors(0xFFFFC862, 0xFFFF9B25, 0x00A82C0B).look("circle", 0xFF8620, 1.1f);
            if (!meteor) return fx(flames, sparks);
            B smoke = new B(50, false, 60).world().ring(7f, 0.45f).at(0, 0.4f, 0).life(45f, 80f).speed(0.7f, 2.5f).size(0.65f, 1.4f).burstAt(12, count(22)).burstAt(27, count(18)).physics(-0.08f, 0.98f).noise(0.4f, 0.1f).sizeCurve(0, 0, 0.3f, 1f, 1f, 1.6f).colors(0x002B211A, 0x9F2B211A, 0x70201A16, 0x00201A16).dark("smoke");
            B firefront = new B(40, false, 72).world().ring(3f, 0.1f).at(0, 0.15f, 0).life(16f, 30f).speed(8, 13f).size(0.3f, 0.75f).burstAt(7, count(40)).physics(-0.04f, 0.96f).noise(0.6f, 0.08f).streak(0.7f, 1.2f).sizeCurve(0, 0, 0.15f, 1f, 1f, 0f).colors(0x00FFD78B, 0xFFFF9A28, 0xA0E23B0A, 0x004E1C0C).look("smoke", 0xFF8320, 1.1f);
                // near band of ground dust just past the flames
            B nearDust = meteorDust(r * (meteor ? 0.52f : 0.52f), 6, 27);
                // far band, spawned later and wider
            B farDust = meteorDust(r * (meteor ? 1.16f : 1.16f), 14, 36);
            return fx(flames, sparks, smoke, firefront, nearDust, farDust);
        });
    }

        // Shared ground-dust ring for the meteor; only the band radius, burst delay and mote count vary.
    private static B meteorDust(float radius, int delay, int motes) {
        // The burst count equals the particle cap, so the whole band appears in one burst at the
        // given delay.
        return new B(22, false, count(motes)).world().ring(radius, 0.22f, 0.30f).life(36f, 61f).speed(0.9f, 2.6f).size(0.65f, 1.4f).burstAt(delay, count(motes)).physics(0.015f, 0.94f).noise(0.36f, 0.06f).sizeCurve(0, 0.42f, 0.29f, 1f, 0.76f, 1.3f, 1f, 1.37f).colors(0x00BA9671, 0x8CA98562, 0x5C84664D, 0x00765A43).dark("smoke");
    }

        // --------------------------------------------------------- Jogo chamber ----------------------------------------

        // Looping ambience: embers drifting through a box volume, haze on a wide ring, soot and fire smoke along the rim.
    private static FX jogoChamber() {
        return template("jogo_chamber", k -> {
            B embers = new B(20, true, count(240)).world().box(36f, 12f, 36f).at(0, 5f, 0).life(25f, 48f).speed(0.2f, 0.5f).size(0.035f, 0.085f).rate(rate(3f)).physics(-0.04f, 0.98f).noise(0.40f, 0.07f).sizeCurve(0f, 0f, 0.2f, 1f, 0.75f, 0.8f, 1f, 0f).colors(0x00FFAF32, 0xFFFFB844, 0xA0E7581B, 0x004A160A).look("circle", 0xFF8D21, 1.1f);
            B haze = new B(20, true, count(90)).world().ring(18f, 0.4f).life(30f, 55f).speed(0.12f, 0.3f).size(0.6f, 1.4f).rate(rate(0.8f)).physics(-0.03f, 0.98f).sizeCurve(0f, 0f, 0.25f, 1f, 1f, 0f).colors(0x00412521, 0x40412521, 0x00201517).look("smoke", 0x7A3F26, 0.5f);

            B soot = new B(20, true, count(120)).world().ring(16f, 0.2f).at(0, 1.8f, 0).life(35f, 65f).speed(0.1f, 0.3f).size(0.6f, 1.3f).rate(rate(0.8f)).physics(-0.025f, 0.98f).sizeCurve(0f, 0f, 0.25f, 1f, 0.8f, 0.8f, 1f, 0f).colors(0x00100B0A, 0x88100B0A, 0x44100B0A, 0x00100B0A).look("smoke", 0x1A0E0B, 0.15f);
            B fireSmoke = new B(20, true, count(100)).world().ring(16.5f, 0.2f).at(0, 1.2f, 0).life(20f, 42f).speed(0.2f, 0.6f).size(0.3f, 0.8f).rate(rate(1.2f)).physics(-0.05f, 0.97f).sizeCurve(0f, 0f, 0.2f, 1f, 0.75f, 0.6f, 1f, 0f).colors(0x00FF8B23, 0xAAE96E17, 0x604A2117, 0x00241610).look("smoke", 0xEF661C, 0.9f);
            return fx(embers, haze, soot, fireSmoke);
        });
    }

    /**
     * Per-tick rates scale with the quality density; rate(3f) at density 0.5 gives 1.5 per tick.
     */
    private static float rate(float base) { return base * ClientConfig.quality().density; }
    /**
     * Counts go through the client config, so caps and bursts follow the effect setting.
     */
    private static int count(int base) { return ClientConfig.effectCount(base); }
    private static NumberFunction range(float a, float b) {
        // Equal bounds give a constant instead of a zero-width random range.
        return a == b ? NumberFunction.constant(a) : new RandomConstant(a, b);
    }

    /** Turns (time, value) key pairs into straight cubic segments, with values normalised to the highest one. */
    private static Curve curve(float... tv) {
        // Only the values at odd indices count toward the maximum; for 0, 0.42, 0.29, 1, 0.76,
        // 1.3, 1, 1.37 it is 1.37, so the last key normalises to 1 and the first to about 0.31.
        float max = 0;
        for (int i = 1; i < tv.length; i += 2) max = Math.max(max, tv[i]);
        // If every value is zero or negative, 1 is used so the division below stays finite.
        if (max <= 0) max = 1;
        // Each pair of neighbouring keys becomes one cubic segment of four (x, y) points, so 8
        // floats per segment; four keys give 3 segments and 24 floats. At least one pair is
        // needed, since an empty array makes the size negative, and a trailing odd value is
        // ignored.
        float[] points = new float[(tv.length / 2 - 1) * 8];
        int o = 0;
        for (int i = 0; i + 3 < tv.length; i += 2, o += 8) {
            float x0 = tv[i], y0 = tv[i + 1] / max, x1 = tv[i + 2], y1 = tv[i + 3] / max;
            points[o] = x0;
            points[o + 1] = y0;
            // Control points at one and two thirds keep each cubic a straight line traversed at
            // constant speed between the two keys.
            points[o + 2] = x0 + (x1 - x0) / 3;
            points[o + 3] = y0 + (y1 - y0) / 3;
            points[o + 4] = x0 + 2 * (x1 - x0) / 3;
            points[o + 5] = y0 + 2 * (y1 - y0) / 3;
            points[o + 6] = x1;
            points[o + 7] = y1;
        }
        return new Curve(0, max, 0, max, "lifetime", "size", new ECBCurves(points));
    }

    // ----------------------------------------- Geto transition ----------------------------------
        // Emerging uses its own motes, mist and ring; the other direction reuses the capture vortex.
    private static FX getoTransition(boolean onset, int seed) {
        // For this direction the result is the non-bright vortex with the same seed, whose shell
        // starts at 0.57 instead of 0.55.
        if (!onset) return captureVortex(false, seed);
        // The name includes direction and seed, so every combination gets its own template.
        return template("geto_transition_" + onset + "_" + seed, k -> {
            float shell = 0.55f + 0.20f * seed;
            B threads = new B(20, true, count(64)).world().sphere(shell, 0.20f).life(8f, 12f).speed(onset ? 1.1f : -shell * 2.0f, onset ? 1.8f : -shell * 1.8f).size(0.024f, 0.060f).rate(rate(5f)).streak(0.7f, 3f).noise(0.9f, 0.035f).sizeCurve(0f, 0f, 0.18f, 1f, 0.7f, 0.6f, 1f, 0f).colors(0x00A89ABD, 0xDDD2C3E7, 0xB0785A9F, 0x00412D64).look("circle", 0x8764AE, 0.65f);
            B mist = new B(20, true, count(32)).world().sphere(shell * 0.7f, 0.5f).life(10f, 17f).speed(onset ? 0.4f : -1.2f, onset ? 0.75f : -0.8f).size(0.13f, 0.28f).rate(rate(1.8f)).physics(-0.025f, 0.98f).noise(0.7f, 0.06f).sizeCurve(0f, 0f, 0.25f, 1f, 1f, 0f).colors(0x00221B2F, 0x70332D40, 0x503C334E, 0x00221B2F).dark("smoke");
            // Fixed count and rate, unaffected by the quality setting.
            B seams = new B(20, true, 4).world().dot().life(5f, 9f).speed(0f, 0f).size(0.35f, 0.65f).rate(0.25f).flat().sizeCurve(0f, onset ? 0.3f : 1f, 0.8f, onset ? 1f : 0.3f, 1f, 0f).colors(0x007F69A0, 0x608B78A7, 0x004B335F).look("ring", 0x8D73AA, 0.45f);
            return fx(threads, mist, seams);
        });
    }

        // Orbiting streaks pulled inward, a dark wisp shell and a shrinking flat ring; tinted by the soul flag.
    private static FX captureVortex(boolean bright, int seed) {
        return template("capture_vortex_" + bright + "_" + seed, k -> {
            // The shell grows by 0.20 per seed, so seed 2 gives 0.97.
            float shell = 0.57f + 0.20f * seed;
            int middle = bright ? 0xF570C5 : 0x529FF3;
            int pale = bright ? 0xFFD1ED : 0xC4ECFF;
            int shadow = bright ? 0x51163A : 0x18283E;
            // These threads never call world(), so they keep the default simulation space. Colour
            // ints without an alpha byte have alpha 0, which makes the first and last stops
            // transparent, and the OR masks give the middle stops their opacity.
            B threads = new B(20, true, count(69)).sphere(shell, 0.29f).life(8f, 13f).speed(0f, 0f).size(0.024f, 0.056f).rate(rate(4.4f)).streak(0.75f, 6f).sizeCurve(0f, 0f, 0.21f, 1f, 0.81f, 1f, 1f, 0f).colors((middle), (0xCC000000 | middle), (0xE9000000 | pale), shadow).look("circle", middle, 0.73f);
            VelocityOverLifetimeSetting spin = threads.c.velocityOverLifetime;
            spin.setEnable(true);
            spin.setOrbitalMode(VelocityOverLifetimeSetting.OrbitalMode.AngularVelocity);
            spin.setOrbital(new NumberFunction3(bright ? 3.7f : 1.4f, bright ? -9.1f : 7.4f, bright ? 2.8f : -0.8f));
            // A negative radial speed pulls particles toward the centre, scaled by the shell; with
            // seed 0 the shell is 0.57 and the pull is about -1.11.
            spin.setRadial(NumberFunction.constant(-shell * 1.95f));
            B haze = new B(20, true, count(38)).world().sphere(shell, 0.20f).life(9f, 15f).speed(-1.9f, -1.15f).size(0.16f, 0.32f).rate(rate(1.7f)).physics(-0.06f, 0.94f).noise(0.63f, 0.10f).sizeCurve(0f, 0f, 0.34f, 1f, 1f, 0f).colors(shadow, 0x72000000 | shadow, 0x35000000 | middle, shadow).dark("smoke");
            // The ring size follows the shell, and its count of 5 and rate of 0.29 skip count()
            // and rate(), so they stay fixed at every quality setting.
            B rings = new B(20, true, 5).dot().life(9f, 11f).size(shell * 1.33f, shell * 1.33f).rate(0.29f).flat().sizeCurve(0f, 1f, 0.65f, 0.53f, 1f, 0.04f).colors(middle, 0x9b000000 | pale, middle).look("ring", middle, 0.75f);
            return fx(threads, haze, rings);
        });
    }

    // ----------------------------------------- builder -----------------------------------------------------

    /** Fluent wrapper around a Photon particle emitter and its config. */
    private static final class B {
        final ParticleEmitter emitter = new ParticleEmitter();
        /**
         * The builder edits the emitter's own config, so every call changes the emitter directly.
         */
        final ParticleConfig c = emitter.config;

        /**
         * Rate and distance emission start at zero, so an emitter only spawns through bursts
         * unless rate() or perBlock() turns emission on. The start colour is plain white so the
         * tint comes from colors().
         */
        B(int duration, boolean loop, int maxParticles) { c.setDuration(duration); c.setLooping(loop); c.setMaxParticles(maxParticles); c.setStartColor(NumberFunction.color(0xFFFFFFFF)); c.emission.setEmissionRate(NumberFunction.constant(0)); c.emission.setDistanceRate(NumberFunction.constant(0)); }

        B world() { c.setSimulationSpace(ParticleConfig.Space.World); return this; }
        B life(float min, float max) { c.setStartLifetime(range(min, max)); return this; }
        B speed(float min, float max) { c.setStartSpeed(range(min, max)); return this; }
        B size(float min, float max) { c.setStartSize(new NumberFunction3(range(min, max), range(min, max), range(min, max))); return this; }
        B rate(float perTick) { c.emission.setEmissionRate(NumberFunction.constant(perTick)); return this; }
        /** Distance-based emission; a non-positive value turns it off. */
        B perBlock(float particles) { c.emission.setDistanceRate(NumberFunction.constant(particles > 0 ? 1f / particles : 0f)); return this; }
        /** emit {@code n} at time 0. */
        B burst(int n) { return burstAt(0, n); }
        /** emit {@code n} once at the given time; replaces any burst set before. */
        B burstAt(int time, int n) {
            EmissionSetting.Burst burst = new EmissionSetting.Burst();
            // Negative times are clamped to 0, and one cycle with certain probability makes it
            // fire exactly once.
            burst.time = Math.max(0, time);
            burst.cycles = 1;
            burst.interval = 1;
            burst.probability = 1f;
            burst.setCount(NumberFunction.constant(n));
            // Passed as a mutable ArrayList rather than the immutable List.of result.
            c.emission.setBursts(new ArrayList<>(List.of(burst)));
            return this;
        }

        B sphere(float radius, float shell) { Sphere s = new Sphere(); s.setRadius(radius); s.setRadiusThickness(shell); c.shape.setShape(s); return this; }
        B dot() { c.shape.setShape(new Dot()); return this; }
        /**
         * The box size is the shape scale, so a later stretch() overwrites these dimensions.
         */
        B box(float x, float y, float z) { Box b = new Box(); b.setEmitFrom(Box.Type.Volume); c.shape.setShape(b); c.shape.setScale(new NumberFunction3(x, y, z)); return this; }
        B at(float x, float y, float z) { c.shape.setPosition(new NumberFunction3(x, y, z)); return this; }
        /** Scales the emitter shape. */
        B stretch(float x, float y, float z) { c.shape.setScale(new NumberFunction3(x, y, z)); return this; }
        B cone(float angleDeg, float radius) { Cone cone = new Cone(); cone.setAngle(angleDeg); cone.setRadius(radius); cone.setRadiusThickness(1f); c.shape.setShape(cone); return this; }
        /** Spawns on the edge of a flat circle of {@code radius} at height {@code y}. */
        B ring(float radius, float y) { return ring(radius, y, 0f); }
        /** A flat circle at height {@code y}; {@code shell} is the radius thickness. */
        B ring(float radius, float y, float shell) { Circle circle = new Circle(); circle.setRadius(radius); circle.setRadiusThickness(shell); c.shape.setShape(circle); c.shape.setPosition(new NumberFunction3(0, y, 0)); return this; }
        /** Stretches a sphere shape along +z so it covers {@code length} blocks ahead; other shapes are left alone. */
        B along(float length) { if (length <= 0) return this; if (!(c.shape.getShape() instanceof Sphere sphere)) return this; float radius = Math.max(0.05f, sphere.getRadius()); c.shape.setScale(new NumberFunction3(1, 1, (length * 0.5f + radius) / radius)); c.shape.setPosition(new NumberFunction3(0, 0, length * 0.5f)); return this; }
        /** Gravity and friction without collision. */
        B physics(float gravity, float friction) { c.physics.setEnable(true); c.physics.setHasCollision(false); c.physics.setGravity(NumberFunction.constant(gravity)); c.physics.setFriction(NumberFunction.constant(friction)); return this; }
        /**
         * One noise amount is applied equally on all three axes.
         */
        B noise(float frequency, float amount) { c.noise.setEnable(true); c.noise.setFrequency(frequency); c.noise.setPosition(new NumberFunction3(amount, amount, amount)); return this; }
        /** (time, value) pairs for the size over the particle lifetime. */
        B sizeCurve(float... tv) { c.sizeOverLifetime.setEnable(true); c.sizeOverLifetime.setSize(new NumberFunction3(curve(tv), curve(tv), curve(tv))); return this; }
        /** AARRGGBB stops over the particle lifetime. */
        B colors(int... argb) { c.colorOverLifetime.setEnable(true); c.colorOverLifetime.setColor(new Gradient(new GradientColor(argb))); return this; }
        /** Renders each particle as a billboard stretched along its velocity. */
        B streak(float lengthScale, float velocityScale) { c.renderer.setRenderMode(ParticleRendererSetting.Mode.StretchedBillboard); c.renderer.setLengthScale(lengthScale); c.renderer.setVelocityScale(velocityScale); return this; }
        /** Renders each particle lying flat (horizontal). */
        B flat() { c.renderer.setRenderMode(ParticleRendererSetting.Mode.Horizontal); return this; }
        /** Faint additive blue-grey smoke. */
        B mist() {
            TextureMaterial tex = new TextureMaterial(Identifier.fromNamespaceAndPath("photon", "textures/particle/smoke.png"));
            tex.setDiscardThreshold(0.001f);
            tex.setHdr(new HDRColor(0.65f, 0.80f, 1.0f, 1f, 0.12f));
            tex.setHdrMode(TextureMaterial.HDRMode.ADDITIVE);
            MaterialSetting mat = new MaterialSetting(tex);
            mat.setCull(false);
            mat.setDepthTest(true);
            // No depth writes, so overlapping translucent particles do not hide each other, while
            // the depth test still hides them behind blocks.
            mat.setDepthMask(false);
            BlendMode bm = mat.getBlendMode();
            // Source times alpha plus destination brightens what is behind; the alpha factors ZERO
            // and ONE leave the target alpha unchanged.
            bm.setSrcColorFactor(BlendFactor.SRC_ALPHA);
            bm.setDstColorFactor(BlendFactor.ONE);
            bm.setSrcAlphaFactor(BlendFactor.ZERO);
            bm.setDstAlphaFactor(BlendFactor.ONE);
            c.renderer.setMaterials(new ArrayList<>(List.of(mat)));
            c.lights.setEnable(true);
            return this;
        }
        /**
         * Additive glow using a Photon particle texture, tinted by the low 24 bits of {@code rgb} with {@code hdrBoost} as HDR intensity.
         * Depth-tested without depth writes.
         */
        B look(String texName, int rgb, float hdrBoost) {
            TextureMaterial tex = new TextureMaterial(Identifier.fromNamespaceAndPath("photon", "textures/particle/" + texName + ".png"));
            tex.setDiscardThreshold(0.01f);
            // Only the low 24 bits are read and any alpha byte is dropped; 0xFF8E25 gives about
            // 1.0, 0.56 and 0.15.
            tex.setHdr(new HDRColor(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f, 1f, hdrBoost));
            tex.setHdrMode(TextureMaterial.HDRMode.ADDITIVE);
            MaterialSetting mat = new MaterialSetting(tex);
            mat.setCull(false);
            mat.setDepthTest(true);
            mat.setDepthMask(false);
            BlendMode bm = mat.getBlendMode();
            bm.setSrcColorFactor(BlendFactor.SRC_ALPHA);
            bm.setDstColorFactor(BlendFactor.ONE);
            bm.setSrcAlphaFactor(BlendFactor.ZERO);
            bm.setDstAlphaFactor(BlendFactor.ONE);
            c.renderer.setMaterials(new ArrayList<>(List.of(mat)));
            c.lights.setEnable(true);
            return this;
        }
        /** Alpha-blended (non-additive) smoke from a Photon particle texture; depth-tested without depth writes. */
        B dark(String texName) {
            return dark(Identifier.fromNamespaceAndPath("photon", "textures/particle/" + texName + ".png"));
        }
        B dark(Identifier texId) {
            TextureMaterial tex = new TextureMaterial(texId);
            tex.setDiscardThreshold(0.010f);
            MaterialSetting mat = new MaterialSetting(tex);
            mat.setCull(false);
            mat.setDepthTest(true);
            mat.setDepthMask(false);
            BlendMode bm = mat.getBlendMode();
            bm.setSrcColorFactor(BlendFactor.SRC_ALPHA);
            // Ordinary over blending, so this smoke can darken the scene instead of only adding
            // light.
            bm.setDstColorFactor(BlendFactor.ONE_MINUS_SRC_ALPHA);
            bm.setSrcAlphaFactor(BlendFactor.ONE);
            bm.setDstAlphaFactor(BlendFactor.ONE_MINUS_SRC_ALPHA);
            c.renderer.setMaterials(new ArrayList<>(List.of(mat)));
            c.lights.setEnable(true);
            return this;
        }
    }

    /** Visual scales of the normal and amplified purple. */
    private static final class PurpleScale {
        /**
         * Read from the stats once, when this holder class is first used.
         */
        static final float NORMAL = PurpleStats.NORMAL.visualScale();
        static final float AMPLIFIED = PurpleStats.AMPLIFIED.visualScale();
    }

}
