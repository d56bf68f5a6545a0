/*
 * Draws a first-person overlay of curved wind streaks while the local player sprints under
 * QuickVoidTrail's boost. A client tick handler eases a shared strength toward 1 while running()
 * holds and toward 0 otherwise, keeping the previous value for partial-tick interpolation. render
 * is registered below all other GUI layers. It skips when a screen is open or the interpolated
 * strength is tiny; otherwise it submits a Wind state, whose buildVertices generates every streak
 * from its index and the elapsed ticks. The static state resets whenever the local player object
 * changes.
 */
package com.valmetra.client;

import com.valmetra.ValmeTra;
import com.valmetra.client.render.OrbMath;
import com.valmetra.client.render.QuickVoidTrail;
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
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;

@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class QuickVoidWindOverlay {
    /**
     * The last seen local player is compared by identity, so any new player object restarts the
     * fade from zero.
     */
    private static Object player;
    private static float previous, strength;
    private static int age;
    public static float strength() { return strength; }

    /**
     * True only while the player views through their own first-person camera, is boosted, sprints
     * faster than 0.11 blocks per tick horizontally (0.0121 squared) and is not held by
     * ClientBluePull.
     */
    public static boolean running() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        return p != null && p.isAlive() && !p.isSpectator() && !p.isPassenger()
                && mc.getCameraEntity() == p && mc.options.getCameraType().isFirstPerson()
                && QuickVoidTrail.boosted(p) && p.isSprinting()
                && p.getDeltaMovement().horizontalDistanceSqr() > 0.0121
                && !ClientBluePull.active(p);
    }

    @SubscribeEvent public static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance(); if (player != mc.player) { player = mc.player; strength = previous = 0; age = 0; }
        // While paused, neither strength nor previous changes, so the overlay freezes instead of
        // fading.
        if (mc.player == null || mc.isPaused()) return;
        previous = strength;
        float target = running() ? 1 : 0;
        // Builds a little faster than it decays.
        strength += (target - strength) * (target > strength ? .24f : .18f);
        // The snap to zero cuts off the tail of the exponential decay, which from 1 at rate 0.18
        // would take about 35 ticks to fall below 0.001; age counts every unpaused tick and drives
        // the streak animation.
        if (strength < .001f) strength = 0; age++;
    }
    @SubscribeEvent public static void register(RegisterGuiLayersEvent e) { e.registerBelowAll(ValmeTra.id("quick_void_wind"), QuickVoidWindOverlay::render); }

    public static void render(GuiGraphicsExtractor g, DeltaTracker dt) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !mc.player.isAlive() || mc.gui.screen() != null || !mc.options.getCameraType().isFirstPerson()) return;
        // Interpolates strength between the last two ticks so the fade is smooth at frame rate.
        float pt = dt.getGameTimeDeltaPartialTick(false), a = previous + (strength - previous) * pt;
        if (a < .004f) return;
        g.submitGuiElementRenderState(new Wind(new Matrix3x2f(g.pose()), new ScreenRectangle(0, 0, g.guiWidth(), g.guiHeight()), age + pt, a, ClientConfig.effectCount(28)));
    }

    /**
     * A snapshot of the pose, screen bounds, animation time, alpha and streak count, turned into
     * vertices later by the GUI renderer.
     */
    private record Wind(Matrix3x2fc pose, ScreenRectangle bounds, float time, float alpha, int count) implements GuiElementRenderState {
        public RenderPipeline pipeline() { return RenderPipelines.GUI; }
        public TextureSetup textureSetup() { return TextureSetup.noTexture(); }
        public ScreenRectangle scissorArea() { return bounds; }
        public void buildVertices(VertexConsumer v) {
            float w = bounds.width(), h = bounds.height();
            for (int i = 0; i < count; i++) {
                // Each streak's life cycles from 0 to 1 at its own hashed rate, with a per-index
                // phase, so streaks restart staggered rather than together.
                float life = OrbMath.frac(time * (.038f + OrbMath.hash01(i * 71) * .023f) + OrbMath.hash01(i * 97 + 5));
                float angle = OrbMath.hash01(i * 37 + 13) * 6.283185f, dx = (float) Math.cos(angle), dy = (float) Math.sin(angle);
                // The sin² envelope is zero at life 0 and 1, so the jump back to the start is
                // invisible; streak length varies per index from 0.20.
                float opacity = alpha * .48f * (float) Math.pow(Math.sin(Math.PI * life), 2), length = .20f + .27f * OrbMath.hash01(i * 73 + 3);
                // The head radius travels outward from 0.68 to 1.63 over one life.
                float head = .68f + life * .95f, px = 0, py = 0, pwidth = 0, pa = 0;
                for (int j = 0; j < 9; j++) {
                    // Nine points run from tail (t = 0) to head (t = 1), with radius rising from
                    // head - length to head; the curl offset bends the streak sideways and is zero
                    // at both ends.
                    float t = j / 8f, r = head - length * (1 - t), curl = (float) Math.sin(Math.PI * t) * (.018f + .016f * (float) Math.sin(time * .09f + i));
                    // Centered at (0.5w, 0.46h), with radius scaled by 0.53 of width horizontally
                    // and 0.58 of height vertically.
                    float x = w * (.5f + dx * r * .53f - dy * curl), y = h * (.46f + dy * r * .58f + dx * curl);
                    // Width scales with screen height and tapers to zero at both ends; at h = 360
                    // the hashed half-width peaks between 0.8 and 1.8 pixels.
                    float taper = (float) Math.sin(Math.PI * t), width = (.8f + OrbMath.hash01(i * 11) * 1f) * h / 360f * taper;
                    // Streaks are invisible inside radius 0.55 and fully opaque beyond 0.78, which
                    // keeps the screen center clear.
                    float a = opacity * taper * OrbMath.smoothstep(.55f, .78f, r);
                    if (j > 0) {
                        // The normal of the segment from the previous point; near-zero-length
                        // segments are skipped to avoid dividing by zero.
                        float nx = -(y - py), ny = x - px, n = (float) Math.hypot(nx, ny);
                        if (n > .001f) {
                            nx /= n; ny /= n;
                            for (int lane = 0; lane < 3; lane++) {
                                // Three quads span the width: the outer lanes (-1 to -0.3 and 0.3
                                // to 1) fade alpha to zero at their outer edge and the middle lane
                                // stays full, giving soft edges.
                                float lo = lane == 0 ? -1f : (lane == 1 ? -.30f : .30f), hi = lane == 0 ? -.30f : (lane == 1 ? .30f : 1f);
                                float al = lane == 0 ? 0 : 1, ah = lane == 2 ? 0 : 1;
                                vertex(v,px+nx*pwidth*lo,py+ny*pwidth*lo,pa*al); vertex(v,px+nx*pwidth*hi,py+ny*pwidth*hi,pa*ah);
                                vertex(v,x+nx*width*hi,y+ny*width*hi,a*ah); vertex(v,x+nx*width*lo,y+ny*width*lo,a*al);
                            }
                        }
                    }
                    // Carries this point forward, so the next iteration's quad joins onto it.
                    px = x; py = y; pwidth = width; pa = a;
                }
            }
        }
        private void vertex(VertexConsumer v, float x, float y, float a) {
            v.addVertexWith2DPose(pose, x, y).setColor(OrbMath.argb(0xEBF8FF, a));
        }
    }
    private QuickVoidWindOverlay() {}
}
