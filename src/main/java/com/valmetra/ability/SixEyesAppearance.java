/*
 * Stores and broadcasts how Six Eyes looks on a player: whether the eyes are visible and an
 * eye-height offset. save writes both attachments when the player qualifies and then syncs. The
 * state is resent on tracking start, login, respawn and dimension change.
 */
package com.valmetra.ability;

import com.valmetra.network.SixEyesAppearancePayload;
import com.valmetra.power.ModAttachments;
import com.valmetra.progression.Progression;
import com.valmetra.progression.Technique;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Synced look of the Six Eyes technique: visibility and eye height. */
@EventBusSubscriber(modid = "valmetra")
public final class SixEyesAppearance {
    /**
     * Height range applied both when saving and when building the payload.
     */
    public static final int MIN_HEIGHT = -8;
    public static final int MAX_HEIGHT = 8;

    private SixEyesAppearance() {
    }

    public static boolean allowed(ServerPlayer player) {
        // Requires power, a non-Sukuna player and the learned Six Eyes technique.
        return AbilityManager.hasPower(player)
                && !AbilityManager.isSukuna(player)
                && Progression.has(player, Technique.SIX_EYES);
    }

    public static SixEyesAppearancePayload state(ServerPlayer player) {
        // Visibility is sent as false whenever the player is not allowed, even if the stored flag
        // is true. The height is clamped again, so a stored out-of-range value is never sent.
        return new SixEyesAppearancePayload(player.getUUID(),
                allowed(player) && player.getData(ModAttachments.SIX_EYES_VISIBLE),
                Math.clamp(player.getData(ModAttachments.SIX_EYES_HEIGHT).intValue(), MIN_HEIGHT, MAX_HEIGHT));
    }

    public static void save(ServerPlayer player, boolean visible, int height) {
        // A refused request resends the current state instead of ignoring it, so the requesting
        // client receives the actual server values.
        if (!allowed(player) || !player.isAlive() || player.isSpectator()) {
            sync(player);
            return;
        }
        player.setData(ModAttachments.SIX_EYES_VISIBLE, visible);
        player.setData(ModAttachments.SIX_EYES_HEIGHT, Math.clamp(height, MIN_HEIGHT, MAX_HEIGHT));
        sync(player);
    }

    public static void sync(ServerPlayer player) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, state(player));
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer observer
                && event.getTarget() instanceof ServerPlayer target) {
            // Sends the target's appearance straight to the player who has just started tracking
            // them.
            PacketDistributor.sendToPlayer(observer, state(target));
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }
}
