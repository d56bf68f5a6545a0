/*
 * Defines a harmful mob effect that adds one modifier, under a single shared identifier, to each
 * of movement speed, flying speed and jump strength.
 */
package com.valmetra.uraume;

import com.valmetra.ValmeTra;

import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Immobilizes affected entities by zeroing their movement, flying and jump attributes. */
public final class IceboundEffect extends MobEffect {
    public IceboundEffect() {
        super(MobEffectCategory.HARMFUL, 0xabddeb);
        Identifier id = ValmeTra.id("icebound");
        // ADD_MULTIPLIED_TOTAL multiplies the final value by 1 + amount, so -1.0 turns a speed of
        // 0.1 into 0.1 × 0 = 0 after every other modifier.
        addAttributeModifier(Attributes.MOVEMENT_SPEED, id, -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(Attributes.FLYING_SPEED, id, -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addAttributeModifier(Attributes.JUMP_STRENGTH, id, -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }
}
