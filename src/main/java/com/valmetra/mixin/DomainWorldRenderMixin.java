/*
 * While ClientDomain reports a camera domain, clouds, rain and snow, and the hit outline are
 * skipped, and any entity outside that domain is not drawn. Both injections cancel at method HEAD,
 * so the vanilla drawing never begins.
 */
package com.valmetra.mixin;

import com.valmetra.client.ClientDomain;
import com.valmetra.entity.UnlimitedVoidEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class DomainWorldRenderMixin {
    @Inject(method = {"renderClouds", "renderSnowAndRain", "renderHitOutline"}, at = @At("HEAD"), cancellable = true)
    private void gojo$hideExterior(CallbackInfo callback) {
        if (ClientDomain.cameraDomain() != null) callback.cancel();
    }

    @Inject(method = "renderEntity", at = @At("HEAD"), cancellable = true)
    private void gojo$filterEntity(Entity entity, double x, double y, double z, float partial,
                                   PoseStack poses, MultiBufferSource buffers, CallbackInfo callback) {
        UnlimitedVoidEntity domain = ClientDomain.cameraDomain();
        // The domain entity itself is always drawn; every other entity is kept only if contains
        // accepts the value m_20318_ gives for this frame's partial tick.
        if (domain != null && entity != domain && !domain.contains(entity.m_20318_(partial)))
            callback.cancel();
    }
}
