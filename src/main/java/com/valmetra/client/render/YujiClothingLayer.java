/*
 * Draws extra garment geometry over the player model's body and legs when a packed style integer
 * in the render state selects it. Each garment piece is baked once, at construction, into its own
 * ModelPart. On each frame, submit reads the style value and, for every two-bit field set to 3,
 * calls draw. draw moves the pose to the parent model's root and then to the limb before queueing
 * the piece with a fixed ARGB tint. Coat pieces attach to the body, while trouser and shoe pieces
 * are drawn once per leg from the same shared parts.
 */
package com.valmetra.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Clothing pieces for Yuji, drawn on top of the player model's body and legs.
 * Each piece is baked on its own from a 128×128 texture layout and tinted per draw.
 */
public final class YujiClothingLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    /**
     * Inflated by 0.56 on every face so the coat box sits outside the body cubes it covers.
     */
    private final ModelPart coat = bake(box(8, 12, -4f, -0.1f, -2f, 8f, 12.5f, 4f, 0.56f));
    /** Hood back, side flaps and collar front. */
    private final ModelPart hood = bake(
            box(76, 8, -4.65f, -1.7f, 1.9f, 9.3f, 3.2f, 2.1f, 0f)
                    .texOffs(76, 12).addBox(-4.7f, -1.9f, -2.1f, 1.35f, 3.4f, 4.9f)
                    .texOffs(76, 12).addBox(3.35f, -1.9f, -2.1f, 1.35f, 3.4f, 4.9f)
                    .texOffs(76, 10).addBox(-3.7f, -1.3f, -2.85f, 7.4f, 2.15f, 0.85f));
    private final ModelPart hoodLining =
            bake(box(76, 8, -3.3f, -1.6f, 2.25f, 6.6f, 1.4f, 1.9f, 0f));
    private final ModelPart buttons = bake(
            box(76, 8, 2.65f, 2.0f, -2.72f, 0.65f, 0.65f, 0.24f, 0f)
                    .texOffs(76, 8).addBox(2.65f, 5.1f, -2.72f, 0.55f, 0.55f, 0.24f));
    private final ModelPart trousers =
            bake(box(12, 24, -2.0f, -0.2f, -2.0f, 4f, 12.2f, 4f, 0.49f));
    private final ModelPart seams = bake(box(8, 12, -1.5f, 2.0f, -2.62f, 0.2f, 8f, 0.13f, 0f));
    private final ModelPart shoe = bake(
            box(76, 8, -2.25f, 8.65f, -2.5f, 4.5f, 3.45f, 5.2f, 0.16f)
                    .texOffs(76, 8).addBox(-2.25f, 10.4f, -3.25f, 4.5f, 1.6f, 1f));
    /** Thin sole under the shoe. */
    private final ModelPart sole = bake(box(76, 76, -2.5f, 12.0f, -3.4f, 5f, 0.55f, 6.35f, 0f));
    /** Three lace strips across the shoe front. */
    private final ModelPart laces;

    /**
     * Starts a fresh builder at texture offset (u, v) with one box inflated by inflate; callers
     * can chain more texOffs/addBox calls, and those chained boxes carry no deformation.
     */
    private static CubeListBuilder box(int u, int v, float x, float y, float z,
                                       float w, float h, float d, float inflate) {
        return CubeListBuilder.create().texOffs(u, v)
                .addBox(x, y, z, w, h, d, new CubeDeformation(inflate));
    }

    /**
     * Wraps the cubes in a single child "piece" with a zero pose under a new root, bakes against a
     * 128×128 texture and returns only that child, so a piece's position comes entirely from the
     * attach node used in draw.
     */
    private static ModelPart bake(CubeListBuilder cubes) {
        MeshDefinition mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild("piece", cubes, PartPose.ZERO);
        return LayerDefinition.create(mesh, 128, 128).bakeRoot().getChild("piece");
    }

    public YujiClothingLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
        var laceBuilder = CubeListBuilder.create();
        // The three strips start at y 9.25, 9.90 and 10.55, each 0.17 tall, so they stack down the
        // shoe front with gaps between them.
        for (int i = 0; i < 3; ++i) {
            laceBuilder.texOffs(76, 8).addBox(-1.15f, 9.25f + 0.65f * i, -2.9f, 2.3f, 0.17f, 0.15f);
        }
        laces = bake(laceBuilder);
    }

    private void draw(PoseStack pose, SubmitNodeCollector queue, ModelPart attachNode,
                      ModelPart piece, int tint, int light) {
        // The push/pop pair keeps the root and limb transforms from leaking into later draws; root
        // must be applied before the limb because limb poses are relative to the model root.
        pose.pushPose();
        getParentModel().root().translateAndRotate(pose);
        attachNode.translateAndRotate(pose);
        GojoLayers.submit(queue, pose, RenderTypes.entityCutout(ClothingSleeves.FABRIC), 1, (entry, consumer) -> {
            // The captured pose entry is copied into a fresh PoseStack because ModelPart.render
            // takes a stack rather than a single entry.
            PoseStack helper = new PoseStack();
            helper.last().set(entry);
            piece.render(helper, consumer, light, OverlayTexture.NO_OVERLAY, tint);
        });
        pose.popPose();
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector queue, int light,
                       AvatarRenderState state, float yaw, float pitch) {
        // Invisible avatars get no clothing at all.
        if (state.isInvisible) return;
        // A missing style value falls back to 0, so no piece is drawn.
        int style = state.getRenderDataOrDefault(SorcererClothingLayer.STYLE, 0);
        PlayerModel model = getParentModel();
        // bits 0-1: coat
        if ((style & 3) == 3) {
            draw(pose, queue, model.body, coat, 0xFFFFFFFF, light);
            draw(pose, queue, model.body, hood, 0xFFD73742, light);
            draw(pose, queue, model.body, hoodLining, 0xFF6B1926, light);
            draw(pose, queue, model.body, buttons, 0xFFD6AC53, light);
        }
        // Both legs reuse the same baked parts; each leg's own transform in draw places them.
        for (ModelPart leg : new ModelPart[] { model.leftLeg, model.rightLeg }) {
            // bits 2-3: trousers
            int bottoms = (style >> 2) & 3;
            if (bottoms == 3) {
                draw(pose, queue, leg, trousers, 0xFFFFFFFF, light);
                draw(pose, queue, leg, seams, 0xFF9095AE, light);
            }
            // bits 4-5: footwear
            int foot = (style >> 4) & 3;
            if (foot == 3) {
                draw(pose, queue, leg, shoe, 0xFFD73742, light);
                draw(pose, queue, leg, sole, 0xFFFFFFFF, light);
                draw(pose, queue, leg, laces, 0xFFE7DACC, light);
            }
        }
    }
}
