/*
 * Keeps short-lived fracture bursts on the client and draws them around the camera. handle stamps
 * each received payload with the current game time and adds it to the shared ACTIVE list. tick
 * drops bursts 14 or more ticks old, and render draws the rest as fading rays and drifting shards.
 * Both handle and tick compare the current level with world by identity and empty ACTIVE when it
 * changes, so stored timestamps always belong to the level whose clock measures their age.
 */
package com.valmetra.client;

import com.valmetra.ValmeTra;
import com.valmetra.client.render.GojoLayers;
import com.valmetra.client.render.OrbGeometry;
import com.valmetra.client.render.OrbMath;
import com.valmetra.client.render.SixEyesShaders;
import com.valmetra.network.InfinityFracturePayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Vector3f;

/** Client-side fracture bursts received as payloads, each fading out over 14 ticks. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class InfinityFractures {
    /**
     * at is the level game time when the payload arrived, and every age check subtracts it from
     * the current game time.
     */
    private record Fracture(InfinityFracturePayload data, long at) {}
    private static final List<Fracture> ACTIVE = new ArrayList<>();
    private static Object world;

    public static void handle(InfinityFracturePayload data) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Bursts from a previous level are discarded before adding, since their timestamps would
        // be measured against a different clock.
        if (world != mc.level) { ACTIVE.clear(); world = mc.level; }
        ACTIVE.add(new Fracture(data, mc.level.getGameTime()));
    }

    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != world) { ACTIVE.clear(); world = mc.level; }
        // A burst received at game time 100 is removed on the first tick at 114, the same age at
        // which its alpha in render reaches zero.
        if (mc.level != null) ACTIVE.removeIf(f -> mc.level.getGameTime() - f.at >= 14);
    }

    @SubscribeEvent public static void render(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // The world check skips drawing when the level has changed but tick has not yet cleared
        // the old bursts.
        if (mc.level == null || world != mc.level || ACTIVE.isEmpty()) return;
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
        // The callback iterates a fixed copy rather than the live list that handle and tick
        // change.
        List<Fracture> snapshot = List.copyOf(ACTIVE);
        GojoLayers.submit(event.getSubmitNodeCollector(), event.getPoseStack(),
                SixEyesShaders.glow(ValmeTra.id("textures/effect/six_eyes_star.png")), ShaderPackCompat.active() ? 14 : 2,
                (pose, vc) -> {
                    for (Fracture f : snapshot) {
                        float age = mc.level.getGameTime() - f.at + pt;
                        // Alpha falls from 1 to 0 over 14 ticks on a 1.5 power curve, so at age 7
                        // it is 0.5^1.5, about 0.35.
                        float alpha = (float) Math.pow(Math.max(0f, 1f - age / 14f), 1.5);
                        Vec3 n = f.data.normal().normalize();
                        // The helper axis must not be nearly parallel to the normal, or the cross
                        // product below would be close to zero.
                        Vec3 up = Math.abs(n.y) > .9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
                        Vec3 right = n.cross(up).normalize();
                        // Recomputing up makes right, up and the normal mutually perpendicular, so
                        // the rays lie flat in the plane facing the normal.
                        up = right.cross(n).normalize();
                        Vec3 origin = f.data.position().subtract(camera.pos);
                        // Seeding from the payload gives the same jitter on every frame, so the
                        // rays do not flicker, as long as the nextDouble calls stay in this order.
                        Random random = new Random(f.data.seed());
                        for (int ray = 0; ray < 9; ray++) {
                            double angle = ray * Math.PI * 2 / 9;
                            Vector3f[] points = new Vector3f[5]; float[] widths = new float[5]; int[] colors = new int[5];
                            for (int j = 0; j < points.length; j++) {
                                // Point j sits at j*0.2 scaled by 0.75 to 1.25, so the last point
                                // is 0.6 to 1.0 out, with a sideways bend of up to ±0.08.
                                double d = j * .2 * (.75 + random.nextDouble() * .5), bend = (random.nextDouble() - .5) * .16;
                                Vec3 at = origin.add(right.scale(Math.cos(angle) * d + bend)).add(up.scale(Math.sin(angle) * d));
                                points[j] = new Vector3f((float) at.x, (float) at.y, (float) at.z);
                                // Widths taper from 0.025 at the centre to 0.01 at the fifth
                                // point.
                                widths[j] = .025f * (1f - j * .15f);
                                colors[j] = OrbMath.argb(j == 0 ? 0xffffff : 0xa9eaff, alpha);
                            }
                            OrbGeometry.streak(vc, pose, points, widths, colors, 5, new Vector3f());
                        }
                        for (int shard = 0; shard < 12; shard++) {
                            double a = shard * Math.PI * 2 / 12;
                            // Shards spread out by age*0.055 and sink by age²*0.001, so at age 10
                            // they are 0.55 out and 0.1 lower.
                            Vec3 at = origin.add(right.scale(Math.cos(a) * age * .055)).add(up.scale(Math.sin(a) * age * .055 - age * age * .001));
                            // Camera axes keep each card facing the viewer, and its size cycles
                            // through 0.025, 0.04 and 0.055.
                            OrbGeometry.card(vc, pose, new Vector3f((float) at.x, (float) at.y, (float) at.z),
                                    camera.orientation.transformPositiveX(new Vector3f()), camera.orientation.transformPositiveY(new Vector3f()),
                                    .025f + .015f * (shard % 3), OrbMath.argb(0xddf9ff, alpha));
                        }
                    }
                });
    }

    private InfinityFractures() {}
}
