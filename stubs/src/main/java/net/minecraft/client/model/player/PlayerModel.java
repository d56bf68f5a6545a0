// Stand-in for Minecraft's PlayerModel: plain, not the game.
package net.minecraft.client.model.player;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
/**
 * Adds the outer-layer parts to the humanoid model. Unlike the game's PlayerModel, it does not
 * override translateToHand, so slim arms get no 0.5 shift of the arm's x when the hand is posed
 * for an item.
 */
public class PlayerModel extends HumanoidModel<AvatarRenderState> {
    public final ModelPart leftSleeve, rightSleeve, leftPants, rightPants, jacket;
    public final boolean slim;
    public PlayerModel(ModelPart root, boolean slim) {
        super(root, RenderTypes::entityTranslucent);
        this.slim = slim;
        leftSleeve = leftArm.getChild("left_sleeve"); rightSleeve = rightArm.getChild("right_sleeve");
        leftPants = leftLeg.getChild("left_pants"); rightPants = rightLeg.getChild("right_pants"); jacket = body.getChild("jacket");
    }
    public static MeshDefinition createMesh(CubeDeformation g, boolean slim) {
        MeshDefinition mesh = HumanoidModel.createMesh(g, 0);
        PartDefinition root = mesh.getRoot();
        int w = slim ? 3 : 4;
        PartDefinition left = root.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(32, 48).addBox(-1, -2, -2, w, 12, 4, g), PartPose.offset(5, slim ? 2.5F : 2, 0));
        PartDefinition right = root.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(40, 16).addBox(-w + 1, -2, -2, w, 12, 4, g), PartPose.offset(-5, slim ? 2.5F : 2, 0));
        left.addOrReplaceChild("left_sleeve", CubeListBuilder.create().texOffs(48, 48).addBox(-1, -2, -2, w, 12, 4, g.extend(0.25F)), PartPose.ZERO);
        right.addOrReplaceChild("right_sleeve", CubeListBuilder.create().texOffs(40, 32).addBox(-w + 1, -2, -2, w, 12, 4, g.extend(0.25F)), PartPose.ZERO);
        root.getChild("left_leg").addOrReplaceChild("left_pants", CubeListBuilder.create().texOffs(0, 48).addBox(-2, 0, -2, 4, 12, 4, g.extend(0.25F)), PartPose.ZERO);
        root.getChild("right_leg").addOrReplaceChild("right_pants", CubeListBuilder.create().texOffs(0, 32).addBox(-2, 0, -2, 4, 12, 4, g.extend(0.25F)), PartPose.ZERO);
        root.getChild("body").addOrReplaceChild("jacket", CubeListBuilder.create().texOffs(16, 32).addBox(-4, 0, -2, 8, 12, 4, g.extend(0.25F)), PartPose.ZERO);
        return mesh;
    }
    public static LayerDefinition createMesh(boolean slim) { return LayerDefinition.create(createMesh(CubeDeformation.NONE, slim), 64, 64); }
    /**
     * Sets only the outer layers' visibility; the game also hides the body, arms and legs of a
     * spectator here.
     */
    @Override public void setupAnim(AvatarRenderState state) {
        super.setupAnim(state);
        leftPants.visible = state.showLeftPants; rightPants.visible = state.showRightPants;
        leftSleeve.visible = state.showLeftSleeve; rightSleeve.visible = state.showRightSleeve;
        jacket.visible = state.showJacket; hat.visible = state.showHat;
    }
}
