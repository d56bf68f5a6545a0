/*
 * Builds the geometry for regrowing and severed limbs. Severed legs use four model parts baked
 * once from the 64×64 skin layout. Regrowing and severed arms go through draw, which submits the
 * skin mesh from ArmMesh and then a clothing layer chosen by a tier number, each ending at the
 * same growth tip. Every submission uses translucent render types, passed through a tinting vertex
 * consumer so one alpha fades skin and clothing together.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;

/**
 * Meshes for regrowing and severed limbs, with matching clothing.
 */
public final class ArmRecoveryMesh {
    private ArmRecoveryMesh() {}

    /**
     * Baked once when the class loads and shared by every severed leg.
     */
    private static final ModelPart[] LEGS = legs();

    /** Right and left legs, plus their pants layers. */
    private static ModelPart[] legs() {
        // Index layout: bit 0 selects left, and indices 2 and 3 are the pants layers, so 0 is
        // right leg, 1 left leg, 2 right pants and 3 left pants.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        for (int i = 0; i < 4; i++) {
            boolean left = (i & 1) != 0;
            boolean pants = i >= 2;
            // Standard 64×64 skin offsets: right leg (0,16), left leg (16,48), right pants (0,32),
            // left pants (0,48).
            int u = pants || !left ? 0 : 16;
            int v = left ? 48 : (pants ? 32 : 16);
            root.addOrReplaceChild("leg" + i, CubeListBuilder.create().texOffs(u, v)
                    .addBox(-2.0f, 0.0f, -2.0f, 4, 12, 4, new CubeDeformation(pants ? 0.25f : 0.0f)),
                    PartPose.ZERO);
        }
        // Texture size 64×64 matches the skin the parts are rendered with.
        ModelPart baked = LayerDefinition.create(mesh, 64, 64).bakeRoot();
        return new ModelPart[]{baked.getChild("leg0"), baked.getChild("leg1"),
                baked.getChild("leg2"), baked.getChild("leg3")};
    }

    static void drawLeg(SubmitNodeCollector c, PoseStack poses, net.minecraft.resources.Identifier skin,
                        boolean left, boolean pants, int light, float alpha) {
        // Selects the leg by the legs() layout; adding 2 gives the matching pants layer.
        int index = left ? 1 : 0;
        // White tint, so only the alpha changes the skin's look.
        int color = OrbMath.argb(0xFFFFFF, alpha);
        GojoLayers.submit(c, poses, RenderTypes.entityTranslucent(skin), 1,
                (pose, vc) -> {
                    // ModelPart.render needs a pose stack, so a fresh one is loaded with the
                    // submitted pose.
                    PoseStack at = new PoseStack();
                    at.last().set(pose);
                    LEGS[index].render(at, vc, light, OverlayTexture.NO_OVERLAY, color);
                    if (pants) {
                        LEGS[index + 2].render(at, vc, light, OverlayTexture.NO_OVERLAY, color);
                    }
                });
    }

    /** Draws the regrowing arm and, per clothing style, its sleeve on top. */
    public static void draw(SubmitNodeCollector collector, PoseStack poses,
                            net.minecraft.resources.Identifier skin, HumanoidArm arm, boolean slim,
                            boolean sleeve, float bend, float progress, int tier, int light, int overlay,
                            float alpha) {
        // Zero growth or a fully faded alpha submits nothing.
        if (progress <= 0 || alpha <= 0) {
            return;
        }
        GojoLayers.submit(collector, poses, RenderTypes.entityTranslucent(skin), 1,
                (pose, vc) -> ArmMesh.growing(tint(vc, 0xFFFFFF, alpha), pose, arm,
                        slim, sleeve, bend, progress, light, overlay));
        // The tip is computed once and shared, so each sleeve stops exactly where the skin mesh
        // ends.
        final float end = ArmMesh.growthEnd(progress);
        // Tier 0 draws no clothing; tier 4 is a dark-tinted short sleeve, tier 5 a single garment
        // pass of kind 1, and other tiers draw fabric plus a cuff detail, with tier 6 reusing kind
        // 1.
        if (tier == 4) {
            // Short sleeve, ending at the current growth tip.
            net.minecraft.resources.Identifier fabric =
                    com.valmetra.ValmeTra.id("textures/entity/equipment/toji_fabric.png");
            GojoLayers.submit(collector, poses, RenderTypes.entityTranslucent(fabric), 1,
                    (pose, vc) -> ArmMesh.shortSleeve(tint(vc, 0x24272B, alpha), pose, arm, slim,
                            end, light, overlay));
        } else if (tier == 5) {
            net.minecraft.resources.Identifier fabric =
                    com.valmetra.ValmeTra.id("textures/entity/equipment/toji_fabric.png");
            GojoLayers.submit(collector, poses, RenderTypes.entityTranslucent(fabric), 1,
                    (pose, vc) -> ArmMesh.garment(tint(vc, 0xFFFFFF, alpha), pose, arm, slim,
                            bend, 1, false, light, overlay, end));
        } else if (tier != 0) {
            int kind = tier == 6 ? 1 : tier;
            String detail = tier == 2 ? "sukuna_heian" : "gojo_uniform";
            // Base fabric is submitted first, then the cuff detail texture over it.
            for (boolean cuff : new boolean[]{false, true}) {
                net.minecraft.resources.Identifier texture = cuff
                        ? com.valmetra.ValmeTra.id("textures/entity/equipment/details/" + detail + ".png")
                        : ClothingSleeves.FABRIC;
                GojoLayers.submit(collector, poses, RenderTypes.entityTranslucent(texture), 1,
                        (pose, vc) -> ArmMesh.garment(tint(vc, 0xFFFFFF, alpha), pose, arm, slim,
                                bend, kind, cuff, light, overlay, end));
            }
        }
    }

    /** Wraps a consumer, multiplying colours by rgb and alpha by alpha. */
    public static VertexConsumer tint(VertexConsumer next, int rgb, float alpha) {
        // Only colour calls change; position, UV, normal and line-width calls go through
        // unchanged.
        return new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) { next.addVertex(x, y, z); return this; }
            @Override
            public VertexConsumer setColor(int r, int g, int b, int a) {
                // Each channel is scaled by the matching byte of rgb and alpha by the factor: red
                // 255 with an rgb red byte of 0x24 gives 36, and alpha 255 at 0.5 rounds to 128.
                next.setColor(r * ((rgb >> 16) & 255) / 255, g * ((rgb >> 8) & 255) / 255,
                        b * (rgb & 255) / 255, Math.round(a * alpha));
                return this;
            }
            // Unpacks an ARGB int and routes it through the tinting setter, so packed colours are
            // tinted too.
            @Override public VertexConsumer setColor(int c) { return setColor(c >> 16 & 255, c >> 8 & 255, c & 255, c >>> 24); }
            @Override public VertexConsumer setUv(float u, float v) { next.setUv(u, v); return this; }
            @Override public VertexConsumer setUv1(int u, int v) { next.setUv1(u, v); return this; }
            @Override public VertexConsumer setUv2(int u, int v) { next.setUv2(u, v); return this; }
            @Override public VertexConsumer setNormal(float x, float y, float z) { next.setNormal(x, y, z); return this; }
            @Override public VertexConsumer setLineWidth(float width) { next.setLineWidth(width); return this; }
        };
    }
}
