/*
 * Gives pets a 20% boost to max health and attack damage while they stand inside the domain, and
 * removes it when they leave. The health fraction stays the same across the change. The multiplier
 * method lets other code divide the boost out.
 */
package com.valmetra.megumi;

import com.valmetra.ValmeTra;
import com.valmetra.entity.UnlimitedVoidEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Health and damage boost for pets inside the Chimera Shadow Garden. */
public final class ShadowGarden {
    public static final float MULTIPLIER = 1.20f;
    /**
     * The 0.20 ADD_MULTIPLIED_TOTAL factor multiplies the total by 1.2, which matches MULTIPLIER.
     */
    private static final AttributeModifier BOOST = new AttributeModifier(
            ValmeTra.id("chimera_shadow_garden"), 0.20, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

    public static double floor(UnlimitedVoidEntity domain) {
        return domain.getY() + 0.012;
    }

    /**
     * Only MAX_HEALTH is checked, since both attributes get the modifier together.
     */
    public static boolean boosted(LivingEntity pet) { return pet.getAttribute(Attributes.MAX_HEALTH).hasModifier(BOOST.id()); }

    public static float multiplier(LivingEntity pet) { return boosted(pet) ? MULTIPLIER : 1.0f; }

    public static void update(UnlimitedVoidEntity domain, LivingEntity pet) {
        if (!pet.isAlive()) return;
        boolean inside = domain != null && pet.level() == domain.level()
                && domain.contains(pet.getBoundingBox().getCenter());
        // The method returns early when the state already matches, so calling it every tick does
        // not keep resetting health.
        if (inside == boosted(pet)) return;
        // The fraction is taken before the max changes. For example, 10/20 = 0.5, and after the
        // boost to 24 max the pet is set to 12.
        float fraction = pet.getHealth() / pet.getMaxHealth();
        AttributeInstance health = pet.getAttribute(Attributes.MAX_HEALTH);
        AttributeInstance damage = pet.getAttribute(Attributes.ATTACK_DAMAGE);
        if (inside) {
            health.addOrUpdateTransientModifier(BOOST);
            if (damage != null) damage.addOrUpdateTransientModifier(BOOST);
        } else {
            health.removeModifier(BOOST.id());
            if (damage != null) damage.removeModifier(BOOST.id());
        }
        pet.setHealth(pet.getMaxHealth() * fraction);
    }

    private ShadowGarden() {}
}
