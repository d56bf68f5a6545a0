/*
 * Follows the local player's simple domain durability from ClientSimpleDomain once per client tick
 * and draws it as a sliding, fading bar with heart numbers. tick owns all the state: it eases a
 * fade and a fill fraction and keeps the previous tick's values, so render can interpolate them by
 * the partial tick. render only reads the state. The state is reset whenever the level or the
 * player entity id changes.
 */
package com.valmetra.client;

import com.valmetra.client.guide.PixelIcons;
import com.valmetra.progression.Technique;

import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** HUD bar for the local player's simple domain durability, faded in while it is active. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class SimpleDomainDurabilityHud {
    private static ClientLevel world;
    private static int owner = -1;
    /**
     * The previous values hold the last tick's fade and fill for partial-tick interpolation in
     * render.
     */
    private static float fade, previousFade, fill, previousFill, current, maximum;

    private SimpleDomainDurabilityHud() {
    }

    public static void reset() {
        world = null;
        owner = -1;
        maximum = current = previousFill = fill = previousFade = fade = 0;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            reset();
            return;
        }
        // A new level, or a player entity with a new id, starts from zeroed state.
        if (world != mc.level || owner != mc.player.getId()) {
            reset();
            world = mc.level;
            owner = mc.player.getId();
        }
        if (mc.isPaused()) return;
        boolean active = ClientSimpleDomain.active(mc.player.getUUID()) && mc.player.isAlive() && !mc.player.isSpectator();
        previousFade = fade;
        previousFill = fill;
        // Fades in by 0.16 per tick (about 7 ticks) and out by 0.12 (about 9 ticks).
        fade = Mth.clamp(fade + (active ? 0.16F : -0.12F), 0, 1);
        // The numbers refresh only while the domain is active, so the last values stay shown
        // during the fade-out.
        if (active) {
            current = ClientSimpleDomain.durability(mc.player.getUUID());
            maximum = ClientSimpleDomain.maximum(mc.player.getUUID());
        }
        float target = maximum > 0 ? current / maximum : 0;
        // Moves 24% toward the target each tick. From 0 toward 1, fill goes 0.24, then 0.4224.
        fill = Mth.lerp(0.24F, fill, target);
        // Once fully faded, the bar is cleared so the next activation grows from empty.
        if (!active && fade == 0) {
            maximum = current = previousFill = fill = 0;
        }
    }

    public static void render(GuiGraphicsExtractor g, DeltaTracker dt) {
        Minecraft mc = Minecraft.getInstance();
        // A level that tick has not yet adopted hides the HUD until the next tick.
        if (mc.player == null || mc.level != world || mc.gui.hud.isHidden() || !mc.player.isAlive() || mc.player.isSpectator()) return;
        float partial = dt.getGameTimeDeltaPartialTick(false);
        float progress = Mth.lerp(partial, previousFade, fade);
        if (progress < 0.01F) return;
        // Smoothstep of the fade. It also drives the slide-in of up to 5 pixels from the left.
        float alpha = progress * progress * (3 - 2 * progress);
        float ratio = Mth.clamp(Mth.lerp(partial, previousFill, fill), 0, 1);
        // Counts as broken only when the maximum is known and the durability is at or below zero.
        // The bar then shows red and "50%" instead of hearts.
        boolean broken = current <= 0 && maximum > 0;
        int color = broken ? 0xFF7A8B : 0x76ECE2;
        int x = 7, y = 7, width = Math.min(178, g.guiWidth() - 14);
        g.pose().pushMatrix();
        g.pose().translate(-5 * (1 - alpha), 0);
        g.fill(x, y, x + width, y + 27, argb(alpha * 0.6F, 0x0B131B));
        PixelIcons.draw(g, PixelIcons.icon(Technique.SIMPLE_DOMAIN), x + 3, y + 4, 15, argb(alpha, 0xFFFFFF));
        String title = Component.translatable(broken ? "hud.valmetra.simple_domain_broken" : "technique.valmetra.simple_domain").getString();
        // Halved to show hearts. For example, 15 of 20 displays "7.5 / 10.0 ♥".
        String health = broken ? "50%" : String.format(Locale.ROOT, "%.1f / %.1f ♥", current / 2, maximum / 2);
        // Russian uses a decimal comma.
        if (mc.options.languageCode.startsWith("ru")) health = health.replace('.', ',');
        g.pose().pushMatrix();
        g.pose().translate(x + 22, y + 5);
        g.pose().scale(0.75F, 0.75F);
        // Text is drawn at 0.75 scale, so the width is divided by 0.75. The numbers are
        // right-aligned, and the title is trimmed to leave a 6-unit gap before them.
        int textWidth = (int) ((width - 28) / 0.75F);
        int numbers = mc.font.width(health);
        title = MonochromeUi.fit(mc.font, title, Math.max(1, textWidth - numbers - 6));
        g.text(mc.font, title, 0, 0, argb(alpha, 0xEEF8FF), false);
        g.text(mc.font, health, textWidth - numbers, 0, argb(alpha, color), false);
        g.pose().popMatrix();

        int bx = x + 22, by = y + 17, bw = width - 28;
        // For example, a 150-pixel bar at ratio 0.5 fills 75 pixels.
        int filled = Math.round(bw * ratio);
        g.fill(bx - 1, by - 1, bx + bw + 1, by + 6, argb(alpha * 0.24F, 0xFFFFFF));
        g.fill(bx, by, bx + bw, by + 5, argb(alpha * 0.8F, 0x13232C));
        if (filled > 0) {
            g.fillGradient(bx, by, bx + filled, by + 5, argb(alpha, color), argb(alpha * 0.8F, 0x258F9D));
            float time = mc.level.getGameTime() + partial;
            // The sheen moves 1.6 pixels per tick and wraps every bw + 24 pixels. Starting 12
            // pixels early lets it enter and leave fully. The scissor limits it to the filled
            // part.
            int sheen = bx + (int) ((time * 1.6F) % (bw + 24)) - 12;
            g.enableScissor(bx, by, bx + filled, by + 5);
            g.fillGradient(sheen, by, sheen + 12, by + 5, argb(alpha * 0.25F, 0xFFFFFF), argb(0, 0xFFFFFF));
            g.disableScissor();
        } else if (broken) {
            // The thin broken-state line pulses between 0.15 and 0.55 of the fade alpha.
            float pulse = 0.35F + 0.20F * Mth.sin((mc.level.getGameTime() + partial) * 0.14F);
            g.fill(bx, by + 4, bx + bw, by + 5, argb(alpha * pulse, color));
        }
        g.pose().popMatrix();
    }

    private static int argb(float alpha, int rgb) {
        // Alpha never drops below 4 of 255, so argb(0, …) at the sheen's tail still gives alpha 4.
        return Math.max(4, Math.round(Mth.clamp(alpha, 0, 1) * 255)) << 24 | rgb;
    }
}
