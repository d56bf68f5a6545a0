/*
 * Renders the entity as one block in the style of a falling block. Extraction copies the block
 * state, its containing block position and, when in a client level, biome and lighting into the
 * moving-block state. Submission tumbles, scales and centres that block, then calls the base
 * entity submit.
 */
package com.valmetra.client.render;

import com.valmetra.entity.RikaBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.FallingBlockRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;

public final class RikaBlockRenderer extends EntityRenderer<RikaBlockEntity, FallingBlockRenderState> {
    public RikaBlockRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.4f;
    }

    @Override
    public FallingBlockRenderState createRenderState() {
        return new FallingBlockRenderState();
    }

    @Override
    public void extractRenderState(RikaBlockEntity entity, FallingBlockRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // Rounding down to the containing block gives the seed and the lookup position for biome
        // and light.
        BlockPos position = BlockPos.containing(entity.position());
        MovingBlockRenderState block = state.movingBlockRenderState;
        block.randomSeedPos = position;
        block.blockPos = position;
        block.blockState = entity.blockState();
        // Outside a ClientLevel the biome and lighting fields are left untouched.
        if (entity.level() instanceof ClientLevel level) {
            block.biome = level.getBiome(position);
            block.cardinalLighting = level.cardinalLighting();
            block.lightEngine = level.getLightEngine();
        }
    }

    @Override
    public void submit(FallingBlockRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        // Tumble that starts after 18 ticks. Derived from age, so it needs no
        // per-block client state.
        float spin = Math.max(0f, state.ageInTicks - 18f);
        pose.mulPose(Axis.XP.rotationDegrees(spin * 11f));
        pose.mulPose(Axis.YP.rotationDegrees(spin * 7f));
        pose.scale(0.8f, 0.8f, 0.8f);
        // Vertices are shifted first, so the unit block is centred on the origin before scaling to
        // 0.8 and tumbling.
        pose.translate(-0.5, -0.5, -0.5);
        collector.submitMovingBlock(pose, state.movingBlockRenderState, state.outlineColor);
        // Popping before the base submit keeps the tumble transform off whatever the base renderer
        // draws.
        pose.popPose();
        super.submit(state, pose, collector, camera);
    }
}
