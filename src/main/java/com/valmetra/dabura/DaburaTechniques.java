/*
 * Runs a player's light techniques on the server: client action packets start, release or cancel
 * casts, and a post-tick handler advances them. A cast waits in CASTS until its wind-up tick. Then
 * release spends the energy, books the cooldown and fires one of three things: a beam, a binding
 * shot that strikes enemies around its impact, or a darkness well. Held beams move into STREAMS
 * and wells into WELLS, and each is advanced every tick until it reports that it is done. The
 * direction comes from a recent client aim in AIMS, or else from the player's rotation. Every hit
 * goes through one damage path that skips victims behind domain barriers, effects reach nearby
 * clients as LightEffectPayload packets, and all this static state is cleared when the server
 * stops.
 */
package com.valmetra.dabura;

import com.valmetra.ability.AbilityManager;
import com.valmetra.ability.ArmInjury;
import com.valmetra.ability.BeamWounds;
import com.valmetra.ability.CombatBlock;
import com.valmetra.ability.DomainAmplification;
import com.valmetra.ability.InfinityFlow;
import com.valmetra.ability.Knockout;
import com.valmetra.ability.MahoragaRecovery;
import com.valmetra.ability.TechniqueActivity;
import com.valmetra.ability.TechniqueBlockBreaking;
import com.valmetra.ability.TechniqueCooldowns;
import com.valmetra.ability.TechniqueDamageSources;
import com.valmetra.ability.TechniqueHits;
import com.valmetra.domain.DomainBarriers;
import com.valmetra.domain.DomainManager;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.entity.ShrineEntity;
import com.valmetra.jogo.JogoAbilities;
import com.valmetra.network.LightActionPayload;
import com.valmetra.network.LightEffectPayload;
import com.valmetra.power.ModAttachments;
import com.valmetra.prison.PrisonManager;
import com.valmetra.progression.Progression;
import com.valmetra.progression.Technique;
import com.valmetra.sound.ModSounds;
import com.valmetra.yuta.YutaCopy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;

@EventBusSubscriber(modid = "valmetra")
public final class DaburaTechniques {
    /**
     * One pending cast: ready is the game tick at which the tick handler releases it, and held
     * marks a press-and-hold beam that becomes a stream instead of a single shot.
     */
    private record Cast(ServerPlayer owner, ServerLevel level, LightMove move, long ready,
            boolean amplified, boolean held) {}

    /**
     * A darkness well at point that pulls enemies until the game tick until, then collapses into a
     * blast.
     */
    private record Well(Cast cast, Vec3 point, long until) {}

    // Latest client-sent aim per player; only used while fresh and only for the player who sent it.
    private static final Map<UUID, Aim> AIMS = new HashMap<>();

    private record Aim(ServerPlayer owner, Vec3 direction, long sentAt) {}

    public static final int WELL_TICKS = 30;
    public static final int BIND_TICKS = 45;
    public static final int CROSS_COUNT = 9;
    public static final int AMPLIFIED_CROSS_COUNT = 17;
    public static final double CROSS_RADIUS = 2.5;
    public static final double AMPLIFIED_CROSS_RADIUS = 3.75;
    public static final float DRILL_POWER = 3.4f;
    public static final float DRILL_DAMAGE = 2.4f;
    private static final double DRILL_SPLASH_RADIUS = 4.0;
    public static final double WELL_RADIUS = 4.8;
    public static final double BLAST_RADIUS = 6.24;

    /**
     * Keyed by player UUID, so a new cast replaces the one already stored for that player, while
     * a running stream is kept until it finishes.
     */
    private static final Map<UUID, Cast> CASTS = new HashMap<>();
    /**
     * A stream deals damage on ticks whose count since the cast's ready tick is a multiple of
     * this, so elapsed 0, 10, 20 and so on.
     */
    public static final int STREAM_HIT_INTERVAL = 10;
    /**
     * Released held beams, advanced every tick by advanceStream until it returns true.
     */
    private static final Map<UUID, Cast> STREAMS = new HashMap<>();
    /**
     * Live darkness wells; advance returns true when a well should be dropped.
     */
    private static final List<Well> WELLS = new ArrayList<>();

    /**
     * Each move keeps its own attachment holding the game tick at which it may be used again.
     */
    private static DeferredHolder<AttachmentType<?>, AttachmentType<Long>> timer(LightMove move) {
        return switch (move) {
            case BEAM -> ModAttachments.LIGHT_READY;
            case BIND -> ModAttachments.SOLID_LIGHT_READY;
            case DARK -> ModAttachments.DARKNESS_READY;
        };
    }

    /**
     * Remaining ticks are the stored ready tick minus the current time, clamped at zero; for
     * example, ready 1200 at time 1150 gives 50. Techniques without a light move always report 0.
     */
    public static int cooldown(ServerPlayer p, Technique t) {
        LightMove move = LightMove.of(t);
        return move == null ? 0 : Math.clamp(p.getData(timer(move)) - p.level().getGameTime(), 0, Integer.MAX_VALUE);
    }

    /**
     * True while any light ability is winding up, channeling or running a barrage.
     */
    public static boolean casting(ServerPlayer p) {
        return CASTS.containsKey(p.getUUID()) || STREAMS.containsKey(p.getUUID()) || LightBarrage.active(p);
    }

    /**
     * The caster must be a live, connected, non-spectating player who is either a Dabura user or
     * has copied this move's technique.
     */
    private static boolean valid(ServerPlayer p, LightMove move) {
        return p.isAlive() && !p.isRemoved() && !p.isSpectator() && !p.hasDisconnected()
                && (AbilityManager.isDabura(p) || YutaCopy.has(p, move.technique));
    }

    /**
     * Light moves need a free, existing main arm holding nothing and no item in use.
     */
    static boolean hands(ServerPlayer p) {
        return !p.isUsingItem() && p.getMainHandItem().isEmpty() && !ArmInjury.missing(p, p.getMainArm());
    }

    public static void action(ServerPlayer p, LightActionPayload action) {
        UUID id = p.getUUID();
        // UPDATE_AIM is an aim-only update; it is only remembered while something is being cast.
        if (action.action() == LightActionPayload.UPDATE_AIM) {
            if (casting(p))
                rememberAim(p, action.aim());
            return;
        }
        // Every other action carries an aim, so it is stored before dispatch and the cast below
        // starts with the fresh direction.
        rememberAim(p, action.aim());
        switch (action.action()) {
            case LightActionPayload.RELEASE_BARRAGE -> LightBarrage.stop(p);
            // CANCEL_HELD cancels a held charge, RELEASE_LIGHT turns it into an ordinary release; both close a running stream.
            case LightActionPayload.CANCEL_HELD, LightActionPayload.RELEASE_LIGHT -> {
                Cast held = CASTS.get(id);
                // Only held charges react to CANCEL_HELD and RELEASE_LIGHT; an ordinary wind-up keeps running.
                if (held != null && held.held) {
                    if (action.action() == LightActionPayload.CANCEL_HELD) {
                        CASTS.remove(id);
                        visual(held.level, Technique.LIGHT, 3, p, p.position(), p.position());
                    } else {
                        // The copy keeps the original ready tick but clears held and amplified, so
                        // the tick handler later fires a single ordinary beam whose cooldown is
                        // booked at release.
                        CASTS.put(id, new Cast(p, held.level, held.move, held.ready, false, false));
                    }
                }
                // A stream only exists after a held cast passed its ready tick, so either branch
                // ends the press.
                Cast stream = STREAMS.remove(id);
                if (stream != null)
                    finishStream(stream);
            }
            // Pressing starts a held Light cast, which becomes a stream at release unless a
            // release action arrives first.
            case LightActionPayload.PRESS_LIGHT -> cast(p, Technique.LIGHT, false, true);
            default -> {
                // The payload's action number doubles as a technique id for the remaining actions.
                Technique technique = Technique.byId(action.action());
                if (technique == Technique.LIGHT_BARRAGE) {
                    LightBarrage.start(p, action.amplified());
                    return;
                }
                cast(p, technique, action.amplified(), false);
            }
        }
    }

    private static void rememberAim(ServerPlayer p, Vec3 direction) {
        double length = direction.lengthSqr();
        // Accept only roughly unit-length directions.
        if (Double.isFinite(length) && length > 0.5 && length < 1.5)
            AIMS.put(p.getUUID(), new Aim(p, direction.normalize(), p.level().getGameTime()));
    }

    static Vec3 aim(ServerPlayer player) {
        Aim aim = AIMS.get(player.getUUID());
        // The stored aim is used only if it belongs to this exact player object and is at most 4
        // ticks old; otherwise the look direction from pitch and yaw is used.
        return aim != null && aim.owner == player && player.level().getGameTime() - aim.sentAt <= 4
                ? aim.direction
                : Vec3.directionFromRotation(player.getXRot(), player.getYRot());
    }

    public static void cast(ServerPlayer p, Technique t) {
        cast(p, t, false);
    }

    public static void cast(ServerPlayer p, Technique t, boolean amplified) {
        cast(p, t, amplified, false);
    }

    private static void cast(ServerPlayer p, Technique t, boolean amplified, boolean held) {
        LightMove move = LightMove.of(t);
        // Checks run from cheapest to those that message the player, so a non-light technique or
        // invalid caster returns silently.
        if (move == null || !valid(p, move) || !Progression.require(p, t)
                || !DomainManager.allowAction(p, true, t))
            return;
        if (!hands(p)) {
            p.sendOverlayMessage(Component.translatable("message.valmetra.dabura.hand"));
            return;
        }
        int cd = cooldown(p, t);
        if (cd > 0) {
            // Ticks are shown as whole seconds rounded up: 21 ticks gives (21 + 19) / 20 = 2.
            p.sendOverlayMessage(Component.translatable("message.valmetra.dabura.cooldown", (cd + 19) / 20));
            return;
        }
        // Energy is only checked here; it is actually spent in release, when the wind-up ends.
        if (!CursedEnergy.hasEnough(p, move.energy, t)) {
            CursedEnergy.tryConsume(p, move.energy, t); // reports the shortfall
            return;
        }
        ServerLevel level = p.level();
        CombatBlock.release(p);
        // Only a Dabura user's amplified Bind gets the larger volley; a copied Bind or an
        // amplified Beam or Dark is treated as normal.
        boolean largerVolley = amplified && move == LightMove.BIND && AbilityManager.isDabura(p);
        // Storing replaces any cast already pending for this player, so re-casting during a
        // wind-up restarts it.
        CASTS.put(p.getUUID(), new Cast(p, level, move, level.getGameTime() + move.windup, largerVolley, held));
        visual(level, t, 0, p, p.getEyePosition(), aim(p), largerVolley);
        sound(level, p.position(), move == LightMove.DARK
                        ? SoundEvents.RESPAWN_ANCHOR_CHARGE
                        : SoundEvents.AMETHYST_BLOCK_CHIME, 0.55f, 1.2f);
    }

    /**
     * Stops at the first colliding block, ignoring fluids, and then shortens further at a domain
     * barrier.
     */
    private static Vec3 clip(ServerPlayer p, Vec3 start, Vec3 end) {
        var hit = p.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        return clipBarrier(p, start, hit.getLocation());
    }

    // Shortens the segment so it stops before a domain barrier, found by binary search.
    private static Vec3 clipBarrier(ServerPlayer p, Vec3 start, Vec3 end) {
        ServerLevel level = p.level();
        // The barrier is probed at the caster's position moved by the segment's offset, not at the
        // segment's own points.
        if (!DomainBarriers.blocksTeleport(p, level, p.position().add(end.subtract(start)))) return end;
        double safe = 0;
        double hostile = 1;
        // Twelve halvings narrow the boundary to 1/4096 of the segment, about 0.01 blocks on a
        // 40-block beam; safe starts at 0, so the result is at worst the start point.
        for (int i = 0; i < 12; i++) {
            double mid = (safe + hostile) * 0.5;
            if (DomainBarriers.blocksTeleport(p, level, p.position().add(end.subtract(start).scale(mid))))
                hostile = mid;
            else safe = mid;
        }
        return start.lerp(end, safe);
    }

    private static void release(Cast c) {
        ServerPlayer p = c.owner;
        LightMove move = c.move;
        Technique t = move.technique;
        ServerLevel level = c.level;
        // Both checks run again because conditions may have changed during the wind-up; if either
        // fails the cast is dropped with no cooldown and no message.
        if (!DomainManager.allowAction(p, true, t)
                || !CursedEnergy.tryConsume(p, move.energy, t))
            return;
        // Held casts book their cooldown when the stream finishes.
        if (!c.held) p.setData(timer(move), level.getGameTime() + move.cooldown);
        TechniqueActivity.pulse(p, t);
        TechniqueCooldowns.sync(p);
        CursedEnergy.sync(p);
        if (move == LightMove.BEAM) {
            // putIfAbsent keeps a stream that is already running, so a second held release cannot
            // restart its 140-tick limit.
            if (c.held)
                STREAMS.putIfAbsent(p.getUUID(), c);
            else
                beam(c, true, true);
            sound(level, p.position(), ModSounds.DABURA_RAY.get(), 0.78f, 1.08f);
            return;
        }
        Vec3 dir = aim(p);
        Vec3 eye = p.getEyePosition();
        // Bind fires from the eye, while Dark starts from a point 0.44 blocks ahead and 0.22 below
        // the eye, clipped so it cannot begin inside a wall.
        Vec3 start = move == LightMove.BIND ? eye : clip(p, eye, eye.add(dir.scale(0.44)).add(0, -0.22, 0));
        Vec3 limit = eye.add(dir.scale(move.range));
        Vec3 end = clip(p, start, limit);
        // The shot counts as hitting the world when it stopped more than 1e-4 blocks, the square
        // root of 1e-8, short of its full range.
        boolean worldImpact = end.distanceToSqr(limit) > 1.0E-8;
        // The first enemy along the segment wins, tested with a 0.27 radius for Bind and 0.4 for
        // Dark; hitting one moves the end to the contact point.
        var victim = TechniqueHits.first(p, start, end, move == LightMove.BIND ? 0.27 : 0.4,
                e -> e instanceof LivingEntity l && JogoAbilities.enemy(p, l));
        if (victim != null) {
            worldImpact = false;
            end = victim.getLocation();
        }
        if (move == LightMove.DARK) {
            // Pull the well slightly back toward the caster.
            Vec3 toward = p.getEyePosition().subtract(end);
            // The 0.42-block step is skipped when the end is within 0.1 blocks of the eye (squared
            // 0.01), which also avoids normalising a near-zero vector.
            end = end.add(toward.lengthSqr() > 0.01 ? toward.normalize().scale(0.42) : Vec3.ZERO);
            // Dark deals no damage at release; the well created here pulls and then blasts
            // WELL_TICKS later.
            WELLS.add(new Well(c, end, level.getGameTime() + WELL_TICKS));
        }
        if (move == LightMove.BIND) {
            // Backing 0.035 blocks off a wall keeps the cross centre and its line-of-sight checks
            // out of the block surface.
            if (worldImpact) end = end.subtract(dir.scale(0.035));
            strikeCrosses(c, end);
            sound(level, end, ModSounds.DABURA_RAY_CONTACT.get(), 0.76f,
                    c.amplified ? 0.87f : 1.17f);
        }
        visual(level, t, 1, p, start, end, c.amplified);
        sound(level, start, ModSounds.DABURA_RAY.get(), 0.68f, move == LightMove.DARK ? 0.65f : 1.37f);
    }

    /**
     * Draws one beam, stopped by blocks, barriers or an Infinity shield, and optionally damages
     * every enemy it crosses. tickAudio both allows contact sounds and enables the surface effect
     * at the end.
     */
    private static void beam(Cast c, boolean damage, boolean tickAudio) {
        ServerPlayer p = c.owner;
        ServerLevel level = c.level;
        Vec3 dir = aim(p);
        Vec3 eye = p.getEyePosition();
        Vec3 start = clip(p, eye, eye.add(dir.scale(0.44)).add(0, -0.22, 0));
        Vec3 limit = eye.add(dir.scale(c.move.range));
        // The direction is recomputed from the offset start, so the surface step below follows the
        // line actually drawn.
        dir = limit.subtract(start).normalize();
        // The raw block hit is kept separately because the drill branch below needs its type,
        // location and face.
        var wall = level.clip(new ClipContext(start, limit, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        Vec3 wallEnd = clipBarrier(p, start, wall.getLocation());
        // A held stream tests the shield with a thinner 0.14 radius than a single beam's 0.22.
        InfinityFlow.Hit shield = InfinityFlow.first(p, p, start, wallEnd, c.held ? 0.14 : 0.22);
        Vec3 end = shield == null ? wallEnd : shield.end(start, wallEnd);
        if (tickAudio && end.distanceToSqr(limit) > 1.0E-8)
            sound(level, end, ModSounds.DABURA_RAY_CONTACT.get(), 0.52f, c.held ? 1.38f : 1.11f);
        // On non-damaging frames the shield emits only every fourth game tick.
        if (shield != null && (damage || level.getGameTime() % 4 == 0))
            shield.emit(1, damage);
        if (damage) {
            boolean audioDue = tickAudio;
            // The search box spans the shortened segment, so enemies past a wall or shield are
            // never reached.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(start, end).inflate(0.5),
                    e -> JogoAbilities.enemy(p, e))) {
                AABB target = e.getBoundingBox().inflate(0.14);
                // A caster standing inside the padded box hits at the start point; otherwise the
                // entry point of the line into the box is used, and a miss skips the entity.
                Vec3 hit = target.contains(start) ? start : target.clip(start, end).orElse(null);
                if (hit != null) {
                    hit(c, e, hit);
                    // Several enemies can be hit in one call, but only the first plays a contact
                    // sound.
                    if (audioDue) {
                        sound(level, hit, ModSounds.DABURA_RAY_CONTACT.get(), 0.43f, c.held ? 1.27f : 1.08f);
                        audioDue = false;
                    }
                }
            }
        }
        visual(level, Technique.LIGHT, c.held ? 5 : 1, p, start, end);
        if (shield == null && tickAudio && end.distanceToSqr(limit) > 1.0E-8) {
            // Place the effect just in front of the surface that stopped the beam.
            Vec3 surface = end.subtract(dir.scale(0.06));
            // The drill needs a damaging held frame that ended exactly on the block hit, within
            // 0.001 blocks, and not earlier at a barrier.
            if (c.held && damage && wall.getType() == HitResult.Type.BLOCK
                    && end.distanceToSqr(wall.getLocation()) < 1.0E-6) {
                explode(level, p, surface, true);
                // The hit face's normal gives the direction the drill effect points out of the
                // wall.
                Vec3 out = Vec3.atLowerCornerOf(wall.getDirection().getUnitVec3i());
                visual(level, Technique.LIGHT, 8, p, surface, surface.add(out));
            } else {
                visual(level, Technique.LIGHT, 4, p, surface, surface.subtract(dir));
            }
        }
    }

    private static boolean interrupted(Cast c) {
        ServerPlayer p = c.owner;
        // Any of these ends a pending cast or a stream, including moving to another level or
        // losing a free hand.
        return !valid(p, c.move) || p.level() != c.level || !hands(p)
                || DomainManager.burnout(p) > 0 || DomainManager.stunned(p) || DomainManager.casting(p)
                || Knockout.active(p) || DomainAmplification.active(p)
                || PrisonManager.suppressed(p);
    }

    private static void finishStream(Cast c) {
        ServerPlayer p = c.owner;
        // Held beams book their cooldown here, counting from when the stream ends rather than when
        // it started.
        p.setData(timer(c.move), c.level.getGameTime() + c.move.cooldown);
        // The owner may already have disconnected when a stream ends, so syncing is skipped then.
        if (!p.hasDisconnected()) TechniqueCooldowns.sync(p);
        visual(c.level, Technique.LIGHT, 6, p, p.position(), p.position());
    }

    private static boolean advanceStream(Cast c) {
        long elapsed = c.level.getGameTime() - c.ready;
        // A stream lasts at most 140 ticks past its ready tick and costs 0.25 energy every tick;
        // running out ends it on the spot.
        if (elapsed >= 140 || interrupted(c) || !CursedEnergy.tryConsume(c.owner, 0.25f, Technique.LIGHT)) {
            finishStream(c);
            return true;
        }
        boolean damage = elapsed % STREAM_HIT_INTERVAL == 0;
        // Example: at elapsed 20 it damages and draws; at 21 nothing is drawn; at 22 it only
        // draws; the hum sound plays at 0, 12, 24 and so on.
        if (elapsed % 12 == 0)
            sound(c.level, c.owner.position(), ModSounds.DABURA_RAY.get(), 0.54f, 1.18f);
        if (damage || elapsed % 2 == 0)
            beam(c, damage, elapsed % STREAM_HIT_INTERVAL == 0);
        return false;
    }

    private static void strikeCrosses(Cast cast, Vec3 impact) {
        double radius = cast.amplified ? AMPLIFIED_CROSS_RADIUS : CROSS_RADIUS;
        // The search box is a cube, so the distance test below trims its corners to a sphere.
        AABB area = new AABB(impact, impact).inflate(radius);
        // Hit every enemy whose nearest box point is within the radius and in line of sight of the impact.
        for (LivingEntity target : cast.level.getEntitiesOfClass(LivingEntity.class, area,
                e -> JogoAbilities.enemy(cast.owner, e))) {
            AABB box = target.getBoundingBox();
            // Clamping the impact into the box gives the box's closest point. For example, impact
            // (0, 64, 0) and a box spanning x 2 to 2.6, y 64 to 65.8, z -0.3 to 0.3 give (2, 64,
            // 0), which is 2 blocks away and inside a radius of 2.5.
            Vec3 nearest = new Vec3(Math.clamp(impact.x, box.minX, box.maxX),
                    Math.clamp(impact.y, box.minY, box.maxY), Math.clamp(impact.z, box.minZ, box.maxZ));
            if (impact.distanceToSqr(nearest) > radius * radius) continue;
            if (cast.level.clip(new ClipContext(impact, nearest, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                    cast.owner)).getType() != HitResult.Type.MISS) continue;
            hit(cast, target, nearest);
        }
    }

    /**
     * Shared damage path for beams, streams, crosses and well blasts; the cast's move decides the
     * extra effects.
     */
    private static void hit(Cast cast, LivingEntity victim, Vec3 contact) {
        ServerPlayer p = cast.owner;
        LightMove move = cast.move;
        // Victims standing behind a domain barrier from the owner's point of view are skipped
        // entirely.
        if (DomainBarriers.blocksTeleport(p, cast.level, victim.position())) return;
        DamageSource source = TechniqueDamageSources.technique(p, p);
        // Held streams hit repeatedly, so they ignore the victim's damage cooldown.
        if (cast.held) source = new DamageSource(source.typeHolder(), p, p) {
            @Override
            public boolean is(TagKey<DamageType> tag) {
                return tag.equals(DamageTypeTags.BYPASSES_COOLDOWN) || super.is(tag);
            }
        };
        // Health plus absorption is recorded so beam wounds are added only when the hit really
        // lowered the total.
        float before = victim.getHealth() + victim.getAbsorptionAmount();
        if (victim.hurtServer(cast.level, source,
                Progression.damage(p, move.technique, cast.held ? move.damage * 0.5f : move.damage))) {
            if (move == LightMove.BEAM) {
                float after = victim.getHealth() + victim.getAbsorptionAmount();
                if (after < before) {
                    BeamWounds.add(victim, 1, contact, p.getLookAngle(), 0);
                    MahoragaRecovery.beamContact(victim, contact);
                }
                visual(cast.level, move.technique, 4, victim, contact, contact.subtract(p.getLookAngle()));
            }
            if (move == LightMove.BIND && victim.isAlive()) bind(p, victim);
            if (victim instanceof ServerPlayer target) YutaCopy.observe(target, move.technique);
        }
    }

    /**
     * Slowness at amplifier 5 for BIND_TICKS, with particles hidden but the icon shown. Horizontal
     * speed is zeroed while falling is kept, and hurtMarked makes the velocity change reach the
     * client.
     */
    public static void bind(ServerPlayer owner, LivingEntity victim) {
        victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, BIND_TICKS, 5, false, false, true), owner);
        Vec3 movement = victim.getDeltaMovement();
        victim.setDeltaMovement(0, movement.y, 0);
        victim.hurtMarked = true;
        if (victim instanceof Mob mob) mob.getNavigation().stop();
    }

    private static boolean advance(Well well) {
        Cast c = well.cast;
        ServerPlayer p = c.owner;
        ServerLevel level = c.level;
        // If the owner left the level or can no longer use the move, the well vanishes without a
        // blast.
        if (p.level() != level || !valid(p, c.move)) return true;
        long left = well.until - level.getGameTime();
        // The pull works on every other tick. Created at tick T with until T+30, the well pulls at
        // left 30, 28 and so on down to 2, then blasts at 0.
        if (left % 2 != 0 && left > 0) return false;
        // The final blast reaches 6.24 blocks, wider than the 4.8-block pull.
        double radius = left <= 0 ? BLAST_RADIUS : WELL_RADIUS;
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, new AABB(well.point, well.point).inflate(radius),
                e -> JogoAbilities.enemy(p, e))) {
            Vec3 center = victim.getBoundingBox().getCenter();
            Vec3 toward = well.point.subtract(center);
            // Distance is measured from the victim's box centre to the well, so the cube search is
            // trimmed to a sphere.
            if (toward.lengthSqr() > radius * radius || DomainBarriers.blocksTeleport(p, level, victim.position()))
                continue;
            if (level.clip(new ClipContext(well.point, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)).getType() != HitResult.Type.MISS)
                continue;
            // At collapse each enemy in range and in sight takes the Dark move's normal damage
            // through hit.
            if (left <= 0) hit(c, victim, center);
            else if (!(victim instanceof ShrineEntity)
                    && !(victim instanceof ServerPlayer other && AbilityManager.hasInfinity(other))) {
                // Pull toward the well's centre.
                victim.setDeltaMovement(victim.getDeltaMovement().scale(0.78).add(toward.scale(0.12)));
                victim.hurtMarked = true;
            }
        }
        if (left > 0) return false;
        explode(level, p, well.point, false);
        visual(level, Technique.DARKNESS, 2, p, well.point, well.point);
        sound(level, well.point, ModSounds.DABURA_DARK_COLLAPSE.get(), 1.06f, 0.9f);
        return true;
    }

    /**
     * A technique explosion at center, used for well collapses and, with drill set, for a held
     * beam striking a wall.
     */
    private static void explode(ServerLevel level, ServerPlayer owner, Vec3 center, boolean drill) {
        var damageType = level.damageSources().explosion(owner, owner).typeHolder();
        // Caused by the owner with no direct entity, and tagged as a technique attack that also
        // bypasses the damage cooldown.
        DamageSource source = new DamageSource(damageType, null, owner, center) {
            @Override
            public boolean is(TagKey<DamageType> tag) {
                return tag.equals(TechniqueDamageSources.TECHNIQUE_ATTACK)
                        || tag.equals(DamageTypeTags.BYPASSES_COOLDOWN) || super.is(tag);
            }
        };
        ExplosionDamageCalculator damageCalculator = new ExplosionDamageCalculator() {
            // Only enemies outside foreign domain barriers are affected; drill blasts stay within 4 blocks.
            private boolean canHit(Entity entity) {
                // 16.0 is 4 squared; non-living entities pass the enemy test and are filtered only
                // by distance and barriers.
                return (!drill || entity.distanceToSqr(center) <= 16.0)
                        && (!(entity instanceof LivingEntity living) || JogoAbilities.enemy(owner, living))
                        && !DomainBarriers.blocksTeleport(owner, level, entity.position());
            }

            public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
                return canHit(entity);
            }

            @Override
            public float getEntityDamageAmount(Explosion explosion, Entity entity, float explosionPower) {
                // A drill deals a flat DRILL_DAMAGE to anything the explosion reaches with power,
                // ignoring distance falloff.
                return drill ? (explosionPower > 0f ? DRILL_DAMAGE : 0f)
                        : super.getEntityDamageAmount(explosion, entity, explosionPower);
            }

            public float getKnockbackMultiplier(Entity entity) {
                // Players with Infinity are never knocked back, even if they are valid targets.
                if (entity instanceof ServerPlayer hostile && AbilityManager.hasInfinity(hostile)) return 0f;
                return canHit(entity) ? (drill ? 0.16f : 1f) : 0f;
            }

            public boolean shouldBlockExplode(Explosion explosion, BlockGetter blocks, BlockPos pos,
                    BlockState state, float power) {
                // Blocks are broken only where the owner may interact and outside barriers; air is
                // never counted.
                return !state.isAir() && level.mayInteract(owner, pos)
                        && !DomainBarriers.blocksTeleport(owner, level, Vec3.atCenterOf(pos));
            }
        };
        TechniqueBlockBreaking.blast(level, owner, source, damageCalculator, center,
                drill ? DRILL_POWER : 4f, ParticleTypes.EXPLOSION,
                drill ? ParticleTypes.EXPLOSION : ParticleTypes.EXPLOSION_EMITTER);
    }

    public static void visual(ServerLevel level, Technique t, int stage, Entity actor, Vec3 from, Vec3 to) {
        visual(level, t, stage, actor, from, to, false);
    }

    public static void visual(ServerLevel level, Technique t, int stage, Entity actor, Vec3 from, Vec3 to, boolean amplified) {
        visual(level, t, stage, actor.getId(), from, to, amplified);
    }

    /**
     * Stage numbers come from the callers: 0 wind-up, 1 release, 2 collapse, 3 cancel or
     * interrupt, 4 contact, 5 held beam, 6 stream end, 8 drill.
     */
    static void visual(ServerLevel level, Technique t, int stage, int actorId, Vec3 from, Vec3 to, boolean amplified) {
        LightEffectPayload packet = new LightEffectPayload(t.id, stage, actorId, from, to, amplified);
        // Send to players within 96 blocks of either end.
        for (ServerPlayer viewer : level.players())
            if (viewer.distanceToSqr(from) < 96 * 96 || viewer.distanceToSqr(to) < 96 * 96)
                PacketDistributor.sendToPlayer(viewer, packet);
    }

    static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        // Passing null as the player sends the sound to every nearby listener, the caster
        // included.
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // The values are copied because entries are removed during the loop, and release may store
        // new stream entries.
        for (Cast c : List.copyOf(CASTS.values())) {
            ServerPlayer p = c.owner;
            if (interrupted(c)) {
                CASTS.remove(p.getUUID());
                visual(c.level, c.move.technique, 3, p, p.position(), p.position());
            } else if (c.level.getGameTime() >= c.ready) {
                // The entry is removed before release so that a release which fails its checks
                // leaves nothing pending.
                CASTS.remove(p.getUUID());
                release(c);
            }
        }
        // Streams run after casts, so a held beam released this tick deals its first damage, at
        // elapsed 0, in this same tick.
        STREAMS.values().removeIf(DaburaTechniques::advanceStream);
        WELLS.removeIf(DaburaTechniques::advance);
        LightBarrage.tick();
        // Aims older than 12 ticks or from disconnected players are dropped; aim() already ignores
        // any older than 4.
        AIMS.values().removeIf(aim -> aim.owner.hasDisconnected() || aim.owner.level().getGameTime() - aim.sentAt > 12);
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        CASTS.clear();
        STREAMS.clear();
        WELLS.clear();
        AIMS.clear();
        LightBarrage.clear();
    }

    private DaburaTechniques() {
    }
}
