/*
 * Builds a stitched-doll humanoid from many small baked cubes once, then draws it each frame with
 * per-seed proportions, colours and pose. The static block fills PARTS through box and seam. Each
 * piece records the joint it hangs from, a colour role and the form mask current when it was
 * added. draw looks up the appearance for a seed and skips pieces whose mask lacks that form's
 * bit. It places every remaining piece at its joint with scale and rotation, then submits it as
 * custom geometry tinted from the palette.
 */
package com.valmetra.client.render;

import com.valmetra.mahito.TransfiguredAppearance;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Quaternionf;

public final class TransfiguredModel {
    /**
     * These colour constants double as role keys: tint compares a piece's colour against SKIN,
     * PALE, THREAD and EYE to pick its final colour, so their values must stay distinct.
     */
    private static final int SKIN = 0xB4A0AF, PALE = 0xD1BEC2, DARK = 0x776579, THREAD = 0x322638, EYE = 0xEAE0D7;
    private record Piece(ModelPart part, int joint, int color, int forms) {}
    // Bit mask of the appearance forms that pieces added next are shown for.
    private static int forms = 0b111111;
    private static final List<Piece> PARTS = new ArrayList<>();
    /**
     * Pivot of each joint in model units, divided by 16 in draw: index 0 is the body, 1 the head,
     * 2 and 3 the arms, 4 and 5 the legs, matching the per-joint cases in draw.
     */
    private static final float[][] JOINTS = {
            {0,12,0},{0,8,-1},{5,9,0},{-5,9,0},{2.8f,18,0},{-2.6f,18,0}
    };

    static {
        // Pieces read forms when they are created, so each extras block below sets a single bit (2
        // is form 1, 4 is form 2, up to 32 for form 5). The closing reset to all keeps any later
        // additions visible in all six forms.
        int all = 0b111111;
        // Body.
        box(0, PALE, -5.0f,-3.0f,-1.5f,1.0f,3.0f,3.0f); box(0, DARK, 3.7f,-2.7f,-1.8f,1.5f,4.0f,3.8f);
        box(0, SKIN, -4.7f,-4.0f,-2.7f,9.4f,9.0f,5.4f); box(0, DARK, -3.8f,5.0f,-2.2f,7.6f,2.0f,4.4f);
        box(0, PALE, -4.9f,-0.5f,-2.9f,4.4f,5.0f,2.0f); box(0, DARK, 0.3f,-3.8f,-2.85f,4.0f,3.5f,0.2f);
        seam(0,-0.4f,-3.4f,-2.96f,8.0f,true); seam(0,-4.3f,2.6f,-3.04f,8.4f,false); seam(0,-3.3f,-2.8f,2.76f,6.4f,false);

        // Head: eyes and a toothed mouth.
        box(1, SKIN, -3.5f,-7.0f,-3.0f,7.0f,7.0f,6.0f); box(1, PALE, -3.7f,-5.5f,-3.15f,3.0f,4.0f,0.3f);
        box(1, DARK, 1.0f,-7.15f,-2.5f,2.5f,3.0f,0.3f); box(1, THREAD, -2.7f,-4.8f,-3.22f,1.6f,1.3f,0.15f);
        box(1, EYE, -2.3f,-4.5f,-3.4f,0.7f,0.7f,0.15f); box(1, THREAD, 0.7f,-4.1f,-3.2f,2.0f,1.0f,0.14f);
        box(1, EYE, 1.4f,-3.9f,-3.36f,0.7f,0.45f,0.15f); box(1, THREAD, -2.2f,-1.8f,-3.23f,4.5f,1.2f,0.15f);
        for (int i=0; i<5; i++) box(1,PALE,-1.9f+i*0.8f,-1.85f,-3.4f,0.35f,0.7f,0.15f);
        seam(1,-0.3f,-6.8f,-3.28f,5.0f,true); seam(1,-3.0f,-5.2f,3.02f,5.8f,false);

        // Arms with fingers.
        box(2, PALE,-1.5f,-1.0f,-1.8f,3.0f,8.0f,3.6f); box(2, SKIN,-1.2f,7.0f,-1.6f,2.4f,7.0f,3.2f);
        box(2, DARK,-1.6f,13.0f,-2.0f,3.2f,3.0f,4.0f);
        // Each pass adds one finger to joint 2, spaced 0.9 apart with the middle one 0.7 longer,
        // and the same loop also adds three pieces to joint 3.
        for(int i=0;i<3;i++){box(2,PALE,-1.3f+i*0.9f,15,-2,0.65f,2+(i==1?0.7f:0),1.3f);box(3,DARK,-1.5f+i*1.05f,11,-2.2f,0.75f,1.8f,1.4f);}
        seam(2,-1.5f,4,-1.88f,3,false); seam(2,-0.2f,7.2f,-1.7f,5,true);

        // Other arm, then the legs.
        box(3, DARK,-2.0f,-1.0f,-2.2f,4.0f,6.0f,4.4f); box(3,SKIN,-1.5f,5.0f,-1.8f,3,5,3.6f); box(3,PALE,-1.9f,9.0f,-2.2f,3.8f,3.0f,4.4f);
        seam(3,-1.7f,2,-2.3f,3.4f,false); seam(3,-1.4f,7,-1.9f,2.8f,false); box(4,SKIN,-1.6f,0,-1.7f,3.2f,5.5f,3.4f);
        box(4,DARK,-1.8f,4.5f,-2.9f,3.6f,1.5f,4.8f); seam(4,-1.5f,2.5f,-1.8f,3,false); box(5,PALE,-1.4f,0,-1.6f,2.8f,5.5f,3.2f);
        box(5,SKIN,-1.5f,4.5f,-2.6f,3,1.5f,4.2f); seam(5,-0.2f,.5f,-1.7f,4,true);

        // Extras shown only for particular forms.
        forms=2; box(0,DARK,-5.8f,-5,0,4,5,4.4f); box(0,SKIN,1,-5.4f,.6f,4.6f,5.4f,4); seam(0,-4.8f,-2,4.5f,8,false);
        forms=4; box(2,DARK,-2.8f,12,-3.1f,5.6f,5.5f,5.9f); box(3,SKIN,-3.0f,8.5f,-3,6,5.2f,6);
        box(0,DARK,-5.0f,-5,-1.8f,10,3.2f,4.6f);
        forms=8; box(1,DARK,-3.4f,-5.4f,-3.55f,6.8f,3.0f,0.4f); box(1,EYE,-1.3f,-5.0f,-4.0f,2.6f,2,0.35f); box(1,THREAD,-0.3f,-4.7f,-4.4f,0.6f,1.35f,0.2f); box(0,THREAD,-3.4f,-0.8f,-3.2f,6.8f,3.8f,0.4f);
        for(int i=0;i<6;i++){box(0,PALE,-3+i*1.05f,-0.8f,-3.65f,0.55f,.9f,.2f);box(0,PALE,-3+i*1.05f,2.1f,-3.65f,.55f,.9f,.2f);}
        forms=16; box(0,SKIN,3,-7.5f,-1,4.2f,4,3.8f); box(0,THREAD,3.7f,-6.4f,-1.15f,.7f,.8f,.2f); box(0,THREAD,5.6f,-6.1f,-1.15f,.7f,.6f,.2f); box(0,THREAD,4,-4.5f,-1.2f,2.5f,.4f,.2f); seam(0,5,-7,-1.3f,2.6f,true);
        forms=32; box(2,PALE,-2.2f,-3,-2,4.4f,4,4); box(3,DARK,-2.5f,-3,-2.4f,5,4,4.8f);
        for(int i=0;i<3;i++){box(0,PALE,-3.8f,-3+i*2.3f,-3,7.6f,1.1f,0.6f); box(1,DARK,-4.2f,-6+i*1.6f,-1.6f,1.3f,0.7f,3.5f);}
        forms=all;
    }

    /**
     * Each call bakes its own one-cube mesh on a 16x16 texture and keeps only the child part, so
     * every piece can be tinted and transformed on its own; the piece captures the forms value at
     * call time.
     */
    private static void box(int j, int c, float x,float y,float z,float w,float h,float d){MeshDefinition m=new MeshDefinition();m.getRoot().addOrReplaceChild("box",CubeListBuilder.create().addBox(x,y,z,w,h,d),PartPose.ZERO);PARTS.add(new Piece(LayerDefinition.create(m,16,16).bakeRoot().getChild("box"),j,c,forms));}
    /**
     * Adds a 0.18-wide thread strip of length len, along y when vertical and along x otherwise,
     * then pale cross stitches every 1.25 units from 0.5 while below len, set 0.04 further
     * forward. For len 8 the stitches fall at 0.5, 1.75, 3, 4.25, 5.5 and 6.75, six in all.
     */
    private static void seam(int j,float x,float y,float z,float len,boolean vertical){box(j,THREAD,x,y,z,vertical?0.18f:len,vertical?len:0.18f,0.08f);for(float v=.5f;v<len;v+=1.25f)box(j,PALE,vertical?x-.65f:x+v,vertical?y+v:y-.6f,z-.04f,vertical?1.45f:.18f,vertical?.18f:1.4f,.1f);}

    /**
     * role is one of the colour constants and form is the palette index, which must lie from 0 to
     * 4 to index tints. THREAD ignores the palette and EYE changes only for palette 2. SKIN and
     * PALE take columns 0 and 1, and any other role falls to the dark column 2. Row 0 repeats the
     * default SKIN, PALE and DARK.
     */
    private static int tint(int role, int form) {
        int[][] tints = {{0xB4A0AF,0xD1BEC2,0x776579},{0x8D9DAE,0xC6CDD0,0x4E5C70},{0x9DA88C,0xD0CDB2,0x56624D},{0xBE9C86,0xDEC4A8,0x78574F},{0x8C858E,0xC1B9B9,0x504653}};
        if(role==THREAD) return 0x29232F; if(role==EYE) return form==2?0xF4E3A7:0xEBE5DE; return tints[form][role==SKIN?0:role==PALE?1:2];
    }

    public static void draw(PoseStack pose, SubmitNodeCollector nodes, int light, float age, float walk, float amount, float attack, int seed, float opacity) {
        // The swing amplitude grows with walk speed but caps at 0.65 radians once amount reaches
        // about 0.43.
        float w=(float)Math.sin(walk*.7f)*Math.min(.65f,amount*1.5f);
        // seed%7 shifts the sway phase by -6 to 6, since the remainder keeps the seed's sign; the
        // sway stays within 0.045 radians either way.
        float idle=(float)Math.sin(age*.07f+seed%7)*.045f;
        // The square root front-loads the strike: swing is 0 at attack 0 and 1, and peaks at 1
        // when attack is 0.25, because sqrt gives 0.5 and sin(π/2) is 1.
        float swing=(float)Math.sin(Math.sqrt(Math.clamp(attack,0,1))*Math.PI);
        TransfiguredAppearance.Look look=TransfiguredAppearance.of(seed);
        for(Piece p:PARTS){
            // Bit n of a piece's mask stands for form n, so a piece added under forms=4 is drawn
            // only when look.form() is 2.
            if((p.forms&(1<<look.form()))==0)continue;
            int j=p.joint; pose.pushPose();
            pose.translate(JOINTS[j][0]/16,JOINTS[j][1]/16,JOINTS[j][2]/16);
            if(j==1)pose.scale(look.head(),look.head(),look.head());
            if(j==0)pose.scale(look.bulk(),1,look.form()==1?1.3f:look.bulk());
            if(j==2||j==3)pose.scale(look.form()==2?1.2f:1,look.arms(),1);
            // Form 4 shortens the legs to 85 percent. Legs span 6 units (the lower box ends at
            // 4.5+1.5), so they lose 0.9 units. The 0.05625 shift (0.9/16) moves the hip by that
            // much, so the feet stay where they were: 0.9+6×0.85 is 6.
            if(look.form()==4&&j>=4){pose.translate(0,.05625f,0);pose.scale(1,.85f,1);}
            // Arms swing against each other and against the legs: arm 2 takes -w, arm 3 +w, leg 4
            // +w and leg 5 -w. Arm 2 also lifts by 1.4 times swing and arm 3 by swing, so at w 0
            // and swing 1 arm 2 sits at -1.55 radians.
            float rx=j==2?-w-.15f-swing*1.4f:j==3?w-.35f-swing:j==4?w:j==5?-w:0;
            if(look.form()==0&&(j==2||j==3)) rx-=.5f;
            float rz=j==1?-.12f+idle:j==2?-.16f-idle:j==3?.21f+idle:j==0?idle*.35f:0;
            pose.mulPose(new Quaternionf().rotationXYZ(rx,0,rz)); int color=OrbMath.argb(tint(p.color,look.palette()),opacity);
            // Opacity below 0.999 switches to the translucent render type so the death fade
            // blends; otherwise cutout is used.
            nodes.order(1).submitCustomGeometry(pose,opacity<.999f?RenderTypes.entityTranslucent(BlueSphereLayer.WHITE):RenderTypes.entityCutout(BlueSphereLayer.WHITE),(s,c)->{
                // The callback gets a single pose, so it is copied into a fresh PoseStack because
                // ModelPart.render takes a stack.
                PoseStack local=new PoseStack();local.last().set(s);p.part.render(local,c,light,OverlayTexture.NO_OVERLAY,color);});
            pose.popPose();
        }
    }
    private TransfiguredModel(){}
}
