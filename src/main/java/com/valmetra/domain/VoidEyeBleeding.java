package com.valmetra.domain;

import com.valmetra.network.VoidEyeBleedPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Bleeding from the eyes for players under the Void: an attempt starts a
 * 4-second episode, visible to the player and everyone tracking them.
 * Attempts within 2 seconds of the last episode's start are ignored.
 */
@EventBusSubscriber(modid = "valmetra")
public final class VoidEyeBleeding {
	/**
	 * 80 ticks is the 4-second episode; RETRIGGER's 40 ticks is the 2-second guard.
	 */
	public static final int DURATION = 80;
	public static final int RETRIGGER = 40;

	private record Episode(long start, long until) {}

	/** Active episodes per player, on the overworld game clock. */
	private static final Map<UUID, Episode> EPISODES = new HashMap<>();

	private static long clock(ServerPlayer p) {
		return p.level().getServer().overworld().getGameTime();
	}

	/** Starts a bleeding episode if the player is under the Void. */
	public static void attempt(ServerPlayer player) {
		if (!player.isAlive() || player.isSpectator() || DomainManager.voidTicks(player) <= 0) {
			return;
		}
		long now = clock(player);
		Episode old = EPISODES.get(player.getUUID());
		// Measured from the old start, not its end. An episode started at 100 blocks attempts
		// until 140; one at 150 replaces it, runs until 230 and resends the full duration.
		if (old != null && now - old.start < RETRIGGER) {
			return;
		}
		// Clients receive the length and time the episode themselves.
		EPISODES.put(player.getUUID(), new Episode(now, now + DURATION));
		// The player and everyone tracking them see it.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
				new VoidEyeBleedPayload(player.getId(), DURATION));
	}

	/** Ticks of bleeding left. */
	public static int remaining(ServerPlayer player) {
		Episode e = EPISODES.get(player.getUUID());
		return e == null ? 0 : (int)Math.max(0, e.until - clock(player));
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		long now = event.getServer().overworld().getGameTime();
		// An episode whose end tick has been reached counts as over and is dropped.
		EPISODES.values().removeIf(e -> e.until <= now);
	}

	/** Late viewers get the remaining part of an ongoing episode. */
	@SubscribeEvent
	public static void tracking(PlayerEvent.StartTracking event) {
		if (event.getEntity() instanceof ServerPlayer observer
				&& event.getTarget() instanceof ServerPlayer target) {
			// Only the part left is sent: an episode started 30 ticks ago sends 50.
			int left = remaining(target);
			if (left > 0) {
				PacketDistributor.sendToPlayer(observer,
						new VoidEyeBleedPayload(target.getId(), left));
			}
		}
	}

	@SubscribeEvent
	public static void death(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer p) {
			// Death ends the episode on the server only; no packet is sent.
			EPISODES.remove(p.getUUID());
		}
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		EPISODES.remove(event.getEntity().getUUID());
	}

	@SubscribeEvent
	public static void stop(ServerStoppedEvent event) {
		EPISODES.clear();
	}

	private VoidEyeBleeding() {}
}
