/*
 * Draws sorcerer clothing over a player's body, legs and feet, and passes the arm sleeves to
 * ClothingSleeves. A render-state modifier reads the chest, legs and feet equipment and packs a
 * 2-bit style per slot into STYLE. It also hides the skin overlay layers that the clothing covers.
 * submit then unpacks STYLE and, for each of seven slots, draws a plain base shell and a detail
 * mesh, each attached to the matching PlayerModel limb. The base and detail arrays share one slot
 * order: body, left arm, right arm, left leg, right leg, left foot, right foot. The attach array
 * in submit uses the same order.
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
import net.minecraft.client.model.geom.builders.PartDefinition;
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

/** Sorcerer clothing drawn over the player's limbs, using separately generated geometry. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class SorcererClothingLayer
    extends RenderLayer<AvatarRenderState, PlayerModel> {
  /**
   * Packed clothing styles: bits 0-1 chest, 2-3 legs, 4-5 feet. Each field is 0 for none, 1 for
   * the GOJO_ items, 2 for the SUKUNA_ items and 3 for the YUJI_ items. The modifier below writes
   * it and submit reads it.
   */
  public static final ContextKey<Integer> STYLE =
      new ContextKey<>(ValmeTra.id("clothing_style"));

  /**
   * Detail meshes for style 1 and style 2, filled by the constructor in slot order; their arm
   * entries are parts with no cubes.
   */
  private final ModelPart[] gojo = new ModelPart[7];
  private final ModelPart[] sukuna = new ModelPart[7];
  /**
   * Plain shells laid over the skin, one set per style. Indices 1 and 2 are null, which is only
   * valid because arm slots take the ClothingSleeves branch in submit and never reach piece.
   */
  private final ModelPart[] baseGojo = createBase(true),
      baseSukuna = createBase(false);
  /**
   * Body and legs share one 128x128 sheet, and the style picks the texture offset: body at u 8 or
   * 72, legs at v 24 or 88. Style 2 legs are 10.2 tall instead of 12.2. Feet come from a separate
   * 64x32 mesh, so they follow that sheet's layout. Each box is inflated by a different amount:
   * 0.55, 0.48 or 0.38.
   */
  private static ModelPart[] createBase(boolean gojo) {
    MeshDefinition mesh = new MeshDefinition();
    PartDefinition root = mesh.getRoot();
    root.addOrReplaceChild("body",
        CubeListBuilder.create().texOffs(gojo ? 8 : 72, 12)
          .addBox(-4, -0.12f, -2, 8, 12.2f, 4, new CubeDeformation(0.55f)),
        PartPose.ZERO);
    for (String side : new String[] { "left", "right" })
      root.addOrReplaceChild(side + "_leg",
          CubeListBuilder.create().texOffs(12, gojo ? 24 : 88)
            .addBox(-2, -0.2f, -2, 4, gojo ? 12.2f : 10.2f, 4, new CubeDeformation(0.48f)),
          PartPose.ZERO);
    MeshDefinition shoes = new MeshDefinition();
    for (String side : new String[] { "left", "right" })
      shoes.getRoot().addOrReplaceChild(side + "_foot",
          CubeListBuilder.create().texOffs(0, 24).addBox(-2, 8, -2, 4, 4, 4, new CubeDeformation(0.38f)),
          PartPose.ZERO);
    ModelPart baked = LayerDefinition.create(mesh, 128, 128).bakeRoot();
    ModelPart feet = LayerDefinition.create(shoes, 64, 32).bakeRoot();
    // This order must match the names array in the constructor and the attach array in submit.
    return new ModelPart[] { baked.getChild("body"), null, null, baked.getChild("left_leg"),
        baked.getChild("right_leg"), feet.getChild("left_foot"), feet.getChild("right_foot") };
  }
  private static CubeListBuilder box(int u, int v, float x, float y, float z, float w, float h, float d) {
    return CubeListBuilder.create().texOffs(u, v).addBox(x, y, z, w, h, d);
  }
  /**
   * Builds a w by h by d box centred on its own origin, places it at (x, y, z) and rotates it rz
   * radians about Z, so tilts pivot on the box centre. For example, collar_back with w 9.1 spans x
   * -4.55 to 4.55.
   */
  private static void add(PartDefinition p, String n, int u, int v, float x, float y, float z,
      float w, float h, float d, float rz) {
    p.addOrReplaceChild(n, box(u, v, -w / 2, -h / 2, -d / 2, w, h, d),
        PartPose.offsetAndRotation(x, y, z, 0, 0, rz));
  }

  public SorcererClothingLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
    super(parent);
    // Builds one mesh per style: style 1 fills gojo and style 2 fills sukuna, and g selects which
    // pieces are added.
    for (int style = 1; style <= 2; style++) {
      MeshDefinition mesh = new MeshDefinition();
      PartDefinition root = mesh.getRoot();
      boolean g = style == 1;
      // The body part itself has no cubes, so the coat or robe is made only of its child pieces.
      PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.ZERO);
      if (g) {
        add(body, "collar_back", 0, 0, 0, -0.45f, 2.4f, 9.1f, 2.2f, 0.65f, 0);
        add(body, "collar_left", 0, 0, 4.3f, -0.45f, 0, 0.6f, 2.2f, 4.7f, -0.025f);
        add(body, "collar_right", 0, 0, -4.3f, -0.45f, 0, 0.6f, 2.2f, 4.7f, 0.025f);
        add(body, "collar_front", 0, 0, 0, -0.25f, -2.6f, 8.3f, 1.8f, 0.6f, 0);
        add(body, "cross_lapel", 0, 32, 0.35f, 1.8f, -2.76f, 7.5f, 1.1f, 0.55f, 0.19f);
        add(body, "front_seam", 0, 32, 1.1f, 6.6f, -2.57f, 0.3f, 7.9f, 0.35f, 0);
        // Three buttons stepped 2.5 down the front, at y 3.2, 5.7 and 8.2.
        for (int k = 0; k < 3; k++) add(body, "button" + k, 64, 64, 1.25f, 3.2f + k * 2.5f, -2.82f, 0.45f, 0.45f, 0.24f, 0);
        add(body, "hem_front", 0, 0, 0, 11.28f, -2.42f, 8.9f, 2.3f, 0.65f, 0);
        add(body, "hem_back", 0, 0, 0, 11.28f, 2.42f, 8.9f, 2.3f, 0.65f, 0);
        for (int s : new int[] { -1, 1 }) add(body, "hem_side" + s, 0, 0, s * 4.35f, 11.28f, 0, 0.55f, 2.3f, 4.8f, 0);
      } else {
        add(body, "robe_front", 0, 0, 0, 7.8f, -2.45f, 9.4f, 8.5f, 0.7f, 0);
        add(body, "robe_back", 0, 0, 0, 7.2f, 2.55f, 9.6f, 10.4f, 0.8f, 0);
        for (int s : new int[] { -1, 1 }) {
          // The s = -1 panel sits further forward (z -2.86 against -2.65), so the two overlapping
          // front panels lie on different planes. They are tilted opposite ways by -s * 0.44.
          float lapel = s < 0 ? -2.86f : -2.65f;
          add(body, "overlap" + s, 0, 0, s * 1.8f, 2.5f, lapel, 2.6f, 7.4f, 0.6f, -s * 0.44f);
          add(body, "lapel_trim" + s, 0, 32, s * 2.1f, 2.3f, lapel - 0.39f,
              0.52f, 7.5f, 0.24f, -s * 0.44f);
          add(body, "fold" + s, 0, 0, s * 3.2f, 7, -2.94f, 0.55f, 4.7f, 0.27f, s * 0.13f);
        }
        // Built with box rather than add, so the coordinates give a corner, not a centre: the obi
        // starts at (-5, 8.8, -3.15) and spans 10 wide.
        body.addOrReplaceChild("obi", box(64, 0, -5, 8.8f, -3.15f, 10, 2.5f, 6.3f), PartPose.ZERO);
        add(body, "obi_knot", 64, 0, 1.8f, 10, -3.8f, 2.2f, 2.2f, 1.5f, 0.15f);
        add(body, "obi_tail", 64, 0, 2.2f, 13, -3.45f, 1.4f, 4.4f, 0.6f, -0.16f);
      }
      for (int s : new int[] { -1, 1 }) {
        // s = -1 gives the right limb and s = 1 the left, so mirrored pieces flip their x offset
        // and tilt with s.
        String side = s < 0 ? "right" : "left";
        float cx = s;
        // Arm parts are added empty so every name in the lookup array resolves.
        root.addOrReplaceChild(side + "_arm", CubeListBuilder.create(), PartPose.ZERO);
        PartDefinition leg = root.addOrReplaceChild(side + "_leg", CubeListBuilder.create(), PartPose.ZERO);
        add(leg, "outer_fold", 64, 0, s * 2.6f, 4.5f, 0, g ? 0.3f : 0.55f, 8.2f, 4.9f, 0);
        add(leg, "front_pleat", 64, 0, -s * 0.65f, 4.6f, -2.72f, g ? 0.28f : 0.62f, 8.7f,
            g ? 0.23f : 0.38f, s * 0.018f);
        if (!g) add(leg, "hem", 64, 0, 0, 9.7f, 0, 5.12f, 0.8f, 5.08f, 0);
        PartDefinition foot = root.addOrReplaceChild(side + "_foot", CubeListBuilder.create(), PartPose.ZERO);
        if (g) {
          add(foot, "boot_toe", 96, 32, 0, 11, -0.65f, 4.8f, 2.1f, 5.8f, 0);
          add(foot, "sole", 96, 32, 0, 12.35f, -0.55f, 4.85f, 0.45f, 5.8f, 0);
          add(foot, "ankle_seam", 0, 32, 0, 9.5f, -2.3f, 4.35f, 0.25f, 0.23f, 0);
        } else {
          add(foot, "sole", 96, 32, 0, 12.35f, -0.3f, 4.5f, 0.5f, 5.3f, 0);
          add(foot, "strap", 96, 32, 0, 10.95f, -2.31f, 4.6f, 0.6f, 0.28f, 0);
          add(foot, "toe_strap", 96, 32, 0, 11.4f, -2.73f, 0.65f, 1.05f, 0.3f, 0);
        }
      }
      ModelPart baked = LayerDefinition.create(mesh, 128, 128).bakeRoot();
      ModelPart[] parts = g ? gojo : sukuna;
      String[] names = { "body", "left_arm", "right_arm", "left_leg", "right_leg", "left_foot", "right_foot" };
      // getChild is called by fixed name, in the same order as createBase and the attach array in
      // submit.
      for (int i = 0; i < names.length; i++) parts[i] = baked.getChild(names[i]);
    }
  }

  /**
   * Draws one part in a limb's space by applying the parent root transform and then the limb's own
   * transform. The callback seeds a fresh PoseStack with the pose it receives so ModelPart.render
   * can draw into the vertex consumer. A hidden limb draws nothing.
   */
  private void piece(PoseStack poses, SubmitNodeCollector collector, ModelPart attach,
      ModelPart part, Identifier texture, int light) {
    if (!attach.visible) return;
    poses.pushPose();
    getParentModel().root().translateAndRotate(poses);
    attach.translateAndRotate(poses);
    collector.order(0).submitCustomGeometry(poses, RenderTypes.entityCutout(texture),
        (pose, vc) -> {
          PoseStack draw = new PoseStack();
          draw.last().set(pose);
          part.render(draw, vc, light, OverlayTexture.NO_OVERLAY);
        });
    poses.popPose();
  }

  @Override
  public void submit(PoseStack poses, SubmitNodeCollector collector, int light,
      AvatarRenderState state, float yaw, float pitch) {
    if (state.isInvisible) return;
    PlayerModel parent = getParentModel();
    Integer styles = state.getRenderData(STYLE);
    // A missing STYLE or all slots at 0 means nothing to draw.
    if (styles == null || styles == 0) return;
    // The foot slots reuse the leg parts, so the shoes follow the legs' motion.
    ModelPart[] attach = { parent.body, parent.leftArm, parent.rightArm,
        parent.leftLeg, parent.rightLeg, parent.leftLeg, parent.rightLeg };
    // With STYLE 57, slots 0-2 read 57 & 3 = 1, slots 3-4 read (57 >> 2) & 3 = 2, and slots 5-6
    // read (57 >> 4) & 3 = 3.
    for (int i = 0; i < 7; i++) {
      // two bits per slot: chest (body and arms), legs, feet
      int style = (styles >> (i < 3 ? 0 : i < 5 ? 2 : 4)) & 3;
      if (style == 0) continue;
      // Arm slots go to ClothingSleeves for every non-zero chest style, including 3, unless that
      // arm is missing. The bend comes from the cast animation only while BENT_ARMS is true;
      // otherwise it is 0.
      if (i == 1 || i == 2) {
        HumanoidArm arm = i == 1 ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
        if (ClientArmInjury.missing(state, arm)) continue;
        boolean bent = Boolean.TRUE.equals(state.getRenderData(CastAnimations.BENT_ARMS));
        float bend = bent
            ? state.getRenderDataOrDefault(i == 1
                ? CastAnimations.BEND_LEFT : CastAnimations.BEND_RIGHT, 0.0f) : 0.0f;
        poses.pushPose();
        parent.root().translateAndRotate(poses);
        attach[i].translateAndRotate(poses);
        ClothingSleeves.submit(style, collector, poses, arm,
            state.skin.model() == PlayerModelType.SLIM, bend, light,
            OverlayTexture.NO_OVERLAY);
        poses.popPose();
      } else {
        // Style 3 has no body, leg or foot meshes in this class, so for style 3 only the sleeves
        // are drawn.
        if (style == 3) continue;
        // Body and legs use the shared fabric texture for the base shell, while feet use the
        // per-style equipment texture.
        Identifier main = i < 5 ? ClothingSleeves.FABRIC : ValmeTra.id(
            "textures/entity/equipment/humanoid/" +
                (style == 1 ? "gojo_uniform" : "sukuna_heian") + ".png");
        piece(poses, collector, attach[i], (style == 1 ? baseGojo : baseSukuna)[i], main, light);
        Identifier texture = ValmeTra.id(
            "textures/entity/equipment/details/" + (style == 1 ? "gojo_uniform" : "sukuna_heian") + ".png");
        // The detail mesh is drawn after the base, using the style's details texture.
        piece(poses, collector, attach[i], (style == 1 ? gojo : sukuna)[i], texture, light);
      }
    }
  }

  /**
   * Registered on the client event bus; the modifier fills STYLE for each avatar's render state.
   */
  @SubscribeEvent public static void modifiers(RegisterRenderStateModifiersEvent e) {
    e.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
      @Override public <T extends Avatar & ClientAvatarEntity> void accept(T entity, AvatarRenderState state) {
        var chest = entity.getItemBySlot(EquipmentSlot.CHEST);
        var legs = entity.getItemBySlot(EquipmentSlot.LEGS);
        var feet = entity.getItemBySlot(EquipmentSlot.FEET);
        // Each slot becomes 1, 2 or 3 according to the worn item, or 0 for anything else.
        int c = chest.is(SorcererEquipment.GOJO_COAT.get()) ? 1
            : chest.is(SorcererEquipment.SUKUNA_ROBE.get()) ? 2
            : chest.is(SorcererEquipment.YUJI_COAT.get()) ? 3 : 0;
        int l = legs.is(SorcererEquipment.GOJO_TROUSERS.get()) ? 1
            : legs.is(SorcererEquipment.SUKUNA_TROUSERS.get()) ? 2
            : legs.is(SorcererEquipment.YUJI_TROUSERS.get()) ? 3 : 0;
        int f = feet.is(SorcererEquipment.GOJO_BOOTS.get()) ? 1
            : feet.is(SorcererEquipment.SUKUNA_SANDALS.get()) ? 2
            : feet.is(SorcererEquipment.YUJI_SHOES.get()) ? 3 : 0;
        // For example, coat 1, trousers 2 and shoes 3 pack to 1 | 8 | 48 = 57.
        state.setRenderData(STYLE, c | (l << 2) | (f << 4));
        // A chest item hides the skin's jacket and sleeve overlays and trousers hide the pants
        // overlays; feet hide nothing.
        if (c != 0) state.showJacket = state.showLeftSleeve = state.showRightSleeve = false;
        if (l != 0) state.showLeftPants = state.showRightPants = false;
      }
    });
  }

}
