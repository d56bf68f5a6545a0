/*
 * Keeps one cooldown row per group from server payloads, plus a Rika lifetime row driven on the
 * client, and fades them in and out each client tick. It draws them as stacked panels in the
 * bottom-right corner, wrapping into columns. handle() stores each valid entry's expiry as an
 * absolute game time and treats each payload as a full snapshot. tick() moves every row's fade
 * toward 1 while it runs and toward 0 after it ends, then drops rows once they have fully faded
 * out. render() blends the previous and current fade with the partial tick, so all three share the
 * static row state, the world/owner/character identity and a sequence counter that sets display
 * order.
 */
package com.valmetra.client;

import com.valmetra.client.guide.PixelIcons;
import com.valmetra.network.TechniqueCooldownsPayload;
import com.valmetra.progression.Technique;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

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

/** Shows server-sent technique cooldowns, plus Rika's lifetime, in one panel. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class TechniqueCooldownHud {
    private static final int HEIGHT = 16;
    private static final int WIDTH = 154;
    /**
     * end is the absolute game time when the cooldown expires, order is a sort stamp, and previous
     * and fade are the last tick's and this tick's opacity in 0..1.
     */
    private static final class Row {
        final int group;
        int technique;
        long end;
        long order;
        float previous;
        float fade;
        Row(int group) { this.group = group; }
    }
    private static final Map<Integer, Row> ROWS = new LinkedHashMap<>();
    /**
     * Group -1 keeps Rika out of ROWS, so reset() never clears it; it follows its own level,
     * rikaWorld, rather than world.
     */
    private static final Row RIKA = new Row(-1);
    private static ClientLevel rikaWorld;
    private static ClientLevel world;
    private static int owner = -1;
    /**
     * Incremented each time a row starts a new cooldown; higher values are drawn lower in the
     * panel.
     */
    private static long sequence;
    private static String character = "";

    /**
     * Leaves RIKA and rikaWorld untouched.
     */
    public static void reset() { ROWS.clear(); world = null; owner = -1; character = ""; sequence = 0; }

    public static void handle(TechniqueCooldownsPayload payload) {
        var mc = Minecraft.getInstance();
        // Drops payloads for another entity or another dimension; the dimension is matched against
        // the string form of the current level's dimension key.
        if (mc.level == null || mc.player == null || payload.ownerId() != mc.player.getId()
            || !payload.dimension().equals(mc.level.dimension().toString())) return;
        // A new level, owner or character discards every row before the entries are applied.
        if (world != mc.level || owner != payload.ownerId() || !character.equals(payload.character())) {
            reset();
            world = mc.level;
            owner = payload.ownerId();
            character = payload.character();
        }
        long now = world.getGameTime();
        var seen = new HashSet<Integer>();
        for (var entry : payload.entries()) {
            // Skips an entry whose group is outside 0..1000 or whose ticks are not positive. It
            // also skips one whose technique id is neither 1000 nor a known Technique id, because
            // && binds tighter than ||.
            if (entry.group() < 0 || entry.group() > 1000 || entry.ticks() <= 0
                || entry.technique() != 1000
                    && Arrays.stream(Technique.values())
                        .noneMatch(candidate -> candidate.id == entry.technique())) continue;
            var row = ROWS.computeIfAbsent(entry.group(), Row::new);
            // Re-stamps only an expired row or a technique change. With end 500 and now 400, the
            // same technique keeps its slot; at now 500 it gets a new stamp and moves to the
            // bottom.
            if (row.end <= now || row.technique != entry.technique()) row.order = ++sequence;
            row.technique = entry.technique();
            row.end = now + entry.ticks();
            seen.add(entry.group());
        }
        // Groups absent from this payload expire at once but stay in the map until tick() fades
        // them out.
        for (var row : ROWS.values()) if (!seen.contains(row.group)) row.end = now;
    }

    public static int remainingTicks(int group) {
        var row = ROWS.get(group);
        return world == null || row == null ? 0 : (int) Math.max(0, row.end - world.getGameTime());
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        var mc = Minecraft.getInstance();
        if (rikaWorld != mc.level) {
            rikaWorld = mc.level;
            RIKA.previous = RIKA.fade = 0;
            RIKA.end = 0;
        }
        // Each step adds 0.18 up or takes 0.14 down, so a row fades in over about 6 ticks and out
        // over about 8.
        if (mc.level != null && !mc.isPaused()) {
            int ticks = ClientYuta.rikaTicks();
            RIKA.technique = Technique.RIKA.id;
            // Long.MAX_VALUE always sorts Rika first, which puts it in the bottom slot.
            RIKA.order = Long.MAX_VALUE;
            RIKA.end = mc.level.getGameTime() + ticks;
            RIKA.previous = RIKA.fade;
            RIKA.fade = Mth.clamp(RIKA.fade + (ticks > 0 ? .18f : -.14f), 0, 1);
        }
        // Once progression has arrived, rows are cleared if the current character differs; a
        // player without power counts as an empty character.
        if (mc.level == null || mc.player == null || world != mc.level || owner != mc.player.getId()
            || ClientProgression.received && !character.equals(
                ClientProgression.state.power() ? ClientProgression.state.character() : "")) {
            if (world != null) reset();
            return;
        }
        if (mc.isPaused()) return;
        long now = world.getGameTime();
        var iterator = ROWS.values().iterator();
        while (iterator.hasNext()) {
            var row = iterator.next();
            row.previous = row.fade;
            row.fade = Mth.clamp(row.fade + (row.end > now ? .18f : -.14f), 0, 1);
            // Waits for both fade values to reach 0, so the last frame interpolating toward zero
            // is drawn before removal.
            if (row.fade == 0 && row.previous == 0 && row.end <= now) iterator.remove();
        }
    }

    /**
     * Returns null for id 1000 or any unknown id; render() then uses the Mahoraga label and icon
     * 45.
     */
    private static Technique technique(int id) {
        for (var candidate : Technique.values()) if (candidate.id == id) return candidate;
        return null;
    }

    public static void render(GuiGraphicsExtractor g, DeltaTracker dt) {
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || !mc.player.isAlive() || mc.player.isSpectator()
            || mc.gui.hud.isHidden() || !ClientCursedEnergy.hasPower()) return;
        float partial = dt.getGameTimeDeltaPartialTick(false);
        var visible = new ArrayList<Row>();
        if (mc.level == world) visible.addAll(ROWS.values());
        if (mc.level == rikaWorld && ClientProgression.yuta()) visible.add(RIKA);
        // Rows still fading out pass through max(fade, previous).
        var rows = visible.stream()
            .filter(row -> Math.max(row.fade, row.previous) > .01f)
            .sorted(Comparator.comparingLong((Row row) -> row.order).reversed())
            .toList();
        int reserved = MahoragaAdaptationHud.reservedHeight() + SukunaFormHud.reservedHeight()
            + PrisonSealTimerHud.reservedHeight();
        // Example: guiHeight 270 with nothing reserved gives 11 rows per column, so 13 rows need 2
        // columns.
        int capacity = Math.max(1, (g.guiHeight() - 82 - reserved) / HEIGHT);
        int columns = Math.max(1, (rows.size() + capacity - 1) / capacity);
        int width = Math.min(WIDTH, (g.guiWidth() - 12) / columns);
        for (int index = 0; index < rows.size(); index++) {
            var row = rows.get(index);
            float raw = Mth.lerp(partial, row.previous, row.fade);
            // Smoothstep easing: raw 0.25 becomes 0.156 and raw 0.5 stays 0.5.
            float alpha = raw * raw * (3 - 2 * raw);
            if (alpha < .015f) continue;
            float ticks = Math.max(0, row.end - mc.level.getGameTime() - partial);
            int column = index / capacity;
            // Columns grow leftward from a 6-pixel right margin, and rows stack upward above the
            // reserved height.
            int x = g.guiWidth() - 6 - (column + 1) * width;
            int y = g.guiHeight() - 56 - reserved - (index % capacity + 1) * HEIGHT;
            g.pose().pushMatrix();
            g.pose().translate(5 * (1 - alpha), 0);
            g.fill(x, y, x + width - 2, y + HEIGHT - 2,
                argb(alpha * .57f, 0x0c1019));
            var technique = technique(row.technique);
            int accent = technique == null ? 0xe6ce7d : technique.color & 0xffffff;
            g.fill(x, y + 2, x + 1, y + HEIGHT - 4, argb(alpha * .8f, accent));
            PixelIcons.draw(g, technique == null ? 45 : PixelIcons.icon(technique),
                x + 3, y + 1, 12, argb(alpha, 0xffffff));
            var label = Component.translatable(technique == null ? "entity.valmetra.mahoraga"
                : technique.titleKey(ClientProgression.character())).getString();
            // Rounds up to a tenth of a second at 20 ticks per second: 37 ticks gives ceil(18.5) =
            // 19, shown as 1.9.
            var value = String.format(Locale.ROOT, "%.1f", Math.ceil(ticks / 2.0) / 10.0);
            if (mc.options.languageCode.startsWith("ru")) value = value.replace('.', ',');
            String seconds = row == RIKA ? formatLifetime(ticks)
                : Component.translatable("hud.valmetra.cooldown_seconds", value).getString();
            g.pose().pushMatrix();
            g.pose().translate(x + 18, y + 4);
            g.pose().scale(.75f, .75f);
            // Width in the 0.75-scaled space: a width of 154 gives 131 / 0.75 = 174.
            int textWidth = (int) ((width - 23) / .75f);
            int timerWidth = mc.font.width(seconds);
            label = MonochromeUi.fit(mc.font, label, Math.max(0, textWidth - timerWidth - 7));
            g.text(mc.font, label, 0, 0, argb(alpha, 0xeceff5), true);
            g.text(mc.font, seconds, textWidth - timerWidth, 0,
                argb(alpha, ticks <= 60 ? 0xffcf8a : 0xffffff), true);
            g.pose().popMatrix();
            g.pose().popMatrix();
        }
    }

    private static String formatLifetime(float ticks) {
        // 1234 ticks gives ceil(61.7) = 62 seconds, shown as 1:02.
        int seconds = (int) Math.ceil(Math.max(0, ticks) / 20.0);
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    private static int argb(float alpha, int rgb) {
        // Keeps the alpha byte at least 4; rgb must have no alpha bits. Alpha 0.5 gives 128.
        return Math.max(4, Math.round(Mth.clamp(alpha, 0, 1) * 255)) << 24 | rgb;
    }

    private TechniqueCooldownHud() {}
}
