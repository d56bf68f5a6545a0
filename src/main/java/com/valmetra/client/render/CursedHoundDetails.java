/*
 * Attaches extra decorative cubes to four existing parts of a hound model. The jaw gets a chin
 * plate; the head gets jowls, fangs, brows and a crest; the tail gets a ridge; and the body gets
 * shoulder pads, two rows of mane tufts and a back crest. Each cube becomes a child of the part
 * passed in, so it follows that part's animation; the chin, for example, moves with the jaw. The
 * parameters are changed in place, and the class keeps no state of its own.
 */
package com.valmetra.client.render;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.PartDefinition;

final class CursedHoundDetails {

    /**
     * All four arguments must belong to the same mesh under construction. Children are added with
     * addOrReplaceChild, so calling this twice replaces the same-named details rather than
     * doubling them. A detail name equal to an existing child of the same parent would replace
     * that child.
     */
    static void add(final PartDefinition body, final PartDefinition head,
            final PartDefinition jaw, final PartDefinition tail) {
        // Hung from the jaw rather than the head, so the chin opens and closes with the mouth.
        jaw.addOrReplaceChild("detail_chin", CubeListBuilder.create()
                .texOffs(0, 26).addBox(-4.6F, -0.7F, -2.5F, 9.2F, 2.3F, 6.5F),
                PartPose.offsetAndRotation(0.0F, 1.6F, -5.8F, -0.13963F,
                        0.0F, 0.0F));

        // Right and left pieces are mirror images: the left pose negates the x offset and the y
        // and z rotations, and the box's x range is flipped. For example, the right jowl spans x
        // -1.3 to 0.6 and the left one -0.6 to 1.3, while both sides read the same texture region.
        head.addOrReplaceChild("detail_jowl_right", CubeListBuilder.create()
                .texOffs(0, 22).addBox(-1.3F, -2.4F, -4.8F, 1.9F, 5.8F, 7.8F),
                PartPose.offsetAndRotation(-5.0F, 1.0F, -3.0F, 0.15708F,
                        -0.20944F, -0.15708F));
        // Fangs hang from the head, not the jaw, so they stay in place while the mouth opens.
        head.addOrReplaceChild("detail_fang_right", CubeListBuilder.create()
                .texOffs(64, 100).addBox(-0.5F, -1.1F, -0.8F, 1.35F, 5.1F, 1.6F),
                PartPose.offsetAndRotation(-6.0F, 2.0F, -7.55F, -0.22689F,
                        -0.08727F, 0.17453F));
        head.addOrReplaceChild("detail_brow_right", CubeListBuilder.create()
                .texOffs(48, 26).addBox(-0.2F, -0.6F, -1.8F, 2.75F, 1.6F, 3.5F),
                PartPose.offsetAndRotation(-3.3F, -3.0F, -4.8F, -0.20944F,
                        -0.17453F, 0.15708F));
        head.addOrReplaceChild("detail_jowl_left", CubeListBuilder.create()
                .texOffs(0, 22).addBox(-0.6F, -2.4F, -4.8F, 1.9F, 5.8F, 7.8F),
                PartPose.offsetAndRotation(5.0F, 1.0F, -3.0F, 0.15708F,
                        0.20944F, 0.15708F));
        head.addOrReplaceChild("detail_fang_left", CubeListBuilder.create()
                .texOffs(64, 100).addBox(-0.5F, -1.1F, -0.8F, 1.35F, 5.1F, 1.6F),
                PartPose.offsetAndRotation(4.7F, 2.0F, -7.55F, -0.22689F,
                        0.08727F, -0.17453F));
        head.addOrReplaceChild("detail_brow_left", CubeListBuilder.create()
                .texOffs(48, 26).addBox(-1.3F, -0.6F, -1.8F, 2.75F, 1.6F, 3.5F),
                PartPose.offsetAndRotation(3.3F, -3.0F, -4.8F, -0.20944F,
                        0.17453F, -0.15708F));
        // Centred at x 0, so only an x tilt is needed; it sits 5 units above and 2 behind the head
        // pivot.
        head.addOrReplaceChild("detail_crest", CubeListBuilder.create()
                .texOffs(100, 77).addBox(-2.6F, -4.2F, -4.3F, 5.2F, 5.2F, 6.7F),
                PartPose.offsetAndRotation(0.0F, -5.0F, 2.0F, 0.40143F,
                        0.0F, 0.0F));
        // Rides on the tail part, so it follows any tail swing.
        tail.addOrReplaceChild("detail_tail_ridge", CubeListBuilder.create()
                .texOffs(108, 79).addBox(-0.8F, -3.1F, -1.0F, 1.6F, 3.2F, 3.7F),
                PartPose.offsetAndRotation(0.0F, -0.1F, 1.6F, 0.34907F,
                        0.0F, 0.0F));

        // Shoulder pads span x -2.6 to 1.8 on the right and -1.8 to 2.6 on the left, around pivots
        // at x -5.2 and 5.2.
        body.addOrReplaceChild("detail_shoulder_right", CubeListBuilder.create()
                .texOffs(44, 42).addBox(-2.6F, -2.8F, -4.0F, 4.4F, 6.8F, 10.0F),
                PartPose.offsetAndRotation(-5.2F, -8.0F, -6.0F, -0.22689F,
                        0.15708F, 0.22689F));
        // The four right tufts step back along the neck. Each one moves 3.1 back in z and 0.7 down
        // in y, tilts about 0.052 rad less in x, and is 0.07 narrower, from 1.9 wide down to 1.69.
        body.addOrReplaceChild("detail_mane_right_0", CubeListBuilder.create()
                .texOffs(105, 78).addBox(-1.1F, -1.8F, -1.0F, 1.9F, 3.8F, 4.6F),
                PartPose.offsetAndRotation(-3.1F, -12.0F, -5.8F, 0.54105F,
                        -0.19199F, 0.29671F));
        body.addOrReplaceChild("detail_mane_right_1", CubeListBuilder.create()
                .texOffs(105, 78).addBox(-1.08F, -1.8F, -1.0F, 1.83F, 3.8F, 4.6F),
                PartPose.offsetAndRotation(-3.4F, -11.3F, -2.7F, 0.48869F,
                        -0.19199F, 0.29671F));
        body.addOrReplaceChild("detail_mane_right_2", CubeListBuilder.create()
                .texOffs(105, 78).addBox(-1.06F, -1.8F, -1.0F, 1.76F, 3.8F, 4.6F),
                PartPose.offsetAndRotation(-3.7F, -10.6F, 0.4F, 0.43633F,
                        -0.19199F, 0.29671F));
        body.addOrReplaceChild("detail_mane_right_3", CubeListBuilder.create()
                .texOffs(105, 78).addBox(-1.04F, -1.8F, -1.0F, 1.69F, 3.8F, 4.6F),
                PartPose.offsetAndRotation(-4.0F, -9.9F, 3.5F, 0.38397F,
                        -0.19199F, 0.29671F));
        body.addOrReplaceChild("detail_shoulder_left", CubeListBuilder.create()
                .texOffs(44, 42).addBox(-1.8F, -2.8F, -4.0F, 4.4F, 6.8F, 10.0F),
                PartPose.offsetAndRotation(5.2F, -8.0F, -6.0F, -0.22689F,
                        -0.15708F, -0.22689F));
        // The left tufts repeat the right ones with the x offset, y rotation and z rotation
        // negated and each box's x range flipped. For example, tuft 1 spans -0.75 to 1.08 here
        // against -1.08 to 0.75 on the right.
        body.addOrReplaceChild("detail_mane_left_0", CubeListBuilder.create()
                .texOffs(105, 78).addBox(-0.8F, -1.8F, -1.0F, 1.9F, 3.8F, 4.6F),
                PartPose.offsetAndRotation(3.1F, -12.0F, -5.8F, 0.54105F,
                        0.19199F, -0.29671F));
        body.addOrReplaceChild("detail_mane_left_1", CubeListBuilder.create()
                .texOffs(105, 78).addBox(-0.75F, -1.8F, -1.0F, 1.83F, 3.8F, 4.6F),
                PartPose.offsetAndRotation(3.4F, -11.3F, -2.7F, 0.48869F,
                        0.19199F, -0.29671F));
        body.addOrReplaceChild("detail_mane_left_2", CubeListBuilder.create()
                .texOffs(105, 78).addBox(-0.7F, -1.8F, -1.0F, 1.76F, 3.8F, 4.6F),
                PartPose.offsetAndRotation(3.7F, -10.6F, 0.4F, 0.43633F,
                        0.19199F, -0.29671F));
        body.addOrReplaceChild("detail_mane_left_3", CubeListBuilder.create()
                .texOffs(105, 78).addBox(-0.65F, -1.8F, -1.0F, 1.69F, 3.8F, 4.6F),
                PartPose.offsetAndRotation(4.0F, -9.9F, 3.5F, 0.38397F,
                        0.19199F, -0.29671F));
        body.addOrReplaceChild("detail_crest_body", CubeListBuilder.create()
                .texOffs(100, 82).addBox(-2.1F, -4.0F, -3.6F, 4.2F, 4.0F, 8.1F),
                PartPose.offsetAndRotation(0.0F, -12.0F, -2.5F, 0.33161F,
                        0.0F, 0.0F));
    }

    /**
     * Blocks instances; add is static.
     */
    private CursedHoundDetails() {
    }
}
