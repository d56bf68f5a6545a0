/*
 * Stops a Mahoraga's owner from hurting it, and turns fights involving a wheel-wearing owner into
 * remembered threats that the summoned Mahoraga is told to defend against. Owner hits on the pet
 * are cancelled at highest priority, while command runs at lowest priority and skips cancelled
 * attacks, so those never reach remember. remember drops the owner themself, dead or spectating
 * entities, allies, players the owner cannot harm or who are in creative, and the owner's own pets
 * before recording the threat on the worn wheel.
 */
package com.valmetra.ability;

import com.valmetra.entity.MahoragaEntity;
import com.valmetra.item.SorcererEquipment;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

@EventBusSubscriber(modid = "valmetra")
public final class MahoragaDefense {
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void friendlyDamage(LivingIncomingDamageEvent event) {
        // Any damage whose causing entity carries the owner's UUID is cancelled, projectiles
        // included.
        if (event.getEntity() instanceof MahoragaEntity pet
                && event.getSource().getEntity() != null
                && event.getSource().getEntity().getUUID().equals(pet.ownerUuid()))
            event.setCanceled(true);
    }

    /**
     * Cancels the owner's swing itself before command at lowest priority can see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void friendlyMelee(AttackEntityEvent event) {
        if (event.getTarget() instanceof MahoragaEntity pet
                && event.getEntity().getUUID().equals(pet.ownerUuid()))
            event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void command(AttackEntityEvent event) {
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer owner
                && event.getTarget() instanceof LivingEntity enemy)
            remember(owner, enemy);
    }

    /**
     * attacker is whichever other entity is involved: the one the owner hit, or the one that hurt
     * the owner.
     */
    private static void remember(ServerPlayer owner, LivingEntity attacker) {
        if (!AbilityManager.hasPower(owner) || !SorcererEquipment.wheel(owner)
                || attacker == owner || !attacker.isAlive() || attacker.isSpectator()
                || owner.isAlliedTo(attacker)) return;
        if (attacker instanceof Player p && (!owner.canHarmPlayer(p) || p.isCreative())) return;
        if (attacker instanceof TamableAnimal pet && pet.isOwnedBy(owner)) return;
        if (attacker instanceof MahoragaEntity pet && owner.getUUID().equals(pet.ownerUuid())) return;
        WheelMemory.rememberThreat(owner.getItemBySlot(EquipmentSlot.HEAD),
                owner.getUUID(), attacker.getUUID());
        // The threat is recorded even with no pet summoned; only defendOwner needs one.
        var pet = MahoragaSummoning.pet(owner);
        if (pet != null) pet.defendOwner(attacker);
    }

    /**
     * Runs in both directions once damage lands: an owner who dealt damage remembers the victim,
     * and an owner who was hurt remembers the causing entity.
     */
    @SubscribeEvent
    public static void hurt(LivingDamageEvent.Post event) {
        if (event.getInflictedDamage() > 0f && event.getSource().getEntity() instanceof ServerPlayer owner)
            remember(owner, event.getEntity());
        if (event.getInflictedDamage() > 0f && event.getEntity() instanceof ServerPlayer owner
                && event.getSource().getEntity() instanceof LivingEntity attacker)
            remember(owner, attacker);
    }

    private MahoragaDefense() {}
}
