/*
 * Keeps a short-lived client list of ice formation effects fed by network packets, spawns their
 * particles each client tick, and draws their shard geometry during custom geometry submission.
 * handle adds, replaces or cancels entries. tick expires them by game time and emits particles.
 * draw renders them camera-relative. gesture lets a caster's hand pose follow their newest windup
 * or advance. All of these share the EFFECTS deque and the world field, which empties the deque
 * whenever the client level changes, so stored entity ids are only resolved in the level that
 * produced them.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.client.PhotonAnchors;
import com.valmetra.client.ShaderPackCompat;
import com.valmetra.domain.ModEffects;
import com.valmetra.network.IceEffectPayload;
import com.valmetra.progression.Technique;
import com.valmetra.uraume.IceMove;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Vector3f;

/**
 * Client visuals for Uraume's ice formations: packed-ice shards grow around the caster,
 * advance with mist and particles along the cast line, then hold a frozen target.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class IceFormationVisuals {
    private static final Identifier ICE = Identifier.withDefaultNamespace("textures/block/packed_ice.png");
    private static final Identifier MIST = ValmeTra.id("textures/effect/frost_mist.png");

    /** @param stage 0 grow, 1 advance, 2 frozen hold. */
    private record Fx(IceMove move, int stage, int actor, Vec3 origin, Vec3 end, long born, int life) {}
    /**
     * Entries are kept in arrival order, oldest first, which lets handle drop the oldest when full
     * and lets gesture scan newest first.
     */
    private static final ArrayDeque<Fx> EFFECTS = new ArrayDeque<>();

    /**
     * Holds the level the stored effects belong to. It is null before a level loads and after
     * leaving one.
     */
    private static ClientLevel world;

    /**
     * Reference comparison, so joining a new level or dropping to null discards every pending
     * effect. This happens even when the caller then returns early.
     */
    private static void world(ClientLevel level) {
        if (world != level) { EFFECTS.clear(); world = level; }
    }

    /**
     * Turns one packet into at most one new entry. Windup entries are cancelled or replaced,
     * frozen holds are merged, and photon bursts are triggered for any stage other than windup.
     */
    public static void handle(IceEffectPayload packet) {
        ClientLevel level = Minecraft.getInstance().level;
        world(level);
        IceMove move = IceMove.of(Technique.byId(packet.technique()));
        if (level == null || move == null) return;
        int stage = packet.stage();
        // A new windup, an advance or a cancel clears that actor's pending windup. A caster
        // therefore never shows two windups, and an advance ends its windup at once.
        if (stage != 2) EFFECTS.removeIf(e -> e.stage == 0 && e.actor == packet.actor());
        if (stage == 3) return; // an interrupted windup must leave no residue
        double length = packet.start().distanceTo(packet.end());
        // For example, a 10-block advance at speed 0.5 lasts ceil(20) + 8 = 28 ticks: the front's
        // travel time plus a tail for fading. A windup lasts two ticks beyond the move's windup
        // length.
        int life = switch (stage) {
            case 0 -> move.windup + 2;
            case 1 -> (int) Math.ceil(length / move.speed) + 8;
            default -> move.frozen;
        };
        if (stage == 2) // replace an existing frozen hold, keeping the longer remaining life
            for (var it = EFFECTS.iterator(); it.hasNext();) {
                Fx old = it.next();
                if (old.stage == stage && old.actor == packet.actor()) {
                    // Remaining life is born + life - now. For example, a hold born at tick 100
                    // with life 40, seen at tick 120, has 20 ticks left. A new frozen value of 30
                    // wins, so the hold restarts at 30 ticks. An expired hold gives a negative
                    // value and never wins.
                    life = Math.max(life, (int) (old.born + old.life - level.getGameTime()));
                    it.remove();
                }
            }
        // Caps the list at 128 by evicting the oldest entry before adding.
        if (EFFECTS.size() >= 128) EFFECTS.removeFirst();
        EFFECTS.add(new Fx(move, stage, packet.actor(), packet.start(), packet.end(),
                level.getGameTime(), life));
        // Photon anchors only when a formation appears, not during windup.
        if (stage != 0) PhotonAnchors.burst(PhotonAnchors.ICE_SHATTER, packet.start(), new Vector3f(0, 1, 0), packet.actor());
    }

    /** Hand pose of the caster while winding up or releasing a formation. */
    public record Gesture(IceMove move, float progress, float weight) {}
    /**
     * Walks from the newest entry and stops at the first windup or advance by this player, so
     * older entries are ignored. A windup eases its weight up over its first 4 ticks, and its
     * progress runs from 0 to 1 across the move's windup. An advance reports full progress and
     * eases its weight down over 6 ticks.
     */
    public static Gesture gesture(Entity player, float partial) {
        if (EFFECTS.isEmpty() || player.level() != world) return null;
        for (var it = EFFECTS.descendingIterator(); it.hasNext();) {
            Fx e = it.next();
            if (e.actor != player.getId() || e.stage == 2) continue;
            float age = world.getGameTime() - e.born + partial;
            float weight = e.stage == 0
                    ? OrbMath.smoothstep(0, 4, age) : 1 - OrbMath.smoothstep(0, 6, age);
            // Returns null as soon as the newest matching entry has faded out, without falling
            // back to an older one. An advance aged 6 ticks or more yields no gesture.
            return weight > 0.002f
                    ? new Gesture(e.move, e.stage == 0 ? Math.min(1, age / e.move.windup) : 1,
                    weight) : null;
        }
        return null;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        world(mc.level);
        // Expiry and particles stop while the game is paused. Expiry uses game time, so it pauses
        // as well.
        if (world == null || mc.isPaused()) return;
        long now = world.getGameTime();
        // Drops each entry once its age reaches its life. An entry with life 28 is gone on the
        // tick where now - born is 28.
        EFFECTS.removeIf(fx -> now - fx.born >= fx.life);
        for (Fx e : EFFECTS) {
            Entity actor = world.getEntity(e.actor);
            int age = (int) (now - e.born);
            // Particles spawn only within 72 blocks of the camera, which is a squared distance of
            // 5184.
            if (e.origin.distanceToSqr(mc.gameRenderer.mainCamera().position()) > 72 * 72
                    || e.stage == 2) continue; // frozen holds spawn no particles
            if (e.stage == 0) {
                if (actor == null) continue;
                Vec3 point = e.move.origin(actor, 1);
                RandomSource r = world.getRandom();
                // The offset lies in a cube 0.58 wide around the move's origin. The particle's
                // velocity is -0.18 times that offset, so snowflakes drift in toward the caster's
                // hand.
                Vec3 off = new Vec3(r.nextDouble() - 0.5, r.nextDouble() - 0.5, r.nextDouble() - 0.5).scale(0.58);
                world.addParticle(ParticleTypes.SNOWFLAKE, point.x + off.x, point.y + off.y, point.z + off.z,
                        -off.x * 0.18, -off.y * 0.18, -off.z * 0.18);
                continue;
            }
            Vec3 axis = e.end.subtract(e.origin);
            double len = axis.length();
            double d = age * e.move.speed;
            // Stops spawning once the front, at age × speed, passes the end point. A near-zero
            // axis is skipped to avoid dividing by its length next.
            if (d > len || len < 0.02) continue;
            Vec3 dir = axis.scale(1 / len);
            Vec3 point = e.origin.add(dir.scale(d));
            Vector3f[] basis = OrbGeometry.basis(dir.toVector3f());
            double width = e.move.width(d);
            int particles = e.move == IceMove.MAXIMUM ? 16 : 8;
            for (int i = 0; i < particles; i++) {
                double angle = world.getRandom().nextDouble() * Math.PI * 2;
                // Taking the square root of the random value spreads particles evenly over the
                // disc's area instead of bunching them at the centre.
                double radius = Math.sqrt(world.getRandom().nextDouble()) * width;
                Vec3 pos = point.add(new Vec3(basis[0]).scale(Math.cos(angle) * radius))
                        .add(new Vec3(basis[1]).scale(Math.sin(angle) * radius));
                // Indices 0, 4, 8 and 12 spawn clouds, so 2 of 8 or 4 of 16 particles are clouds.
                world.addParticle(i % 4 == 0 ? ParticleTypes.CLOUD : ParticleTypes.SNOWFLAKE,
                        pos.x, pos.y, pos.z, dir.x * 0.12, dir.y * 0.12, dir.z * 0.12);
            }
            // Fires on every third tick of an advance. Adding the age to the actor id gives each
            // burst a different seed value.
            if (age % 3 == 0) PhotonAnchors.burst(PhotonAnchors.ICE_SHATTER, point, dir.toVector3f(), e.actor + age);
        }
    }

    @SubscribeEvent
    public static void draw(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Skips the shadow pass so shards cast no shadows, and skips frames where the stored
        // effects belong to another level.
        if (world == null || world != mc.level || EFFECTS.isEmpty() || ShaderPackCompat.shadowPass()) return;
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        // One buffer set collects both translucent layers, ice shards and mist cards, for every
        // effect. It is submitted once at the end.
        GojoLayers.Buffers buffers = new GojoLayers.Buffers();
        PoseStack.Pose pose = event.getPoseStack().last();
        VertexConsumer vc = buffers.getBuffer(RenderTypes.entityTranslucent(ICE));
        VertexConsumer mist = buffers.getBuffer(RenderTypes.entityTranslucent(MIST));
        for (Fx e : EFFECTS) {
            // Geometry is drawn out to 96 blocks, farther than the 72-block particle range.
            if (e.origin.distanceToSqr(camera) > 96 * 96) continue;
            float age = world.getGameTime() - e.born + pt;
            Entity actor = world.getEntity(e.actor);
            // Fades in over the first 2 ticks and out over the last 6 ticks of life, using a
            // fractional age for smooth frames.
            float fade = OrbMath.smoothstep(0, 2, age) * (1 - OrbMath.smoothstep(e.life - 6, e.life, age));
            // A frozen hold whose target is missing or dead matches neither branch below, so
            // nothing is drawn for it.
            if (e.stage == 2 && actor instanceof LivingEntity victim && victim.isAlive()) {
                // The first 3 ticks are exempt, which lets the shards appear before the effect is
                // seen on the client.
                if (age > 3 && !victim.hasEffect(ModEffects.ICEBOUND)) continue; // stop once the effect is gone
                // Shards scale with the target's height, capped at 3. The ring radius sits just
                // outside the bounding-box width.
                float scale = Math.min(3.0f, victim.getBbHeight());
                float radius = victim.getBbWidth() * 0.48f + 0.09f;
                Vector3f base = actor.getPosition(pt).subtract(camera).toVector3f();
                for (int i = 0; i < 8; i++) {
                    // Offsetting by the actor id rotates each target's ring differently. Heights
                    // cycle through five levels via i % 5, and lengths through four via i % 4.
                    double angle = i * 2.39996 + e.actor;
                    float x = (float) Math.cos(angle), z = (float) Math.sin(angle);
                    Vector3f at = new Vector3f(base).add(x * radius, scale * (0.16f + 0.1f * (i % 5)), z * radius);
                    shard(vc, pose, at, new Vector3f(x * 0.19f, 1, z * 0.19f),
                            scale * (0.5f + 0.09f * (i % 4)) * OrbMath.smoothstep(-1, 5, age),
                            radius * 0.66f, fade * 0.78f);
                }
                continue;
            }
            // Six shards are spaced 1.0472 rad apart and turn at 0.13 rad per tick. For FALL, they
            // point along the caster's view and grow over the first 76% of the windup. Other moves
            // get small shards radiating 0.18 blocks out from the move's origin.
            if (e.stage == 0 && actor != null) {
                Vector3f at = e.move.origin(actor, pt).subtract(camera).toVector3f();
                for (int i = 0; i < 6; i++) {
                    float a = age * 0.13f + i * 1.0472f;
                    Vector3f radial = new Vector3f((float) Math.cos(a), 0.25f, (float) Math.sin(a));
                    if (e.move == IceMove.FALL) {
                        Vector3f forward = actor.getViewVector(pt).toVector3f();
                        float growth = OrbMath.smoothstep(0, e.move.windup * 0.76f, age);
                        Vector3f rim = new Vector3f(at).add(radial.x * (0.2f + 0.48f * growth),
                                0.3f + radial.z * 0.36f, radial.z * 0.25f);
                        shard(vc, pose, rim, forward, 0.75f * growth, 0.13f * growth, fade);
                    }
                    else shard(vc, pose, new Vector3f(at).fma(0.18f, radial), radial, 0.12f, 0.032f, fade);
                }
            } else if (e.stage == 1) {
                Vec3 axis = e.end.subtract(e.origin);
                double len = axis.length();
                if (len < 0.02) continue;
                Vector3f forward = axis.normalize().toVector3f();
                Vector3f[] uv = OrbGeometry.basis(forward);
                int count = e.move == IceMove.MAXIMUM ? 36 : e.move == IceMove.FALL ? 15 : 17;
                for (int i = 0; i < count; i++) {
                    // The front is clamped to the line's length. Each shard trails it by (i % 5) ×
                    // 0.47 blocks, so shards form five rows up to 1.88 blocks behind. Rows still
                    // behind the start are skipped.
                    double along = Math.min(len, age * e.move.speed) - i % 5 * 0.47;
                    if (along < 0.05) continue;
                    float w = (float) e.move.width(along);
                    float a = i * 2.39996f + e.actor * 0.7f;
                    // The square root of (i + 0.5) / count spreads the shards across the disc by
                    // area.
                    float r = (float) Math.sqrt((i + 0.5) / count) * w;
                    Vector3f center = e.origin.subtract(camera).toVector3f().fma((float) along, forward)
                            .fma(r * (float) Math.cos(a), uv[0]).fma(r * (float) Math.sin(a), uv[1]);
                    if (e.move != IceMove.FALL && i % 2 == 0) { // mist puffs around the advancing ice
                        // Because center is already camera-relative, its negation points at the
                        // camera, and each mist card faces the viewer.
                        Vector3f[] view = OrbGeometry.basis(new Vector3f(center).negate());
                        float puff = (0.36f + w * 0.3f) * (1 + i % 3 * 0.12f);
                        OrbGeometry.card(mist, pose, center, view[0], view[1], puff,
                                OrbMath.argb(0xC9F2FF, fade * 0.66f));
                    }
                    float size = e.move == IceMove.FALL ? 1.24f + 0.26f * (i % 4) : 0.16f + 0.065f * (i % 4);
                    shard(vc, pose, center, forward, size, size * (e.move == IceMove.FALL ? 0.17f : 0.14f), fade);
                }
            }
        }
        // Submits everything collected this frame through the event's collector in a single pass.
        buffers.submit(event.getSubmitNodeCollector(), event.getPoseStack());
    }

    /**
     * Builds a four-sided double pyramid around base. The tip lies 0.78 × length ahead along the
     * direction and the tail 0.22 × length behind. The cross-section is narrowed to 0.72 on the
     * second basis axis. Each face is one quad spanning tip, corner, tail and next corner, so four
     * quads close the shape. The UVs keep each facet inside the texture's centre diamond.
     */
    private static void shard(VertexConsumer vc, PoseStack.Pose pose, Vector3f base, Vector3f direction,
                              float length, float radius, float fade) {
        Vector3f axis = new Vector3f(direction).normalize();
        Vector3f[] uv = OrbGeometry.basis(axis);
        Vector3f tip = new Vector3f(base).fma(length * 0.78f, axis);
        Vector3f tail = new Vector3f(base).fma(-length * 0.22f, axis);
        Vector3f[] corners = {new Vector3f(base).fma(radius, uv[0]), new Vector3f(base).fma(radius * 0.72f, uv[1]),
                new Vector3f(base).fma(-radius, uv[0]), new Vector3f(base).fma(-radius * 0.72f, uv[1])};
        for (int f = 0; f < 4; f++) {
            // A fixed color per face fakes directional shading without lighting. Alpha is 0.88
            // times the caller's fade.
            int rgb = switch (f) {
                case 0 -> 0xF4FDFF; case 1 -> 0xACE9F9; case 2 -> 0x579EC9; default -> 0x81C6E0;
            };
            int color = OrbMath.argb(rgb, 0.88f * fade);
            Vector3f left = corners[f], right = corners[(f + 1) % 4];
            OrbGeometry.vertex(vc, pose, tip.x, tip.y, tip.z, 0.48f, 0, color);
            OrbGeometry.vertex(vc, pose, left.x, left.y, left.z, 0, 0.57f, color);
            OrbGeometry.vertex(vc, pose, tail.x, tail.y, tail.z, 0.47f, 1, color);
            OrbGeometry.vertex(vc, pose, right.x, right.y, right.z, 1, 0.56f, color);
        }
    }

    private IceFormationVisuals() {}
}
