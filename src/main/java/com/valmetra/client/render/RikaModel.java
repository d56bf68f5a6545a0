/*
 * Builds a cube-less skeleton of named joints and poses it each frame from a render state. layer()
 * defines the bone hierarchy and rest offsets, and the constructor finds the same parts by those
 * exact names, so the two must stay in step. For each bone, the constructor also stores the chain
 * of parts from body down to it. setupAnim resets every part, applies idle motion, then layers
 * attack, throw, rift, guard and beam adjustments in that order, so later stages override earlier
 * ones. transform replays a bone's chain onto a PoseStack so other rendering can follow that
 * joint's current pose.
 */
package com.valmetra.client.render;

import com.valmetra.yuta.PureLovePose;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

public final class RikaModel extends EntityModel<RikaRenderer.State> {
    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart jaw;
    private final ModelPart[] arms = new ModelPart[2];
    private final ModelPart[] forearms = new ModelPart[2];
    private final ModelPart[] hands = new ModelPart[2];
    private final ModelPart[] tail = new ModelPart[7];
    private final ModelPart[][] digits = new ModelPart[2][5];
    /**
     * Maps each bone name to its ancestry from body to the bone itself, ready for transform to
     * apply in parent-to-child order.
     */
    private final Map<String, ModelPart[]> paths = new HashMap<>();

    public RikaModel(ModelPart root) {
        super(root);
        body = root.getChild("body");
        head = body.getChild("head");
        jaw = head.getChild("jaw");
        paths.put("body", new ModelPart[] {body});
        paths.put("head", new ModelPart[] {body, head});
        paths.put("jaw", new ModelPart[] {body, head, jaw});

        tail[0] = body.getChild("tail");
        paths.put("tail", new ModelPart[] {body, tail[0]});
        // The tail chain is 7 parts: "tail" plus tail_1 to tail_6 from layer(), each a child of
        // the one before. For i = 2 the chain is {body, tail, tail_1, tail_2}, which is i + 2 = 4
        // entries, with i + 1 = 3 copied from tail.
        for (int i = 1; i < tail.length; i++) {
            tail[i] = tail[i - 1].getChild("tail_" + i);
            ModelPart[] chain = new ModelPart[i + 2];
            chain[0] = body;
            System.arraycopy(tail, 0, chain, 1, i + 1);
            paths.put("tail_" + i, chain);
        }
        // Index 0 is "left" here, while layer() builds left from side = 1. Only the names link the
        // two loops.
        for (int side = 0; side < 2; side++) {
            String sideName = side == 0 ? "left" : "right";
            arms[side] = body.getChild(sideName + "_arm");
            forearms[side] = arms[side].getChild(sideName + "_forearm");
            hands[side] = forearms[side].getChild(sideName + "_hand");
            paths.put(sideName + "_arm", new ModelPart[] {body, arms[side]});
            paths.put(sideName + "_forearm", new ModelPart[] {body, arms[side], forearms[side]});
            paths.put(sideName + "_hand", new ModelPart[] {body, arms[side], forearms[side], hands[side]});
            for (int i = 0; i < digits[side].length; i++) {
                // Digits 0 to 3 are the fingers and index 4 is the thumb.
                String name = sideName + (i == 4 ? "_thumb" : "_finger_" + i);
                digits[side][i] = hands[side].getChild(name);
                paths.put(name, new ModelPart[] {body, arms[side], forearms[side], hands[side], digits[side][i]});
            }
        }
    }

    public static LayerDefinition layer() {
        MeshDefinition mesh = new MeshDefinition();
        // Every part gets an empty cube list, so the mesh holds only joint offsets and no
        // geometry.
        PartDefinition body = mesh.getRoot().addOrReplaceChild("body", CubeListBuilder.create(), PartPose.ZERO);
        body.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.offset(0, -17, -1))
            .addOrReplaceChild("jaw", CubeListBuilder.create(), PartPose.offset(0, 0, -4));

        PartDefinition tail = body.addOrReplaceChild("tail", CubeListBuilder.create(), PartPose.offset(0, 7, 1));
        // Points are listed relative to "tail", and each offset is the difference from the
        // previous point. tail_2 therefore sits at (.5-0, 8.5-3, 3-1.5) = (.5, 5.5, 1.5) from
        // tail_1, and the rest positions add back up to the listed points.
        float[][] tailPath = {{0, 3, 1.5F}, {.5F, 8.5F, 3}, {2, 12.5F, 6}, {3.5F, 15, 10},
            {3, 16.2F, 14}, {.5F, 16.5F, 16.5F}};
        float[] previous = {0, 0, 0};
        for (int i = 0; i < tailPath.length; i++) {
            float[] p = tailPath[i];
            tail = tail.addOrReplaceChild("tail_" + (i + 1), CubeListBuilder.create(),
                PartPose.offset(p[0] - previous[0], p[1] - previous[1], p[2] - previous[2]));
            previous = p;
        }
        for (int side : new int[] {1, -1}) {
            String sideName = side == 1 ? "left" : "right";
            PartDefinition arm = body.addOrReplaceChild(sideName + "_arm", CubeListBuilder.create(),
                PartPose.offset(side * 11, -12, 0));
            PartDefinition forearm = arm.addOrReplaceChild(sideName + "_forearm",
                CubeListBuilder.create(), PartPose.offset(side, 13, 0));
            PartDefinition hand = forearm.addOrReplaceChild(sideName + "_hand",
                CubeListBuilder.create(), PartPose.offset(0, 13.2F, -.5F));
            for (int i = 0; i < 4; i++)
                hand.addOrReplaceChild(sideName + "_finger_" + i, CubeListBuilder.create(),
                    PartPose.offset((i - 1.5F) * 1.48F, 4.5F, -.5F));
            hand.addOrReplaceChild(sideName + "_thumb", CubeListBuilder.create(),
                PartPose.offset(side * 2.5F, .8F, -.5F));
        }
        return LayerDefinition.create(mesh, 16, 16);
    }

    private static float smooth(float x) { return OrbMath.smootherstep(x); }

    private static float sin(float x) { return Mth.sin(x); }

    @Override
    public void setupAnim(RikaRenderer.State state) {
        super.setupAnim(state);
        // Restores each part to its layer pose, so fields this method never assigns, such as x and
        // z positions, do not keep values from an earlier frame.
        root().getAllParts().forEach(ModelPart::resetPose);
        float t = state.ageInTicks;
        float breathe = sin(t * .075F); float walk = Mth.clamp(state.walkAnimationSpeed,0,1);
        body.y = -1.30F + breathe * .65F; body.xRot = .07F + walk * .16F + sin(t * .075F+.6F)*.018F;
        body.yRot = sin(t*.038F)*.025F; body.zRot = sin(t*.047F)*.023F;
        head.yRot = state.yRot * .012F + sin(t*.041F+.5F)*.035F;
        head.xRot = state.xRot * .009F + sin(t*.075F+1.2F)*.025F;
        head.zRot = -body.zRot * .55F + sin(t*.053F)*.018F;

        // slash is 0 at attack 0 and 1 and peaks at 1 at attack .5. Squared, it blends the jaw
        // from its mouth-driven pose to the attack snap.
        float slash = sin(Mth.PI * Mth.clamp(state.attack,0,1));
        // The .30 term keeps the jaw extra open while age is low and fades it with age / 32. The
        // mouth opening and side turn are scaled by 1 - slash², so they vanish at the attack peak.
        jaw.xRot = .10F + .035F*(1+breathe) + .48F*slash*slash + .30F*(1-smooth(state.age/32F)) + .55F * state.mouth.open() * (1-slash*slash); jaw.yRot = state.mouth.side() * (1-slash*slash);
        // Each segment lags the one before by .68 radians, and its swing grows with depth: yRot
        // amplitude rises from .10 at i = 0 to .136 at i = 6.
        for(int i=0;i<tail.length;i++){float phase=t*.062F-i*.68F; tail[i].yRot=sin(phase)*(.10F+i*.006F);
            tail[i].xRot=sin(phase+.85F)*(.035F+i*.003F) - walk*.025F; tail[i].zRot=sin(phase+.4F)*(.037F+i*.004F);}

        // s mirrors the z rotations between sides, and the 1.65 radian phase offset keeps the two
        // arms out of step. Digits lag a further .55 radians per index.
        for(int side=0;side<2;side++){float s=side==0?1:-1;float limb=t*.062F+side*1.65F;
            arms[side].zRot=s*(-.12F-breathe*.025F+sin(limb+.6F)*.02F); arms[side].xRot=sin(limb)*.105F-walk*.08F;
            forearms[side].xRot=-.12F+sin(limb-.8F)*.075F; forearms[side].yRot=sin(limb-1.1F)*.035F;
            hands[side].xRot=-.045F+sin(limb-1.4F)*.08F; hands[side].zRot=s*sin(limb-1.8F)*.045F;
            hands[side].yRot=sin(limb-1.2F)*.045F; for(int i=0;i<5;i++){digits[side][i].xRot=-.10F+sin(limb-i*.55F-2)*.075F; digits[side][i].zRot=sin(limb-i*.55F)*.018F;}}

        if (state.attack > 0) {
            float p = state.attack;
            // The easing inputs reach 1 at p = .25 (wind), .55 (cut) and 1 (recover), splitting
            // the swing into three consecutive phases.
            float wind = smooth(p / .25F);
            float cut = smooth((p - .25F) / .30F);
            float recover = smooth((p - .55F) / .45F);
            float swipe = slash * slash;
            // Only the arm on the attacking side moves. state.left selects index 0, the arm named
            // "left".
            int side = state.left ? 0 : 1;
            float s = state.left ? 1 : -1;
            arms[side].xRot += -.70F * wind + 1.8F * cut - 1.1F * recover;
            arms[side].zRot += s * (.6F * wind - 1.15F * cut + .55F * recover);
            forearms[side].xRot += -.55F * wind + .5F * cut + .05F * recover;
            hands[side].xRot -= .16F * swipe; for (ModelPart f : digits[side]) f.xRot -= .18F * swipe;
            // The torso twist is multiplied by 1 - recover, so it returns to idle as the recovery
            // completes.
            body.yRot += s * (wind - 1.9F * cut) * (1 - recover) * .22F;
            head.xRot -= .12F * swipe;
        }
        if (state.throwing > 0) {
            float p = state.throwing;
            // Only index 1, the arm named "right", throws. held rises with wind-up and falls with
            // recovery, and release is weighted by 1 - recover, so both terms end at zero.
            float wind = smooth(p / .40F);
            float release = smooth((p - .48F) / .20F);
            float recover = smooth((p - .68F) / .32F);
            float held = wind * (1 - recover);
            arms[1].xRot += -2.25F * held + 1.35F * release * (1 - recover); arms[1].zRot += .24F * held;
            forearms[1].xRot -= .60F * held; for (ModelPart f : digits[1]) f.xRot -= .50F * wind * (1 - release);
            hands[1].xRot -= .20F * held;
            body.yRot -= .24F * held - .40F * release * (1 - recover);
            body.xRot += .15F * release * (1 - recover);
        }

        // With state.vanish positive, both curves follow vanish. Otherwise they follow age, and
        // riftPose stays full for early ages and fades between age 18 and 32.
        float vanish = riftPose(state), open = riftOpening(state);
        if (vanish > 0) {
            // Lerping toward fixed targets means a vanish of 1 replaces the animated rotation
            // outright, and 0 leaves it unchanged. open then shifts the arm and finger targets.
            body.xRot = Mth.lerp(vanish, body.xRot, .23F);
            head.xRot = Mth.lerp(vanish, head.xRot, -.14F);
            jaw.xRot += .25F * vanish;
            for (int side = 0; side < 2; side++) {
                float s = side == 0 ? 1 : -1;
                arms[side].xRot = Mth.lerp(vanish, arms[side].xRot, -1.44F + .37F * open);
                arms[side].zRot = Mth.lerp(vanish, arms[side].zRot, s * (.58F - 1.39F * open));
                forearms[side].xRot = Mth.lerp(vanish, forearms[side].xRot, -.69F + .51F * open);
                hands[side].xRot = Mth.lerp(vanish, hands[side].xRot, .34F - .24F * open);
                for (ModelPart finger : digits[side]) finger.xRot = Mth.lerp(vanish,finger.xRot,-.64F+.46F*open);
            }
        }
        // Scaling by 1 - vanish lets the rift pose suppress the guard. Guard still runs after the
        // rift block, so it overrides everything above it except the beam.
        float guard = smooth(state.guard) * (1 - vanish);
        for (int side = 0; side < 2; side++) {
            arms[side].xRot = Mth.lerp(guard,arms[side].xRot,-1.25F); arms[side].zRot = Mth.lerp(guard,arms[side].zRot,side==0?-.58F:.58F);
            forearms[side].xRot = Mth.lerp(guard,forearms[side].xRot,-.70F); hands[side].xRot = Mth.lerp(guard,hands[side].xRot,-.08F);
        }

        if (state.beam > 0) {
            // release, from beamFade, weights the move toward the beam pose. Multiplying a
            // rotation by 1 - release fades it to zero when release reaches 1.
            float release=OrbMath.smootherstep(state.beamFade); float w=PureLovePose.prepare(state.beam);
            body.y=Mth.lerp(release,body.y,-1.30F); body.xRot*= (1f-release); body.yRot*= (1f-release); body.zRot*= (1f-release);
            head.yRot*= (1f-release); head.zRot*= (1f-release); head.xRot=Mth.lerp(release,head.xRot,state.xRot*.017453292F*.45F);
            jaw.xRot=Mth.lerp(release,jaw.xRot,.19F+.035F*sin(t*.12F)); jaw.yRot*= (1f-release);
            for(int side=0;side<2;side++){arms[side].xRot=Mth.lerp(release,arms[side].xRot,PureLovePose.armX(state.beam,state.xRot*.017453292F)); arms[side].zRot=Mth.lerp(release,arms[side].zRot,PureLovePose.armZ(state.beam,side));
                forearms[side].xRot=Mth.lerp(release,forearms[side].xRot,PureLovePose.foreX(state.beam)); forearms[side].yRot*= (1f-release);
                hands[side].xRot=Mth.lerp(release,hands[side].xRot,PureLovePose.handX(state.beam)); hands[side].yRot*= (1f-release); hands[side].zRot*= (1f-release);
                for(int i=0;i<5;i++){digits[side][i].xRot=Mth.lerp(release,digits[side][i].xRot,-.30F*w+.035F*sin(t*.13F+i)); digits[side][i].zRot*= (1f-release);}}
            // Tail yaw is reduced by at most 70 percent, at w * release = 1, rather than zeroed.
            for(int i=0;i<tail.length;i++){tail[i].xRot-=.03F*w*release; tail[i].yRot*= (1f-.7f*w*release);}
        }
    }

    public static float riftOpening(RikaRenderer.State state) {
        // During a vanish, the opening eases in by vanish .26 and closes between .68 and 1.
        // Otherwise it rises over ages 1 to 15 and closes over ages 23 to 32.
        return state.vanish > 0 ? OrbMath.smootherstep(state.vanish / .26F) * (1 - OrbMath.smootherstep((state.vanish - .68F)/.32F)) : OrbMath.smootherstep((state.age - 1F) / 14F) * (1 - OrbMath.smootherstep((state.age - 23F) / 9F));
    }

    private static float riftPose(RikaRenderer.State state) {
        return state.vanish > 0 ? OrbMath.smoothstep(0,.24F,state.vanish)*(1-OrbMath.smoothstep(.85F,1,state.vanish)) : 1-OrbMath.smoothstep(18F,32F,state.age);
    }

    /**
     * Applies root first, then each ancestor in order, so the stack ends at the bone's frame in
     * the pose setupAnim last set. Names absent from paths throw rather than leaving the stack
     * only partly transformed.
     */
    public void transform(String bone, PoseStack poseStack) {
        root().translateAndRotate(poseStack);
        ModelPart[] chain = paths.get(bone);
        if (chain == null) throw new IllegalArgumentException("Unknown Rika joint: " + bone);
        for (ModelPart part : chain) part.translateAndRotate(poseStack);
    }
}
