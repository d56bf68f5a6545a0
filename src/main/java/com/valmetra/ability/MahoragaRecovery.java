package com.valmetra.ability;

import com.valmetra.entity.MahoragaEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * Damage to Mahoraga may sever a visual body part, chosen from the direction of the hit, which then regrows.
 */
@EventBusSubscriber(modid = "valmetra")
public final class MahoragaRecovery {
    private MahoragaRecovery() {
    }

    @SubscribeEvent
    public static void damage(LivingDamageEvent.Post event) {
        // Only the server side, a living settled Mahoraga and real health loss qualify.
        if (!(event.getEntity() instanceof MahoragaEntity pet) || pet.level().isClientSide() || !pet.isAlive()
                || pet.vanishing() || pet.emerging() || event.getHealthDamage() <= 0f) {
            return;
        }
        // Visual damage is marked even when no part is severed.
        pet.markVisualDamage();
        // No new wound while a part is still recovering.
        if (pet.recoveringVisualPart()) {
            return;
        }
        // Larger hits are more likely to sever a part.
        float breakingDamage = event.getHealthDamage();
        if (pet.getRandom().nextFloat() >= MahoragaRecoveryRules.woundChance(breakingDamage, pet.getMaxHealth())) {
            return;
        }
        Vec3 origin = event.getSource().getSourcePosition();
        // A direct living attacker's eye position replaces the source position.
        if (event.getSource().getDirectEntity() instanceof net.minecraft.world.entity.LivingEntity attacker) {
            origin = attacker.getEyePosition();
        }
        // Sever the part on the side and height the hit came from; without a source position pick a limb at random.
        int preferred;
        if (origin != null) {
            double heightAbove = origin.y - pet.getY();
            double facing = Math.toRadians(pet.yBodyRot);
            // The sign of the horizontal offset projected on (cos yaw, sin yaw) picks the side;
            // positive is taken as left.
            boolean leftHand = (origin.x - pet.getX()) * Math.cos(facing)
                    + (origin.z - pet.getZ()) * Math.sin(facing) > 0.0D;
            // The head is chosen only above 80% of body height and for hits of at least 30% of max
            // health.
            if (heightAbove > pet.getBbHeight() * 0.8D && breakingDamage >= pet.getMaxHealth() * 0.3F) {
                preferred = MahoragaRecoveryRules.HEAD;
            } else if (heightAbove < pet.getBbHeight() * 0.42D) {
                preferred = leftHand ? MahoragaRecoveryRules.LEFT_LEG : MahoragaRecoveryRules.RIGHT_LEG;
            } else {
                preferred = leftHand ? MahoragaRecoveryRules.LEFT_ARM : MahoragaRecoveryRules.RIGHT_ARM;
            }
        } else {
            // nextInt(4) covers only the arms and legs, never the head.
            preferred = pet.getRandom().nextInt(4);
        }
        // After an earlier limb wound, keep the side but switch between arms and legs. The head is exempt.
        int last = pet.lastVisualLimb();
        if (preferred != MahoragaRecoveryRules.HEAD && last >= 0) {
            // Low bit is the side; +2 selects the legs. Example: last left arm (0), preferred
            // right arm (1) → 1 + 2 = right leg (3).
            preferred = (preferred & 1) + (last < 2 ? 2 : 0);
        }
        pet.severVisualPart(preferred);
    }

    /**
     * A beam that burned into Mahoraga severs the part it touched: the contact point picks side and
     * height the way a hit's origin does, except that a beam reaches the head whatever its damage.
     */
    public static void beamContact(LivingEntity target, Vec3 point) {
        if (!(target instanceof MahoragaEntity pet) || pet.level().isClientSide() || !pet.isAlive()
                || pet.vanishing() || pet.emerging() || pet.recoveringVisualPart()) {
            return;
        }
        double heightAbove = point.y - pet.getY();
        double facing = Math.toRadians(pet.yBodyRot);
        boolean leftHand = (point.x - pet.getX()) * Math.cos(facing)
                + (point.z - pet.getZ()) * Math.sin(facing) > 0.0D;
        int part;
        if (heightAbove > pet.getBbHeight() * 0.8D) {
            part = MahoragaRecoveryRules.HEAD;
        } else if (heightAbove < pet.getBbHeight() * 0.42D) {
            part = leftHand ? MahoragaRecoveryRules.LEFT_LEG : MahoragaRecoveryRules.RIGHT_LEG;
        } else {
            part = leftHand ? MahoragaRecoveryRules.LEFT_ARM : MahoragaRecoveryRules.RIGHT_ARM;
        }
        pet.markVisualDamage();
        pet.severVisualPart(part);
    }
}
