/*
 * Draws wound overlays on a player by rendering translucent, slightly inflated copies of the six
 * body parts, textured on the standard 64×64 skin layout. Two shell sets, one with wide arms and
 * one with slim arms, are baked once when the class loads. submit reads two render-data levels and
 * turns them into an alpha for each texture. For every visible part it copies the parent model's
 * root and part transforms onto the matching shell, then submits up to five overlay draws through
 * draw. Shell order must match the parents array built in submit.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.client.ClientPlayerWounds;
import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;

/** Overlays wound textures over the player's skin. */
public final class PlayerWoundsLayer
        extends RenderLayer<AvatarRenderState, PlayerModel> {
    public static final Identifier BRUISES = ValmeTra.id(
            "textures/entity/wounds/bruises.png");
    public static final Identifier BLOOD = ValmeTra.id(
            "textures/entity/wounds/blood.png");
    /**
     * Index i is drawn with minorAlpha[i], so this array must stay in step with the three staged
     * alphas in submit.
     */
    public static final Identifier[] MINOR = {
            ValmeTra.id("textures/entity/wounds/bruises_minor_1.png"),
            ValmeTra.id("textures/entity/wounds/bruises_minor_2.png"),
            ValmeTra.id("textures/entity/wounds/bruises_minor_3.png")
    };

    private static final ModelPart[] WIDE = shells(false);
    private static final ModelPart[] SLIM = shells(true);

    public PlayerWoundsLayer(
            RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    /** Six inflated limb shells sharing the parent model's 64×64 UV space. */
    private static ModelPart[] shells(boolean slimArms) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Growing each cube by 0.006 puts the shell just outside the skin's faces, so the overlay
        // is not coplanar with them.
        CubeDeformation inflate = new CubeDeformation(0.006F);
        // Slim arms are one pixel narrower, and the right arm's box also starts one pixel further
        // in so it stays against the body.
        int armWidth = slimArms ? 3 : 4;
        root.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, inflate),
                PartPose.ZERO);
        root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(16, 16).addBox(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, inflate),
                PartPose.ZERO);
        root.addOrReplaceChild("right_arm", CubeListBuilder.create()
                .texOffs(40, 16).addBox(slimArms ? -2.0F : -3.0F, -2.0F, -2.0F,
                        armWidth, 12.0F, 4.0F, inflate), PartPose.ZERO);
        root.addOrReplaceChild("left_arm", CubeListBuilder.create()
                .texOffs(32, 48).addBox(-1.0F, -2.0F, -2.0F, armWidth, 12.0F,
                        4.0F, inflate), PartPose.ZERO);
        root.addOrReplaceChild("right_leg", CubeListBuilder.create()
                .texOffs(0, 16).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, inflate),
                PartPose.ZERO);
        root.addOrReplaceChild("left_leg", CubeListBuilder.create()
                .texOffs(16, 48).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, inflate),
                PartPose.ZERO);
        // Every child uses PartPose.ZERO, so all positioning comes from the parent part's
        // transform applied in submit.
        ModelPart baked = LayerDefinition.create(mesh, 64, 64).bakeRoot();
        return new ModelPart[] {
                baked.getChild("head"), baked.getChild("body"),
                baked.getChild("right_arm"), baked.getChild("left_arm"),
                baked.getChild("right_leg"), baked.getChild("left_leg")
        };
    }

    /**
     * Clamps x to 0..1 and then applies 3x² − 2x³: 0 gives 0, 0.5 gives 0.5 and 1 gives 1, with
     * flat slopes at both ends.
     */
    private static float smooth(float x) {
        x = Math.clamp(x, 0.0F, 1.0F);
        return x * x * (3.0F - 2.0F * x);
    }

    @Override
    public void submit(
            PoseStack matrices,
            SubmitNodeCollector queue,
            int packedLight,
            AvatarRenderState state,
            float yawDegrees,
            float headPitchDegrees
    ) {
        if (state.isInvisible) {
            return;
        }
        // Both levels default to 0 when missing, and two zero levels return at the next check.
        float wound = state.getRenderDataOrDefault(
                ClientPlayerWounds.LEVEL, 0.0F);
        float minor = state.getRenderDataOrDefault(
                ClientPlayerWounds.MINOR, 0.0F);
        if (wound < 0.01F && minor < 0.01F) {
            return;
        }
        // Bruises reach full strength at a wound of about 0.56, while blood starts at 0.30 and is
        // full at 0.85. Example: a wound of 0.5 gives bruises 0.97 and blood 0.30.
        float bruises = smooth(wound * 1.8F);
        float blood = smooth((wound - 0.30F) / 0.55F);
        // The three minor textures fade in one after another, each over a third of the minor
        // range: minor 0.5 gives alphas 1, 0.65 and 0.
        float[] minorAlpha = {
                smooth(minor * 3.2F),
                smooth(minor * 3.2F - 1.0F),
                smooth(minor * 3.2F - 2.0F)
        };
        PlayerModel model = getParentModel();
        // Slim-skinned players get the narrow-armed shells so the overlay matches their arm width.
        ModelPart[] shells =
                state.skin.model() == PlayerModelType.SLIM ? SLIM : WIDE;
        ModelPart[] parents = {
                model.head, model.body, model.rightArm, model.leftArm,
                model.rightLeg, model.leftLeg
        };
        for (int i = 0; i < shells.length; i++) {
            // Hidden or skipped parts get no overlay.
            if (!parents[i].visible || parents[i].skipDraw) {
                continue;
            }
            matrices.pushPose();
            // Applying the root transform and then the part transform puts the shell exactly where
            // the posed part is. The push and pop keep these transforms from leaking into the next
            // part.
            model.root().translateAndRotate(matrices);
            parents[i].translateAndRotate(matrices);
            ModelPart shell = shells[i];
            // Lighter overlays are submitted first so heavier wounds draw over them.
            for (int index = 0; index < minorAlpha.length; index++) {
                if (minorAlpha[index] > 0.01F) {
                    draw(matrices, queue, shell, MINOR[index], packedLight,
                            minorAlpha[index] * 0.92F);
                }
            }
            if (bruises > 0.01F) {
                draw(matrices, queue, shell, BRUISES, packedLight, bruises);
            }
            // Blood can be switched off in the client config; bruises and minor marks cannot.
            if (ClientConfig.bloodEffects() && blood > 0.01F) {
                draw(matrices, queue, shell, BLOOD, packedLight, blood);
            }
            matrices.popPose();
        }
    }

    private static void draw(
            PoseStack matrices,
            SubmitNodeCollector queue,
            ModelPart shell,
            Identifier texture,
            int light,
            float alpha
    ) {
        // Alpha goes into the top byte with white RGB, so the texture's own colours are kept:
        // alpha 1 gives 0xFFFFFFFF and alpha 0.5 gives an alpha byte of 128.
        int color = Math.round(alpha * 255.0F) << 24 | 0x00FFFFFF;
        queue.order(1).submitCustomGeometry(matrices,
                RenderTypes.entityTranslucent(texture), (pose, buffer) -> {
                    // ModelPart.render takes a PoseStack, so the callback's pose is copied into a
                    // fresh stack for it.
                    PoseStack bounded = new PoseStack();
                    bounded.last().set(pose);
                    shell.render(bounded, buffer, light,
                            OverlayTexture.NO_OVERLAY, color);
                });
    }
}
