/*
 * Exposes LivingEntityRenderer's scale method as gojo$scale, so code can call it on a renderer
 * cast to this interface.
 */
package com.valmetra.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LivingEntityRenderer.class)
public interface LivingScaleAccessor {
    @Invoker("scale")
    void gojo$scale(LivingEntity entity, PoseStack poses, float scale);
}
