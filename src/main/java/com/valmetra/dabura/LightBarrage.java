/*
 * Runs a channelled, server-side light attack. start checks the caster, charges one tick of
 * energy, records a Channel keyed by player id and fires the first wave at once. tick then charges
 * energy every tick, ends channels that time out or are interrupted, and fires a wave of four
 * bolts every tenth tick. Each bolt is moved one step per tick along a curved path toward a living
 * target or a fixed pattern point, and is tested against blocks, domain barriers, shields and
 * entities. On amplified channels, a terrain hit queues a delayed block blast that a later tick
 * sets off. All state sits in static collections that clear() empties.
 */
package com.valmetra.dabura;

import com.valmetra.ability.AbilityManager;
import com.valmetra.ability.CombatBlock;
import com.valmetra.ability.DomainAmplification;
import com.valmetra.ability.InfinityFlow;
import com.valmetra.ability.Knockout;
import com.valmetra.ability.TechniqueActivity;
import com.valmetra.ability.TechniqueBlockBreaking;
import com.valmetra.ability.TechniqueCooldowns;
import com.valmetra.ability.TechniqueDamageSources;
import com.valmetra.ability.TechniqueHits;
import com.valmetra.domain.DomainBarriers;
import com.valmetra.domain.DomainManager;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.item.BlackRopeItem;
import com.valmetra.jogo.JogoAbilities;
import com.valmetra.power.ModAttachments;
import com.valmetra.prison.PrisonManager;
import com.valmetra.progression.Progression;
import com.valmetra.progression.Technique;
import com.valmetra.sound.ModSounds;
import com.valmetra.yuta.YutaCopy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Channelled barrage: for up to 120 ticks, a volley of homing bolts is fired every 10 ticks. */
public final class LightBarrage {
    public static final float ENERGY_PER_TICK = 0.25F;
    public static final float DAMAGE = 4.8F;
    public static final int CHANNEL_TICKS = 120;
    /**
     * With a 120-tick channel and waves every 10 ticks, the wave at age 0 plus those at ages 10 to
     * 110 give 12 waves, or 48 bolts, if nothing interrupts the channel.
     */
    private static final int WAVE_INTERVAL = 10, RAYS_PER_WAVE = 4, BLAST_DELAY = 3;
    /**
     * AMPLIFIED_DAMAGE is 1.3 times DAMAGE (4.8 × 1.3 = 6.24).
     */
    private static final float AMPLIFIED_DAMAGE = 6.2400002F, BLAST_POWER = 1.15F;
    private static final double NORMAL_RANGE = 20D, AMPLIFIED_RANGE = 24D;
    private static final Technique TECHNIQUE = Technique.LIGHT_BARRAGE;

    /**
     * Holds at most one channel per player, because start puts a new channel under the player's
     * UUID.
     */
    private static final Map<UUID, Channel> CHANNELS = new HashMap<>();
    private static final List<Bolt> BOLTS = new ArrayList<>();
    /**
     * Keyed by level and block cell, so bolts striking the same cell before its blast goes off
     * queue only one blast.
     */
    private static final Map<BlastLocation, Blast> BLASTS = new HashMap<>();
    /**
     * Counter for bolt ids. Each new Bolt increments it, and the id picks the bolt's curve phase,
     * its visual id and its contact pitch.
     */
    private static int rayId;

    private record Channel(ServerPlayer owner, ServerLevel level, long start, boolean amplified) {
        Technique technique() { return amplified ? Technique.AMPLIFIED_LIGHT_BARRAGE : TECHNIQUE; }
        double range() { return amplified ? AMPLIFIED_RANGE : NORMAL_RANGE; }
        int cooldown() { return amplified ? 300 : 200; }
    }
    private static final class Bolt {
        final Channel channel; final LivingEntity target; final int id, travelTicks; final Vec3 curve;
        Vec3 position, launch, launchCenter, aim; int age;
        Bolt(Channel channel, LivingEntity target, Vec3 aim, Vec3 launchCenter, Vec3 launch, int lane) {
            this.channel = channel; this.target = target; this.launchCenter = launchCenter;
            position = this.launch = launch; this.id = ++rayId; this.aim = aim;
            Vec3 axis = aim.subtract(launch).normalize(), side = axis.cross(new Vec3(0, 1, 0)).normalize();
            // When the aim line is nearly vertical, the cross product with straight up is close to
            // zero, so a fixed horizontal side vector stands in for it.
            if (side.lengthSqr() < .01D) { side = new Vec3(1, 0, 0); }
            double distance = aim.distanceTo(launch);
            // 1.13 blocks per tick.
            travelTicks = Math.max(8, (int)Math.ceil(distance / 1.13D));
            // The arc radius is a third of the distance, capped at 3 blocks. The four lanes sit a
            // quarter turn apart, and the id adds a small spread: id 9 gives 9 % 7 = 2, so 0.18
            // rad is added.
            double radius = Math.min(3D, .34D * distance), phase = lane * Math.PI / 2D + id % 7 * .09D;
            curve = side.scale(Math.cos(phase) * radius).add(axis.cross(side).scale(Math.sin(phase) * radius));
        }
    }
    private record BlastLocation(ServerLevel level, BlockPos cell) {}
    private record Blast(ServerPlayer owner, Vec3 point, long due) {}

    public static boolean active(ServerPlayer player) { return CHANNELS.containsKey(player.getUUID()); }
    public static Technique technique(ServerPlayer player) { Channel c = CHANNELS.get(player.getUUID()); return c == null ? TECHNIQUE : c.technique(); }
    /**
     * Ticks left until LIGHT_BARRAGE_READY. It is clamped at 0 once that time has passed, and at
     * Integer.MAX_VALUE if the stored value is far ahead.
     */
    public static int cooldown(ServerPlayer player) { return (int)Math.min(Integer.MAX_VALUE, Math.max(0, player.getData(ModAttachments.LIGHT_BARRAGE_READY) - player.level().getGameTime())); }

    public static void start(ServerPlayer player, boolean amplified) {
        if (!validOwner(player) || !Progression.require(player, TECHNIQUE)
                || !DomainManager.allowAction(player, true, TECHNIQUE)) { return; }
        // Only a Dabura player can amplify. A caster who qualifies only through YutaCopy always
        // gets the normal version.
        amplified = amplified && AbilityManager.isDabura(player);
        if (amplified && !Progression.require(player, Technique.AMPLIFIED_LIGHT_BARRAGE)) { return; }
        if (!DaburaTechniques.hands(player)) { player.sendOverlayMessage(Component.translatable("message.valmetra.dabura.hand")); return; }
        int remaining = cooldown(player);
        if (remaining > 0) {
            // Ticks are rounded up to whole seconds: 21 ticks left gives (21 + 19) / 20 = 2.
            player.sendOverlayMessage(Component.translatable("message.valmetra.dabura.cooldown", (remaining + 19) / 20));
            return;
        }
        if (!CursedEnergy.tryConsume(player, ENERGY_PER_TICK, TECHNIQUE)) { return; }
        ServerLevel level = player.level();
        Channel channel = new Channel(player, level, level.getGameTime(), amplified);
        CombatBlock.release(player);
        CHANNELS.put(player.getUUID(), channel);
        // Setting the cooldown at the start tick makes cooldown() positive for the whole channel,
        // which blocks a restart. stop sets it again, so the wait counts from when the channel
        // ends.
        setCooldown(channel);
        TechniqueActivity.pulse(player, channel.technique());
        fire(channel);
    }

    /**
     * Safe to call when no channel exists. The cooldown is only reset if a channel was really
     * removed.
     */
    public static void stop(ServerPlayer player) { Channel channel = CHANNELS.remove(player.getUUID()); if (channel != null) { setCooldown(channel); } }
    private static void setCooldown(Channel channel) {
        ServerPlayer player = channel.owner;
        player.setData(ModAttachments.LIGHT_BARRAGE_READY, player.level().getGameTime() + channel.cooldown());
        if (!player.hasDisconnected()) { TechniqueCooldowns.sync(player); }
    }

    static void tick() {
        // Iterates over a copy, because stop removes entries from CHANNELS inside the loop.
        for (Channel channel : List.copyOf(CHANNELS.values())) {
            ServerPlayer player = channel.owner; long age = channel.level.getGameTime() - channel.start;
            // Skips the tick the channel began on, since start already charged energy and fired
            // the first wave for that tick.
            if (age <= 0L) { continue; }
            // Each tick after the start costs ENERGY_PER_TICK. Failing to pay, running out of
            // time, or any interrupt condition ends the channel and starts its cooldown.
            if (age >= CHANNEL_TICKS || interrupted(channel) || !CursedEnergy.tryConsume(player, ENERGY_PER_TICK, TECHNIQUE)) {
                stop(player); continue;
            }
            if (age % WAVE_INTERVAL == 0L) { fire(channel); }
        }
        // advance returns true when a bolt is done, so finished bolts drop out of the list in the
        // same pass.
        BOLTS.removeIf(LightBarrage::advance);
        // explode returns false only while a blast is still waiting for its due tick, so every
        // other outcome removes the entry.
        BLASTS.entrySet().removeIf(entry -> explode(entry.getKey().level, entry.getValue()));
    }
    static void clear() { CHANNELS.clear(); BOLTS.clear(); BLASTS.clear(); }
    private static boolean validOwner(ServerPlayer player) {
        return player.isAlive() && !player.isRemoved() && !player.isSpectator() && !player.hasDisconnected()
                && (AbilityManager.isDabura(player) || YutaCopy.has(player, TECHNIQUE));
    }
    private static boolean interrupted(Channel channel) {
        ServerPlayer player = channel.owner;
        return player.level() != channel.level || !validOwner(player) || !DaburaTechniques.hands(player)
                || DomainManager.burnout(player) > 0 || DomainManager.stunned(player) || DomainManager.casting(player)
                || Knockout.active(player) || DomainAmplification.active(player) || PrisonManager.suppressed(player)
                || BlackRopeItem.disrupted(player);
    }

    private static void fire(Channel channel) {
        ServerPlayer player = channel.owner; Vec3 eye = player.getEyePosition(), direction = DaburaTechniques.aim(player);
        // Moves the launch point toward the player's main-arm side: right-handed to +0.28 along
        // the side vector, left-handed to -0.28.
        double sideSign = player.getMainArm() == HumanoidArm.RIGHT ? .28D : -.28D;
        Vec3 side = direction.cross(new Vec3(0, 1, 0)).normalize().scale(sideSign);
        Vec3 preferred = eye.add(direction.scale(.45D)).add(side).add(0, -.34D, 0);
        // Clipping from the eye to the preferred point stops the launch point short of any block
        // between them, so bolts never start inside a wall.
        Vec3 launch = channel.level.clip(new ClipContext(eye, preferred, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getLocation();
        Vec3 center = player.getBoundingBox().getCenter();
        // The inflated box only narrows the search. eligible then applies the exact spherical
        // range measured from the player's centre.
        List<LivingEntity> targets = channel.level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(channel.range()),
                target -> eligible(channel, target, center));
        // Sorting puts players first and then orders by distance, so the players form a prefix of
        // the list, which the count below relies on.
        targets.sort(Comparator.comparingInt((LivingEntity target) -> target instanceof ServerPlayer ? 0 : 1)
                .thenComparingDouble(target -> target.getBoundingBox().getCenter().distanceToSqr(center)));
        DaburaTechniques.visual(channel.level, TECHNIQUE, 1, player, launch, launch.add(direction), channel.amplified);
        DaburaTechniques.sound(channel.level, launch, ModSounds.DABURA_RAY.get(), .81F, channel.amplified ? .93F : 1.25F);
        // The wave number counts from 0 at the start tick. At age 30 it is 3, which rotates both
        // the pattern and the target choice.
        int wave = (int)((channel.level.getGameTime() - channel.start) / WAVE_INTERVAL);
        if (targets.isEmpty()) {
            // With no targets, the four bolts fan out a quarter turn apart at full range. The fan
            // turns 0.69 rad per wave, and the pitch offset cycles through four values set by
            // (wave + lane) & 3.
            double baseYaw = Math.atan2(direction.z, direction.x), pitchBase = direction.y * .25D;
            for (int lane = 0; lane < RAYS_PER_WAVE; lane++) {
                double yaw = baseYaw + wave * .69D + lane * Math.PI / 2D;
                double pitch = pitchBase + switch ((wave + lane) & 3) { case 0 -> -.47D; case 1 -> .07D; case 2 -> .37D; default -> -.17D; };
                Vec3 pattern = new Vec3(Math.cos(yaw), pitch, Math.sin(yaw)).normalize();
                Vec3 patternPoint = center.add(pattern.scale(channel.range()));
                BOLTS.add(new Bolt(channel, null, patternPoint, center, launch, lane));
            }
            return;
        }
        int players = 0;
        // Counts the leading players in the sorted list.
        while (players < targets.size() && targets.get(players) instanceof ServerPlayer) { players++; }
        for (int lane = 0; lane < RAYS_PER_WAVE; lane++) {
            int targetIndex;
            // Lanes 0 and 1 go to players whenever any are present, and lanes 2 and 3 go to the
            // other targets. With no players, all four lanes go to the other targets.
            if (players > 0 && lane < 2) {
                targetIndex = (wave + lane) % players;
            } else if (players < targets.size()) {
                int hostileLane = players == 0 ? lane : lane - 2;
                // Example: wave 1, 2 players and 3 others. Lane 2 picks 2 + (4 + 0) % 3 = 3, and
                // lane 3 picks 2 + (4 + 1) % 3 = 4.
                targetIndex = players + (wave * RAYS_PER_WAVE + hostileLane) % (targets.size() - players);
            } else {
                // Every target is a player: keep cycling through them.
                targetIndex = (wave + lane) % players;
            }
            LivingEntity target = targets.get(targetIndex);
            BOLTS.add(new Bolt(channel, target, target.getBoundingBox().getCenter(), center, launch, lane));
        }
    }

    private static boolean eligible(Channel channel, LivingEntity target, Vec3 center) {
        return target.level() == channel.level && JogoAbilities.enemy(channel.owner, target)
                && target.getBoundingBox().getCenter().distanceToSqr(center) <= channel.range() * channel.range()
                && !DomainBarriers.blocksTeleport(channel.owner, channel.level, target.position());
    }

    private static boolean advance(Bolt bolt) {
        // The player is rechecked every step, and a bolt whose owner has left the level or is no
        // longer valid is ended with a closing visual.
        Channel channel = bolt.channel; ServerPlayer player = channel.owner; ServerLevel level = channel.level; Vec3 previous = bolt.position;
        if (player.level() != level || !validOwner(player)) {
            DaburaTechniques.visual(level, TECHNIQUE, 10, bolt.id, previous, previous, channel.amplified);
            return true;
        }
        double progress = (double)++bolt.age / bolt.travelTicks;
        // Homing follows the target only while it stays eligible from the launch centre fixed at
        // fire time. Otherwise the bolt keeps its last aim point.
        if (bolt.target != null && eligible(channel, bolt.target, bolt.launchCenter)) {
            // The pull toward the target's current centre grows from 0.55 at launch to 1.0 at the
            // end of travel, so late steps lock onto it.
            bolt.aim = bolt.aim.lerp(bolt.target.getBoundingBox().getCenter(), .55D + .45D * (progress * progress * progress));
        }
        // Eased progress equal to 0.78p + 0.66p² − 0.44p³. It maps 0 to 0, 0.5 to 0.5 and 1 to
        // exactly 1, so the bolt reaches its aim point at travelTicks.
        double curved = progress * (.78D + progress * (.66D - .44D * progress));
        // The sideways offset is sin(curved·π) times a taper, which is zero at both ends, so the
        // arc leaves the launch point and meets the aim point.
        Vec3 point = bolt.launch.lerp(bolt.aim, curved)
                .add(bolt.curve.scale(Math.sin(curved * Math.PI) * (1D - curved * .35D)));
        BlockHitResult block = level.clip(new ClipContext(previous, point, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        point = block.getLocation();
        // The barrier check is made 0.8 blocks below the clipped point. A bolt crossing a blocking
        // barrier ends without any hit.
        if (DomainBarriers.blocksTeleport(player, level, point.add(0, -.8D, 0))) {
            DaburaTechniques.visual(level, TECHNIQUE, 10, bolt.id, previous, previous, channel.amplified);
            return true;
        }
        InfinityFlow.Hit shield = InfinityFlow.first(player, player, previous, point, .06D);
        // A shield hit shortens the segment searched for entities to end at the shield contact.
        Vec3 shieldPoint = shield == null ? point : shield.end(previous, point);
        EntityHitResult entity = TechniqueHits.first(player, previous, shieldPoint, .06D,
                candidate -> candidate instanceof LivingEntity target && eligible(channel, target, bolt.launchCenter));
        boolean terrain = false, impact = entity != null || shield != null || block.getType() == HitResult.Type.BLOCK;
        // The entity is hit only if it lies closer to the segment's start than the shield contact
        // does. Otherwise the shield takes the bolt.
        if (entity != null && (shield == null || previous.distanceToSqr(entity.getLocation()) < previous.distanceToSqr(shieldPoint))) {
            point = entity.getLocation();
            LivingEntity target = (LivingEntity)entity.getEntity();
            float damage = Progression.damage(player, TECHNIQUE, channel.amplified ? AMPLIFIED_DAMAGE : DAMAGE);
            // terrain takes the value returned by hurtServer, so on an amplified channel a hit
            // that lands damage on an entity also queues a blast, just as a block hit does.
            terrain = target.hurtServer(level, TechniqueDamageSources.lightBarrage(player), damage);
        } else if (shield != null) {
            point = shieldPoint;
            shield.emit(1, true);
        } else if (block.getType() == HitResult.Type.BLOCK) {
            terrain = true;
        }
        bolt.position = point;
        // A bolt ends on its first impact of any kind, or once it has used all of its travel ticks
        // without hitting anything.
        boolean finished = impact || bolt.age >= bolt.travelTicks;
        int carrierPhase = finished ? 10 : 9;
        DaburaTechniques.visual(level, TECHNIQUE, carrierPhase, bolt.id, previous, point, channel.amplified);
        if (impact) {
            // Contact pitch varies with the bolt id.
            DaburaTechniques.sound(level, point, ModSounds.DABURA_RAY_CONTACT.get(), .3F, .94F + (bolt.id & 3) * .095F);
            Vec3 normal = previous.subtract(point).normalize();
            DaburaTechniques.visual(level, TECHNIQUE, 4, bolt.id, point, point.add(normal), channel.amplified);
            if (terrain && channel.amplified && TechniqueBlockBreaking.enabled(level)) {
                // The blast point is pulled 0.12 blocks past the contact along the travel
                // direction, into the struck surface.
                Vec3 blastPoint = point.subtract(normal.scale(.12D));
                BlockPos cell = BlockPos.containing(blastPoint);
                BLASTS.putIfAbsent(new BlastLocation(level, cell), new Blast(player, blastPoint, level.getGameTime() + BLAST_DELAY));
            }
        }
        return finished;
    }

    private static boolean explode(ServerLevel level, Blast blast) {
        ServerPlayer player = blast.owner;
        // A blast is dropped without exploding if block breaking is off or its owner has left the
        // level or disconnected.
        if (!TechniqueBlockBreaking.enabled(level) || player.level() != level || player.hasDisconnected()) { return true; }
        if (level.getGameTime() < blast.due) { return false; }
        // An unloaded chunk discards the blast instead of keeping it queued.
        if (!level.hasChunkAt(BlockPos.containing(blast.point))) { return true; }
        ExplosionDamageCalculator rules = new ExplosionDamageCalculator() {
            // The blast only breaks blocks: it neither damages nor knocks back any entity.
            @Override public boolean shouldDamageEntity(Explosion explosion, Entity entity) { return false; }
            @Override public float getKnockbackMultiplier(Entity entity) { return 0F; }
            @Override public boolean shouldBlockExplode(Explosion explosion, BlockGetter reader,
                    BlockPos pos, BlockState state, float resistance) {
                // A block breaks only if it is not air, the owner may interact at that position,
                // and no domain barrier blocks its centre.
                return !state.isAir() && level.mayInteract(player, pos)
                        && !DomainBarriers.blocksTeleport(player, level, Vec3.atCenterOf(pos));
            }
        };
        TechniqueBlockBreaking.blast(level, player, null, rules, blast.point, BLAST_POWER,
                ParticleTypes.EXPLOSION, ParticleTypes.EXPLOSION);
        return true;
    }

    private LightBarrage() {}
}
