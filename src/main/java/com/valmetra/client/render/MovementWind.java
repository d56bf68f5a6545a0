/*
 * Watches every player within 48 blocks on each client tick and, when a combat-active player
 * leaves the ground moving upward, emits a small ring of white poof particles at the feet.
 * Per-player ground state in GROUND makes each jump emit once; FEET records recent jumps for up to
 * 12 ticks and holds at most 32 entries. world() compares the current level with the stored one
 * and clears both collections when it changes, so stale entity ids never carry over.
 */
package com.valmetra.client.render;

import com.valmetra.client.ClientCombat;
import com.valmetra.client.ClientSpatialMovement;
import com.valmetra.client.ClientTojiLeap;
import com.valmetra.config.ClientConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Small puff of particles at the feet when a combat-active player jumps. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class MovementWind {
    private record Foot(Vec3 at, long born, int seed) {}

    private static final List<Foot> FEET = new ArrayList<>();
    private static Object world;

    private static void world() {
        ClientLevel current = Minecraft.getInstance().level; if (world == current) return;
        // Called at the start of both smallJump and tick so that neither works on data from a
        // previous level.
        world = current; FEET.clear(); GROUND.clear();
    }

    /**
     * Held in a nested class so the render type is created only when Types is first used.
     */
    private static final class Types {
        static final RenderType WIND = RenderType.create("valmetra_small_jump", RenderSetup.builder(SpearWind.PIPELINE)
                .withTexture("Sampler0", BlueSphereLayer.WHITE).createRenderSetup());
    }

    public static void smallJump(Entity wearer) {
        world(); Minecraft minecraft = Minecraft.getInstance();
        // New jumps are ignored while 32 records are pending.
        if (wearer == null || minecraft.level == null || wearer.isInvisible() || FEET.size() >= 32) return;
        FEET.add(new Foot(wearer.position(), minecraft.level.getGameTime(), wearer.getId()));
        jumpParticles(wearer);
    }

    public static void jumpParticles(Entity wearer) {
        Minecraft minecraft = Minecraft.getInstance(); if (wearer == null || minecraft.level == null || wearer.isInvisible()
                || wearer.distanceToSqr(minecraft.gameRenderer.mainCamera().position()) > 48 * 48) return;
        // At least 2 puffs even when the configured effect count is lower.
        RandomSource random = minecraft.level.getRandom(); int puffs = Math.max(2, ClientConfig.effectCount(5));
        for (int i = 0; i < puffs; i++) {
            // Puffs are spaced evenly around the circle, each jittered by up to .45 of its slot,
            // at .18 to .38 from the feet, and they drift outward along the same angle.
            double angle = (i + random.nextDouble() * .45d) * Math.PI * 2d / puffs, radius = .18d + random.nextDouble() * .20d;
            // A ring of small white puffs drifting outward from the feet.
            Particle puff = minecraft.particleEngine.createParticle(ParticleTypes.POOF,
                    wearer.getX() + Math.cos(angle) * radius, wearer.getY() + .08d + random.nextDouble() * .12d,
                    wearer.getZ() + Math.sin(angle) * radius, Math.cos(angle) * (.018d + random.nextDouble() * .016d),
                    .012d + random.nextDouble() * .022d, Math.sin(angle) * (.018d + random.nextDouble() * .016d));
            // createParticle can return null, so scale and lifetime are set only on a particle
            // that was created.
            if (puff != null) { puff.scale(.22f + random.nextFloat() * .12f); puff.setLifetime(14 + random.nextInt(8));
                if (puff instanceof SingleQuadParticle quad) quad.setColor(1f, 1f, 1f); }
        }
    }

    /**
     * Player state from the last tick: on the ground or not, position, the last game time spent on
     * the ground, and whether this airborne stretch already emitted.
     */
    private record Ground(boolean down, Vec3 at, long groundedAt, boolean emitted) {}
    private static final Map<Integer, Ground> GROUND = new HashMap<>();

    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        world(); Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null || minecraft.isPaused()) return;
        long now = minecraft.level.getGameTime();
        // Records older than 12 ticks are removed.
        FEET.removeIf(foot -> now - foot.born > 12);
        GROUND.keySet().removeIf(id -> minecraft.level.getEntity(id) == null);
        for (AbstractClientPlayer player : minecraft.level.players()) {
            // Players out of range are forgotten, so they start fresh when they come back.
            if (player.distanceToSqr(minecraft.player) > 48 * 48) { GROUND.remove(player.getId()); continue; }
            Ground previous = GROUND.get(player.getId()); boolean emitted = previous != null && previous.emitted;
            // Emit once, shortly after the player leaves the ground with upward movement.
            if (previous != null && !emitted && !player.onGround() && now - previous.groundedAt <= 4
                    && player.getY() - previous.at.y > .025d && player.position().distanceToSqr(previous.at) < 4
                    && ClientCombat.isActive(player) && player.isAlive() && !player.isPassenger() && !player.isInWater()
                    && !player.isFallFlying() && !ClientSpatialMovement.flying(player)
                    && ClientTojiLeap.age(player) < 0) { smallJump(player); emitted = true; }
            GROUND.put(player.getId(), new Ground(player.onGround(), player.position(),
                    player.onGround() ? now : previous == null ? now - 10 : previous.groundedAt,
                    player.onGround() ? false : emitted));
        }
    }
    private MovementWind() {}
}
