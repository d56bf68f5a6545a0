/*
 * Zeroes a player's ability timers in one pass. A list of ready-time attachments is set to 0,
 * several ability classes reset their own cooldowns, and the cooldown groups of six items are
 * cleared. Burnout is then zeroed with a domain status resync, and the technique cooldowns are
 * synced to the client last.
 */
package com.valmetra.ability;

import com.valmetra.domain.DomainManager;
import com.valmetra.geto.GetoData;
import com.valmetra.item.SpiritItems;
import com.valmetra.mahito.IdleTransfiguration;
import com.valmetra.mahito.TransfiguredData;
import com.valmetra.megumi.ShadowStorage;
import com.valmetra.megumi.TenShadows;
import com.valmetra.power.ModAttachments;
import com.valmetra.yuta.YutaRika;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/** Clears a player's technique timers, item cooldowns and burnout. */
public final class CooldownReset {

    /** Clears technique burnout and resyncs the domain status. */
    public static void burnout(ServerPlayer player) {
        player.setData(ModAttachments.TECHNIQUE_BURNOUT, 0L);
        // The domain status is resynced right after the write, so it reflects the cleared burnout.
        DomainManager.syncStatus(player);
    }

    /**
     * The order matters at the end: burnout is cleared before the final sync, so the synced state
     * already has every timer zeroed.
     */
    public static void all(ServerPlayer player) {
        for (var ready : List.of(ModAttachments.PIERCING_READY, ModAttachments.SLICING_READY,
                ModAttachments.NOVA_READY, ModAttachments.SCALE_READY,
                ModAttachments.LIGHT_READY, ModAttachments.SOLID_LIGHT_READY,
                ModAttachments.DARKNESS_READY, ModAttachments.LIGHT_BARRAGE_READY,
                ModAttachments.FROST_READY, ModAttachments.ICEFALL_READY,
                ModAttachments.MAX_FROST_READY, ModAttachments.JOGO_INSECTS_READY,
                ModAttachments.JOGO_FLAMES_READY, ModAttachments.JOGO_METEOR_READY,
                ModAttachments.BOOGIE_READY_AT, ModAttachments.QUICK_STEP_READY_AT,
                ModAttachments.NUCLEAR_READY_AT, ModAttachments.DOMAIN_READY_AT,
                ModAttachments.TELEPORT_READY_AT, ModAttachments.TOJI_LEAP_READY_AT,
                ModAttachments.TOJI_DASH_READY_AT,
                ModAttachments.TOJI_SPEAR_DASH_READY_AT, ModAttachments.SLASH_READY_AT,
                ModAttachments.GRID_READY_AT, ModAttachments.FUGA_READY_AT,
                ModAttachments.DOMAIN_AMPLIFICATION_READY_AT, ModAttachments.BODY_READY_AT,
                ModAttachments.MAHORAGA_READY_AT, ModAttachments.MAHORAGA_DEATH_READY_AT,
                ModAttachments.SIMPLE_DOMAIN_READY_AT,
                ModAttachments.WORLD_SLASH_READY_AT, ModAttachments.SLASH_STORM_READY_AT,
                ModAttachments.BLOOD_BEAM_READY_AT,
                ModAttachments.INVERTED_SPEAR_READY_AT, ModAttachments.SUKUNA_TRUE_READY)) {
            // Each listed attachment is written as 0L, which matches its long type. A timer
            // missing from this list is not touched by the loop.
            player.setData(ready, 0L);
        }
        // These timers are kept outside the attachment list above, so each is reset through its
        // owning class instead.
        IdleTransfiguration.resetCooldown(player);
        player.setData(TransfiguredData.READY, 0L);
        player.setData(GetoData.READY, 0L);
        AbilityManager.resetCooldowns(player);
        BlueFists.resetCooldown(player);
        CombatBlock.resetCooldown(player);
        // Item cooldown groups are kept apart from the attachment timers.
        for (var item : List.of(SpiritItems.INVERTED_SPEAR.toStack(), SpiritItems.SOUL_KATANA.toStack(),
                SpiritItems.YUTA_KATANA.toStack(), SpiritItems.DOMAIN_KATANA.toStack(),
                SpiritItems.MEGUMI_SWORD.toStack(), SpiritItems.MEGUMI_RING_SWORD.toStack())) {
            // The group is looked up from a fresh stack of each item, and the whole group's
            // cooldown is removed. Any other item in the same group is cleared as well.
            player.getCooldowns().removeCooldown(player.getCooldowns().getCooldownGroup(item));
        }
        YutaRika.resetCooldown(player);
        TenShadows.resetCooldown(player);
        ShadowStorage.resetCooldown(player);
        burnout(player);
        // This is sent last, after every timer and the burnout above have been written.
        TechniqueCooldowns.sync(player);
    }

    private CooldownReset() { }
}
