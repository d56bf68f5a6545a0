/*
 * Draws irregular blood splats along the screen edges after the player takes damage below 30 %
 * health, fading out after a countdown. The tick handler owns all the shared static state: it
 * restarts the countdown on each drop, cancels it on healing or recovery, and eases opacity toward
 * the countdown's target and severity toward the below-20 % state. The render handler interpolates
 * those values by partial tick and submits a Splashes element, which builds 30 splats from seeded
 * hash values so their layout stays fixed from frame to frame.
 */
package com.valmetra.client;

import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;

/** Irregular red splats at the screen edge at low health; any healing clears them. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class LowHealthBlood {
    /**
     * A different LocalPlayer instance means a new player, which triggers a reset.
     */
    private static Player lastPlayer;
    /**
     * NaN marks "no previous reading", so the first sample taken below 30 % starts the bleeding.
     */
    private static float lastHealth = Float.NaN;
    /**
     * Previous values are kept so render() can interpolate between the last two ticks.
     */
    private static float opacity, previousOpacity, severity, previousSeverity;
    /**
     * Ticks left in the bleeding countdown.
     */
    private static int remaining;
    /**
     * Tick counter that drives the heartbeat pulse.
     */
    private static int age;

    /** Drop all accumulated state (new player, effects disabled, or player dead or spectating). */
    public static void reset() {
        lastPlayer = null;
        lastHealth = Float.NaN;
        previousOpacity = opacity = previousSeverity = severity = 0;
        age = remaining = 0;
    }

    public static float opacity() { return opacity; }
    public static int remaining() { return remaining; }

    private LowHealthBlood() {}

    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (!ClientConfig.bloodEffects() || p == null || !p.isAlive() || p.isSpectator()) { reset(); return; }
        // Returning before the updates below keeps previous and current values equal, so the
        // drawing stays still.
        if (mc.isPaused()) return; // freeze the animation while paused
        if (lastPlayer != p) { reset(); lastPlayer = p; }

        float health = p.getHealth();
        // Dividing by at least 1 avoids a zero maximum; 5 health of 20 gives 0.25.
        float fraction = health / Math.max(1f, p.getMaxHealth());
        boolean healing = ClientRct.isActive(p) || ClientAutoRct.healing(p);

        // Any health drop while below 30 % restarts the bleeding; healing or
        // recovering to 30 % or more ends it.
        if (fraction < 0.30f && !healing
                && (Float.isNaN(lastHealth) || health < lastHealth - 0.001f)) remaining = 200;
        if (healing || fraction >= 0.30f) remaining = 0;

        previousOpacity = opacity;
        previousSeverity = severity;
        age++;
        // Full opacity until the last 45 ticks of the countdown, then fade out.
        float target = remaining > 0 ? Math.min(1f, remaining / 45f) : 0f;
        float rate = target > opacity ? 0.22f : 0.22f;
        // Moves 22 % of the remaining gap each tick, so from 0 toward 1 it reads 0.22, 0.39, 0.52
        // and so on.
        opacity += (target - opacity) * rate;
        float wanted = fraction < 0.20f ? 1f : 0f;
        // Severity eases toward 1 below 20 % health and back toward 0 otherwise, at 18 % of the
        // gap per tick.
        severity += (wanted - severity) * 0.18f;
        // Decrementing after the target is computed means remaining 200 still gives full opacity;
        // at 30 left the target is 30/45 ≈ 0.67.
        if (remaining > 0) remaining--;
        lastHealth = health;
    }

    public static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn while the HUD is hidden, though tick() keeps advancing.
        if (mc.player == null || !mc.player.isAlive() || mc.player.isSpectator() || mc.gui.hud.isHidden()) return;
        float pt = delta.getGameTimeDeltaPartialTick(false);
        float alpha = previousOpacity + (opacity - previousOpacity) * pt;
        if (alpha < 0.003f) return;
        float heavy = previousSeverity + (severity - previousSeverity) * pt;
        // The positive half of a sine raised to the fourth power gives short pulses about every 27
        // ticks, zero for half of each cycle.
        float beat = (float) Math.pow(Math.max(0, Math.sin((age + pt) * 0.23)), 4);

        renderSplashes(g, alpha, heavy, beat);
    }

    public static void renderSplashes(GuiGraphicsExtractor g, float alpha, float heavy, float beat) {
        if (!ClientConfig.bloodEffects()) return;
        // The current pose is copied into a new matrix so the deferred element keeps this frame's
        // transform.
        g.submitGuiElementRenderState(new Splashes(new Matrix3x2f(g.pose()),
                new ScreenRectangle(0, 0, g.guiWidth(), g.guiHeight()), alpha, heavy, beat));
    }

    private record Splashes(Matrix3x2fc pose, ScreenRectangle bounds,
                               float alpha, float heavy, float beat) implements GuiElementRenderState {
        @Override public RenderPipeline pipeline() { return RenderPipelines.GUI; }
        @Override public TextureSetup textureSetup() { return TextureSetup.noTexture(); }
        @Override public ScreenRectangle scissorArea() { return bounds; }
        @Override public void buildVertices(VertexConsumer v) {
            // Radii scale with the smaller screen side so splats keep their shape on wide screens.
            float w = bounds.width(), h = bounds.height(), size = Math.min(w, h);
            // The first ten splats always show; the other twenty fade in with severity.
            for (int i = 0; i < 30; i++) {
                float visibility = i < 10 ? 1f : heavy;
                if (visibility < 0.003f) continue;
                // along places the splat along its edge; inset keeps it 1 % to 11 % in from that
                // edge.
                float along = hash(i * 31 + 7), inset = 0.010f + 0.100f * hash(i * 83 + 41), x, y;
                // Index modulo 4 chooses the left, right, top or bottom edge.
                switch (i % 4) {
                    case 0 -> { x = w * inset; y = h * along; }
                    case 1 -> { x = w * (1 - inset); y = h * along; }
                    case 2 -> { x = w * along; y = h * inset; }
                    default -> { x = w * along; y = h * (1 - inset); }
                }
                // Base radius is 1.6 % to 5.4 % of the smaller side, growing up to 30 % with
                // severity plus a slight beat pulse.
                float r = size * (0.016f + 0.038f * hash(i * 19 + 3))
                        * (1f + heavy * 0.3f + heavy * beat * 0.025f);
                float a = alpha * visibility * (0.28f + 0.24f * hash(i + 98))
                        * (1f + heavy * beat * 0.24f);
                blot(v, x, y, r, r * (0.7f + 0.8f * hash(i + 8)), i, a);
                // A small satellite drop up and to the right, seeded with i + 31 so its outline
                // differs from the main blot.
                blot(v, x + r * 1.5f, y - r * 0.8f, r * 0.19f, r * 0.28f, i + 31, a * 0.8f);
            }
        }

        private void blot(VertexConsumer v, float x, float y,
                                 float rx, float ry, int seed, float a) {
            // Alpha goes into the top byte after clamping to 0–255.
            int core = Math.clamp(Math.round(a * 255), 0, 255) << 24 | 0x850916;

            // 32 steps of π/16 cover the full circle.
            for (int i = 0; i < 32; i++) {
                double t = Math.PI * i / 16, u = Math.PI * (i + 1) / 16;

                // Two seeded sine terms give each blot its own wobbly outline, between 0.84 and
                // 1.16 of the base radius.
                float rt = (float) (1 + 0.10 * Math.sin(t * 5 + seed) + 0.06 * Math.sin(t * 9 - seed));
                float ru = (float) (1 + 0.10 * Math.sin(u * 5 + seed) + 0.06 * Math.sin(u * 9 - seed));
                float ax = (float) Math.cos(t) * rx * rt, ay = (float) Math.sin(t) * ry * rt;
                float bx = (float) Math.cos(u) * rx * ru, second = (float) Math.sin(u) * ry * ru;

                vertex(v, x, y, core);
                // Inner points lie at 72 % of the wobbly outline in the opaque colour; outer
                // points use the same RGB with alpha zero, so colour fades across the outer band.
                vertex(v, x + bx * 0.72f, y + second * 0.72f, core);
                vertex(v, x + ax * 0.72f, y + ay * 0.72f, core);

                vertex(v, x, y, core);
                vertex(v, x + ax * 0.72f, y + ay * 0.72f, core);
                vertex(v, x + bx * 0.72f, y + second * 0.72f, core);

                // Transparent outer rim fades the blot's edge.
                vertex(v, x + bx, y + second, 0x850916);
                vertex(v, x + ax, y + ay, 0x850916);
            }
        }

        private void vertex(VertexConsumer v, float x, float y, int color) {
            v.addVertexWith2DPose(pose, x, y).setColor(color);
        }

    }

    /**
     * Deterministic scrambling: the top 24 bits of h divided by 2^24 give a float in [0, 1).
     */
    private static float hash(int seed) {
        int h = seed * 0x9e3779b9; h ^= h >>> 16; h *= 0x85ebca6b;
        return (h >>> 8) / 16777216f;
    }
}
