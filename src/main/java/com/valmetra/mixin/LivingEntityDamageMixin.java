/*
 * Routes the health write inside actuallyHurt through LandedHit and, for hits LandedHit.piercing
 * flags, hides and preserves the victim's absorption. Each call pushes a frame of {amount,
 * piercing flag} at HEAD and pops it at RETURN. The three redirects read the top frame, so nested
 * actuallyHurt calls on one entity each see their own frame.
 */
package com.valmetra.mixin;

import com.valmetra.compat.LandedHit;

import java.util.ArrayDeque;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class LivingEntityDamageMixin {
    /**
     * push, pop and element() all work at the head, so element() always returns the innermost
     * active call's frame.
     */
    @Unique private final ArrayDeque<float[]> gojo$damageFrames = new ArrayDeque<>();

    @Inject(method = "actuallyHurt", at = @At("HEAD"))
    private void gojo$record(DamageSource source, float amount, CallbackInfo callback) {
        gojo$damageFrames.push(new float[]{amount,
                LandedHit.piercing((LivingEntity) (Object) this, source) ? 1F : 0F});
    }

    @Inject(method = "actuallyHurt", at = @At("RETURN"))
    private void gojo$finish(DamageSource source, float amount, CallbackInfo callback) {
        gojo$damageFrames.pop();
    }

    @Redirect(method = "actuallyHurt", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;setHealth(F)V"))
    private void gojo$landed(LivingEntity entity, float next, DamageSource source, float amount) {
        // Passes the amount recorded at entry rather than the amount parameter.
        LandedHit.apply(entity, next, source, gojo$damageFrames.element()[0]);
    }

    @Redirect(method = "actuallyHurt", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;getAbsorptionAmount()F"))
    private float gojo$absorption(LivingEntity entity, DamageSource source, float amount) {
        // On a piercing hit, absorption is reported as zero; otherwise the real value from m_6103_
        // is returned.
        return gojo$damageFrames.element()[1] != 0F ? 0F : entity.m_6103_();
    }

    @Redirect(method = "actuallyHurt", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;setAbsorptionAmount(F)V"))
    private void gojo$preserveAbsorption(LivingEntity entity, float value, DamageSource source, float amount) {
        // On a piercing hit, the absorption write is dropped, so the stored value stays as it was.
        if (gojo$damageFrames.element()[1] == 0F) entity.m_7911_(value);
    }
}
