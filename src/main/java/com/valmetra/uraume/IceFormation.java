/*
 * Server-side logic for three ice moves, each a windup followed by a travelling wave. cast()
 * validates the player and stores a Cast with its release tick; tick() cancels casts whose owner
 * becomes unable to act, and turns due casts into a Wave through release(), which charges energy,
 * clips the wave's length against blocks and domain barriers and starts that move's cooldown.
 * tick() then advances every wave one segment, striking enemies in range once each and encasing
 * those still alive after taking damage. Visual stages 0 to 3 are sent as IceEffectPayload packets
 * to players within 96 blocks of the given start point.
 */
package com.valmetra.uraume;

import com.valmetra.ability.AbilityManager;
import com.valmetra.ability.ArmInjury;
import com.valmetra.ability.CombatBlock;
import com.valmetra.ability.DomainAmplification;
import com.valmetra.ability.Knockout;
import com.valmetra.ability.TechniqueActivity;
import com.valmetra.ability.TechniqueCooldowns;
import com.valmetra.ability.TechniqueDamageSources;
import com.valmetra.domain.DomainBarriers;
import com.valmetra.domain.DomainManager;
import com.valmetra.domain.ModEffects;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.jogo.JogoAbilities;
import com.valmetra.network.IceEffectPayload;
import com.valmetra.power.ModAttachments;
import com.valmetra.prison.PrisonManager;
import com.valmetra.progression.Progression;
import com.valmetra.progression.Technique;
import com.valmetra.yuta.YutaCopy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Server side of the three Ice Formation moves: a windup, then a wave that advances each tick, hits
 * each target only once and encases it in ice. Each move has its own cooldown.
 */
@EventBusSubscriber(modid = "valmetra")
public final class IceFormation {

	/**
	 * At most one pending windup per player, keyed by UUID.
	 */
	private static final Map<UUID, Cast> CASTS = new HashMap<>();
	/**
	 * Live waves; several can exist at once, including several from one player.
	 */
	private static final List<Wave> WAVES = new ArrayList<>();

	private record Cast(ServerPlayer owner, ServerLevel level, IceMove move, long release) {
	}

	private static final class Wave {
		final Cast cast;
		final Vec3 start;
		final Vec3 direction;
		final double length;
		/**
		 * UUIDs already hit by this wave, so a victim within reach over several ticks is damaged
		 * only once.
		 */
		final Set<UUID> struck = new HashSet<>();

		/**
		 * @param direction snapshotted world-space unit ray at release.
		 * @param length effective world-space distance after block and domain barrier clipping.
		 */
		Wave(Cast cast, Vec3 start, Vec3 direction, double length) {
			this.cast = cast;
			this.start = start;
			this.direction = direction;
			this.length = length;
		}
	}

	private static DeferredHolder<AttachmentType<?>, AttachmentType<Long>> timer(IceMove move) {
		// Each move keeps its own ready-at time, so using one does not delay the others.
		return switch (move) {
			case CALM -> ModAttachments.FROST_READY;
			case FALL -> ModAttachments.ICEFALL_READY;
			case MAXIMUM -> ModAttachments.MAX_FROST_READY;
		};
	}

	public static int cooldown(ServerPlayer player, Technique technique) {
		long ready = player.getData(timer(IceMove.of(technique)));
		// Ticks left, floored at 0 so a past ready time reads as ready.
		return Math.clamp(ready - player.level().getGameTime(), 0, Integer.MAX_VALUE);
	}

	public static boolean casting(ServerPlayer player) {
		return CASTS.containsKey(player.getUUID());
	}

	private static boolean hands(ServerPlayer player) {
		return player.getMainHandItem().isEmpty() && !ArmInjury.missing(player, player.getMainArm())
				&& !player.isUsingItem();
	}

	private static boolean user(ServerPlayer player, IceMove move) {
		// Uraume players may use every move; other players only moves they have copied.
		return player.isAlive() && !player.isRemoved() && !player.isSpectator() && !player.hasDisconnected()
				&& (AbilityManager.isUraume(player) || YutaCopy.has(player, move.technique));
	}

	/** An invalid or unlearned move aborts before it consumes CE or touches any timer. */
	public static void cast(ServerPlayer player, Technique technique) {
		IceMove move = IceMove.of(technique);
		if (move == null || !user(player, move)) return;
		if (!Progression.require(player, technique)
				|| !DomainManager.allowAction(player, true, technique)) return;
		if (!hands(player)) {
			player.sendOverlayMessage(Component.translatable("message.valmetra.uraume.hand"));
			return;
		}
		int cooldown = cooldown(player, technique);
		if (cooldown > 0) {
			// Rounded up to whole seconds: 21 ticks shows 2, 20 shows 1.
			player.sendOverlayMessage(Component.translatable("message.valmetra.uraume.cooldown", (cooldown + 19) / 20));
			return;
		}
		if (!CursedEnergy.hasEnough(player, move.cost, technique)) {
			// When energy is short the cost is passed to tryConsume, its result ignored, and no
			// windup starts.
			CursedEnergy.tryConsume(player, move.cost, technique);
			return;
		}
		CombatBlock.release(player);
		ServerLevel level = player.level();
		// Energy is only checked here; release() charges it when the windup ends.
		CASTS.put(player.getUUID(), new Cast(player, level, move, level.getGameTime() + move.windup));
		// Stage 0 passes the look direction, not a point, as the end vector.
		visual(level, move, 0, player, player.getEyePosition(), player.getLookAngle());
		sound(level, player.position(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5F,
				move == IceMove.MAXIMUM ? 0.7F : 1.25F);
	}

	private static void release(Cast cast) {
		ServerPlayer player = cast.owner;
		IceMove move = cast.move;
		if (!DomainManager.allowAction(player, true, move.technique)
				|| !CursedEnergy.tryConsume(player, move.cost, move.technique)) return;
		ServerLevel level = cast.level;
		Vec3 direction = player.getLookAngle().normalize();
		Vec3 eye = player.getEyePosition();
		// The wave starts at the move's origin unless a block lies between the eye and that point.
		BlockHitResult torsoClip = level.clip(new ClipContext(eye, move.origin(player, 1.0F), ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, player));
		Vec3 start = torsoClip.getType() == HitResult.Type.MISS ? torsoClip.getLocation() : eye;
		// The wave's reach is cut at the first solid block along the look direction.
		Vec3 solidEnd = level.clip(new ClipContext(start, start.add(direction.scale(move.range)),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getLocation();
		double solidLength = start.distanceTo(solidEnd);
		double length = solidLength;
		if (DomainBarriers.blocksTeleport(player, level, player.position().add(direction.scale(length)))) {
			// Binary-search the first impassable translated position.
			double lower = 0.0;
			double upper = length;
			// Twelve halvings narrow the interval to 1/4096 of the length, e.g. about 0.005 blocks
			// for a 20-block wave; the probe positions are offsets from the player's feet, not
			// from the wave start.
			for (int i = 0; i < 12; i++) {
				double test = (lower + upper) * 0.5;
				if (DomainBarriers.blocksTeleport(player, level, player.position().add(direction.scale(test)))) {
					upper = test;
				} else {
					lower = test;
				}
			}
			length = lower;
			solidEnd = start.add(direction.scale(length));
		}
		WAVES.add(new Wave(cast, start, direction, length));
		// The cooldown begins at release, not when the windup starts.
		player.setData(timer(move), level.getGameTime() + move.cooldown);
		TechniqueActivity.pulse(player, move.technique);
		TechniqueCooldowns.sync(player);
		player.swing(InteractionHand.MAIN_HAND, true);
		visual(level, move, 1, player, start, solidEnd);
		sound(level, start, move == IceMove.FALL ? SoundEvents.GLASS_BREAK : SoundEvents.POWDER_SNOW_FALL,
				0.85F, move == IceMove.MAXIMUM ? 0.62F : 0.95F);
	}

	private static boolean advance(Wave wave) {
		Cast cast = wave.cast;
		ServerPlayer player = cast.owner;
		IceMove move = cast.move;
		ServerLevel level = cast.level;
		// The wave is dropped once its user can no longer use the move or has left the level.
		if (!user(player, move) || player.level() != level) return true;

		// Ticks since the scheduled release; tick 0 covers [0, speed). With speed 2 and length 9,
		// segments end at 2, 4, 6, 8, then 9, and the wave finishes on tick 4.
		long tick = level.getGameTime() - cast.release;
		double segmentStart = Math.min(wave.length, tick * move.speed);
		double segmentEnd = Math.min(wave.length, (tick + 1L) * move.speed);
		Vec3 startPoint = wave.start.add(wave.direction.scale(segmentStart));
		Vec3 endPoint = wave.start.add(wave.direction.scale(segmentEnd));
		// The query box is widened by the width at the segment's far end, matching the distance
		// test below.
		AABB sweep = new AABB(startPoint, endPoint).inflate(move.width(segmentEnd));
		for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, sweep, e -> JogoAbilities.enemy(player, e))) {
			if (wave.struck.contains(victim.getUUID())) continue;
			AABB body = victim.getBoundingBox();
			Vec3 center = body.getCenter();
			// Closest point of the victim's box to the wave's axis within this tick's segment.
			double along = center.subtract(wave.start).dot(wave.direction);
			// Projecting the body centre onto the axis and clamping to this tick's segment picks
			// the axis point to measure from.
			Vec3 axis = wave.start.add(wave.direction.scale(Math.clamp(along, segmentStart, segmentEnd)));
			Vec3 nearest = new Vec3(Math.clamp(axis.x, body.minX, body.maxX),
					Math.clamp(axis.y, body.minY, body.maxY), Math.clamp(axis.z, body.minZ, body.maxZ));
			double nearestAlong = nearest.subtract(wave.start).dot(wave.direction);
			// Small tolerances keep bodies straddling either end of the wave.
			if (nearestAlong < -0.01 || nearestAlong > wave.length + 0.01) continue;
			if (nearest.distanceToSqr(axis) > move.width(segmentEnd) * move.width(segmentEnd)) continue;
			// Walls between the wave start and the nearest body point shield the victim.
			if (level.clip(new ClipContext(wave.start, nearest, ClipContext.Block.COLLIDER,
					ClipContext.Fluid.NONE, player)).getType() != HitResult.Type.MISS) continue;
			if (DomainBarriers.blocksTeleport(player, level, victim.position())) continue;
			// Recorded before damage, so a victim whose hurt call fails is not retried by this
			// wave.
			wave.struck.add(victim.getUUID());
			if (victim.hurtServer(level, TechniqueDamageSources.technique(player, player),
					Progression.damage(player, move.technique, move.damage)) && victim.isAlive()) {
				encase(player, victim, move);
				if (victim instanceof ServerPlayer target) YutaCopy.observe(target, move.technique);
			}
		}
		return segmentEnd >= wave.length;
	}

	/** Freezes the victim in place with the move's Icebound effect. */
	public static void encase(ServerPlayer player, LivingEntity victim, IceMove move) {
		// Lasts move.frozen ticks at amplifier 0, non-ambient, without particles, with an icon.
		victim.addEffect(new MobEffectInstance(ModEffects.ICEBOUND, move.frozen, 0, false, false, true), player);
		// Keep downward momentum; stop horizontal and upward motion.
		Vec3 motion = victim.getDeltaMovement();
		victim.setDeltaMovement(0.0, Math.min(0.0, motion.y), 0.0);
		victim.hurtMarked = true;
		// Mobs also drop their current path so they do not resume walking.
		if (victim instanceof Mob mob) mob.getNavigation().stop();
		visual((ServerLevel) victim.level(), move, 2, victim, victim.position(), victim.position());
		sound((ServerLevel) victim.level(), victim.position(), SoundEvents.GLASS_BREAK, 0.45F,
				0.85F + victim.getRandom().nextFloat() * 0.25F);
	}

	public static void visual(ServerLevel level, IceMove move, int stage, Entity actor, Vec3 start, Vec3 end) {
		IceEffectPayload payload = new IceEffectPayload(move.technique.id, stage, actor.getId(), start, end);
		for (ServerPlayer candidate : level.players()) {
			// Only the distance to the start point decides who receives the packet.
			if (candidate.distanceToSqr(start) < 96.0 * 96.0) PacketDistributor.sendToPlayer(candidate, payload);
		}
	}

	private static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
		// A null player argument plays the sound to everyone nearby, the caster included.
		level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		for (Cast cast : List.copyOf(CASTS.values())) {
			ServerPlayer player = cast.owner;
			// Any of these conditions cancels the windup with stage 3 and no energy or cooldown
			// cost.
			if (!user(player, cast.move) || player.level() != cast.level || !hands(player)
					|| DomainManager.stunned(player) || DomainManager.burnout(player) > 0
					|| Knockout.active(player) || DomainAmplification.active(player)
					|| PrisonManager.suppressed(player)) {
				CASTS.remove(player.getUUID());
				visual(cast.level, cast.move, 3, player, player.position(), player.position());
				continue;
			}
			// Due casts are released before waves advance, so a new wave moves on the same tick it
			// is created.
			if (cast.level.getGameTime() >= cast.release) {
				CASTS.remove(player.getUUID());
				release(cast);
			}
		}
		// advance returns true once the wave reached its full length or its owner became invalid,
		// and removeIf then drops it.
		WAVES.removeIf(IceFormation::advance);
	}

	@SubscribeEvent
	public static void stop(ServerStoppedEvent event) {
		CASTS.clear();
		WAVES.clear();
	}

	private IceFormation() {
	}
}
