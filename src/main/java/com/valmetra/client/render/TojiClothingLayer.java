package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.client.ClientArmInjury;
import com.valmetra.item.SorcererEquipment;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.entity.ClientAvatarEntity;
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
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

/**
 * Renders Toji's shirt, trousers and shoes when the matching {@link SorcererEquipment}
 * items are worn in the chest, legs and feet slots.
 *
 * <p>Pieces are baked from boxes and submitted in the coordinate spaces of the existing
 * model parts (shirt on the body and arms, belt on the body, trousers and shoes on the
 * legs), so they follow the model's pose. Each piece has one baked model and gets its
 * color as a flat fill per submit. The shirt hides the jacket and sleeve skin layers;
 * the trousers hide the pants skin layers.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class TojiClothingLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    /**
     * Bit flags set by the modifier below: 1 shirt, 2 trousers, 4 shoes.
     */
    static final ContextKey<Integer> STYLE = new ContextKey<>(ValmeTra.id("toji_clothes"));
    static final Identifier FABRIC = ValmeTra.id("textures/entity/equipment/toji_fabric.png");

    /** Bake one piece's UV boxes onto a blank part, origin frame. 64×64 atlas. */
    static ModelPart bake(CubeListBuilder box) {
        MeshDefinition md = new MeshDefinition();
        md.getRoot().addOrReplaceChild("p", box, PartPose.ZERO);
        // Only the child is kept; its pose is ZERO, so the boxes sit in the frame of whatever part
        // they are submitted under.
        return LayerDefinition.create(md, 64, 64).bakeRoot().getChild("p");
    }

    static CubeListBuilder box(float x, float y, float z, float w, float h, float d, float grow) {
        // Every box samples the same texture corner; color comes from the fill passed at submit
        // time.
        return CubeListBuilder.create().texOffs(0, 0).addBox(x, y, z, w, h, d, new CubeDeformation(grow));
    }

    // Inflated so the pieces sit over the model's own parts.
    private static final ModelPart SHIRT = bake(
            box(-4f, 0f, -2f, 8f, 12f, 4f, 0.32f));

    /**
     * The extra buckle and strap boxes have no inflation, unlike the belt band.
     */
    private static final ModelPart BELT = bake(
            box(-4.5f, 10.1f, -2.7f, 9f, 2f, 5.4f, 0.02f)
                    .addBox(-1f, 11.3f, -3.1f, 2f, 2f, 1f)
                    .addBox(-1.4f, 12.7f, -2.95f, 1.1f, 4.2f, 0.5f)
                    .addBox(0.25f, 12.7f, -2.95f, 1.1f, 3.5f, 0.5f));
    private static final ModelPart PANTS = bake(
            box(-2f, -0.2f, -2f, 4f, 9.8f, 4f, 0.85f)
                    .addBox(-2.55f, 9.1f, -2.55f, 5.1f, 1f, 5.1f));
    private static final ModelPart FOLDS = bake(
            box(-1.1f, 0.5f, -2.95f, 0.4f, 8.4f, 0.18f, 0f)
                    .addBox(1.0f, 1.0f, -2.95f, 0.3f, 7.8f, 0.15f));
    private static final ModelPart SHOES = bake(
            box(-2f, 10.0f, -2.6f, 4f, 2.2f, 5.2f, 0.28f));

    /**
     * Index is slim·2 + arm, matching the lookup in sleeve.
     */
    private static final ModelPart[] SLEEVES = new ModelPart[4]; // [slim][0 = right arm, 1 = left arm]
    static {
        for (int s = 0; s < 2; s++) {
            for (int i = 0; i < 2; i++) {
                float w = s == 1 ? 3f : 4f;
                // Wide right arm spans -3..1, left -1..3; slim right spans -2..1, left -1..2.
                float x = i == 0 ? (-w + 1f) : -1f; // right arm extends to -x, left arm to +x
                SLEEVES[s * 2 + i] = bake(box(x, -2f, -2f, w, 6.2f, 4f, 0.36f));
            }
        }
    }

    public TojiClothingLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    /** Fill-colored fabric submit of a model part in the current pose. */
    static void submitPart(SubmitNodeCollector c, PoseStack pose, ModelPart part,
                           int color, int light, int overlay) {
        GojoLayers.submit(c, pose, RenderTypes.entityCutout(FABRIC), 1, (ps, buf) -> {
            // part.render needs a PoseStack, so a fresh one is seeded with the pose captured at
            // submit time.
            PoseStack sub = new PoseStack();
            sub.last().set(ps);
            part.render(sub, buf, light, overlay, color);
        });
    }

    /**
     * Submit the sleeve for one arm. Must be called with the pose already transformed
     * to that arm.
     */
    public static void sleeve(SubmitNodeCollector c, PoseStack pose, HumanoidArm arm,
                              boolean slim, int light, int overlay) {
        submitPart(c, pose, SLEEVES[(slim ? 2 : 0) + (arm == HumanoidArm.RIGHT ? 0 : 1)],
                0xFF24272B, light, overlay);
    }

    /** Submit a piece attached to a model part, through the root and that part's transforms. */
    void piece(PoseStack pose, SubmitNodeCollector c, ModelPart attach, ModelPart mesh,
               int color, int light) {
        // A hidden host part hides its clothing too.
        if (!attach.visible) return;
        pose.pushPose();
        getParentModel().root().translateAndRotate(pose);
        attach.translateAndRotate(pose);
        submitPart(c, pose, mesh, color, light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector c, int light, AvatarRenderState state,
                       float yRot, float xRot) {
        if (state.isInvisible) return;
        // 0 when the modifier set nothing, so nothing is drawn.
        int flags = state.getRenderDataOrDefault(STYLE, 0);
        PlayerModel m = getParentModel();
        // Shirt: torso + both arms; a missing arm gets no sleeve
        if ((flags & 1) != 0) {
            piece(pose, c, m.body, SHIRT, 0xFF24272B, light);
            for (HumanoidArm arm : HumanoidArm.values()) {
                if (ClientArmInjury.missing(state, arm)) continue;
                // Each arm gets its own push/pop so one arm's transform never reaches the other.
                pose.pushPose();
                m.root().translateAndRotate(pose);
                (arm == HumanoidArm.RIGHT ? m.rightArm : m.leftArm).translateAndRotate(pose);
                sleeve(c, pose, arm, state.skin.model() == PlayerModelType.SLIM, light,
                        OverlayTexture.NO_OVERLAY);
                pose.popPose();
            }
        }
        // Belt + pants
        if ((flags & 2) != 0) {
            piece(pose, c, m.body, BELT, 0xFF353342, light);
            // Trousers and folds are submitted once per leg with the same mesh.
            for (ModelPart leg : new ModelPart[]{m.leftLeg, m.rightLeg}) {
                piece(pose, c, leg, PANTS, 0xFFD3D1D4, light);
                piece(pose, c, leg, FOLDS, 0xFF9C99A5, light);
            }
        }
        // Shoes
        if ((flags & 4) != 0) {
            for (ModelPart leg : new ModelPart[]{m.leftLeg, m.rightLeg}) {
                piece(pose, c, leg, SHOES, 0xFF25242C, light);
            }
        }
    }

    @SubscribeEvent
    public static void modifier(RegisterRenderStateModifiersEvent event) {
        event.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
            @Override
            public <T extends Avatar & ClientAvatarEntity> void accept(T entity, AvatarRenderState state) {
                // Flags are written every frame, including 0, so removed items stop rendering
                // right away.
                int flags = 0;
                if (entity.getItemBySlot(EquipmentSlot.CHEST).is(SorcererEquipment.TOJI_SHIRT.get())) flags |= 1;
                if (entity.getItemBySlot(EquipmentSlot.LEGS).is(SorcererEquipment.TOJI_TROUSERS.get())) flags |= 2;
                if (entity.getItemBySlot(EquipmentSlot.FEET).is(SorcererEquipment.TOJI_SHOES.get())) flags |= 4;
                state.setRenderData(STYLE, flags);
                // Hiding the skin overlays keeps them from poking through the inflated cloth.
                if ((flags & 1) != 0) {
                    // The shirt replaces the jacket and sleeve skin layers.
                    state.showJacket = false;
                    state.showLeftSleeve = false;
                    state.showRightSleeve = false;
                }
                if ((flags & 2) != 0) {
                    // The trousers replace the pants skin layers.
                    state.showLeftPants = false;
                    state.showRightPants = false;
                }
            }
        });
    }
}
