/*
 * Draws custom clothing over player models when the chest, leg or foot slots hold specific items.
 * At state extraction, `modifier` packs the worn pieces into a bitmask under `STYLE` and hides the
 * matching vanilla overlay layers. At render time, `submit` reads the bitmask and attaches each
 * baked cube part to the body or leg it belongs to. Sleeves are drawn through a separate arm mesh
 * so they can follow an arm bend. Every part samples one texture and takes its look from a
 * per-part ARGB tint.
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

@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class YutaClothingLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    /** Bit 1: jacket, bit 2: trousers, bit 4: shoes. */
    static final ContextKey<Integer> STYLE = new ContextKey<>(ValmeTra.id("yuta_clothes"));
    /**
     * Every part uses texture offset (0,0), so each face samples the same region of this texture
     * and the per-part colour supplies the visible shade.
     */
    static final Identifier FABRIC = ValmeTra.id("textures/entity/equipment/toji_fabric.png");

    /**
     * Wraps the cubes in a throwaway mesh as a single child "p" at the identity pose, bakes it
     * against a 64x64 texture and returns only that child, so the caller gets a part with no extra
     * offset of its own.
     */
    static ModelPart bake(CubeListBuilder cubes) {
        MeshDefinition m = new MeshDefinition();
        m.getRoot().addOrReplaceChild("p", cubes, PartPose.ZERO);
        return LayerDefinition.create(m, 64, 64).bakeRoot().getChild("p");
    }

    /**
     * Starts a cube list with one box grown by `inflate` on every side; callers chain further
     * boxes, which get no inflation unless given one.
     */
    static CubeListBuilder box(float x, float y, float z, float w, float h, float d, float inflate) {
        return CubeListBuilder.create()
                .texOffs(0, 0)
                .addBox(x, y, z, w, h, d, new CubeDeformation(inflate));
    }

    /**
     * The main box is inflated by 0.38, which makes it slightly larger than the body; the four
     * thin boxes above y=0 form a collar ring around the neck.
     */
    private static final ModelPart SHIRT = bake(box(-4.0f, 0.0f, -2.0f, 8.0f, 11.6f, 4.0f, 0.38f)
            .addBox(-2.5f, -2.4f, -2.55f, 5.0f, 2.8f, 1.0f)
            .addBox(-3.1f, -2.4f, -2.2f, 1.0f, 2.8f, 4.5f)
            .addBox(2.1f, -2.4f, -2.2f, 1.0f, 2.8f, 4.5f)
            .addBox(-2.5f, -2.4f, 1.55f, 5.0f, 2.8f, 1.0f));
    private static final ModelPart HEM = bake(box(-2.0f, -0.25f, -2.0f, 4.0f, 1.4f, 4.0f, 0.48f));
    /**
     * A thin vertical strip on the front with three small square studs down it, pushed just in
     * front of the inflated shirt surface.
     */
    private static final ModelPart SEAM = bake(box(1.5f, 0.7f, -2.41f, 0.12f, 11.4f, 0.1f, 0.0f)
            .addBox(1.35f, 1.5f, -2.55f, 0.45f, 0.45f, 0.15f)
            .addBox(1.35f, 4.7f, -2.55f, 0.45f, 0.45f, 0.15f)
            .addBox(1.35f, 8.0f, -2.55f, 0.45f, 0.45f, 0.15f));
    private static final ModelPart BELT = bake(box(-4.2f, 10.7f, -2.25f, 8.4f, 1.3f, 4.5f, 0.02f));
    private static final ModelPart PANTS = bake(box(-2.0f, -0.2f, -2.0f, 4.0f, 10.8f, 4.0f, 0.38f));
    private static final ModelPart FOLDS = bake(box(-1.0f, 0.8f, -2.4f, 0.14f, 8.6f, 0.06f, 0.0f));
    private static final ModelPart SHOES = bake(box(-2.0f, 10.0f, -2.8f, 4.0f, 2.15f, 5.3f, 0.3f));

    public YutaClothingLayer(RenderLayerParent<AvatarRenderState, PlayerModel> p) { super(p); }

    /**
     * `ModelPart.render` needs a `PoseStack`, so the deferred callback rebuilds one from the pose
     * it is handed. The parts are then drawn at submit order 0, in cutout mode with the fabric
     * texture.
     */
    static void submitPart(SubmitNodeCollector c, PoseStack ps, ModelPart part, int color, int light, int overlay) {
        c.order(0).submitCustomGeometry(ps, RenderTypes.entityCutout(FABRIC), (pose, v) -> {
            PoseStack p = new PoseStack();
            p.last().set(pose);
            part.render(p, v, light, overlay, color);
        });
    }

    /**
     * Uses the arm mesh rather than a cube so the sleeve can follow `bend`. While the hand pass is
     * active it goes through `GojoLayers` instead of the plain collector.
     */
    public static void sleeve(SubmitNodeCollector c, PoseStack ps, HumanoidArm arm, boolean slim, float bend,
            int light, int overlay) {
        var draw = (SubmitNodeCollector.CustomGeometryRenderer) (pose, v) -> ArmMesh.garment(v, pose,
                arm, slim, bend, 1, false, light, overlay);
        if (GojoShaders.inHandPass()) {
            GojoLayers.submit(c, ps, RenderTypes.entityCutout(FABRIC), 1, draw);
        } else {
            c.order(0).submitCustomGeometry(ps, RenderTypes.entityCutout(FABRIC), draw);
        }
    }

    /**
     * Skips the piece when its limb is hidden. Otherwise it applies the root transform, then the
     * limb transform, so the piece follows that limb's pose. The push/pop pair leaves the caller's
     * stack unchanged for the next piece.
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
    public void submit(PoseStack p, SubmitNodeCollector c, int light, AvatarRenderState s, float yaw, float pitch) {
        if (s.isInvisible) return;
        // Defaults to 0 when no modifier stored the key, so nothing is drawn. For example, flags 5
        // (1|4) draws the jacket and shoes but not the trousers.
        int flags = s.getRenderDataOrDefault(STYLE, 0);
        PlayerModel m = getParentModel();
        if ((flags & 1) != 0) {
            piece(p, c, m.body, SHIRT, 0xFFF0EFE7, light);
            piece(p, c, m.body, SEAM, 0xFF8F9295, light);
            for (ModelPart leg : new ModelPart[] { m.leftLeg, m.rightLeg }) {
                piece(p, c, leg, HEM, 0xFFF0EFE7, light);
            }
            // Sleeves are posed by hand here rather than through `piece`, because each one needs
            // its own slim flag and bend value. An arm reported as missing gets no sleeve.
            for (HumanoidArm arm : HumanoidArm.values()) {
                if (ClientArmInjury.missing(s, arm)) continue;
                p.pushPose();
                m.root().translateAndRotate(p);
                (arm == HumanoidArm.RIGHT ? m.rightArm : m.leftArm).translateAndRotate(p);
                // A bend value that was never stored falls back to 0.
                sleeve(c, p, arm, s.skin.model() == PlayerModelType.SLIM, s.getRenderDataOrDefault(
                        arm == HumanoidArm.RIGHT ? CastAnimations.BEND_RIGHT : CastAnimations.BEND_LEFT, 0f),
                        light, OverlayTexture.NO_OVERLAY);
                p.popPose();
            }
        }
        if ((flags & 2) != 0) {
            piece(p, c, m.body, BELT, 0xFF353342, light);
            for (ModelPart leg : new ModelPart[] { m.leftLeg, m.rightLeg }) {
                piece(p, c, leg, PANTS, 0xFF24262E, light);
                piece(p, c, leg, FOLDS, 0xFF353843, light);
            }
        }
        if ((flags & 4) != 0) {
            for (ModelPart leg : new ModelPart[] { m.leftLeg, m.rightLeg }) {
                piece(p, c, leg, SHOES, 0xFFE8E8E0, light);
            }
        }
    }

    @SubscribeEvent
    public static void modifier(RegisterRenderStateModifiersEvent e) {
        e.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
            public <T extends Avatar & ClientAvatarEntity> void accept(T entity, AvatarRenderState s) {
                // Each slot adds its own bit when it holds the exact item, so any combination from
                // 0 to 7 can occur.
                int flags = (entity.getItemBySlot(EquipmentSlot.CHEST).is(SorcererEquipment.YUTA_JACKET.get()) ? 1 : 0)
                        | (entity.getItemBySlot(EquipmentSlot.LEGS).is(SorcererEquipment.YUTA_TROUSERS.get()) ? 2 : 0)
                        | (entity.getItemBySlot(EquipmentSlot.FEET).is(SorcererEquipment.YUTA_SHOES.get()) ? 4 : 0);
                s.setRenderData(STYLE, flags);
                // Hides the vanilla outer skin layers that the custom clothing covers. Shoes hide
                // nothing.
                if ((flags & 1) != 0) s.showJacket = s.showLeftSleeve = s.showRightSleeve = false;
                if ((flags & 2) != 0) s.showLeftPants = s.showRightPants = false;
            }
        });
    }
}
