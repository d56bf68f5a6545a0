/*
 * Builds a flat wheel mesh out of boxes: add hangs a hub part named n from the given parent, then
 * attaches eight knobbed spokes and forty rim segments beneath it. standalone gives add its own
 * fresh mesh, bakes it at a 256x256 texture size and returns the result of MahoragaSculpt.refine.
 */
package com.valmetra.client.render;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/** Adaptation wheel: hub, 8 spokes with knobs and a 40-segment rim, laid flat in the XZ plane. */
public final class AdaptationWheelModel {
    private AdaptationWheelModel() {}

    /**
     * addOrReplaceChild overwrites any existing child named n.
     */
    public static void add(PartDefinition root, String n, PartPose pose) {
        PartDefinition wheel = root.addOrReplaceChild(n, CubeListBuilder.create()
                .texOffs(80, 0).addBox(-2f, -1.1f, -2f, 4f, 2.2f, 4f)       // hub
                .texOffs(96, 0).addBox(-1.2f, -1.4f, -1.2f, 2.4f, 2.8f, 2.4f), // hub cap
                pose);
        for (int i = 0; i < 8; i++) {
            // Steps of pi/4 (45°) give eight spokes around the full circle.
            float a = i * (float) Math.PI / 4f;
            // spoke rides out along +Z so the Y-rotation fans it around the disc
            PartDefinition spoke = wheel.addOrReplaceChild("spoke" + i, CubeListBuilder.create()
                    .texOffs(80, 8).addBox(-0.45f, -0.45f, 1.8f, 0.9f, 0.9f, 12f),
                    PartPose.rotation(0f, a, 0f));
            // three-box knob at the spoke tip
            spoke.addOrReplaceChild("knob", CubeListBuilder.create()
                    .texOffs(96, 8).addBox(-1.35f, -1.8f, 12.55f, 2.7f, 3.6f, 2.7f)
                    .addBox(-1.8f, -1.25f, 12.1f, 3.6f, 2.5f, 3.6f)
                    .addBox(-1.1f, -2.05f, 12.8f, 2.2f, 4.1f, 2.2f),
                    PartPose.ZERO);
        }
        for (int i = 0; i < 40; i++) {
            // Steps of pi/20 (9°) give 40 segments around a full 360°.
            float a = i * (float) Math.PI / 20f;
            // With a=pi/2 (i=10), the segment sits at (10.8, 0, 0). Its rotation by the same angle
            // turns its long X edge tangent to the circle.
            wheel.addOrReplaceChild("rim" + i, CubeListBuilder.create()
                    .texOffs(80, 24).addBox(-0.85f, -0.35f, -0.35f, 1.7f, 0.7f, 0.7f),
                    PartPose.offsetAndRotation((float) Math.sin(a) * 10.8f, 0f, (float) Math.cos(a) * 10.8f,
                            0f, a, 0f));
        }
    }

    public static ModelPart standalone() {
        MeshDefinition mesh = new MeshDefinition();
        add(mesh.getRoot(), "wheel", PartPose.ZERO);
        return MahoragaSculpt.refine(LayerDefinition.create(mesh, 256, 256).bakeRoot());
    }
}
