package com.valmetra.client;

import com.valmetra.network.CombatModePayload;
import com.valmetra.network.CombatStatePayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** Tracks combat stance for the local player and for other players around it. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientCombat {
    // entityId -> game tick of the last active state from the server; entries expire after TIMEOUT.
    private static final Map<Integer, Long> REMOTE = new HashMap<>();
    /**
     * A remote active state counts for 50 game ticks, so the server has to resend it within that
     * time.
     */
    private static final long TIMEOUT = 50L;
    private static boolean localActive = false;
    private static InteractionHand nextHand = InteractionHand.MAIN_HAND;
    private static InteractionHand pendingSwing;

    private ClientCombat() {}

    /** Flips the local state and tells the server. */
    public static void toggle() {
        // Flipped before the server confirms; handleState later overrides it with the server's
        // value.
        localActive = !localActive;
        // Swings restart from the main hand.
        nextHand = InteractionHand.MAIN_HAND;
        ClientPacketDistributor.sendToServer(new CombatModePayload(localActive));
    }

    /** Server-driven state, applied both for ourselves and for every player around us. */
    public static void handleState(CombatStatePayload payload) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // The server's state for the local player overrides the local toggle.
        if (mc.player != null && payload.entityId() == mc.player.getId()) {
            localActive = payload.active();
            // When the server turns stance off, the swing order and any queued swing are cleared
            // too.
            if (!localActive) {
                nextHand = InteractionHand.MAIN_HAND;
                pendingSwing = null;
            }
            return;
        }
        // An inactive state removes the entry at once instead of waiting for it to expire.
        if (payload.active()) {
            REMOTE.put(payload.entityId(), mc.level.getGameTime());
        } else {
            REMOTE.remove(payload.entityId());
        }
    }

    /** Whether {@code entity} is currently in combat stance, as far as this client knows. */
    public static boolean isActive(Entity entity) {
        var mc = Minecraft.getInstance();
        if (entity == mc.player) return localActive;
        Long seen = REMOTE.isEmpty() ? null : REMOTE.get(entity.getId());
        // Active only while less than TIMEOUT ticks have passed since the last active state.
        return mc.level != null && seen != null && mc.level.getGameTime() - seen < TIMEOUT;
    }

    /** Combat stance with an empty main hand and no other conflicting activity. */
    public static boolean inStance(Entity entity) {
        return entity instanceof Player player
                && isActive(player)
                && player.getMainHandItem().isEmpty()
                && !player.isSpectator()
                && !player.isSleeping()
                && !player.isFallFlying()
                && !player.isVisuallySwimming()
                && !player.isUsingItem();
    }

    /** Drop transient stance state when leaving a world. */
    public static void reset() {
        REMOTE.clear();
        localActive = false;
        nextHand = InteractionHand.MAIN_HAND;
        pendingSwing = null;
    }

    // In stance, attacks swing alternating hands instead of the default swing;
    // while blocking, attacks are cancelled.
    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (!event.isAttack() || player == null || !inStance(player)) return;
        // While blocking, attacks are cancelled entirely with no swing.
        if (ClientCombatBlock.active(player)) {
            event.setCanceled(true);
            event.setSwingHand(false);
            return;
        }
        // The default swing is suppressed, and the hand is queued for the tick handler,
        // alternating main and off hand.
        event.setSwingHand(false);
        pendingSwing = nextHand;
        nextHand = nextHand == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND
                : InteractionHand.MAIN_HAND;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        // With no level or player, a queued swing is dropped rather than played later.
        if (mc.level == null || mc.player == null) {
            pendingSwing = null;
            return;
        }
        // Play the queued swing outside the input event.
        if (pendingSwing != null) {
            mc.player.swing(pendingSwing);
            pendingSwing = null;
        }
        if (REMOTE.isEmpty()) return;
        long now = mc.level.getGameTime();
        // Pruned at 60 ticks; isActive already reports inactive after 50, so this only bounds the
        // map.
        REMOTE.entrySet().removeIf(entry -> now - entry.getValue() > TIMEOUT + 10L);
    }
}
