/*
 * Creates the mod's mob effect registry under the "valmetra" namespace with two entries, VOID and
 * ICEBOUND. Their holders resolve only once EFFECTS has been registered with the mod event bus.
 */
package com.valmetra.domain;

import com.valmetra.uraume.IceboundEffect;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Mob effects registered by the mod. */
public final class ModEffects {
    public static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, "valmetra");

    public static final DeferredHolder<MobEffect, MobEffect> VOID = EFFECTS.register("void", VoidEffect::new);
    public static final DeferredHolder<MobEffect, MobEffect> ICEBOUND = EFFECTS.register("icebound", IceboundEffect::new);

    private ModEffects() {}
}
