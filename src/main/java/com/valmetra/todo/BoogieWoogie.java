/*
 * Runs a two-step position swap between a player and the living entity they aim at. start() checks
 * the caster's body, cooldown, aim, free space at both destinations and energy, then stores a Cast
 * keyed by the caster's UUID with a clap tick CAST_TICKS ahead. Each server tick, tick() sends due
 * or broken casts to finish(), which re-checks everything, charges energy, swaps the two positions
 * and sets the cooldown. logout, stop and cancel drop pending casts with no effect packet. Clients
 * learn of each stage through BoogieEffectPayload packets sent to players within 96 blocks.
 */
package com.valmetra.todo;

import com.valmetra.ability.AbilityManager;
import com.valmetra.ability.ArmInjury;
import com.valmetra.ability.CombatBlock;
import com.valmetra.ability.Knockout;
import com.valmetra.ability.TechniqueActivity;
import com.valmetra.ability.TechniqueCooldowns;
import com.valmetra.ability.WorldSlash;
import com.valmetra.domain.DomainBarriers;
import com.valmetra.domain.DomainManager;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.network.BoogieEffectPayload;
import com.valmetra.power.ModAttachments;
import com.valmetra.prison.PrisonManager;
import com.valmetra.progression.Progression;
import com.valmetra.progression.Technique;
import com.valmetra.sound.ModSounds;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Todo's Boogie Woogie: after a short clap windup the caster and the aimed target swap positions.
 * Energy is only checked when the cast starts; the 40 CE are charged at the clap, once the target,
 * line of sight and free space have been checked again.
 */
@EventBusSubscriber(modid = "valmetra")
public final class BoogieWoogie {

	public static final double RANGE = 20.0;
	public static final float COST = 40.0F;
	/**
	 * In game ticks; 140 ticks is 7 seconds at 20 ticks per second, stored as an absolute ready-at
	 * game time.
	 */
	public static final int COOLDOWN = 140;
	/**
	 * Windup length in ticks between start() and the attempted swap.
	 */
	public static final int CAST_TICKS = 6;

	/**
	 * At most one pending cast per caster; a second start() while one is pending returns early
	 * through casting().
	 */
	private static final Map<UUID, Cast> CASTS = new HashMap<>();

	public static boolean casting(ServerPlayer player) {
		return CASTS.containsKey(player.getUUID());
	}

	public static int cooldown(ServerPlayer player) {
		// Ticks left until the ready-at time, floored at 0, so an unset or past time reads as
		// ready.
		return Math.clamp(player.getData(ModAttachments.BOOGIE_READY_AT) - player.level().getGameTime(), 0, Integer.MAX_VALUE);
	}

	/** Own-body constraints only; the target is checked separately. */
	private static boolean readyBody(ServerPlayer player) {
		// Both hands must be empty and no item in use, so the clap cannot overlap item actions.
		return AbilityManager.isTodo(player)
				&& player.isAlive() && !player.isSpectator() && !player.isPassenger() && !player.isVehicle()
				&& !player.isSleeping() && !ArmInjury.injured(player) && !Knockout.active(player)
				&& !WorldSlash.bisected(player) && player.getMainHandItem().isEmpty()
				&& player.getOffhandItem().isEmpty() && !player.isUsingItem();
	}

	private static boolean validTarget(ServerPlayer owner, LivingEntity candidate) {
		// The tiny epsilon keeps a target at exactly 20 blocks (400 squared) in range despite
		// rounding.
		return candidate != null && candidate != owner && candidate.isAlive() && !candidate.isRemoved()
				&& !candidate.isSpectator() && !candidate.isPassenger() && !candidate.isVehicle()
				&& candidate.level() == owner.level() && candidate.distanceToSqr(owner) <= RANGE * RANGE + 1.0E-7
				&& !(candidate instanceof ServerPlayer target && PrisonManager.suppressed(target));
	}

	/**
	 * Solid geometry truncates the ray, then the nearest living-body AABB intersection wins in ray
	 * order. A block therefore shadows every farther target.
	 */
	public static LivingEntity aimed(ServerPlayer player) {
		Vec3 eye = player.getEyePosition();
		Vec3 end = eye.add(player.getLookAngle().scale(RANGE));
		BlockHitResult wall = player.level().clip(
				new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		if (wall.getType() != HitResult.Type.MISS) end = wall.getLocation();
		LivingEntity best = null;
		// Starts just past the squared length of the clipped ray, so a body touching the ray's end
		// still counts.
		double bestDistance = eye.distanceToSqr(end) + 1.0E-7;
		// The broad query box is inflated by 1 so bodies near the ray, not only on it, are
		// examined.
		AABB probe = new AABB(eye, end).inflate(1.0);
		for (LivingEntity candidate : player.level().getEntitiesOfClass(LivingEntity.class, probe,
				e -> validTarget(player, e))) {
			AABB box = candidate.getBoundingBox().inflate(0.1);
			Optional<Vec3> hit = box.clip(eye, end);
			// A candidate whose slightly enlarged box holds the eye is kept with distance 0, so it
			// beats every other hit.
			if (hit.isEmpty() && !box.contains(eye)) continue;
			double distance = hit.isPresent() ? eye.distanceToSqr(hit.get()) : 0.0;
			if (distance < bestDistance) {
				best = candidate;
				bestDistance = distance;
			}
		}
		return best;
	}

	/** Starts the clap windup; energy is only checked here and charged when the swap happens. */
	public static void start(ServerPlayer player) {
		if (!readyBody(player) || casting(player) || !Progression.require(player, Technique.BOOGIE_WOOGIE)
				|| !DomainManager.allowAction(player, true, Technique.BOOGIE_WOOGIE)) return;
		if (cooldown(player) > 0) {
			// Cooldown shown in seconds with one decimal, e.g. 25 ticks gives "1.3".
			say(player, "cooldown", String.format(Locale.ROOT, "%.1f", cooldown(player) / 20.0F));
			return;
		}
		LivingEntity target = aimed(player);
		if (target == null) {
			say(player, "target");
			return;
		}
		// Both destinations are tested with each entity's own current size, since each must fit
		// where the other stands.
		if (!space(player, target.position()) || !space(target, player.position())) {
			say(player, "blocked");
			return;
		}
		// When energy is short, the cost is still passed to tryConsume and its result ignored; no
		// cast is stored.
		if (!CursedEnergy.hasEnough(player, COST)) {
			CursedEnergy.tryConsume(player, COST);
			return;
		}
		CombatBlock.disable(player);
		// The target reference is kept, so finish() swaps with wherever that entity is at clap
		// time.
		CASTS.put(player.getUUID(), new Cast(player, target, player.level().getGameTime() + CAST_TICKS));
		// Stage byte 0 is sent at the windup; finish() sends 2 on abort and 1 on a completed swap.
		broadcast(player, new BoogieEffectPayload(player.getId(), target.getId(), player.position(), target.position(),
				(byte) 0));
	}

	private static boolean space(LivingEntity entity, Vec3 at) {
		Level level = entity.level();
		AABB box = entity.getDimensions(entity.getPose()).makeBoundingBox(at);
		// Destination must be in a loaded chunk, inside the build height and world border, free of
		// block collisions and not behind a domain barrier.
		return level.hasChunkAt(BlockPos.containing(at)) && box.minY >= level.getMinY() && box.maxY < level.getMaxY()
				&& level.getWorldBorder().isWithinBounds(box) && level.getBlockCollisions(entity, box).iterator().hasNext()
				== false && !DomainBarriers.blocksTeleport(entity, level, at);
	}

	/** Line-of-sight recheck uses the same block collider test as initial aiming; entity boxes do not block. */
	private static boolean visible(ServerPlayer owner, LivingEntity target) {
		Vec3 eye = owner.getEyePosition();
		// Sight is traced to the target's box centre, so a partly hidden target fails if its
		// centre is covered.
		Vec3 end = target.getBoundingBox().getCenter();
		BlockHitResult wall = owner.level().clip(
				new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
		return wall.getType() == HitResult.Type.MISS;
	}

	/** Swaps the two positions and keeps each entity's own current velocity. */
	private static void finish(Cast cast) {
		ServerPlayer owner = cast.owner();
		LivingEntity target = cast.target();
		// Positions may have changed during the windup, so readiness, target, sight, domain state
		// and both destinations are re-checked before any energy is spent.
		if (!readyBody(owner) || !validTarget(owner, target) || !visible(owner, target)
				|| DomainManager.burnout(owner) > 0 || DomainManager.stunned(owner)
				|| DomainManager.casting(owner) || PrisonManager.suppressed(owner)
				|| !space(owner, target.position()) || !space(target, owner.position())) {
			broadcast(owner, new BoogieEffectPayload(owner.getId(), target.getId(), owner.position(), target.position(),
					(byte) 2));
			return;
		}
		if (!CursedEnergy.tryConsume(owner, COST)) {
			broadcast(owner, new BoogieEffectPayload(owner.getId(), target.getId(), owner.position(), target.position(),
					(byte) 2));
			return;
		}

		Vec3 ownerFrom = owner.position();
		Vec3 targetFrom = target.position();
		// Velocities are captured before teleporting so they can be restored after the move.
		Vec3 ownerVelocity = owner.getDeltaMovement();
		Vec3 targetVelocity = target.getDeltaMovement();
		owner.teleportTo(targetFrom.x, targetFrom.y, targetFrom.z);
		target.teleportTo(ownerFrom.x, ownerFrom.y, ownerFrom.z);
		// A drift beyond 0.01 blocks (1e-4 squared) on either side counts as a failed landing.
		if (owner.position().distanceToSqr(targetFrom) > 1.0E-4 || target.position().distanceToSqr(ownerFrom) > 1.0E-4) {
			// One of the teleports did not land where expected; move both back and refund.
			owner.teleportTo(ownerFrom.x, ownerFrom.y, ownerFrom.z);
			target.teleportTo(targetFrom.x, targetFrom.y, targetFrom.z);
			CursedEnergy.refund(owner, COST);
			return;
		}

		owner.setDeltaMovement(ownerVelocity);
		target.setDeltaMovement(targetVelocity);
		owner.resetFallDistance();
		target.resetFallDistance();
		// Marking both entities makes the restored velocities reach clients.
		target.hurtMarked = true;
		owner.hurtMarked = true;
		// The cooldown starts only after a successful swap; aborted or reverted swaps leave it
		// untouched.
		owner.setData(ModAttachments.BOOGIE_READY_AT, owner.level().getGameTime() + COOLDOWN);
		TechniqueActivity.pulse(owner, Technique.BOOGIE_WOOGIE);
		TechniqueCooldowns.sync(owner);
		// The clap plays where the caster lands and the swap sound where the caster left.
		owner.level().playSound(null, targetFrom.x, targetFrom.y + 1.0, targetFrom.z,
				ModSounds.BOOGIE_CLAP.get(), SoundSource.PLAYERS, 0.8F, 1.0F);
		owner.level().playSound(null, ownerFrom.x, ownerFrom.y + 1.0, ownerFrom.z,
				ModSounds.BOOGIE_SWAP.get(), SoundSource.PLAYERS, 0.55F, 1.06F);
		broadcast(owner, new BoogieEffectPayload(owner.getId(), target.getId(), ownerFrom, targetFrom,
				(byte) 1));
	}

	public static void cancel(ServerPlayer player) {
		// Removes silently; unlike an abort in finish(), no stage packet goes out.
		CASTS.remove(player.getUUID());
	}

	private static void say(ServerPlayer player, String key, Object... args) {
		player.sendOverlayMessage(Component.translatable("message.valmetra.boogie." + key, args));
	}

	private static void broadcast(ServerPlayer owner, BoogieEffectPayload payload) {
		for (ServerPlayer viewer : owner.level().players()) {
			// A viewer near either end of the swap (within 96 blocks) receives the packet.
			if (viewer.distanceToSqr(payload.from()) < 96.0 * 96.0
					|| viewer.distanceToSqr(payload.to()) < 96.0 * 96.0) {
				PacketDistributor.sendToPlayer(viewer, payload);
			}
		}
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		// Iterates a copy because entries are removed while looping.
		for (Cast cast : List.copyOf(CASTS.values())) {
			// A cast waits until its clap tick unless the owner has died or disconnected; a dead
			// owner still goes through finish(), where readyBody fails and the abort packet is
			// sent.
			if (!cast.owner().hasDisconnected() && cast.owner().isAlive()
					&& cast.owner().level().getGameTime() < cast.clapAt()) continue;
			CASTS.remove(cast.owner().getUUID());
			// Disconnected owners are dropped without any packet.
			if (!cast.owner().hasDisconnected()) finish(cast);
		}
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		CASTS.remove(event.getEntity().getUUID());
	}

	@SubscribeEvent
	public static void stop(ServerStoppedEvent event) {
		CASTS.clear();
	}

	private record Cast(ServerPlayer owner, LivingEntity target, long clapAt) {
	}

	private BoogieWoogie() {
	}
}
