package com.valmetra.client;

import com.valmetra.ValmeTra;
import com.valmetra.client.render.ClientBlood;
import com.valmetra.client.render.OrbMath;
import com.valmetra.network.BisectPayload;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientBisect {

    // pose data written in applyState, read back in poseModel
    public static final ContextKey<float[]> POSE =
        new ContextKey<>(ValmeTra.id("bisect_pose"));

    /**
     * The slide ends at age 4, the tip at 28 and the bounce at 40.
     */
    public static final float SLIDE = 4.0F;         // surface slide before the fall
    public static final float FALL = 24.0F;         // fall duration, ticks
    public static final float BOUNCE = 12.0F;       // impact bounce, ticks

    /**
     * Holds the entity weakly so that removed entities are not kept alive by this map.
     */
    private static final class State {
        final WeakReference<Entity> entity;
        final long start;
        final long until;
        final float fallYaw;
        boolean landed;

        State(Entity entity, long start, long until, float fallYaw) {
            this.entity = new WeakReference<>(entity);
            this.start = start;
            this.until = until;
            this.fallYaw = fallYaw;
        }
    }

    /**
     * Keyed by network entity id. Entries are cleared when the level changes.
     */
    private static final Map<Integer, State> STATES = new HashMap<>();
    private static Level lastLevel;

    private ClientBisect() {}

    public static void handle(BisectPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        sync(level);
        // A non-positive tick count cancels the bisection for that id.
        if (payload.ticks() <= 0) {
            STATES.remove(payload.entityId());
            return;
        }
        Entity entity = level.getEntity(payload.entityId());
        if (entity == null) return;
        long now = level.getGameTime();
        State old = STATES.get(payload.entityId());
        // If the id is known but the stored reference now points to another object, or has been
        // cleared, this counts as a new bisection.
        boolean fresh = old == null || old.entity.get() != entity;
        // a new bisection is back-dated by the ticks the server has already
        // run; a retrigger keeps its own start so the pose stays smooth
        long start = fresh ? now - Math.max(0, 130 - payload.ticks()) : old.start;
        State next = new State(entity, start, now + payload.ticks(), payload.fallYaw());
        next.landed = !fresh && old.landed;
        STATES.put(payload.entityId(), next);
        if (fresh) {
            Vec3 waist = entity.position().add(0.0, 0.78, 0.0);
            Vector3f dir = fallDirection(payload.fallYaw());
            ClientBlood.burst(waist, new Vec3(dir.x * 0.6, 1.0, dir.z * 0.6), 46, 0.34, 0.55);
            // a low initial spray as the waist parts
            ClientBlood.burst(waist, new Vec3(-dir.x * 0.4, 0.5, -dir.z * 0.4), 18, 0.22, 0.7);
        }
    }

    private static void sync(Level level) {
        // a new world carries ids from another session
        if (lastLevel != level) {
            STATES.clear();
            lastLevel = level;
        }
    }

    private static State state(Entity entity) {
        if (STATES.isEmpty() || entity == null) return null;
        State s = STATES.get(entity.getId());
        // The identity check stops a different entity that has the same network id from picking up
        // this state.
        return s != null && s.entity.get() == entity ? s : null;
    }

    public static boolean active(Entity entity) {
        return state(entity) != null;
    }

    public static boolean active(int entityId) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || STATES.isEmpty()) return false;
        return active(mc.level.getEntity(entityId));
    }

    public static boolean localActive() {
        return active(Minecraft.getInstance().player);
    }

    /** Light factor for the six eyes, fading out over the first 60 ticks. */
    public static float sixEyesLight(Entity entity, float partial) {
        State s = state(entity);
        return s == null ? 1.0F : 1.0F - OrbMath.smoothstep(0.0F, 60.0F, age(s, partial));
    }

    /** Horizontal fall direction in world space from the sweep's yaw. */
    static Vector3f fallDirection(float yaw) {
        float y = (float) Math.toRadians(yaw);
        return new Vector3f(-(float) Math.sin(y), 0.0F, (float) Math.cos(y));
    }

    /** Piecewise fall state at an age: tip fraction k, bounce impulse, slide before the fall. */
    public static float[] fall(float age) {
        // Example: at age 16, p = (16 - 4) / 24 = 0.5 and k = 0.25. Tipping ends at age 28.
        float p = Math.clamp((age - SLIDE) / FALL, 0.0F, 1.0F);
        float k = p * p;
        float bounce = 0.0F;
        if (age > SLIDE + FALL) {
            // The bounce runs from age 28 to 40. At b = 0.5 it peaks near 0.16 * 1 * 0.5 = 0.08
            // rad, and it is zero at both ends.
            float b = Math.clamp((age - SLIDE - FALL) / BOUNCE, 0.0F, 1.0F);
            bounce = 0.16F * (float) Math.sin(b * Math.PI) * (1.0F - b);
        }
        float slide = OrbMath.smoothstep(0.0F, SLIDE, age);
        return new float[] { k, bounce, slide };
    }

    /** Entity age in ticks with partial interpolation. */
    private static float age(State s, float pt) {
        Minecraft mc = Minecraft.getInstance();
        // Returns 0 without a level. Otherwise it gives game ticks since start plus the partial
        // tick.
        return mc.level == null ? 0.0F : (mc.level.getGameTime() - s.start) + pt;
    }

    /** Writes the pose and arm role for render state filling; false when not in a bisection. */
    public static boolean applyState(Entity entity, AvatarRenderState state, HumanoidModel.ArmPose pose) {
        State s = state(entity);
        if (s == null) return false;
        float pt = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(true);
        float age = age(s, pt);
        float[] f = fall(age);
        Vector3f d = fallDirection(s.fallYaw);
        // world fall direction relative to the direction the model faces
        float b = (float) Math.toRadians(state.bodyRot);
        float c = (float) Math.cos(b);
        float sn = (float) Math.sin(b);
        // This matches modelToWorld because that matrix is its own inverse. At bodyRot 0, mx = d.x
        // and mz = -d.z, since model z runs opposite to world z.
        float mx = d.x * c + d.z * sn;
        float mz = d.x * sn - d.z * c;
        // final hang: head to one side, arms drifting down, a broken puppet
        float limp = OrbMath.smoothstep(4.0F, 32.0F, age);
        // The index order must match the reads in poseModel: k, bounce, mx, mz, limp, slide.
        state.setRenderData(POSE, new float[] { f[0], f[1], mx, mz, limp, f[2] });
        // no items, no swing, no incantation pose survives the curse
        state.rightArmPose = pose;
        state.leftArmPose = pose;
        state.isCrouching = false;
        state.isUsingItem = false;
        state.attackTime = 0.0F;
        state.walkAnimationSpeed = 0.0F;
        state.walkAnimationPos = 0.0F;
        state.swimAmount = 0.0F;
        state.isVisuallySwimming = false;
        state.isFallFlying = false;
        // Zeroing deathTime keeps the death tilt from stacking on the fall pose.
        state.deathTime = 0.0F;
        state.showCape = false;
        state.parrotOnLeftShoulder = null;
        state.parrotOnRightShoulder = null;
        state.xRot = 0.0F;
        state.yRot = 0.0F;
        return true;
    }

    /** Poses the humanoid parts: rotation about the fall axis through the waist. */
    public static void poseModel(HumanoidModel<?> model, HumanoidRenderState state) {
        float[] p = state.getRenderData(POSE);
        if (p == null) return;
        float k = p[0];
        float bounce = p[1];
        float mx = p[2];
        float mz = p[3];
        float limp = p[4];
        float slide = p[5];
        // reset every part this function touches
        for (ModelPart leg : new ModelPart[] { model.rightLeg, model.leftLeg }) {
            // Resetting to the rest pose means the position offset at 242 and the angles composed
            // at 248 start from fixed values each frame. This stops earlier animation from
            // building up.
            leg.loadPose(leg.getInitialPose());
        }
        model.head.loadPose(model.head.getInitialPose());
        model.body.loadPose(model.body.getInitialPose());
        model.rightArm.loadPose(model.rightArm.getInitialPose());
        model.leftArm.loadPose(model.leftArm.getInitialPose());
        // the final hang: the head lolls to one side, arms drift inward and down
        model.head.xRot = 0.18F * limp;       // small nod toward the floor
        model.head.zRot = 0.10F * limp;
        model.rightArm.zRot = 0.28F * limp + 0.05F;
        model.leftArm.zRot = -0.24F * limp - 0.05F;
        model.rightArm.xRot = -0.12F * limp;  // limp, not posed
        model.leftArm.xRot = 0.10F * limp;
        float len = (float) Math.sqrt(mx * mx + mz * mz);
        // A near-zero direction falls back to tipping toward model -z, which avoids dividing by
        // zero.
        if (len < 0.0001F) { mx = 0.0F; mz = -1.0F; len = 1.0F; }
        mx /= len;
        mz /= len;
        // The horizontal axis is perpendicular to (mx, 0, mz), so the torso tips toward the fall
        // direction.
        Vector3f axis = new Vector3f(-mz, 0.0F, mx);
        // At k = 1 this gives π/2 less the bounce. With the 0.08 peak, that is about 1.49 rad.
        float angle = (float) (Math.PI * 0.5) * k - bounce * k;
        Quaternionf rotation = new Quaternionf().rotationAxis(angle, axis);
        // the waist moves along the fall direction and drops as the torso tips
        float legReach = 4.0F * Math.abs(mx) + 2.0F * Math.abs(mz) + 0.6F;
        float halfThick = 2.0F * Math.abs(mz) + 4.0F * Math.abs(mx);
        // k * 1.4 reaches 1 at k ≈ 0.71, so the horizontal shift is complete before the tip ends.
        float horizontal = legReach * OrbMath.smoothstep(0, 1.0F, Math.min(1.0F, k * 1.4F))
            + 0.6F * slide;
        float drop = (24.0F - halfThick - 12.0F) * k;
        Vector3f pivot = new Vector3f(0.0F, 12.0F, 0.0F);
        // Model y points down, so a positive drop moves the waist toward the ground.
        Vector3f waist = new Vector3f(mx * horizontal, 12.0F + drop - 0.25F * slide,
            mz * horizontal);
        for (ModelPart part : new ModelPart[] { model.head, model.body, model.rightArm, model.leftArm }) {
            Vector3f offset = new Vector3f(part.x, part.y, part.z).sub(pivot);
            rotation.transform(offset);
            part.x = waist.x + offset.x;
            part.y = waist.y + offset.y;
            part.z = waist.z + offset.z;
            // vanilla r = Rz * Ry * Rx; the fall rotation composes the same way
            Quaternionf q = new Quaternionf().rotationZYX(part.zRot, part.yRot, part.xRot);
            Quaternionf turned = new Quaternionf(rotation).mul(q);
            Vector3f euler = turned.getEulerAnglesZYX(new Vector3f());
            part.xRot = euler.x;
            part.yRot = euler.y;
            part.zRot = euler.z;
        }
    }

    /**
     * World offset of a point in model space (pixels, y pointing down)
     * under the entity transform with the given body rotation.
     */
    public static Vec3 modelToWorld(float bodyRotDegrees, float x, float y, float z) {
        float b = (float) Math.toRadians(bodyRotDegrees);
        float c = (float) Math.cos(b);
        float s = (float) Math.sin(b);
        // The matrix [[c, s], [s, -c]] is its own inverse, so applyState uses the same formula to
        // take world directions back into model space. Model y points down at 16 pixels per block:
        // y = 0 maps to 1.501 blocks above the feet, and y = 24 maps to 0.001.
        float wx = (x / 16.0F) * c + (z / 16.0F) * s;
        float wz = (x / 16.0F) * s - (z / 16.0F) * c;
        double wy = 1.501 - y / 16.0F;
        return new Vec3(wx, wy, wz);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) { STATES.clear(); lastLevel = null; return; }
        sync(mc.level);
        // While paused, no particles are spawned and no entries expire.
        if (STATES.isEmpty() || mc.isPaused()) return;
        long now = mc.level.getGameTime();
        Iterator<State> it = STATES.values().iterator();
        while (it.hasNext()) {
            State s = it.next();
            Entity entity = s.entity.get();
            boolean dead = entity instanceof LivingEntity living && !living.isAlive();
            // && binds tighter than ||, so the 60-tick grace timeout only applies to entities that
            // are not dead. A dead living entity stays until it is removed or leaves the level.
            if (entity == null || entity.isRemoved() || entity.level() != mc.level
                || now > s.until + 60 && !dead) {
                it.remove();
                continue;
            }
            float age = now - s.start;
            Vector3f dir = fallDirection(s.fallYaw);
            Vec3 feet = entity.position();
            RandomSource rand = mc.level.getRandom();
            // the bleed begins at once: drips from the waist, heavier early on
            if (age < 70.0F ? rand.nextFloat() < 0.55F : rand.nextFloat() < 0.2F) {
                ClientBlood.drop(
                    feet.add((rand.nextFloat() - 0.5) * 0.3, 0.77, (rand.nextFloat() - 0.5) * 0.2),
                    new Vec3((rand.nextFloat() - 0.5) * 0.08, 0.06 + 0.10 * rand.nextFloat(),
                        (rand.nextFloat() - 0.5) * 0.08),
                    0.05F + 0.04F * rand.nextFloat());
            }
            // This is the same reach as legReach in poseModel, converted to blocks plus 0.05, so
            // particles land near the fallen torso.
            float reach = (4.0F * Math.abs(dir.x) + 2.0F * Math.abs(dir.z) + 0.6F) / 16.0F + 0.05F;
            Vec3 torso = feet.add(dir.x * reach, 0.14, dir.z * reach);
            if (age > SLIDE + FALL && rand.nextFloat() < 0.45F) {
                // the wound keeps bleeding as it lies in the blood
                ClientBlood.drop(
                    torso.add((rand.nextFloat() - 0.5) * 0.25, 0.0, (rand.nextFloat() - 0.5) * 0.25),
                    new Vec3((rand.nextFloat() - 0.5) * 0.1, 0.02, (rand.nextFloat() - 0.5) * 0.1),
                    0.06F + 0.04F * rand.nextFloat());
            }
            // The landed flag limits the impact burst and sound to once per bisection.
            if (!s.landed && age >= SLIDE + FALL) {
                s.landed = true;
                ClientBlood.burst(torso, new Vec3(dir.x, 0.7, dir.z), 26, 0.20, 0.9);
                entity.level().playLocalSound(torso.x, torso.y, torso.z,
                    SoundEvents.PLAYER_SMALL_FALL, SoundSource.PLAYERS, 1.0F, 0.6F, false);
            }
        }
    }

    @SubscribeEvent
    public static void movement(MovementInputUpdateEvent event) {
        if (!localActive()) return;
        // Cleared on every movement update, so held keys cannot move the player.
        event.getInput().keyPresses = Input.EMPTY;
        event.getEntity().setSprinting(false);
    }

    /**
     * At HIGHEST priority the event is cancelled before lower-priority listeners see it.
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

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hands(RenderHandEvent event) {
        if (localActive()) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void keys(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !localActive()) return;
        Options options = mc.options;
        // Queued clicks are drained so they do not fire all at once when the bisection ends.
        for (KeyMapping key : options.keyHotbarSlots) while (key.consumeClick()) { }
        while (options.keyInventory.consumeClick()) { }
        while (options.keySwapOffhand.consumeClick()) { }
        while (options.keyDrop.consumeClick()) { }
        while (options.keyAttack.consumeClick()) { }
        while (options.keyUse.consumeClick()) { }
        while (options.keyPickItem.consumeClick()) { }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        STATES.clear();
        lastLevel = null;
    }

    @SubscribeEvent
    public static void respawn(ClientPlayerNetworkEvent.Clone event) {
        // a fresh entity is not part of the bisection
        STATES.remove(event.getNewPlayer().getId());
    }

    /** The local player's fall progress (0..1) at a partial tick. */
    public static float localFall(float pt) {
        Minecraft mc = Minecraft.getInstance();
        State s = state(mc.player);
        return s == null ? 0.0F : fall(age(s, pt))[0];
    }

    /** First-person eye height easing from standing to lying. */
    public static float eyeHeight(float normal) {
        // Uses the end-of-tick value, partial 1.0.
        float k = localFall(1.0F);
        // k = 0 keeps the normal height, and k = 1 gives 0.32.
        return normal + (0.32F - normal) * k;
    }

    /** The free fall tips the camera: roll rides the lateral projection, leaning ahead adds nose-dive. */
    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        if (!mc.options.getCameraType().isFirstPerson()) return;
        State s = state(mc.player);
        if (s == null) return;
        float pt = (float) event.getPartialTick();
        float k = fall(age(s, pt))[0];
        Vector3f d = fallDirection(s.fallYaw);
        // project the fall direction onto the view's side and forward axes
        float yaw = (float) Math.toRadians(event.getYaw());
        // These are the components of the fall direction along the view's side and forward axes.
        float side = -d.x * (float) Math.cos(yaw) - d.z * (float) Math.sin(yaw);
        float ahead = -d.x * (float) Math.sin(yaw) + d.z * (float) Math.cos(yaw);
        float sway = (float) Math.sin((mc.player.tickCount + pt) * 0.17F);
        // The constant 5 still rolls the view when the fall is straight ahead.
        event.setRoll(event.getRoll() + k * (24.0F * side + 5.0F + 1.5F * sway));
        event.setPitch(event.getPitch() + k * 10.0F * ahead);
    }

    /** The overlay: red-tinted pressure growing inward, pulsing beats, final fade. */
    public static void renderOverlay(GuiGraphicsExtractor g, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        State s = state(mc.player);
        if (s == null || mc.level == null) return;
        float pt = deltaTracker.getGameTimeDeltaPartialTick(false);
        float age = age(s, pt);
        // The floor of 1 keeps the division defined when until equals start.
        float total = Math.max(1, s.until - s.start);
        float life = Math.clamp(age / total, 0.0F, 1.0F);
        int w = g.guiWidth();
        int h = g.guiHeight();
        // red panic rises with the fall and pulses with the jolts of cleaving
        float beat = (float) Math.pow(Math.max(0.0, Math.sin(age * 0.32F)), 6.0);
        // This ramps in over the first 6 ticks. The peak value is 0.67, which gives an alpha of at
        // most about 100 at i = 0.
        float red = Math.min(1.0F, age / 6.0F) * (0.28F + 0.14F * beat + 0.25F * life);
        int edge = Math.max(6, Math.round(Math.min(w, h) * 0.20F));
        for (int i = 0; i < 10; i++) {
            float t = 1.0F - i / 10.0F;
            // Alpha goes in the top byte and fades quadratically toward the inner bands.
            int a = Math.round(red * t * t * 150.0F) << 24 | 0x5A0006;
            int inset = Math.round(edge * i / 10.0F);
            int band = Math.max(2, edge / 10);
            g.fill(inset, inset, w - inset, inset + band, a);
            g.fill(inset, h - inset - band, w - inset, h - inset, a);
            g.fill(inset, inset, inset + band, h - inset, a);
            g.fill(w - inset - band, inset, w - inset, h - inset, a);
        }
        // the screen dying: a fade to black over the second half of the duration
        float dark = OrbMath.smoothstep(0.45F, 1.0F, life);
        if (dark > 0.0F) {
            g.fill(0, 0, w, h, Math.round(dark * 225.0F) << 24);
        }
    }
}
