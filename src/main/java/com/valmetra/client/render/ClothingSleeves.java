/*
 * Picks a sleeve style from the worn chest item and draws that sleeve over an arm. It also
 * replaces the default first-person arm with a bare skin arm plus sleeve. `style` turns the item
 * into a code, where 0 means nothing is drawn. `submit` hands codes 6, 5 and 4 to per-garment
 * layer classes and draws every other nonzero code as two cutout passes: a shared fabric texture,
 * then a detail texture. `nativeArm` saves the arm part's pose and the hand-pass flag, draws, and
 * restores both in a `finally` block so they come back even if drawing throws.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.client.ClientArmInjury;
import com.valmetra.item.SorcererEquipment;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderArmEvent;

/** Shared clothing sleeve renderer, also used to replace the vanilla first-person arm when a sorcerer
 * chest piece is worn. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClothingSleeves {
    public static final Identifier FABRIC = ValmeTra.id("textures/entity/equipment/sorcerer_fabric.png");

    /**
     * Checks run in the order written and the first match wins. A stack matching none of the six
     * items yields 0, which both `submit` and `nativeArm` treat as "leave the arm alone".
     */
    public static int style(ItemStack chest) {
        return chest.is(SorcererEquipment.MEGUMI_JACKET.get()) ? 6
                : chest.is(SorcererEquipment.YUTA_JACKET.get()) ? 5
                : chest.is(SorcererEquipment.TOJI_SHIRT.get()) ? 4
                : chest.is(SorcererEquipment.GOJO_COAT.get()) ? 1
                : chest.is(SorcererEquipment.SUKUNA_ROBE.get()) ? 2
                : chest.is(SorcererEquipment.YUJI_COAT.get()) ? 3 : 0;
    }

    public static void submit(int style, SubmitNodeCollector collector, PoseStack poses,
            HumanoidArm arm, boolean slim, float bend, int light, int overlay) {
        if (style == 0) {
            return;
        }
        if (style == 6) {
            MegumiClothingLayer.sleeve(collector, poses, arm, slim, bend, light, overlay);
            return;
        }
        if (style == 5) {
            YutaClothingLayer.sleeve(collector, poses, arm, slim, bend, light, overlay);
            return;
        }
        // This layer takes no bend argument, so `bend` is dropped for style 4.
        if (style == 4) {
            TojiClothingLayer.sleeve(collector, poses, arm, slim, light, overlay);
            return;
        }
        // Only style 2 selects the "sukuna_heian" detail texture. Styles 1 and 3, and any other
        // code that reaches here, use "gojo_uniform".
        String name = style == 2 ? "sukuna_heian" : "gojo_uniform";
        Identifier fabric = FABRIC;
        Identifier trim = ValmeTra.id("textures/entity/equipment/details/" + name + ".png");
        // The same order value goes to both passes. It is 1 while a hand pass is active and 0
        // otherwise.
        int order = GojoShaders.inHandPass() ? 1 : 0;
        // The fabric pass is submitted before the detail pass. The trailing garment flag is false
        // for fabric and true for detail, so each texture gets its own geometry from
        // `ArmMesh.garment`.
        GojoLayers.submit(collector, poses, RenderTypes.entityCutout(fabric), order,
                (pose, vc) -> ArmMesh.garment(vc, pose, arm, slim, bend, style, false, light, overlay));
        GojoLayers.submit(collector, poses, RenderTypes.entityCutout(trim), order,
                (pose, vc) -> ArmMesh.garment(vc, pose, arm, slim, bend, style, true, light, overlay));
    }

    /** Replaces the vanilla first-person arm with the clothed arm; canceling skips vanilla's sleeve. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void nativeArm(RenderArmEvent<?> e) {
        // Runs at low priority and returns early without canceling for unclothed or invisible
        // avatars, so the default arm still draws for them.
        int style = style(e.getAvatar().getItemBySlot(EquipmentSlot.CHEST));
        if (style == 0 || e.getAvatar().isInvisible()) {
            return;
        }
        // A missing arm is canceled with nothing drawn, so neither the default arm nor a sleeve
        // appears.
        if (ClientArmInjury.missing(e.getAvatar(), e.getArm())) {
            e.setCanceled(true);
            return;
        }
        // The cast requires every avatar reaching this event to be a `ClientAvatarEntity`.
        boolean slim = ((ClientAvatarEntity) e.getAvatar()).getSkin().model() == PlayerModelType.SLIM;
        PoseStack poses = e.getPoseStack();
        ModelPart part = e.getArmPart();
        PartPose saved = part.storePose();
        // Records whether a hand pass was already open, so the `finally` block only ends a pass
        // this method started.
        boolean oldHand = GojoShaders.inHandPass();
        if (style == 5 || style == 6) {
            GojoShaders.beginHandPass();
        }
        poses.pushPose();
        try {
            // Apply the default first-person arm tilt from a reset pose, then restore the stored pose.
            part.resetPose();
            // The tilt is 0.1 radians, positive for the right arm and negative for the left.
            part.zRot = e.getArm() == HumanoidArm.RIGHT ? 0.1F : -0.1F;
            part.translateAndRotate(poses);
            part.loadPose(saved);
            // Skin arm first, with zero bend. The last flag is true only for styles 5 and 6, the
            // same styles that opened the hand pass.
            ArmMesh.submit(e.getSubmitNodeCollector(), poses, e.getSkinTexture(), e.getArm(), slim,
                    e.hasSleeve(), 0.0F, e.getLightCoords(), OverlayTexture.NO_OVERLAY,
                    style == 5 || style == 6);
            submit(style, e.getSubmitNodeCollector(), poses, e.getArm(), slim, 0.0F, e.getLightCoords(),
                    OverlayTexture.NO_OVERLAY);
            // Canceling happens only after both submits return, which stops the default arm and
            // sleeve from drawing on top.
            e.setCanceled(true);
        } finally {
            // The pose is restored a second time here, so an exception inside `try` still leaves
            // the part unchanged. The pop also balances the push above.
            part.loadPose(saved);
            poses.popPose();
            if ((style == 5 || style == 6) && !oldHand) {
                GojoShaders.endHandPass();
            }
        }
    }

    private ClothingSleeves() {}
}
