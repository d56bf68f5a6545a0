/*
 * Builds and sends each observer a list of nearby living entities that the Six Eyes ability can
 * see, with each one's health, absorption, cursed energy and aura kind. A player tick handler
 * calls sync on one tick in five while SixEyes is active, and sync sends the snapshot to that
 * observer only. snapshot finds candidates in a box inflated by 40 around the observer, filters
 * them through visible, sorts them nearest first and keeps at most 4096. When the observer is
 * blindfolded or dead, the payload still goes out, with an empty list.
 */
package com.valmetra.ability;

import com.valmetra.energy.CursedAuraPalette;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.item.SorcererEquipment;
import com.valmetra.network.SixEyesTargetsPayload;
import com.valmetra.power.ModAttachments;

import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "valmetra")
public final class SixEyesPerception {
	/**
	 * The 1600 squared-distance limit is a sphere of radius 40, so candidates in the corners of
	 * snapshot's cubic search box are dropped here. The observer itself, armor stands, spectators,
	 * dead entities and entities in other levels are excluded.
	 */
	public static boolean visible(ServerPlayer observer, LivingEntity target) {
		return SixEyes.active(observer) && !SorcererEquipment.blindfold(observer) && observer.isAlive()
				&& target != observer && target.level() == observer.level() && target.isAlive()
				&& !target.isSpectator() && !(target instanceof ArmorStand)
				&& observer.distanceToSqr(target) <= 1600.0;
	}

	public static float energy(LivingEntity entity) {
		// Players report their cursed energy only when they have power and 0 otherwise; other
		// entities read the attachment, clamped at 0, or give 0 when it is absent.
		if (entity instanceof ServerPlayer player) return AbilityManager.hasPower(player) ? CursedEnergy.get(player) : 0;
		return entity.hasData(ModAttachments.CURSED_ENERGY)
				? Math.max(0, entity.getData(ModAttachments.CURSED_ENERGY)) : 0;
	}

	public static SixEyesTargetsPayload snapshot(ServerPlayer observer) {
		// The observer-side checks run before the entity query, so an inactive or blindfolded
		// observer skips the search and gets an empty list.
		List<SixEyesTargetsPayload.Target> targets = SixEyes.active(observer) && !SorcererEquipment.blindfold(observer)
				&& observer.isAlive()
				? observer.level().getEntitiesOfClass(LivingEntity.class,
						observer.getBoundingBox().inflate(40.0), target -> visible(observer, target)).stream()
						.sorted(Comparator.comparingDouble(observer::distanceToSqr))
						.limit(4096L)
						.map(target -> new SixEyesTargetsPayload.Target(
								target.getId(), target.getUUID(), target.getHealth(), target.getMaxHealth(),
								target.getAbsorptionAmount(), energy(target), auraKind(target)))
						.toList()
				: List.of();
		// The observer's dimension key is sent as a string with the targets, even when the list is
		// empty.
		return new SixEyesTargetsPayload(observer.level().dimension().toString(), targets);
	}

	public static void sync(ServerPlayer observer) {
		PacketDistributor.sendToPlayer(observer, snapshot(observer));
	}

	/** Players without power show as ordinary; everything else uses its own palette. */
	public static byte auraKind(LivingEntity target) {
		return target instanceof ServerPlayer player && !AbilityManager.hasPower(player)
				? CursedAuraPalette.ORDINARY.id()
				: CursedAuraPalette.of(target).id();
	}

	@SubscribeEvent
	public static void tick(PlayerTickEvent.Post event) {
		// Adding the entity id staggers the syncs across players. An observer with id 7 syncs only
		// when tickCount + 7 is a multiple of 5, so observers do not all send on the same tick.
		if (!(event.getEntity() instanceof ServerPlayer observer)
				|| !SixEyes.active(observer) || (observer.tickCount + observer.getId()) % 5 != 0) {
			return;
		}
		sync(observer);
	}

	private SixEyesPerception() {
	}
}
