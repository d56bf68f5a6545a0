/*
 * Draws client-side fire, smoke and lava particles around Jogo entities and around an open Iron
 * Mountain domain, and shows the fire animation on living entities the server reports as scorched.
 * The scorch packet handler writes an expiry game time into SCORCH, and a render-state modifier
 * reads it back through burning() for each living entity as it is extracted for rendering. The
 * per-tick handler resets both maps whenever the client level instance changes, prunes scorch
 * entries, refills a shared particle budget and then walks every rendered entity within 128 blocks
 * of the player. Every emitter goes through particle(), so the budget caps the total for the tick
 * and entities visited late may get none.
 */
package com.valmetra.client;

import com.valmetra.config.ClientConfig;
import com.valmetra.entity.UnlimitedVoidEntity;
import com.valmetra.jogo.JogoEntity;
import com.valmetra.network.JogoScorchPayload;
import com.google.common.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

/**
 * Client-side particle effects for Jōgō's techniques and the Iron Mountain domain,
 * plus the fire display on entities scorched by the server.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class JogoEffects {
    /** Target id mapped to the world tick at which its fire display expires. */
    private static final Map<Integer, Long> SCORCH = new HashMap<>();
    /**
     * Last age for which particles were emitted, per Jogo entity; weak keys let unloaded entities
     * drop out without explicit removal.
     */
    private static final Map<Entity, Integer> AGES = new WeakHashMap<>();
    /**
     * Level seen on the previous tick, compared by identity so a level switch clears both maps.
     */
    private static Object world;
    /**
     * Particles still allowed this client tick; refilled in tick() and decremented by particle().
     */
    private static int budget;

    /**
     * Stores the expiry as current game time plus the clamped duration, e.g. time 1000 with ticks
     * 100 clamps to 60 and expires at 1060; negative durations become zero and so never show.
     */
    public static void scorch(JogoScorchPayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Wiping the whole map past 4096 entries bounds its size if tick() is not pruning it, at
        // the cost of briefly dropping active fires.
        if (SCORCH.size() > 4096) SCORCH.clear();
        SCORCH.put(p.targetId(), mc.level.getGameTime() + Math.clamp(p.ticks(), 0, 60));
    }

    public static boolean burning(int id) {
        ClientLevel l = Minecraft.getInstance().level;
        // A missing id yields 0, which is never above the game time, so unknown entities are not
        // burning.
        return l != null && SCORCH.getOrDefault(id, 0L) > l.getGameTime();
    }

    public static void extract(LivingEntity e, LivingEntityRenderState s) {
        // Only ever sets the flag to true, so fire already shown by vanilla is left alone; it
        // stays off when ClientSixEyes.sees reports the entity.
        if (burning(e.getId()) && !ClientSixEyes.sees(e))
            s.displayFireAnimation = true;
    }

    /**
     * Registers extract as a modifier for living-entity renderers, so every extracted render state
     * passes through the scorch check.
     */
    @SubscribeEvent public static void modifiers(RegisterRenderStateModifiersEvent e) {
        e.registerEntityModifier(
                new TypeToken<LivingEntityRenderer<LivingEntity, LivingEntityRenderState, ?>>() {},
                JogoEffects::extract);
    }

    private static void particle(SimpleParticleType type, Vec3 at, Vec3 velocity) {
        ClientLevel l = Minecraft.getInstance().level;
        // The null check runs first, so no budget is spent without a level; once the budget
        // reaches zero further calls spawn nothing.
        if (l != null && budget-- > 0) l.addParticle(type, at.x, at.y, at.z,
                velocity.x, velocity.y, velocity.z);
    }

    /**
     * Unit direction built from a random point in the cube [-1,1]^3.
     */
    private static Vec3 random(RandomSource r) {
        return new Vec3(r.nextDouble() * 2 - 1, r.nextDouble() * 2 - 1,
                r.nextDouble() * 2 - 1).normalize();
    }

    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Entity ids and entity keys from the old level must not carry into the new one, so both
        // maps are emptied on any switch, including to null.
        if (world != mc.level) { SCORCH.clear(); AGES.clear(); world = mc.level; }
        if (mc.level == null || mc.player == null || mc.isPaused()) return;
        // The budget is at least 48 even if the configured count scales lower.
        budget = Math.max(48, ClientConfig.effectCount(160));
        ClientLevel l = mc.level; RandomSource r = l.getRandom();
        // Drops fires that have expired or whose entity is no longer loaded.
        SCORCH.entrySet().removeIf(e -> e.getValue() <= l.getGameTime()
                || l.getEntity(e.getKey()) == null);
        for (Entity en : l.entitiesForRendering()) {
            // Squared distance against 128 squared (16384) avoids a square root per entity.
            if (en.distanceToSqr(mc.player) > 128 * 128) continue;
            if (en instanceof JogoEntity e) {
                int age = e.age();
                // Emit once per entity tick, even if the client ticks more often.
                if (Objects.equals(AGES.put(e, age), age)) continue;
                Vec3 pos = e.position();
                if (e.phase() == 3) continue;
                if (e.phase() == 2) {
                    // Two dust rings fire only at ages 6 and 14, and only when PhotonAccents is
                    // not active.
                    if (e.kind() == 2 && !PhotonAccents.active()
                            && (age == 6 || age == 14)) meteorDust(e, pos, age, r);
                    // A burst during the first three ages: kind 2 asks for 145 particles at
                    // outward speed 0.72, other kinds 24 at 0.18, and every ninth index (0, 9,
                    // 18…) is lava.
                    if (age < 3) {
                        for (int i = 0; i < ClientConfig.effectCount(e.kind() == 2 ? 145 : 24); i++) {
                            Vec3 d = random(r);
                            particle(i % 9 == 0 ? ParticleTypes.LAVA : ParticleTypes.FLAME,
                                    pos.add(d.scale(0.4)), d.scale(e.kind() == 2 ? 0.72 : 0.18)
                                            .add(0, 0.08, 0));
                        }
                    }
                    if (e.kind() == 2 && age < 26) {
                        // The ring grows linearly to full size by age 19 and then holds until age
                        // 25; with radius 10 at age 10 it is 10 × 10/19 ≈ 5.26.
                        double radius = e.radius() * Math.min(1, age / 19.0);
                        for (int i = 0; i < ClientConfig.effectCount(28); i++) {
                            // Horizontal unit direction with a small 0.06 lift, so the ring drifts
                            // slightly upward as it spreads.
                            double a = r.nextDouble() * Math.PI * 2; Vec3 d = new Vec3(Math.cos(a), .06, Math.sin(a));
                            // The modulo-7 test wins first, so index 0 and 28 are lava while 4 and
                            // 8 are small flames.
                            particle(i % 7 == 0 ? ParticleTypes.LAVA : i % 4 == 0 ? ParticleTypes.SMALL_FLAME : ParticleTypes.FLAME,
                                    pos.add(d.scale(radius * (.75 + .25 * r.nextDouble()))).add(0, .18, 0),
                                    d.scale(.18 + r.nextDouble() * .2));
                        }
                        if (age % 3 == 0) particle(ParticleTypes.LARGE_SMOKE, pos.add(random(r).scale(2)).add(0, 1, 0),
                                new Vec3(0, .08, 0));
                    }
                } else if (e.kind() == 2) {
                    // Particles sit on a shell 3.35 to 4.0 times the scale from
                    // ClientJogo.meteorScale, drifting slightly outward and upward.
                    double scale = ClientJogo.meteorScale(e, age);
                    for (int i = 0; i < ClientConfig.effectCount(18); i++) { Vec3 d = random(r);
                        particle(i % 7 == 0 ? ParticleTypes.LAVA : ParticleTypes.FLAME,
                                pos.add(d.scale((3.35 + r.nextDouble() * 0.65) * scale)),
                                d.scale(0.035).add(0, 0.055, 0)); }
                    if (age % 3 == 0) particle(ParticleTypes.SMOKE, pos.add(random(r).scale(3.0 * scale)), new Vec3(0, 0.04, 0));
                } else if (e.kind() == 1 && l.getEntity(e.ownerId()) instanceof LivingEntity owner) {
                    // Sparks where each jet first meets a block or a living entity.
                    for (int side : new int[]{-1, 1}) {
                        // A small flame marks each jet's start point every second age; the
                        // costlier hit search below runs only every third age.
                        Vec3 from = ClientJogo.origin(e, side, 1f);
                        if (age % 2 == 0) particle(ParticleTypes.SMALL_FLAME, from, new Vec3(0, .015, 0));
                        if (age % 3 != 0) continue;
                        Vec3 to = ClientJogo.jet(e, side, 1f).end();
                        // Jets whose end lies over 18 blocks from the origin get no impact sparks.
                        if (to.distanceToSqr(from) > 18 * 18) continue;
                        Vec3 d = to.subtract(from).normalize();
                        // The ray is extended 0.08 past the jet end so a block surface lying
                        // exactly at the end still registers a hit.
                        BlockHitResult wall = l.clip(new ClipContext(from, to.add(d.scale(0.08)),
                                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
                        Vec3 impact = wall.getType() == HitResult.Type.MISS ? null : wall.getLocation();
                        // Squared distances are compared throughout; a miss starts at
                        // Double.MAX_VALUE so any entity hit replaces it.
                        double nearest = impact == null ? Double.MAX_VALUE : impact.distanceToSqr(from);
                        // The segment's box is inflated by 0.6 to gather candidates near the line;
                        // the owner, dead entities and spectators are excluded.
                        for (LivingEntity v : l.getEntitiesOfClass(LivingEntity.class,
                                new AABB(from, to).inflate(0.6),
                                candidate -> candidate != owner && candidate.isAlive() && !candidate.isSpectator())) {
                            // Each candidate's box, grown by 0.2, is clipped against the
                            // unextended segment, and a hit closer than the current nearest
                            // becomes the impact.
                            Optional<Vec3> p = v.getBoundingBox().inflate(0.2).clip(from, to);
                            if (p.isPresent() && p.get().distanceToSqr(from) < nearest) { impact = p.get(); nearest = impact.distanceToSqr(from); }
                        }
                        if (impact != null) for (int i = 0; i < ClientConfig.effectCount(7); i++)
                            particle(i % 3 == 0 ? ParticleTypes.LAVA : ParticleTypes.FLAME,
                                    impact.add(random(r).scale(0.16)), random(r).scale(0.13).add(0, 0.07, 0));
                    }
                } else if (e.kind() == 3 && e.phase() == 4) {
                    // Four particles at most, the first lava, in a spread flattened to 0.1
                    // vertically against 0.35 horizontally.
                    for (int i = 0; i < ClientConfig.effectCount(4); i++) particle(
                            i == 0 ? ParticleTypes.LAVA : ParticleTypes.FLAME,
                            pos.add(random(r).multiply(0.35, 0.1, 0.35)).add(0, 0.25, 0),
                            new Vec3(0, 0.06, 0));
                }
            } else if (en instanceof UnlimitedVoidEntity d && d.ironMountain()
                    && d.fullyOpen() && !d.closing() && !d.overtaken()
                    && d.contains(mc.gameRenderer.mainCamera().position())) {
                // Flames and smoke drifting around the open Iron Mountain domain while the camera is inside.
                for (int i = 0; i < ClientConfig.effectCount(7); i++) {
                    double a = r.nextDouble() * Math.PI * 2;
                    // Points on a ring 15 to 17 blocks from the domain centre, 0.5 to 4.5 blocks
                    // up; every third index is smoke, the rest flame.
                    Vec3 at = d.position().add(Math.cos(a) * (15 + r.nextDouble() * 2),
                            0.5 + r.nextDouble() * 4, Math.sin(a) * (15 + r.nextDouble() * 2));
                    particle(i % 3 == 0 ? ParticleTypes.SMOKE : ParticleTypes.FLAME, at,
                            new Vec3(0, 0.035 + r.nextDouble() * 0.045, 0));
                }
                // Every third domain age adds one large smoke puff anywhere in a 28 by 28 square
                // around the centre, 2 to 6 blocks up.
                if (d.age() % 3 == 0) particle(ParticleTypes.LARGE_SMOKE, d.position().add(
                        r.nextDouble() * 28 - 14, 2 + r.nextDouble() * 4,
                        r.nextDouble() * 28 - 14), new Vec3(0, .025, 0));
            }
        }
    }

    private static void meteorDust(JogoEntity meteor, Vec3 center, int age, RandomSource r) {
        // The ring is at 0.52 times the radius at age 6 and 1.16 times otherwise, which with the
        // caller's filter means age 14; radius 10 gives 5.2 then 11.6.
        double radius = meteor.radius() * (age == 6 ? 0.52 : 1.16);
        for (int i = 0; i < ClientConfig.effectCount(24); i++) {
            double a = r.nextDouble() * Math.PI * 2; Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
            // Puffs land between 70 % and 100 % of the ring radius and 0.2 to 0.6 blocks up,
            // moving outward with a slight lift.
            Vec3 at = center.add(out.scale(radius * (.7 + .3 * r.nextDouble()))).add(0, .2 + r.nextDouble() * .4, 0);
            particle(i % 3 == 0 ? ParticleTypes.LARGE_SMOKE : ParticleTypes.POOF, at,
                    out.scale(.04 + r.nextDouble() * .08).add(0, .023, 0));
        }
    }

    /**
     * Static-only holder; never instantiated.
     */
    private JogoEffects() {}
}
