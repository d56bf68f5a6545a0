/*
 * Draws violet flames on body parts, a glowing wheel and a rising ring for an entity model, driven
 * only by fields of the render state. submit checks visibility and distance, derives a fade from
 * vanish, then for each effect pushes the pose, moves it onto the model part and hands a Target
 * from target() to the static draw, wheel or sweep routines. Those routines emit geometry through
 * OrbGeometry into FLAME or GojoShaders render types. draw and wheel find the camera by inverting
 * the current pose, so the pose must already sit on the part when they are called.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Recovery and adaptation visuals, drawn every frame from the render state:
 *
 * <ol>
 *   <li><b>Violet flames</b> on six parts — from {@code wounds[part]} for the
 *       first five while the wound age lies between 8 and 72 ticks, and from
 *       the adaptation glow on all six. Parts whose model part is hidden are
 *       skipped.</li>
 *   <li><b>The wheel glow</b> — disc, knobs and rings on the wheel while
 *       adaptation glows, with a flash right after an adaptation.</li>
 *   <li><b>The adaptation sweep</b> — a violet ring rising from below the
 *       feet to the chest during the first 20 ticks after an adaptation.</li>
 * </ol>
 */
public final class MahoragaRecoveryLayer extends RenderLayer<MahoragaRenderer.State, MahoragaModel> {

    /**
     * target() compares render types to this instance by identity to give flames submit order 1.
     */
    public static final RenderType FLAME = RenderTypes.entityTranslucentEmissive(
            ValmeTra.id("textures/effect/energy_aura_flame.png"));

    /**
     * Palette as plain RGB with no alpha; OrbMath.argb adds the alpha at each use.
     */
    public static final int DEEP = 0x5B1FD1;
    public static final int VIOLET = 0x8B4DF5;
    public static final int LILAC = 0xC99BFF;
    public static final int CORE = 0xF4E8FF;
    public static final int MAGENTA = 0xD45CF0;

    public MahoragaRecoveryLayer(RenderLayerParent<MahoragaRenderer.State, MahoragaModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, MahoragaRenderer.State s,
                       float yRot, float xRot) {
        // 4096 is 64 squared, so nothing is drawn beyond 64 units from the camera. Bailing at
        // vanish above 0.5 keeps fade between 0.5 and 1 below.
        if (s.isInvisible || s.isDead || s.vanish > 0.5f
                || s.distanceToCameraSq > 4096.0) return;
        // Multiplies every alpha in all three effects.
        float fade = 1f - s.vanish;

        // 1 — the flames (per part, skipping parts whose model part is hidden)
        for (int id = 0; id < 6; id++) {
            // Only ids 0–4 have a wound slot. The sine spans ages 8 to 72 and peaks at age 40 with
            // 0.22; at age 24 it gives 0.22 × sin(π/4) ≈ 0.156.
            float intensity = (id < 5 && s.wounds[id] >= 8f && s.wounds[id] < 72f)
                    ? 0.22f * (float) Math.sin((s.wounds[id] - 8f) / 64f * Math.PI) : 0f;
            // max rather than sum, so a strong adaptation glow replaces a weaker wound flame
            // instead of adding to it.
            intensity = Math.max(s.adaptation, intensity) * fade; // adaptation lights the flames too
            if (intensity < 0.01f) continue;
            // Id 5 skips the visualPart check, so it is drawn whenever its intensity passes.
            if (id >= 5 || getParentModel().visualPart(id).visible) {
                pose.pushPose();
                // Must precede draw, which reads the camera position from this pose.
                getParentModel().attach(pose, id);
                draw(collector, pose, id, s.ageInTicks, intensity);
                pose.popPose();
            }
        }

        // 2 — the wheel's glow
        float glow = s.adaptation * fade;
        if (glow > 0.01f && getParentModel().wheel().visible) {
            pose.pushPose();
            // Root first, then wheel, so the wheel routine works in the wheel's own coordinates
            // and turns with the part.
            getParentModel().root().translateAndRotate(pose);
            getParentModel().wheel().translateAndRotate(pose);
            wheel(target(collector, pose), pose, s.ageInTicks, s.adaptAge, glow);
            pose.popPose();
        }

        // 3 — the fresh sweep
        if (s.adaptAge >= 0 && s.adaptAge < 20 && fade > 0.01f) {
            pose.pushPose();
            getParentModel().root().translateAndRotate(pose);
            sweep(target(collector, pose), s.adaptAge, fade);
            pose.popPose();
        }
    }

    /** Target that submits through {@link GojoLayers}; flames use order 1, other types their own order. */
    static RedVisuals.Target target(SubmitNodeCollector collector, PoseStack pose) {
        // Wraps the collector and the current pose; emit::accept adapts the emitter to the form
        // GojoLayers.submit takes.
        return (rt, emit) -> GojoLayers.submit(collector, pose, rt,
                rt == FLAME ? 1 : GojoLayers.order(rt), emit::accept);
    }

    /** One flame, drawn at the part's origin (pose already attached). */
    public static void draw(SubmitNodeCollector collector, PoseStack pose, int id, float age, float intensity) {
        draw(target(collector, pose), pose, id, age, intensity);
    }

    static void draw(RedVisuals.Target target, PoseStack pose, int id, float age, float intensity) {
            // r and rz are the horizontal radii on x and z; only id 5 differs between them, making
            // its flame ring elliptical.
            float r = id == 5 ? 0.48f : (id == 4 ? 0.28f : id < 2 ? 0.22f : 0.28f);
            float rz = id == 5 ? 0.31f : r;
            float baseY = id == 5 ? -0.60f : id == 4 ? -0.22f : id < 2 ? 0.59f : 0.62f;
            float span = id == 5 ? 0.60f : (id == 4 ? 0.33f : 0.58f);
            int tongues = id == 5 ? 26 : (id == 4 ? 12 : 14);
            // Inverting the pose matrix and transforming the origin gives the camera's place in
            // part-local space, assuming the pose stack is camera-relative.
            Vector3f camPos = new Matrix4f(pose.last().pose()).invert().transformPosition(new Vector3f());
            Vector3f foot = new Vector3f(0, baseY, 0);
            Vector3f toCam = new Vector3f(camPos).sub(foot);
            // Guards the normalize below against a zero vector when the camera sits on the flame's
            // foot.
            if (toCam.lengthSquared() < 1e-4f) toCam.set(0f, 0f, 1f);
            // Two axes facing the camera, used for every billboard in both passes.
            Vector3f[] bb = OrbGeometry.basis(toCam.normalize());

            target.draw(GojoShaders.glow(), (mat, vc) -> {
                // body — a breathing halo + seeded sparks
                float breathe = 0.85f + 0.15f * (float) Math.sin(age * 0.37f + id);
                // Halo size for id 5: 0.48 × 2.3 + 0.60 × 0.6 ≈ 1.46.
                OrbGeometry.billboard(vc, mat, foot, bb[0], bb[1],
                        Math.max(r, rz) * 2.3f + span * 0.6f, OrbMath.argb(VIOLET, 0.30f * intensity * breathe));
                OrbGeometry.billboard(vc, mat, foot, bb[0], bb[1],
                        Math.max(r, rz) * 1.2f + span * 0.3f, OrbMath.argb(LILAC, 0.16f * intensity * breathe));
                int sparks = (id == 5) ? 10 : 5;
                for (int i = 0; i < sparks; i++) {
                    // Indices start at 40 so sparks never reuse the tongue indices 0–25.
                    if (!ClientConfig.decorative(i + 40)) continue;
                    // A fixed seed per part and spark keeps each spark's speed, phase, angle,
                    // height and size the same from frame to frame.
                    int seed = id * 613 + i * 97;
                    // frac makes life loop, each spark at its own rate and offset.
                    float life = OrbMath.frac(age * (0.022f + 0.010f * OrbMath.hash01(seed)) + OrbMath.hash01(seed + 1));
                    float a = OrbMath.hash01(seed + 2) * 6.283f + age * 0.02f;
                    // Sparks drift outward by up to half the radius and, in the y term below,
                    // downward as life rises.
                    float rr = Math.max(r, rz) * (1.05f + 0.5f * life);
                    Vector3f sp = new Vector3f((float) Math.cos(a) * rr,
                            baseY + (OrbMath.hash01(seed + 3) - 0.5f) * span - life * (0.45f + 0.30f * OrbMath.hash01(seed + 4)),
                            (float) Math.sin(a) * rr);
                    // Zero at life 0 and 1 and peaking at 0.5, so a spark's restart never shows.
                    float al = intensity * (float) Math.sin(life * Math.PI);
                    OrbGeometry.billboard(vc, mat, sp, bb[0], bb[1], 0.035f + 0.02f * OrbMath.hash01(seed + 5),
                            OrbMath.argb(CORE, 0.9f * al));
                    OrbGeometry.billboard(vc, mat, sp, bb[0], bb[1], 0.11f, OrbMath.argb(MAGENTA, 0.28f * al));
                }
            });

            // the tongues — ribbons ramping from deep violet to lilac
            target.draw(FLAME, (mat, vc) -> {
                for (int i = 0; i < tongues; i++) {
                    if (!ClientConfig.decorative(i)) continue;
                    int seed = id * 997 + i * 131;
                    float life = OrbMath.frac(age * (0.020f + 0.008f * OrbMath.hash01(seed)) + OrbMath.hash01(seed + 1));
                    // Each tongue grows in over the first 15% of its life and fades after 70%.
                    float grow = OrbMath.smoothstep(0.0f, 0.15f, life)
                            * (1.0f - OrbMath.smoothstep(0.70f, 1.0f, life));
                    // 2.399 rad is about the golden angle, so successive tongues spread around the
                    // part without lining up.
                    float a = i * 2.399f + age * 0.015f;
                    float length = 0.16f + 0.20f * OrbMath.hash01(seed + 3);
                    int n = 14;
                    Vector3f[] nodes = new Vector3f[n];
                    float[] shell = new float[n], core = new float[n];
                    int[] cShell = new int[n], cCore = new int[n];
                    for (int k = 0; k < n; k++) {
                        // u runs from 0 at the root to 1 at the tip; 14 nodes make 13 segments.
                        float u = (float) k / (n - 1);
                        // traveling lick + slow wind
                        float lick = (float) Math.sin(age * 0.17f - u * 7.0f + i) * u * (1 - u) * 0.14f;
                        float wind = (float) Math.sin(age * 0.09f + i * 1.3f) * u * u * 0.06f;
                        float lift = 1.08f + u * 0.24f;
                        // The tip lies length × u below the root, and lift pushes it up to 32%
                        // further out than r.
                        nodes[k] = new Vector3f((float) Math.cos(a) * r * lift + lick + wind,
                                baseY + (OrbMath.hash01(seed + 2) - 0.5f) * span - length * u,
                                (float) Math.sin(a) * rz * lift + lick * 0.45f - wind);
                        // Tapers to zero at the tip; the sine factor rises from 0.55 at the root
                        // to 1 from u = 0.25, where width is 0.75.
                        float width = (1 - u) * (0.55f + 0.45f * (float) Math.sin(Math.min(1, u * 4) * Math.PI * 0.5));
                        shell[k] = (0.055f + 0.025f * OrbMath.hash01(seed + 4)) * width;
                        core[k] = shell[k] * 0.38f;
                        // Alpha fades in over the first 8% of the ribbon and out after 68%, so
                        // both ends stay soft.
                        float al = intensity * grow * OrbMath.smoothstep(0.0f, 0.08f, u)
                                * (1.0f - OrbMath.smoothstep(0.68f, 1.0f, u));
                        // Deep violet to violet over the first 45%, pure VIOLET at u = 0.45, then
                        // lilac at the tip.
                        int rgb = u < 0.45f ? OrbMath.mixRgb(DEEP, VIOLET, u / 0.45f)
                                : OrbMath.mixRgb(VIOLET, LILAC, (u - 0.45f) / 0.55f);
                        cShell[k] = OrbMath.argb(rgb, 0.72f * al);
                        cCore[k] = OrbMath.argb(OrbMath.mixRgb(CORE, LILAC, u), 0.85f * al * (1 - u));
                    }
                    // The core ribbon goes after the shell, with life offset by 0.37 so the two
                    // ribbons don't share that value.
                    OrbGeometry.ribbon(vc, mat, nodes, shell, cShell, n, camPos, 1.0f, life, false);
                    OrbGeometry.ribbon(vc, mat, nodes, core, cCore, n, camPos, 1.0f, life + 0.37f, false);
                }
            });
    }

    // ─────────────────────────────────────────────────────────────────── wheel

    /** The wheel itself — glow disc, knobs, rings and the adaptation flash. */
    static void wheel(RedVisuals.Target target, PoseStack pose, float age, float since, float intensity) {
        Vector3f camPos = new Matrix4f(pose.last().pose()).invert().transformPosition(new Vector3f());
        Vector3f center = new Vector3f(0, 0, 0);
        Vector3f toCam = new Vector3f(camPos).sub(center);
        if (toCam.lengthSquared() < 1e-4f) toCam.set(0, 1, 0);
        Vector3f[] bb = OrbGeometry.basis(toCam.normalize());
        // local frame of the wheel (rotation rides the model part)
        Vector3f u = new Vector3f(1, 0, 0), w = new Vector3f(0, 0, 1);
        // kick is 1 at the moment of adaptation and falls to 0 by 14 ticks; since 7 gives 0.5. A
        // negative since means no flash.
        float kick = since >= 0 ? 1f - OrbMath.smoothstep(0f, 14f, since) : 0f;

        target.draw(GojoShaders.glow(), (mat, vc) -> {
                    OrbGeometry.disc(vc, mat, center, u, w, 1.2f, 48, OrbMath.argb(VIOLET, (0.22f + 0.25f * kick) * intensity));
                    OrbGeometry.billboard(vc, mat, center, bb[0], bb[1], 0.55f + 0.4f * kick,
                            OrbMath.argb(LILAC, (0.25f + 0.45f * kick) * intensity));
                    for (int k = 0; k < 8; k++) {
                        float ang = k * (float) Math.PI / 4.0f;
                        // Eight knobs, 45° apart on a 0.86 circle in the wheel's x–z plane.
                        Vector3f d = new Vector3f((float) Math.sin(ang) * 0.86f, 0, (float) Math.cos(ang) * 0.86f);
                        OrbGeometry.billboard(vc, mat, d, bb[0], bb[1], 0.17f + 0.10f * kick,
                                OrbMath.argb(CORE, (0.35f + 0.55f * kick) * intensity));
                    }
                });
        target.draw(GojoShaders.filament(), (mat, vc) -> {
                    OrbGeometry.ring(vc, mat, center, u, w, 0.68f, 0.035f, 64,
                            OrbMath.argb(LILAC, 0.80f * intensity), 0.01f, 8, age * 0.30f);
                    OrbGeometry.ring(vc, mat, center, u, w, 0.92f, 0.020f, 64,
                            OrbMath.argb(VIOLET, 0.60f * intensity), 0.02f, 6, -age * 0.25f);
                    if (kick > 0) {
                        // As kick fades, k eases from 0 to 1, so the flash ring widens from 0.70
                        // to 2.30 while thinning and dimming.
                        float k = OrbMath.easeOutCubic(1f - kick);
                        OrbGeometry.ring(vc, mat, center, u, w, 0.70f + 1.6f * k, 0.06f * kick + 0.01f, 72,
                                OrbMath.argb(CORE, 0.9f * kick * intensity), 0.00f, 1, 0);
                        OrbGeometry.ring(vc, mat, center, u, w, 0.60f + 1.1f * k, 0.030f, 72,
                                OrbMath.argb(MAGENTA, 0.6f * kick * intensity), 0.00f, 1, 0);
                    }
                });
    }

    /** The sweep itself — a bright violet ring rising from below the feet to the chest. */
    static void sweep(RedVisuals.Target target, float since, float fade) {
        // t reaches 1 at 18 ticks. At since 9, easeInCubic(0.5) = 0.125, putting the ring at about
        // y = −1.43, so it starts slowly and speeds up.
        float t = OrbMath.easeInCubic(Math.clamp(since / 18f, 0f, 1f));
        float yLocal = -1.85f + t * 3.35f; // mesh-local: from -1.85 up to 1.5
        // Fades in over the first 2 ticks and out from about 12.6 ticks (0.7 × 18), reaching zero
        // at 18.
        float a = fade * (1f - OrbMath.smoothstep(0.7f, 1f, since / 18f)) * OrbMath.smoothstep(0f, 2f, since);
        Vector3f c = new Vector3f(0, yLocal, 0);
        Vector3f u = new Vector3f(1, 0, 0), w = new Vector3f(0, 0, 1);
        target.draw(GojoShaders.filament(), (mat, vc) -> {
                    OrbGeometry.ring(vc, mat, c, u, w, 0.62f, 0.050f, 56,
                            OrbMath.argb(CORE, 0.85f * a), 0.02f, 5, since * 0.6f);
                    OrbGeometry.ring(vc, mat, c, u, w, 0.72f, 0.030f, 56,
                            OrbMath.argb(VIOLET, 0.60f * a), 0.03f, 3, -since * 0.4f);
                });
        target.draw(GojoShaders.glow(), (mat, vc) ->
                    OrbGeometry.disc(vc, mat, c, u, w, 0.95f, 40, OrbMath.argb(VIOLET, 0.22f * a)));
    }

}
