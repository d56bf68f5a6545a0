/*
 * Records at most one kick per actor id with its start game time, turns it into a time-weighted
 * Pose, and applies that pose to a humanoid model. start() stores the kick and spawns a particle
 * burst; pose() turns elapsed ticks plus the partial tick into weight and reach, returning null
 * after DURATION ticks. apply() lerps legs, body, head and arms toward the kick targets by that
 * weight. The kick map is cleared whenever the level changes.
 */
package com.valmetra.client.anim;

import com.valmetra.ValmeTra;
import com.valmetra.client.PhotonAnchors;
import com.valmetra.client.render.OrbMath;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** A Dabura leg-spar kick as humanoid pose deltas: exactly one leg kicks while the arms counterbalance,
 * with a particle burst at the kicking foot. */
public final class DaburaKickAnimations {
    /**
     * weight blends the model toward the targets; reach extends the kick and the lean.
     */
    public record Pose(boolean left, float weight, float reach) {}
    private record Kick(boolean left, long start) {}

    public static final ContextKey<Pose> KICK = new ContextKey<>(ValmeTra.id("dabura_kick"));
    private static final int DURATION=11;
    private static final Map<Integer, Kick> kicks = new HashMap<>();
    private static ClientLevel world;

    public static void start(int actor, boolean left, Vec3 direction) {
        var level=Minecraft.getInstance().level;
        if(world!=level){world=level;kicks.clear();}
        if(world==null)return;long now=world.getGameTime();
        // Expired kicks are pruned only here; a new kick by the same actor replaces the old one.
        kicks.values().removeIf(k->now-k.start>=DURATION);kicks.put(actor,new Kick(left,now));
        Entity e=world.getEntity(actor);
        // The burst sits 0.7 up and 0.62 ahead of the actor, offset 0.13 sideways with a sign
        // chosen by the kicking side.
        if(e!=null){Vec3 fwd=direction.normalize();Vec3 side=new Vec3(fwd.z,0,-fwd.x).normalize().scale(left?-0.13:0.13);
            PhotonAnchors.burst(PhotonAnchors.DABURA_STEP_TRAIL,e.position().add(0,0.7,0).add(fwd.scale(0.62)).add(side),fwd.toVector3f(),actor,1.1F);}
    }

    public static Pose pose(Entity actor,float partial) {
        // Null when the actor is in another level, has no kick, or its kick has expired.
        if(actor.level()!=world)return null;Kick k=kicks.get(actor.getId());if(k==null)return null;
        float age=world.getGameTime()-k.start+partial;if(age>=DURATION)return null;
        // reach ramps in over −0.8..1.6 ticks of age and back out over 3..9; weight starts at 0.56
        // and fades out over 4..11.
        float reach=OrbMath.smoothstep(-0.8F,1.6F,age)*(1F-OrbMath.smoothstep(3F,9F,age));
        float weight=(0.56F+0.44F*OrbMath.smoothstep(0F,1.6F,age))*(1F-OrbMath.smoothstep(4F,11F,age));
        return new Pose(k.left,weight,reach);
    }

    public static void apply(HumanoidModel<?> model,Pose pose) {
        float w=pose.weight,reach=pose.reach,sign=pose.left?-1F:1F;
        ModelPart kick=pose.left?model.leftLeg:model.rightLeg,plant=pose.left?model.rightLeg:model.leftLeg;
        ModelPart same=pose.left?model.rightArm:model.leftArm,other=pose.left?model.leftArm:model.rightArm;
        // At reach 1 the kicking leg's pitch target is −0.35−1.17 = −1.52.
        kick.xRot=Mth.lerp(w,kick.xRot,-0.35F-1.17F*reach);
        kick.zRot=Mth.lerp(w,kick.zRot,sign*0.10F);
        plant.xRot=Mth.lerp(w,plant.xRot,0.28F+0.20F*reach);
        model.body.xRot=Mth.lerp(w,model.body.xRot,-0.21F*reach);model.body.yRot=Mth.lerp(w,model.body.yRot,sign*0.22F*reach);
        model.head.xRot=Mth.lerp(w,model.head.xRot,0.14F*reach);
        // The arm opposite the kicking leg leads forward, while the kick-side arm trails for balance.
        same.xRot=Mth.lerp(w,same.xRot,-0.70F-0.30F*reach);
        same.zRot=Mth.lerp(w,same.zRot,sign*0.32F);
        other.xRot=Mth.lerp(w,other.xRot,0.56F+0.22F*reach);
        other.zRot=Mth.lerp(w,other.zRot,-sign*0.55F);
    }
    private DaburaKickAnimations() {}
}
