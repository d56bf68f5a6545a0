/*
 * Drives the client visuals for a mob being captured, during phases 1 to 3 of its GetoData phase.
 * shape turns the phase and start tick into a Shape, holding elapsed ticks, model scale and a
 * position offset. Three consumers use it: a render-state modifier stores it so original can move
 * and scale the model, tick spawns particles, bursts and anchors around the shifted centre, and
 * render draws a sphere and strands running to the caster's hand or to a point near the mob's
 * feet. tick also animates nearby coiling serpents. BURSTS, world and budget are static state used
 * only by tick and vanilla.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.client.PhotonAnchors;
import com.valmetra.client.anim.CombatMovement;
import com.valmetra.config.ClientConfig;
import com.valmetra.entity.FlyingCursedSerpentEntity;
import com.valmetra.geto.GetoData;
import com.google.common.reflect.TypeToken;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class GetoVisuals {
    /**
     * phase is 1 to 3, scale is the uniform model scale, and offset is added to the mob's scaled
     * mid-body point.
     */
    public record Shape(int phase, float age, float scale, Vec3 offset) {}

    /**
     * Key under which each living render state carries its Shape, or null.
     */
    private static final ContextKey<Shape> SHAPE = new ContextKey<>(ValmeTra.id("geto_capture"));
    /**
     * BURSTS maps mob id to the last start tick seen. world is the level those ids belong to.
     */
    private static final Map<Integer, Long> BURSTS = new HashMap<>(); private static Object world;
    /**
     * Particle allowance for the current tick: vanilla spends one per call, and tick refills it.
     */
    private static int budget;
    private GetoVisuals() {}

    public static Shape shape(Mob mob, float partial) {
        if (!mob.hasData(GetoData.PHASE)) return null;
        // Only phases 1 to 3 get a shape. Any other value, including 0 and the player phase 5,
        // returns null.
        int phase = mob.getData(GetoData.PHASE); if (phase < 1 || phase > 3) return null;
        float age = mob.level().getGameTime() - mob.getData(GetoData.START) + partial;
        // Phase 1 runs for 32 ticks and the others for 24. The clamp holds t at 1 once a phase
        // overruns.
        float t = CombatMovement.ease(Math.clamp(age / (phase == 1 ? 32.0F : 24.0F), 0.0F, 1.0F));
        // Phase 2 grows from 0.04 to full size, while phases 1 and 3 shrink from full size to
        // 0.04.
        float scale = phase == 2 ? 0.04F + 0.96F * t : 1.0F - 0.96F * t;
        // Phase 2 starts 0.4 box heights below and rises back to 0, and phase 3 sinks up to 0.2
        // heights. Phase 1 without a living caster keeps this zero offset.
        Vec3 offset = Vec3.ZERO;
        if (phase == 1 && mob.level().getEntity(mob.getData(GetoData.CASTER)) instanceof LivingEntity caster) {
            // Age 0 clamps pull's input to 0, which gives the hand end of the caster's path.
            Vec3 hand = GetoConsumption.center(caster, 0.0F, partial);
            // Scaling by t slides the mob's mid-body from its own place at t = 0 onto the hand at
            // t = 1.
            offset = hand.subtract(mob.getPosition(partial).add(0.0D, mob.getBbHeight() * 0.5D * scale, 0.0D)).scale(t);
        } else if (phase == 2) offset = new Vec3(0.0D, -mob.getBbHeight() * 0.40F * (1.0F - t), 0.0D);
        else if (phase == 3) offset = new Vec3(0.0D, -mob.getBbHeight() * 0.20F * t, 0.0D);
        return new Shape(phase, age, scale, offset);
    }

    public static Vec3 center(Mob mob, Shape shape, float partial) {
        Vec3 center = mob.getPosition(partial).add(0.0D, mob.getBbHeight() * 0.5D * shape.scale, 0.0D)
                .add(shape.offset);
        // Phases 2 and 3 keep the centre at least 0.12 above the mob's y. Phase 1 is not clamped,
        // so it can follow the hand.
        return shape.phase == 1 ? center : new Vec3(center.x, Math.max(mob.getY() + 0.12D, center.y), center.z);
    }

    private static void vanilla(ClientLevel level, ParticleOptions type, Vec3 where, Vec3 velocity,
            float scale, int age) {
        // The budget is decremented even when already spent, so it only drops further below zero
        // until tick refills it.
        if (budget-- <= 0) return;
        Particle created = Minecraft.getInstance().particleEngine.createParticle(type, where.x, where.y, where.z,
                velocity.x, velocity.y, velocity.z);
        // createParticle may return null, and then scale and lifetime are skipped.
        if (created != null) { created.scale(scale); created.setLifetime(age); }
    }

    @SubscribeEvent
    public static void modifiers(RegisterRenderStateModifiersEvent event) {
        // Applies to every living entity renderer. Non-mobs get null, so original leaves them
        // unchanged.
        event.registerEntityModifier(new TypeToken<LivingEntityRenderer<LivingEntity,
                LivingEntityRenderState, ?>>() {}, (living, state) -> state.setRenderData(SHAPE,
                        living instanceof Mob mob ? shape(mob, state.partialTick) : null));
    }

    public static void original(LivingEntityRenderState state, PoseStack pose) {
        Shape shape = state.getRenderData(SHAPE); if (shape == null) return;
        // Translating before scaling keeps the offset in unscaled units, and the model then
        // shrinks around the moved origin.
        pose.translate(shape.offset.x, shape.offset.y, shape.offset.z);
        pose.scale(shape.scale, shape.scale, shape.scale);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // A new level object clears the burst history, and this check runs even while paused.
        Minecraft minecraft = Minecraft.getInstance(); if (world != minecraft.level) {
            world = minecraft.level; BURSTS.clear();
        }
        if (minecraft.level == null || minecraft.player == null || minecraft.isPaused()) return;
        for (Entity entity : minecraft.level.entitiesForRendering())
            if (entity instanceof FlyingCursedSerpentEntity serpent && serpent.isAlive()
                    && minecraft.player.distanceToSqr(serpent) < 48.0 * 48.0) {
                // The first coil tick fires a single burst from the eyes along the look direction.
                if (serpent.coilTicks() == 1) PhotonAnchors.burst(PhotonAnchors.SOUL_HIT, serpent.getEyePosition(),
                        serpent.getLookAngle().toVector3f(), serpent.getId(), 0.65F);
                // On even ticks while coiling, effectCount(3) dust particles scatter within 0.6
                // horizontally and 0.5 vertically of the eyes. Only the first uses a different
                // colour.
                if (serpent.coilTicks() > 0 && serpent.tickCount % 2 == 0)
                    for (int n = 0; n < ClientConfig.effectCount(3); n++) {
                        RandomSource random = serpent.getRandom();
                        minecraft.level.addParticle(new DustParticleOptions(n == 0 ? 0x00F4C85D : 0x0065EFDA, 0.7F),
                                serpent.getX() + (random.nextFloat() - 0.5D) * 1.2D,
                                serpent.getEyeY() + (random.nextFloat() - 0.5D),
                                serpent.getZ() + (random.nextFloat() - 0.5D) * 1.2D, 0.0D, 0.015D, 0.0D);
                    }
            }
        // Refilled every tick to effectCount(176), but never below 32, and shared by all capture
        // mobs below.
        budget = Math.max(32, ClientConfig.effectCount(176));
        for (Entity entity : minecraft.level.entitiesForRendering())
            if (entity instanceof Mob mob && mob.isAlive() && mob.hasData(GetoData.PHASE)
                    && mob.getData(GetoData.PHASE) > 0 && minecraft.player.distanceToSqr(mob) < 64.0 * 64.0) {
                // Uses partial 1.0, the full-tick position. shape is still null for phases above
                // 3.
                Shape shape = shape(mob, 1.0F); if (shape == null) continue;
                Vec3 center = center(mob, shape, 1.0F);
                RandomSource random = mob.getRandom();
                // Burst once per capture: the stored start tick changes when a new capture begins
                long start = mob.getData(GetoData.START); if (!Objects.equals(BURSTS.put(mob.getId(), start), start)
                        && shape.phase == 2) PhotonAnchors.burst(PhotonAnchors.SOUL_HIT, center,
                                new Vector3f(0.0F, 1.0F, 0.0F), mob.getId(), 0.65F);
                // Phase 1 uses 5 particles when PhotonAnchors.wanted() is true, otherwise 12, both
                // before effectCount.
                int count = ClientConfig.effectCount(shape.phase == 1 && PhotonAnchors.wanted() ? 5 : 12);
                for (int i = 0; i < count; i++) {
                    double angle = random.nextDouble() * Math.PI * 2.0D;
                    double height = (random.nextDouble() - 0.5D) * Math.max(0.60D,
                            mob.getBbHeight() * shape.scale);
                    // Spawn points lie 0.45 to 1.0 from the centre, spread vertically over the
                    // scaled height but over at least 0.6.
                    double radius = 0.45D + random.nextDouble() * 0.55D;
                    Vec3 where = center.add(Math.cos(angle) * radius, height, Math.sin(angle) * radius);
                    // In phase 2, particles move outward at 0.045 and upward at 0.035. Other
                    // phases aim them inward at 13% of their offset, plus a 0.018 tangential
                    // swirl.
                    Vec3 velocity = shape.phase == 2
                            ? where.subtract(center).normalize().scale(0.045D).add(0.0D, 0.035D, 0.0D)
                            : center.subtract(where).scale(0.13D).add(-Math.sin(angle) * 0.018D,
                                    0.0D, Math.cos(angle) * 0.018D);
                    // For i from 0 to 11: END_ROD at 0, 5 and 10, SMOKE at 3, 6 and 9, and dust
                    // alternating by parity for the rest.
                    ParticleOptions type = i % 5 == 0 ? ParticleTypes.END_ROD
                            : i % 3 == 0 ? ParticleTypes.SMOKE
                            : new DustParticleOptions(i % 2 == 0 ? 0x00ABA1B8 : 0x00574561, 0.65F);
                    vanilla(minecraft.level, type, where, velocity,
                            i % 5 == 0 ? 0.45F : 0.65F, 10 + random.nextInt(6));
                }
                // Same key that render uses, so both passes refer to one anchor per capture. The
                // size is the box height clamped to 1..2.
                PhotonAnchors.worldAnchor("geto:" + mob.getId() + ":" + start,
                        shape.phase == 2 ? 16 : 15, shape.phase,
                        Math.clamp(mob.getBbHeight(), 1.0F, 2.0F), center, mob);
            }
        // Drops history for ids whose entity is no longer in the level.
        BURSTS.keySet().removeIf(id -> minecraft.level.getEntity(id) == null);
    }

    @SubscribeEvent
    public static void render(SubmitCustomGeometryEvent event) {
        Minecraft minecraft = Minecraft.getInstance(); if (minecraft.level == null || minecraft.player == null) return;
        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        float partial = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        var buffers = new GojoLayers.Buffers();
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            // Mobs must be within 48 blocks, have a positive phase, and have a living caster in
            // the level, whatever the phase.
            if (!(entity instanceof Mob mob) || minecraft.player.distanceToSqr(mob) >= 48.0 * 48.0
                    || !mob.hasData(GetoData.PHASE) || mob.getData(GetoData.PHASE) <= 0
                    || !(minecraft.level.getEntity(mob.getData(GetoData.CASTER)) instanceof LivingEntity owner)) continue;
            Shape shape = shape(mob, partial); if (shape == null) continue;
            Vec3 center = center(mob, shape, partial);
            PhotonAnchors.worldAnchor("geto:" + mob.getId() + ":" + mob.getData(GetoData.START),
                    shape.phase == 2 ? 16 : 15, shape.phase, Math.clamp(mob.getBbHeight(), 1.0F, 2.0F),
                    center, mob);
            // Fades in over the first 4 ticks, and fades out over the last 5 of phase 1's 32 ticks
            // or the last 4 of the other phases' 24.
            float fade = OrbMath.smoothstep(0.0F, 4.0F, shape.age)
                    * (1.0F - OrbMath.smoothstep(shape.phase == 1 ? 27.0F : 20.0F,
                            shape.phase == 1 ? 32.0F : 24.0F, shape.age));
            Vector3f relative = center.subtract(cam).toVector3f();
            // The sphere grows as the model shrinks: radius 0.20 at full scale and about 0.344 at
            // the 0.04 minimum.
            OrbGeometry.sphere(buffers.getBuffer(GojoShaders.filament()), event.getPoseStack().last(),
                    relative.x, relative.y, relative.z, 0.20F + 0.15F * (1.0F - shape.scale),
                    10, 20, new Vector3f(), shape.phase == 1 ? 0x00338CFF : 0x00672596, fade * 0.9F,
                    f -> 0.20F + 0.35F * f, shape.age * 0.035F, 0.0F);
            // Strands end at the caster's hand in phase 1, and 0.15 above the mob's feet
            // otherwise.
            Vec3 hand = shape.phase == 1 ? GetoConsumption.center(owner, 0.0F, partial)
                    : mob.getPosition(partial).add(0.0D, 0.15D, 0.0D);
            for (int strand = 0; strand < 5; strand++) {
                var points = new Vector3f[14]; var widths = new float[14]; var colors = new int[14];
                for (int i = 0; i < 14; i++) {
                    // curve is sin(t*pi)*0.22, which is zero at both ends, so each strand stays
                    // pinned at the centre and the end point while its middle waves. widths taper
                    // the same way.
                    float t = i / 13.0F, curve = (float) Math.sin(t * Math.PI) * 0.22F;
                    // The strand index shifts the phase of the x and z waves so the five strands
                    // spread apart, and age moves the waves over time.
                    points[i] = center.lerp(hand, t).add(
                            Math.sin(shape.age * 0.16D + t * 8.0F + strand * 2) * curve,
                            Math.cos(t * 7.0F - shape.age * 0.20D) * curve,
                            Math.cos(t * 6.0F + strand * 2) * curve).subtract(cam).toVector3f();
                    widths[i] = 0.018F * (float) Math.sin(t * Math.PI);
                    colors[i] = OrbMath.argb(strand == 0 ? 0x00F3D397 : 0x00B77EE9, fade * 0.8F);
                }
                OrbGeometry.streak(buffers.getBuffer(GojoShaders.filament()), event.getPoseStack().last(),
                        points, widths, colors, 14, new Vector3f());
            }
        }
        // All mobs' geometry is submitted once, after the loop.
        buffers.submit(event.getSubmitNodeCollector(), event.getPoseStack());
    }
}
