package com.valmetra.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The fist body of a reinforced arm: layered flame cards around the fist and flame tufts on the
 * knuckles, in the arm part's local space (blocks, y down the arm).
 */
public final class ReinforcedFistEnergy {
    /** Knuckle tufts across the front of the fist. */
    private static final int KNUCKLES = 4;

    /** Whole fist fire: back and front flame cards, a glow and the knuckle tufts. */
    public static void draw(SubmitNodeCollector collector, PoseStack stack, float age, float fade, int tint, int seed,
                            HumanoidArm arm, boolean slim, float bend) {
        if (fade < 0.01f) return;
        ReinforcedFistFlames.Palette palette = ReinforcedFistFlames.palette(tint);
        Matrix4f local = new Matrix4f(stack.last().pose()).invert();
        Vector3f camera = local.transformPosition(new Vector3f());
        Vector3f up = up(local);
        Vector3f fist = ArmMesh.point(new Matrix4f(), bend, ArmMesh.centerX(arm, slim), ArmMesh.FIST_Y, 0f);
        // First person sits a hand's length from the eye, so the cards shrink to stay off the view.
        float scale = ReinforcedFistFlames.firstPerson ? 0.62f : 1f;
        float alpha = Math.min(1f, fade);
        int frame = (int) Math.floor(age * ReinforcedFistFlames.FRAME_RATE) + (seed & 15);
        float sway = ReinforcedFistFlames.sway(age, seed);
        boolean mirror = (seed & 1) == 0;
        GojoLayers.submit(collector, stack, GojoShaders.fistFire(), ((p, vc) -> {
            // Back card behind the fist, then a smaller, hotter front card half a cycle later.
            ReinforcedFistFlames.flameCard(vc, p, fist, camera, up, 0.78f * scale, -0.12f, frame, false, mirror,
                    OrbMath.argb(palette.main(), 0.72f * alpha), sway);
            ReinforcedFistFlames.flameCard(vc, p, fist, camera, up, 0.52f * scale, 0.08f, frame + 8, true, !mirror,
                    OrbMath.argb(palette.hot(), 0.58f * alpha), -sway);
            // Deep band wrapped around both, barely visible, gives the fire a dark edge.
            ReinforcedFistFlames.flameCard(vc, p, fist, camera, up, 0.96f * scale, -0.18f, frame + 3, false, !mirror,
                    OrbMath.argb(palette.deep(), 0.30f * alpha), sway * 1.6f);
        }));
        Vector3f toCamera = new Vector3f(camera).sub(fist);
        if (toCamera.lengthSquared() < 1e-6f) toCamera.set(0f, 0f, 1f);
        Vector3f[] basis = OrbGeometry.basis(toCamera.normalize());
        // The glow breathes by ±8% on its own seeded phase.
        float glow = 0.24f * scale * (0.92f + 0.08f * (float) Math.sin(age * 0.17f + seed));
        int glowColor = OrbMath.argb(palette.core(), 0.20f * alpha);
        GojoLayers.submit(collector, stack, GojoShaders.glow(), ((p, vc) ->
                OrbGeometry.billboard(vc, p, fist, basis[0], basis[1], glow, glowColor)));
        drawKnuckles(collector, stack, age, fade, tint, seed, arm, slim, bend);
    }

    /** Flame tufts rooted on the knuckles, rising toward the view's up direction. */
    public static void drawKnuckles(SubmitNodeCollector collector, PoseStack stack, float age, float fade, int tint,
                                    int seed, HumanoidArm arm, boolean slim, float bend) {
        if (fade < 0.01f) return;
        ReinforcedFistFlames.Palette palette = ReinforcedFistFlames.palette(tint);
        Matrix4f local = new Matrix4f(stack.last().pose()).invert();
        Vector3f camera = local.transformPosition(new Vector3f());
        Vector3f up = up(local);
        float center = ArmMesh.centerX(arm, slim);
        float half = ArmMesh.width(slim) * 0.5f;
        float scale = ReinforcedFistFlames.firstPerson ? 0.7f : 1f;
        float alpha = Math.min(1f, fade);
        int base = (int) Math.floor(age * ReinforcedFistFlames.FRAME_RATE);
        GojoLayers.submit(collector, stack, GojoShaders.knuckleFire(), ((p, vc) -> {
            for (int i = 0; i < KNUCKLES; i++) {
                int h = seed * 31 + i * 57;
                // Knuckles spread evenly across the fist front (-z), just above the fingertips.
                float x = center - half + half * 2f * (i + 0.5f) / KNUCKLES;
                Vector3f root = ArmMesh.point(new Matrix4f(), bend, x, ArmMesh.FIST_Y + 1.2f, -2.1f);
                // Each tuft flickers on its own hashed phase; the flicker never drops below 55%.
                float flicker = 0.55f + 0.45f * (0.5f + 0.5f * (float) Math.sin(age * (0.31f + 0.12f * OrbMath.hash01(h))
                        + OrbMath.hash01(h + 1) * 6.2831855f));
                Vector3f across = new Vector3f(camera).sub(root).cross(up);
                if (across.lengthSquared() < 1e-6f) across.set(1f, 0f, 0f);
                across.normalize();
                float height = (0.17f + 0.08f * OrbMath.hash01(h + 2)) * scale * (0.8f + 0.2f * flicker);
                float width = 0.085f * scale;
                int frame = base + (int) (OrbMath.hash01(h + 3) * 16f);
                int color = OrbMath.argb(OrbMath.mixRgb(palette.main(), palette.core(), 0.35f * flicker),
                        0.62f * alpha * flicker);
                ReinforcedFistFlames.tuft(vc, p, root, across, up, width, height, frame, color);
            }
        }));
    }

    /**
     * Up in the part's space. In third person with a base matrix set, the flames rise with the
     * body rather than the bent arm (model space runs y down, so the body's up is -y); in first
     * person, and without a base, they rise toward screen-up.
     */
    private static Vector3f up(Matrix4f local) {
        Matrix4f base = ReinforcedFistFlames.base;
        Vector3f up = base != null && !ReinforcedFistFlames.firstPerson
                ? new Matrix4f(local).mul(base).transformDirection(new Vector3f(0f, -1f, 0f))
                : local.transformDirection(new Vector3f(0f, 1f, 0f));
        if (up.lengthSquared() < 1e-8f) up.set(0f, -1f, 0f);
        return up.normalize();
    }

    private ReinforcedFistEnergy() {}
}
