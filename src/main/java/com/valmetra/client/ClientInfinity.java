/*
 * Tracks entities the server reports as held, keyed by entity id, and animates them on the client.
 * handle stores or removes per-entity state from payloads and stamps the time of the last refresh.
 * tick drops holds that were not refreshed in time, then turns kind 1 entities or eases the attack
 * swing of kind 2 living entities. render draws fading line rings and, when distortion is enabled,
 * a warp card around kind 1 entities. All three share HELD and the remembered level, and a level
 * change or logout empties HELD.
 */
package com.valmetra.client;

import com.valmetra.ValmeTra;
import com.valmetra.client.render.GojoLayers;
import com.valmetra.client.render.GojoShaders;
import com.valmetra.client.render.OrbGeometry;
import com.valmetra.client.render.OrbMath;
import com.valmetra.network.InfinityHoldPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Vector3f;

/**
 * Client view of entities held by Infinity: kind 1 targets are slowly turned
 * and surrounded by expanding line rings, kind 2 targets get a slowed attack
 * swing. Driven by {@link InfinityHoldPayload} plus client entity lookups.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientInfinity {
    private ClientInfinity() {}

    private static final Identifier LINE = ValmeTra.id("textures/entity/blue_line.png");

    /**
     * since is the game time the current kind began, seen the time of the last payload, started
     * marks that the base rotation has been captured, swingTick is -1 while no swing runs, and
     * anim and previous are this and last tick's attack animation values.
     */
    private static final class Held {
        int kind;
        long since;
        long seen;
        float yaw0;
        float pitch0;
        float yaw;
        float pitch;
        boolean started;
        int swingTick = -1;
        float anim;
        float previous;
        boolean wasSwinging;
    }

    private static final Map<Integer, Held> HELD = new HashMap<>();
    /**
     * Compared by identity against mc.level to notice a level change.
     */
    private static Object world;

    public static void handle(InfinityHoldPayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Entity ids only make sense within one level, so entries from the old level are dropped
        // before storing.
        if (world != mc.level) {
            HELD.clear();
            world = mc.level;
        }
        if (p.kind() == 0) {
            HELD.remove(p.entityId());
            return;
        }
        Held held = HELD.computeIfAbsent(p.entityId(), k -> new Held());
        // A changed kind restarts timing and clears started, so spin recaptures the rotation and
        // eases in from zero; a repeat payload of the same kind only refreshes seen.
        if (held.kind != p.kind()) {
            held.kind = p.kind();
            held.since = mc.level.getGameTime();
            held.started = false;
        }
        held.seen = mc.level.getGameTime();
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // A null or different level clears everything and skips this tick.
        if (mc.level == null || mc.level != world) {
            HELD.clear();
            world = mc.level;
            return;
        }
        if (mc.isPaused() || HELD.isEmpty()) return;
        long now = mc.level.getGameTime();
        Iterator<Map.Entry<Integer, Held>> it = HELD.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Held> entry = it.next();
            Entity e = mc.level.getEntity(entry.getKey());
            Held held = entry.getValue();
            // no refresh within the timeout: the hold ended
            if (e == null || e.isRemoved() || now - held.seen > (held.kind == 2 ? 50 : 100)) {
                // For example, a kind 2 hold last seen at tick 200 is removed at tick 251, while
                // other kinds last 100 ticks.
                it.remove();
                continue;
            }
            if (held.kind == 1) spin(e, held, now);
            else if (e instanceof LivingEntity living) slowSwing(living, held);
        }
    }

    private static void spin(Entity e, Held held, long now) {
        // Item entities stay in HELD and still get rings, but are not rotated.
        if (e instanceof ItemEntity) {
            return;
        } else {
            // eased turning + a slow nod
            if (!held.started) {
                held.started = true;
                held.yaw0 = held.yaw = e.getYRot();
                held.pitch0 = held.pitch = e.getXRot();
            }
            float t = now - held.since;
            // ease climbs from 0 at t = 0 to 1 at t = 30, so yaw speeds up to 1.8 degrees per tick
            // while pitch swings up to 7 degrees around its base with a period of about 90 ticks.
            float ease = OrbMath.smoothstep(0f, 30f, t);
            float prevY = held.yaw;
            float prevX = held.pitch;
            held.yaw += 1.8f * ease;
            held.pitch = held.pitch0 + 7.0f * ease * (float) Math.sin(t * 0.07f);
            // Setting the previous rotation to last tick's values lets the renderer interpolate
            // smoothly between the two.
            e.yRotO = prevY;
            e.setYRot(held.yaw);
            e.xRotO = prevX;
            e.setXRot(held.pitch);
        }
    }

    private static void slowSwing(LivingEntity living, Held held) {
        // A swing counts as starting only on the tick swinging turns on with swingTime at most 1,
        // so one swing is not restarted every tick.
        boolean started = living.swinging && living.swingTime <= 1 && !held.wasSwinging;
        held.wasSwinging = living.swinging;
        if (started) held.swingTick = 0;
        held.previous = held.anim;
        if (held.swingTick >= 0) {
            held.swingTick++;
            if (held.swingTick < 32) {
                // anim rises towards 0.36, e.g. 0.36 * (1 - e^-0.3125) ≈ 0.097 on tick 1; from
                // tick 32 it shrinks by 0.72 per tick and reaches the 0.004 cutoff after about 14
                // ticks.
                held.anim = 0.36f * (1f - (float) Math.exp(-held.swingTick / 3.2f));
            } else {
                held.anim *= 0.72f;
                if (held.anim < 0.004f) {
                    held.anim = 0f;
                    held.swingTick = -1;
                }
            }
        }
        // The entity's own values are overwritten only while this animation runs or on the tick it
        // just ended, then left alone.
        if (held.swingTick >= 0 || held.previous != 0f) {
            living.oAttackAnim = held.previous;
            living.attackAnim = held.anim;
        }
    }

    @SubscribeEvent
    public static void render(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.level != world || HELD.isEmpty()) return;
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        CameraRenderState cam = event.getLevelRenderState().cameraRenderState;
        long now = mc.level.getGameTime();
        Vector3f right = cam.orientation.transformPositiveX(new Vector3f());
        Vector3f up = cam.orientation.transformPositiveY(new Vector3f());

        // rings only around kind 1 (spinning) targets
        ArrayList<Object[]> targets = new ArrayList<>(); // [Vector3f c, age, radius]
        for (Map.Entry<Integer, Held> entry : HELD.entrySet()) {
            if (entry.getValue().kind != 1) continue;
            Entity e = mc.level.getEntity(entry.getKey());
            if (e == null) continue;
            // Positions are made camera-relative and lifted to mid-height of the bounding box.
            Vec3 c = e.getPosition(pt).add(0, e.getBbHeight() * 0.5, 0).subtract(cam.pos);
            float age = now - entry.getValue().since + pt;
            targets.add(new Object[]{new Vector3f((float) c.x, (float) c.y, (float) c.z), age,
                    Math.max(0.3f, e.getBbWidth())});
        }
        if (targets.isEmpty()) return;

        RenderType lines = RenderTypes.eyes(LINE);
        GojoLayers.submit(event.getSubmitNodeCollector(), event.getPoseStack(), lines,
                ShaderPackCompat.active() ? 14 : 3,
                (pose, vc) -> {
                    for (Object[] t : targets) {
                        Vector3f c = (Vector3f) t[0];
                        float age = (float) t[1];
                        float r0 = (float) t[2];
                        float grow = OrbMath.smoothstep(0f, 8f, age);
                        for (int band = 0; band < 2; band++) {
                            // Each band's phase runs 0 to 1 over 20 ticks, the two bands half a
                            // cycle apart; at age 5 band 0 is at 0.25 and band 1 at 0.75.
                            float phase = (age * 0.05f + band * 0.5f) % 1f;
                            // Radius grows from 0.55 to 1.05 times r0 across the phase, with a 3%
                            // wobble.
                            float r = r0 * (0.55f + 0.5f * phase)
                                    * (1f + 0.03f * (float) Math.sin(age * 1.7f + band));
                            // Alpha is zero at both ends of the phase and peaks at 0.16 midway,
                            // faded in over the first 8 ticks by grow.
                            float alpha = grow * 0.16f * (float) Math.sin(Math.PI * phase);
                            OrbGeometry.ring(vc, pose, c, right, up, r, 0.012f, 40,
                                    OrbMath.argb(0xDDF2FF, alpha), 0.01f, 5f, age * 0.6f + band * 2);
                        }
                    }
                });
        // The warp card is submitted only when distortion is on, reusing the same target list.
        if (GojoShaders.distortion()) {
            GojoLayers.submit(event.getSubmitNodeCollector(), event.getPoseStack(), GojoShaders.ring(),
                    ShaderPackCompat.active() ? 14 : -1,
                    (pose, vc) -> {
                for (Object[] t : targets) {
                    Vector3f c = (Vector3f) t[0];
                    float age = (float) t[1];
                    float r0 = (float) t[2];
                    float shimmer = 1f + 0.06f * (float) Math.sin(age * 2.3f);
                    OrbGeometry.card(vc, pose, c, right, up, r0 * 1.1f * shimmer,
                            GojoShaders.warp(0.4f, 0.05f, 0.2f,
                                    0.22f * OrbMath.smoothstep(0f, 8f, age)));
                }
            });
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // world is left as is; the next handle or tick call compares it with the current level.
        HELD.clear();
    }
}
