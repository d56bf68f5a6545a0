/*
 * Keeps a client-side queue of Blood Art effects received from the network, ages each one by level
 * game time and draws it every frame. handle sprays particles for each packet, removes the actor's
 * pending wind-up entries when a later stage arrives and, for most stages, queues a new entry.
 * tick prunes entries whose life has passed and advances disc sprays, render draws the queue, and
 * gesture lets animation code read a caster's current pose weights. All of them share the static
 * deque and the tracked level, which sync clears whenever the client level changes.
 */
package com.valmetra.client.render;

import com.valmetra.choso.BloodArt;
import com.valmetra.client.PhotonAnchors;
import com.valmetra.client.ShaderPackCompat;
import com.valmetra.config.ClientConfig;
import com.valmetra.network.BloodArtEffectPayload;
import com.valmetra.progression.Technique;

import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ChosoVisuals {
    /**
     * Used both as the piercing entry's life and as the end of its stream fade in render, so
     * changing it stretches both.
     */
    private static final int PIERCING_LIFETIME = 23;
    /**
     * born is the level game time at arrival and life is in ticks; disc is set only for a launched
     * slicing effect.
     */
    private record Effect(BloodArtEffectPayload packet, BloodArt art, long born, int life, BloodDisc disc) {}
    /**
     * Ordered by arrival, which gesture relies on; handle caps it at 96 entries by dropping the
     * oldest.
     */
    private static final ArrayDeque<Effect> effects = new ArrayDeque<>();
    private static ClientLevel world;

    private static void sync(ClientLevel current) {
        // Entity ids and game times from the previous level would not match the new one, so every
        // queued effect is discarded.
        if (world != current) { effects.clear(); world = current; }
    }

    public static void handle(BloodArtEffectPayload packet) {
        sync(Minecraft.getInstance().level);
        // An unknown technique gives a null art and the packet is dropped, though sync has already
        // run.
        BloodArt art = BloodArt.of(Technique.byId(packet.technique()));
        if (world == null || art == null) return;
        // Spraying happens before the early returns, so stage 4 packets still make particles even
        // though they never enter the queue.
        spray(packet, art);
        if (packet.stage() == 4) return;
        float formedTicks = 0f;
        // Every stage 0 entry of this actor is removed, but elapsed time is kept only for the same
        // art and capped at its wind-up; with a wind-up of 10, an entry born 4 ticks ago gives 4
        // and one born 15 ago gives 10.
        for (var iterator = effects.iterator(); iterator.hasNext(); ) {
            Effect prior = iterator.next();
            if (prior.packet.actor() == packet.actor() && prior.packet.stage() == 0) {
                if (prior.art == art) formedTicks = Math.min(art.windup, world.getGameTime() - prior.born);
                iterator.remove();
            }
        }
        // Stage 3 only cancels a wind-up and adds nothing.
        if (packet.stage() == 3) return;
        if (effects.size() >= 96) effects.removeFirst();
        BloodDisc disc = art == BloodArt.SLICING && packet.stage() == 1
                ? BloodDisc.launch(world, packet, formedTicks) : null;
        boolean nova = art == BloodArt.NOVA && packet.stage() == 1;
        if (nova) PhotonAnchors.burst(PhotonAnchors.BLOOD_SUPERNOVA, packet.end(), new Vector3f(0f, 1f, 0f), packet.actor());
        boolean piercing = art == BloodArt.PIERCING && packet.stage() == 1;
        if (piercing) PiercingBloodTrails.burst(packet);
        // Expired entries are pruned in tick once their life has passed.
        int life = packet.stage() == 0 ? art.windup + 2
                : disc != null ? disc.lifetime()
                : nova ? 23 : piercing ? PIERCING_LIFETIME
                : art == BloodArt.SCALE ? 18 : 10;
        // Stage 0 lives wind-up plus 2 ticks, so its visuals outlast full progress; a scale effect
        // born at 100 is pruned on the first tick where now reaches 118.
        effects.add(new Effect(packet, art, world.getGameTime(), life, disc));
    }

    /** Current Blood gesture of a caster. */
    public record Gesture(BloodArt art, float weight, float release) {}

    /** Effects are appended in packet order, so a descending search finds the latest one first. */
    public static Gesture gesture(net.minecraft.world.entity.Entity caster, float pt) {
        // A caster in a level other than the tracked one never has a gesture.
        if (caster == null || caster.level() != world) return null;
        for (var iterator = effects.descendingIterator(); iterator.hasNext(); ) {
            Effect effect = iterator.next();
            if (effect.packet.actor() != caster.getId()) continue;
            float age = (world.getGameTime() - effect.born) + pt;
            boolean piercing = effect.art == BloodArt.PIERCING;
            // Wind-up weight ramps from 0 to 1 over the settle time; with a wind-up of 10 that is
            // 7.3 ticks for piercing and 5 for the others.
            if (effect.packet.stage() == 0) {
                float settle = piercing ? effect.art.windup * 0.73f : Math.min(5, effect.art.windup);
                return new Gesture(effect.art, OrbMath.smoothstep(0, settle, age), 0f);
            }
            int recovery = piercing ? 12 : 8;
            // A released effect gives weight falling to 0 by tick 8 (12 for piercing) and release
            // rising to 1 within 2.5 (3.3) ticks; older or other-stage entries fall through to
            // earlier effects.
            if (effect.packet.stage() == 1 && age < recovery)
                return new Gesture(effect.art, 1f - OrbMath.smoothstep(piercing ? 3 : 2, recovery, age),
                        OrbMath.smoothstep(0f, piercing ? 3.3f : 2.5f, age));
        }
        return null;
    }

    private static void spray(BloodArtEffectPayload p, BloodArt art) {
        if (!ClientConfig.bloodEffects()) return;
        Vec3 dir = p.end().subtract(p.start()).normalize();
        // Stage 4 gives two bursts at the start point, one thrown back and up along the reversed
        // direction and one forward and up.
        if (p.stage() == 4) {
            ClientBlood.burst(p.start(), dir.scale(-1).add(0, 0.3, 0), 54, 0.38, 0.8);
            ClientBlood.burst(p.start(), dir.add(0, 0.24, 0), 36, 0.27, 1.1);
        } else if (p.stage() == 1) {
            if (art == BloodArt.NOVA) {
                // Only the nova counts pass through the configured effect scaling; the other
                // bursts use fixed counts.
                ClientBlood.burst(p.end(), new Vec3(0, 0.48, 0), ClientConfig.effectCount(48), 0.53, 1.75);
                ClientBlood.burst(p.end(), new Vec3(0, 0.35, 0), ClientConfig.effectCount(26), 0.28, 2.8);
            } else if (art == BloodArt.SCALE)
                ClientBlood.burst(p.end(), new Vec3(0, 0.8, 0), 24, 0.17, 1.2);
            else if (art == BloodArt.PIERCING) {
                // Six bursts are spread from 0.75 ahead of and 0.2 below the start to the end, at
                // fractions 1/12, 3/12 up to 11/12.
                Vec3 from = p.start().add(dir.scale(0.75)).add(0, -0.2, 0);
                int steps = 6;
                for (int i = 0; i < steps; i++)
                    ClientBlood.burst(from.lerp(p.end(), (i + 0.5) / steps), dir, 5, 0.13, 0.9);
            }
        }
    }

    @SubscribeEvent public static void tick(ClientTickEvent.Post e) {
        sync(Minecraft.getInstance().level);
        if (world == null) return;
        long now = world.getGameTime();
        effects.removeIf(f -> now - f.born >= f.life);
        // Each disc receives its elapsed ticks so it can spray up to that point.
        for (Effect f : effects) if (f.disc != null) f.disc.sprayUntil(now - f.born);
    }

    @SubscribeEvent public static void render(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn during a shader pack's shadow pass or when the tracked level is stale.
        if (mc.level != world || world == null || effects.isEmpty() || ShaderPackCompat.shadowPass()) return;
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Geometry is collected into these buffers and submitted once after the loop.
        GojoLayers.Buffers buffers = new GojoLayers.Buffers();
        var pose = event.getPoseStack().last();
        var glow = buffers.getBuffer(GojoShaders.filament());
        var mesh = buffers.getBuffer(RenderTypes.entityTranslucent(BlueSphereLayer.WHITE));
        for (Effect f : effects) {
            BloodArtEffectPayload p = f.packet;
            float age = (world.getGameTime() - f.born) + pt;
            // Full opacity until 55% of life, then down to 0; for life 18 that runs from 9.9 to 18
            // ticks.
            float fade = 1f - OrbMath.smoothstep(f.life * 0.55f, f.life, age);
            Vec3 delta = p.end().subtract(p.start());
            // Falls back to +Z when start and end nearly coincide, since normalizing would fail.
            Vector3f dir = delta.lengthSqr() < 1.0E-6 ? new Vector3f(0, 0, 1)
                    : delta.normalize().toVector3f();
            Entity actor = world.getEntity(p.actor());
            Vector3f a = p.start().subtract(camera).toVector3f();
            Vector3f b = p.end().subtract(camera).toVector3f();
            // Skipped only when both endpoints are more than 96 blocks from the camera.
            if (Math.min(a.lengthSquared(), b.lengthSquared()) > 96f * 96f) continue;
            if (p.stage() == 0) {
                if (actor == null) continue;
                // Wind-up visuals follow the live actor, 0.78 along its view and 0.22 below its
                // eyes, rather than the packet start.
                a = actor.getEyePosition(pt).add(actor.getViewVector(pt).scale(0.78)).add(0, -0.22, 0).subtract(camera).toVector3f();
                float progress = OrbMath.clamp01(age / f.art.windup);
                if (f.art == BloodArt.SLICING) {
                    Vec3 hand = BloodDisc.hand(actor, pt);
                    BloodDisc.form(mesh, glow, pose, hand.subtract(camera).toVector3f(),
                            actor.getViewVector(pt).toVector3f(), age, p.actor());
                } else if (f.art == BloodArt.NOVA) {
                    BloodSupernova.gather(mesh, glow, pose, b, age, progress, p.actor());
                } else if (f.art == BloodArt.PIERCING) {
                    // Piercing aims along the current view and pushes the clot up to 0.16 forward
                    // as it gathers.
                    dir = actor.getViewVector(pt).toVector3f();
                    float gather = OrbMath.smoothstep(0, 1, progress);
                    a.fma(0.16f * gather, dir);
                    PiercingBloodTrails.gather(glow, pose, a, dir, age, gather);
                    BloodBeamVisuals.clot(buffers.target(pose), a, dir, new Vector3f(), gather * 20f, gather,
                            p.actor(), false);
                } else BloodBeamVisuals.clot(buffers.target(pose), a, dir, new Vector3f(), progress * 20f, 1f, p.actor(), false);
                continue;
            }
            switch (f.art) {
                case PIERCING -> {
                    float distance = (float) delta.length();
                    if (distance < 0.5f) continue;
                    // The jet starts 0.48 ahead and 0.12 lower, then aims from there at the end
                    // point.
                    a.fma(0.48f, dir).add(0f, -0.12f, 0f);
                    dir = new Vector3f(b).sub(a).normalize();
                    // Length reaches full within about 2.4 ticks; at age 0 the factor is
                    // easeOutCubic of 0.2.
                    float length = b.distance(a) * OrbMath.easeOutCubic(OrbMath.clamp01((age + 0.6f) / 3f));
                    // The stream holds until tick 5 and ends at PIERCING_LIFETIME minus 2, which
                    // is tick 21.
                    float stream = 1f - OrbMath.smoothstep(5f, PIERCING_LIFETIME - 2f, age);
                    BloodBeamVisuals.jet(buffers.target(pose), a, dir, new Vector3f(), length,
                            age + 20f, stream, p.actor());
                    PiercingBloodTrails.release(glow, pose, a, dir, length, age, fade, p.actor());
                }
                case SLICING -> { if (f.disc != null) f.disc.render(mesh, glow, pose, camera, age); }
                case NOVA -> BloodSupernova.release(buffers.target(pose), b, age, p.actor());
                case SCALE -> {
                    if (actor == null) continue;
                    // Three rings stacked 0.33 apart, starting 0.6 above the actor's feet, rise
                    // 0.023 per tick and use the faded color.
                    Vector3f center = actor.getPosition(pt).add(0, 0.6, 0).subtract(camera).toVector3f();
                    for (int i = 0; i < 3; i++)
                        OrbGeometry.ring(glow, pose, new Vector3f(center).add(0, i * 0.33f + age * 0.023f, 0),
                                new Vector3f(1, 0, 0), new Vector3f(0, 0, 1), 0.42f,
                                0.032f, 24, OrbMath.argb(0xd83a50, fade),
                                0.04f, 3f, age * 0.33f + i);
                }
                default -> {}
            }
        }
        buffers.submit(event.getSubmitNodeCollector(), event.getPoseStack());
    }

    /**
     * Only static members, so instances are never made.
     */
    private ChosoVisuals() {}
}
