// Stand-in for Blaze3D's DepthStencilState: plain, not the game.
package com.mojang.blaze3d.pipeline;
import com.mojang.blaze3d.platform.CompareOp;
public record DepthStencilState(CompareOp depthTest, boolean writeDepth) {
    public static final DepthStencilState DEFAULT = new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, true);
}
