/*
 * Simulates and draws short-lived blood on the client: drops fly under gravity and drag, and each
 * drop that lands on top of a block leaves a flat splat that darkens and fades. Callers add drops
 * through burst, shrineBurst or drop. tick advances the shared DROPS and SPLATS lists once per
 * client tick, and render reads the same lists each frame, interpolating with the partial tick.
 * Both lists are wiped on logout, when no level is loaded and whenever the level object changes,
 * so no blood carries over between worlds.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Vector3f;

/** World-space blood drops and the splats they leave on the ground. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientBlood {
    private ClientBlood() {}

    /**
     * Drops use the left half of this texture (u 0 to 0.5) and ground splats use the right half.
     */
    public static final Identifier SPRITE = ValmeTra.id("textures/effect/blood.png");
    /**
     * Each drop picks one of these RGB colours at random, and its splat inherits it.
     */
    private static final int[] SHADES = {0x8A0C12, 0x6E070C, 0x9C1418, 0x5A0408};
    /**
     * At MAX_DROPS, burst and drop stop adding and shrineBurst evicts; at MAX_SPLATS, new splats
     * are skipped. The lifetimes below are in ticks.
     */
    private static final int MAX_DROPS = 320;
    private static final int MAX_SPLATS = 110;
    private static final int DROP_LIFE = 70;
    private static final int SPLAT_LIFE = 200;

    /**
     * prev keeps the position from the previous tick so render can interpolate from prev to pos.
     */
    private static final class Drop {
        Vec3 prev;
        Vec3 pos;
        Vec3 vel;
        final float size;
        final int shade;
        int age;
        Drop(Vec3 pos, Vec3 vel, float size, int shade) {
            this.prev = this.pos = pos;
            this.vel = vel;
            this.size = size;
            this.shade = shade;
        }
    }

    private static final class Splat {
        final Vec3 pos;
        final float size;
        final float angle;
        final int shade;
        int age;
        Splat(Vec3 pos, float size, float angle, int shade) {
            this.pos = pos;
            this.size = size;
            this.angle = angle;
            this.shade = shade;
        }
    }

    /**
     * New entries are appended, so index 0 is always the oldest; shrineBurst relies on this when
     * it evicts.
     */
    private static final List<Drop> DROPS = new ArrayList<>();
    private static final List<Splat> SPLATS = new ArrayList<>();
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Holds the level seen on the last tick, compared by identity to detect a world switch.
     */
    private static Object world;

    public static void clear() {
        DROPS.clear();
        SPLATS.clear();
        world = null;
    }

    /**
     * Adds up to count drops and stops early at the cap, so fewer may appear. Each drop aims along
     * dir plus a Gaussian offset scaled by spread. It moves at 0.45 to 1.2 times speed, starts 8%
     * of that offset away from at, and has size 0.045 to 0.095.
     */
    public static void burst(Vec3 at, Vec3 dir, int count, double speed, double spread) {
        for (int i = 0; i < count && DROPS.size() < MAX_DROPS; i++) {
            Vec3 cone = new Vec3(RANDOM.nextGaussian(), RANDOM.nextGaussian(), RANDOM.nextGaussian()).scale(spread);
            Vec3 direction = dir.normalize().add(cone).normalize();
            Vec3 velocity = direction.scale(speed * (0.45 + 0.75 * RANDOM.nextDouble()));
            add(at.add(cone.scale(0.08)), velocity, 0.045F + 0.05F * RANDOM.nextFloat());
        }
    }

    /**
     * A Shrine cut's spray: larger drops than burst, in a flatter fan, and it never comes up short:
     * at MAX_DROPS the oldest drops make room. Speeds run 0.6 to 1.4 times speed.
     */
    public static void shrineBurst(Vec3 at, Vec3 dir, int count, double speed, double spread) {
        Vec3 forward = dir.normalize();
        for (int i = 0; i < count; i++) {
            // removeFirst takes the oldest drop, since add appends.
            if (DROPS.size() >= MAX_DROPS) DROPS.removeFirst();
            // The vertical offset is scaled to 0.45 of the horizontal ones, and sizes run 0.06 to
            // 0.13 against 0.045 to 0.095 for burst.
            Vec3 cone = new Vec3(RANDOM.nextGaussian(), RANDOM.nextGaussian() * 0.45, RANDOM.nextGaussian()).scale(spread);
            Vec3 velocity = forward.add(cone).normalize().scale(speed * (0.6 + 0.8 * RANDOM.nextDouble()));
            add(at.add(cone.scale(0.1)), velocity, 0.06F + 0.07F * RANDOM.nextFloat());
        }
    }

    /**
     * Adds one drop with caller-chosen motion; it is silently ignored when the list is full.
     */
    public static void drop(Vec3 at, Vec3 velocity, float size) {
        if (DROPS.size() < MAX_DROPS) add(at, velocity, size);
    }

    private static void add(Vec3 at, Vec3 velocity, float size) {
        DROPS.add(new Drop(at, velocity, size, SHADES[RANDOM.nextInt(SHADES.length)]));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) { clear(); }

    /**
     * The level checks run before the pause check, so a world switch clears everything even while
     * paused.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            clear();
            return;
        }
        if (world != mc.level) {
            clear();
            world = mc.level;
        }
        // While paused, drops and splats freeze in place with their ages, so fades resume where
        // they stopped.
        if (mc.isPaused() || (DROPS.isEmpty() && SPLATS.isEmpty())) return;

        ClientLevel level = mc.level;
        Iterator<Drop> iterator = DROPS.iterator();
        while (iterator.hasNext()) {
            Drop drop = iterator.next();
            // Saved before moving so render's lerp spans exactly one tick of motion.
            drop.prev = drop.pos;
            drop.age++;
            // Gravity is added before drag: from rest, vel.y becomes -0.045 * 0.975 = -0.043875
            // after one tick.
            drop.vel = drop.vel.add(0, -0.045, 0).scale(0.975);
            Vec3 next = drop.pos.add(drop.vel);
            // Only the block containing the new position is tested, and any non-empty collision
            // shape there ends the drop.
            BlockPos blockPos = BlockPos.containing(next);
            VoxelShape shape = level.getBlockState(blockPos).getCollisionShape(level, blockPos);
            if (!shape.isEmpty()) {
                // Gives the top of the shape in world Y, e.g. 64.5 for a half-height shape in the
                // block at y 64.
                double surface = blockPos.getY() + shape.max(Direction.Axis.Y);
                // A splat forms only when the drop is falling and its old position is no more than
                // 0.05 below the surface. Hits against sides or undersides remove the drop without
                // a mark, and past MAX_SPLATS the drop just vanishes.
                if (drop.vel.y < 0 && drop.pos.y >= surface - 0.05 && SPLATS.size() < MAX_SPLATS) {
                    // Size is 2.4 to 4.0 times the drop size. The height cycles through five
                    // levels, 0.012 to 0.020 above the surface, by list size, so overlapping
                    // splats sit at slightly different heights.
                    SPLATS.add(new Splat(
                        new Vec3(next.x, surface + 0.012 + 0.002 * (SPLATS.size() % 5), next.z),
                        drop.size * (2.4F + 1.6F * RANDOM.nextFloat()),
                        RANDOM.nextFloat() * (float) (Math.PI * 2.0),
                        drop.shade));
                }
                // Removed on any collision, whether or not a splat was made.
                iterator.remove();
            } else {
                drop.pos = next;
                // Age first exceeds DROP_LIFE at 71, so a drop stays airborne for at most 70
                // ticks.
                if (drop.age > DROP_LIFE) iterator.remove();
            }
        }
        // The pre-increment ages every splat before the test, so a splat is removed on the tick
        // its age reaches 201.
        SPLATS.removeIf(splat -> ++splat.age > SPLAT_LIFE);
    }

    @SubscribeEvent
    public static void render(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || (DROPS.isEmpty() && SPLATS.isEmpty())) return;
        // Partial tick between 0 and 1, used to interpolate positions and ages between ticks.
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        ClientLevel level = mc.level;
        GojoLayers.submit(event.getSubmitNodeCollector(), event.getPoseStack(),
            RenderTypes.entityTranslucent(SPRITE), 1, (pose, vc) -> {
                for (Splat splat : SPLATS) {
                    Vec3 at = splat.pos.subtract(camera);
                    // Both loops skip anything farther than 48 blocks from the camera (48² =
                    // 2304).
                    if (at.lengthSqr() > 2304) continue;
                    // Grows from 55% to full size over the first four ticks.
                    float grow = Math.min(1, (splat.age + pt) / 4);
                    // Alpha stays 1 until age 120 and eases to 0 at age 200.
                    float fade = 1 - smooth((splat.age + pt - (SPLAT_LIFE - 80 + 0.00001F)) / 80);
                    // Darkens over the whole lifetime toward a deep red; at age 100, smooth(0.5) =
                    // 0.5 gives the halfway colour.
                    int rgb = mix(splat.shade, 0x2A0204, smooth((splat.age + pt) / SPLAT_LIFE));
                    splat(vc, pose, at.toVector3f(), splat.size * (0.55F + 0.45F * grow),
                        splat.angle, argb(rgb, 0.95F * fade),
                        LightCoordsUtil.getLightCoords(level, BlockPos.containing(splat.pos)));
                }
                // This is the zero vector: positions are already camera-relative, so the camera
                // sits at the origin.
                Vector3f cameraPos = new Vector3f();
                for (Drop drop : DROPS) {
                    Vec3 at = drop.prev.lerp(drop.pos, pt).subtract(camera);
                    if (at.lengthSqr() > 2304) continue;
                    // Fades over the last ten ticks, from age 60 to 70.
                    float fade = 1 - smooth((drop.age + pt - (DROP_LIFE - 10 + 0.0F)) / 10);
                    drop(vc, pose, at.toVector3f(), drop.vel.toVector3f(), cameraPos,
                        drop.size, argb(drop.shade, fade),
                        LightCoordsUtil.getLightCoords(level, BlockPos.containing(drop.pos)));
                }
            });
    }

    /**
     * Builds a camera-facing quad stretched along the velocity, with side perpendicular to both
     * the motion and the view direction. Half-length is size/2 + min(0.35, 0.9 * speed): size 0.08
     * at speed 0.2 gives 0.04 + 0.18 = 0.22, while the half-width stays 0.04.
     */
    private static void drop(VertexConsumer vc, PoseStack.Pose pose, Vector3f at, Vector3f vel,
            Vector3f cam, float size, int color, int light) {
        Vector3f toCamera = new Vector3f(cam).sub(at);
        // A drop at the camera has no view direction, so it is skipped.
        if (toCamera.lengthSquared() < 0.000001F) return;
        toCamera.normalize();
        Vector3f down = new Vector3f(vel);
        float speed = down.length();
        // A motionless drop uses straight up as its axis.
        if (speed < 0.0001F) down.set(0, 1, 0);
        else down.div(speed);
        Vector3f side = new Vector3f(down).cross(toCamera);
        // When motion points straight at the camera the cross product vanishes, so the X axis is
        // used instead.
        if (side.lengthSquared() < 0.000001F) side.set(1, 0, 0);
        side.normalize().mul(size * 0.5F);
        float stretch = size * 0.5F + Math.min(0.35F, speed * 0.9F);
        Vector3f head = new Vector3f(at).add(new Vector3f(down).mul(stretch));
        Vector3f tail = new Vector3f(at).sub(new Vector3f(down).mul(stretch));
        quad(vc, pose, new Vector3f(head).add(side), new Vector3f(head).sub(side),
            new Vector3f(tail).sub(side), new Vector3f(tail).add(side),
            0, 0.5F, 0, 1, color, light, toCamera);
    }

    /**
     * Lays a square with sides of length size flat in the XZ plane, rotated by angle about its
     * centre, with an upward normal.
     */
    private static void splat(VertexConsumer vc, PoseStack.Pose pose, Vector3f at, float size,
            float angle, int color, int light) {
        // cos and sin already carry half the side length, so each corner is a ± combination of
        // them.
        float cos = (float) Math.cos(angle) * size * 0.5F;
        float sin = (float) Math.sin(angle) * size * 0.5F;
        Vector3f normal = new Vector3f(0, 1, 0);
        quad(vc, pose, new Vector3f(at).add(-cos + sin, 0, -sin - cos), new Vector3f(at).add(cos + sin, 0, sin - cos),
            new Vector3f(at).add(cos - sin, 0, sin + cos), new Vector3f(at).add(-cos - sin, 0, -sin + cos),
            0.5F, 1, 0, 1, color, light, normal);
    }

    /**
     * Emits corners a, b, c, d with UVs (u0,v0), (u1,v0), (u1,v1), (u0,v1) in that order.
     */
    private static void quad(VertexConsumer vc, PoseStack.Pose pose, Vector3f a, Vector3f b,
            Vector3f c, Vector3f d, float u0, float u1, float v0, float v1, int color, int light,
            Vector3f normal) {
        vertex(vc, pose, a, u0, v0, color, light, normal);
        vertex(vc, pose, b, u1, v0, color, light, normal);
        vertex(vc, pose, c, u1, v1, color, light, normal);
        vertex(vc, pose, d, u0, v1, color, light, normal);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, Vector3f at, float u, float v,
            int color, int light, Vector3f normal) {
        vc.addVertex(pose, at.x, at.y, at.z).setColor(color).setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light).setNormal(pose, normal.x, normal.y, normal.z);
    }

    /**
     * Smoothstep on the input clamped to 0..1: 0.25 gives 0.15625, and 0.5 gives 0.5.
     */
    private static float smooth(float value) {
        float x = Math.clamp(value, 0, 1);
        return x * x * (3 - 2 * x);
    }

    /**
     * Alpha is clamped and scaled into the top byte: 0.95 becomes round(242.25) = 242.
     */
    private static int argb(int rgb, float alpha) {
        return Math.round(Math.clamp(alpha, 0, 1) * 255) << 24 | rgb & 0xFFFFFF;
    }

    /**
     * Blends each channel linearly from a at alpha 0 to b at alpha 1.
     */
    private static int mix(int a, int b, float alpha) {
        int red = Math.round(((a >> 16) & 255) + (((b >> 16) & 255) - ((a >> 16) & 255)) * alpha);
        int green = Math.round(((a >> 8) & 255) + (((b >> 8) & 255) - ((a >> 8) & 255)) * alpha);
        int blue = Math.round((a & 255) + ((b & 255) - (a & 255)) * alpha);
        return red << 16 | green << 8 | blue;
    }
}
