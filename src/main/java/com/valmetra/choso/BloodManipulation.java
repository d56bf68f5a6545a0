/*
 * Runs the windup, release and hit logic for the four blood arts. cast checks access, hands,
 * cooldown and energy, then queues a Cast keyed by player UUID with the tick it becomes ready.
 * Each server tick either cancels a queued cast whose owner lost the right to act or releases it
 * once ready. release spends energy, starts the cooldown and then buffs the caster (SCALE), bursts
 * around a locked point (NOVA) or sweeps a line from the eyes (PIERCING, SLICING), and each hit
 * deals damage, applies blood effects and sends visuals. Active scale buffs are tracked separately
 * and expire in the same tick handler; clear and stop undo their modifiers.
 */
package com.valmetra.choso;

import com.valmetra.ValmeTra;
import com.valmetra.ability.AbilityManager;
import com.valmetra.ability.ArmInjury;
import com.valmetra.ability.BeamWounds;
import com.valmetra.ability.CombatBlock;
import com.valmetra.ability.CombatTrauma;
import com.valmetra.ability.DomainAmplification;
import com.valmetra.ability.InfinityFlow;
import com.valmetra.ability.Knockout;
import com.valmetra.ability.MahoragaRecovery;
import com.valmetra.ability.TechniqueActivity;
import com.valmetra.ability.TechniqueCooldowns;
import com.valmetra.ability.TechniqueDamageSources;
import com.valmetra.ability.TechniqueHits;
import com.valmetra.domain.DomainBarriers;
import com.valmetra.domain.DomainManager;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.jogo.JogoAbilities;
import com.valmetra.network.BloodArtEffectPayload;
import com.valmetra.network.BloodImpactPayload;
import com.valmetra.prison.PrisonManager;
import com.valmetra.progression.Progression;
import com.valmetra.progression.ProgressionRules;
import com.valmetra.progression.Technique;
import com.valmetra.sound.ModSounds;
import com.valmetra.yuta.YutaCopy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "valmetra")
public final class BloodManipulation {
    /**
     * 160 ticks is eight seconds at 20 ticks per second.
     */
    public static final int SCALE_TICKS = 160;
    /**
     * Serves both as the half-size of the search box and as the true spherical radius of the
     * burst.
     */
    public static final double NOVA_RADIUS = 4.5;

    /**
     * focus is only used by NOVA, whose target point is locked at cast time; the other arts aim
     * again at release.
     */
    private record Cast(ServerPlayer owner, ServerLevel level, BloodArt art, long ready, Vec3 focus) {}

    private record Scale(ServerPlayer owner, long until) {}

    /**
     * Both maps are shared server-wide with at most one entry per player; a second cast before
     * release replaces the pending one through put.
     */
    private static final Map<UUID, Cast> CASTS = new HashMap<>();
    private static final Map<UUID, Scale> SCALES = new HashMap<>();
    private static final AttributeModifier SPEED = new AttributeModifier(ValmeTra.id("red_scale_speed"), 0.2,
        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    private static final Identifier SCALE_POWER = ValmeTra.id("red_scale_power");

    private BloodManipulation() {}

    /**
     * Overworld time is used so timers stay consistent when the player changes dimension.
     */
    private static long now(ServerPlayer p) {
        return p.level().getServer().overworld().getGameTime();
    }

    public static boolean casting(ServerPlayer p) {
        return CASTS.containsKey(p.getUUID());
    }

    public static boolean scaled(ServerPlayer p) {
        return SCALES.containsKey(p.getUUID());
    }

    public static int cooldown(ServerPlayer p, Technique t) {
        BloodArt art = BloodArt.of(t);
        // Remaining cooldown is the stored end tick minus now, clamped into int range: an end of
        // 1200 at tick 1150 gives 50, and a past end gives 0.
        return art == null ? 0 : Math.clamp(p.getData(art.timer.get()) - now(p), 0, Integer.MAX_VALUE);
    }

    private static boolean allowed(ServerPlayer p, BloodArt art) {
        // Copied techniques through YutaCopy pass as well as Choso players themselves.
        return !p.isRemoved() && p.isAlive() && !p.isSpectator() && !p.hasDisconnected()
            && (AbilityManager.isChoso(p) || YutaCopy.has(p, art.technique));
    }

    private static boolean hands(ServerPlayer p) {
        return p.getMainHandItem().isEmpty() && !p.isUsingItem() && !ArmInjury.missing(p, p.getMainArm());
    }

    public static void cast(ServerPlayer p, Technique t) {
        BloodArt art = BloodArt.of(t);
        if (art == null || !allowed(p, art) || !Progression.require(p, t)
            || !DomainManager.allowAction(p, true, t))
            return;
        if (!hands(p)) {
            p.sendOverlayMessage(Component.translatable("message.valmetra.dabura.hand"));
            return;
        }
        int left = cooldown(p, t);
        if (left > 0) {
            // Rounds ticks up to whole seconds, so 21 ticks shows 2 and 20 shows 1.
            p.sendOverlayMessage(Component.translatable("message.valmetra.dabura.cooldown", (left + 19) / 20));
            return;
        }
        // Energy is only checked here; it is actually spent in release after the windup, so a
        // cancelled cast costs nothing.
        if (!CursedEnergy.hasEnough(p, art.cost, t)) {
            CursedEnergy.tryConsume(p, art.cost, t);
            return;
        }
        ServerLevel level = p.level();
        // For arts other than NOVA the focus is just a point one block ahead, used for the windup
        // visual.
        Vec3 focus = art == BloodArt.NOVA ? focus(p, art) : p.getEyePosition().add(p.getLookAngle());
        CombatBlock.release(p);
        CASTS.put(p.getUUID(),
            new Cast(p, level, art, now(p) + art.windup, focus));
        // Stage 0 is the windup; this class also sends stage 1 on release, 3 on cancel and 4 on an
        // impact.
        visual(level, art, 0, p, p.getEyePosition(), focus);
        level.playSound(null, p.blockPosition(), ModSounds.BLOOD_COMPRESS.get(), SoundSource.PLAYERS, 0.6f,
            art == BloodArt.NOVA ? 0.8f : 1.1f);
    }

    /**
     * Returns the first block collision on the segment, ignoring fluids, or the end point when
     * nothing is in the way.
     */
    private static Vec3 clip(ServerPlayer p, Vec3 start, Vec3 end) {
        return p.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, p)).getLocation();
    }

    private static Vec3 endpoint(ServerPlayer p, Vec3 start, Vec3 end) {
        Vec3 at = clip(p, start, end);
        if (!DomainBarriers.blocksTeleport(p, p.level(), at))
            return at;
        // Bisect along the path for the last point not blocked by a domain barrier
        double lo = 0, hi = 1;
        for (int i = 0; i < 10; i++) {
            double mid = (lo + hi) * 0.5;
            if (DomainBarriers.blocksTeleport(p, p.level(), start.lerp(at, mid)))
                hi = mid;
            else
                lo = mid;
        }
        return start.lerp(at, lo);
    }

    private static Vec3 focus(ServerPlayer p, BloodArt art) {
        Vec3 eye = p.getEyePosition();
        Vec3 at = endpoint(p, eye, eye.add(p.getLookAngle().scale(art.range)));
        // Only living enemies within 0.18 of the ray can stop the focus before the block or
        // barrier endpoint.
        EntityHitResult hit = TechniqueHits.first(p, eye, at, 0.18, e ->
            e instanceof LivingEntity target && JogoAbilities.enemy(p, target));
        // Pulls the point 0.04 back toward the caster so it sits just in front of the surface it
        // hit.
        return (hit == null ? at : hit.getLocation()).subtract(p.getLookAngle().scale(0.04));
    }

    private static void release(Cast cast) {
        ServerPlayer p = cast.owner;
        BloodArt art = cast.art;
        Vec3 eye = p.getEyePosition(), direction = p.getLookAngle();
        // Failing here drops the cast silently: tick has already removed it and no cooldown is
        // set.
        if (!DomainManager.allowAction(p, true, art.technique)
            || !CursedEnergy.tryConsume(p, art.cost, art.technique))
            return;
        // The cooldown starts at release, not at cast, so it runs after the windup.
        p.setData(art.timer.get(), now(p) + art.cooldown);
        TechniqueActivity.pulse(p, art.technique);
        TechniqueCooldowns.sync(p);
        Vec3 at = endpoint(p, eye, eye.add(direction.scale(art.range)));
        if (art == BloodArt.SCALE) {
            p.getAttribute(Attributes.MOVEMENT_SPEED).addOrUpdateTransientModifier(SPEED);
            // The bonus depends on the technique tier; addOrUpdate replaces an existing modifier,
            // so recasting refreshes rather than stacks, and the new Scale entry restarts the
            // 160-tick expiry.
            p.getAttribute(Attributes.ATTACK_DAMAGE).addOrUpdateTransientModifier(new AttributeModifier(SCALE_POWER,
                ProgressionRules.redScaleMeleeBonus(Progression.techniqueTier(p, art.technique)),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            SCALES.put(p.getUUID(), new Scale(p, now(p) + SCALE_TICKS));
            at = p.getBoundingBox().getCenter();
        } else if (art == BloodArt.NOVA) {
            Vec3 delta = cast.focus.subtract(eye);
            // The locked focus may lie beyond range after the caster moves; with a focus 20 blocks
            // away and range 16 the point becomes 16 blocks along the same direction, then is
            // clipped again and backed off 0.03.
            Vec3 limit = delta.length() > art.range ? eye.add(delta.normalize().scale(art.range)) : cast.focus;
            at = endpoint(p, eye, limit).subtract(delta.normalize().scale(0.03));
            // The box query is only a coarse filter; the distance check keeps the burst spherical
            // and line of sight is tested from the blast centre to each body.
            for (LivingEntity target : cast.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(NOVA_RADIUS),
                e -> JogoAbilities.enemy(p, e))) {
                Vec3 body = target.getBoundingBox().getCenter();
                if (body.distanceToSqr(at) <= NOVA_RADIUS * NOVA_RADIUS && visible(p, at, body))
                    hit(cast, target, body, body.subtract(at).normalize());
            }
        } else {
            // PIERCING is a thin line, SLICING a wide sweep.
            double width = art == BloodArt.PIERCING ? 0.16 : 0.88;
            // When InfinityFlow reports a hit on the path, the line is cut to the point it returns
            // before targets are gathered.
            InfinityFlow.Hit shield = InfinityFlow.first(p, p, eye, at, width);
            if (shield != null) {
                at = shield.end(eye, at);
                shield.emit(0, true);
            }
            for (LivingEntity target : cast.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(eye, at).inflate(width),
                e -> JogoAbilities.enemy(p, e))) {
                AABB box = target.getBoundingBox();
                // SLICING grows the hull only 0.18 vertically, so its sweep is wide horizontally
                // but flat.
                AABB hull = box.inflate(width, art == BloodArt.PIERCING ? width : 0.18, width);
                // A caster standing inside the hull counts as touching at the eyes; otherwise the
                // contact is where the segment enters the hull, and no entry means a miss.
                Vec3 point = hull.contains(eye) ? eye : hull.clip(eye, at).orElse(null);
                if (point == null)
                    continue;
                // Clamping the contact onto the real box places impact effects on the body, not in
                // the padding.
                Vec3 body = new Vec3(Math.clamp(point.x, box.minX, box.maxX),
                    Math.clamp(point.y, box.minY, box.maxY), Math.clamp(point.z, box.minZ, box.maxZ));
                if (!visible(p, eye, body))
                    continue;
                hit(cast, target, body, direction);
            }
        }
        p.swing(InteractionHand.MAIN_HAND, true);
        visual(cast.level, art, 1, p, eye, at);
        cast.level.playSound(null, at.x, at.y, at.z, art == BloodArt.NOVA
            ? SoundEvents.FIREWORK_ROCKET_BLAST : SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 0.72f,
            art == BloodArt.SCALE ? 0.65f : 1.2f);
    }

    private static boolean visible(ServerPlayer p, Vec3 from, Vec3 to) {
        // A target counts as visible when the block clip ends within 0.01 blocks of it (1e-4
        // squared).
        return clip(p, from, to).distanceToSqr(to) < 1e-4;
    }

    private static void hit(Cast cast, LivingEntity target, Vec3 at, Vec3 direction) {
        // Targets standing behind a domain barrier are ignored.
        if (DomainBarriers.blocksTeleport(cast.owner, cast.level, target.position()))
            return;
        // Health plus absorption is recorded so a PIERCING wound is only added when the hit really
        // lowered it.
        float before = target.getHealth() + target.getAbsorptionAmount();
        // When the damage is rejected, no effects, copying or visuals follow.
        if (!target.hurtServer(cast.level, TechniqueDamageSources.technique(cast.owner, cast.owner),
            Progression.damage(cast.owner, cast.art.technique, cast.art.damage)))
            return;
        if (cast.art == BloodArt.PIERCING && (target.getHealth() + target.getAbsorptionAmount()) < before) {
            BeamWounds.add(target, 0, at, direction, cast.owner.getRandom().nextFloat());
            MahoragaRecovery.beamContact(target, at);
        }
        applyBloodEffects(cast.owner, target);
        if (target instanceof ServerPlayer other)
            YutaCopy.observe(other, cast.art.technique);
        // Targets reporting sparks get an impact packet instead of the blood visual.
        if (CombatTrauma.sparks(target))
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(target,
                new BloodImpactPayload(at, direction, true));
        else
            visual(cast.level, cast.art, 4, target, at, at.add(direction));
    }

    private static void wither(ServerPlayer owner, LivingEntity target) {
        target.addEffect(new MobEffectInstance(MobEffects.WITHER, 40), owner);
    }

    /**
     * Dead targets are skipped; every living target gets 40 ticks of wither, and all but Choso
     * players also get 60 ticks of poison.
     */
    public static void applyBloodEffects(ServerPlayer owner, LivingEntity target) {
        if (!target.isAlive())
            return;
        wither(owner, target);
        if (!(target instanceof ServerPlayer other) || !AbilityManager.isChoso(other))
            target.addEffect(new MobEffectInstance(MobEffects.POISON, 60, 0, false, true), owner);
    }

    @SubscribeEvent
    public static void redScaleHit(LivingDamageEvent.Post event) {
        DamageSource source = event.getSource();
        // Only damaging direct melee hits on a surviving victim count, and only while the attacker
        // has an active scale.
        if (event.getInflictedDamage() <= 0 || !event.getEntity().isAlive() || !source.is(DamageTypes.PLAYER_ATTACK))
            return;
        if (!(source.getEntity() instanceof ServerPlayer owner)
            || source.getDirectEntity() != owner || !scaled(owner))
            return;
        LivingEntity victim = event.getEntity();
        // Scale melee adds wither only, without the poison of the arts.
        wither(owner, victim);
        if (!CombatTrauma.sparks(victim)) {
            Vec3 at = victim.getBoundingBox().getCenter();
            visual(owner.level(), BloodArt.SCALE, 4, victim, at, at.add(owner.getLookAngle()));
        }
    }

    /**
     * The packet goes to players in this level within 96 blocks of either end, compared as squared
     * distances.
     */
    public static void visual(ServerLevel level, BloodArt art, int stage, Entity actor, Vec3 from, Vec3 end) {
        BloodArtEffectPayload packet = new BloodArtEffectPayload(art.technique.id, stage, actor.getId(),
            from, end);
        for (ServerPlayer viewer : level.players())
            if (viewer.distanceToSqr(from) < 96 * 96 || viewer.distanceToSqr(end) < 96 * 96)
                PacketDistributor.sendToPlayer(viewer, packet);
    }

    /**
     * Cancels any pending cast with the stage-3 visual and removes scale modifiers if a scale was
     * active.
     */
    public static void clear(ServerPlayer p) {
        Cast cast = CASTS.remove(p.getUUID());
        if (cast != null)
            visual(cast.level, cast.art, 3, p, p.position(), p.position());
        if (SCALES.remove(p.getUUID()) != null)
            clearScale(p);
    }

    private static void clearScale(ServerPlayer p) {
        p.getAttribute(Attributes.MOVEMENT_SPEED).removeModifier(SPEED);
        p.getAttribute(Attributes.ATTACK_DAMAGE).removeModifier(SCALE_POWER);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // The explicit iterator lets entries be removed while walking the map.
        Iterator<Cast> it = CASTS.values().iterator();
        while (it.hasNext()) {
            Cast cast = it.next();
            ServerPlayer p = cast.owner;
            // Any of these conditions cancels the cast, including a changed level or a hand that
            // is no longer free, without spending energy.
            if (!allowed(p, cast.art) || p.level() != cast.level || !hands(p)
                || DomainManager.burnout(p) > 0 || DomainManager.stunned(p)
                || Knockout.active(p) || DomainAmplification.active(p) || PrisonManager.suppressed(p)) {
                it.remove();
                visual(cast.level, cast.art, 3, p, p.position(), p.position());
                continue;
            }
            // A cast is released on the first tick at or past ready, so a windup of 12 queued at
            // tick 1000 fires at 1012.
            if (now(p) >= cast.ready) {
                it.remove();
                release(cast);
            }
        }
        // A scale ends when its time runs out or its owner loses access, burns out, amplifies or
        // is suppressed; the modifiers are removed before the entry is dropped.
        SCALES.values().removeIf(scale -> {
            ServerPlayer p = scale.owner;
            if (allowed(p, BloodArt.SCALE) && now(p) < scale.until && DomainManager.burnout(p) == 0
                && !DomainAmplification.active(p) && !PrisonManager.suppressed(p))
                return false;
            clearScale(p);
            return true;
        });
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // Static maps outlive a stopped server in the same process, so they are emptied and scale
        // modifiers undone here.
        CASTS.clear();
        SCALES.values().forEach(scale -> clearScale(scale.owner));
        SCALES.clear();
    }
}
