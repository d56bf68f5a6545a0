/*
 * Shows the members of a domain clash as a strip of icons in the bottom-right corner. Each client
 * tick scans rendered entities for clashing, non-closing domains whose partner is present and
 * picks the best one: a clash the player owns a side of, otherwise the nearest one in range. It
 * stores that clash's member icons and moves a fade value toward shown or hidden. render
 * interpolates the fade between ticks and draws the strip with that alpha.
 */
package com.valmetra.client;

import com.valmetra.client.guide.PixelIcons;
import com.valmetra.domain.DomainClash;
import com.valmetra.entity.ClashingDomain;
import com.valmetra.progression.Technique;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Compact icon strip showing the members of the most relevant active domain clash. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class DomainClashHud {
    private static ClientLevel world;
    private static float fade, previous;
    /**
     * Holds the last chosen strip, which stays in place while the strip fades out after a clash
     * ends.
     */
    private static int[] icons = {14, 25};

    private DomainClashHud() {}

    /**
     * The first matching flag wins, and open and closed shrines share one technique.
     */
    private static Technique technique(ClashingDomain domain) {
        if (domain.shadowGarden()) return Technique.CHIMERA_SHADOW_GARDEN;
        if (domain.ironMountain()) return Technique.COFFIN_IRON_MOUNTAIN;
        if (domain.selfEmbodiment()) return Technique.SELF_EMBODIMENT;
        if (domain.openType() || domain.closedShrine()) return Technique.MALEVOLENT_SHRINE;
        if (domain.hometown()) return Technique.HOMETOWN_DOMAIN;
        if (domain.mutualLove()) return Technique.MUTUAL_LOVE;
        return Technique.DOMAIN;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (world != mc.level) { world = mc.level; previous = fade = 0; }
        if (mc.level == null || mc.player == null || mc.isPaused()) return;
        boolean active = false;
        // Lower scores win, and an own clash scores -1, so it beats any distance; on equal scores
        // the first entity found is kept.
        double currentScore = Double.POSITIVE_INFINITY;
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (!(entity instanceof ClashingDomain one && one.clashing() && !one.closing())) continue;
            if (!(mc.level.getEntity(one.clashPartner()) instanceof ClashingDomain two)) continue;
            boolean mine = mc.player.getUUID().equals(one.ownerUuid()) || mc.player.getUUID().equals(two.ownerUuid());
            double distance = entity.distanceToSqr(mc.player);
            // Own clashes are always shown; others only within the domain radius plus 6 blocks.
            if (!mine && distance > Math.pow(one.domainRadius() + 6.0, 2)) continue;
            double score = mine ? -1.0 : distance;
            if (score >= currentScore) continue;
            currentScore = score;
            icons = DomainClash.members(one).stream().mapToInt(member -> PixelIcons.icon(technique(member))).toArray();
            active = true;
        }
        previous = fade;
        // Rises 0.12 per tick and falls 0.055, so fading in takes 9 ticks and fading out 19.
        fade = Math.clamp(fade + (active ? 0.12f : -0.055f), 0f, 1f);
    }

    public static void render(GuiGraphicsExtractor graphics, DeltaTracker tracker) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.gui.hud.isHidden()) return;
        float alpha = Mth.lerp(tracker.getGameTimeDeltaPartialTick(false), previous, fade);
        // Smoothstep easing of the interpolated fade.
        alpha = alpha * alpha * (3f - 2f * alpha);
        if (alpha < 0.01) return;
        // Each icon takes a 31-pixel slot, with 22 for the icon and 9 for the gap; the trailing
        // gap is dropped, so two icons are 53 pixels wide.
        int slot = 31, width = icons.length * slot - 9;
        int x = graphics.guiWidth() - width - 8, y = graphics.guiHeight() - 47;
        // Alpha goes into the top byte; the backing plate reaches at most 150 of 255.
        int mask = Math.round(alpha * 255) << 24 | 0x00FFFFFF, plate = Math.round(alpha * 150) << 24 | 0x0011131B;
        graphics.fill(x - 3, y - 2, x + width + 3, y + 24, plate);
        for (int i = 0; i < icons.length; i++) {
            PixelIcons.draw(graphics, icons[i], x + i * slot, y, 22, mask);
            // In each gap, two 4-pixel diagonals run in opposite directions and cross into an X
            // between neighbouring icons.
            if (i + 1 < icons.length) for (int step = 0; step < 4; step++) {
                graphics.fill(x + i * slot + 24 + step, y + 8 + step, x + i * slot + 25 + step, y + 9 + step, mask);
                graphics.fill(x + i * slot + 27 - step, y + 8 + step, x + i * slot + 28 - step, y + 9 + step, mask);
            }
        }
    }
}
