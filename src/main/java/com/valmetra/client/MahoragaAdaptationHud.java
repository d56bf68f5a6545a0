/*
 * Keeps at most three short-lived adaptation notices, one per attack id, in an insertion-ordered
 * static map. Network payloads arrive through handle, the client tick ages the notices, and render
 * draws them as a GUI layer registered above all others. Each notice starts with DURATION ticks
 * left. render builds a fade-in over the first four ticks and a fade-out over the last fourteen
 * from that counter plus the partial tick. The map is emptied by a payload with an empty attack
 * and a negative percent, on logout, and on any tick with no level loaded.
 */
package com.valmetra.client;

import com.valmetra.ValmeTra;
import com.valmetra.ability.MahoragaRules;
import com.valmetra.client.guide.PixelIcons;
import com.valmetra.network.MahoragaAdaptationPayload;
import com.valmetra.progression.Technique;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

import org.joml.Matrix3x2fStack;

/**
 * Short-lived HUD notices showing Mahoraga's adaptation progress per attack.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class MahoragaAdaptationHud {
    /**
     * Lifetime of a notice in client ticks. It is also the start value of Notice.left, so render
     * measures its fade-in against it.
     */
    public static final int DURATION = 56;
    /**
     * Iteration order is display order: the first key is the oldest notice, evicted first and
     * drawn in the lowest row.
     */
    private static final LinkedHashMap<String, Notice> NOTICES = new LinkedHashMap<>();

    private MahoragaAdaptationHud() {}

    public static void handle(MahoragaAdaptationPayload payload) {
        // An empty attack with a negative percent means wipe all notices. An empty attack with any
        // other percent is dropped by the next check.
        if (payload.attack().isEmpty() && payload.percent() < 0) {
            clear();
            return;
        }
        // Ids that are empty or longer than 128 characters are ignored, so nothing is stored for
        // them.
        if (payload.attack().length() > 128 || payload.attack().isEmpty()) {
            return;
        }
        // Most recently updated attack is moved to the end and displayed
        // top-most in the stack; a small rolling cache prevents accidental
        // floods from consuming the playable view.
        NOTICES.remove(payload.attack());
        // Percent is in hundredths and clamped to 0..10000, so 12345 is stored as 10000 (100%). A
        // new Notice restarts the lifetime at DURATION.
        NOTICES.put(payload.attack(), new Notice(payload.attack(),
                Math.clamp(payload.percent(), 0, 10000)));
        // Evicts from the oldest end until three remain. A fourth distinct attack pushes out the
        // first one inserted.
        while (NOTICES.size() > 3) {
            NOTICES.remove(NOTICES.keySet().iterator().next());
        }
    }

    /** Pixel height taken by the visible notices. */
    public static int reservedHeight() {
        // Uses the same 18 px row step as render (16 px plate plus a 2 px gap) and counts every
        // stored notice.
        return NOTICES.size() * 18;
    }

    public static void clear() {
        NOTICES.clear();
    }

    /** Read-only copy of the visible notices and their progress. */
    public static Map<String, Integer> snapshot() {
        // Copies into a new map, so callers never see later updates or removals. Values are
        // hundredths of a percent.
        LinkedHashMap<String, Integer> out = new LinkedHashMap<>();
        NOTICES.forEach((attack, notice) -> out.put(attack, notice.hundredths));
        return Collections.unmodifiableMap(out);
    }

    public static Component label(String attack) {
        return Component.translatable("hud.valmetra.adaptation.kind." + MahoragaRules.attackLabel(attack));
    }

    /** Whole-number progress omits a useless trailing fraction; other values keep centesimal precision. */
    public static String percentage(int hundredths) {
        // Examples: 5000 gives "50", 1250 gives "12.50" and then "12.5", and 1234 gives "12.34".
        // Locale.ROOT keeps '.' as the separator.
        return hundredths % 100 == 0
                ? Integer.toString(hundredths / 100)
                : String.format(Locale.ROOT, "%.2f", hundredths / 100.0F).replaceAll("0$", "");
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // With no level loaded, all notices are dropped instead of aged.
        if (Minecraft.getInstance().level == null) {
            clear();
            return;
        }
        // Decrements first, then tests. A notice created with left = 56 is removed on the 56th
        // tick after it was stored. Removing through values() removes the map entry.
        NOTICES.values().removeIf(notice -> --notice.left <= 0);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void register(RegisterGuiLayersEvent event) {
        event.registerAboveAll(ValmeTra.id("mahoraga_adaptation_notice"), MahoragaAdaptationHud::render);
    }

    public static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.gui.hud.isHidden() || NOTICES.isEmpty()) return;
        // A fraction of the current tick, used so the fades move smoothly between ticks.
        float t = delta.getGameTimeDeltaPartialTick(false);
        int row = 0;
        for (Notice notice : NOTICES.values()) {
            // For a fresh notice (left 56, t 0), in is 0. After two ticks in is 0.5, and after
            // four it is 1. For out, left 7 gives 0.5. The smaller of the two wins.
            float in = Math.clamp((DURATION - notice.left + t) / 4, 0f, 1f);
            float out = Math.clamp((notice.left - t) / 14, 0f, 1f);
            float alpha = Math.min(in, out);
            // A skipped notice does not advance row, so the next visible notice takes its place.
            if (alpha < 0.02f) continue;

            MutableComponent text = Component.translatable("hud.valmetra.adaptation.progress",
                    label(notice.attack), percentage(notice.hundredths));
            int width = 152, height = 16;
            int x = graphics.guiWidth() - width - 8;
            // Rows are anchored 74 px above the bottom and 8 px from the right edge. Each later
            // notice sits 18 px higher.
            int y = graphics.guiHeight() - 74 - row++ * 18;
            int text24 = 0xECEFF5;
            // The fade scales the background to at most alpha 145. That alpha is shifted into the
            // top byte and ORed with the RGB.
            graphics.fill(x, y, x + width, y + height, Math.round(alpha * 145) << 24 | 0x0C1019);
            // A 1 px accent stripe on the left edge, inset 2 px at top and bottom.
            graphics.fill(x, y + 2, x + 1, y + height - 2, Math.round(alpha * 220) << 24 | 0xD6C68A);
            PixelIcons.draw(graphics, icon(notice.attack), x + 3, y + 1, 14, Math.round(alpha * 255) << 24 | text24);

            // Label is drawn at a reduced scale to fit the notice row.
            Matrix3x2fStack pose = graphics.pose();
            pose.pushMatrix();
            pose.translate(x + 20, y + 4);
            pose.scale(0.72F, 0.72F);
            // The 178 px limit applies in scaled space. At 0.72 scale it covers about 128 px on
            // screen, matching the bar width.
            graphics.text(mc.font, MonochromeUi.fit(mc.font, text.getString(), 178),
                    0, 0, Math.round(alpha * 255) << 24 | 0xECEFF5, true);
            pose.popMatrix();
            int barWidth = 128;
            // The float division keeps the fraction before rounding: 5000 hundredths gives 64 of
            // 128 px, and 10000 fills the bar.
            int fill = Math.round(barWidth * notice.hundredths / (float) 10000);
            graphics.fill(x + 20, y + 14, x + 20 + fill, y + 15,
                    Math.round(alpha * 150) << 24 | 0xD6C68A);
        }
    }

    public static int icon(String attack) {
        // Maps attack ids to PixelIcons indices. Any id not listed falls back to 45.
        return switch (attack) {
            case "blue", "blue_pull" -> 0;
            case "red" -> 6;
            case "gojo_void" -> 14;
            case "gojo_infinity" -> 2;
            case "megumi_domain" -> PixelIcons.icon(Technique.CHIMERA_SHADOW_GARDEN);
            case "dabura_domain" -> 111;
            case "yuji_domain" -> PixelIcons.icon(Technique.HOMETOWN_DOMAIN);
            case "yuta_domain" -> 65;
            case "mahito_domain" -> 82;
            case "jogo_domain" -> PixelIcons.icon(Technique.COFFIN_IRON_MOUNTAIN);
            case "slash" -> 20;
            case "slash_grid" -> 23;
            case "sukuna_shrine" -> 25;
            case "blood_beam" -> 38;
            case "rika_strike", "rika_block" -> 62;
            case "pure_love" -> 66;
            case "yuta_katana", "yuta_dash" -> 61;
            case "max_elephant_water" -> 95;
            case "tiger_funeral" -> 94;
            case "divine_dog_white" -> 69;
            case "divine_dog_black" -> 68;
            case "toad_bind", "toad_tongue" -> 70;
            case "nue_lightning" -> 71;
            case "rabbit_swarm" -> 72;
            default -> 45;
        };
    }

    /**
     * attack and hundredths are fixed when the notice is created. Only left changes, counted down
     * by tick.
     */
    private static final class Notice {
        final String attack;
        final int hundredths;
        int left = DURATION;

        Notice(String attack, int hundredths) {
            this.attack = attack;
            this.hundredths = hundredths;
        }
    }
}
