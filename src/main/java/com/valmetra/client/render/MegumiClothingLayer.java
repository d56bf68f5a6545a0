/*
 * Draws extra garment geometry over the player model when the matching jacket, trousers or boots
 * item is worn. A render-state modifier, registered on the client event bus, packs three bits into
 * the STYLE render data: 1 for the chest item, 2 for the legs item and 4 for the feet item. It
 * also hides the skin's jacket, sleeve and pants overlay layers for the pieces that are worn.
 * submit later reads those bits and poses each baked cuboid by the parent model's root and then by
 * the body part it follows, before submitting it with a flat tint over the fabric texture. Arm
 * sleeves are drawn through ArmMesh by sleeve rather than as cuboids, and they use the bend value
 * from render data.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.client.ClientArmInjury;
import com.valmetra.client.anim.CastAnimations;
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
 * Renders Megumi's jacket, trousers and boots as extra cuboids, each posed with the
 * player body part it is attached to.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class MegumiClothingLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    /**
     * Render-state key that holds the bit flags written by modifier; when it is absent it reads as
     * 0, so no garment is drawn.
     */
    static final ContextKey<Integer> STYLE = new ContextKey<>(ValmeTra.id("megumi_clothes"));
    static final Identifier FABRIC = ValmeTra.id("textures/entity/equipment/toji_fabric.png");

    /**
     * Wraps the cubes in a one-child mesh on a 64x64 texture layout, bakes it, and returns the
     * child "p". Its pose is zero, so placement comes only from the box coordinates and the
     * transform applied at draw time.
     */
    static ModelPart bake(CubeListBuilder cubes) {
        MeshDefinition m = new MeshDefinition();
        m.getRoot().addOrReplaceChild("p", cubes, PartPose.ZERO);
        return LayerDefinition.create(m, 64, 64).bakeRoot().getChild("p");
    }
    /**
     * One box with UV at 0,0, grown by inflate on every side; any addBox chained after it has no
     * deformation. Coordinates are model pixels relative to the pivot of the body part the piece
     * is attached to.
     */
    static CubeListBuilder box(float x, float y, float z, float w, float h, float d, float inflate) {
        return CubeListBuilder.create().texOffs(0, 0).addBox(x, y, z, w, h, d, new CubeDeformation(inflate));
    }
    /**
     * A torso box 12.8 tall inflated by .38, plus four unpadded slabs spanning y -2.4 to 0.4 above
     * the torso top: front, left, right and back, which together ring the neck as a collar.
     */
    private static final ModelPart SHIRT = bake(box(-4, 0, -2, 8, 12.8f, 4, .38f)
            .addBox(-2.5f, -2.4f, -2.55f, 5, 2.8f, 1)
            .addBox(-3.1f, -2.4f, -2.2f, 1, 2.8f, 4.5f)
            .addBox(2.1f, -2.4f, -2.2f, 1, 2.8f, 4.5f)
            .addBox(-2.5f, -2.4f, 1.55f, 5, 2.8f, 1));
    /**
     * Thin vertical strip placed just in front of the torso's front face at z -2.41.
     */
    private static final ModelPart SEAM = bake(box(2, .6f, -2.41f, .12f, 11.3f, .1f, 0));
    /**
     * Two small studs: one at the top of the torso front and one on the front collar slab, sitting
     * slightly forward of each (z -2.6 and -2.65).
     */
    private static final ModelPart BUTTONS = bake(box(1.6f, .6f, -2.6f, .55f, .55f, .16f, 0)
            .addBox(1.3f, -1.4f, -2.65f, .5f, .5f, .16f));
    /**
     * Spans y 10.7 to 12.0 at the bottom of the 12-tall torso and is 8.4 wide, so it stands
     * slightly proud of the 8-wide body.
     */
    private static final ModelPart BELT = bake(box(-4.2f, 10.7f, -2.25f, 8.4f, 1.3f, 4.5f, .02f));
    /**
     * Leg cover from y -0.2 to 10.6 before inflation; the boots box starts at y 10 and reaches
     * forward to z -2.8 as a toe.
     */
    private static final ModelPart PANTS = bake(box(-2, -.2f, -2, 4, 10.8f, 4, .38f));
    private static final ModelPart FOLDS = bake(box(-1, .8f, -2.4f, .14f, 8.6f, .06f, 0));
    private static final ModelPart SHOES = bake(box(-2, 10, -2.8f, 4, 2.15f, 5.3f, .30f));

    public MegumiClothingLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    /**
     * ModelPart.render needs a PoseStack, so the callback seeds a fresh one with the pose it is
     * given. color is an ARGB tint; for example, 0xFF242936 is fully opaque.
     */
    static void submitPart(SubmitNodeCollector c, PoseStack ps, ModelPart part,
                           int color, int light, int overlay) {
        c.order(0).submitCustomGeometry(
                ps, RenderTypes.entityCutout(FABRIC), (pose, v) -> {
                    PoseStack p = new PoseStack();
                    p.last().set(pose);
                    part.render(p, v, light, overlay, color);
                });
    }

    /**
     * Draws the sleeve garment on an arm: first the fabric, then the uniform cuff texture.
     * During the hand pass both go through {@link GojoLayers}, otherwise they are submitted at order 0.
     */
    public static void sleeve(
            SubmitNodeCollector c, PoseStack ps, HumanoidArm arm, boolean slim,
            float bendDepth, int light, int overlay) {
        // Two passes per arm with the same pose: false draws the fabric texture, true draws the
        // cuff texture.
        for (boolean cuff : new boolean[] {false, true}) {
            Identifier texture = cuff ? ValmeTra.id("textures/entity/equipment/details/gojo_uniform.png") : ClothingSleeves.FABRIC;
            SubmitNodeCollector.CustomGeometryRenderer draw = (pose, v) -> ArmMesh.garment(
                    v, pose, arm, slim, bendDepth, 1, cuff, light, overlay);
            // During the hand pass the geometry goes through GojoLayers.submit with 1; otherwise
            // it is submitted at order 0, like the cuboid pieces.
            if (GojoShaders.inHandPass()) {
                GojoLayers.submit(c, ps, RenderTypes.entityCutout(texture), 1, draw);
            } else {
                c.order(0).submitCustomGeometry(ps, RenderTypes.entityCutout(texture), draw);
            }
        }
    }

    /**
     * Draws nothing while the anchor part is hidden. It applies the root transform and then the
     * anchor's transform so the piece follows that limb's animated pose, and push/pop leave p as
     * it was for the next piece.
     */
    void piece(PoseStack p, SubmitNodeCollector c, ModelPart attach, ModelPart part, int color, int light) {
        if (!attach.visible) return;
        p.pushPose();
        getParentModel().root().translateAndRotate(p);
        attach.translateAndRotate(p);
        submitPart(c, p, part, color, light, OverlayTexture.NO_OVERLAY);
        p.popPose();
    }

    @Override
    public void submit(PoseStack p, SubmitNodeCollector c, int light, AvatarRenderState s,
                       float yaw, float pitch) {
        if (s.isInvisible) return;
        // Falls back to 0 when the modifier has not stored flags, so no garment is drawn. For
        // example, flags 5 (1|4) draw the jacket and boots but no belt or pants.
        int flags = s.<Integer>getRenderDataOrDefault(STYLE, 0);
        PlayerModel m = getParentModel();
        if ((flags & 1) != 0) {
            piece(p, c, m.body, SHIRT, 0xFF242936, light);
            piece(p, c, m.body, SEAM, 0xFF434753, light);
            piece(p, c, m.body, BUTTONS, 0xFFB59B4D, light);
            // Sleeves are not ModelParts, so the arm transform is applied here directly before
            // sleeve builds the mesh in that space.
            for (HumanoidArm arm : HumanoidArm.values()) {
                // Arms reported missing get no sleeve.
                if (ClientArmInjury.missing(s, arm)) continue;
                p.pushPose();
                getParentModel().root().translateAndRotate(p);
                (arm == HumanoidArm.RIGHT ? m.rightArm : m.leftArm).translateAndRotate(p);
                // Slim skins use the slim arm mesh; the bend comes from CastAnimations' per-arm
                // render data and defaults to 0 when it is unset.
                sleeve(c, p, arm, s.skin.model() == PlayerModelType.SLIM,
                        arm == HumanoidArm.RIGHT ? s.<Float>getRenderDataOrDefault(
                                CastAnimations.BEND_RIGHT, 0f) : s.<Float>getRenderDataOrDefault(
                                CastAnimations.BEND_LEFT, 0f),
                        light, OverlayTexture.NO_OVERLAY);
                p.popPose();
            }
        }
        // The belt is attached to the body, while pants and folds are drawn once on each leg.
        if ((flags & 2) != 0) {
            piece(p, c, m.body, BELT, 0xFF202531, light);
            for (ModelPart leg : new ModelPart[]{m.leftLeg, m.rightLeg}) {
                piece(p, c, leg, PANTS, 0xFF252B38, light);
                piece(p, c, leg, FOLDS, 0xFF353843, light);
            }
        }
        if ((flags & 4) != 0) {
            for (ModelPart leg : new ModelPart[]{m.leftLeg, m.rightLeg}) {
                piece(p, c, leg, SHOES, 0xFF6D573D, light);
            }
        }
    }

    /**
     * Registered once through the event; the accept callback fills the render state for each
     * avatar. Example: jacket and boots worn gives 1|0|4 = 5.
     */
    @SubscribeEvent
    public static void modifier(RegisterRenderStateModifiersEvent e) {
        e.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
            @Override
            public <T extends Avatar & ClientAvatarEntity> void accept(T entity, AvatarRenderState s) {
                int flags = (entity.getItemBySlot(EquipmentSlot.CHEST).is(SorcererEquipment.MEGUMI_JACKET.get()) ? 1 : 0)
                        | (entity.getItemBySlot(EquipmentSlot.LEGS).is(SorcererEquipment.MEGUMI_TROUSERS.get()) ? 2 : 0)
                        | (entity.getItemBySlot(EquipmentSlot.FEET).is(SorcererEquipment.MEGUMI_BOOTS.get()) ? 4 : 0);
                s.setRenderData(STYLE, flags);
                // The skin's jacket and sleeve overlays, and the pants overlays below, are
                // switched off for worn pieces; boots change no skin layer.
                if ((flags & 1) != 0) {
                    s.showJacket = false;
                    s.showLeftSleeve = false;
                    s.showRightSleeve = false;
                }
                if ((flags & 2) != 0) {
                    s.showLeftPants = false;
                    s.showRightPants = false;
                }
            }
        });
    }
}
