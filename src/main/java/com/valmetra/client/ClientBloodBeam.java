/*
 * Runs the client side of the blood beam: an animation clock driven by frame time, motion state
 * for each owner, beam geometry, hit effects and falling drops. pose creates a BloodBeamMotion
 * lazily while an open beam exists, samples it against the clock, and discards it once the beam is
 * gone and blend reaches 0. view finds the origin and direction, from the arms' midpoint in first
 * person or from the player's hold point otherwise. Its length stays 0 during the first 20 ticks,
 * then marches forward to the first blocking block. tick prunes stale motions and, on alternate
 * beam ticks, sprays drops along every open beam. reset clears all of this, including
 * BloodBeamEntity.CLIENT_BY_OWNER.
 */
package com.valmetra.client;

import com.valmetra.client.anim.BloodBeamMotion;
import com.valmetra.client.anim.FirstPersonArms;
import com.valmetra.client.render.BloodBeamVisuals;
import com.valmetra.client.render.ClientBlood;
import com.valmetra.config.ClientConfig;
import com.valmetra.entity.BloodBeamEntity;
import com.valmetra.network.BloodImpactPayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientBloodBeam {
    /**
     * Keyed by entity identity; pose removes an entry once its animation finishes, and tick
     * removes it when the entity is removed or leaves the current level.
     */
    private static final Map<Entity, BloodBeamMotion> MOTIONS = new HashMap<>();
    /**
     * Counted in ticks, one tick per 50 ms of real time.
     */
    private static double animationTime;
    /**
     * Zero means no earlier frame, so the first frame only records the time.
     */
    private static long lastFrameMillis;

    public static double animationTime() {
        return animationTime;
    }

    // Animation clock in ticks, advanced by real frame time (capped at 100 ms per frame).
    @SubscribeEvent public static void frame(RenderFrameEvent.Pre event) {
        long now = Util.getMillis();
        Minecraft minecraft = Minecraft.getInstance();
        // Example: a 33 ms frame adds 0.66 ticks, and a 500 ms hitch adds at most 2; frames while
        // paused or without a level still update the timestamp, so resuming causes no jump.
        if (lastFrameMillis != 0L && minecraft.level != null && !minecraft.isPaused())
            animationTime += Math.clamp(now - lastFrameMillis, 0, 100) / 50.0;
        lastFrameMillis = now;
    }

    public static BloodBeamMotion.Pose pose(Entity owner, float pt) {
        BloodBeamEntity beam = BloodBeamEntity.CLIENT_BY_OWNER.get(owner.getId());
        // A removed beam, or one in another level, is treated as absent.
        if (beam != null && (beam.isRemoved() || beam.level() != owner.level())) beam = null;
        BloodBeamMotion motion = MOTIONS.get(owner);
        if (motion == null) {
            // No motion is created for an absent or closing beam; REST is returned without
            // allocating.
            if (beam == null || beam.closing()) return BloodBeamMotion.Pose.REST;
            motion = new BloodBeamMotion();
            MOTIONS.put(owner, motion);
        }
        // Once the beam is gone the age is passed as 0 so the motion can wind down on its own.
        BloodBeamMotion.Pose pose = motion.sample(animationTime, beam,
                beam != null && beam.closing(), beam == null ? 0f : beam.age(pt));
        // The entry is removed only when the beam is gone and the blend has reached 0, so the
        // unwind animation plays to the end.
        if (beam == null && pose.blend() == 0f) MOTIONS.remove(owner);
        return pose;
    }

    /**
     * Each of these wrappers samples the pose again rather than caching it.
     */
    public static float blend(Entity owner, float pt) { return pose(owner, pt).blend(); }
    public static float compression(Entity owner, float pt) { return pose(owner, pt).compression(); }
    public static float visualAge(BloodBeamEntity beam, float pt) {
        Entity owner = beam.level().getEntity(beam.ownerId());
        // Without a loaded owner, the beam's raw age stands in for the motion's age.
        return owner == null ? beam.age(pt) : pose(owner, pt).age();
    }
    public static void reset() {
        MOTIONS.clear();
        BloodBeamEntity.CLIENT_BY_OWNER.clear();
        animationTime = 0.0;
        lastFrameMillis = 0L;
    }

    /**
     * True only for the local player's own beam, in a first-person camera, with the camera
     * attached to that player rather than to another entity.
     */
    public static boolean firstPerson(BloodBeamEntity beam) {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && mc.player.getId() == beam.ownerId()
                && mc.options.getCameraType().isFirstPerson() && mc.getCameraEntity() == mc.player;
    }

    public record View(Vec3 origin, Vec3 direction, float length) {}

    public static View view(BloodBeamEntity beam, float pt) {
        var mc = Minecraft.getInstance();
        Entity owner = beam.level().getEntity(beam.ownerId());
        Vec3 origin = beam.getPosition(pt);
        Vec3 direction = beam.direction();
        if (firstPerson(beam)) {
            // The midpoint of both hands, placed according to compression, is taken in camera
            // space, rotated into world space and added to the camera position; the direction
            // follows the camera's forward vector.
            float compression = compression(mc.player, pt);
            var left = BloodBeamVisuals.hand(HumanoidArm.LEFT, compression);
            var right = BloodBeamVisuals.hand(HumanoidArm.RIGHT, compression);
            boolean slim = FirstPersonArms.slim(mc.player);
            var local = BloodBeamVisuals.center(left, right, slim);
            origin = mc.gameRenderer.mainCamera().position().add(
                    new Vec3(mc.gameRenderer.mainCamera().rotation().transform(local)));
            direction = new Vec3(mc.gameRenderer.mainCamera().forwardVector()).normalize();
        } else if (owner instanceof Player player) {
            direction = player.getViewVector(pt).normalize();
            origin = BloodBeamEntity.holdPoint(player, pt);
        }
        // Reach is 20.7 minus the distance from the owner's eye to the origin, e.g. 20.2 for an
        // origin 0.5 away, or 19.9 when the owner is not loaded.
        double maximum = Math.max(0.0, 20.7 - (owner == null ? 0.8 : origin.distanceTo(owner.getEyePosition(pt))));
        // During the first 20 ticks the length is 0, which also skips the march below.
        double length = beam.age(pt) <= 20f ? 0.0 : maximum;
        // Cut the beam short at the first non-air, unloaded or out-of-border block.
        if (length > 0.0) for (double traveled = 0.0; traveled <= length; traveled += 0.125) {
            // Samples every 0.125 blocks; the first blocked sample backs off one step, e.g.
            // blocked at 3.0 gives 2.875, and blocked at 0 gives 0.
            BlockPos position = BlockPos.containing(origin.add(direction.scale(traveled)));
            if (!beam.level().hasChunkAt(position) || !beam.level().getWorldBorder().isWithinBounds(position)
                    || !beam.level().getBlockState(position).isAir()) {
                length = Math.max(0.0, traveled - 0.125);
                break;
            }
        }
        return new View(origin, direction, (float) length);
    }

    public static void hit(BloodImpactPayload payload) {
        if (Minecraft.getInstance().level == null) return;
        // Hits flagged as sparks show 20 electric sparks and no blood.
        if (payload.sparks()) {
            ClientLevel level = Minecraft.getInstance().level;
            for (int i = 0; i < 20; i++)
                level.addParticle(ParticleTypes.ELECTRIC_SPARK, payload.at().x, payload.at().y, payload.at().z,
                        (level.getRandom().nextDouble() - 0.5) * 0.3, level.getRandom().nextDouble() * 0.2,
                        (level.getRandom().nextDouble() - 0.5) * 0.3);
            return;
        }
        // Thirty-two drops burst back against the beam's direction and twelve carry forward, both
        // tilted upward.
        ClientBlood.burst(payload.at(), payload.direction().scale(-1).add(0, 0.25, 0), 32, 0.30, 0.80);
        ClientBlood.burst(payload.at(), payload.direction().add(0, 0.30, 0), 12, 0.22, 0.65);
    }

    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Runs before the pause and null checks, so leaving a world (level null) prunes every
        // entry.
        MOTIONS.keySet().removeIf(entity -> entity.isRemoved() || entity.level() != mc.level);
        if (mc.level == null || mc.isPaused()) return;
        for (BloodBeamEntity beam : BloodBeamEntity.CLIENT_BY_OWNER.values()) {
            // Closing beams are skipped, and spray happens only on even beam ticks.
            if (beam.isRemoved() || beam.closing() || beam.level() != mc.level || beam.tickCount % 2 != 0) continue;
            RandomSource random = beam.getRandom();
            // While charging (age up to 20), three drops appear around the origin and are pulled
            // inward; afterwards six appear anywhere along the length and move forward with a
            // slight downward pull.
            boolean charge = beam.age() <= 20;
            var view = view(beam, mc.getDeltaTracker().getGameTimeDeltaPartialTick(false));
            for (int i = 0; i < (charge ? 3 : 6); i++) {
                if (!ClientConfig.decorative(i)) continue;
                var spray = new Vec3(random.nextDouble() - 0.5, random.nextDouble() - 0.5,
                        random.nextDouble() - 0.5).scale(charge ? 0.35 : 0.24);
                var position = view.origin().add(view.direction().scale(charge ? 0.0 : random.nextDouble() * view.length())).add(spray);
                var velocity = charge ? spray.scale(-0.22)
                        : view.direction().scale(0.15 + random.nextDouble() * 0.12).add(spray.scale(0.5)).add(0, -0.035, 0);
                // Drop sizes range from 0.035 to 0.075.
                ClientBlood.drop(position, velocity, 0.035f + random.nextFloat() * 0.04f);
            }
        }
    }

    private ClientBloodBeam() {}
}
