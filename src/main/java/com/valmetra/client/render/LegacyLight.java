package com.valmetra.client.render;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

/**
 * Helpers for packed light coordinates, delegating to {@link LightTexture} and
 * {@link LevelRenderer}.
 */
public final class LegacyLight {

    /** Full-bright light coords (block 15, sky 15): self-lit effect geometry. */
    public static final int FULL_BRIGHT = 15728880;

    /**
     * Block and sky levels are 0 to 15 each. pack(15, 15) gives FULL_BRIGHT, 15728880.
     */
    public static int pack(final int block, final int sky) {
        return LightTexture.m_109885_(block, sky);
    }

    public static int block(final int packedLight) {
        return LightTexture.m_109883_(packedLight);
    }

    public static int sky(final int packedLight) {
        return LightTexture.m_109894_(packedLight);
    }

    /** Packed light at {@code pos} as the level renderer computes it. */
    public static int getLightCoords(final BlockAndTintGetter level, final BlockPos pos) {
        return LevelRenderer.m_109541_(level, pos);
    }

    /** Component-wise brightest of two packed light coords. */
    public static int max(final int a, final int b) {
        // Each channel is taken separately, so the result can match neither input. Block 12, sky 3
        // and block 5, sky 10 give block 12, sky 10.
        return LegacyLight.pack(
                Math.max(LegacyLight.block(a), LegacyLight.block(b)),
                Math.max(LegacyLight.sky(a), LegacyLight.sky(b)));
    }
}
