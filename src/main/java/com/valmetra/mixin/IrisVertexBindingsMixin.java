package com.valmetra.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Arrays;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Pads a pipeline's vertex format bindings to sixteen slots; existing bindings are kept as they are.
 */
@Mixin(value = RenderPipeline.class, priority = 900)
public abstract class IrisVertexBindingsMixin {
    @WrapMethod(method = "getVertexFormatBindings")
    private VertexFormat[] gojo$completeBindings(Operation<VertexFormat[]> original) {
        VertexFormat[] bindings = original.call();
        // Shorter arrays are extended to 16 with null slots, for example length 3 keeps indices
        // 0–2. Arrays of 16 or more are returned unchanged.
        return bindings.length < 16 ? Arrays.copyOf(bindings, 16) : bindings;
    }
}
