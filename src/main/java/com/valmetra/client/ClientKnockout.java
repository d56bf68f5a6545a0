/*
 * Keeps a client-side record of which entities are knocked out and turns it into effects, using
 * start and end game ticks plus a fixed landing point that arrive through handle. The local
 * player's record blocks movement, turning, clicks, scrolling and queued key presses, and drives
 * camera tilt, FOV narrowing and a darkened screen overlay through a shared fade-in/fade-out
 * weight. Any knocked-out avatar is posed crouched with its head pitched down, and circling
 * billboards plus a ring are drawn above its head. The records are keyed by entity id, so they are
 * wiped whenever the client level changes or disappears, and pruned shortly after they expire.
 */
package com.valmetra.client;

import com.valmetra.client.render.GojoLayers;
import com.valmetra.client.render.GojoShaders;
import com.valmetra.client.render.OrbGeometry;
import com.valmetra.client.render.OrbMath;
import com.valmetra.domain.DomainBarriers;
import com.valmetra.entity.UnlimitedVoidEntity;
import com.valmetra.network.KnockoutPayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientKnockout {
    /**
     * Times are level game ticks: start drives the fall and fade-in animations, until is the first
     * tick no longer knocked out, and wheelLanding stays fixed while the knockout lasts (null if
     * the entity was not a loaded player).
     */
    private record State(long start, long until, Vec3 wheelLanding) {}
    private static final Map<Integer, State> STATES = new HashMap<>();
    private static Level lastLevel;
    private ClientKnockout() {}

    /**
     * A non-positive tick count ends the knockout at once. A payload for an entity that is still
     * knocked out extends it but keeps its start and landing, so animations do not restart; only a
     * new or expired record recomputes the landing.
     */
    public static void handle(KnockoutPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        sync(level);
        if (payload.ticks() <= 0) {
            STATES.remove(payload.entityId());
            return;
        }
        long now = level.getGameTime();
        State old = STATES.get(payload.entityId());
        // An expired record counts as absent, so the animation restarts from now.
        long start = old != null && now < old.until() ? old.start() : now;
        Vec3 landing = old == null ? null : old.wheelLanding();
        if (old == null || now >= old.until()) {
            landing = null;
            if (level.getEntity(payload.entityId()) instanceof Player p) {
                double yaw = Math.toRadians(p.getYRot());
                // The probe point is 0.75 blocks sideways along the cos/sin of the player's yaw
                // and 0.28 above the top of the hitbox, then a ray is cast 32 blocks straight down
                // from it.
                Vec3 at = p.position().add(0.75 * Math.cos(yaw), p.getBbHeight() + 0.28, 0.75 * Math.sin(yaw));
                BlockHitResult ground = level.clip(new ClipContext(at, at.add(0, -32, 0),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
                // On a miss the landing falls back to 0.28 above the player's feet height instead
                // of the probe height.
                landing = ground.getType() == HitResult.Type.BLOCK ? ground.getLocation().add(0, .1, 0) : at.add(0, -p.getBbHeight(), 0);
                for (UnlimitedVoidEntity domain : DomainBarriers.domains(level)) {
                    // Inside a solid domain whose base is below the probe point, the landing is
                    // kept at least 0.12 above that base.
                    if (DomainBarriers.solid(domain) && domain.contains(p.getBoundingBox().getCenter()) && domain.getY() <= at.y) {
                        landing = new Vec3(landing.x, Math.max(landing.y, domain.getY() + .12), landing.z);
                    }
                }
            }
        }
        // Start is pulled back so a short knockout still reaches its later phase: with now=100 and
        // 20 ticks, start becomes min(100, 78)=78, so the animation begins 22 ticks in and the
        // 9-tick fall is already done.
        STATES.put(payload.entityId(), new State(Math.min(start, now + payload.ticks() - 42), now + payload.ticks(), landing));
    }

    /**
     * Entity ids only mean something within one level, so records from a previous level are
     * dropped.
     */
    private static void sync(Level level) {
        if (lastLevel != level) {
            STATES.clear();
            lastLevel = level;
        }
    }

    /**
     * True only before until; a record kept for the brief grace period after expiry no longer
     * counts.
     */
    public static boolean active(int entityId) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || STATES.isEmpty()) return false;
        State state = STATES.get(entityId);
        return state != null && mc.level.getGameTime() < state.until();
    }

    public static Vec3 wheelLanding(int entityId) {
        State state = STATES.get(entityId);
        return state == null ? null : state.wheelLanding();
    }

    /**
     * Returns the fall progress from 0 to 1 for the landing animation: a quadratic ease over the
     * first 9 ticks, then a dip of at most 0.12 that decays to nothing by age 18. For example at
     * age 4.5 the value is 0.5² = 0.25. The whole value is then weighted by OrbMath.smoothstep of
     * the ticks remaining across 0..10, so it returns to 0 as the knockout ends.
     */
    public static float wheelDrop(int entityId, float partial) {
        State state = STATES.get(entityId);
        ClientLevel level = Minecraft.getInstance().level;
        if (state == null || level == null) return 0;
        float age = level.getGameTime() - state.start() + partial;
        float fall = Math.clamp(age / 9f, 0f, 1f);
        float bounce = age > 9f && age < 18f
                ? .12f * (1 - (age - 9f) / 9f) * Math.abs((float) Math.sin((age - 9f) * .65)) : 0;
        return (fall * fall - bounce) * OrbMath.smoothstep(0, 10f, state.until() - level.getGameTime() - partial);
    }

    public static boolean localActive() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && active(player.getId());
    }

    /**
     * Weight shared by the camera, FOV and overlay effects for the local player: it ramps in over
     * the first 3 ticks and out as remaining time goes from 12 to -1, and is 0 without a record or
     * at least one tick past until.
     */
    private static float envelope(float pt) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return 0;
        State s = STATES.get(mc.player.getId());
        if (s == null) return 0;
        float age = mc.level.getGameTime() - s.start() + pt;
        float left = s.until() - mc.level.getGameTime() - pt;
        if (left <= -1f) return 0;
        return OrbMath.smoothstep(0, 3f, age) * OrbMath.smoothstep(-1f, 12f, left);
    }

    /**
     * Remaining ticks for the local player, interpolated by the partial tick; 0 when there is no
     * record.
     */
    private static float left(float pt) {
        Minecraft mc = Minecraft.getInstance();
        State s = mc.player == null ? null : STATES.get(mc.player.getId());
        return s == null || mc.level == null ? 0 : s.until() - mc.level.getGameTime() - pt;
    }

    @SubscribeEvent
    public static void movement(MovementInputUpdateEvent event) {
        if (!localActive()) return;
        // Replacing the input with no presses stops walking, jumping and sneaking for this tick.
        event.getInput().keyPresses = Input.EMPTY;
        event.getEntity().setSprinting(false);
    }

    /**
     * Lowest priority lets this run after other listeners, so its values are the ones that stick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void turn(CalculatePlayerTurnEvent event) {
        if (!localActive()) return;
        // A sensitivity of -1/3 cancels mouse turning entirely.
        event.setMouseSensitivity(-1.0 / 3.0);
        event.setCinematicCameraEnabled(false);
    }

    /**
     * Highest priority cancels attacks, uses and picks before other listeners react to them.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interact(InputEvent.InteractionKeyMappingTriggered event) {
        if (!localActive()) return;
        event.setSwingHand(false);
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void scroll(InputEvent.MouseScrollingEvent event) {
        if (localActive()) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            STATES.clear();
            lastLevel = null;
            return;
        }
        sync(mc.level);
        long now = mc.level.getGameTime();
        // Records are kept until two ticks past their end, so the fade-out (which reaches 0 one
        // tick past until) can finish before the record disappears.
        STATES.values().removeIf(s -> now > s.until() + 2);
        if (!localActive()) return;
        Options o = mc.options;
        // Clicks queued during the knockout are drained every tick so none of them fire once it
        // ends.
        for (KeyMapping key : o.keyHotbarSlots) while (key.consumeClick());
        while (o.keyInventory.consumeClick());
        while (o.keySwapOffhand.consumeClick());
        while (o.keyDrop.consumeClick());
        while (o.keyAttack.consumeClick());
        while (o.keyUse.consumeClick());
        while (o.keyPickItem.consumeClick());
    }

    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        float k = envelope((float) event.getPartialTick());
        if (k <= 0) return;
        float sway = (float) Math.sin((Minecraft.getInstance().player.tickCount + event.getPartialTick()) * .21f);
        // At full weight and zero sway the roll grows by 11 and the pitch by 9; the sway adds up
        // to 2.5 more roll.
        event.setRoll(event.getRoll() + k * (11 + 2.5f * sway));
        event.setPitch(event.getPitch() + k * 9);
    }

    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov event) {
        float k = envelope((float) event.getPartialTick());
        // Narrows the view by up to 12%: with k=0.5 the FOV is multiplied by 0.94.
        if (k > 0) event.setFOV(event.getFOV() * (1 - .12f * k));
    }

    /**
     * Draws, over the GUI, a black fill whose alpha follows the envelope with a slight breathing
     * pulse (at most 242 of 255), then eyelid bars and an edge vignette.
     */
    public static void renderOverlay(GuiGraphicsExtractor g, DeltaTracker deltaTracker) {
        float pt = deltaTracker.getGameTimeDeltaPartialTick(false);
        float k = envelope(pt);
        if (k <= .002f) return;
        int w = g.guiWidth();
        int h = g.guiHeight();
        LocalPlayer player = Minecraft.getInstance().player;
        float breathe = .96f + .04f * (float) Math.sin((player.tickCount + pt) * .35f);
        g.nextStratum();
        g.fill(0, 0, w, h, Math.round(Math.min(1, k * breathe) * 242) << 24);
        // Waking is 0 until fewer than 12 ticks remain and then rises, so the bars start at half
        // the screen height each, covering it, and shrink to open the view.
        float waking = 1 - OrbMath.smoothstep(-1f, 12f, left(pt));
        if (waking > 0 && k > .02f) {
            int lid = Math.round(h * .5f * (1 - waking) * (.35f + .65f * k));
            int a = Math.round(Math.min(1, k * 1.6f) * 255) << 24;
            g.fill(0, 0, w, lid, a);
            g.fill(0, h - lid, w, h, a);
        }
        // The vignette is six 2-pixel frames stepping inward across 9% of the shorter screen side,
        // at least 4 pixels; alpha falls quadratically per step, e.g. 90·k at the edge and about
        // 22·k at the fourth frame.
        int edge = Math.max(4, Math.round(Math.min(w, h) * .09f));
        for (int i = 0; i < 6; i++) {
            float t = 1 - i / 6f;
            int a = Math.round(k * t * t * 90) << 24;
            int inset = Math.round(edge * i / 6f);
            g.fill(inset, inset, w - inset, inset + 2, a);
            g.fill(inset, h - inset - 2, w - inset, h - inset, a);
            g.fill(inset, inset, inset + 2, h - inset, a);
            g.fill(w - inset - 2, inset, w - inset, h - inset, a);
        }
    }

    @SubscribeEvent
    public static void modifiers(RegisterRenderStateModifiersEvent event) {
        event.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
            @Override public <T extends Avatar & ClientAvatarEntity> void accept(T entity, AvatarRenderState state) {
                if (!active(entity.getId())) return;
                // Applied to any avatar while its knockout is active, including the local player
                // in third person.
                state.isCrouching = true; state.xRot = 55;
            }
        });
    }

    /**
     * Draws the dizziness effect above the head of every actively knocked-out entity, except the
     * local player when viewed in first person.
     */
    @SubscribeEvent
    public static void dizzy(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || STATES.isEmpty()) return;
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        long now = mc.level.getGameTime();
        for (Map.Entry<Integer, State> entry : STATES.entrySet()) {
            Entity entity = mc.level.getEntity(entry.getKey());
            if (entity == null || now >= entry.getValue().until()) continue;
            if (entity == mc.player && mc.options.getCameraType().isFirstPerson()) continue;
            float age = now - entry.getValue().start() + pt;
            float life = entry.getValue().until() - now - pt;
            // Fades in over 4 ticks and out over the last 8.
            float alpha = OrbMath.smoothstep(0, 4, age) * OrbMath.smoothstep(0, 8, life);
            // Positions are relative to the camera: 0.28 above the top of the hitbox.
            Vector3f head = entity.getPosition(pt).subtract(camera).toVector3f().add(0, entity.getBbHeight() + .28f, 0);
            Vector3f view = new Vector3f(head).negate();
            // Guards the normalization when the camera sits right at the head point.
            if (view.lengthSquared() < 1.0E-4f) view.set(0, 0, 1);
            Vector3f[] basis = OrbGeometry.basis(view.normalize());
            float radius = Math.max(.28f, entity.getBbWidth() * .55f);
            GojoLayers.submit(event.getSubmitNodeCollector(), event.getPoseStack(), GojoShaders.glow(),
                    (pose, vc) -> {
                        for (int i = 0; i < 4; i++) {
                            // Four billboards a quarter turn apart orbit at 0.32 radians per tick,
                            // bobbing 0.06 vertically at twice that angle.
                            float a = age * .32f + i * (float) Math.PI * .5f;
                            Vector3f at = new Vector3f(head).add((float) Math.cos(a) * radius, .06f * (float) Math.sin(a * 2), (float) Math.sin(a) * radius);
                            OrbGeometry.billboard(vc, pose, at, basis[0], basis[1], .160f, OrbMath.argb(0xb0101c, .55f * alpha));
                            OrbGeometry.billboard(vc, pose, at, basis[0], basis[1], .055f, OrbMath.argb(0xffd6d6, .90f * alpha));
                        }
                    });
            // The ring lies in the horizontal plane spanned by the x and z axes, at the same
            // radius as the orbit.
            GojoLayers.submit(event.getSubmitNodeCollector(), event.getPoseStack(), GojoShaders.filament(),
                    (pose, vc) -> OrbGeometry.ring(vc, pose, head, new Vector3f(1, 0, 0), new Vector3f(0, 0, 1),
                            radius, .012f, 32, OrbMath.argb(0x5a0a12, .50f * alpha), .02f, 3f, age * .5f));
        }
    }
}
