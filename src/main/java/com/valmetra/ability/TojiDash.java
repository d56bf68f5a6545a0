/*
 * Runs short server-side dashes for players. start checks the request, normalises the direction,
 * sets a cooldown and stores a Dash in ACTIVE under the player's UUID. The post-tick handler then
 * drives each stored dash by setting the player's velocity every tick. A dash ends through finish
 * when it reaches its range, is blocked, runs past 40 ticks or stops being eligible, and finish
 * applies a final carry velocity. Spear dashes strike entities along the swept path, dashes that
 * are neither spear nor common knock nearby entities aside, and common dashes by Dabura players
 * become light steps that kick the first enemy touched. Each state change is sent to tracking
 * clients as a TojiDashPayload, and logout, dimension change and server stop drop the stored dash.
 */
package com.valmetra.ability;

import com.valmetra.dabura.DaburaTechniques;
import com.valmetra.domain.DomainManager;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.network.TojiDashPayload;
import com.valmetra.power.ModAttachments;
import com.valmetra.prison.PrisonManager;
import com.valmetra.progression.Technique;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "valmetra")
public final class TojiDash {
    /**
     * Range of a non-common dash started by a Yuta player; other non-light dashes use RANGE.
     */
    private static final double BASE_RANGE = 7.0;
    public static final double RANGE = 7.700000000000001;
    public static final double LIGHT_STEP_RANGE = 20.0;
    public static final double LIGHT_STEP_SPEED = 1.3;
    public static final double BLAST_RADIUS = 2.8;
    /**
     * Cooldowns are in ticks; start divides by 20 for the message, so 144 ticks shows as "7.2".
     */
    public static final int COOLDOWN = 144;
    /**
     * Measured against overworld game time, while the other two cooldowns use the player's own
     * level time.
     */
    public static final int COMMON_COOLDOWN = 240;
    public static final int SPEAR_COOLDOWN = 120;
    public static final float LIGHT_STRIKE_DAMAGE = 26.0f;
    public static final float LIGHT_RECOIL_DAMAGE = 8.0f;

    /**
     * Per-player dash state; origin and forward are fixed at start, hit keeps UUIDs already struck
     * so spearPath and splash hit each entity at most once per dash, and previous is the last
     * bounding-box centre used for swept hit tests.
     */
    private static final class Dash {
        final Vec3 origin, forward;
        final double range;
        final Set<UUID> hit = new HashSet<>();
        final boolean spear;
        final boolean common;
        final boolean light;
        int age;
        double leapOffset;
        Vec3 previous;
        Dash(ServerPlayer player,Vec3 forward,boolean spear,boolean common){
            this.common=common;
            origin=player.position();this.forward=forward;this.spear=spear;
            light=common&&AbilityManager.isDabura(player);
            // Light steps get 20 blocks, a non-common dash by a Yuta player gets BASE_RANGE,
            // everything else gets RANGE.
            range=light?LIGHT_STEP_RANGE:(!common&&AbilityManager.isYuta(player)?BASE_RANGE:RANGE);
            previous=player.getBoundingBox().getCenter();
            int leap=TojiLeap.age(player);
            // Leap height at start, subtracted later so progress only counts height gained during
            // the dash; a negative leap age means no leap.
            leapOffset=leap<0?0.0:TojiLeap.height(leap);
        }
    }
    /**
     * One entry per player; start refuses while an entry exists, so a player never has two dashes.
     */
    private static final Map<UUID,Dash> ACTIVE=new HashMap<>();
    private TojiDash(){}

    /**
     * Ticks until the dash is ready: stored ready time minus current game time, clamped at zero,
     * so 0 means usable.
     */
    public static int cooldown(ServerPlayer player){
        return Math.clamp(player.getData(ModAttachments.TOJI_DASH_READY_AT)-player.level().getGameTime(),
                0,Integer.MAX_VALUE);
    }
    public static int commonCooldown(ServerPlayer player){
        // Must use overworld time because start stores QUICK_STEP_READY_AT from the overworld
        // clock.
        return Math.clamp(player.getData(ModAttachments.QUICK_STEP_READY_AT)
                        -player.level().getServer().overworld().getGameTime(),0,Integer.MAX_VALUE);
    }
    public static void startCommon(ServerPlayer player,Vec3 direction){start(player,direction,false,true);}
    public static boolean active(ServerPlayer player){return ACTIVE.containsKey(player.getUUID());}
    /**
     * Ends the dash with no carry velocity, telling clients it stopped with zero motion; does
     * nothing when no dash is active.
     */
    public static void interruptForBlue(ServerPlayer player){
        Dash dash=ACTIVE.remove(player.getUUID());
        if(dash!=null)PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new TojiDashPayload(player.getId(),Vec3.ZERO,player.position(),false,dash.spear,dash.common,
                        dash.light));
    }
    /**
     * True only while a spear dash is running and the matching weapon is still held.
     */
    public static boolean spearActive(ServerPlayer player){
        Dash dash=ACTIVE.get(player.getUUID());
        return dash!=null&&dash.spear&&dashWeapon(player);
    }
    /**
     * Mirrors the technique choice in start, but a spear dash whose weapon was dropped reports
     * HEAVENLY_DASH.
     */
    public static com.valmetra.progression.Technique technique(ServerPlayer player){
        return ACTIVE.get(player.getUUID())!=null&&ACTIVE.get(player.getUUID()).common
                ? com.valmetra.progression.Technique.QUICK_STEP
                : spearActive(player)?(AbilityManager.isYuta(player)
                ? com.valmetra.progression.Technique.YUTA_DASH : com.valmetra.progression.Technique.SPEAR_DASH)
                : com.valmetra.progression.Technique.HEAVENLY_DASH;
    }
    public static int spearCooldown(ServerPlayer player){
        return Math.clamp(player.getData(ModAttachments.TOJI_SPEAR_DASH_READY_AT)
                -player.level().getGameTime(),0,Integer.MAX_VALUE);
    }

    /**
     * Yaw-only direction, so this dash is always horizontal.
     */
    public static void start(ServerPlayer player){
        start(player,Vec3.directionFromRotation(0.0f,player.getYRot()));
    }
    public static void start(ServerPlayer player,Vec3 forward){start(player,forward,false);}
    public static void startSpear(ServerPlayer player,Vec3 forward){start(player,forward,true);}
    private static void start(ServerPlayer player,Vec3 forward,boolean spear){start(player,forward,spear,false);}
    private static void start(ServerPlayer player,Vec3 forward,boolean spear,boolean common){
        if(BluePlayerSuspension.blocksDash(player))return;
        // Rejects NaN or infinite directions before they reach normalisation.
        if(!(Double.isFinite(forward.x)&&Double.isFinite(forward.y)&&Double.isFinite(forward.z)))return;
        boolean usePitch=spear||common;
        // Non-pitch dashes ignore y when measuring length, so (3,5,4) becomes (0.6,0,0.8); a
        // direction with no horizontal part and no pitch gives length 0 and is rejected.
        double length=Math.hypot(Math.hypot(forward.x,forward.z),usePitch?forward.y:0.0);
        if(!Double.isFinite(length)||length<1.0E-6)return;
        forward=new Vec3(forward.x/length,usePitch?forward.y/length:0.0,forward.z/length);
        // On the ground a downward pitch would drive into the floor, so it is flattened; a
        // straight-down direction falls back to the player's yaw.
        if(usePitch&&player.onGround()&&forward.y<0.0){
            double flat=Math.hypot(forward.x,forward.z);
            forward=flat>1.0E-6?new Vec3(forward.x/flat,0.0,forward.z/flat)
                    :Vec3.directionFromRotation(0.0f,player.getYRot());
        }
        Technique type=common?Technique.QUICK_STEP
                :spear?(AbilityManager.isYuta(player)?Technique.YUTA_DASH:Technique.SPEAR_DASH)
                :Technique.HEAVENLY_DASH;
        // Common steps need the technique available for the character and both hands empty; other
        // dashes need Toji, or Yuta with a spear dash. Shared checks then reject dead, spectating,
        // riding, bisected, knocked-out or already dashing players, missing progression and domain
        // refusal.
        if((common
                ?!Technique.QUICK_STEP.availableFor(AbilityManager.character(player))
                || !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty()
                :!AbilityManager.isToji(player)&&(!spear||!AbilityManager.isYuta(player)))
                ||!player.isAlive()||player.isSpectator()||player.isPassenger()||WorldSlash.bisected(player)
                ||Knockout.active(player)||active(player)
                ||!com.valmetra.progression.Progression.require(player,type)
                ||!DomainManager.allowAction(player,!common,type))return;
        if(spear&&(!dashWeapon(player)||ArmInjury.missing(player,player.getMainArm()))){
            player.sendOverlayMessage(Component.translatable(AbilityManager.isYuta(player)
                    ?"message.valmetra.yuta.katana_required":"message.valmetra.toji.spear_required"));return;
        }
        // Cooldown left in ticks, shown in seconds to one decimal: 30 ticks shows "1.5"; common
        // steps reuse the dash_cooldown message key.
        int cd=common?commonCooldown(player):spear?spearCooldown(player):cooldown(player);
        if(cd>0){player.sendOverlayMessage(Component.translatable(
                spear?"message.valmetra.toji.spear_dash_cooldown":"message.valmetra.toji.dash_cooldown",
                String.format(Locale.ROOT,"%.1f",cd/20.0f)));return;}
        // Yuta spear dashes cost 20 cursed energy, taken after the cooldown check and before the
        // cooldown is set, so failing to pay starts no cooldown.
        if(spear&&AbilityManager.isYuta(player)&&!CursedEnergy.tryConsume(player,20.0f))
            return;
        if(common)player.setData(ModAttachments.QUICK_STEP_READY_AT,
                player.level().getServer().overworld().getGameTime()+COMMON_COOLDOWN);
        else player.setData(spear?ModAttachments.TOJI_SPEAR_DASH_READY_AT
                :ModAttachments.TOJI_DASH_READY_AT,player.level().getGameTime()+(spear?SPEAR_COOLDOWN:COOLDOWN));
        // Cooldown is already stored here, so a dash that is later interrupted still costs its
        // cooldown.
        ACTIVE.put(player.getUUID(),new Dash(player,forward,spear,common));
        TechniqueActivity.pulse(player,type);
        if(spear){player.stopUsingItem();player.swing(InteractionHand.MAIN_HAND,true);}
        player.level().playSound(null,player.getX(),player.getY(),player.getZ(),SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.PLAYERS,1.0f,.75f);
    }

    /**
     * Sweeps from last tick's centre to this centre plus step, widened by half the player's width
     * and height, and takes the enemy whose widened box the segment enters closest to the start.
     * Returns true when a target was found, after ending the dash; it always advances
     * dash.previous.
     */
    private static boolean kickOnContact(ServerPlayer player,Dash dash,Vec3 step){
        Vec3 start=player.getBoundingBox().getCenter(),end=start.add(step);
        Vec3 previous=dash.previous;dash.previous=start;
        double margin=player.getBbWidth()*.5+.04;
        double verticalMargin=player.getBbHeight()*.5;
        AABB sweep=new AABB(previous,end).inflate(margin,verticalMargin,margin);
        LivingEntity target=null;double closest=Double.POSITIVE_INFINITY;
        for(LivingEntity entity:player.level().getEntitiesOfClass(LivingEntity.class,sweep,entity->
                entity.isAttackable()&&com.valmetra.jogo.JogoAbilities.enemy(player,entity))){
            // Skips enemies behind the sweep start, behind a domain barrier or out of sight.
            if(!TechniqueHits.inFront(entity,previous,dash.forward))continue;
            if(com.valmetra.domain.DomainBarriers.blocksTeleport(player,player.level(),entity.position()))continue;
            if(!player.hasLineOfSight(entity))continue;
            AABB box=entity.getBoundingBox().inflate(margin,verticalMargin,margin);
            Vec3 point=box.contains(previous)?previous:box.clip(previous,end).orElse(null);
            if(point!=null&&previous.distanceToSqr(point)<closest){
                closest=previous.distanceToSqr(point);target=entity;
            }
        }
        if(target==null)return false;
        Vec3 center=target.getBoundingBox().getCenter();
        Vec3 direction=center.subtract(start).normalize();
        if(direction.lengthSqr()<1.0E-6)direction=dash.forward;
        // Impact point sits 0.42 of the target's width short of its centre, on the side facing the
        // player.
        Vec3 point=center.subtract(direction.scale(target.getBbWidth()*.42f));
        // A strike only counts if health plus absorption actually drops, so immune or fully
        // blocked targets cause no recoil.
        float before=target.getHealth()+target.getAbsorptionAmount();
        boolean hit=target.hurtServer(player.level(),TechniqueDamageSources.technique(player,player),
                LIGHT_STRIKE_DAMAGE)&&target.getHealth()+target.getAbsorptionAmount()<before;
        // The dash is ended with landing carry before effects play, so a kick always stops the
        // step.
        finish(player,dash,true);
        boolean leftLimb=ArmInjury.missing(player)==4;
        DaburaTechniques.visual(player.level(),Technique.QUICK_STEP,7,player,start,point,leftLimb);
        player.level().playSound(null,point.x,point.y,point.z,SoundEvents.BEACON_POWER_SELECT,
                SoundSource.PLAYERS,1.0f,1.6f);
        if(hit){
            player.setLastHurtMob(target);
            player.hurtServer(player.level(),TechniqueDamageSources.lightRecoil(player),LIGHT_RECOIL_DAMAGE);
        }
        return true;
    }

    /**
     * Any non-zero y component marks a pitched quick step.
     */
    public static boolean quickStepUsesPitch(Vec3 forward){return Math.abs(forward.y)>1.0E-6;}

    /**
     * Ground base is the movement speed capped at 0.4, air base 0.34; pitched steps scale
     * forward.y, flat ones keep momentumY. Grounded with speed 0.1 and forward (0.6,0,0.8) gives
     * (0.06, max(0,momentumY), 0.08).
     */
    public static Vec3 quickStepCarry(Vec3 forward,boolean onGround,double movementSpeed,double momentumY){
        double base=onGround?Math.min(0.4,movementSpeed):0.34;
        double y=quickStepUsesPitch(forward)?forward.y*base
                :momentumY;
        return new Vec3(forward.x*base,onGround?Math.max(0.0,y):y,forward.z*base);
    }

    /**
     * Removes the dash and sets the exit velocity, with horizontal carry only when landingCarry is
     * true.
     */
    private static void finish(ServerPlayer player,Dash dash,boolean landingCarry){
        ACTIVE.remove(player.getUUID());
        // Vertical part: leap velocity while leaping, else 0.3 of the spear's pitch, else the
        // player's current vertical speed.
        double y=TojiLeap.age(player)>=0?TojiLeap.velocity(TojiLeap.age(player))
                :dash.spear?dash.forward.y*.3:player.getDeltaMovement().y;
        double horizontal=landingCarry?player.onGround()
                ?Math.min(.4,player.getAttributeValue(Attributes.MOVEMENT_SPEED)):.3:0.0;
        Vec3 carry=new Vec3(dash.forward.x*horizontal,player.onGround()?Math.max(0.0,y):y,
                dash.forward.z*horizontal);
        // Common steps ending without carry keep no motion if pitched, otherwise only the vertical
        // part of the default carry.
        if(dash.common)carry=landingCarry
                ?quickStepCarry(dash.forward,player.onGround(),player.getAttributeValue(Attributes.MOVEMENT_SPEED),y)
                :quickStepUsesPitch(dash.forward)?Vec3.ZERO:carry;
        // Light steps lose all horizontal motion and keep vertical motion only when flat.
        if(dash.light)carry=new Vec3(0.0,quickStepUsesPitch(dash.forward)?0.0:y,0.0);
        player.setDeltaMovement(carry);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new TojiDashPayload(player.getId(),carry,player.position(),false,dash.spear,dash.common,
                        dash.light));
        // Only a dash that is neither spear nor common, ended with landing carry, gets the
        // BLAST_RADIUS splash.
        if(landingCarry&&!dash.spear&&!dash.common)
            splash(player,dash,player.getBoundingBox().getCenter(),BLAST_RADIUS);
    }

    /**
     * Runs before this tick's movement, so the segment from previous to the current centre covers
     * the motion applied last tick; boxes are widened by 1.2 for the query and 0.8 for the test.
     */
    private static void spearPath(ServerPlayer player,Dash dash){
        Vec3 end=player.getBoundingBox().getCenter();
        AABB sweep=new AABB(dash.previous,end).inflate(1.2);
        for(LivingEntity target:player.level().getEntitiesOfClass(LivingEntity.class,sweep,
                entity->entity!=player&&entity.isAlive()&&!entity.isSpectator())){
            AABB box=target.getBoundingBox().inflate(0.8);
            if((box.contains(dash.previous)||box.clip(dash.previous,end).isPresent())
                    &&dash.hit.add(target.getUUID()))InvertedSpearCombat.dashStrike(player,target);
        }
        dash.previous=end;
    }

    /**
     * Queries around the player but measures distance from center, which tickPlayer shifts one
     * step ahead. An entity is marked in hit before damage, so one whose hurt fails is still
     * skipped for the rest of the dash.
     */
    private static void splash(ServerPlayer player,Dash dash,Vec3 center,double radius){
        for(LivingEntity e:player.level().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(radius),e->e!=player&&e.isAlive()&&!e.isSpectator())){
            if(e.getBoundingBox().getCenter().distanceToSqr(center)<=radius*radius&&dash.hit.add(e.getUUID())
                   &&e.hurtServer(player.level(),player.damageSources().playerAttack(player),
                            SlashStats.NORMAL.damage())){
                Vec3 push=e.getBoundingBox().getCenter().subtract(center);
                if(push.lengthSqr()<1.0E-3)push=dash.forward;
                // Knockback of 0.8 away from the centre plus 0.22 upward; hurtMarked makes the
                // server send the new velocity to clients.
                e.setDeltaMovement(push.normalize().scale(.8).add(0.0,.22,0.0));
                e.hurtMarked=true;
            }
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event){
        // Skips the player scan when no dash is running.
        if(ACTIVE.isEmpty())return;
        for(ServerPlayer player:event.getServer().getPlayerList().getPlayers())tickPlayer(player);
    }

    private static void tickPlayer(ServerPlayer player){
        Dash dash=ACTIVE.get(player.getUUID());if(dash==null)return;
        if(BluePlayerSuspension.blocksDash(player)){interruptForBlue(player);return;}
        boolean suspended=PrisonManager.suppressed(player);
        // Rechecks eligibility every tick with looser rules than start: Progression.has instead of
        // require, and no domain or cooldown checks.
        boolean eligible=!suspended&&(dash.common
                ?com.valmetra.progression.Technique.QUICK_STEP.availableFor(AbilityManager.character(player))&&com.valmetra.progression.Progression.has(player,com.valmetra.progression.Technique.QUICK_STEP)&&player.getMainHandItem().isEmpty()&&player.getOffhandItem().isEmpty()
                :AbilityManager.isToji(player)||(dash.spear&&AbilityManager.isYuta(player)))&&player.isAlive()&&!player.isSpectator()
                &&!player.isPassenger()&&!WorldSlash.bisected(player)&&!Knockout.active(player)&&(!dash.spear||(dashWeapon(player)&&!ArmInjury.missing(player,player.getMainArm())));
        if(!eligible){finish(player,dash,false);return;}
        if(dash.spear)spearPath(player,dash);
        int leap=TojiLeap.age(player);
        double leapHeight=leap<0?0.0:TojiLeap.height(leap)-dash.leapOffset;
        // Progress is the displacement from origin, minus leap rise, projected on forward and
        // clamped at zero. With forward (1,0,0), range 7.7 and 5 blocks moved, delta is 5 and 2.7
        // remains.
        double delta=Math.max(0.0,player.position().subtract(dash.origin).subtract(0.0,leapHeight,0.0)
                .dot(dash.forward));
        if(dash.light&&!AbilityManager.isDabura(player)){finish(player,dash,false);return;}
        // The 0.025 tolerance stops tiny leftover steps; age only increases on ticks that have not
        // arrived, so a dash ends once age passes 40.
        boolean arrived=delta>=dash.range-.025;
        if(arrived||++dash.age>40){
            // A light step at its end first tries a zero-length kick, and finishes normally only
            // if nothing is touched.
            if(!dash.light||!kickOnContact(player,dash,Vec3.ZERO))finish(player,dash,true);
            return;
        }
        double remaining=dash.range-delta;
        // Common steps slow down near the end: with 1.6 or more remaining speed is 0.875, with 0.8
        // remaining it is 0.6375; others move at 0.875. The step is capped at remaining so it
        // never overshoots.
        double speed=dash.common?.4+.475*Math.min(1.0,remaining/1.6):.875;
        if(dash.light)speed*=LIGHT_STEP_SPEED;
        Vec3 step=dash.forward.scale(Math.min(speed,remaining));
        // Straight paths ignore gravity's vertical speed and only take leap velocity.
        boolean straightPath=dash.spear||(dash.common&&quickStepUsesPitch(dash.forward));
        double leapVelocity=leap<0?(straightPath?0.0:player.getDeltaMovement().y):TojiLeap.velocity(leap);
        Vec3 motion=step.add(0.0,player.onGround()?Math.max(0.0,leapVelocity):leapVelocity,0.0);
        // Other dashes test collision with only the upward part, so falling alone never counts as
        // blocked.
        Vec3 collisionStep=straightPath?motion:step.add(0.0,Math.max(0,leapVelocity),0.0);
        AABB box=player.getBoundingBox().move(collisionStep).deflate(1.0E-3);
        // Spear dashes stop only on blocks; others stop on anything noCollision rejects.
        boolean blocked=dash.spear?player.level().getBlockCollisions(player,box).iterator().hasNext()
                :!player.level().noCollision(player,box);
        if(dash.light){
            boolean wall=player.level().getBlockCollisions(player,box).iterator().hasNext()
                    ||com.valmetra.domain.DomainBarriers.blocksTeleport(player,player.level(),
                    player.position().add(motion));
            // At a wall or barrier the kick uses a zero step so the sweep does not reach past it.
            if(kickOnContact(player,dash,wall?Vec3.ZERO:motion))return;
            blocked|=wall;
        }
        // A blocked common step ends without landing carry; other blocked dashes keep it.
        if(blocked){finish(player,dash,!dash.common);return;}
        player.setDeltaMovement(motion);
        // Sends this tick's step and the dash's end point, raised by the leap height, to clients.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,new TojiDashPayload(player.getId(),step,
                dash.origin.add(dash.forward.scale(dash.range)).add(0.0,leapHeight,0.0),true,
                dash.spear,dash.common,dash.light));
        player.resetFallDistance();
        if(!dash.spear&&!dash.common)
            splash(player,dash,player.getBoundingBox().getCenter().add(step),1.2);
        // Cloud trail behind the player on even ages; light steps have none.
        if(!dash.light&&dash.age%2==0)player.level().sendParticles(ParticleTypes.CLOUD,
                player.getX()-dash.forward.x*.4,player.getY()+.8,player.getZ()-dash.forward.z*.4,2,.15,.3,.15,.02);
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event){ACTIVE.remove(event.getEntity().getUUID());}
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event){
        // A dimension change drops the dash with zero velocity and tells only the player.
        if(event.getEntity() instanceof ServerPlayer player&&ACTIVE.remove(player.getUUID())!=null){
            player.setDeltaMovement(Vec3.ZERO);
            PacketDistributor.sendToPlayer(player,new TojiDashPayload(player.getId(),Vec3.ZERO,player.position(),
                    false));
        }
    }
    @SubscribeEvent public static void stop(ServerStoppedEvent ignored){ACTIVE.clear();}

    /**
     * Yuta needs a katana-type item in the main hand; other players must be holding a spear
     * according to InvertedSpearCombat.holding.
     */
    private static boolean dashWeapon(ServerPlayer player){
        return AbilityManager.isYuta(player)?InvertedSpearCombat.yutaKatana(player.getMainHandItem())
                :InvertedSpearCombat.holding(player);
    }
}
