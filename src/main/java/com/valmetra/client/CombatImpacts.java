/*
 * Turns each received combat impact payload into particles and sounds straight away, and keeps
 * non-lethal hits in HITS so the geometry pass can draw blood streaks for them for 22 ticks.
 * handle fills HITS and SHRINE_WOUNDS, tick prunes them by game time, render reads HITS, and
 * shrineBlood reads SHRINE_WOUNDS. All of them share the world field, and both handle and tick
 * wipe both collections when the client level object changes. This stops hits or wounds from an
 * earlier level from being drawn or reported.
 */
package com.valmetra.client;

import com.valmetra.client.render.ClientBlood;
import com.valmetra.client.render.DomainStrikes;
import com.valmetra.client.render.GojoLayers;
import com.valmetra.client.render.OrbGeometry;
import com.valmetra.client.render.OrbMath;
import com.valmetra.config.ClientConfig;
import com.valmetra.network.CombatImpactPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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
 * Client half of {@link CombatImpactPayload}: blood bursts for ordinary strikes, sparks,
 * shrine slashes, and cut remains for lethal hits. Blood streaks are drawn as submitted geometry.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class CombatImpacts {
    /**
     * Lifetime in game ticks of a shrine wound; it is the end of the fade in shrineBlood and the
     * cutoff used when tick prunes wounds.
     */
    private static final int BLOOD_LIFE = 180;
    /**
     * origin is where the victim stood when the payload arrived, so render can move the impact
     * point by however far the victim has moved since.
     */
    private record Hit(CombatImpactPayload data, Vec3 origin, long born) {}
    /**
     * Game time when the wound was stamped, and its bleed strength at that moment, at most 1.
     */
    private record FreshWound(long at, float bleed) {}
    private static final Map<UUID, FreshWound> SHRINE_WOUNDS = new HashMap<>();
    private static final List<Hit> HITS = new ArrayList<>();
    /**
     * The level that HITS and SHRINE_WOUNDS belong to; it is only compared by reference.
     */
    private static Object world;

    public static int count() {
        return HITS.size();
    }

    /** Fading bleed strength of a recent shrine wound on the target, 0 when there is none. */
    public static float shrineBlood(final LivingEntity target) {
        // A target in any level other than the tracked one never reports a wound.
        if (world != target.level()) return 0f;
        final FreshWound wound = SHRINE_WOUNDS.get(target.getUUID());
        if (wound == null) return 0f;
        // Scales the stored bleed by one minus OrbMath.smoothstep of the ticks since the wound,
        // with edges 18 and BLOOD_LIFE.
        return wound.bleed * (1f - OrbMath.smoothstep(18f, BLOOD_LIFE,
                target.level().getGameTime() - wound.at));
    }

    /** Turns a received impact into particles, sounds and tracked hits. */
    public static void handle(final CombatImpactPayload payload) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        // Resetting here as well as in tick means a payload that arrives before the first tick in
        // a new level still starts from empty state.
        if (world != mc.level) { HITS.clear(); SHRINE_WOUNDS.clear(); world = mc.level; }
        // Lethal impacts are handed to CutRemains only: no hit is recorded and no particles or
        // sounds are made here.
        if (payload.lethal()) { CutRemains.spawn(payload); return; }

        final boolean shrine = payload.kind() == 6;
        // Kinds 6 and 2 are also passed to DomainStrikes, whatever the sparks flag says.
        if (shrine || payload.kind() == 2) {
            DomainStrikes.add(payload);
        }
        final Entity victim = mc.level.getEntity(payload.target());
        // Falls back to the payload position when the victim entity is not loaded on this client.
        final Vec3 origin = victim == null ? payload.position() : victim.position();
        // Caps tracked hits at 96 by dropping the oldest before adding.
        if (HITS.size() >= 96) HITS.removeFirst();
        HITS.add(new Hit(payload, origin, mc.level.getGameTime()));
        // Seeded from the payload, so the scatter is the same for the same payload; render reseeds
        // with the same value for its streak rays.
        final Random rand = new Random(payload.seed());
        // Base blood count by kind: 3 gives 72, 1 gives 52, 4 gives 22, any other gives 36. It is
        // only used in the plain blood branch below.
        final int count = payload.kind() == 3 ? 72
                : payload.kind() == 1 ? 52
                : payload.kind() == 4 ? 22 : 36;
        // The sparks flag wins over the shrine branch, so a shrine payload with sparks gets sparks
        // and no shrine blood or wound.
        if (payload.sparks()) {
            for (int i = 0; i < ClientConfig.effectCount(24); i++) {
                // Pushes each spark outward at 0.16, adds up to ±0.175 sideways and 0 to 0.22
                // upward.
                final Vec3 velocity = payload.outward().scale(0.16)
                        .add((rand.nextDouble() - 0.5) * 0.35, rand.nextDouble() * 0.22,
                                (rand.nextDouble() - 0.5) * 0.35);
                mc.level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                        payload.position().x, payload.position().y, payload.position().z,
                        velocity.x, velocity.y, velocity.z);
            }
            mc.level.playLocalSound(payload.position().x, payload.position().y, payload.position().z,
                    SoundEvents.IRON_GOLEM_HURT, SoundSource.PLAYERS, 0.45f, 1.1f, false);
        } else if (shrine) {
            // 2304 is 48 squared, so shrine blood is only made within 48 blocks of the camera.
            if (ClientConfig.bloodEffects() && payload.position().distanceToSqr(
                    mc.gameRenderer.mainCamera().position()) <= 2304) {
                if (victim instanceof LivingEntity living) {
                    // shrineBlood is read before put, so it still sees the old wound and the bleed
                    // stacks: 0.5 left plus 0.78 is capped to 1.
                    SHRINE_WOUNDS.put(living.getUUID(), new FreshWound(mc.level.getGameTime(),
                            Math.min(1f, shrineBlood(living) + 0.78f)));
                }
                ClientBlood.shrineBurst(payload.position(),
                        payload.outward().add(0, 0.2, 0), ClientConfig.effectCount(80), 0.39, 0.85);
                final Vec3 cut = payload.axis();
                // The cut length follows the victim's height: 1.8 × 0.52 = 0.936, clamped to
                // 0.3–1.4. It is 0.82 when the victim is unknown.
                final double scale = victim == null ? 0.82
                        : Math.clamp(victim.getBbHeight() * 0.52, 0.3, 1.4);
                // Five extra bursts at steps −2 to 2 along the cut axis, 0.39 × scale apart (about
                // 0.37 for scale 0.936), each jittered by up to ±0.145 horizontally.
                for (int i = 0; i < 5; i++) {
                    final Vec3 at = payload.position().add(cut.scale((i - 2) * 0.39 * scale))
                            .add((rand.nextDouble() - 0.5) * 0.29, 0,
                                    (rand.nextDouble() - 0.5) * 0.29);
                    ClientBlood.shrineBurst(at, payload.outward().add(0, 0.12, 0),
                            ClientConfig.effectCount(14), 0.24, 1.25);
                }
            }
        } else {
            ClientBlood.burst(payload.position(), payload.outward().add(0, 0.28, 0),
                    ClientConfig.effectCount(count),
                    payload.kind() == 3 ? 0.32 : 0.21, 0.65);
            // Every kind except 4 adds three small bursts jittered around the impact, with more
            // spread vertically (±0.325) than sideways (±0.175).
            if (payload.kind() != 4) for (int i = 0; i < 3; i++) {
                ClientBlood.burst(payload.position().add((rand.nextDouble() - 0.5) * 0.35,
                                (rand.nextDouble() - 0.5) * 0.65, (rand.nextDouble() - 0.5) * 0.35),
                        payload.outward().add(0, 0.15, 0), ClientConfig.effectCount(6), 0.14, 0.8);
            }
        }
    }

    @SubscribeEvent
    public static void tick(final ClientTickEvent.Post event) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || world != mc.level) {
            // A missing or changed level clears everything and skips pruning for this tick.
            HITS.clear(); SHRINE_WOUNDS.clear(); world = mc.level; return;
        }
        if (mc.isPaused()) return;
        final long now = mc.level.getGameTime();
        // Hits live 22 ticks, which is the whole window in which render draws their streaks.
        HITS.removeIf(h -> now - h.born > 22);
        // Also drops wounds stamped later than the current game time, so a clock that moves back
        // cannot leave a wound that never expires.
        SHRINE_WOUNDS.values().removeIf(w -> now - w.at >= BLOOD_LIFE || now < w.at);
    }

    @SubscribeEvent
    public static void render(final SubmitCustomGeometryEvent event) {
        final Minecraft mc = Minecraft.getInstance();
        // Streaks obey the blood setting even though hits are still recorded while it is off.
        if (!ClientConfig.bloodEffects() || mc.level == null || HITS.isEmpty()) return;
        final float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        final Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        final GojoLayers.Buffers layers = new GojoLayers.Buffers();
        final PoseStack.Pose pose = event.getPoseStack().last();

        // Loops over a copy so that changes to HITS during the loop cannot break the iteration.
        for (final Hit h : List.copyOf(HITS)) {
            // The partial tick makes age grow smoothly between game ticks.
            final float age = (mc.level.getGameTime() - h.born) + pt;
            if (age < 0) continue;
            final CombatImpactPayload payload = h.data;
            final Entity target = mc.level.getEntity(payload.target());
            // Uses the interpolated target position so the spray follows a moving victim smoothly.
            final Vec3 shift = target == null ? Vec3.ZERO : target.getPosition(pt).subtract(h.origin);
            final Vector3f centre = payload.position().add(shift).subtract(cam).toVector3f();
            // Skips impacts more than 64 blocks from the camera.
            if (centre.lengthSquared() > 64f * 64f) continue;
            final Random random = new Random(payload.seed());

            if (payload.sparks()) {
                continue; // sparks are particles only
            }
            // Blood streaks spraying outward from the impact and falling under gravity.
            final VertexConsumer vc = layers.getBuffer(RenderTypes.entityTranslucent(ClientBlood.SPRITE));
            final Vector3f normal = payload.outward().toVector3f();
            // Builds a horizontal vector at right angles to the outward direction; it falls back
            // to the x axis when outward is nearly vertical and this vector is close to zero
            // length.
            final Vector3f side = new Vector3f(normal.z, 0f, -normal.x);
            if (side.lengthSquared() < 0.01f) side.set(1, 0, 0); else side.normalize();
            // Shrine hits get effectCount(16) rays, all others a fixed 9.
            for (int ray = 0; ray < (payload.kind() == 6
                    ? ClientConfig.effectCount(16) : 9); ray++) {
                final float spread = (random.nextFloat() - 0.5f) * 2f;
                final float up = 0.1f + random.nextFloat() * 0.9f;
                final Vector3f[] points = new Vector3f[7];
                final float[] widths = new float[7];
                final int[] colors = new int[7];
                for (int j = 0; j < 7; j++) {
                    // Ray length grows with age: the tip (t = 1) reaches 0.1 + 0.07 × age, so 0.8
                    // at age 10.
                    final float t = j / 6f, d = (0.1f + age * 0.07f) * t;
                    points[j] = new Vector3f(centre).add(new Vector3f(normal).mul(d))
                            .add(new Vector3f(side).mul(spread * d))
                            .add(0, up * d - age * age * 0.002f * t, 0);
                    // Each ray tapers from 0.035 at the impact to zero width at the tip.
                    widths[j] = 0.035f * (1f - t);
                    // Rays alternate between two colours. Alpha is at most 0.85, falls toward the
                    // tip, and fades out between ages 3 and 12 through smoothstep.
                    colors[j] = OrbMath.argb(ray % 2 == 0 ? 0x009C0A1B : 0x0065050E,
                            (1f - OrbMath.smoothstep(3f, 12f, age)) * (1f - t) * 0.85f);
                }
                OrbGeometry.streak(vc, pose, points, widths, colors, 7, new Vector3f());
            }
        }
        // All rays share one buffer set, which is submitted once after the loop.
        layers.submit(event.getSubmitNodeCollector(), event.getPoseStack());
    }

    private CombatImpacts() {}
}
