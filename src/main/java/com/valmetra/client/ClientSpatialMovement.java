/*
 * Holds the client's view of which entities are flying, and which are in light flight, plus the
 * teleport pulses to draw. It also turns shift plus the teleport key into a teleport request to
 * the server. Flight payloads fill two id sets, and each teleport effect payload adds a departure
 * pulse, an arrival pulse and photon bursts. tick sends requests for non-mouse bindings, prunes
 * pulses older than 22 ticks and fliers no longer in the level, and advances FlightAnimations.
 * render draws a lens veil around flying players plus distortion cards and a flare for each pulse.
 * ensureLevel resets all state whenever the client level object changes, so entity ids never carry
 * over between levels.
 */
package com.valmetra.client;

import com.valmetra.client.anim.FlightAnimations;
import com.valmetra.client.render.BlueSphereLayer;
import com.valmetra.client.render.GojoLayers;
import com.valmetra.client.render.GojoShaders;
import com.valmetra.client.render.OrbGeometry;
import com.valmetra.client.render.OrbMath;
import com.valmetra.client.render.RedVisuals;
import com.valmetra.network.FlightStatePayload;
import com.valmetra.network.TeleportActionPayload;
import com.valmetra.network.TeleportEffectPayload;
import com.valmetra.progression.Technique;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Client flight state, the shift-activated teleport key and the flight and teleport
 * distortion visuals.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientSpatialMovement {
    /** Teleport key (key.valmetra.teleport); a mouse binding is handled at
     *  {@link InputEvent.MouseButton.Pre}, other bindings on the client tick. */
    public static final KeyMapping TELEPORT_KEY = new KeyMapping(
            "key.valmetra.teleport", KeyConflictContext.IN_GAME,
            InputConstants.Type.MOUSE, 2, ModKeyBindings.CATEGORY);

    /**
     * Registers the binding so it shows in the controls menu; its default is mouse button 2.
     */
    @SubscribeEvent public static void keys(RegisterKeyMappingsEvent e) {
        e.register(TELEPORT_KEY);
    }

    private ClientSpatialMovement() {}

    /**
     * position is in world coordinates and started is the client game time. arrival marks the
     * destination pulse, and local marks a teleport by the client player.
     */
    private record Pulse(Vec3 position, long started, boolean arrival, boolean local) {}

    /**
     * Entity ids the server reports as flying. flying() reads this set only for entities other
     * than the local player.
     */
    private static final Set<Integer> FLYING = new HashSet<>();
    /** Flying entities whose server flight state is marked as light flight. */
    private static final Set<Integer> LIGHT_FLIGHT = new HashSet<>();
    private static final List<Pulse> PULSES = new ArrayList<>();
    /**
     * Compared only by identity against the current level; a change, including to null, triggers
     * reset.
     */
    private static Object lastLevel;

    /**
     * Also resets FlightAnimations, so animation blends start fresh with the new sets.
     */
    public static void reset() {
        FLYING.clear(); LIGHT_FLIGHT.clear(); PULSES.clear(); FlightAnimations.reset();
    }

    private static void ensureLevel() {
        ClientLevel level = Minecraft.getInstance().level;
        if (lastLevel != level) { reset(); lastLevel = level; }
    }

    public static void handle(FlightStatePayload payload) {
        ensureLevel();
        if (payload.flying()) FLYING.add(payload.entityId());
        else FLYING.remove(payload.entityId());
        // An id stays in this set only while it is flying, which keeps LIGHT_FLIGHT a subset of
        // FLYING.
        if (payload.flying() && payload.light()) LIGHT_FLIGHT.add(payload.entityId());
        else LIGHT_FLIGHT.remove(payload.entityId());
    }

    /** Local player from its abilities and status, others from the server flight state. */
    public static boolean flying(Entity entity) {
        Minecraft mc = Minecraft.getInstance();
        // Dead entities, passengers and spectators never count as flying, whatever the server
        // state says.
        if (!entity.isAlive() || entity.isPassenger() || entity.isSpectator()) return false;
        if (entity == mc.player) {
            // The local player is judged from client-side data: the FLIGHT technique, ability
            // flying, and not stunned or burned out.
            return ClientProgression.has(Technique.FLIGHT) && mc.player.getAbilities().flying
                    && !ClientDomain.stunned() && !ClientDomain.burnedOut();
        }
        return FLYING.contains(entity.getId());
    }

    /** True when the entity is flying in light flight. */
    public static boolean lightFlight(Entity entity) {
        Minecraft mc = Minecraft.getInstance();
        // For the local player, the light-flight flag comes from ClientProgression.dabura(); for
        // others, it comes from the set.
        return flying(entity) && (entity == mc.player ? ClientProgression.dabura()
                : LIGHT_FLIGHT.contains(entity.getId()));
    }

    public static void handle(TeleportEffectPayload payload) {
        ensureLevel();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        long now = mc.level.getGameTime();
        boolean local = mc.player != null && mc.player.getId() == payload.entityId();
        // Each teleport adds a pair of pulses with the same start time: a departure at from and an
        // arrival at to.
        PULSES.add(new Pulse(payload.from(), now, false, local));
        PULSES.add(new Pulse(payload.to(), now, true, local));
        while (PULSES.size() > 64) PULSES.removeFirst();
        boolean firstPerson = local && mc.options.getCameraType().isFirstPerson();
        // The departure burst passes 1 for the local player. The arrival burst passes 1 only when
        // the player is local and in first person.
        PhotonAnchors.burst(PhotonAnchors.TELEPORT_OUT, payload.from(), new Vector3f(0, 1, 0), local ? 1 : 0);
        PhotonAnchors.burst(PhotonAnchors.TELEPORT_IN, payload.to(), new Vector3f(0, 1, 0), firstPerson ? 1 : 0);
        if (mc.player != null && mc.player.getId() == payload.entityId()) {
            // Only the teleporting client player sees the screen flash.
            ScreenFx.flash(0x00BDCFFF, .13f, 8);
        }
    }

    /** Intercepts shift + the teleport mouse button before vanilla handles the click. */
    @SubscribeEvent public static void mouse(InputEvent.MouseButton.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // Returns and lets the click through unless all of these hold: a player exists, no screen
        // is open, TELEPORT is learned, shift is held, the binding is a mouse key, and the button
        // matches it.
        if (mc.player == null || mc.gui.screen() != null
                || !ClientProgression.has(Technique.TELEPORT)
                || !mc.options.keyShift.isDown()
                || TELEPORT_KEY.getKey().getType() != InputConstants.Type.MOUSE
                || event.getButton() != TELEPORT_KEY.getKey().getValue()) return;
        // Both press and release are cancelled, so the game never sees the click. Only a press
        // sends the request, and a stun blocks the send but still swallows the click.
        event.setCanceled(true);
        // Mouse presses are sent from here and not queued, which is why tick skips mouse bindings.
        if (event.getAction() == GLFW.GLFW_PRESS && !ClientDomain.stunned()) {
            ClientPacketDistributor.sendToServer(TeleportActionPayload.INSTANCE);
        }
    }

    @SubscribeEvent public static void tick(ClientTickEvent.Post event) {
        ensureLevel();
        Minecraft mc = Minecraft.getInstance();
        // Drains every queued click, so each qualifying click sends one request and none are left
        // over for later ticks.
        while (TELEPORT_KEY.consumeClick()) {
            // Mouse bindings are handled in mouse(...).
            if (TELEPORT_KEY.getKey().getType() == InputConstants.Type.MOUSE) continue;
            if (mc.player != null && mc.gui.screen() == null && mc.options.keyShift.isDown()
                    && ClientProgression.has(Technique.TELEPORT) && !ClientDomain.stunned()) {
                ClientPacketDistributor.sendToServer(TeleportActionPayload.INSTANCE);
            }
        }
        // While paused, pulse expiry, flier pruning and flight animation ticks all stop.
        if (mc.level == null || mc.isPaused()) return;
        PULSES.removeIf(pulse -> mc.level.getGameTime() - pulse.started > 22);
        // drop fliers no longer present in the level
        FLYING.removeIf(id -> mc.level.getEntity(id) == null);
        // Keeps LIGHT_FLIGHT within FLYING after the pruning above.
        LIGHT_FLIGHT.retainAll(FLYING);
        FlightAnimations.tick();
    }

    @SubscribeEvent public static void render(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        Camera cam = mc.gameRenderer.mainCamera();
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        RedVisuals.Target target = (type, drawer) -> GojoLayers.submit(
                event.getSubmitNodeCollector(), event.getPoseStack(), type, drawer::accept);

        // Lens veil around each flier, except in light flight.
        for (AbstractClientPlayer player : mc.level.players()) {
            float blend = FlightAnimations.blend(player, pt);
            // Skips players whose animation blend is below 0.005, who are more than 80 blocks away
            // (squared distance 6400), or who are in light flight.
            if (blend < 0.005F || player.distanceToSqr(camera) > 80 * 80
                    || lightFlight(player)) continue;
            boolean firstPerson = player == mc.player && mc.options.getCameraType().isFirstPerson();
            // The veil is raised 0.5 above the feet in first person and 0.95 otherwise.
            Vec3 p = player.getPosition(pt).add(0, firstPerson ? .5 : .95, 0).subtract(camera);
            // In first person, the veil is anchored to the view: 0.9 along the cross product of
            // the camera's left and up vectors and 0.4 against up, rather than at the player.
            Vector3f center = firstPerson
                    ? new Vector3f(cam.leftVector()).cross(cam.upVector()).mul(.9f).fma(-.4f, cam.upVector())
                    : p.toVector3f();
            // A slow sine keeps the strength between 0.6 and 1.0 of its base, offset by the
            // player's tick count.
            float pulse = .8f + .2f * (float) Math.sin((player.tickCount + pt) * .12);
            // The lens veil is drawn only when the distortion shader is on; its strength scales by
            // 0.12 × blend × pulse.
            if (GojoShaders.distortion()) target.draw(GojoShaders.lens(), (pose, vc) -> OrbGeometry.card(vc, pose,
                    center, cam.leftVector(), cam.upVector(), 1.25f,
                    GojoShaders.warp(0.08f, 0.08f, 0.1f, 0.12f * blend * pulse)));
        }
        // Teleport departure and arrival pulses.
        for (Pulse effect : PULSES) {
            float age = mc.level.getGameTime() - effect.started + pt;
            // t runs from 0 to 1 over 22 ticks. The envelope sin(π·t^0.65) starts and ends at 0
            // and peaks at 1 where t^0.65 = 0.5, which is t ≈ 0.34, about tick 7.6.
            float t = Math.max(0, Math.min(1, age / 22f));
            float envelope = (float) Math.sin(Math.PI * Math.pow(t, .65));
            // A first-person local arrival is placed 1.5 along the view cross product, so it stays
            // on screen instead of at the player's own position.
            Vector3f center = effect.arrival && effect.local && mc.options.getCameraType().isFirstPerson()
                    ? new Vector3f(cam.leftVector()).cross(cam.upVector()).mul(1.5f)
                    : effect.position.subtract(camera).toVector3f();
            // Arrival pulses grow from 0.45 to 2.65 and departure pulses shrink from 2.3 to 0.8,
            // both linearly in t.
            float radius = effect.arrival ? .45f + 2.2f * t : 2.3f - 1.5f * t;
            if (GojoShaders.distortion()) {
                // The warp's first argument is +1 for arrivals and −1 for departures; both cards
                // are skipped when distortion is off.
                target.draw(GojoShaders.lens(), (pose, vc) -> OrbGeometry.card(vc, pose,
                        center, cam.leftVector(), cam.upVector(), radius,
                        GojoShaders.warp(effect.arrival ? 1f : -1f, 0.65f, 0.7f, envelope * 0.9f)));
                target.draw(GojoShaders.ring(), (pose, vc) -> OrbGeometry.card(vc, pose,
                        center, cam.leftVector(), cam.upVector(), .8f + t * 2.8f,
                        GojoShaders.warp(1f, 0.1f, 0.5f, envelope * 0.75f)));
            }
            // The flare is drawn even without distortion, at 85% of the radius, with alpha up to
            // 0.2 at the envelope peak.
            target.draw(RenderTypes.eyes(BlueSphereLayer.FLARE), (pose, vc) -> OrbGeometry.billboard(
                    vc, pose, center, cam.leftVector(), cam.upVector(), radius * .85f,
                    OrbMath.argb(0x00ADCFFF, envelope * .2f)));
        }
    }
}
