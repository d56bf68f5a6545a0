/*
 * Builds a red energy orb from layered camera-facing geometry and hands each layer to a Target as
 * a render type plus a drawer lambda. drawOrb derives a size factor (grow) from form, a slow pulse
 * and scale, and a visibility factor (live) from form and fade. It returns early when either is
 * negligible, then issues its layers in a fixed order, from the optional refraction card through
 * shells, spheres, flares and a final line batch. State carries every time-varying input: age
 * drives animation, seed picks per-orb variation through hash01, and releasedAge feeds rotation
 * and the amplified spiral's fade. rotation(s) is shared by the spiral, shells and currents, so
 * all of them turn together.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.BiConsumer;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Red orb visuals: an optional refractive card followed by the energy layers.
 */
public final class RedVisuals {
    /**
     * Receives one layer at a time; the drawer is run with a pose and a vertex consumer for that
     * layer, and drawOrb calls draw in the order the layers should be submitted.
     */
    @FunctionalInterface
    public interface Target {
        void draw(RenderType layer, BiConsumer<PoseStack.Pose, VertexConsumer> drawer);
    }
    /**
     * age drives every animation; form feeds smootherstep for growth; fade scales visibility; seed
     * varies the random details; a null motion skips the trailing streaks; scale multiplies size;
     * releasedAge slows non-amplified rotation and fades the amplified spiral.
     */
    public record State(float age, float form, boolean amplified, boolean held,
                        float fade, int seed, Vector3fc motion, float scale, float releasedAge) {
        /**
         * Uses a releasedAge of zero, so rotation applies no release slowdown.
         */
        public State(float age, float form, boolean amplified, boolean held,
                     float fade, int seed, Vector3fc motion, float scale) { this(age, form, amplified, held, fade, seed, motion, scale, 0f); }
        /**
         * Uses a scale of 1, leaving size to form and pulse alone.
         */
        public State(float age, float form, boolean amplified, boolean held,
                     float fade, int seed, Vector3fc motion) { this(age, form, amplified, held, fade, seed, motion, 1f); }
    }

    /**
     * Uses SpearWind's pipeline with a linearly filtered, clamp-to-edge texture, because
     * drawAmplifiedSpiral maps u along each arm and v across its width in 0..1, so that edge
     * texels must not wrap.
     */
    static final RenderType AMPLIFIED_STREAM = RenderType.create("valmetra_amplified_red_stream",
        RenderSetup.builder(SpearWind.PIPELINE)
            .withTexture("Sampler0", ValmeTra.id("textures/effect/amplified_red_stream.png"),
                () -> RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR))
            .createRenderSetup());

    private RedVisuals() {}

    private static final RenderType FLARE = RenderTypes.eyes(BlueSphereLayer.FLARE);
    private static final RenderType BACK = RenderTypes.eyes(BlueSphereLayer.LINE_BACK);
    /**
     * Shared by drawCurrents and the final line batch in drawOrb.
     */
    private static final RenderType LINE = GojoShaders.filament();
    private static final RenderType CORE = RenderTypes.eyes(BlueSphereLayer.CORE);

    /**
     * half is the card's half-size; warp is the value from GojoShaders.warp, passed straight
     * through to OrbGeometry.card.
     */
    public record Lens(float half, int warp) {}

    /** Refractive-card size and warp for the given orb state. */
    public static Lens refraction(State s) {
        boolean a = s.amplified();
        // Repeats drawOrb's grow calculation so the card tracks the orb's size; the two sine terms
        // keep pulse within 0.93 to 1.07.
        float sf = OrbMath.smootherstep(s.form()), pulse = 1f
            + 0.05f*Mth.sin(s.age()*(a?0.5f:0.7f)) + 0.02f*Mth.sin(s.age()*2.3f),
            base = (a?1.3949999f:1f)*sf*pulse*s.scale();
        float presence = OrbMath.smoothstep(0f, .5f, s.form()) * s.fade();
        // A held orb gets a tighter card at 82% of the warp strength; with base 1 its half-size is
        // 1.35 (1.56 when amplified).
        if (s.held()) return new Lens((a?1.56f:1.35f)*base,
            GojoShaders.warp(a?.65f:.46f, -.31f, .44f, presence * .82f));
        // Enlarges the card while the orb is still forming: sf 0 gives 1.5, sf 1 gives 1. With
        // base 1 and sf 0.5, the non-amplified half-size is 1.7 × 1.25 = 2.125.
        float expand = 1f + .5f*(1f-sf);
        return new Lens((a?2.2f:1.7f)*base*expand,
            GojoShaders.warp((a?.75f:.55f)*.85f, -.31f, a?.55f:.35f, presence));
    }

    /** Emissive render type for the given texture. */
    public static RenderType type(Identifier texture) { return RenderTypes.eyes(texture); }

    public static void drawOrb(Target recorder, Vector3f center, Vector3fc right,
                               Vector3fc up, Vector3f cam, State s) {
        boolean a = s.amplified();
        float age = s.age();
        float turn = rotation(s);
        float sf = OrbMath.smootherstep(s.form());
        float pulse = 1f + 0.05f*Mth.sin(age*(a ? 0.5f : 0.7f)) + 0.02f*Mth.sin(age*2.3f);
        float sphereScale = (a ? 1.3949999f : 1f), grow = sphereScale * sf * pulse * s.scale();
        float live = OrbMath.smoothstep(0f, .5f, s.form()) * s.fade();
        // Exits before anything is recorded, the refraction card included, so a barely visible orb
        // costs nothing.
        if (grow <= 0.002f || live <= 0.003f) return;
        // gather is 1 when the orb is unformed and 0 when it is fully formed; rings use it to
        // start wide and contract.
        float gather = 1f - sf;

        // The lens card is recorded first, only when distortion is enabled, and sized by
        // refraction.
        if (GojoShaders.distortion()) {
            Lens lens = refraction(s);
            recorder.draw(GojoShaders.lens(), (p, vc) ->
                OrbGeometry.card(vc, p, center, right, up, lens.half(), lens.warp()));
        }

        // Ranges from 0.44 to 1.0; the seed offsets the second sine so neighbouring orbs flicker
        // out of step.
        float charge = 0.72f + 0.18f*Mth.sin(age*0.4f) + 0.1f*Mth.sin(age*1.37f + s.seed());
        // Rear halo rings.
        recorder.draw(BACK, (p, vc) -> {
            // The inner ring widens up to 1.6× while gathering, and the two rings are given
            // opposite-signed age angles.
            OrbGeometry.ring(vc, p, center, right, up, 0.80f*grow*(1f+0.6f*gather), 0.26f*grow, 64,
                OrbMath.argb(0xFF5A48, 0.20f*live), 0.025f*grow, 6f, age*0.25f);
            OrbGeometry.ring(vc, p, center, right, up, 1.25f*grow, 0.12f*grow, 64,
                OrbMath.argb(0xEF4234, 0.13f*live), 0.035f*grow, 5f, -age*0.2f);
        });

        drawSpiral(recorder, center, right, up, cam, s, grow, live);

        // Layered fresnel shells: transparent center, bright rim band.
        recorder.draw(GojoShaders.sphere(BlueSphereLayer.LENS), (p, vc) -> {
            // The alpha band peaks where edge(t) lies between 0.85 and 0.88, leaving the center
            // clear and lighting a rim. Each shell turns at a different fraction of turn and with
            // an opposite last argument.
            OrbGeometry.sphere(vc, p, center.x, center.y, center.z, 0.75f*grow, 22, 36, cam, a ? 0xFF5C53 : 0xFFA898, 0.30f*live,
                t -> { float r = OrbMath.edge(t); return OrbMath.smoothstep(.40f, .85f, r)*(1f-OrbMath.smoothstep(.88f, 1f, r)); }, turn*.43f, 0.30f);
            OrbGeometry.sphere(vc, p, center.x, center.y, center.z, 1.10f*grow, 20, 32, cam, 0xFF8070, 0.22f*live,
                t -> { float r = OrbMath.edge(t); return OrbMath.smoothstep(.55f, .90f, r)*(1f-OrbMath.smoothstep(.92f, 1f, r)); }, turn*.29f, -0.40f);
        });

        // White-hot charge: Amplified adds a broad plasma body and a tight incandescent
        // mote; the inner sphere is always drawn.
        recorder.draw(GojoShaders.sphere(BlueSphereLayer.WHITE), (p, vc) -> {
            // Amplified orbs add a broad plasma shell and a tight, nearly opaque mote inside it
            // before the common inner sphere.
            if (a) {
                OrbGeometry.sphere(vc, p, center.x, center.y, center.z, .50f*grow, 20, 36, cam, 0xF71A21, 0.40f*live,
                    t -> { float r = OrbMath.edge(t); return OrbMath.smoothstep(.15f, .70f, r)*(1f-OrbMath.smoothstep(.70f, 1f, r)); }, 0f, 0f);
                OrbGeometry.sphere(vc, p, center.x, center.y, center.z, .23f*grow, 20, 36, cam, 0xF0081E, 0.97f*live,
                    t -> (float) Math.pow(OrbMath.edge(t), 2.2f)*0.90f + 0.20f, 0f, 0f);
            }
            // The exponent 0.55 keeps the brightness high across most of the disc and drops it
            // toward edge(t) = 1.
            OrbGeometry.sphere(vc, p, center.x, center.y, center.z, (a ? .19f : .22f)*grow, 18, 32, cam, 0xFF1E10, 0.92f*live,
                t -> (float) Math.pow(1f - OrbMath.edge(t), 0.55f), 0f, 0f);
        });

        EnergyCorona.draw(recorder, center, right, up, (a ? 0.26f : 0.28f)*grow, 0xF91118, 0.94f*live);

        recorder.draw(CORE, (p, vc) -> {
            // Breathes ±10% at a faster rate than the main pulse.
            float breathe = 1f + .10f*Mth.sin(age*2.1f);
            OrbGeometry.sphere(vc, p, center.x, center.y, center.z, (a ? .085f : .11f)*grow*breathe, 14, 24, cam,
                0xFFF2EE, live, t -> 1f-OrbMath.smoothstep(.65f, 1f, OrbMath.edge(t)), 0f, 0f);
        });

        // Additive field currents around the shell, stronger when amplified.
        drawCurrents(recorder, center, cam, s, grow, live * (a ? .55f : .35f));

        // Four billboards go from wide and faint to small and white; only the outer two follow
        // charge.
        recorder.draw(FLARE, (p, vc) -> {
            OrbGeometry.billboard(vc, p, center, right, up, (a ? 2.60f : 1.90f)*grow, OrbMath.argb(a ? 0xF61318 : 0xFF2414, 0.38f*live*charge));
            OrbGeometry.billboard(vc, p, center, right, up, (a ? 1.50f : 1.10f)*grow, OrbMath.argb(a ? 0xF92019 : 0xF81712, 0.44f*live*(0.85f+0.15f*charge)));
            OrbGeometry.billboard(vc, p, center, right, up, (a ? .45f : .60f)*grow, OrbMath.argb(0xFF1A10, .85f*live));
            OrbGeometry.billboard(vc, p, center, right, up, (a ? .24f : .34f)*grow, OrbMath.argb(0xFFFFFF, .95f*live));
        });

        recorder.draw(LINE, (p, vc) -> {
            // Three ripples each travel from 0.30 to 2.20 grow over 14 age units, a third of a
            // cycle apart. sin(u·π) fades them in and out at both ends. At u = 0.5 the radius is
            // 1.25 grow and the alpha 0.34 live.
            for (int i = 0; i < 3; i++) {
                float u = OrbMath.frac(age/14f + i/3f), rr = (0.30f + 1.90f*u)*grow;
                OrbGeometry.ring(vc, p, center, right, up, rr, .03f*grow*(1f-0.5f*u), 64,
                    OrbMath.argb(0xFF5241, .34f*live*Mth.sin(u*3.1415927f)), .05f*grow*u, 5f, age*.4f + i);
            }

            int rings = a ? 3 : 2;
            for (int i = 0; i < rings; i++) {
                // Example for amplified i = 1: 0.32 + 0.25 + 0.04 = 0.61 grow, wobbling ±5% and
                // multiplied by up to 2.4 (1 + 1.4) while fully gathered.
                float rr = (0.32f + 0.25f*i + (a ? 0.04f*i*i : 0f))*grow*(1f + 0.05f*Mth.sin(age*0.4f + i*1.7f))*(1f + 1.4f*gather*gather);
                // Alpha steps down 0.55, 0.43, 0.31 outward.
                float aa = (.55f - .12f*i)*live;
                OrbGeometry.ring(vc, p, center, right, up, rr, 0.014f*grow*(a ? 1.3f : 1f), 72,
                    OrbMath.argb(i==0 ? 0xFF5440 : 0xFF2A18, aa), 0.012f*grow, 5f, age*0.3f + i);
            }

            // Speed lines, details and arcs write into the same LINE consumer, so they are drawn
            // in this one batch.
            drawSpeedLines(vc, p, center, right, up, cam, s, grow, live);

            // mR is the shared outer radius for prominences and the outer end of the filaments.
            float mR = (a ? 0.45f : 0.32f)*grow;
            OrbDetails.prominences(vc, p, center, cam, mR, live, age, s.seed(), a ? 6 : 4, 0xFFE6D2, 0xFF2A18);
            OrbDetails.accretion(vc, p, center, cam, .62f*grow, .70f*live, age, s.seed(),
                a ? 3 : 2, 0xFF1E10, 0xFFC8B0, -0.22f);
            OrbDetails.motes(vc, p, center, right, up, .85f*grow, live, age, s.seed(), a ? 12 : 8, 0xFFD8C0, false);
            OrbDetails.filaments(vc, p, center, cam, .05f*grow, mR, .75f*live, age, s.seed(), 5, 0xFFFFFF, 0xFF4A30);
            drawArcs(vc, p, center, cam, s, grow, live);

            // Amplified orbs get a four-point star: a long horizontal line, a shorter vertical one
            // and two faint diagonals built from normalized right ± up.
            if (a) {
                Vector3f d1 = new Vector3f(right).add(up).normalize();
                Vector3f d2 = new Vector3f(right).sub(up).normalize();
                OrbGeometry.flareLine(vc, p, center, right, up, 1.60f*grow, .022f*grow, OrbMath.argb(0xFFE8EC, .70f*live));
                OrbGeometry.flareLine(vc, p, center, up, right, .95f*grow, .018f*grow, OrbMath.argb(0xFFE8EC, .55f*live));
                OrbGeometry.flareLine(vc, p, center, d1, d2, .55f*grow, .012f*grow, OrbMath.argb(0xFFD0D8, .40f*live));
                OrbGeometry.flareLine(vc, p, center, d2, d1, .55f*grow, .012f*grow, OrbMath.argb(0xFFD0D8, .40f*live));
            }

            if (s.motion() != null) {
                // Streaks point opposite to motion. The vector is used as given, so its length
                // also scales how far they reach: from 0.2 to between 1 and 2 motion-lengths ×
                // grow behind the center.
                Vector3f bk = new Vector3f(s.motion()).negate();
                int lines = a ? 6 : 4;
                for (int i = 0; i < lines; i++) {
                    int hs = s.seed()*13 + i*131;
                    // Each streak is shifted up to ±0.15 grow across the view plane so the lines
                    // don't overlap.
                    Vector3f ofs = new Vector3f(right).mul((OrbMath.hash01(hs)-.5f)*.3f*grow)
                        .add(new Vector3f(up).mul((OrbMath.hash01(hs+1)-.5f)*.3f*grow));
                    Vector3f[] pts = { new Vector3f(center).add(ofs).add(new Vector3f(bk).mul(.2f*grow)),
                        new Vector3f(center).add(ofs).add(new Vector3f(bk).mul((1f+OrbMath.hash01(hs+2))*grow)) };
                    // Width tapers from 0.035 grow to 0.002 and the tail color reaches zero alpha.
                    OrbGeometry.streak(vc, p, pts, new float[]{.035f*grow,.002f}, new int[]{OrbMath.argb(0xFF7A60,.6f*live), OrbMath.argb(0xFF2A1E,0)}, 2, cam);
                }
            }
        });
    }

    private static void drawSpiral(Target recorder, Vector3f center, Vector3fc right,
                                   Vector3fc up, Vector3f camera, State s, float grow, float live) {
        if (s.amplified()) { drawAmplifiedSpiral(recorder, center, right, up, s, grow, live); return; }
        // The point count per arm comes from the client config, given these two counts.
        int points = ClientConfig.segments(14, 8);
        float turn = rotation(s);

        float baseR = grow * 1.72f;
        recorder.draw(GojoShaders.ribbon(BlueSphereLayer.LINE), (p, vc) -> {
            Vector3f[] pts = new Vector3f[points];
            float[] dyeWidth = new float[points], hotWidth = new float[points];
            int[] dye = new int[points], hot = new int[points];
            for (int a = 0; a < 4; a++) {
                // Integer division pairs the arms: a = 0, 1, 2, 3 start at 0, 1.3, π and π + 1.3
                // radians, giving two opposite pairs.
                float raw = turn + a/2*3.1415927f + a%2*1.3f;
                for (int i = 0; i < points; i++) {
                    // The angle drifts only 0.065 rad along an arm, so arms run almost straight
                    // out from 9.5% to 100% of baseR.
                    float u = i/(points-1f), ang = raw + 0.065f*u;
                    // fade drops to zero over the last 24% of the arm, while width grows until 68%
                    // of the way out.
                    float rr = baseR*(0.095f + 0.905f*u), fade = 1f - OrbMath.smoothstep(.76f,1f,u), width = grow*(0.034f+0.093f*OrbMath.smoothstep(0f,.68f,u));
                    pts[i] = new Vector3f(center).fma(Mth.cos(ang)*rr, right).fma(Mth.sin(ang)*rr, up);
                    dyeWidth[i]=width*(.18f+.82f*fade); dye[i]=OrbMath.argb(0xD80008,live*fade);
                    // Thinner, brighter vein drawn over each arm.
                    hotWidth[i]=width*.29f*fade; hot[i]=OrbMath.argb(0xFF1B17,live*fade*.92f);
                }
                // The same points are drawn twice: a wide dark-red ribbon, then a narrower,
                // brighter vein over it.
                OrbGeometry.ribbon(vc,p,pts,dyeWidth,dye,points,camera,2f,a,true);
                OrbGeometry.ribbon(vc,p,pts,hotWidth,hot,points,camera,2f,a,true);
            }
        });
    }

    private static void drawAmplifiedSpiral(Target recorder, Vector3f center,
        Vector3fc right, Vector3fc up, State s, float grow, float live) {
        // The spiral fades out over 7 age units after release, and bloom widens and lengthens the
        // arms between age 3 and 17.
        float presence = 1f - OrbMath.smoothstep(0f,7f,s.releasedAge());
        if (presence <= 0.002f) return;
        float bloom = OrbMath.smoothstep(3f,17f,s.age()) * presence;
        float turn = rotation(s);
        int segments = ClientConfig.segments(32, 14);
        // flow is normal to the right/up plane; depth pushes arm points along it so the arms wind
        // in and out of that plane.
        Vector3f flow = new Vector3f(right).cross(up);
        int color = OrbMath.argb(0xFFFFFF, live * presence);
        recorder.draw(AMPLIFIED_STREAM, (p, vc) -> {
            // The vectors are reused across arms and segments; each step closes a quad with the
            // previous cross-section, and i = 0 only seeds prev.
            Vector3f prevInner = new Vector3f(), prevOuter = new Vector3f();
            Vector3f inner = new Vector3f(), outer = new Vector3f(), tangent = new Vector3f();
            for (int a = 0; a < 4; a++) {
                // Arms sit a quarter turn apart, and the per-arm phase gives each a slightly
                // different angle, length and wave.
                float phase = a*1.830f, base = turn + a*1.5707964f + 0.060f*Mth.sin(phase);
                float arm = grow*presence*(1.380f + 1.440f*bloom)*(1f + 0.055f*Mth.cos(phase));
                for (int i = 0; i <= segments; i++) {
                    float u = i/(float)segments, theta = s.age()*0.130f - 8f*u + phase;
                    // A sine bump bends the arm forward and −0.52u² pulls the tip back. Without
                    // bloom it is 0.63 at u = 0.5 and −0.52 at u = 1.
                    float curve = (0.470f + 0.290f*(1f-bloom))*Mth.sin(3.1415927f*u) - 0.520f*u*u;
                    float angle = base + curve + 0.095f*u*Mth.sin(theta);
                    float c = Mth.cos(angle), sn = Mth.sin(angle);
                    // Each arm starts 0.18 grow from the center, away from the core.
                    float radius = grow*0.180f + arm*u;
                    float envelope = OrbMath.smoothstep(.010f,.540f,u);
                    // Width swells with bloom after the envelope ramps in and narrows by up to 51%
                    // over the last quarter of the arm.
                    float half = grow*(0.033f+(0.100f+0.520f*bloom)*envelope)*(1f-0.510f*OrbMath.smoothstep(.760f,1f,u))*(1f+0.080f*u*Mth.sin(theta));
                    float depth = grow*u*(0.290f*Mth.sin(angle+0.370f)+0.080f*Mth.sin(theta));
                    // The vertical axis is squashed to 0.89 so the spiral reads as slightly
                    // tilted.
                    inner.set(center).fma(radius*c, right).fma(radius*sn*0.890f, up).fma(depth, flow);
                    // tangent is perpendicular to the radial direction, with the same squash, and
                    // scaled to the half-width.
                    tangent.set(right).mul(-sn*half).fma(c*half*0.890f, up);
                    // outer must be taken from inner before inner is shifted by the same tangent.
                    outer.set(inner).add(tangent);
                    inner.sub(tangent);
                    if (i>0) {
                        // av is the previous section's u, so u runs along the arm and v goes from
                        // inner 0 to outer 1.
                        float av=(i-1)/(float)segments;
                        streamVertex(vc,p,prevInner,av,0f,color); streamVertex(vc,p,prevOuter,av,1f,color);
                        streamVertex(vc,p,outer,u,1f,color); streamVertex(vc,p,inner,u,0f,color);
                    }
                    prevInner.set(inner); prevOuter.set(outer);
                }
            }
        });
    }
    private static void streamVertex(VertexConsumer consumer, PoseStack.Pose pose,
            Vector3fc pos, float u, float v, int color) {
        OrbGeometry.vertex(consumer,pose,pos.x(),pos.y(),pos.z(),u,v,color);
    }

    private static float rotation(State s) {
        float age = s.age();
        // Non-amplified orbs turn steadily backward; after release, subtracting 0.2·releasedAge
        // slows the spin to 80% of its rate.
        if (!s.amplified()) return -0.085f*(s.held() ? age : age - 0.20f*s.releasedAge());
        float a = Math.min(age,8f);
        // Amplified spin eases in over the first 8 age units as a²/16, whose slope reaches 1 at
        // age 8 and then continues linearly without a jump. Age 4 gives 0.207; age 10 gives 0.207
        // × (4 + 2) = 1.242.
        return 0.207f*(a*a/16f + Math.max(0f,age-8f));
    }

    /** Plasma currents with a shaded far side and a hot core line. */
    private static void drawCurrents(Target recorder, Vector3f center, Vector3f cam,
                                     State s, float grow, float alpha) {
        boolean a = s.amplified();
        int lines = a ? 5 : 3;
        recorder.draw(LINE, (p, vc) -> {
            final int n = 28;
            Vector3f[] pts = new Vector3f[n];
            float[] width = new float[n], hotWidth = new float[n];
            int[] dye = new int[n], hot = new int[n];
            Vector3f eye = new Vector3f(cam).sub(center);
            // Guards against normalizing a zero vector when the camera sits at the center.
            if (eye.lengthSquared() < 1e-8f) eye.set(0f,0f,1f);
            eye.normalize();
            float age = s.age();
            float turn = rotation(s);
            for (int k = 0; k < lines; k++) {
                if (!ClientConfig.decorative(k + 30)) continue;
                int hs = s.seed()*389 + k*7121;
                // Incline spans 0.30 to 1.50 rad from vertical with a full-circle azimuth, so each
                // current orbits around its own tilted unit axis.
                float incline = 0.30f + 1.20f*OrbMath.hash01(hs);
                float azimuth = OrbMath.hash01(hs+1)*6.2831855f;
                Vector3f axis = new Vector3f(Mth.cos(azimuth)*Mth.sin(incline),
                    Mth.cos(incline), Mth.sin(azimuth)*Mth.sin(incline));
                Vector3f[] basis = OrbGeometry.basis(axis);
                float radius = (a ? 0.62f : 0.55f)*grow*(0.85f + 0.40f*OrbMath.hash01(hs+3))*(s.held() ? 0.92f : 1f);
                // Each current covers 38% to 68% of a full turn, and the currents start evenly
                // spaced and offset by turn.
                float reach = 6.2831855f*(0.38f + 0.30f*OrbMath.hash01(hs+4));
                float start = turn + k*6.2831855f/lines;
                for (int i = 0; i < n; i++) {
                    float u = i/(float)(n-1), ang = start + u*reach,
                        lift = 1f + 0.08f*Mth.sin(u*7f + age*0.50f + k);
                    Vector3f radial = new Vector3f(basis[0]).mul(Mth.cos(ang)*radius*lift)
                        .add(new Vector3f(basis[1]).mul(Mth.sin(ang)*radius*lift))
                        .add(new Vector3f(axis).mul(radius*0.18f*Mth.sin(u*3.1415927f*2f+k)));
                    pts[i] = new Vector3f(center).add(radial);
                    // front is 0.35 on the far side and rises to 1 toward the camera, dimming the
                    // back of each loop; the max guards against a zero radius.
                    float cosine = radial.dot(eye)/Math.max(1e-4f, radial.length());
                    float front = 0.35f + 0.65f*OrbMath.smoothstep(-0.70f,0.40f,cosine);
                    // fuse is zero at both ends, so each current tapers in width and alpha to
                    // nothing.
                    float fuse = (float)Math.pow(Mth.sin(u*3.1415927f), 0.7f);
                    float pulse = 0.60f + 0.40f*Mth.sin(u*12f - age*0.90f + k*2.3f);
                    width[i] = grow*(a ? 0.070f : 0.060f)*fuse;
                    hotWidth[i] = width[i]*0.32f;
                    dye[i] = OrbMath.argb(OrbMath.mixRgb(0x9A0014, 0xFF2A22, 0.40f + 0.60f*pulse), alpha*0.85f*front*fuse);
                    // Squaring pulse, which runs 0.2 to 1, makes the hot core flash only at the
                    // crests.
                    hot[i] = OrbMath.argb(0xFF7770, alpha*0.75f*front*fuse*pulse*pulse);
                }
                OrbGeometry.streak(vc, p, pts, width, dye, n, cam);
                OrbGeometry.streak(vc, p, pts, hotWidth, hot, n, cam);
            }
        });
    }

    private static void drawSpeedLines(VertexConsumer vc, PoseStack.Pose p, Vector3f c,
                                       Vector3fc right, Vector3fc up, Vector3f cam,
                                       State s, float grow, float live) {
        boolean a = s.amplified();
        // imp stays at 1 until form reaches 0.6 and is zero at full form, adding up to 8 extra
        // lines while the orb gathers.
        float imp = 1f - OrbMath.smoothstep(0.6f, 1f, s.form());
        int lines = (a ? 14 : 10) + (int)(8f*imp);
        // The hashes change every 2 age units, giving a fresh layout, while anim sweeps 0 to 1
        // within each slot.
        int slot = (int)(s.age()/2f);
        float anim = OrbMath.frac(s.age()/2f);
        for (int i = 0; i < lines; i++) {
            if (!ClientConfig.decorative(i + 50)) continue;
            int hs = s.seed()*613 + i*389 + slot*7919;
            // Any line whose hash exceeds 0.70 is skipped, thinning each layout differently.
            if (OrbMath.hash01(hs+9) > 0.70f) continue;
            float ang = OrbMath.hash01(hs)*6.2831855f;
            Vector3f dir = new Vector3f(right).mul(Mth.cos(ang)).add(new Vector3f(up).mul(Mth.sin(ang)));
            float base = (0.42f + 0.50f*OrbMath.hash01(hs+1))*grow;
            float len = (0.50f + 1.30f*OrbMath.hash01(hs+2))*grow*(a ? 1.25f : 1f);
            // While imp exceeds 0.5, lines move inward with pale heads; after that they drift
            // outward in red.
            float away = (imp > 0.5f ? -1f : 1f)*0.35f*grow*anim;
            Vector3f p0 = new Vector3f(c).add(new Vector3f(dir).mul(base + away));
            Vector3f p1 = new Vector3f(c).add(new Vector3f(dir).mul(base + len + away));
            int head = OrbMath.argb(imp > 0.5f ? 0xFFD8D0 : 0xFF3A2C, 0.80f*live*(1f-0.5f*anim));
            int tail = OrbMath.argb(0xFF1E14, 0.0f);
            OrbGeometry.streak(vc, p, new Vector3f[]{p0, p1},
                new float[]{grow*(0.012f+0.010f*OrbMath.hash01(hs+3)), grow*0.002f},
                new int[]{head, tail}, 2, cam);
        }
    }

    private static void drawArcs(VertexConsumer vc, PoseStack.Pose p, Vector3f c,
                                 Vector3f cam, State s, float grow, float live) {
        int arcs = s.amplified() ? 7 : 4;
        final int n = 6; final Vector3f[] pts = new Vector3f[n];
        float[] width = new float[n]; int[] color = new int[n];
        // As with the speed lines, the arc layout changes every 2 age units.
        int event = (int)(s.age()/2f);
        for (int a = 0; a < arcs; a++) {
            if (!ClientConfig.decorative(a)) continue;
            int hs = s.seed()*53 + a*977 + event*7919;
            if (OrbMath.hash01(hs+11) > 0.70f) continue;
            Vector3f dir = new Vector3f(OrbMath.hash01(hs)*2f-1f, OrbMath.hash01(hs+1)*2f-1f, OrbMath.hash01(hs+2)*2f-1f);
            // Near-zero directions are skipped before normalize, which would otherwise produce an
            // invalid vector.
            if (dir.lengthSquared() < 1e-4f) continue;
            dir.normalize();
            float length = (0.38f + 0.30f*OrbMath.hash01(hs+3))*(s.amplified() ? 1.3f : 1f);
            for (int i = 0; i < n; i++) {
                float u = i/(float)(n-1), r = (0.10f + (length-0.10f)*u)*grow;
                // The root point keeps the exact direction; later points are jittered up to ±0.4
                // per axis and renormalized, which makes the arc crackle.
                float sway = i == 0 ? 0f : 0.4f;
                Vector3f v = new Vector3f(dir.x + (OrbMath.hash01(hs+20+i*3)*2f-1f)*sway,
                    dir.y + (OrbMath.hash01(hs+21+i*3)*2f-1f)*sway,
                    dir.z + (OrbMath.hash01(hs+22+i*3)*2f-1f)*sway).normalize();
                pts[i] = new Vector3f(c).add(v.mul(r));
                // Width tapers from 0.022 grow at the root to 0.004 grow at the tip, while color
                // goes from near-white to red and alpha falls to 40%.
                width[i] = grow*(0.018f*(1f-u) + 0.004f);
                color[i] = OrbMath.argb(OrbMath.mixRgb(0xFFF0EC, 0xFF2A1E, u), live*(1f-0.6f*u));
            }
            OrbGeometry.streak(vc, p, pts, width, color, n, cam);
        }
    }
}
