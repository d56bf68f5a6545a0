/*
 * Takes over first-person rendering of whichever hand holds a realm prison item. It cancels the
 * vanilla hand and draws the arm reaching to a grip point that moves with equip progress, swing
 * and a slow bob. It then renders the item at the fist of that arm. All drawing sits between
 * GojoShaders' begin and end hand-pass calls.
 */
package com.valmetra.client.anim;

import com.valmetra.client.ClientArmInjury;
import com.valmetra.client.render.GojoShaders;
import com.valmetra.client.render.PrisonItemRenderer;
import com.valmetra.prison.PrisonItems;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHandEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class PrisonHandAnimations {
    private PrisonHandAnimations() {
    }

    /**
     * Registered at the lowest priority, so handlers at higher priorities run first.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hand(RenderHandEvent e) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null || !PrisonItems.realm(e.getItemStack())) {
            return;
        }
        // The off hand maps to the arm opposite the main arm.
        HumanoidArm arm = e.getHand() == InteractionHand.MAIN_HAND ? p.getMainArm() : p.getMainArm().getOpposite();
        // Cancelled before the injury check, so a missing arm shows nothing rather than the
        // vanilla hand.
        e.setCanceled(true);
        if (ClientArmInjury.missing(p, arm)) {
            return; // the arm is gone; draw nothing
        }
        // The finally block ends the hand pass even if drawing throws, keeping begin and end
        // paired.
        GojoShaders.beginHandPass();
        try {
            int side = arm == HumanoidArm.RIGHT ? 1 : -1;
            float age = p.tickCount + e.getPartialTick();
            // Rises from 0 to 1 and back to 0 over the swing, so the grip moves inward, up and
            // forward and then returns.
            float swing = (float) Math.sin(e.getSwingProgress() * Math.PI);
            float equip = e.getEquipProgress();
            // At rest (equip 0, swing 0) the grip is at (±0.36, about -0.42, -0.78). Full equip
            // progress lowers it by a further 0.58.
            Vector3f grip = new Vector3f(
                    side * (0.36f - 0.1f * swing),
                    -0.42f - equip * 0.58f + 0.04f * swing + 0.004f * (float) Math.sin(age * 0.07f),
                    -0.78f - 0.1f * swing);
            var arms = FirstPersonArms.reach(
                    new Vector3f(side * 0.34f, -0.66f, -0.25f), grip, new Vector3f(side * 0.80f, -0.40f, 0.2f));
            PoseStack poses = e.getPoseStack();
            // When the player is invisible only the arm is skipped; the item is still drawn at the
            // computed fist.
            if (!p.isInvisible()) {
                FirstPersonArms.draw(p, poses, e.getSubmitNodeCollector(), e.getPackedLight(), arm, arms);
            }
            // The item is anchored to the fist of the same computed arm frame, so it stays in the
            // hand whether or not the arm is drawn.
            Vector3f actual = FirstPersonArms.fist(arms, arm, FirstPersonArms.slim(p));
            poses.pushPose();
            poses.translate(actual.x, actual.y + 0.105f, actual.z - 0.04f);
            // Tilt grows with swing, yaw is mirrored per side, and a small slow roll adds sway.
            poses.mulPose(new Quaternionf().rotationXYZ(
                    (float) Math.toRadians(-7f - 12f * swing),
                    (float) Math.toRadians(side * 28),
                    side * 0.025f * (float) Math.sin(age * 0.047f)));
            poses.scale(0.38f, 0.38f, 0.38f);
            PrisonItemRenderer.held(e.getItemStack(), poses, e.getSubmitNodeCollector(), e.getPackedLight());
            poses.popPose();
        } finally {
            GojoShaders.endHandPass();
        }
    }

}
