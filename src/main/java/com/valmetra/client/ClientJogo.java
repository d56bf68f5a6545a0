/*
 * Drives the client side of Jogo casts: held flame input, arm poses, first-person hands and traced
 * jet endpoints. Each client tick clears all caches when the level changes and releases held flame
 * input when it is blocked. It then advances each rendered entity's cast clock and fades per-owner
 * arm blend states in or out. prepare() writes that state into the avatar render state, and
 * pose(), registered through POSE, reads it back to rotate the arms. jet() traces two endpoints
 * from the owner's view and caches them per render frame, and hand() draws first-person arms from
 * the same state.
 */
package com.valmetra.client;

import com.valmetra.ValmeTra;
import com.valmetra.client.anim.CastAnimations;
import com.valmetra.client.anim.CombatMovement;
import com.valmetra.client.anim.FirstPersonArms;
import com.valmetra.client.render.ClothingSleeves;
import com.valmetra.domain.DomainBarriers;
import com.valmetra.entity.UnlimitedVoidEntity;
import com.valmetra.jogo.JogoEntity;
import com.valmetra.network.JogoActionPayload;
import com.valmetra.visual.SyncedCastTimeline;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.asm.enumextension.EnumProxy;
import net.neoforged.neoforge.client.IArmPoseTransformer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderBlockScreenEffectEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientJogo {
    public static final EnumProxy<HumanoidModel.ArmPose> POSE = new EnumProxy<>(HumanoidModel.ArmPose.class,
            false, false, (IArmPoseTransformer) ClientJogo::pose);
    /**
     * Holds three floats: the eased blend, the cast kind, and the age plus partial tick.
     */
    private static final ContextKey<float[]> CAST = new ContextKey<>(ValmeTra.id("jogo_cast"));
    /**
     * Counts render frames and serves as the frame part of the jet cache key.
     */
    private static long frame;

    /**
     * previous is the blend from the prior tick, so rendering can lerp to blend across the partial
     * tick. Blend stays within 0 to 1.
     */
    private record State(int kind, float previous, float blend, float age) {}
    /**
     * A clock belongs to one phase. When the entity's phase changes, age() builds a new one.
     */
    private record Clock(int phase, SyncedCastTimeline time) {}

    public record Jet(Vec3 origin, Vec3 end) {}
    private record Jets(long frame, float partial, Jet left, Jet right) {}

    /**
     * Weak keys let entries go once an entity is unreachable, and tick() also prunes removed
     * entities explicitly.
     */
    private static final Map<JogoEntity, Jets> JETS = new WeakHashMap<>();
    private ClientJogo() {}

    @SubscribeEvent
    public static void frame(RenderFrameEvent.Pre event) { frame++; }

    private static final Map<JogoEntity, Clock> CLOCKS = new WeakHashMap<>();

    /**
     * Creates the clock lazily, seeded with entity.age(), and creates it again whenever the phase
     * differs. It then samples the timeline at the partial tick.
     */
    public static float age(JogoEntity entity, float partial) {
        Clock clock = CLOCKS.get(entity);
        if (clock == null || clock.phase != entity.phase()) {
            clock = new Clock(entity.phase(), new SyncedCastTimeline(entity.age()));
            CLOCKS.put(entity, clock);
        }
        return clock.time.sample(partial);
    }

    /**
     * In phase 1 the scale is 1.28. Otherwise it is 1.28*(.08+.92*ease(age/96)), so an eased value
     * of .5 gives 1.28*.54 = 0.6912.
     */
    public static float meteorScale(JogoEntity entity, float age) {
        return 1.28F * (entity.phase() == 1 ? 1F : .08F + .92F * CombatMovement.ease(age / 96F));
    }

    /**
     * Keyed by the owner's entity id, not by the Jogo entity.
     */
    private static final Map<Integer, State> STATES = new HashMap<>();
    /**
     * Compared only by identity, to notice that the client level has changed.
     */
    private static Object world;
    /**
     * Mirrors the last flame input sent, so the server sees only changes.
     */
    private static boolean holding;

    /**
     * Sends 1 on press and 2 on release, and only when the value changes. Repeated calls with the
     * same value send nothing.
     */
    public static void flameInput(boolean active) {
        if (active != holding) {
            holding = active;
            ClientPacketDistributor.sendToServer(new JogoActionPayload(active ? 1 : 2));
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // A level change resets holding without sending a release, since the old level's state is
        // being discarded.
        if (world != minecraft.level) {
            STATES.clear();
            CLOCKS.clear();
            JETS.clear();
            holding = false;
            world = minecraft.level;
        }
        if (minecraft.level == null) {
            return;
        }
        // Releases the flame input when Jogo progression is off, a screen is open, or the local
        // player is stunned, knocked out or bisected.
        if (holding && (!ClientProgression.jogo() || minecraft.gui.screen() != null
                || ClientDomain.stunned() || ClientKnockout.localActive() || ClientBisect.localActive())) {
            flameInput(false);
        }
        CLOCKS.keySet().removeIf(jogo -> jogo.isRemoved() || jogo.level() != minecraft.level);
        JETS.keySet().removeIf(jogo -> jogo.isRemoved() || jogo.level() != minecraft.level);
        // Advance each rendered entity's cast clock once per client tick.
        for (Entity en : minecraft.level.entitiesForRendering()) {
            if (en instanceof JogoEntity jogo) {
                // Calling age() first makes sure a clock exists for the current phase, so the get
                // on the next line cannot return null.
                age(jogo, 0F);
                CLOCKS.get(jogo).time.tick(jogo.age());
            }
        }
        // Keeps one phase-0 entity per owner: kind 1 or 2, or kind 0 younger than 7 ticks. A kind
        // 0 entity never replaces an entry that is already there, while kind 1 or 2 overwrite it.
        HashMap<Integer, JogoEntity> live = new HashMap<>();
        for (Entity en : minecraft.level.entitiesForRendering()) {
            if (en instanceof JogoEntity jogo && jogo.phase() == 0
                    && (jogo.kind() == 1 || jogo.kind() == 2
                    || (jogo.kind() == 0 && jogo.age() < 7))
                    && (!live.containsKey(jogo.ownerId()) || jogo.kind() != 0)) {
                live.put(jogo.ownerId(), jogo);
            }
        }
        // Takes the union of existing and live owners, so states whose entity has gone keep fading
        // out.
        HashSet<Integer> ids = new HashSet<>(STATES.keySet());
        ids.addAll(live.keySet());
        for (int id : ids) {
            State old = STATES.get(id);
            JogoEntity jogo = live.get(id);
            // Blend rises .16 per tick while live and falls .12 while absent. From 0 it reaches 1
            // on the 7th tick, and from 1 it is removed after 9 ticks (1-.12*9 is below 0).
            float blend = (old == null ? 0F : old.blend) + (jogo == null ? -.12F : .16F);
            blend = Math.clamp(blend, 0F, 1F);
            if (blend <= 0F) {
                STATES.remove(id);
                continue;
            }
            // An absent owner keeps its last kind and ages by one per tick while fading.
            STATES.put(id, new State(jogo == null ? old.kind : jogo.kind(), old == null ? 0F : old.blend,
                    blend, jogo == null ? old.age + 1F : jogo.age()));
        }
    }

    /**
     * An active Iron Mountain domain owned by the entity overrides the tick state with kind 4. Its
     * blend comes from ClientDomain.hand and is used as both previous and current, so it is not
     * lerped again.
     */
    private static State state(Entity entity, float partial) {
        UnlimitedVoidEntity domain = UnlimitedVoidEntity.CLIENT_BY_OWNER.get(entity.getId());
        if (domain != null && domain.ironMountain() && !domain.isRemoved()) {
            float sign = ClientDomain.hand(entity, partial);
            if (sign > .001F) return new State(4, sign, sign, domain.age() + partial);
        }
        return STATES.get(entity.getId());
    }

    /**
     * Does nothing when there is no state or the avatar is invisible.
     */
    public static void prepare(Entity entity, AvatarRenderState render, float partial) {
        State cast = state(entity, partial);
        if (cast == null || render.isInvisible) {
            return;
        }
        float t = CombatMovement.ease(Mth.lerp(partial, cast.previous, cast.blend));
        render.setRenderData(CAST, new float[] {t, cast.kind, cast.age + partial});
        // Both arms get the custom pose, and attackTime is zeroed so a swing does not move the
        // arms.
        render.leftArmPose = render.rightArmPose = POSE.getValue();
        render.attackTime = 0F;
        // Arms count as bent when there is no chest item or its sleeve style is positive. The bend
        // is 1.16*t for kind 4 and .24*t otherwise.
        boolean bent = render.chestEquipment.isEmpty()
                || ClothingSleeves.style(render.chestEquipment) > 0;
        render.setRenderData(CastAnimations.BENT_ARMS, bent);
        render.setRenderData(CastAnimations.BEND_RIGHT,
                (cast.kind == 4 ? 1.16F : .24F) * t);
        render.setRenderData(CastAnimations.BEND_LEFT,
                (cast.kind == 4 ? 1.16F : .24F) * t);
    }

    /**
     * Lerps each arm from its current rotation toward a target chosen by kind. Kind 4 uses xRot
     * -1.24, kind 2 uses -2.65, and the rest use -1.4 plus the head pitch converted from degrees.
     * side mirrors the y and z targets for the left arm.
     */
    private static void pose(HumanoidModel<?> model, HumanoidRenderState s, HumanoidArm arm) {
        float[] anim = s.getRenderData(CAST);
        if (anim == null) return;
        ModelPart part = arm == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
        float side = arm == HumanoidArm.RIGHT ? 1F : -1F;
        float t = anim[0]; boolean meteor = anim[1] == 2F;
        boolean domain = anim[1] == 4F;
        part.xRot = Mth.lerp(t, part.xRot, domain ? -1.24F
                : meteor ? -2.65F : -1.4F + s.xRot * (float) (Math.PI / 180.0));
        part.yRot = Mth.lerp(t, part.yRot, side * (domain ? -.67F : meteor ? .12F : -.1F));
        part.zRot = Mth.lerp(t, part.zRot, side * (domain ? -.15F : meteor ? .3F : .12F));
        // For bent arms the model's arm part is hidden.
        if (Boolean.TRUE.equals(s.getRenderData(CastAnimations.BENT_ARMS))) {
            part.visible = false;
        }
    }

    /** Cached per frame and partial tick; once the phase is 3 the last traced jets are kept. */
    public static Jet jet(JogoEntity entity, int side, float partial) {
        // Reuses the cached pair for the same frame and partial tick, or for any call once the
        // phase is 3.
        Jets cached = JETS.get(entity);
        if (cached != null && (entity.phase() == 3
                || cached.frame == frame && cached.partial == partial)) {
            return side < 0 ? cached.left : cached.right;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Defaults to the entity's own position and look. A living owner supplies its eye and view
        // instead, and the local first-person owner uses the camera so the jets line up with the
        // screen.
        Entity owner = entity.level().getEntity(entity.ownerId());
        Vec3 eye = entity.getPosition(partial);
        Vec3 direction = entity.look();
        if (owner instanceof LivingEntity living) {
            eye = living.getEyePosition(partial);
            direction = living.getViewVector(partial);
            if (owner == minecraft.player
                    && minecraft.getCameraEntity() == owner
                    && minecraft.options.getCameraType().isFirstPerson()) {
                eye = minecraft.gameRenderer.mainCamera().position();
                direction = new Vec3(minecraft.gameRenderer.mainCamera().forwardVector());
            }
        }
        direction = direction.normalize();
        // This is a horizontal vector perpendicular to the view, so a direction of (0,0,1) gives
        // (-1,0,0).
        Vec3 right = new Vec3(-direction.z, 0.0, direction.x).normalize();
        Jet left = traceJet(entity, owner, eye, direction, right, -1);
        Jet rightJet = traceJet(entity, owner, eye, direction, right, 1);
        JETS.put(entity, new Jets(frame, partial, left, rightJet));
        return side < 0 ? left : rightJet;
    }

    private static Jet traceJet(JogoEntity entity, Entity owner, Vec3 eye, Vec3 direction,
            Vec3 right, int side) {
        // Start below and to the side of the eye, slightly forward, then trace up to 16 blocks ahead.
        Vec3 from = eye.add(0.0, -.34, 0.0).add(right.scale(side * .30)).add(direction.scale(.55));
        // Clips from the eye to the start point first. If a block lies between them, the jet ends
        // at that hit.
        BlockHitResult block = entity.level().clip(new ClipContext(eye, from, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner == null ? entity : owner));
        Vec3 to;
        if (block.getType() != HitResult.Type.MISS) {
            to = block.getLocation();
        } else {
            // When nothing blocks the start, traces 16 blocks along the view direction.
            to = entity.level().clip(new ClipContext(from, from.add(direction.scale(16)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                    owner == null ? entity : owner)).getLocation();
        }
        // Keep the end point inside domain barriers.
        to = entity.position().add(DomainBarriers.clip(entity, to.subtract(entity.position())));
        return new Jet(from, to);
    }
    /**
     * Goes through jet(), so the origin shares the per-frame cache.
     */
    public static Vec3 origin(JogoEntity entity, int side, float partial) { return jet(entity, side, partial).origin(); }

    /**
     * Returns false when vanilla hands should render. Otherwise it cancels both hand events and
     * draws the two arms only during the main-hand event, so they are drawn once per frame.
     */
    public static boolean hand(RenderHandEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.player.isInvisible()) return false;
        State cast = state(minecraft.player, event.getPartialTick());
        if (cast == null) return false;
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND) return true;
        boolean slim = FirstPersonArms.slim(minecraft.player);
        float t = CombatMovement.ease(Mth.lerp(event.getPartialTick(), cast.previous, cast.blend));
        // Each arm mixes a rest frame with a reach frame by the eased blend t. Kind 4, kind 2 and
        // all other kinds each use their own reach values.
        for (HumanoidArm arm : HumanoidArm.values()) {
            FirstPersonArms.Frame rest = FirstPersonArms.rest(arm, slim, event.getEquipProgress(), 0F,
                    arm != minecraft.player.getMainArm());
            FirstPersonArms.Frame reach = FirstPersonArms.reach(arm, cast.kind == 4
                    ? new float[] { .40F, -.48F, -.20F, .045F, -.23F, -.50F, 1.16F, 0F, 0F }
                    : cast.kind == 2
                    ? new float[] {.42F, -.40F, -.20F, .42F, .68F, -.42F, .70F, 0F, 0F}
                    : new float[] {.40F, -.48F, -.20F, .30F, -.34F, -.80F, .50F, 0F, 0F});
            FirstPersonArms.draw(minecraft.player, event.getPoseStack(), event.getSubmitNodeCollector(),
                    event.getPackedLight(), arm, FirstPersonArms.mix(rest, reach, t));
        }
        return true;
    }

    // Hides the vanilla fire overlay for the local player while Jogo is active.
    @SubscribeEvent
    public static void fireOverlay(RenderBlockScreenEffectEvent event) {
        // Cancels only the fire overlay, and only for the local player while
        // ClientProgression.jogo() is true.
        if (event.getOverlayType() == RenderBlockScreenEffectEvent.OverlayType.FIRE
                && event.getPlayer() == Minecraft.getInstance().player
                && ClientProgression.jogo()) event.setCanceled(true);
    }
}
