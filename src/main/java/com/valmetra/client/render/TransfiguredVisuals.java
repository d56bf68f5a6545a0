/*
 * Client-side visuals for transfigured mobs, driven by a per-frame Shape computed from the
 * entity's phase, start time, caster and form data. A render-state modifier stores that Shape on
 * each living entity's state. original moves and squashes the normal model's pose during the first
 * 12 ticks of phase 1, and after that render cancels normal drawing and draws TransfiguredModel
 * instead. A client tick fires one burst per transformation start and sheds dust. threads draws
 * animated strands between each mob and its caster during phases 1 and 3.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.client.PhotonAnchors;
import com.valmetra.mahito.TransfiguredData;
import com.valmetra.mahito.TransfiguredHumans;
import com.google.common.reflect.TypeToken;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.util.RandomSource;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@EventBusSubscriber(value = Dist.CLIENT, modid = "valmetra")
public final class TransfiguredVisuals {
    /**
     * age is ticks since START plus the partial tick; seed is the FORM value, or the UUID hash
     * when FORM is absent; offset is a world-space shift toward the caster's hand.
     */
    public record Shape(int phase, float age, float width, float height, int seed, float attack, Vec3 offset, float scale) {}
    public static final ContextKey<Shape> SHAPE = new ContextKey<>(ValmeTra.id("transfigured_shape"));
    /**
     * BURSTS maps an entity id to the START value a burst was already fired for; world holds the
     * last client level so the map can be cleared when the level changes.
     */
    private static final Map<Integer,Long> BURSTS = new HashMap<>(); private static Object world;
    /**
     * Returns null, leaving normal drawing, for non-mobs and for mobs neither transformed nor in
     * phase 1. Phase 2 grows the scale from 0.12 to 1 over 24 ticks. Phases 1 and 3 shrink it by
     * 0.9 times in, so with in at 1 the scale is 0.1, and any other phase keeps 1.
     */
    public static Shape shape(LivingEntity e, float a) {
        if (!(e instanceof Mob)) return null;
        int phase = e.hasData(TransfiguredData.PHASE)?e.getData(TransfiguredData.PHASE):0;
        if (!TransfiguredHumans.transformed(e) && phase != 1) return null;
        float age=e.level().getGameTime()-e.getData(TransfiguredData.START)+a, in=phase==1?OrbMath.smoothstep(4,32,age):phase==3?OrbMath.smoothstep(0,24,age):0;
        float scale=phase==2?.12f+.88f*OrbMath.smoothstep(0,24,age):1-.9f*in; Vec3 offset=Vec3.ZERO;
        // The pull targets a point 0.75 in front of the caster's eyes, lowered 0.4. It eases in
        // from age 12 to 32 in phase 1, or to 24 in phase 3, and stays zero when the caster is not
        // loaded or not living.
        if((phase==1||phase==3)&&e.level().getEntity(e.getData(TransfiguredData.CASTER)) instanceof LivingEntity c){
            Vec3 hand=c.getPosition(a).add(0,c.getEyeHeight()-.4,0).add(c.getLookAngle().scale(.75));
            Vec3 mass=e.getPosition(a).add(0,e.getBbHeight()*.5*scale,0); offset=hand.subtract(mass).scale(OrbMath.smoothstep(12,phase==1?32:24,age)); }
        return new Shape(phase,age,e.getBbWidth(),e.getBbHeight(),e.hasData(TransfiguredData.FORM)?e.getData(TransfiguredData.FORM):e.getUUID().hashCode(),e.getAttackAnim(a),offset,scale);
    }
    /**
     * Computed for every living entity renderer on each state extraction, using that frame's
     * partial tick.
     */
    @SubscribeEvent public static void modifiers(RegisterRenderStateModifiersEvent e){ e.registerEntityModifier(new TypeToken<LivingEntityRenderer<LivingEntity,LivingEntityRenderState,?>>(){},
            (entity,state)->state.setRenderData(SHAPE,shape(entity,state.partialTick))); }
    /**
     * Acts only in the window that render leaves alone (phase 1, age below 12). It moves and
     * scales the normal model like the custom one, then at full t squashes it to 0.65 wide and
     * 1.25 tall.
     */
    public static void original(LivingEntityRenderState s,PoseStack p){ Shape v=s.getRenderData(SHAPE); if(v!=null&&v.phase==1&&v.age<12){
            p.translate(v.offset.x,v.offset.y,v.offset.z); p.scale(v.scale,v.scale,v.scale);
            float t=OrbMath.smoothstep(0,12,v.age); p.scale(1-.35f*t,1+.25f*t,1-.35f*t); } }
    @SubscribeEvent public static void render(RenderLivingEvent.Pre<?,?,?> e){
        // Cancelling before the invisibility check means an invisible transfigured mob draws
        // nothing at all, instead of falling back to the normal model.
        LivingEntityRenderState s=e.getRenderState(); Shape v=s.getRenderData(SHAPE); if(v==null||(v.phase==1&&v.age<12)) return; e.setCanceled(true); if(s.isInvisibleToPlayer)return;
        PoseStack p=e.getPoseStack(); p.pushPose(); p.translate(v.offset.x,v.offset.y,v.offset.z); p.mulPose(new Quaternionf().rotationY((float)Math.toRadians(180-s.bodyRot)));
        // The model spans 24 units (leg pivot 18 plus a 6-unit leg), or 1.5 blocks, so dividing by
        // 1.5 fits it to the hitbox height. The negative y flips model space, whose y points down.
        // For height 1.95 and scale 1 the y scale is -1.3, so the -1.5 shift raises the origin by
        // 1.95 blocks.
        float width=Math.max(.35f,v.width),height=Math.max(.4f,v.height); p.scale(width*v.scale/1.3f,-height*v.scale/1.5f,width*v.scale/1.3f); p.translate(0,-1.5,0);
        // Opacity stays 1 while alive and fades between 8 and 20 ticks of death time.
        float dying=s.deathTime>0?1-OrbMath.smoothstep(8,20,s.deathTime):1;
        TransfiguredModel.draw(p,e.getSubmitNodeCollector(),s.lightCoords,s.ageInTicks,s.walkAnimationPos,s.walkAnimationSpeed,v.attack,v.seed,dying); p.popPose();
    }
    @SubscribeEvent public static void tick(ClientTickEvent.Post e){
        // Compared by identity: any new level object, null included, empties BURSTS so ids from
        // the old level cannot suppress bursts.
        Minecraft m=Minecraft.getInstance(); if(world!=m.level){world=m.level;BURSTS.clear();} if(m.level==null||m.isPaused())return;
        // 4096 is 64 squared, so only mobs within 64 blocks of the player are handled.
        for(Entity ent:m.level.entitiesForRendering()) if(ent instanceof Mob t&&t.isAlive()&&t.hasData(TransfiguredData.PHASE)&&t.getData(TransfiguredData.PHASE)>0&&m.player!=null&&m.player.distanceToSqr(t)<4096){
            // put returns the previous start for this id; a missing or different value means a new
            // transformation began, so each START value triggers one burst.
            long start=t.getData(TransfiguredData.START); if(!Objects.equals(BURSTS.put(t.getId(),start),start)) PhotonAnchors.burst(PhotonAnchors.SOUL_HIT,t.getBoundingBox().getCenter(),new Vector3f(0,1,0),t.getId(),.65f);
            if(t.tickCount%5==0){RandomSource r=t.getRandom();m.level.addParticle(new DustParticleOptions(0xBD8DCC,.65f),t.getX()+(r.nextFloat()-.5)*t.getBbWidth(),t.getY()+r.nextFloat()*t.getBbHeight(),t.getZ()+(r.nextFloat()-.5)*t.getBbWidth(),0,.02,0);}}
        // Dropping ids whose entity is gone lets the same id burst again if it comes back.
        BURSTS.keySet().removeIf(id->m.level.getEntity(id)==null);
    }
    @SubscribeEvent public static void threads(SubmitCustomGeometryEvent e){
        Minecraft m=Minecraft.getInstance(); if(m.level==null||m.player==null)return; Vec3 cam=e.getLevelRenderState().cameraRenderState.pos; float pt=m.getDeltaTracker().getGameTimeDeltaPartialTick(false); GojoLayers.Buffers buffers=new GojoLayers.Buffers();
        // 2304 is 48 squared: strands are drawn only in phases 1 and 3, within 48 blocks, and
        // while the caster is a loaded living entity.
        for(Entity ent:m.level.entitiesForRendering()) if(ent instanceof Mob t&&t.isAlive()&&t.hasData(TransfiguredData.PHASE)&&(t.getData(TransfiguredData.PHASE)==1||t.getData(TransfiguredData.PHASE)==3)&&m.player.distanceToSqr(t)<2304&&m.level.getEntity(t.getData(TransfiguredData.CASTER)) instanceof LivingEntity c){
            // Alpha eases in over the first 4 ticks and out over the last 6 of the phase's life,
            // 32 ticks for phase 1 and 24 for phase 3.
            Shape v=shape(t,pt); if(v==null)continue; float life=v.phase==1?32:24,a=OrbMath.smoothstep(0,4,v.age)*(1-OrbMath.smoothstep(life-6,life,v.age));
            Vec3 hand=c.getPosition(pt).add(0,c.getEyeHeight()-.35,0).add(c.getLookAngle().scale(.85)),mass=t.getPosition(pt).add(0,t.getBbHeight()*.5*v.scale,0).add(v.offset);
            PhotonAnchors.worldAnchor("mahito:"+t.getId()+":"+t.getData(TransfiguredData.START),22,v.phase,Math.clamp(t.getBbHeight(),1,2),mass,t);
            // Three strands of 12 points run from the mob's centre to the hand, made relative to
            // the camera. bend is sin(xπ)·0.18: zero at both ends so the strands meet at the
            // endpoints, and 0.18 at x 0.5. Strand 0 uses the lighter colour, and alpha runs from
            // 0.4a at the ends to 0.9a in the middle.
            for(int k=0;k<3;k++){Vector3f[] pos=new Vector3f[12];float[] wid=new float[12];int[] col=new int[12];for(int i=0;i<12;i++){float x=i/11f,bend=(float)Math.sin(x*Math.PI)*.18f;Vec3 q=mass.lerp(hand,x).subtract(cam);pos[i]=q.add(Math.sin(v.age*.2+x*7+k*2)*bend,Math.cos(x*6+v.age*.12)*bend,Math.cos(k*2+x*5)*bend).toVector3f();wid[i]=.012f;col[i]=OrbMath.argb(k==0?0xE5B1EC:0x9864BD,a*(.4f+.5f*(float)Math.sin(x*Math.PI)));}
                OrbGeometry.streak(buffers.getBuffer(GojoShaders.filament()),e.getPoseStack().last(),pos,wid,col,12,new Vector3f());}}
        // All strands share one buffer set, submitted once after the loop.
        buffers.submit(e.getSubmitNodeCollector(),e.getPoseStack());
    }
    private TransfiguredVisuals(){}
}
