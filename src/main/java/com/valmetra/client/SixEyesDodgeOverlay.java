/*
 * Draws a timed full-screen "eyes" effect for the local player after a SixEyesDodgePayload naming
 * that player's entity id arrives. handle stores the level, owner id, seed and start game time,
 * and active() keeps the effect alive only while the same level and player remain and fewer than
 * LIFETIME ticks have passed. The client tick resets the state once it is inactive, the player is
 * dead, or ClientSixEyes no longer reports the player as enabled. render darkens the screen, then
 * draws six staggered, tilted, blinking eyes through a custom monochrome pipeline, then adds a
 * short pale flash.
 */
package com.valmetra.client;

import com.valmetra.ValmeTra;
import com.valmetra.network.SixEyesDodgePayload;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class SixEyesDodgeOverlay {
    private static final Identifier EYE =
            ValmeTra.id("textures/gui/six_eyes_dodge.png");
    /**
     * Reuses the textured GUI snippet with its own fragment shader; the register handler must add
     * it to the pipeline registry before any blit uses it.
     */
    private static final RenderPipeline MONOCHROME = RenderPipeline.builder(
            RenderPipelines.GUI_TEXTURED_SNIPPET)
            .withLocation(ValmeTra.id("pipeline/six_eyes_dodge_monochrome"))
            .withFragmentShader(ValmeTra.id("core/six_eyes_dodge_monochrome"))
            .build();
    /**
     * In game ticks; render's fade-out starts at age 17 and lasts 11 ticks, so alpha reaches zero
     * exactly at 28.
     */
    private static final int LIFETIME = 28;
    // Per-eye screen positions (fractions of the GUI size) and tilts in degrees.
    private static final float[] X = {0.20F, 0.63F, 0.82F, 0.43F, 0.18F, 0.69F};
    private static final float[] Y = {0.22F, 0.16F, 0.46F, 0.57F, 0.77F, 0.83F};
    private static final float[] ANGLE = {-26.0F, 13.0F, 20.0F, -23.0F, 43.0F, -29.0F};
    private static ClientLevel world;
    /**
     * Never read while world is null, and handle sets both together, so the sentinel never reaches
     * the age arithmetic.
     */
    private static long started = Long.MIN_VALUE;
    private static int owner = -1;
    private static int seed;

    @SubscribeEvent
    public static void register(RegisterRenderPipelinesEvent event) {
        event.registerPipeline(MONOCHROME);
    }

    public static void reset() {
        world = null;
        started = Long.MIN_VALUE;
        owner = -1;
    }

    public static void handle(SixEyesDodgePayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // Payloads for another entity id, or arriving while the player is dead, are ignored; a
        // valid one restarts the timer and reseeds the drift.
        if (minecraft.player == null || minecraft.level == null
                || minecraft.player.getId() != payload.ownerId()
                || !minecraft.player.isAlive()) return;
        world = minecraft.level;
        owner = payload.ownerId();
        seed = payload.seed();
        started = world.getGameTime();
    }

    public static boolean active() {
        Minecraft minecraft = Minecraft.getInstance();
        // Reference comparison, so switching to a different ClientLevel ends the effect even
        // inside the lifetime.
        return world != null && minecraft.level == world && minecraft.player != null
                && owner == minecraft.player.getId()
                && world.getGameTime() - started < LIFETIME;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // active() fails first when the player is null, so isAlive and getUUID are only reached
        // with a player present.
        if (world != null && (!active() || !minecraft.player.isAlive()
                || !ClientSixEyes.enabled(minecraft.player.getUUID()))) reset();
    }

    public static void render(GuiGraphicsExtractor graphics, DeltaTracker tracker) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!active() || !minecraft.player.isAlive()) return;
        // Adds the partial tick so fades and motion stay smooth between game ticks.
        float age = world.getGameTime() - started + tracker.getGameTimeDeltaPartialTick(false);
        // Fades in over 3.2 ticks and out from 17 to 28; at age 22.5 the fade-out input is 5.5/11
        // = 0.5, giving alpha 0.5.
        float alpha = smooth(age / 3.2F) * (1.0F - smooth((age - 17.0F) / 11.0F));
        if (alpha < 0.005F) return;
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();

        graphics.fill(0, 0, width, height, argb(alpha * 0.66F, 0x080808));
        graphics.fillGradient(0, 0, width, height / 3,
                argb(alpha * 0.20F, 0x333333), argb(0.0F, 0x333333));
        graphics.nextStratum();

        // Each eye starts slightly later than the previous one, so the blinks are staggered.
        for (int i = 0; i < 6; i++) {
            // Each eye starts 0.7 ticks after the previous one, so eye 5 begins at age 3.5.
            float local = age - i * 0.7F;
            if (local <= 0.0F) continue;
            float open = smooth(local / 4.2F);
            float blink = smooth((local - 15.0F) / 9.0F);
            float openness = 1.0F - blink;
            // The 0.015 floor keeps the vertical scale above zero, leaving a thin slit when fully
            // closed.
            float eye = Math.max(0.015F, open * openness);
            float eyeAlpha = alpha * smooth(local / 2.4F)
                    * (1.0F - smooth((local - 17.0F) / 10.0F));
            if (eyeAlpha < 0.01F) continue;

            // Capped by 36% of the width; eye 3 gets a larger height share (0.49 instead of 0.42).
            float size = Math.min(width * 0.36F, height * (i == 3 ? 0.49F : 0.42F));
            // The low four bits of the seed set the sway phase; amplitude is 0.6% of the GUI
            // width.
            float drift = Mth.sin(local * 0.08F + (seed & 15)) * 0.006F;
            float x = width * (X[i] + drift);
            // While opening, even eyes start 10 pixels higher and odd eyes 10 lower, settling as
            // open reaches 1.
            float y = height * Y[i] + (1.0F - open) * (i % 2 == 0 ? -10.0F : 10.0F);

            graphics.pose().pushMatrix();
            graphics.pose().translate(x, y);
            graphics.pose().rotate((float) Math.toRadians(
                    ANGLE[i] + (1.0F - open) * (i % 2 == 0 ? -8.0F : 8.0F)));
            graphics.pose().scale(1.0F, eye);
            int drawWidth = Math.round(size);
            int drawHeight = Math.round(size * 0.5F);
            // A faint grey copy 2 pixels to the left sits under the white eye as a soft edge.
            graphics.blit(MONOCHROME, EYE, -drawWidth / 2 - 2, -drawHeight / 2,
                    0, 0, drawWidth, drawHeight, 1, 1, 1, 1,
                    argb(eyeAlpha * 0.09F, 0xBDBDBD));
            graphics.blit(MONOCHROME, EYE, -drawWidth / 2, -drawHeight / 2,
                    0, 0, drawWidth, drawHeight, 1, 1, 1, 1,
                    argb(eyeAlpha * 0.96F, 0xFFFFFF));
            graphics.pose().popMatrix();
        }
        graphics.nextStratum();

        // Brief pale flash while the eyes first open.
        float bloom = (1.0F - smooth(age / 3.2F)) * 0.07F;
        if (bloom > 0.005F) graphics.fill(0, 0, width, height, argb(bloom, 0xF2F2F2));
    }

    /**
     * Smootherstep 6t^5 - 15t^4 + 10t^3 on the clamped input: 0 maps to 0, 0.5 to 0.5, 1 to 1.
     */
    private static float smooth(float value) {
        value = Mth.clamp(value, 0.0F, 1.0F);
        return value * value * value * (value * (value * 6.0F - 15.0F) + 10.0F);
    }

    private static int argb(float opacity, int rgb) {
        // Opacity 0.66 gives round(168.3) = 168 in the top byte; rgb is expected to fit in 24
        // bits.
        int alpha = Math.round(Mth.clamp(opacity, 0.0F, 1.0F) * 255.0F);
        return alpha << 24 | rgb;
    }

    private SixEyesDodgeOverlay() {}
}
