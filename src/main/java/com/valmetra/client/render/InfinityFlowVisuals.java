/*
 * Keeps a short list of Infinity contact events from the network and draws each one as filaments
 * curving around the contact sphere, plus a fading sphere at the contact point. handle stamps each
 * payload with the current game time, the client tick drops entries that are 10 ticks old, and
 * render draws the rest with a fractional age. handle and tick first call sync, which empties the
 * shared deque whenever the level object changes, because ages are game-time differences within
 * one level.
 */
package com.valmetra.client.render;

import com.valmetra.ability.InfinityFlow;
import com.valmetra.client.PhotonAnchors;
import com.valmetra.client.ShaderPackCompat;
import com.valmetra.config.ClientConfig;
import com.valmetra.network.InfinityFlowPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Vector3f;

/** Short-lived filament effects drawn around Infinity contact points. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class InfinityFlowVisuals {
    private static final int LIFETIME = 10;
    /**
     * start is the level game time when the payload arrived, and age is measured from it.
     */
    private record Flow(InfinityFlowPayload hit, long start) {}
    private static final ArrayDeque<Flow> effects = new ArrayDeque<>();
    /**
     * Holds the last level seen by sync, compared by identity; it is null while no level is
     * loaded.
     */
    private static Object world;

    private static void sync() {
        Object now = Minecraft.getInstance().level;
        // Any change of level object, including a change to or from null, drops every pending flow
        // because their start times belong to the old level's clock.
        if (world != now) { world = now; effects.clear(); }
    }

    public static void handle(InfinityFlowPayload hit) {
        sync();
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();
        // Caps the deque at 70 entries by dropping the oldest one before appending.
        if (effects.size() >= 70) effects.removeFirst();
        effects.addLast(new Flow(hit, now));
        if (hit.style() == 1)
            PhotonAnchors.burst(PhotonAnchors.DABURA_GLINT, hit.contact(), hit.direction().toVector3f(), (int)now, 0.54f);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        sync(); ClientLevel level = Minecraft.getInstance().level;
        // Removes flows whose whole-tick age has reached LIFETIME; with no level loaded nothing is
        // removed here.
        if (level != null) effects.removeIf(flow -> level.getGameTime() - flow.start >= LIFETIME);
    }

    @SubscribeEvent
    public static void render(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || effects.isEmpty() || ShaderPackCompat.shadowPass()) return;
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        // The partial tick makes age fractional, so 3 elapsed ticks plus 0.5 gives age 3.5 and the
        // animation moves between game ticks.
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        long gameTime = mc.level.getGameTime();
        GojoLayers.submit(event.getSubmitNodeCollector(), event.getPoseStack(),
                GojoShaders.filament(), 3, (pose, consumer) -> {
            for (Flow flow : effects) {
                // Only flows with a center within 64 blocks of the camera are drawn; comparing
                // squared distances against 4096 avoids a square root.
                if (flow.hit.center().distanceToSqr(camera) < 64.0 * 64.0)
                    draw(consumer, pose, flow.hit, gameTime - flow.start + partial, camera);
            }
        });
    }

    private static void draw(VertexConsumer consumer, PoseStack.Pose pose,
            InfinityFlowPayload hit, float age, Vec3 camera) {
        // Builds a local frame at the contact: normal points from the sphere center out through
        // the contact, and the hit direction loses its normal component so only its part along the
        // surface is left.
        Vec3 normal = hit.contact().subtract(hit.center()).normalize();
        Vec3 direction = hit.direction();
        Vec3 tangentDirection = direction.subtract(normal.scale(normal.dot(direction)));
        double alignment = tangentDirection.length();
        // Below 0.08 that tangent is too short to be stable, so world up crossed with the normal
        // is used instead; if the normal is vertical, this cross product is near zero and the next
        // line falls back to the X axis.
        Vec3 along = alignment > 0.08 ? tangentDirection.normalize()
                : new Vec3(0, 1, 0).cross(normal).normalize();
        if (along.lengthSqr() < 0.01) along = new Vec3(1, 0, 0).cross(normal).normalize();
        Vec3 across = normal.cross(along).normalize();
        // Styles 0, 1, 2 and 4 have their own colours, and style 3 and any other value use the
        // default.
        int color = switch (hit.style()) {
            case 0 -> 0xEB1A37; case 1 -> 0xFFE587; case 2 -> 0xEC81F0;
            case 4 -> 0xFF8429; default -> 0xFFF1F5;
        };
        double ideal = hit.contact().distanceTo(hit.center());
        // Growth reaches 1 at age 3.68; at age 0 it is already 0.42 / 4.1, about 0.10, so the
        // filaments never start from nothing.
        float distance = OrbMath.clamp01((age + 0.42f) / 4.1f);
        float reach = OrbMath.easeOutCubic(distance);
        float visible = (1.0f - OrbMath.smoothstep(3, 10, age)) * OrbMath.smoothstep(-0.2f, 0.6f, age);

        int samples = 14; Vector3f[] curve = new Vector3f[samples];
        float[] radius = new float[samples]; int[] argb = new int[samples];
        for (int filament = 0; filament < 5; filament++) {
            if (!ClientConfig.decorative(filament)) continue;
            // Filaments 0 and 1 are thick; even indices sweep toward +along and odd ones toward
            // -along, while 2 to 4 are tilted toward across by fixed amounts.
            boolean major = filament < 2;
            double side = filament % 2 == 0 ? 1.0 : -1.0;
            Vec3 branch = along.scale(side).add(across.scale(filament == 2 ? .69
                    : filament == 3 ? -.55 : filament == 4 ? 1.10 : 0)).normalize();
            // The sweep grows with alignment on the positive side and shrinks on the negative
            // side; alignment 1 gives 1.98 for filament 0 and 1.44 for filament 1, and thin
            // filaments take 80% of that.
            double finalSweep = (1.71 + alignment * side * .27) * (major ? 1.0 : .80);
            for (int i = 0; i < samples; i++) {
                float amount = i / (samples - 1f);
                float fade = 1.0f - OrbMath.smoothstep(.64f, 1.0f, amount);
                double sweep = finalSweep * reach * amount;
                double spread = major ? 0 : 0.035 * Math.sin(amount * 9 + filament + age * .35) * amount;
                // Each filament lies on a slightly larger shell, so filament 4 sits 0.025 + 0.112
                // outside the contact radius before spread is added.
                double radial = ideal + .025 + filament * .028 + spread;
                curve[i] = InfinityFlow.arc(hit.center(), normal, branch, radial, sweep)
                        .subtract(camera).toVector3f();
                radius[i] = (major ? .101f : .034f) * fade * (.56f + .44f * visible);
                float alpha = visible * fade * (major ? .84f : .61f) * (side < 0 ? 1f - .37f * (float)alignment : 1f);
                argb[i] = OrbMath.argb(color, alpha);
            }
            OrbGeometry.streak(consumer, pose, curve, radius, argb, samples, new Vector3f());
            // Thick filaments get a second, thinner core along the same curve; radius is scaled in
            // place after the first streak, so the two calls must stay in this order.
            if (major) {
                for (int i = 0; i < samples; i++) {
                    radius[i] *= .35f;
                    argb[i] = OrbMath.argb(hit.style() == 0 ? 0xFFA0A3 : 0xFFFDF8,
                            visible * .79f * (1f - OrbMath.smoothstep(.42f, 1f, i / (samples - 1f))));
                }
                OrbGeometry.streak(consumer, pose, curve, radius, argb, samples, new Vector3f());
            }
        }

        Vector3f contact = hit.contact().subtract(camera).toVector3f();
        // The contact sphere starts at 0.80 strength and fades out between ages 0.1 and 2.8.
        float impact = (1.0f - OrbMath.smoothstep(.10f, 2.8f, age)) * 0.80f;
        OrbGeometry.sphere(consumer, pose, contact.x, contact.y, contact.z, .12f, 7, 12,
                new Vector3f(), color, impact, ignored -> 1f, 0, 0);
    }

    private InfinityFlowVisuals() {}
}
