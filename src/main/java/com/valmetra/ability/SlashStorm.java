/*
 * Runs a channelled slash storm around a player. start registers a Channel under the player's
 * UUID. tick is not an event handler itself; when called, it drains energy, damages entities
 * inside the radius every few ticks, queues nearby blocks for breaking and broadcasts visual
 * strokes. The channel ends through stop when energy runs out, when MAX_TICKS is reached, when a
 * precondition fails, or on death, logout, dimension change or server shutdown. stop writes the
 * ready-at game time that cooldown reads. Strokes are float arrays collected per tick and sent to
 * the player and to everyone tracking them.
 */
package com.valmetra.ability;

import com.valmetra.domain.DomainManager;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.network.SlashStormPayload;
import com.valmetra.power.ModAttachments;
import com.valmetra.progression.Progression;
import com.valmetra.progression.Technique;
import com.valmetra.sound.ModSounds;
import com.valmetra.yuta.YutaCopy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "valmetra")
public final class SlashStorm {
	/**
	 * Per-channel state. terrain caches erasable positions, elapsed counts the ticks run, scanAt
	 * is the elapsed count at which the cache is rebuilt, and scanned is the block position the
	 * cache was built from.
	 */
	private static final class Channel {
		final ServerPlayer owner; final ServerLevel level;
		final boolean wide;
		final List<BlockPos> terrain = new ArrayList<>(); int elapsed, scanAt; BlockPos scanned;
		Channel(ServerPlayer owner, boolean wide) { this.owner = owner; this.wide = wide; level = owner.level(); }
	}

	public static final double RADIUS = 7;
	public static final int MAX_TICKS = 140, COOLDOWN = 180, HIT_INTERVAL = 10;
	public static final float ENERGY_PER_TICK = 0.25f, BASE_DAMAGE = 2;
	/**
	 * Holds at most one channel per player UUID, because start refuses a player who is already
	 * active.
	 */
	private static final Map<UUID, Channel> ACTIVE = new HashMap<>();
	private static final int ERASE_FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS;

	/**
	 * Cooldowns use overworld game time, so a ready-at time stored in one dimension is compared
	 * against the same clock in any other.
	 */
	private static long clock(ServerPlayer p) { return p.level().getServer().overworld().getGameTime(); }
	public static boolean active(ServerPlayer p) { return ACTIVE.containsKey(p.getUUID()); }
	public static double radius(Player p) {
		Channel channel = ACTIVE.get(p.getUUID());
		double reach = AbilityManager.isSukuna(p) ? 1.1 : 1.0;
		// Base 7 times 1.1 for Sukuna times 1.2 when wide gives 9.24, before SukunaTrueForm.range
		// scales it.
		if (channel != null && channel.wide) reach *= 1.2;
		return RADIUS * reach * SukunaTrueForm.range(p);
	}
	public static int cooldown(ServerPlayer p) {
		// Gives the ticks left until the stored ready time, clamped to 0 and to the int range.
		// Ready at 1180 with the clock at 1000 gives 180.
		return (int) Math.min(Integer.MAX_VALUE, Math.max(0, p.getData(ModAttachments.SLASH_STORM_READY_AT) - clock(p)));
	}

	public static boolean start(ServerPlayer p) { return start(p, false); }

	/** Starts the channel; only Sukuna can widen it. */
	static boolean start(ServerPlayer p, boolean wide) {
		if (active(p) || !(AbilityManager.isSukuna(p)
				|| YutaCopy.has(p, Technique.SLASH_STORM))
				|| !p.isAlive() || p.isSpectator()
				|| !Progression.require(p, Technique.SLASH_STORM)
				|| !DomainManager.allowAction(p, true, Technique.SLASH_STORM)
				|| DomainManager.voidBlocks(p)) return false;
		if (cooldown(p) > 0) {
			// Shows seconds at 20 ticks each, so 180 ticks shows as 9.0.
			p.sendOverlayMessage(Component.translatable("message.valmetra.slash_storm.cooldown",
					String.format(Locale.ROOT, "%.1f", cooldown(p) / 20.0)));
			return false;
		}
		if (!CursedEnergy.hasEnough(p, ENERGY_PER_TICK, Technique.SLASH_STORM)) {
			// tryConsume is still called with the per-tick cost before the start is refused, which
			// leaves its handling of the shortfall to CursedEnergy.
			CursedEnergy.tryConsume(p, ENERGY_PER_TICK, Technique.SLASH_STORM);
			return false;
		}
		// The wide flag is kept only for Sukuna; a player let in by the YutaCopy check always gets
		// the normal reach.
		ACTIVE.put(p.getUUID(), new Channel(p, wide && AbilityManager.isSukuna(p)));
		TechniqueActivity.pulse(p, Technique.SLASH_STORM);
		p.level().playSound(null, p.getX(), p.getEyeY(), p.getZ(), ModSounds.SLASH_GRID.get(),
				SoundSource.PLAYERS, 0.65f, 0.92f);
		return true;
	}

	public static void stop(ServerPlayer p) {
		// The removal doubles as the guard: only a player who had a channel gets a cooldown, so
		// the event handlers below can call stop unconditionally.
		if (ACTIVE.remove(p.getUUID()) == null) return;
		p.setData(ModAttachments.SLASH_STORM_READY_AT, clock(p) + COOLDOWN);
		CursedEnergy.sync(p);
	}

	public static void clear(UUID id) {
		Channel channel = ACTIVE.get(id);
		// Stops through the stored owner, for callers that hold only an id.
		if (channel != null) stop(channel.owner);
	}

	/** The storm is centered at mid-body; terrain is erased only from the feet's block layer upward. */
	public static Vec3 center(ServerPlayer p) { return p.position().add(0, p.getBbHeight() * 0.5, 0); }
	/**
	 * Subtracting 0.0001 before ceil keeps a player standing exactly on a block top at that layer.
	 * Feet at 64.0 give 64, and feet at 64.3 give 65.
	 */
	public static int firstErasedY(ServerPlayer p) { return Mth.ceil(p.getY() - 0.0001); }
	public static boolean contains(Vec3 center, AABB box) {
		return contains(center, box, RADIUS);
	}
	public static boolean contains(Vec3 center, AABB box, double radius) {
		// Clamping the center into the box gives the box's closest point, so an entity counts when
		// any part of its box is within the radius. The 1e-7 absorbs rounding.
		double x = Math.clamp(center.x, box.minX, box.maxX);
		double y = Math.clamp(center.y, box.minY, box.maxY);
		double z = Math.clamp(center.z, box.minZ, box.maxZ);
		return center.distanceToSqr(new Vec3(x, y, z)) <= radius * radius + 1.0E-7;
	}

	private static boolean erasable(ServerPlayer p, BlockPos pos, Vec3 center, double radius) {
		ServerLevel level = p.level();
		// Skips positions below the feet layer, outside the build height, in unloaded chunks,
		// beyond the sphere or not interactable by the player. Air and unbreakable blocks, which
		// have a negative destroy speed, are also rejected.
		if (pos.getY() < firstErasedY(p) || pos.getY() < level.getMinY()
				|| pos.getY() > level.getMaxY() || !level.hasChunkAt(pos)
				|| Vec3.atCenterOf(pos).distanceToSqr(center) > radius * radius
				|| !level.mayInteract(p, pos)) return false;
		BlockState state = level.getBlockState(pos);
		return !state.isAir() && state.getDestroySpeed(level, pos) >= 0;
	}

	private static void terrain(Channel c, ServerPlayer p, Vec3 center, double radius,
			List<float[]> strokes) {
		// The cache is rebuilt when the player changes block position, and otherwise every 20
		// elapsed ticks. Between scans, each position is rechecked with erasable before use.
		if (c.scanned == null || !c.scanned.equals(p.blockPosition()) || c.elapsed >= c.scanAt) {
			c.terrain.clear(); c.scanned = p.blockPosition(); c.scanAt = c.elapsed + 20;
			// The scan box starts at the feet layer rather than at center minus radius, so nothing
			// below the player is collected.
			for (BlockPos pos : BlockPos.betweenClosed(Mth.floor(center.x - radius), firstErasedY(p),
					Mth.floor(center.z - radius), Mth.floor(center.x + radius),
					Mth.floor(center.y + radius), Mth.floor(center.z + radius))) {
				if (erasable(p, pos, center, radius)) c.terrain.add(pos.immutable());
			}
		}
		int erased = 0;
		// Queues at most 12 blocks per tick. Each random pick is removed by moving the last
		// element into its slot, which makes each removal constant time.
		while (erased < 12 && !c.terrain.isEmpty()) {
			int i = p.getRandom().nextInt(c.terrain.size());
			BlockPos pos = c.terrain.get(i);
			c.terrain.set(i, c.terrain.getLast()); c.terrain.removeLast();
			if (!erasable(p, pos, center, radius) || !TechniqueBlockBreaking.queue(p.level(), pos)) continue;
			// Only every third queued block adds a stroke, at erased counts 0, 3, 6 and 9, so
			// terrain adds at most four strokes per tick.
			if (erased % 3 == 0) stroke(p, center, Vec3.atCenterOf(pos), radius, strokes);
			erased++;
		}
	}

	private static void stroke(ServerPlayer p, Vec3 center, Vec3 at, double radius,
			List<float[]> strokes) {
		if (strokes.size() >= 64) return;
		RandomSource random = p.getRandom();
		double yaw = random.nextDouble() * Math.PI * 2, pitch = (random.nextDouble() - 0.5) * Math.PI * 0.8;
		Vec3 axis = new Vec3(Math.cos(yaw) * Math.cos(pitch), Math.sin(pitch), Math.sin(yaw) * Math.cos(pitch));
		Vec3 offset = at.subtract(center);
		// Points near the edge are pulled in to 97.5% of the radius, so the chord below has room.
		if (offset.lengthSqr() > radius * radius * 0.96) at = center.add(offset.normalize().scale(radius * 0.975));
		offset = at.subtract(center); double dot = offset.dot(axis);
		// half is the shorter distance from at along ±axis to the sphere surface. At the center it
		// equals the radius, so the length cap of twice half keeps a stroke centred on at inside
		// the sphere.
		double half = Math.sqrt(Math.max(0, dot * dot + radius * radius - offset.lengthSqr())) - Math.abs(dot);
		float length = (float) Math.min(2.2 + random.nextDouble() * 2.3, half * 2.0);
		if (length < 0.15) return;
		// Each stroke is packed as seven floats: position, unit axis and length.
		strokes.add(new float[] { (float) at.x, (float) at.y, (float) at.z, (float) axis.x, (float) axis.y, (float) axis.z, length });
	}

	private static void hit(ServerPlayer p, Vec3 center, double radius, List<float[]> strokes) {
		AABB area = new AABB(center, center).inflate(radius);
		for (LivingEntity victim : p.level().getEntitiesOfClass(LivingEntity.class, area,
				e -> e.isAlive() && TechniqueHits.target(e, p) && contains(center, e.getBoundingBox(), radius))) {
			// Players the owner cannot harm are skipped before any stroke or damage.
			if (victim instanceof Player other && !p.canHarmPlayer(other)) continue;
			Vec3 at = victim.position().add(0, victim.getBbHeight() * (0.25 + 0.5 * p.getRandom().nextDouble()), 0);
			if (victim instanceof ServerPlayer defender && AbilityManager.hasInfinity(defender)) {
				// If the first shield on the path from the center to the hit point belongs to the
				// defender, the shield effect is emitted and neither a stroke nor damage follows.
				InfinityFlow.Hit path = InfinityFlow.first(p, p, center, at, 0);
				if (path != null && path.shield() == defender) { path.emit(3, true); continue; }
			}
			stroke(p, center, at, radius, strokes);
			victim.hurtServer(p.level(), TechniqueDamageSources.slashStorm(p),
					Progression.damage(p, Technique.SLASH_STORM, BASE_DAMAGE));
		}
		// Plays on every hit pass, even with no victims. One time in four it uses the amplified
		// sound, and the pitch ranges from 0.88 to 1.24.
		p.level().playSound(null, center.x, center.y, center.z,
				p.getRandom().nextInt(4) == 0 ? ModSounds.SLASH_AMPLIFIED.get() : ModSounds.SLASH.get(),
				SoundSource.PLAYERS, 0.42f, 0.88f + p.getRandom().nextFloat() * 0.36f);
	}

	public static void tick(ServerPlayer p) {
		Channel channel = ACTIVE.get(p.getUUID());
		if (channel == null) return;
		// The ongoing check uses Progression.has where start used require, and it also ends the
		// channel on stun, domain casting, burnout, knockout or domain amplification.
		if (channel.owner != p || channel.level != p.level()
				|| !(AbilityManager.isSukuna(p)
				|| YutaCopy.has(p, Technique.SLASH_STORM)) || !p.isAlive() || p.isSpectator()
				|| !Progression.has(p, Technique.SLASH_STORM)
				|| DomainManager.stunned(p) || DomainManager.casting(p) || DomainManager.burnout(p) > 0
				|| Knockout.active(p) || DomainAmplification.active(p)) { stop(p); return; }
		if (!CursedEnergy.hasEnough(p, ENERGY_PER_TICK, Technique.SLASH_STORM)) {
			stop(p);
			p.sendOverlayMessage(Component.translatable("message.valmetra.slash_storm.empty"));
			return;
		}
		// Draining only after the hasEnough check means each tick of work is paid in full.
		CursedEnergy.drain(p, ENERGY_PER_TICK, Technique.SLASH_STORM);
		channel.elapsed++;
		double radius = radius(p);
		Vec3 center = center(p); List<float[]> strokes = new ArrayList<>();
		// Hits land on elapsed ticks 1, 11, 21 and so on, or every 9 ticks for Sukuna. Over 140
		// ticks that gives 14 hits at interval 10 and 16 at interval 9.
		if ((channel.elapsed - 1) % (AbilityManager.isSukuna(p) ? 9 : HIT_INTERVAL) == 0) hit(p, center, radius, strokes);
		// hit runs before terrain, so victim strokes fill the 64-stroke cap first.
		terrain(channel, p, center, radius, strokes);
		for (int i = 0; i < 2; i++) {
			// Taking the square root of a uniform value spreads the two ambient strokes evenly
			// over the disc, within 86% of the radius. Their height ranges from −1.05 to +1.95
			// around the center.
			double angle = p.getRandom().nextDouble() * Math.PI * 2, r = Math.sqrt(p.getRandom().nextDouble()) * radius * 0.86;
			Vec3 at = center.add(Math.cos(angle) * r, (p.getRandom().nextDouble() - 0.35) * 3.0, Math.sin(angle) * r);
			stroke(p, center, at, radius, strokes);
		}
		// Sent even when no strokes were produced.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, SlashStormPayload.of(p.getId(), strokes));
		// The limit is checked after the tick's work, so the final tick still hits and erases.
		if (channel.elapsed >= MAX_TICKS) {
			stop(p);
			p.sendOverlayMessage(Component.translatable("message.valmetra.slash_storm.finished"));
		}
	}

	@SubscribeEvent public static void death(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer p) stop(p);
	}
	@SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer p) stop(p);
	}
	@SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer p) stop(p);
	}
	@SubscribeEvent public static void stopping(ServerStoppingEvent event) {
		// Iterates over a copy because stop removes entries from ACTIVE.
		for (Channel channel : new ArrayList<>(ACTIVE.values())) stop(channel.owner);
	}
	private SlashStorm() {}
}
