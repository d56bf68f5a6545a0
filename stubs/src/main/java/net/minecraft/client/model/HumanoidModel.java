// Stand-in for Minecraft's HumanoidModel: plain, not the game (parts and a simple walk/arm pose in setupAnim).
package net.minecraft.client.model;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.function.Function;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.neoforge.client.IArmPoseTransformer;
public class HumanoidModel<T extends HumanoidRenderState> extends EntityModel<T> implements ArmedModel<T> {
    public final ModelPart head, hat, body, rightArm, leftArm, rightLeg, leftLeg;
    /**
     * Like EntityModel here, the one-argument form uses entityCutout, not the game's
     * entityCutoutNoCull.
     */
    public HumanoidModel(ModelPart root) { this(root, RenderTypes::entityCutout); }
    public HumanoidModel(ModelPart root, Function<Identifier, RenderType> renderType) {
        super(root, renderType);
        head = root.getChild("head"); hat = head.hasChild("hat") ? head.getChild("hat") : new ModelPart(java.util.List.of(), java.util.Map.of());
        body = root.getChild("body"); rightArm = root.getChild("right_arm"); leftArm = root.getChild("left_arm");
        rightLeg = root.getChild("right_leg"); leftLeg = root.getChild("left_leg");
    }
    public static MeshDefinition createMesh(CubeDeformation g, float yOffset) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 0).addBox(-4, -8, -4, 8, 8, 8, g), PartPose.offset(0, yOffset, 0));
        head.addOrReplaceChild("hat", CubeListBuilder.create().texOffs(32, 0).addBox(-4, -8, -4, 8, 8, 8, g.extend(0.5F)), PartPose.ZERO);
        root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(16, 16).addBox(-4, 0, -2, 8, 12, 4, g), PartPose.offset(0, yOffset, 0));
        root.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(40, 16).addBox(-3, -2, -2, 4, 12, 4, g), PartPose.offset(-5, 2 + yOffset, 0));
        root.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(40, 16).mirror().addBox(-1, -2, -2, 4, 12, 4, g), PartPose.offset(5, 2 + yOffset, 0));
        root.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(0, 16).addBox(-2, 0, -2, 4, 12, 4, g), PartPose.offset(-1.9F, 12 + yOffset, 0));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(0, 16).mirror().addBox(-2, 0, -2, 4, 12, 4, g), PartPose.offset(1.9F, 12 + yOffset, 0));
        return mesh;
    }
    @Override public void setupAnim(T state) {
        super.setupAnim(state);
        head.xRot = state.xRot * ((float) Math.PI / 180F);
        head.yRot = state.yRot * ((float) Math.PI / 180F);
        float pos = state.walkAnimationPos, speed = state.walkAnimationSpeed;
        rightArm.xRot = (float) Math.cos(pos * 0.6662F + Math.PI) * 2.0F * speed * 0.5F;
        leftArm.xRot = (float) Math.cos(pos * 0.6662F) * 2.0F * speed * 0.5F;
        rightLeg.xRot = (float) Math.cos(pos * 0.6662F) * 1.4F * speed;
        leftLeg.xRot = (float) Math.cos(pos * 0.6662F + Math.PI) * 1.4F * speed;
        poseArm(state, HumanoidArm.RIGHT, state.rightArmPose);
        poseArm(state, HumanoidArm.LEFT, state.leftArmPose);
        // Crouching here leaves out the 0.2 that the game adds to each leg's y.
        if (state.isCrouching) { body.xRot = 0.5F; rightArm.xRot += 0.4F; leftArm.xRot += 0.4F; rightLeg.z += 4; leftLeg.z += 4; head.y += 4.2F; body.y += 3.2F; leftArm.y += 3.2F; rightArm.y += 3.2F; }
    }
    /**
     * In this stub only ITEM, BLOCK, BOW_AND_ARROW and CROSSBOW_HOLD change the arm, and only its
     * xRot. Other poses such as THROW_TRIDENT, SPYGLASS or CROSSBOW_CHARGE keep the walking swing,
     * while the game also sets yRot, and for several poses the other arm too.
     */
    private void poseArm(T state, HumanoidArm side, ArmPose pose) {
        if (pose == null) return;
        if (pose.isCustom()) { pose.forgeArmPose.applyTransform(this, state, side); return; }
        ModelPart arm = getArm(side);
        if (pose == ArmPose.ITEM) arm.xRot = arm.xRot * 0.5F - (float) Math.PI / 10F;
        else if (pose == ArmPose.BLOCK) arm.xRot = arm.xRot * 0.5F - 0.9424779F;
        else if (pose == ArmPose.BOW_AND_ARROW || pose == ArmPose.CROSSBOW_HOLD) arm.xRot = -(float) Math.PI / 2F + head.xRot;
    }
    public ModelPart getArm(HumanoidArm arm) { return arm == HumanoidArm.LEFT ? leftArm : rightArm; }
    @Override public void translateToHand(net.minecraft.client.renderer.entity.state.EntityRenderState state, HumanoidArm arm, PoseStack poses) { root.translateAndRotate(poses); getArm(arm).translateAndRotate(poses); }

    public enum ArmPose {
        EMPTY(false, false), ITEM(false, false), BLOCK(false, false), BOW_AND_ARROW(true, false), THROW_TRIDENT(false, true),
        CROSSBOW_CHARGE(true, true), CROSSBOW_HOLD(true, false), SPYGLASS(false, false), TOOT_HORN(false, false), BRUSH(false, false), SPEAR(false, true);
        /**
         * Stored but never exposed: the game's ArmPose has isTwoHanded(), which this stub lacks.
         */
        private final boolean twoHanded;
        private final boolean affectsOffhandPose;
        private final IArmPoseTransformer forgeArmPose;
        ArmPose(boolean twoHanded, boolean affectsOffhandPose) { this(twoHanded, affectsOffhandPose, null); }
        ArmPose(boolean twoHanded, boolean affectsOffhandPose, IArmPoseTransformer transformer) { this.twoHanded = twoHanded; this.affectsOffhandPose = affectsOffhandPose; this.forgeArmPose = transformer; }
        public boolean affectsOffhandPose() { return affectsOffhandPose; }
        public boolean isCustom() { return forgeArmPose != null; }
        public IArmPoseTransformer transformer() { return forgeArmPose; }
    }
}
