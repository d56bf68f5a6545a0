/*
 * Handles Black Flash strikes and the Black Flash buff on the client. handleFlash raycasts down to
 * find the floor under a strike, stores it as an Impact in a list capped at 24, and plays the
 * first burst: particles, photon anchors, screen shake and screen sparks. onClientTick then emits
 * thinning dust, sparks and crackle sounds for each impact and drops impacts older than 40 ticks.
 * onSubmit draws their geometry every frame, and collectLights gives light that fades over their
 * first 30 ticks. handleState stores absolute buff expiry times for isBuffed and ticksLeft. All of
 * this state is cleared when the client's level object changes.
 */
package com.valmetra.client;

import com.valmetra.client.render.BlackFlashVisuals;
import com.valmetra.client.render.GojoLayers;
import com.valmetra.client.render.RedVisuals;
import com.valmetra.network.BlackFlashPayload;
import com.valmetra.network.BlackFlashStatePayload;
import com.valmetra.particle.ModParticles;
import com.valmetra.sound.ModSounds;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Vector3f;

/** Client-side state for the Black Flash: impact cues at recent strikes, and
 *  the buff set synced from the server. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientBlackFlash {
    /** One recent strike, kept for ~2s so the spark burst can play out. */
    public record Impact(Vec3 pos, Vector3f dir, float ground, long start, int seed) {}

    /**
     * Held oldest first; handleFlash keeps it at 24 entries at most and onClientTick prunes
     * entries older than 40 ticks.
     */
    private static final List<Impact> IMPACTS = new ArrayList<>();
    /** Entity id -> game time the buff expires (absolute, from the state packet). */
    private static final Map<Integer, Long> BUFF_UNTIL = new HashMap<>();
    /**
     * The level seen on the previous tick, compared by identity; any change, including to or from
     * null, wipes all state.
     */
    private static Level lastLevel;
    /**
     * Incremented on every flash so repeated strikes by the same attacker get different seeds.
     */
    private static int counter;

    private ClientBlackFlash() {}

    // ---- Payload handlers --------------------------------------------------

    public static void handleState(BlackFlashStatePayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // A non-positive count clears the buff; otherwise relative ticks become an absolute
        // expiry, e.g. game time 1000 with 60 ticks left stores 1060.
        if (payload.ticksLeft() <= 0) {
            BUFF_UNTIL.remove(payload.entityId());
        } else {
            BUFF_UNTIL.put(payload.entityId(), level.getGameTime() + payload.ticksLeft());
        }
    }

    public static void handleFlash(BlackFlashPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        Vec3 pos = new Vec3(payload.pos().x(), payload.pos().y(), payload.pos().z());
        Vector3f dir = new Vector3f(payload.dir());
        // A near-zero direction falls back to +Z, because normalizing a zero vector would give NaN
        // components.
        if (dir.lengthSquared() < 1.0E-4f) dir.set(0f, 0f, 1f);
        dir.normalize();

        // Snap the impact's ground height to the actual floor under it.
        float ground = (float) (pos.y - 1.2);
        // The downward clip needs an entity for its context, so without a player the 1.2-block
        // fallback stays; it scans 4 blocks down against colliding blocks only and ignores fluids.
        if (mc.player != null) {
            BlockHitResult ground_hit = level.clip(new ClipContext(pos, pos.add(0, -4, 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));
            if (ground_hit.getType() != HitResult.Type.MISS) {
                ground = (float) ground_hit.getLocation().y;
            }
        }
        // Example: the third flash seen, from attacker id 5, gets seed 3*7+5 = 26.
        int seed = ++counter * 7 + payload.attackerId();
        // Dropping the oldest entry before adding keeps the list at no more than 24.
        if (IMPACTS.size() >= 24) IMPACTS.removeFirst();
        IMPACTS.add(new Impact(pos, dir, ground, level.getGameTime(), seed));
        // Black Flash photon burst.
        PhotonAnchors.burst(PhotonAnchors.BLACK_FLASH, pos, dir, seed);

        // Screen shake for anyone close enough to see it (witnesses included;
        // the full strength is for the attacker and the victim). Witness strength
        // fades with distance so a faraway fight doesn't buzz the player.
        LocalPlayer viewer = mc.player;
        // A missing viewer gets distance 0, but near is false anyway, so nothing below uses that
        // value.
        double dist = viewer == null ? 0 : viewer.position().distanceTo(pos);
        // The attacker always qualifies whatever the distance; anyone else, the victim included,
        // must be within 18 blocks.
        boolean near = viewer != null
                && (viewer.getId() == payload.attackerId() || dist < 18.0);
        if (near) {
            boolean victim = viewer.getId() == payload.targetId();
            // Attacker and victim get full strength; a witness at 9 blocks gets 0.5, and anyone
            // past 12.6 blocks is clamped to 0.3.
            float att = viewer.getId() == payload.attackerId() || victim
                    ? 1f
                    : (float) Math.max(0.3, 1.0 - dist / 18.0);
            // The victim's shake lasts twice as long (20 against 10), at strength 2.6 times the
            // attenuation.
            ClientShake.pulse(2.6f * att, victim ? 20 : 10);
            // Client-only screen-space sparks.
            BlackFlashScreenSparks.burst(seed, att);
        }

        // Local FX: dust burst.
        RandomSource random = level.getRandom();
        // Twelve smoke puffs leave in random directions at speeds from 0.15 to 0.5.
        for (int i = 0; i < 12; i++) {
            Vec3 d = randomUnit(random);
            double speed = 0.15 + random.nextDouble() * 0.35;
            level.addParticle(ModParticles.RCT_SMOKE.get(), pos.x, pos.y, pos.z,
                    d.x * speed, d.y * speed, d.z * speed);
        }
        // Spark burst.
        for (int i = 0; i < 48; i++) {
            // Forty-eight sparks at speeds from 0.4 to 1.65, with their vertical speed cut to 70%
            // and lifted by 0.1 so the burst leans upward.
            Vec3 d = randomUnit(random);
            double speed = 0.4 + random.nextDouble() * 1.25;
            level.addParticle(ModParticles.BLACK_FLASH_SPARK.get(), pos.x, pos.y, pos.z,
                    d.x * speed, d.y * speed * 0.7 + 0.1, d.z * speed);
        }
    }

    // ---- Queries -----------------------------------------------------------

    /** True while the entity has the Black Flash buff. */
    public static boolean isBuffed(int entityId) {
        // Comparing against the stored expiry means the buff ends on time even before onClientTick
        // prunes the entry.
        if (BUFF_UNTIL.isEmpty() || entityId < 0) return false;
        ClientLevel level = Minecraft.getInstance().level;
        Long until = BUFF_UNTIL.get(entityId);
        return level != null && until != null && level.getGameTime() < until;
    }

    /** Remaining buff ticks for an entity, 0 when absent. */
    public static int ticksLeft(int entityId) {
        ClientLevel level = Minecraft.getInstance().level;
        Long until = BUFF_UNTIL.get(entityId);
        if (level == null || until == null) return 0;
        // The clamp covers entries that have expired but are not yet pruned.
        return (int) Math.max(0, until - level.getGameTime());
    }

    /** Fresh impacts' world positions -> light level, fading over 30 ticks. */
    public static void collectLights(Map<Vec3, Integer> out) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        for (Impact impact : IMPACTS) {
            // The light is 14 at age 0, 7 at age 15 and round(0.47) = 0 at age 29; impacts at the
            // same position overwrite each other, so the later one wins.
            long age = level.getGameTime() - impact.start();
            if (age >= 30L) continue;
            out.put(impact.pos(), Math.round(14 * (1f - age / 30f)));
        }
    }

    // ---- Tick / world FX ---------------------------------------------------

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // This check runs before the null check, so leaving a world (level becomes null) also
        // clears everything.
        if (level != lastLevel) {
            IMPACTS.clear();
            BUFF_UNTIL.clear();
            BlackFlashScreenSparks.clear();
            lastLevel = level;
        }
        // While paused, nothing ages or emits, and the screen sparks stop ticking.
        if (level == null || mc.isPaused()) return;
        BlackFlashScreenSparks.tick();
        long now = level.getGameTime();
        // Impacts older than 40 ticks are dropped, so the loop below only sees ages 0 to 40.
        IMPACTS.removeIf(i -> now - i.start() > 40L);
        // Removing through the values view deletes the matching map entries directly.
        BUFF_UNTIL.values().removeIf(until -> until <= now);

        RandomSource random = level.getRandom();
        for (Impact impact : IMPACTS) {
            long age = now - impact.start();
            // Emission thins out as the impact ages.
            float left = 1f - age / 40f;
            // Emission chance is min(1, left + 0.2): certain up to age 8, 0.6 at age 24 and 0.2 at
            // age 40.
            if (age > 44L || random.nextFloat() > left + 0.2f) continue;
            // Dust ring ...
            int ring = age < 8 ? 2 : (age < 22 ? 1 : 0);
            for (int i = 0; i < ring; i++) {
                double angle = random.nextDouble() * Math.PI * 2.0;
                double r = 0.5 + random.nextDouble() * 3.5;
                level.addParticle(ModParticles.RCT_SMOKE.get(),
                        impact.pos().x + Math.cos(angle) * r, impact.ground() + 0.1, impact.pos().z + Math.sin(angle) * r,
                        0, 0.03, 0);
            }
            // ... sparks ...
            Vec3 d = randomUnit(random);
            // One spark per emitting tick, starting 0.4 from the centre and moving outward with a
            // slight upward drift.
            level.addParticle(ModParticles.BLACK_FLASH_SPARK.get(),
                    impact.pos().x + d.x * 0.4, impact.pos().y + d.y * 0.4, impact.pos().z + d.z * 0.4,
                    d.x * 0.25, d.y * 0.2 + 0.08, d.z * 0.25);
            // ... and three crackle beats across the life.
            if ((age == 10 || age == 24 || age == 38)) {
                // A crackle is only played if that tick passed the emission check above, so later
                // beats can be skipped; the volumes are 0.9, 0.62 and 0.34.
                level.playLocalSound(impact.pos().x, impact.pos().y, impact.pos().z,
                        ModSounds.BLACK_FLASH_CRACKLE.get(), SoundSource.PLAYERS,
                        1.1f - age / 50f, 0.9f + random.nextFloat() * 0.25f, false);
            }
        }
    }

    /**
     * Draws each impact every frame relative to the camera, with age including the partial tick so
     * animation is smooth between ticks; camLocal is one scratch vector reused by each drawImpact
     * call.
     */
    @SubscribeEvent
    static void onSubmit(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (IMPACTS.isEmpty() || level == null) return;
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        Camera cam = mc.gameRenderer.mainCamera();
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        PoseStack poseStack = event.getPoseStack();
        SubmitNodeCollector collector = event.getSubmitNodeCollector();
        // Adapts the visuals' draw target so its calls are submitted through GojoLayers into this
        // event's collector and pose stack.
        RedVisuals.Target target = (type, drawer) ->
                GojoLayers.submit(collector, poseStack, type, drawer::accept);
        Vector3f camLocal = new Vector3f();
        for (Impact impact : IMPACTS) {
            float age = (level.getGameTime() - impact.start()) + pt;
            Vector3f center = new Vector3f(
                    (float) (impact.pos().x - camera.x),
                    (float) (impact.pos().y - camera.y),
                    (float) (impact.pos().z - camera.z));
            BlackFlashVisuals.drawImpact(
                    target, center, impact.dir(), (float) (impact.ground() - camera.y),
                    cam.leftVector(), cam.upVector(), camLocal, age, impact.seed());
        }
    }

    /** Uniform random unit vector (rejection sampling on the cube). */
    private static Vec3 randomUnit(RandomSource random) {
        // Cube samples outside the unit sphere, or too close to the origin to normalize, are
        // rejected so directions stay uniform; it takes about 1.9 tries on average.
        while (true) {
            double x = random.nextDouble() * 2.0 - 1.0;
            double y = random.nextDouble() * 2.0 - 1.0;
            double z = random.nextDouble() * 2.0 - 1.0;
            double lenSq = x * x + y * y + z * z;
            if (lenSq < 1.0E-4 || lenSq > 1.0) continue;
            double len = Math.sqrt(lenSq);
            return new Vec3(x / len, y / len, z / len);
        }
    }
}
