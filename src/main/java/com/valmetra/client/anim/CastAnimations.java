/*
 * Poses the player model's arms and body for casting abilities in third person and draws the
 * first-person hands and their effects. A render-state modifier (applyToState) reads every
 * ability's weight once per frame and picks one gesture by priority. It stores that gesture's
 * numbers under ContextKeys and sets both arm poses to custom ArmPose constants, whose
 * transformers (the pose* methods) read those keys back while the model is posed. Eased weights
 * are kept per entity id in static maps stamped with Util.getMillis, and reset clears them.
 * onRenderHand applies a similar priority in first person: it cancels the vanilla hand passes it
 * replaces, draws both arms during the main-hand pass, then draws held orbs, auras and the Hollow
 * Purple cast on top.
 */
package com.valmetra.client.anim;

import com.valmetra.ValmeTra;
import com.valmetra.client.ClientArmInjury;
import com.valmetra.client.ClientBisect;
import com.valmetra.client.ClientBlackFlash;
import com.valmetra.client.ClientBloodBeam;
import com.valmetra.client.ClientBoogieWoogie;
import com.valmetra.client.ClientCombat;
import com.valmetra.client.ClientCombatBlock;
import com.valmetra.client.ClientDomain;
import com.valmetra.client.ClientFists;
import com.valmetra.client.ClientFuga;
import com.valmetra.client.ClientJogo;
import com.valmetra.client.ClientPunchImpact;
import com.valmetra.client.ClientRct;
import com.valmetra.client.ClientSlashStorm;
import com.valmetra.client.ClientSukunaForm;
import com.valmetra.client.ClientTojiDash;
import com.valmetra.client.ClientTojiLeap;
import com.valmetra.client.ModKeyBindings;
import com.valmetra.client.PhotonAnchors;
import com.valmetra.client.render.BlackFlashVisuals;
import com.valmetra.client.render.BloodBeamVisuals;
import com.valmetra.client.render.BlueOrbVisuals;
import com.valmetra.client.render.BlueSphereLayer;
import com.valmetra.client.render.BlueVisuals;
import com.valmetra.client.render.BodyEnergyParticles;
import com.valmetra.client.render.ClothingSleeves;
import com.valmetra.client.render.FugaVisuals;
import com.valmetra.client.render.GojoLayers;
import com.valmetra.client.render.GojoShaders;
import com.valmetra.client.render.OrbGeometry;
import com.valmetra.client.render.OrbMath;
import com.valmetra.client.render.PurpleCast;
import com.valmetra.client.render.PurpleView;
import com.valmetra.client.render.PurpleVisuals;
import com.valmetra.client.render.RedVisuals;
import com.valmetra.client.render.SukunaExtraArms;
import com.valmetra.config.ClientConfig;
import com.valmetra.entity.AmplifiedBlueEntity;
import com.valmetra.entity.BloodBeamEntity;
import com.valmetra.entity.BlueEntity;
import com.valmetra.entity.FugaEntity;
import com.valmetra.entity.PurpleEntity;
import com.valmetra.entity.RedEntity;
import com.valmetra.visual.EffectTiming;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.asm.enumextension.EnumProxy;
import net.neoforged.neoforge.client.IArmPoseTransformer;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class CastAnimations {
    /**
     * Each EnumProxy adds an ArmPose constant whose IArmPoseTransformer is one of the pose*
     * methods below. applyToState assigns these constants to state.rightArmPose and leftArmPose,
     * and the transformer then runs for each arm that carries one, reading its numbers from the
     * render state.
     */
    public static final EnumProxy<HumanoidModel.ArmPose> BLUE_CAST_POSE = new EnumProxy<>(HumanoidModel.ArmPose.class,
            false, false, (IArmPoseTransformer) CastAnimations::poseNormal);
    public static final EnumProxy<HumanoidModel.ArmPose> AMPLIFIED_CAST_POSE = new EnumProxy<>(HumanoidModel.ArmPose.class,
            false, false, (IArmPoseTransformer) CastAnimations::poseAmplified);
    public static final EnumProxy<HumanoidModel.ArmPose> RED_CAST_POSE = new EnumProxy<>(HumanoidModel.ArmPose.class,
            false, false, (IArmPoseTransformer) CastAnimations::poseRed);
    public static final EnumProxy<HumanoidModel.ArmPose> RCT_POSE = new EnumProxy<>(HumanoidModel.ArmPose.class,
            false, false, (IArmPoseTransformer) CastAnimations::poseRct);
    public static final EnumProxy<HumanoidModel.ArmPose> COMBAT_POSE = new EnumProxy<>(HumanoidModel.ArmPose.class,
            false, false, (IArmPoseTransformer) CastAnimations::poseCombat);
    public static final EnumProxy<HumanoidModel.ArmPose> PURPLE_POSE = new EnumProxy<>(HumanoidModel.ArmPose.class,
            false, false, (IArmPoseTransformer) CastAnimations::posePurple);
    public static final EnumProxy<HumanoidModel.ArmPose> DOMAIN_POSE = new EnumProxy<>(HumanoidModel.ArmPose.class,
            false, false, (IArmPoseTransformer) CastAnimations::poseDomain);
    public static final EnumProxy<HumanoidModel.ArmPose> SLASH_POSE = new EnumProxy<>(HumanoidModel.ArmPose.class,
            false, false, (IArmPoseTransformer) CastAnimations::poseSlash);
    public static final EnumProxy<HumanoidModel.ArmPose> BISECT_POSE = new EnumProxy<>(HumanoidModel.ArmPose.class,
            false, false, (IArmPoseTransformer) CastAnimations::poseBisect);
    /**
     * Array from SlashAnimations.pose, read by poseSlash: [0] main-arm weight, [1] swing progress
     * used by every lerp, [2] above 0.5 makes the main arm cut vertically, [3] off-arm weight.
     */
    private static final ContextKey<float[]> SLASH = new ContextKey<>(ValmeTra.id("slash_pose"));
    /**
     * Weight from ClientDomain.hand. poseDomain uses it both to blend the arm and to scale the
     * body lean and the shoulder shift.
     */
    private static final ContextKey<Float> DOMAIN_BLEND = new ContextKey<>(ValmeTra.id("domain_cast_blend"));
    /**
     * The three sign flags are written together in the domain branch. poseDomain tests garden,
     * then soul, then shrine, so when several are true the garden pose is used.
     */
    private static final ContextKey<Boolean> GARDEN_SIGN =
            new ContextKey<>(ValmeTra.id("shadow_garden_cast_sign"));
    private static final ContextKey<Boolean> SOUL_SIGN =
            new ContextKey<>(ValmeTra.id("soul_cast_sign"));
    private static final ContextKey<Boolean> SHRINE_SIGN =
            new ContextKey<>(ValmeTra.id("shrine_cast_sign"));
    /**
     * Array from ClientFuga.pose: [0] weight, [1] string draw. applyToState writes it every frame,
     * zeroed when the lower arms take the bow, and posePurple checks it before the blood and
     * Purple arrays.
     */
    private static final ContextKey<float[]> FUGA = new ContextKey<>(ValmeTra.id("fuga_bow_pose"));

    /**
     * The blend keys below each carry one ability's eased weight from applyToState to the matching
     * pose method, which reads it with a default of 0.
     */
    private static final ContextKey<Float> NORMAL_BLEND = new ContextKey<>(ValmeTra.id("normal_cast_blend"));
    private static final ContextKey<Float> AMPLIFIED_BLEND = new ContextKey<>(ValmeTra.id("amplified_cast_blend"));
    private static final ContextKey<Float> RED_BLEND = new ContextKey<>(ValmeTra.id("red_cast_blend"));
    /**
     * Snapshot of Red's charge, thrust and recoil for poseRed. When the key is missing, poseRed
     * leaves the arm untouched.
     */
    private static final ContextKey<RedMotion> RED_MOTION = new ContextKey<>(ValmeTra.id("red_cast_motion"));
    private static final ContextKey<Float> RCT_BLEND = new ContextKey<>(ValmeTra.id("rct_blend"));
    // 0..1 combat stance weight: drives the procedural guard pose and body lean.
    static final ContextKey<Float> COMBAT_BLEND = new ContextKey<>(ValmeTra.id("combat_blend"));
    // Block ramp, guard recoil and both arms' strike progress.
    static final ContextKey<Float> BLOCK_BLEND = new ContextKey<>(ValmeTra.id("block_blend"));
    /**
     * Recoil of a blocked hit from ClientCombatBlock.recoil. It is passed to every
     * CombatStance.thirdPerson call so the guard can react.
     */
    private static final ContextKey<Float> BLOCK_RECOIL =
            new ContextKey<>(ValmeTra.id("block_recoil"));
    /**
     * Punch phases per arm from CombatStance.punch. -1 is the no-punch value, used both when the
     * stance is off and as the read default in poseCombat.
     */
    static final ContextKey<Float> PUNCH_RIGHT = new ContextKey<>(ValmeTra.id("punch_right"));
    static final ContextKey<Float> PUNCH_LEFT = new ContextKey<>(ValmeTra.id("punch_left"));
    // blend, left arm, right arm, merge, fire, cast age, 200 variant
    private static final ContextKey<float[]> PURPLE = new ContextKey<>(ValmeTra.id("purple_pose"));
    // Blood beam in the same layout: blend, left arm, right arm, compression, fire, age
    private static final ContextKey<float[]> BLOOD = new ContextKey<>(ValmeTra.id("blood_pose"));
    // Bent-arm rendering flag and the elbow bend of each arm
    public static final ContextKey<Boolean> BENT_ARMS = new ContextKey<>(ValmeTra.id("bent_arms"));
    /**
     * Elbow bend per arm. Written when BENT_ARMS is set, and overwritten later in applyToState by
     * the quick-step pose.
     */
    public static final ContextKey<Float> BEND_RIGHT = new ContextKey<>(ValmeTra.id("bend_right"));
    public static final ContextKey<Float> BEND_LEFT = new ContextKey<>(ValmeTra.id("bend_left"));
    /**
     * The arm poses as they were before applyToState replaced them. applyVanillaPose uses them to
     * keep the item-holding arm tilt under a custom pose.
     */
    private static final ContextKey<HumanoidModel.ArmPose> ORIGINAL_RIGHT = new ContextKey<>(ValmeTra.id("original_right_pose"));
    private static final ContextKey<HumanoidModel.ArmPose> ORIGINAL_LEFT = new ContextKey<>(ValmeTra.id("original_left_pose"));

    /**
     * Length of the Blue cast gesture in entity ticks. normalBlend returns 0 from this age on.
     */
    private static final float NORMAL_TICKS = 20.0F;
    /**
     * Ticks after Red is thrown during which redBlend stays active, so the arm finishes its throw
     * before easing out.
     */
    private static final int RED_FOLLOW_THROUGH = 7;
    /**
     * Default elbow bend for a cast arm. poseNormal also uses it to scale the body twist.
     */
    private static final float CAST_BEND = 0.14F;
    /**
     * Threshold below which a weight counts as off. Nearly every branch in this class compares
     * against it.
     */
    private static final float EPS = 0.001F;
    /**
     * Each map holds, per entity id, {eased value, last update time in ms} for one smoothed blend.
     * An entry is added the first time an id is seen and stays until reset, or until
     * COMBAT_STATE's entry is removed in renderHand.
     */
    private static final Map<Integer, double[]> AMPLIFIED_STATE = new HashMap<>();
    private static final Map<Integer, double[]> RED_STATE = new HashMap<>();
    private static final Map<Integer, double[]> RCT_STATE = new HashMap<>();
    private static final Map<Integer, double[]> COMBAT_STATE = new HashMap<>();
    private static final Map<Integer, double[]> BLOCK_STATE = new HashMap<>();
    private static final Map<Integer, double[]> PURPLE_STATE = new HashMap<>();

    private CastAnimations() {
    }

    /**
     * Clears every per-entity animation map, the client owner-to-entity lookups of Blue, Red and
     * Purple, the blood beam state and the punch tracker, so no pose or cast survives into the
     * next session.
     */
    public static void reset() {
        AMPLIFIED_STATE.clear();
        RED_STATE.clear();
        RCT_STATE.clear();
        COMBAT_STATE.clear();
        BLOCK_STATE.clear();
        PURPLE_STATE.clear();
        BlueEntity.CLIENT_NORMAL_BY_OWNER.clear();
        BlueEntity.CLIENT_AMPLIFIED_BY_OWNER.clear();
        RedEntity.CLIENT_BY_OWNER.clear();
        PurpleEntity.CLIENT_BY_OWNER.clear();
        ClientBloodBeam.reset();
        PunchTracker.reset();
    }

    /**
     * Not eased over time. The weight is a pure function of the Blue entity's age: it rises over
     * ticks 0 to 4 and falls over ticks 13 to 20. Example: at age 2, smoothstep(0,4,2) is 0.5. At
     * age 16, smoothstep(13,20,16) is about 0.394, giving 0.606.
     */
    public static float normalBlend(Entity player, float partialTick) {
        BlueEntity blue = BlueEntity.CLIENT_NORMAL_BY_OWNER.get(player.getId());
        // A removed Blue, or one in a different level from its owner, is treated as absent.
        if (blue == null || blue.isRemoved() || blue.level() != player.level()) {
            return 0.0F;
        }
        // partialTick makes the age continuous between ticks, so the ramp moves smoothly from
        // frame to frame.
        float age = blue.tickCount + partialTick;
        if (age >= NORMAL_TICKS) {
            return 0.0F;
        }
        return smoothstep(0.0F, 4.0F, age) * (1.0F - smoothstep(13.0F, NORMAL_TICKS, age));
    }

    /**
     * Eases toward 1 while the amplified Blue is held, at rate 12 per second going up and 8 going
     * down.
     */
    public static float amplifiedBlend(Entity player) {
        return smoothed(AMPLIFIED_STATE, player, isHoldingAmplified(player), 12.0, 8.0);
    }

    /**
     * Stays active while Red is held and for RED_FOLLOW_THROUGH ticks after the throw.
     */
    public static float redBlend(Entity player) {
        return smoothed(RED_STATE, player, heldRed(player) != null || recentlyThrownRed(player), 11.0, 7.0);
    }

    /**
     * Follows ClientRct.isActive, rising at rate 9 and falling at rate 7.
     */
    public static float rctBlend(Entity player) {
        return smoothed(RCT_STATE, player, ClientRct.isActive(player), 9.0, 7.0);
    }

    /**
     * Follows ClientCombat.inStance, rising at rate 10 and falling at rate 9.
     */
    public static float combatBlend(Entity player) {
        return smoothed(COMBAT_STATE, player, ClientCombat.inStance(player), 10.0, 9.0);
    }

    /**
     * Follows ClientCombatBlock.active. It rises at rate 16, the fastest of the blends, so the
     * guard snaps up quickly.
     */
    public static float blockBlend(Entity player) {
        return smoothed(BLOCK_STATE, player, ClientCombatBlock.active(player), 16.0, 10.0);
    }

    /**
     * Returns the owner's Purple, or null if it is removed or in another level.
     */
    public static PurpleEntity purpleOf(Entity player) {
        PurpleEntity purple = PurpleEntity.CLIENT_BY_OWNER.get(player.getId());
        return purple == null || purple.isRemoved() || purple.level() != player.level() ? null : purple;
    }

    /**
     * Builds the seven-value Purple pose array used by applyToState, renderHand and purpleFrame.
     */
    public static float[] purplePose(Entity player, float partialTick) {
        PurpleEntity purple = purpleOf(player);
        float fire = 0.0F;
        boolean active = false;
        // With no cast running, castAgeF stays at PurpleEntity.CAST_TICKS, so the arm and merge
        // values are the ones PurpleCast gives for that age.
        float castAgeF = PurpleEntity.CAST_TICKS;
        if (purple != null) {
            if (purple.isCasting()) {
                active = true;
                castAgeF = purple.castAge(partialTick);
            } else {
                float since = purple.sinceFired(partialTick);
                // After firing, the pose stays active for ticks 0 up to, but not including, 9
                // since the shot, and fire carries the recoil curve.
                active = since >= 0 && since < 9;
                fire = EffectTiming.recoil(since);
            }
        }
        // Eases in at rate 10 and out at rate 5, so the arms hold a little after the pose ends.
        float blend = smoothed(PURPLE_STATE, player, active, 10.0, 5.0);
        float merge = PurpleCast.merge(castAgeF);
        // Each arm weight is at least the merge value, so both arms stay raised once the halves
        // start merging.
        return new float[]{blend,
                Math.max(PurpleCast.armBlend(castAgeF, true), merge),
                Math.max(PurpleCast.armBlend(castAgeF, false), merge),
                merge,
                fire,
                castAgeF,
                purple != null && purple.variant() == 2 ? 1.0F : 0.0F};
    }

    /**
     * Eases one stored value toward 1 or 0 using real time, then shapes it with a smoothstep. The
     * entry's first timestamp is the creation time, so the first call moves it by about nothing.
     * Example: from 0 with up = 10 and a 50 ms frame, the value becomes 1 - exp(-0.5) ≈ 0.393, and
     * the returned value is 0.393² × (3 - 0.787) ≈ 0.343.
     */
    private static float smoothed(Map<Integer, double[]> map, Entity player, boolean active,
                                  double up, double down) {
        double target = active ? 1.0 : 0.0;
        double[] state = map.computeIfAbsent(player.getId(), id -> new double[]{0.0, (double) Util.getMillis()});
        long now = Util.getMillis();
        // Elapsed time is clamped to 0 to 0.25 s. After a long gap the value moves at most 0.25 s
        // worth, and a backwards clock adds nothing.
        double dt = Math.min(0.25, Math.max(0.0, (now - state[1]) / 1000.0));
        state[1] = now;
        // Frame-rate independent exponential approach. The rate is `up` while rising and `down`
        // while falling.
        state[0] += (target - state[0]) * (1.0 - Math.exp(-dt * (target > state[0] ? up : down)));
        // Snaps tiny leftovers to exactly 0 so callers' EPS checks switch the pose off cleanly.
        if (target == 0.0 && state[0] < 0.002) {
            state[0] = 0.0;
        }
        // The stored value stays linear; only the returned weight gets the smoothstep shape.
        float t = (float) state[0];
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * True while the amplified Blue is still in hand, that is, not anchored, collapsing, removed
     * or in another level.
     */
    private static boolean isHoldingAmplified(Entity player) {
        BlueEntity blue = BlueEntity.CLIENT_AMPLIFIED_BY_OWNER.get(player.getId());
        if (!(blue instanceof AmplifiedBlueEntity amplified) || amplified.isRemoved()
                || amplified.level() != player.level()
                || amplified.isAnchored() || amplified.isCollapsing()) {
            return false;
        }
        // The local player's key state is known only on this client, so it is checked only for
        // that player.
        LocalPlayer local = Minecraft.getInstance().player;
        // Other players rely on the entity alone; the local player must also
        // still hold the key.
        return player != local || ModKeyBindings.isHoldingAmplified();
    }

    /**
     * Red counts as held only while the entity is live, in the owner's level and reports isHeld.
     */
    public static RedEntity heldRed(Entity player) {
        RedEntity red = RedEntity.CLIENT_BY_OWNER.get(player.getId());
        return red == null || red.isRemoved() || red.level() != player.level() || !red.isHeld() ? null : red;
    }

    /**
     * Active for sinceFired values 0 to 6. A negative value, a held orb or a level mismatch gives
     * false.
     */
    private static boolean recentlyThrownRed(Entity player) {
        RedEntity red = RedEntity.CLIENT_BY_OWNER.get(player.getId());
        if (red == null || red.level() != player.level() || red.isHeld()) {
            return false;
        }
        int since = red.ticksSinceFired();
        return since >= 0 && since < RED_FOLLOW_THROUGH;
    }

    /**
     * Registers one modifier for avatar entities. It fills each render state through applyToState
     * before the model is posed.
     */
    @SubscribeEvent
    public static void onRegisterRenderStateModifiers(RegisterRenderStateModifiersEvent event) {
        // The anonymous class supplies the generic accept signature that the event requires and
        // forwards to applyToState.
        event.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
            @Override
            public <T extends Avatar & ClientAvatarEntity> void accept(T entity, AvatarRenderState state) {
                applyToState(entity, state);
            }
        });
    }

    /**
     * Chooses at most one main gesture per frame and records everything the pose transformers will
     * need in the render state.
     */
    private static void applyToState(Entity entity, AvatarRenderState state) {
        // Bisection owns the whole rig; nothing from the cast stack applies.
        if (ClientBisect.applyState(entity, state, BISECT_POSE.getValue())) {
            return;
        }
        // Stores the entity id in the state so ClientPunchImpact can find the entity later in
        // rendering.
        state.setRenderData(ClientPunchImpact.ENTITY_ID, entity.getId());
        float partialTick = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(true);
        // Every eased blend is read each frame, even when a higher-priority gesture hides it,
        // because smoothed only advances its clock when called. Skipping calls would make the
        // blend jump later.
        float amplified = amplifiedBlend(entity);
        float red = redBlend(entity);
        float normal = normalBlend(entity, partialTick);
        float rct = rctBlend(entity);
        float combat = combatBlend(entity);
        float block = blockBlend(entity);
        float blockRecoil = ClientCombatBlock.recoil(entity, partialTick);
        float form = ClientSukunaForm.blend(entity.getUUID(), partialTick);
        // Always published so later pose stages read this tick's values.
        state.setRenderData(BLOCK_BLEND, block);
        // Published before the branches so poseCombat and applyOriginalPose read this frame's
        // block values whichever branch runs.
        state.setRenderData(BLOCK_RECOIL, blockRecoil);
        // Priority: domain, Fuga, slash, blood beam, Purple, amplified Blue,
        // then Red or Blue together with RCT.
        float[] purple = purplePose(entity, partialTick);
        // The remaining gesture sources are also read up front so the Sukuna branch can hand them
        // to the lower arms before the main arms are chosen.
        BloodBeamMotion.Pose blood = ClientBloodBeam.pose(entity, partialTick);
        float domain = ClientDomain.hand(entity, partialTick);
        float[] slash = SlashAnimations.pose(entity, partialTick);
        float[] fuga = ClientFuga.pose(entity, partialTick);
        // With Sukuna's form up, the lower arms take over the cast gesture and
        // the main arms are freed from it.
        state.setRenderData(SukunaExtraArms.CAST, null);
        // Cleared first, so the extra arms carry a cast only when lowerCast finds one this frame.
        if (form > EPS) {
            float storm = ClientSlashStorm.channelPose(entity, partialTick);
            // lowerCast takes the first active gesture among domain, Fuga, slash, storm and RCT.
            SukunaExtraArms.Cast lower = lowerCast(domain, fuga, slash, storm, rct, entity.tickCount + partialTick);
            if (lower != null) {
                state.setRenderData(SukunaExtraArms.CAST, lower);
                // Zeroing these sources makes every later branch skip them, so the main arms fall
                // through to Blood, Purple, Blue, Red or the combat guard.
                rct = 0.0F;
                domain = 0.0F;
                slash = new float[4];
                fuga = new float[3];
            }
        }
        // Written every frame, even when zeroed, so posePurple does not read a bow array left from
        // an earlier frame.
        state.setRenderData(FUGA, fuga);
        // Any main arm other than LEFT is treated as right.
        boolean mainRight = state.mainArm != HumanoidArm.LEFT;
        // Saved before any branch replaces the arm poses.
        state.setRenderData(ORIGINAL_RIGHT, state.rightArmPose);
        state.setRenderData(ORIGINAL_LEFT, state.leftArmPose);
        boolean bent = false;
        // -1 means no punch. The bent-arm blend at the end reads these even when the stance is
        // off.
        float punchRight = -1.0F;
        float punchLeft = -1.0F;
        // The combat stance owns both arms and drives each from its punch phase.
        if (combat > EPS && entity instanceof LivingEntity strike) {
            // Punch phases are sampled once per frame for each arm and shared by both pose
            // transformers through the state.
            punchRight = CombatStance.punch(strike, HumanoidArm.RIGHT, partialTick);
            punchLeft = CombatStance.punch(strike, HumanoidArm.LEFT, partialTick);
            state.setRenderData(COMBAT_BLEND, combat);
            state.setRenderData(PUNCH_RIGHT, punchRight);
            state.setRenderData(PUNCH_LEFT, punchLeft);
            // Punch phases replace the vanilla swing.
            state.attackTime = 0.0F;
            // Both arms take the combat pose. A cast branch below may replace one or both, and
            // poseCombat moves the body only when both still hold it.
            state.rightArmPose = COMBAT_POSE.getValue();
            state.leftArmPose = COMBAT_POSE.getValue();
            // Arms are drawn bent only with a bare chest or a sleeve style above 0, and only when
            // the player is visible. hideIfBent then hides the model's own arm parts.
            bent = (state.chestEquipment.isEmpty() || ClothingSleeves.style(state.chestEquipment) > 0) && !state.isInvisible;
        }
        // castRight and castLeft are how far each arm's elbow bend moves from the guard bend
        // toward the cast bend in the final bent-arm blend.
        float castRight = 0.0F;
        float castLeft = 0.0F;
        float bendRight = CAST_BEND;
        float bendLeft = CAST_BEND;
        // Domain comes first and takes both arm poses, replacing the combat pose.
        if (domain > EPS) {
            state.setRenderData(DOMAIN_BLEND, domain);
            boolean soul = ClientDomain.soulCast(entity);
            state.setRenderData(SOUL_SIGN, soul);
            boolean garden = ClientDomain.gardenCast(entity);
            state.setRenderData(GARDEN_SIGN, garden);
            // Soul and garden signs count as shrine-style, so all three are two-handed.
            boolean shrine = ClientDomain.shrineCast(entity) || soul || garden;
            state.setRenderData(SHRINE_SIGN, shrine);
            state.rightArmPose = DOMAIN_POSE.getValue();
            state.leftArmPose = DOMAIN_POSE.getValue();
            state.attackTime = 0.0F;
            bent = (state.chestEquipment.isEmpty() || ClothingSleeves.style(state.chestEquipment) > 0) && !state.isInvisible;
            // Two-handed signs bend both elbows: 1.14 for the garden sign, otherwise 1.30.
            if (shrine) {
                castLeft = domain;
                castRight = domain;
                bendLeft = bendRight = garden ? 1.14F : 1.30F;
            } else if (mainRight) {
                castRight = domain;
                bendRight = 0.85F;
            } else {
                castLeft = domain;
                bendLeft = 0.85F;
            }
        } else if (fuga[0] > EPS) {
            // Fuga raises both arms as a bow through the Purple pose. posePurple reads FUGA before
            // it looks at blood or Purple.
            state.setRenderData(FUGA, fuga);
            state.rightArmPose = PURPLE_POSE.getValue();
            state.leftArmPose = PURPLE_POSE.getValue();
            state.attackTime = 0.0F;
            castRight = castLeft = fuga[0];
            // The string arm, which is the main arm, bends sharply at 1.75 while the bow arm stays
            // nearly straight at 0.15.
            bendRight = mainRight ? 1.75F : 0.15F;
            bendLeft = mainRight ? 0.15F : 1.75F;
            bent = (state.chestEquipment.isEmpty() || ClothingSleeves.style(state.chestEquipment) > 0)
                    && !state.isInvisible;
        } else if (slash[0] > EPS) {
            // The main arm leads the slash; the off arm joins when slash[3] is set.
            state.setRenderData(SLASH, slash);
            // Slash poses replace the vanilla swing and start both elbows straight.
            state.attackTime = 0.0F;
            bent = (state.chestEquipment.isEmpty() || ClothingSleeves.style(state.chestEquipment) > 0) && !state.isInvisible;
            state.rightArmPose = SLASH_POSE.getValue();
            state.leftArmPose = SLASH_POSE.getValue();
            // An arm that takes no part in the slash keeps bend 0. Its castX stays 0, so it still
            // takes the guard bend at the end.
            bendLeft = 0.0F;
            bendRight = 0.0F;
            if (mainRight) {
                state.rightArmPose = SLASH_POSE.getValue();
                castRight = slash[0];
                // The bend goes from 0.65 at the start of the cut to 0.12 at its end. At slash[1]
                // = 0.5 it is 0.385.
                bendRight = Mth.lerp(slash[1], 0.65F, 0.12F);
            } else {
                state.leftArmPose = SLASH_POSE.getValue();
                castLeft = slash[0];
                bendLeft = Mth.lerp(slash[1], 0.65F, 0.12F);
            }
            // A two-handed slash gives the off arm its own weight, slash[3], and the same bend
            // curve.
            if (slash[3] > EPS) {
                if (mainRight) {
                    castLeft = slash[3];
                    bendLeft = Mth.lerp(slash[1], 0.65F, 0.12F);
                } else {
                    castRight = slash[3];
                    bendRight = Mth.lerp(slash[1], 0.65F, 0.12F);
                }
            }
        } else if (blood.blend() > EPS) {
            // Blood uses Purple's array layout with both arms at full weight. Compression maps to
            // the merge slot as 0.45 + 0.55 × c, so c = 0 still holds the hands partly together at
            // 0.45.
            state.setRenderData(BLOOD, new float[]{blood.blend(), 1.0F, 1.0F,
                    0.45F + 0.55F * blood.compression(), 0.0F, blood.age()});
            state.rightArmPose = PURPLE_POSE.getValue();
            state.leftArmPose = PURPLE_POSE.getValue();
            state.attackTime = 0.0F;
            castRight = castLeft = blood.blend();
        } else if (purple[0] > EPS) {
            // Slot 2 weights the right arm and slot 1 the left, matching the order in purplePose.
            state.setRenderData(PURPLE, purple);
            state.rightArmPose = PURPLE_POSE.getValue();
            state.leftArmPose = PURPLE_POSE.getValue();
            castRight = purple[0] * purple[2];
            castLeft = purple[0] * purple[1];
        } else if (amplified > EPS) {
            // Amplified Blue raises both arms with the same weight.
            state.setRenderData(AMPLIFIED_BLEND, amplified);
            state.rightArmPose = AMPLIFIED_CAST_POSE.getValue();
            state.leftArmPose = AMPLIFIED_CAST_POSE.getValue();
            castRight = amplified;
            castLeft = amplified;
        } else {
            // One-handed casts go on the main arm. Red wins a tie with Blue because the test is
            // red >= normal.
            HumanoidModel.ArmPose mainPose = null;
            float mainCast = 0.0F;
            // Red sets its own elbow bend from its motion and makes the arms bent under the same
            // clothing rule as the other branches.
            if (red > EPS && red >= normal) {
                state.setRenderData(RED_BLEND, red);
                RedMotion motion = redMotion(entity, partialTick);
                state.setRenderData(RED_MOTION, motion);
                if (mainRight) {
                    bendRight = motion.bend();
                } else {
                    bendLeft = motion.bend();
                }
                bent = (state.chestEquipment.isEmpty() || ClothingSleeves.style(state.chestEquipment) > 0) && !state.isInvisible;
                mainPose = RED_CAST_POSE.getValue();
                mainCast = red;
            } else if (normal > EPS) {
                state.setRenderData(NORMAL_BLEND, normal);
                mainPose = BLUE_CAST_POSE.getValue();
                mainCast = normal;
            }
            if (mainPose != null) {
                if (mainRight) {
                    state.rightArmPose = mainPose;
                    castRight = mainCast;
                } else {
                    state.leftArmPose = mainPose;
                    castLeft = mainCast;
                }
            }
            // RCT goes to the off arm, or to whichever arm is still intact.
            if (rct > EPS) {
                // RCT can share the frame with a one-handed Red or Blue cast and replaces
                // whichever arm pose it takes.
                state.setRenderData(RCT_BLEND, rct);
                // The right arm heals if it exists and either the left is missing or the main arm
                // is left. Main right, both intact: the left arm heals. Main right, left missing:
                // the right heals, replacing a Red or Blue pose there. Right missing: the left
                // heals.
                if (!ClientArmInjury.missing(entity, HumanoidArm.RIGHT)
                        && (ClientArmInjury.missing(entity, HumanoidArm.LEFT) || !mainRight)) {
                    state.rightArmPose = RCT_POSE.getValue();
                    castRight = rct;
                    bendRight = 0.9F;
                } else {
                    state.leftArmPose = RCT_POSE.getValue();
                    castLeft = rct;
                    bendLeft = 0.9F;
                }
            }
        }
        // Final elbow bend per arm: a lerp by cast weight from the guard bend
        // (CombatStance.thirdPerson result [3], scaled by the stance weight) to the cast bend.
        // With no stance and castRight = 0.5, bendRight 0.30 gives 0.15.
        if (bent) {
            // The elbow bend blends from the combat guard toward the cast's bend.
            float guardRight = CombatStance.thirdPerson(HumanoidArm.RIGHT, !mainRight, 0, 0, punchRight, CombatStance.strikeWeight(punchLeft), block, blockRecoil)[3] * combat;
            // Each arm's guard takes the other arm's strike weight, as in poseCombat, so the two
            // sides match the third-person guard.
            float guardLeft = CombatStance.thirdPerson(HumanoidArm.LEFT, mainRight, 0, 0, punchLeft, CombatStance.strikeWeight(punchRight), block, blockRecoil)[3] * combat;
            state.setRenderData(BENT_ARMS, Boolean.TRUE);
            // When bent is false these keys are not written and the pose transformers leave the
            // arms visible.
            state.setRenderData(BEND_RIGHT, Mth.lerp(castRight, guardRight, bendRight));
            state.setRenderData(BEND_LEFT, Mth.lerp(castLeft, guardLeft, bendLeft));
        }
        // These modules run after the cast stack and may override poses or render data set above.
        IceCastPose.prepare(entity, state, partialTick);
        LightCastPose.prepare(entity, state, partialTick);
        BloodArtPose.prepare(entity, state, partialTick);
        ClientBoogieWoogie.prepare(entity, state, partialTick);
        ClientJogo.prepare(entity, state, partialTick);
        // Toji's quick step bends the elbows while the chest is bare.
        float[] dashPose = ClientTojiDash.pose(entity, partialTick);
        // Toji's dash or leap takes the elbows last and overrides any bend chosen above.
        if (dashPose[0] > EPS) {
            // Quick mode needs an array longer than 5, slot 3 below 0.5 and a bare chest.
            // Otherwise the arms are unbent and both bends are set to 0.
            boolean quick = dashPose.length > 5 && dashPose[3] < 0.5F
                    && state.chestEquipment.isEmpty();
            state.setRenderData(BENT_ARMS, quick);
            // The bend blends from the value already stored, 0 if none, toward
            // QuickStepAnimations.elbow by the dash weight.
            state.setRenderData(BEND_LEFT, quick ? Mth.lerp(dashPose[0],
                    state.getRenderDataOrDefault(BEND_LEFT, 0.0F),
                    QuickStepAnimations.elbow(QuickStepAnimations.direction(dashPose),
                            HumanoidArm.LEFT, dashPose[1])) : 0.0F);
            state.setRenderData(BEND_RIGHT, quick ? Mth.lerp(dashPose[0],
                    state.getRenderDataOrDefault(BEND_RIGHT, 0.0F),
                    QuickStepAnimations.elbow(QuickStepAnimations.direction(dashPose),
                            HumanoidArm.RIGHT, dashPose[1])) : 0.0F);
        }
    }

    /**
     * Picks the gesture Sukuna's lower arms perform, in priority order, or
     * null when none is active.
     */
    private static SukunaExtraArms.Cast lowerCast(float domain, float[] fuga, float[] slash,
                                                  float storm, float rct, float age) {
        // Domain signs come first and are shown as a SIGN with equal main and off weight.
        if (domain > EPS) {
            return new SukunaExtraArms.Cast(SukunaExtraArms.Kind.SIGN, domain, 0.0F, domain, false);
        }
        if (fuga[0] > EPS) {
            // The bow passes the draw amount through to the lower arms.
            return new SukunaExtraArms.Cast(SukunaExtraArms.Kind.BOW, fuga[0], fuga[1], fuga[0], false);
        }
        if (slash[0] > EPS) {
            // The slash passes its progress and off-arm weight, and flags a vertical cut when
            // slash[2] is above 0.5.
            return new SukunaExtraArms.Cast(SukunaExtraArms.Kind.SLASH, slash[0], slash[1],
                    slash[3], slash[2] > 0.5F);
        }
        if (storm > EPS) {
            // Storm is fed a phase of 0.53 per tick of age so the lower arms keep moving while
            // channelling.
            return new SukunaExtraArms.Cast(SukunaExtraArms.Kind.STORM, storm, age * 0.53F, storm, false);
        }
        if (rct > EPS) {
            // Healing is the lowest priority. It applies only when nothing above is active.
            return new SukunaExtraArms.Cast(SukunaExtraArms.Kind.HEAL, rct, 0.0F, rct, false);
        }
        return null;
    }

    /**
     * Blue's one-armed push: the arm points 1.50 rad up from the head's pitch and turns 0.12 rad
     * inward.
     */
    private static void poseNormal(HumanoidModel<?> model, HumanoidRenderState state, HumanoidArm arm) {
        Float blend = state.getRenderDataOrDefault(NORMAL_BLEND, 0.0F);
        poseForward(model, state, arm, blend, -1.50F, 0.12F);
        // Lean the body with the casting hand.
        if (arm == state.mainArm) {
            // Only the main arm turns the body, by -side × 0.14 × blend. At full blend a
            // right-armed cast gives -0.14 rad of yaw plus a 0.04 rad lean.
            castBody(model, state, arm, -side(arm) * CAST_BEND * blend, 0.04F * blend, 0.0F);
        }
    }

    /**
     * The arm argument is unused. ClientBisect poses the model from the state alone.
     */
    private static void poseBisect(HumanoidModel<?> model, HumanoidRenderState state, HumanoidArm arm) {
        // Called for each arm whose pose is BISECT_POSE, with the same model and state each time.
        ClientBisect.poseModel(model, state);
    }

    /**
     * Slash pose for one arm. The main arm uses weight p[0] and the off arm uses p[3].
     */
    private static void poseSlash(HumanoidModel<?> model, HumanoidRenderState state, HumanoidArm arm) {
        ModelPart part = arm == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
        applyOriginalPose(model, part, state, arm);
        // The array can be missing on this state, which gives weight 0 and leaves the arm at its
        // starting pose.
        float[] p = state.getRenderData(SLASH);
        boolean main = arm == state.mainArm;
        float weight = p == null ? 0.0F : main ? p[0] : p[3];
        // Vertical cuts sweep down from overhead; the other kind stays near
        // shoulder height.
        if (weight > 0.001F) {
            float sign = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
            // The off arm uses the opposite test, so in a two-handed cut one arm swings vertically
            // and the other near shoulder height.
            boolean vertical = main ? p[2] > 0.5F : p[2] <= 0.5F;
            // Vertical cuts run from -2.60 rad (overhead) to -0.70 as p[1] goes from 0 to 1. The
            // other kind runs from -1.90 to -1.35.
            float pitch = vertical
                    ? Mth.lerp(p[1], -2.60F, -0.70F)
                    : Mth.lerp(p[1], -1.90F, -1.35F);
            // Yaw and roll are mirrored by arm. Yaw goes from +0.80 to -0.40 rad relative to the
            // head, and roll from 0.55 to -0.15.
            blendPart(part, weight, pitch + model.head.xRot,
                    model.head.yRot + sign * Mth.lerp(p[1], 0.80F, -0.40F),
                    sign * Mth.lerp(p[1], 0.55F, -0.15F));
        }
        // Runs after the blend so the rotations are set even when the part ends up hidden.
        hideIfBent(part, state);
    }

    /**
     * Domain hand signs. The three two-handed signs pose both arms; the default one-handed sign
     * poses only the main arm.
     */
    private static void poseDomain(HumanoidModel<?> model, HumanoidRenderState state, HumanoidArm arm) {
        ModelPart part = arm == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
        applyOriginalPose(model, part, state, arm);
        // Garden leans and shifts the body and lifts both arms to about -1.55 rad with only a
        // small share of head pitch.
        if (Boolean.TRUE.equals(state.getRenderData(GARDEN_SIGN))) {
            float blend = state.getRenderDataOrDefault(DOMAIN_BLEND, 0.0F);
            float sign = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
            // castBody returns early while the combat stance weight is above EPS, so the lean and
            // drop apply only outside the stance.
            castBody(model, state, arm, 0.0F, 0.27F * blend, 1.35F * blend);
            blendPart(part, blend, -1.55F + model.head.xRot * 0.14F,
                    -sign * 0.56F, -sign * 0.14F);
            // Moves the shoulder pivot by 0.60 units at full blend.
            part.y -= 0.60F * blend;
        } else if (Boolean.TRUE.equals(state.getRenderData(SOUL_SIGN))) {
            // The soul sign follows the head most closely, with 0.30 of its pitch and 0.25 of its
            // yaw.
            float blend = state.getRenderDataOrDefault(DOMAIN_BLEND, 0.0F);
            float sign = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
            blendPart(part, blend, -1.72F + model.head.xRot * 0.30F,
                    -sign * 0.62F + model.head.yRot * 0.25F, -sign * 0.17F);
            // Lower both hands by the same amount.
            part.y -= 1.20F * blend;
        } else if (Boolean.TRUE.equals(state.getRenderData(SHRINE_SIGN))) {
            // The shrine sign holds the arms lower, at -1.18 rad, with 0.72 rad of inward yaw per
            // arm.
            float blend = state.getRenderDataOrDefault(DOMAIN_BLEND, 0.0F);
            float sign = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
            blendPart(part, blend, -1.18F + model.head.xRot * 0.12F,
                    -sign * 0.72F + model.head.yRot * 0.15F, -sign * 0.13F);
            part.y -= 0.90F * blend;
        } else if (arm == state.mainArm) {
            // An arm without a two-handed sign is changed only if it is the main arm; the off arm
            // keeps its starting pose.
            Float blend = state.getRenderDataOrDefault(DOMAIN_BLEND, 0.0F);
            float sign = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
            blendPart(part, blend, -1.15F + model.head.xRot * 0.20F,
                    model.head.yRot * 0.30F - sign * 0.24F, sign * 0.16F);
        }
        hideIfBent(part, state);
    }

    /**
     * Red's arm motion: charge (1 when fully formed), thrust (1 right after the throw) and recoil.
     */
    private record RedMotion(boolean amplified, float charge, float thrust, float recoil) {
        /**
         * The elbow opens as the orb charges and straightens on the thrust. Example: not
         * amplified, charge 1, no thrust gives 0.25. Charge 0 gives 0.51. Full thrust gives -0.06,
         * clamped to 0.05.
         */
        float bend() {
            float base = amplified ? 0.44F : 0.25F;
            return Math.max(0.05F, base + 0.26F * (1 - charge) - 0.31F * thrust + 0.12F * recoil);
        }
    }

    /**
     * Derives Red's motion from the entity for both the third- and first-person poses.
     */
    private static RedMotion redMotion(Entity player, float partial) {
        RedEntity red = RedEntity.CLIENT_BY_OWNER.get(player.getId());
        // With no usable orb the motion is a fully charged, still arm.
        if (red == null || red.level() != player.level()) {
            return new RedMotion(false, 1.0F, 0.0F, 0.0F);
        }
        if (red.isHeld()) {
            // While held, the charge is the smootherstep of the form progress, with no thrust or
            // recoil.
            return new RedMotion(red.isAmplified(), OrbMath.smootherstep(red.getFormProgress(partial)), 0.0F, 0.0F);
        }
        // After the throw, age counts from the shot and is clamped at 0.
        float age = Math.max(0, red.ticksSinceFired() + partial);
        // Thrust starts at 1 and falls smoothly to 0 between ticks 1 and 6.5 after the shot.
        float thrust = 1 - OrbMath.smoothstep(1, 6.5F, age);
        return new RedMotion(red.isAmplified(), 1.0F, thrust, EffectTiming.recoil(age));
    }

    /**
     * Red's arm pitch and inward turn follow the motion. Only the main arm carries this pose.
     */
    private static void poseRed(HumanoidModel<?> model, HumanoidRenderState state, HumanoidArm arm) {
        Float blend = state.getRenderDataOrDefault(RED_BLEND, 0.0F);
        RedMotion motion = state.getRenderData(RED_MOTION);
        // No motion means applyToState did not take the Red branch for this state, so the arm is
        // left as is.
        if (motion == null) {
            return;
        }
        float draw = 1 - motion.charge();
        // Drawing back raises the pitch and the thrust lowers it. Example: charge 0 gives -1.32 +
        // 0.34 = -0.98 rad, and a full thrust gives -1.32 - 0.27 = -1.59.
        float pitch = -1.32F + draw * 0.34F - motion.thrust() * 0.27F - motion.recoil() * 0.10F;
        // The inward turn grows with the draw, more for the amplified orb (up to 0.32 rad) than
        // the normal one (up to 0.17).
        float inward = 0.10F + (motion.amplified() ? 0.22F : 0.07F) * draw;
        poseForward(model, state, arm, blend, pitch, inward);
        if (arm == state.mainArm) {
            // The body twist grows with the thrust. At full thrust and charge it is 0.32 × blend.
            float twist = (0.12F + 0.20F * motion.thrust()
                    + (motion.amplified() ? 0.11F : 0.03F) * draw) * blend;
            // The body leans forward with the thrust and back while drawing.
            float lean = (motion.thrust() * 0.17F - draw * (motion.amplified() ? 0.10F : 0.04F)) * blend;
            // Recoil also drops the body, by up to 0.48 units.
            castBody(model, state, arm, -side(arm) * twist, lean, motion.recoil() * 0.48F * blend);
        }
    }

    /**
     * +1 for the right arm and -1 for the left. Used to mirror offsets and twist.
     */
    private static float side(HumanoidArm arm) {
        return arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
    }

    /**
     * Turns, leans and drops the torso, then moves the head and both shoulders to stay attached to
     * it.
     */
    private static void castBody(HumanoidModel<?> model, HumanoidRenderState state,
                                 HumanoidArm lead, float twist, float lean, float drop) {
        // Riding, gliding, swimming and the combat stance keep their own body pose, and poseCombat
        // handles the body while the stance is up.
        if (state.isPassenger || state.isFallFlying || state.swimAmount > 0.0F
                || state.getRenderDataOrDefault(COMBAT_BLEND, 0.0F) > EPS) {
            return;
        }
        // Nothing to do for negligible input. A drop at or below zero counts as none.
        if (Math.abs(twist) < 0.0001F && Math.abs(lean) < 0.0001F && drop < 0.0001F) {
            return;
        }
        // Crouching keeps its own forward tilt, so the lean is dropped.
        if (state.isCrouching) {
            lean = 0.0F;
        }
        // These offsets keep the point 12 units down the body's local axis fixed while it tilts.
        // At lean 0.2, z moves by -2.38 and y by 0.24.
        float neckZ = -12.0F * Mth.sin(lean);
        float neckY = 12.0F * (1.0F - Mth.cos(lean)) + drop;
        // The twist is added to the body's current yaw, while the lean replaces the pitch.
        model.body.yRot += twist;
        if (!state.isCrouching) {
            // A forward bend pivots around the neck rather than the pelvis.
            // Crouching keeps its own body pose.
            model.body.xRot = lean;
            model.body.z = neckZ;
        }
        // Added so the vertical pivot offset and the cast drop stack on the body's height.
        model.body.y += neckY;
        // The head pivot follows the body pivot so the neck stays joined.
        model.head.x = model.body.x;
        model.head.y = model.body.y;
        model.head.z = model.body.z;
        // Reattach both shoulders to the turned and bent torso.
        for (HumanoidArm arm : HumanoidArm.values()) {
            // Each shoulder is placed 5 units from the body pivot along the turned body.
            ModelPart part = arm == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
            float sign = side(arm);
            float turn = model.body.yRot;
            // Example: with a twist of 0.14 rad the right shoulder moves from x = -5 to about
            // -4.95, with z = +0.70 plus the lean terms.
            part.x = -sign * Mth.cos(turn) * 5.0F;
            part.z = sign * Mth.sin(turn) * 5.0F + model.body.z + 2.0F * Mth.sin(lean);
            // The shoulder height follows the body's y plus 2 units along the leaned axis.
            part.y = model.body.y + 2.0F * Mth.cos(lean);
            // The lead arm keeps its aimed yaw; the other arm turns with the body.
            if (arm != lead) {
                // The non-leading arm turns with the body.
                part.yRot += twist;
            }
        }
    }

    /**
     * Shared single-arm raise. The pitch is relative to the head's pitch, so the arm follows where
     * the player looks.
     */
    private static void poseForward(HumanoidModel<?> model, HumanoidRenderState state,
                                    HumanoidArm arm, float blend, float pitch, float inwardAmount) {
        ModelPart part = arm == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
        // Starts from the vanilla item tilt, plus the combat guard if the stance is up, so the
        // cast blends out of whatever the arm was doing.
        applyOriginalPose(model, part, state, arm);
        // Turn each arm inward toward the centre line.
        float inward = arm == HumanoidArm.RIGHT ? -inwardAmount : inwardAmount;
        // Roll is blended toward 0, flattening any roll left on the arm.
        blendPart(part, blend, pitch + model.head.xRot, model.head.yRot + inward, 0.0F);
        hideIfBent(part, state);
    }

    /**
     * Both arms reach forward together, 1.55 rad above head pitch, turned 0.36 rad inward and
     * rolled 0.08 rad.
     */
    private static void poseAmplified(HumanoidModel<?> model, HumanoidRenderState state, HumanoidArm arm) {
        Float blend = state.getRenderDataOrDefault(AMPLIFIED_BLEND, 0.0F);
        ModelPart part = arm == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
        applyOriginalPose(model, part, state, arm);
        float inward = arm == HumanoidArm.RIGHT ? -0.36F : 0.36F;
        float roll = arm == HumanoidArm.RIGHT ? 0.08F : -0.08F;
        blendPart(part, blend, -1.55F + model.head.xRot, model.head.yRot + inward, roll);
        // Lean the body once, with the lead hand.
        if (arm == state.mainArm) {
            // Only the main arm moves the body: a slight backward lean of -0.06 and a drop of 0.40
            // units at full blend.
            castBody(model, state, arm, 0.0F, -0.06F * blend, 0.40F * blend);
        }
        hideIfBent(part, state);
    }

    // Raise the arm forward and turn it in toward the chest.
    private static void poseRct(HumanoidModel<?> model, HumanoidRenderState state, HumanoidArm arm) {
        // Unlike the other raises, the pitch -1.01 and the yaw 0.79 are absolute and ignore the
        // head, so the healing hand stays at the chest.
        Float blend = state.getRenderDataOrDefault(RCT_BLEND, 0.0F);
        ModelPart part = arm == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
        applyOriginalPose(model, part, state, arm);
        float inward = arm == HumanoidArm.RIGHT ? -0.79F : 0.79F;
        blendPart(part, blend, -1.01F, inward, 0.0F);
        hideIfBent(part, state);
    }

    /**
     * Shared by Fuga, the blood beam and Hollow Purple. The first array present decides: FUGA,
     * then BLOOD, then PURPLE.
     */
    private static void posePurple(HumanoidModel<?> model, HumanoidRenderState state, HumanoidArm arm) {
        ModelPart part = arm == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
        applyOriginalPose(model, part, state, arm);
        // The bow applies when FUGA's weight is above EPS. Otherwise the method goes on to blood
        // or Purple.
        float[] bow = state.getRenderData(FUGA);
        if (bow != null && bow[0] > EPS) {
            // The main arm draws the string and the other arm holds the bow.
            boolean string = arm == state.mainArm;
            float sign = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
            // The string arm sits up to 0.30 rad higher and turns outward by 0.40 to 0.70 rad as
            // the draw grows. The bow arm turns 0.25 rad the other way.
            blendPart(part, bow[0], -1.50F + model.head.xRot * 0.65F
                            + (string ? 0.30F * bow[1] : 0.0F),
                    model.head.yRot + (string ? sign * (0.40F + 0.30F * bow[1]) : -sign * 0.25F),
                    sign * (string ? 0.18F : 0.05F));
            hideIfBent(part, state);
            return;
        }
        // Blood is checked before Purple, so a blood pose uses the blood layout even if a Purple
        // array is also present.
        float[] p = state.getRenderData(BLOOD);
        if (p == null) {
            p = state.getRenderData(PURPLE);
        }
        // With neither array, the arm keeps its starting pose.
        if (p == null) {
            hideIfBent(part, state);
            return;
        }
        float side = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        // Same per-arm weight as purpleWeight: slot 1 for the left arm, slot 2 for the right.
        float weight = p[0] * (arm == HumanoidArm.LEFT ? p[1] : p[2]);
        ModelPart head = model.head;
        // The hands move from the sides toward the centre as the halves merge.
        float x = Mth.lerp(p[3], -1.25F + head.xRot * 0.6F, -1.5F + head.xRot);
        float y = Mth.lerp(p[3], side * 0.4F, -side * 0.36F + head.yRot * 0.5F);
        float z = Mth.lerp(p[3], side * 0.25F, 0.0F);
        // The 200% variant opens the hands wider before the merge.
        if (p.length > 6 && p[6] > 0.0F) {
            float open = 1.0F - p[3];
            x -= 0.10F * open;
            y += side * 0.38F * open;
            z += side * 0.35F * open;
        }
        // Fire p[4] pulls all three angles toward a single forward thrust pose.
        x = Mth.lerp(p[4], x, -1.6F + head.xRot);
        y = Mth.lerp(p[4], y, -side * 0.22F + head.yRot * 0.6F);
        z = Mth.lerp(p[4], z, 0.0F);
        blendPart(part, weight, x, y, z);
        // Only Purple leans the body; the blood beam keeps it still.
        if (arm == state.mainArm && state.getRenderData(BLOOD) == null) {
            // Before the merge the torso sways with sin(age × 0.09). The sway fades to 0 as the
            // merge completes.
            float sway = 0.12F * Mth.sin(p[5] * 0.09F) * (1.0F - p[3]);
            castBody(model, state, arm, sway * p[0],
                    (0.04F + 0.07F * p[3] + 0.24F * p[4]) * p[0], 0.90F * p[4] * p[0]);
        }
        // Fire also moves both shoulders by 2.5 units in z at full weight.
        part.z -= 2.5F * p[4] * p[0];
        hideIfBent(part, state);
    }

    /**
     * Third-person combat guard for one arm. The main arm's call also moves the body and legs.
     */
    private static void poseCombat(HumanoidModel<?> model, HumanoidRenderState state, HumanoidArm arm) {
        Float blend = state.getRenderDataOrDefault(COMBAT_BLEND, 0.0F);
        ModelPart part = arm == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
        // Starts from the vanilla pose only, because this method blends in the full guard itself.
        // applyOriginalPose would apply it a second time.
        applyVanillaPose(part, state, arm);
        Float punchRight = state.getRenderDataOrDefault(PUNCH_RIGHT, -1.0F);
        Float punchLeft = state.getRenderDataOrDefault(PUNCH_LEFT, -1.0F);
        Float mine = arm == HumanoidArm.RIGHT ? punchRight : punchLeft;
        Float other = arm == HumanoidArm.RIGHT ? punchLeft : punchRight;
        Float block = state.getRenderDataOrDefault(BLOCK_BLEND, 0.0F);
        Float recoil = state.getRenderDataOrDefault(BLOCK_RECOIL, 0.0F);
        // Each arm's guard accounts for its own punch and the other arm's strike.
        float[] a = CombatStance.thirdPerson(arm, arm != state.mainArm, model.head.xRot, model.head.yRot,
                mine, CombatStance.strikeWeight(other), block, recoil);
        // Result array: [0..2] arm rotations, [3] elbow bend, [4] shoulder z offset, [5] torso
        // twist.
        blendPart(part, blend, a[0], a[1], a[2]);
        // Torso twist contributed by both arms' stance poses.
        float twistRight = CombatStance.thirdPerson(HumanoidArm.RIGHT, state.mainArm != HumanoidArm.RIGHT,
                0, 0, punchRight, CombatStance.strikeWeight(punchLeft), block, recoil)[5];
        // Both arms' twists are computed without head input and summed, so each arm's call gets
        // the same body yaw.
        float twistLeft = CombatStance.thirdPerson(HumanoidArm.LEFT, state.mainArm != HumanoidArm.LEFT,
                0, 0, punchLeft, CombatStance.strikeWeight(punchRight), block, recoil)[5];
        // Riding, gliding and swimming turn off every body and leg change that depends on planted.
        float planted = (state.isPassenger || state.isFallFlying || state.swimAmount > 0.0F) ? 0.0F : blend;
        // The ground weight scales both settle and run, so feet and stride react only as far as
        // CombatMovement considers the player grounded.
        float grounded = CombatMovement.groundWeight(state);
        // Settle into the stance when standing still; sway with the stride when
        // running.
        float settle = (1.0F - Mth.clamp(state.walkAnimationSpeed * 1.8F, 0.0F, 1.0F)) * planted * grounded;
        // Strike weights drive the weight transfer and effort. A block scales both down.
        float strikeRight = CombatStance.strikeWeight(punchRight);
        float strikeLeft = CombatStance.strikeWeight(punchLeft);
        // Positive when the right arm strikes harder than the left, and 0 at a full block.
        float transfer = (strikeRight - strikeLeft) * (1.0F - block);
        float effort = Math.max(strikeRight, strikeLeft) * (1.0F - block);
        // Breathing oscillates by ±0.018 with a period of about 60 ticks (2π / 0.105).
        float breathing = Mth.sin(state.ageInTicks * 0.105F) * 0.018F;
        // Running starts above walk speed 0.06 and reaches full weight near 0.65.
        float run = planted * grounded * smooth01(Mth.clamp((state.walkAnimationSpeed - 0.06F) * 1.7F, 0.0F, 1.0F));
        // 0.6662 is the multiplier vanilla humanoid limbs use for their swing, so the stride sway
        // matches the legs.
        float phase = state.walkAnimationPos * 0.6662F;
        float stride = Mth.cos(phase);
        // Standing at rest the body leans 0.045 rad, plus breathing and up to 0.105 more with
        // effort. Running adds 0.035, halved during a full strike.
        float lean = state.isCrouching ? 0.0F : (0.045F + breathing + 0.105F * effort) * planted
                + 0.035F * run * (1.0F - 0.5F * effort);
        // The lean pivots around the neck.
        float neckZ = -12.0F * Mth.sin(lean);
        // Same neck-fixed offsets as castBody, here for the stance lean.
        float neckY = 12.0F * (1.0F - Mth.cos(lean));
        // The body drops with effort and breathing and bobs with the stride.
        float bodyY = (0.20F + 0.38F * effort + breathing * 4.0F) * planted + neckY
                + 0.18F * run * (0.5F + 0.5F * Mth.cos(2.0F * phase));
        // Besides the arms' twists, settling turns the body 0.09 rad toward the main side and
        // running counter-rotates it with the stride.
        float twist = (twistRight + twistLeft) * blend
                + (state.mainArm == HumanoidArm.RIGHT ? 0.09F : -0.09F) * settle
                - 0.13F * run * stride * (1.0F - effort);
        // Move the body and legs once per model, and only when both arms hold
        // the combat pose.
        if (arm == state.mainArm && state.rightArmPose == COMBAT_POSE.getValue()
                && state.leftArmPose == COMBAT_POSE.getValue()) {
            // Crouching keeps its own body tilt.
            if (!state.isCrouching) {
                model.body.xRot = lean;
                model.body.z = neckZ;
            }
            // The body rolls away from the striking side and rocks with the stride.
            model.body.zRot = (-0.035F * transfer + 0.03F * run * stride) * planted;
            // Shift the torso toward the striking side.
            model.body.x = 0.34F * transfer * planted;
            // Body and head pivots are placed together so the head stays on the moved torso.
            model.body.y = bodyY;
            model.head.y = model.body.y;
            model.head.x = model.body.x;
            model.head.z = model.body.z;
            // Settling widens the feet by 0.32 units each.
            model.rightLeg.x = -1.9F - 0.32F * settle;
            model.leftLeg.x = 1.9F + 0.32F * settle;
            // Widen and stagger the feet as the stance settles and with each strike.
            model.rightLeg.z = 0.72F * settle + 0.55F * transfer * planted;
            // Weight transfer staggers the feet in opposite directions, 0.55 units at a full
            // one-sided strike.
            model.leftLeg.z = -0.72F * settle - 0.55F * transfer * planted;
            // The legs lerp partway toward ±0.13 rad as the stance settles, on top of the vanilla
            // walk angle.
            model.rightLeg.xRot = Mth.lerp(settle * 0.6F, model.rightLeg.xRot, 0.13F) + 0.17F * transfer * planted;
            model.leftLeg.xRot = Mth.lerp(settle * 0.6F, model.leftLeg.xRot, -0.13F) - 0.17F * transfer * planted;
            model.rightLeg.yRot = 0.09F * settle - 0.13F * transfer * planted;
            model.leftLeg.yRot = -0.09F * settle - 0.13F * transfer * planted;
            model.rightLeg.zRot = 0.04F * settle;
            model.leftLeg.zRot = -0.04F * settle;
        }
        // Set from both arms' calls with the same value, so the order the arms are posed in does
        // not matter.
        model.body.yRot = twist;
        // A striking arm keeps its own yaw instead of turning with the body.
        part.yRot += twist * (1.0F - CombatStance.strikeWeight(mine));
        // The rest of this method reattaches the shoulder for both arms, whether or not the body
        // moved.
        float sign = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        // Reattach the shoulder to the turned and leaning torso.
        part.x = -sign * Mth.cos(twist) * 5.0F + 0.34F * transfer * planted;
        // The shoulder takes the guard's own z offset, a[4] × blend, on top of the lean offsets.
        part.z = sign * Mth.sin(twist) * 5.0F + a[4] * blend + neckZ + 2.0F * Mth.sin(lean);
        // Shoulder height follows the body, which bobs with effort, breathing and the stride.
        part.y = bodyY + 2.0F * Mth.cos(lean);
        hideIfBent(part, state);
    }

    // smoothstep ramp on [0, 1]
    private static float smooth01(float x) {
        // No clamp here; the one caller clamps x to [0, 1] first.
        return x * x * (3.0F - 2.0F * x);
    }

    /**
     * Starting pose for every cast arm: vanilla item tilt, then the combat guard blended in by
     * stance weight with no punch.
     */
    private static void applyOriginalPose(HumanoidModel<?> model, ModelPart part,
                                          HumanoidRenderState state, HumanoidArm arm) {
        // Runs even without a stance so an item-holding arm keeps its lowered tilt under the cast.
        applyVanillaPose(part, state, arm);
        // Start from the combat guard while the stance is active.
        Float combat = state.getRenderDataOrDefault(COMBAT_BLEND, 0.0F);
        if (combat > EPS) {
            // -1 and 0 mean no own punch and no strike from the other arm, so cast arms start from
            // a still guard.
            float[] a = CombatStance.thirdPerson(arm, arm != state.mainArm, model.head.xRot, model.head.yRot,
                    -1.0F, 0, state.getRenderDataOrDefault(BLOCK_BLEND, 0.0F),
                    state.getRenderDataOrDefault(BLOCK_RECOIL, 0.0F));
            blendPart(part, combat, a[0], a[1], a[2]);
        }
    }

    /**
     * Rebuilds vanilla's item-holding arm angle from the saved ArmPose and clears yaw, since the
     * pose field itself has been replaced.
     */
    private static void applyVanillaPose(ModelPart part, HumanoidRenderState state, HumanoidArm arm) {
        HumanoidModel.ArmPose original = state.getRenderData(arm == HumanoidArm.RIGHT ? ORIGINAL_RIGHT : ORIGINAL_LEFT);
        if (original == HumanoidModel.ArmPose.ITEM) {
            // This halves xRot and subtracts π/10, the same adjustment vanilla applies when an arm
            // holds an item.
            part.xRot = part.xRot * 0.5F - (float) Math.PI / 10.0F;
        }
        // Yaw is cleared before any custom yaw is blended in.
        part.yRot = 0.0F;
    }

    /**
     * When bent arms are in use, the model's own arm part is hidden. Every pose transformer here
     * except poseBisect calls this.
     */
    private static void hideIfBent(ModelPart part, HumanoidRenderState state) {
        if (Boolean.TRUE.equals(state.getRenderData(BENT_ARMS))) {
            part.visible = false;
        }
    }

    /**
     * Linear blend of the three rotations. Blend 0 keeps the current angles and 1 sets the
     * targets.
     */
    private static void blendPart(ModelPart part, float blend, float xRot, float yRot, float zRot) {
        part.xRot = Mth.lerp(blend, part.xRot, xRot);
        part.yRot = Mth.lerp(blend, part.yRot, yRot);
        part.zRot = Mth.lerp(blend, part.zRot, zRot);
    }

    // First-person blend targets are expressed in right-arm space (+x = right),
    // then mirrored for the left arm.
    private static final Vector3f NORMAL_SHOULDER = new Vector3f(0.42F, -0.46F, -0.36F);
    /**
     * Directions are normalized unit vectors. mirror copies them and negates x for the left arm.
     */
    private static final Vector3f NORMAL_DIRECTION =
            new Vector3f(-0.12F, 0.22F, -0.97F).normalize();
    /**
     * Red's base shoulder and aim. The first-person Red branch builds its own vectors from the
     * motion and uses these only through shoulderFor and directionFor.
     */
    private static final Vector3f RED_SHOULDER = new Vector3f(0.40F, -0.45F, -0.36F);
    private static final Vector3f RED_DIRECTION =
            new Vector3f(-0.10F, 0.20F, -0.98F).normalize();
    /**
     * Amplified Blue aims further inward than Blue (-0.22 x against -0.12), so both hands
     * converge.
     */
    private static final Vector3f AMPLIFIED_SHOULDER = new Vector3f(0.40F, -0.48F, -0.36F);
    private static final Vector3f AMPLIFIED_DIRECTION =
            new Vector3f(-0.22F, 0.17F, -0.96F).normalize();
    /**
     * The chest pose aims sharply inward and down to hold the healing palm in front of the body.
     */
    private static final Vector3f CHEST_SHOULDER = new Vector3f(0.45F, -0.55F, -0.42F);
    private static final Vector3f CHEST_DIRECTION =
            new Vector3f(-0.75F, 0.33F, -0.55F).normalize();
    /**
     * The one-handed domain sign. Two-handed signs use their own reach frames.
     */
    private static final Vector3f DOMAIN_SHOULDER = new Vector3f(0.40F, -0.47F, -0.35F);
    private static final Vector3f DOMAIN_DIRECTION =
            new Vector3f(-0.27F, 0.34F, -0.90F).normalize();
    // Low guard for the main hand while the off hand heals.
    private static final float[] LOW_GUARD = {0.419F, -0.637F, -0.287F, 0.372F, -0.359F,
            -0.802F, 0.005F, -0.102F, -0.115F};
    // Purple hand frames: hold, 200% hold, merge and fire.
    private static final float[] PURPLE_HAND = {0.379F, -0.557F, -0.367F, 0.346F, -0.308F, -0.924F, -0.002F, -0.088F, -0.094F};
    /**
     * The hold frame for the 200 variant, used instead of PURPLE_HAND by purpleFrame.
     */
    private static final float[] PURPLE_200_HAND = {0.490F, -0.530F, -0.310F, 0.610F, -0.190F, -0.780F, 0.100F, -0.100F, -0.040F};
    /**
     * purpleFrame blends the hold frame toward MERGE by the merge weight, then toward FIRE by the
     * fire weight.
     */
    private static final float[] PURPLE_MERGE = {0.400F, -0.680F, -0.560F, 0.120F, -0.240F, -1.000F, 0.400F, -0.700F, -0.300F};
    private static final float[] PURPLE_FIRE = {0.380F, -0.620F, -0.700F, 0.080F, -0.170F, -1.180F, 0.400F, -0.700F, -0.300F};

    /**
     * First-person cast poses that map to a shoulder and direction pair.
     */
    private enum FirstPersonPose { FORWARD, RED, AMPLIFIED, CHEST, DOMAIN }

    // Draws effect geometry around a centre, given the matching camera position.
    @FunctionalInterface
    private interface ScaledDrawer {
        /**
         * Called by drawNearCamera with a target that submits to the hand layers, the draw centre
         * and the matching camera position.
         */
        void draw(RedVisuals.Target target, Vector3f center, Vector3f cam);
    }

    /**
     * Shared billboard axes passed to the orb and glow draws below.
     */
    private static final Vector3f LEFT = new Vector3f(-1, 0, 0);
    private static final Vector3f UP = new Vector3f(0, 1, 0);

    /**
     * Runs for each hand's render event. The hand-pass tag is closed by the finally block even if
     * rendering throws.
     */
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        // Effects drawn here are tagged as the hand pass; the finally always
        // ends the tag.
        GojoShaders.beginHandPass();
        try {
            renderHand(event);
        } finally {
            GojoShaders.endHandPass();
        }
    }

    /**
     * The first-person counterpart of applyToState. It decides which hands this code draws and
     * then draws arms and effects.
     */
    private static void renderHand(RenderHandEvent event) {
        // Jogo, ice, light, blood art and Boogie Woogie poses take the hands entirely when they
        // report true.
        if (ClientJogo.hand(event)) {
            return;
        }
        if (IceCastPose.hand(event) || LightCastPose.hand(event) || BloodArtPose.hand(event)) {
            return;
        }
        if (ClientBoogieWoogie.hand(event)) {
            return;
        }
        // Only the local player's own hands are handled here.
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Invisible players show no custom arms or effects.
        if (player == null || player.isInvisible()) {
            return;
        }
        // The blends are read in both hand passes. For smoothed blends the second read in a frame
        // adds almost no time.
        float pt = event.getPartialTick();
        float amplified = amplifiedBlend(player);
        float red = redBlend(player);
        float normal = normalBlend(player, pt);
        float rct = rctBlend(player);
        float[] purple = purplePose(player, pt);
        BloodBeamMotion.Pose blood = ClientBloodBeam.pose(player, pt);
        // The blood beam counts as on once its blend passes EPS.
        boolean bloodOn = blood.blend() > EPS;
        // Domain signs override the other hand poses.
        float domain = ClientDomain.hand(player, pt);
        // Sign flags are only considered while the domain weight is above EPS. Soul and garden
        // imply shrine, as in third person.
        boolean soulSign = domain > EPS && ClientDomain.soulCast(player);
        boolean gardenSign = domain > EPS && ClientDomain.gardenCast(player);
        boolean shrineSign = domain > EPS
                && (ClientDomain.shrineCast(player) || soulSign || gardenSign);
        // Slash and Fuga weights are also checked against domain below, so a domain sign
        // suppresses them.
        float[] slash = SlashAnimations.pose(player, pt);
        float[] fuga = ClientFuga.pose(player, pt);
        boolean mainEmpty = player.getMainHandItem().isEmpty();
        // Sukuna's form weight gates the extra arms and the lower-arm gestures.
        float form = ClientSukunaForm.blend(player.getUUID(), pt);
        float age = player.tickCount + pt;
        // The storm pose is queried only while the form is up.
        float storm = form > EPS ? ClientSlashStorm.channelPose(player, pt) : 0;
        SukunaExtraArms.Cast lower = form > EPS
                ? lowerCast(domain, fuga, slash, storm, rct, age) : null;
        // Combat stance only with a bare main hand.
        float stance = 0.0F;
        // The combat stance applies only with a bare main hand.
        if (mainEmpty) {
            stance = combatBlend(player);
        } else {
            // Removing the eased state makes the stance start again from 0 the next time the hand
            // is empty.
            COMBAT_STATE.remove(player.getId());
        }
        // Domain takes the main hand, and both hands for two-handed signs.
        FirstPersonPose mainPose = null;
        // Main and off poses plus weights from the aimed-pose table. Purple, blood, Fuga and slash
        // are layered separately below.
        float mainBlend = 0;
        FirstPersonPose offPose = null;
        float offBlend = 0;
        // Domain takes the main hand, and also the off hand for two-handed signs.
        if (domain > EPS) {
            mainPose = FirstPersonPose.DOMAIN;
            mainBlend = domain;
            // The off hand joins the domain pose only for two-handed signs.
            if (shrineSign) {
                offPose = FirstPersonPose.DOMAIN;
                offBlend = domain;
            }
        } else if (amplified > EPS) {
            // Amplified Blue takes both hands and excludes Red, Blue and RCT.
            mainPose = FirstPersonPose.AMPLIFIED;
            mainBlend = amplified;
            offPose = FirstPersonPose.AMPLIFIED;
            offBlend = amplified;
        } else {
            // Red wins ties with Blue, as in third person.
            if (red > EPS && red >= normal) {
                mainPose = FirstPersonPose.RED;
                mainBlend = red;
            } else if (normal > EPS) {
                mainPose = FirstPersonPose.FORWARD;
                mainBlend = normal;
            }
            // RCT uses the off hand unless that arm is missing.
            if (rct > EPS) {
                // A missing off arm moves the chest pose to the main hand and replaces any Red or
                // Blue pose there. Otherwise the off hand heals and the main cast stays.
                if (ClientArmInjury.missing(player, player.getMainArm().getOpposite())) {
                    mainPose = FirstPersonPose.CHEST;
                    mainBlend = rct;
                } else {
                    offPose = FirstPersonPose.CHEST;
                    offBlend = rct;
                }
            }
        }

        // A domain sign hides the Purple hands.
        boolean purpleOn = domain <= EPS && purple[0] > EPS;
        // Flight pose only with a bare main hand.
        float flight = mainEmpty ? FlightAnimations.blend(player, pt) : 0.0F;
        // Toji's dash and leap share one hand pose.
        float[] leap = mainEmpty ? ClientTojiLeap.pose(player, pt)
                : new float[3];
        // Dash and leap share one weight, the larger of the two, and only with a bare main hand.
        float dash = mainEmpty ? Math.max(ClientTojiDash.pose(player, pt)[0], leap[0]) : 0.0F;
        // Any of these means this code draws the main arm and the vanilla main-hand pass is
        // cancelled.
        boolean mainCustom = (mainEmpty && form > EPS) || dash > EPS || bloodOn || fuga[0] > EPS || slash[0] > EPS
                || flight > EPS || stance > EPS || purpleOn || mainPose != null;
        // Flight, dash and the form claim the off arm only when it is empty. Blood, Fuga and
        // two-handed slashes claim it regardless.
        boolean offCustom = (flight > EPS && player.getOffhandItem().isEmpty())
                || stance > EPS || purpleOn || offPose != null
                || (mainEmpty && form > EPS && player.getOffhandItem().isEmpty())
                || (dash > EPS && player.getOffhandItem().isEmpty())
                || bloodOn || fuga[0] > EPS || (slash[3] > EPS && domain <= EPS);
        // With Sukuna's form up, a hand that holds an item stays vanilla.
        if (form > EPS && (!mainEmpty || !player.getOffhandItem().isEmpty())) {
            // With the form up, each hand that holds an item is left to vanilla rendering.
            mainCustom = mainCustom && mainEmpty;
            offCustom = offCustom && player.getOffhandItem().isEmpty();
        }
        // The rest of the method branches on which hand this event is for.
        boolean isMain = event.getHand() == InteractionHand.MAIN_HAND;
        PoseStack poseStack = event.getPoseStack();
        SubmitNodeCollector collector = event.getSubmitNodeCollector();
        int light = event.getPackedLight();
        HumanoidArm mainArm = player.getMainArm();
        HumanoidArm offArm = mainArm.getOpposite();
        // Slim models use different arm geometry in FirstPersonArms.
        boolean slim = FirstPersonArms.slim(player);

        // The off-hand pass is only cancelled; both arms are drawn during the
        // main-hand pass.
        if (!isMain) {
            // During the off-hand pass, the vanilla off hand is cancelled when this code will draw
            // it; otherwise vanilla draws it.
            if (offCustom) {
                event.setCanceled(true);
            }
            return;
        }
        // With a vanilla main hand, an empty hand still gets energy particles and, with fists
        // active, the fist aura on top of vanilla's own arm.
        if (!mainCustom) {
            // The rest frame is rebuilt from the event's equip and swing progress so the particles
            // line up with vanilla's arm.
            if (event.getItemStack().isEmpty()) {
                FirstPersonArms.Frame vanilla = FirstPersonArms.rest(mainArm, slim, event.getEquipProgress(), event.getSwingProgress(), false);
                BodyEnergyParticles.firstPerson(player, vanilla, mainArm, slim, poseStack, collector, age);
            }
            // A missing arm gets no aura.
            if (event.getItemStack().isEmpty() && ClientFists.isActive(player) && !ClientArmInjury.missing(player, mainArm)) {
                FirstPersonArms.Frame fistBase = FirstPersonArms.rest(mainArm, slim, event.getEquipProgress(), event.getSwingProgress(), false);
                drawFistAura(poseStack, collector, FirstPersonArms.fist(fistBase, mainArm, slim), age, 1.0F, 0.0F);
            }
            // Stops here unless the off arm or the extra arms still need drawing. The main-hand
            // event is then left uncancelled.
            if (!offCustom && form <= EPS) {
                return;
            }
        } else {
            // Replace the vanilla main-hand pass.
            event.setCanceled(true);
        }

        // Only the main arm uses the equip progress. The off arm's rest frame uses 0 for equip and
        // swing.
        float equip = event.getEquipProgress();
        // The stance zeroes the vanilla swing, because punch phases animate the arm instead.
        FirstPersonArms.Frame mainBase = FirstPersonArms.rest(
                mainArm, slim, equip,
                stance > EPS ? 0.0F : event.getSwingProgress(), !event.getItemStack().isEmpty());
        FirstPersonArms.Frame offBase = FirstPersonArms.rest(offArm, slim, 0.0F, 0.0F, true);
        // With the form up and both hands empty, the off arm moves toward its empty-hand rest
        // frame by the form weight.
        if (mainEmpty && form > EPS && player.getOffhandItem().isEmpty()) {
            offBase = FirstPersonArms.mix(offBase,
                    FirstPersonArms.rest(offArm, slim, 0.0F, 0.0F, false), form);
        }
        // Flight mixes both arms toward its hand pose. The off arm follows only when empty.
        if (flight > EPS) {
            mainBase = FirstPersonArms.mix(mainBase,
                    FlightAnimations.hand(mainArm, slim, age), flight);
            if (player.getOffhandItem().isEmpty()) {
                offBase = FirstPersonArms.mix(offBase,
                        FlightAnimations.hand(offArm, slim, age), flight);
            }
        }
        // Punch phases exist only in the stance; -1 means none.
        float punchMain = stance > EPS ? CombatStance.punch(player, mainArm, pt) : -1.0F;
        float punchOff = stance > EPS ? CombatStance.punch(player, offArm, pt) : -1.0F;
        // The guard frames are mixed in by stance weight. The off arm is the lead arm in
        // guardFrame.
        if (stance > EPS) {
            float block = blockBlend(player);
            float recoil = ClientCombatBlock.recoil(player, pt);
            mainBase = FirstPersonArms.mix(mainBase, guardFrame(mainArm, false, punchMain, punchOff, equip, block, recoil), stance);
            offBase = FirstPersonArms.mix(offBase, guardFrame(offArm, true, punchOff, punchMain, equip, block, recoil), stance);
            if (form > EPS && block > EPS) {
                // Sukuna's form blocks with guard frames of its own.
                float guard = block * form * stance;
                // Sukuna's guard frames are weighted by block × form × stance, so they appear only
                // in a form block.
                mainBase = FirstPersonArms.mix(mainBase,
                        SukunaExtraArms.guard(mainArm, equip, recoil), guard);
                offBase = FirstPersonArms.mix(offBase,
                        SukunaExtraArms.guard(offArm, equip, recoil), guard);
            }
            // While the off hand heals, hold the main hand in a low guard.
            if (offPose == FirstPersonPose.CHEST) {
                // The low guard weakens as the main arm strikes. At full strike weight the weight
                // is 0 and the punch is not held down.
                mainBase = FirstPersonArms.mix(mainBase, FirstPersonArms.reach(mainArm, LOW_GUARD),
                        offBlend * stance * (1.0F - CombatStance.strikeWeight(punchMain)));
            }
        }
        // Cast poses layer onto these frames, while the domain and Fuga frames below blend from
        // the base frames.
        FirstPersonArms.Frame mainFrame = mainBase;
        FirstPersonArms.Frame offFrame = offBase;
        if (dash > EPS) {
            // The leap pose is used while leap weight is above 0.01 and no dash is active;
            // otherwise the dash pose loops with age.
            mainFrame = FirstPersonArms.mix(mainFrame,
                    leap[0] > 0.01F && !ClientTojiDash.active()
                            ? TojiDashAnimations.leapHand(mainArm, slim, leap[1])
                            : TojiDashAnimations.hand(mainArm, slim, age), dash);
            // The off arm follows the dash only when it is empty.
            if (player.getOffhandItem().isEmpty()) {
                offFrame = FirstPersonArms.mix(offFrame,
                        leap[0] > 0.01F && !ClientTojiDash.active()
                                ? TojiDashAnimations.leapHand(offArm, slim, leap[1])
                                : TojiDashAnimations.hand(offArm, slim, age), dash);
            }
        }
        // Red's first-person arm is rebuilt from its motion instead of the RED_SHOULDER constants.
        if (mainPose == FirstPersonPose.RED) {
            // Red's charge draws the arm back; the throw thrusts it forward.
            RedMotion motion = redMotion(player, pt);
            // Example, not amplified: with no draw or thrust the shoulder is (sign × 0.38, -0.46,
            // -0.36) and the aim (-sign × 0.14, 0.18, -0.96). At full draw the shoulder moves to x
            // = sign × 0.30 and y = -0.39, and the aim rises to y = 0.68.
            float sign = side(mainArm);
            float draw = 1.0F - motion.charge();
            Vector3f shoulder = new Vector3f(
                    sign * ((motion.amplified() ? 0.35F : 0.38F) - 0.08F * draw),
                    -0.46F + (motion.amplified() ? 0.13F : 0.07F) * draw + 0.025F * motion.recoil(),
                    -0.36F - 0.10F * motion.thrust() + 0.07F * motion.recoil());
            float lift = motion.amplified() ? 0.30F : 0.18F;
            Vector3f aim = new Vector3f(
                    -sign * (0.14F + 0.21F * draw),
                    lift + 0.50F * draw - 0.16F * motion.thrust(),
                    -0.96F).normalize();
            // The elbow uses the same motion.bend() as the third-person pose, so both views bend
            // alike.
            mainFrame = FirstPersonArms.mix(mainFrame,
                    FirstPersonArms.aimed(mainArm, slim, shoulder, aim, motion.bend()),
                    mainBlend);
        } else if (mainPose != null) {
            // Elbow bend per pose: 0.85 for domain, 0.50 for chest, otherwise 0.14.
            mainFrame = FirstPersonArms.mix(mainFrame,
                    FirstPersonArms.aimed(mainArm, slim, shoulderFor(mainPose, mainArm),
                            directionFor(mainPose, mainArm),
                            mainPose == FirstPersonPose.DOMAIN ? 0.85F
                                    : mainPose == FirstPersonPose.CHEST ? 0.50F : 0.14F),
                    mainBlend);
        }
        // The off hand has no domain bend case, so the two-handed domain off pose uses 0.14.
        if (offPose != null) {
            offFrame = FirstPersonArms.mix(offFrame,
                    FirstPersonArms.aimed(offArm, slim, shoulderFor(offPose, offArm),
                            directionFor(offPose, offArm),
                            offPose == FirstPersonPose.CHEST ? 0.50F : 0.14F),
                    offBlend);
        }
        // Sign frames blend from the base frames and discard the cast layers above. Garden and
        // soul come after shrine, and they also set shrineSign, so they replace the shrine frame.
        if (shrineSign) {
            mainFrame = FirstPersonArms.mix(mainBase, shrineFrame(mainArm), domain);
            offFrame = FirstPersonArms.mix(offBase, shrineFrame(offArm), domain);
        }
        if (gardenSign) {
            mainFrame = FirstPersonArms.mix(mainBase, gardenFrame(mainArm), domain);
            offFrame = FirstPersonArms.mix(offBase, gardenFrame(offArm), domain);
        }
        if (soulSign) {
            mainFrame = FirstPersonArms.mix(mainBase, soulFrame(mainArm), domain);
            offFrame = FirstPersonArms.mix(offBase, soulFrame(offArm), domain);
        }
        // Fuga also blends from the base frames. It is skipped under a domain, which already
        // claimed the hands.
        if (fuga[0] > EPS && domain <= EPS) {
            mainFrame = FirstPersonArms.mix(mainBase,
                    fugaFrame(mainArm, true, fuga[1], fuga[2]), fuga[0]);
            offFrame = FirstPersonArms.mix(offBase,
                    fugaFrame(offArm, false, fuga[1], fuga[2]), fuga[0]);
        }
        // Per-arm Purple weights, kept to fade the fist aura below.
        float purpleMain = 0;
        float purpleOff = 0;
        // The Purple frames layer onto the current frames.
        if (purpleOn) {
            mainFrame = FirstPersonArms.mix(mainFrame, purpleFrame(mainArm, purple), purpleWeight(mainArm, purple));
            offFrame = FirstPersonArms.mix(offFrame, purpleFrame(offArm, purple), purpleWeight(offArm, purple));
            purpleMain = purpleWeight(mainArm, purple);
            purpleOff = purpleWeight(offArm, purple);
        }
        // Fetched unconditionally and checked before the clot is drawn.
        BloodBeamEntity bloodEntity = BloodBeamEntity.CLIENT_BY_OWNER.get(player.getId());
        // Both hands follow the blood beam pose by compression.
        if (bloodOn) {
            mainFrame = FirstPersonArms.mix(mainFrame,
                    BloodBeamVisuals.hand(mainArm, blood.compression()), blood.blend());
            offFrame = FirstPersonArms.mix(offFrame,
                    BloodBeamVisuals.hand(offArm, blood.compression()), blood.blend());
        }
        // The main hand follows the slash only outside a domain.
        if (slash[0] > EPS && domain <= EPS) {
            mainFrame = FirstPersonArms.mix(mainFrame,
                    SlashAnimations.hand(mainArm, slim, slash), slash[0]);
        }
        // The off hand joins two-handed slashes.
        if (slash[3] > EPS && domain <= EPS) {
            // The off hand joins when the slash gives it its own weight.
            offFrame = FirstPersonArms.mix(offFrame,
                    SlashAnimations.offHand(offArm, slim, slash), slash[3]);
        }

        // When the lower arms take the gesture, the main arms return to their
        // base pose.
        FirstPersonArms.Frame primaryMain = lower == null
                ? mainFrame : FirstPersonArms.mix(mainFrame, mainBase, form);
        // When the lower arms take a gesture, the frames drawn for the main arms ease back toward
        // base by form. mainFrame and offFrame keep the gesture for effect placement.
        FirstPersonArms.Frame primaryOff = lower == null
                ? offFrame : FirstPersonArms.mix(offFrame, offBase, form);
        // Drawn in the main-hand pass; the off arm is drawn here too because its own pass was
        // cancelled.
        if (mainCustom) {
            FirstPersonArms.draw(player, poseStack, collector, light, mainArm, primaryMain);
        }
        if (offCustom) {
            FirstPersonArms.draw(player, poseStack, collector, light, offArm, primaryOff);
        }
        // With the form up, both extra arms idle with age and then blend toward the lower gesture.
        if (form > EPS) {
            FirstPersonArms.Frame extraMain = SukunaExtraArms.idle(mainArm, age);
            FirstPersonArms.Frame extraOff = SukunaExtraArms.idle(offArm, age);
            if (lower != null) {
                // Healing only moves the lower arm on the side holding the
                // chest pose.
                float mainWeight = lower.kind() == SukunaExtraArms.Kind.HEAL
                        && mainPose != FirstPersonPose.CHEST ? 0.0F : lower.strength();
                // Healing moves only the extra arm on the side that holds the chest pose. Other
                // gestures use the Cast's strength for the main side and its offhand weight for
                // the other.
                float offWeight = lower.kind() == SukunaExtraArms.Kind.HEAL
                        && offPose != FirstPersonPose.CHEST ? 0.0F : lower.offhand();
                // The gesture frame is built from the current frame of that side, which HEAL uses
                // directly.
                FirstPersonArms.Frame gestureMain = lowerGesture(lower, mainArm, slim, true,
                        age, fuga, slash, mainFrame);
                FirstPersonArms.Frame gestureOff = lowerGesture(lower, offArm, slim, false,
                        age, fuga, slash, offFrame);
                extraMain = FirstPersonArms.mix(extraMain, gestureMain, mainWeight);
                extraOff = FirstPersonArms.mix(extraOff, gestureOff, offWeight);
                // The bow and heal gestures move mainFrame and offFrame toward the extra arms. The
                // main arms are already drawn, so this changes only where the bow, red orb, flame
                // and Purple effects are placed.
                if (lower.kind() == SukunaExtraArms.Kind.BOW || lower.kind() == SukunaExtraArms.Kind.HEAL) {
                    mainFrame = FirstPersonArms.mix(mainFrame, extraMain, form);
                    offFrame = FirstPersonArms.mix(offFrame, extraOff, form);
                }
            }
            // Drawn whenever the form is up, with the form weight passed on.
            SukunaExtraArms.draw(player, poseStack, collector, light, mainArm, extraMain, form);
            SukunaExtraArms.draw(player, poseStack, collector, light, offArm, extraOff, form);
        }
        // The bow runs between the off hand's fist (grip) and the main hand's fist (string).
        if (fuga[0] > EPS && domain <= EPS) {
            // A null cast counts as not amplified.
            FugaEntity fire = ClientFuga.cast(player);
            Vector3f grip = FirstPersonArms.fist(offFrame, offArm, slim);
            Vector3f string = FirstPersonArms.fist(mainFrame, mainArm, slim);
            // Adapts the Target interface to GojoLayers.submit on this event's collector and pose
            // stack.
            RedVisuals.Target target = (type, drawer) -> GojoLayers.submit(
                    collector, poseStack, type,
                    (pose, vc) -> drawer.accept(pose, vc));
            FugaVisuals.bow(target, grip, string, new Vector3f(0, 0, -1), new Vector3f(),
                    age, fuga[1], fuga[0], fire != null && fire.amplified());
        }
        // The held Red orb sits at a point 12.2 along the main arm's frame.
        if (mainPose == FirstPersonPose.RED) {
            drawHeldRed(player, poseStack, collector, FirstPersonArms.point(mainFrame, mainArm, slim, 12.2F), pt);
        }
        // The chest flame needs both arms present.
        if (offPose == FirstPersonPose.CHEST && !ClientArmInjury.missing(player, mainArm) && !ClientArmInjury.missing(player, offArm)) {
            drawChestFlame(poseStack, collector, FirstPersonArms.tip(offFrame, offArm, slim), offBlend, age);
        }
        // Fist aura on custom-drawn hands, fading under cast and Purple poses.
        if (ClientFists.isActive(player) && (stance > EPS || mainCustom)) {
            // Example: main aura with stance 1 and a Red pose at blend 0.6 gives 1 × (1 - 0.6) =
            // 0.4. A full Purple weight on that arm gives 0.
            float mainAura = (mainCustom ? Math.max(stance, mainEmpty ? 1.0F : 0.0F) : 0.0F)
                    * (1.0F - (mainPose != null ? mainBlend : 0.0F)) * (1.0F - purpleMain);
            // The off hand's aura comes from the stance alone, faded by its cast and Purple
            // weights.
            float offAura = stance * (1.0F - (offPose != null ? offBlend : 0.0F)) * (1.0F - purpleOff);
            // An aura needs an empty hand and an intact arm.
            if (mainAura > EPS && mainEmpty && !ClientArmInjury.missing(player, mainArm)) {
                drawFistAura(poseStack, collector, FirstPersonArms.fist(primaryMain, mainArm, slim),
                        age, mainAura, CombatStance.strikeWeight(punchMain));
            }
            if (offAura > EPS && player.getOffhandItem().isEmpty() && !ClientArmInjury.missing(player, offArm)) {
                // Offsetting age by 31 ticks desynchronises the off hand's motes from the main
                // hand's.
                drawFistAura(poseStack, collector, FirstPersonArms.fist(primaryOff, offArm, slim),
                        age + 31.0F, offAura, CombatStance.strikeWeight(punchOff));
            }
        }
        // The cast visuals draw only while Purple is casting. After the shot only the arm pose
        // remains.
        PurpleEntity purpleEntity = purpleOf(player);
        if (purpleEntity != null && purpleEntity.isCasting()) {
            // Blue forms at the left hand, red at the right.
            FirstPersonArms.Frame leftFrame = offArm == HumanoidArm.LEFT ? offFrame : mainFrame;
            // Frames are picked by physical side so blue goes to the left fingertip and red to the
            // right whichever hand is main.
            FirstPersonArms.Frame rightFrame = offArm == HumanoidArm.LEFT ? mainFrame : offFrame;
            // purple[5] is the cast age, and the separate entity age drives the visual animation.
            drawPurpleCast(poseStack, collector, purpleEntity,
                    FirstPersonArms.tip(leftFrame, HumanoidArm.LEFT, slim),
                    FirstPersonArms.tip(rightFrame, HumanoidArm.RIGHT, slim),
                    purple[5], purpleEntity.tickCount + pt);
        }

        // Blood beam clot held between the hands.
        if (bloodOn && bloodEntity != null && !bloodEntity.isRemoved()
                && bloodEntity.level() == player.level()) {
            // Frames are picked by side so the clot centres between the physical left and right
            // hands.
            FirstPersonArms.Frame left = mainArm == HumanoidArm.LEFT ? mainFrame : offFrame;
            FirstPersonArms.Frame right = mainArm == HumanoidArm.RIGHT ? mainFrame : offFrame;
            Vector3f center = BloodBeamVisuals.center(left, right, slim);
            // Same adapter as the bow: drawers submit through GojoLayers on this event's
            // collector.
            RedVisuals.Target bloodTarget = (type, drawer) -> GojoLayers.submit(collector, poseStack,
                    type, (pose, vc) -> drawer.accept(pose, vc));
            // The clot fades with both the entity's own fade and the pose blend.
            BloodBeamVisuals.clot(bloodTarget, center, new Vector3f(0, 0, -1), new Vector3f(),
                    blood.age(), bloodEntity.fade(pt) * blood.blend(), bloodEntity.getId(), true);
        }
    }

    /**
     * Builds the lower-arm frame for one side from the gesture that lowerCast chose.
     */
    private static FirstPersonArms.Frame lowerGesture(SukunaExtraArms.Cast cast,
                                                      HumanoidArm side, boolean slim,
                                                      boolean primary, float age,
                                                      float[] fuga,
                                                      float[] slash,
                                                      FirstPersonArms.Frame main) {
        // The storm depends only on side and age, so it skips the final cast wrap.
        if (cast.kind() == SukunaExtraArms.Kind.STORM) {
            return SukunaExtraArms.storm(side, age);
        }
        // Slash and bow reuse the main arms' frame builders; the sign reuses the shrine frame.
        FirstPersonArms.Frame frame = switch (cast.kind()) {
            case SLASH -> primary ? SlashAnimations.hand(side, slim, slash)
                    : SlashAnimations.offHand(side, slim, slash);
            case SIGN -> shrineFrame(side);
            case BOW -> fugaFrame(side, primary, fuga[1], fuga[2]);
            // HEAL, the remaining kind, copies that side's current frame.
            default -> main;
        };
        // Converts the chosen main-arm frame into the extra arm's frame for that side.
        return SukunaExtraArms.cast(side, slim, frame, age);
    }

    // Bow hold: the string hand draws back while the other holds the grip.
    private static FirstPersonArms.Frame fugaFrame(HumanoidArm arm, boolean string, float draw, float release) {
        // The string hand moves with draw. At 0 it is at (side × 0.06, -0.18, -0.76); at 1 it is
        // at (side × 0.29, -0.18, -0.40), back toward the shoulder.
        float side = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        Vector3f shoulder = new Vector3f(side * 0.34F, -0.51F, -0.30F);
        // Release pushes both hands forward by 0.06 on z.
        Vector3f hand = string
                ? new Vector3f(side * (0.06F + 0.23F * draw), -0.18F, -0.76F + 0.36F * draw - 0.06F * release)
                : new Vector3f(side * 0.22F, -0.16F, -0.89F - 0.06F * release);
        // The third vector passed to reach is mirrored by side, like the shoulder.
        return FirstPersonArms.reach(shoulder, hand, new Vector3f(side * 0.60F, -0.55F, -0.20F));
    }

    /**
     * Soul sign: hands close together at moderate depth, 0.11 from centre and 0.46 ahead.
     */
    private static FirstPersonArms.Frame soulFrame(HumanoidArm arm) {
        float side = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        // Shoulder and hand vectors are mirrored by side, so the pose is symmetric.
        return FirstPersonArms.reach(new Vector3f(side * 0.34F, -0.62F, -0.10F),
                new Vector3f(side * 0.11F, -0.21F, -0.46F), new Vector3f(side * 0.90F, -0.35F, 0.0F));
    }

    private static FirstPersonArms.Frame gardenFrame(HumanoidArm arm) {
        // Hands held lower and nearer than the Shrine sign, slightly staggered
        // in depth.
        float side = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        // The depth stagger is side × 0.018, so the right hand sits slightly nearer than the left.
        return FirstPersonArms.reach(new Vector3f(side * 0.34F, -0.62F, -0.20F),
                new Vector3f(side * 0.072F, -0.33F, -0.59F + side * 0.018F),
                new Vector3f(side * 0.82F, -0.59F, -0.13F));
    }

    // Hands meet at the centre, crossing slightly and staggered in depth.
    private static FirstPersonArms.Frame shrineFrame(HumanoidArm arm) {
        // Each hand's x is -side × 0.045, so each sits a little past the centre line on the other
        // side, which crosses them.
        float side = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        // The right hand is 0.018 nearer and the left 0.018 farther, so the crossed hands do not
        // overlap in depth.
        return FirstPersonArms.reach(new Vector3f(side * 0.34F, -0.55F, -0.35F),
                new Vector3f(-side * 0.045F, -0.16F, -0.64F + (side > 0.0F ? 0.018F : -0.018F)),
                new Vector3f(side * 0.45F, -0.65F, -0.10F));
    }

    // First-person combat guard, lowered while the hand re-equips.
    private static FirstPersonArms.Frame guardFrame(HumanoidArm arm, boolean lead, float punch, float otherPunch, float equip, float block, float recoil) {
        // Builds the guard from the stance curves, then lets CombatMovement adjust the same array
        // before it becomes a frame.
        float[] t = CombatStance.firstPerson(lead, punch, CombatStance.strikeWeight(otherPunch), block, recoil);
        CombatMovement.hands(t, arm, punch, otherPunch, block);
        // Example: at equip 0.5 both height slots, 1 and 4, drop by 0.3, so the guard sinks while
        // the hand re-equips.
        float dip = -0.6F * equip;
        t[1] += dip;
        t[4] += dip;
        return FirstPersonArms.reach(arm, t);
    }

    /**
     * The 200 variant starts from its wider hold frame.
     */
    private static FirstPersonArms.Frame purpleFrame(HumanoidArm arm, float[] purple) {
        FirstPersonArms.Frame hand = FirstPersonArms.reach(arm,
                purple.length > 6 && purple[6] > 0.0F ? PURPLE_200_HAND : PURPLE_HAND);
        // Merge, then fire: each stage blends from the previous result, so at full fire the merge
        // frame is fully replaced.
        FirstPersonArms.Frame merged = FirstPersonArms.mix(hand, FirstPersonArms.reach(arm, PURPLE_MERGE), purple[3]);
        return FirstPersonArms.mix(merged, FirstPersonArms.reach(arm, PURPLE_FIRE), purple[4]);
    }

    /**
     * Slot 1 weights the left arm and slot 2 the right, by physical side.
     */
    private static float purpleWeight(HumanoidArm arm, float[] purple) {
        // Example: blend 0.8 with arm weight 0.5 gives 0.4.
        return purple[0] * (arm == HumanoidArm.LEFT ? purple[1] : purple[2]);
    }

    /**
     * Right-arm constants, mirrored for the left arm.
     */
    private static Vector3f shoulderFor(FirstPersonPose pose, HumanoidArm arm) {
        // The switch covers all five enum values, so no default case is needed.
        return mirror(switch (pose) {
            case FORWARD -> NORMAL_SHOULDER;
            case RED -> RED_SHOULDER;
            case AMPLIFIED -> AMPLIFIED_SHOULDER;
            case CHEST -> CHEST_SHOULDER;
            case DOMAIN -> DOMAIN_SHOULDER;
        }, arm);
    }

    /**
     * Same mapping as shoulderFor, for aim directions.
     */
    private static Vector3f directionFor(FirstPersonPose pose, HumanoidArm arm) {
        return mirror(switch (pose) {
            case FORWARD -> NORMAL_DIRECTION;
            case RED -> RED_DIRECTION;
            case AMPLIFIED -> AMPLIFIED_DIRECTION;
            case CHEST -> CHEST_DIRECTION;
            case DOMAIN -> DOMAIN_DIRECTION;
        }, arm);
    }

    /**
     * Returns a new vector in both branches, so callers can modify the result without touching the
     * shared constants.
     */
    private static Vector3f mirror(Vector3f v, HumanoidArm arm) {
        return arm == HumanoidArm.RIGHT ? new Vector3f(v) : new Vector3f(-v.x, v.y, v.z);
    }

    /**
     * Draws the orb at the fingertip while Red is held, or a fading flare there after it has been
     * fired.
     */
    private static void drawHeldRed(AbstractClientPlayer player, PoseStack poseStack,
                                    SubmitNodeCollector collector, Vector3f tip, float pt) {
        // Uses the held check, so a thrown orb falls through to the afterglow path.
        RedEntity red = heldRed(player);
        if (red == null) {
            RedEntity released = RedEntity.CLIENT_BY_OWNER.get(player.getId());
            // A flare is drawn only if the released orb reports isFired. The afterglow is timed
            // from the shot.
            if (released != null && released.isFired()) {
                float glow = EffectTiming.afterglow(released.ticksSinceFired() + pt);
                // A very faint glow is skipped. The flare grows from 0.22 to 0.32 as the glow
                // rises to 1.
                if (glow > 0.003F) {
                    GojoLayers.submit(collector, poseStack, RedVisuals.type(BlueSphereLayer.FLARE),
                            (pose, vc) -> OrbGeometry.billboard(vc, pose, tip, LEFT, UP,
                                    0.22F + 0.10F * glow, OrbMath.argb(0xFF2448, 0.55F * glow)));
                }
            }
            return;
        }
        // The orb state is taken from the entity, so first-person and world rendering share its
        // age and form.
        RedVisuals.State state = new RedVisuals.State(red.tickCount + pt, red.getFormProgress(pt),
                red.isAmplified(), true, 1.0F, red.getId(), null);
        // Pushes the orb 0.05 further along the ray from the view origin through the fingertip, so
        // it sits just beyond the fingers.
        Vector3f at = new Vector3f(tip).add(new Vector3f(tip).normalize().mul(0.05F));
        // Publishes the view-space position under a key unique to this orb and marked as
        // first-person.
        PhotonAnchors.anchor("red:" + red.getId() + ":fp", PhotonAnchors.RED_HELD, red.isAmplified() ? 1 : 0,
                red.getFormProgress(pt), poseStack.last().pose().transformPosition(new Vector3f(at)), true, red);
        // The refraction lens is drawn only when hand distortion is enabled, at 0.30 of Red's lens
        // size.
        if (GojoShaders.handDistortion()) {
            RedVisuals.Lens lens = RedVisuals.refraction(state);
            handLens(poseStack, collector, at, lens.half() * 0.30F, lens.warp());
        }
        // The Black Flash aura radius tracks the orb's form. Example: fully formed and not
        // amplified gives 0.75; amplified gives about 1.05.
        boolean buffed = ClientBlackFlash.isBuffed(player.getId());
        // The orb is drawn through drawNearCamera, 0.58 of the way from the view origin at scale
        // 0.30.
        drawNearCamera(poseStack, collector, at, 0.58F, 0.30F, (target, center, cam) -> {
            RedVisuals.drawOrb(target, center, LEFT, UP, cam, state);
            if (buffed) {
                // 1.3949999 is the amplified size factor for this radius.
                float r = (red.isAmplified() ? 1.3949999F : 1.0F)
                        * OrbMath.smootherstep(state.form()) * 0.75F;
                BlackFlashVisuals.drawAura(target, center, r, cam, state.age(), red.getId(), 1.0F);
            }
        });
    }

    /**
     * Draws a screen-warp card centred at the point.
     */
    private static void handLens(PoseStack poseStack, SubmitNodeCollector collector, Vector3f at, float half, int warp) {
        // Skipped when the half size is tiny or the warp value's top byte is 0.
        if (half > EPS && (warp >>> 24) != 0) {
            Vector3f center = new Vector3f(at);
            GojoLayers.submit(collector, poseStack, GojoShaders.lens(),
                    (pose, vc) -> OrbGeometry.card(vc, pose, center, LEFT, UP, half, warp));
        }
    }

    // Draws scaled about a centre pulled toward the camera, so the effect
    // stays in front of the hand.
    private static void drawNearCamera(PoseStack poseStack, SubmitNodeCollector collector,
                                       Vector3f at, float toward, float size, ScaledDrawer drawer) {
        // Moves the draw to `toward` times its position and scales it by size × toward about that
        // point. Its apparent size is then that of a `size`-scaled draw at the original spot, but
        // nearer to the camera.
        float scale = size * toward;
        // Example: at = (0, 0, -1), toward 0.58, size 0.30 gives centre (0, 0, -0.58) and scale
        // 0.174.
        Vector3f center = new Vector3f(at).mul(toward);
        // cam is the pre-scale position that lands on the view origin after scaling. Example
        // above: cam = (0, 0, 2.753), and -0.58 + 0.174 × (2.753 + 0.58) = 0.
        Vector3f cam = new Vector3f(center).mul(1 - 1 / scale);
        // Wraps GojoLayers.submit for this collector and pose stack so drawers submit inside the
        // scaled pose.
        RedVisuals.Target target = (type, d) -> GojoLayers.submit(
                collector, poseStack, type, d::accept);
        // Scales about centre by translating it to the origin and back, and pops so later draws
        // are unaffected.
        poseStack.pushPose();
        poseStack.translate(center.x, center.y, center.z);
        poseStack.scale(scale, scale, scale);
        poseStack.translate(-center.x, -center.y, -center.z);
        drawer.draw(target, center, cam);
        poseStack.popPose();
    }

    /**
     * Draws the first-person Hollow Purple cast: blue and red at the hands,
     * their merge, the cast aura and the formed Purple.
     */
    private static void drawPurpleCast(PoseStack poseStack, SubmitNodeCollector collector,
                                       PurpleEntity purple, Vector3f leftTip, Vector3f rightTip,
                                       float castAge, float age) {
        // The four phase weights are blue forming, red forming, merging and the formed Purple, all
        // from the cast age.
        float bf = PurpleCast.blueForm(castAge);
        float rf = PurpleCast.redForm(castAge);
        float m = PurpleCast.merge(castAge);
        float f = PurpleCast.form(castAge);
        // fade falls as Purple forms, retiring the separate orbs.
        float fade = 1 - f;
        // The entity id seeds every random-looking detail, so the animation repeats the same way
        // for one cast.
        int seed = purple.getId();
        float scale = PurpleView.heldScale(purple.variant());
        // Fixed view-space point where the merged orbs and the formed Purple sit.
        Vector3f hold = new Vector3f(0.0F, -0.20F, -1.20F);
        // Each orb starts just above and in front of its fingertip and moves with merge to the
        // hold point, offset 0.09 to its side until Purple forms.
        Vector3f blue = new Vector3f(leftTip).add(0.0F, 0.04F, -0.05F)
                .lerp(new Vector3f(hold).add(-0.090F * fade, 0.0F, 0.0F), m);
        Vector3f red = new Vector3f(rightTip).add(0.0F, 0.04F, -0.05F)
                .lerp(new Vector3f(hold).add(0.090F * fade, 0.0F, 0.0F), m);
        // Swirl the two orbs around each other.
        PurpleCast.swirlPair(blue, red, new Vector3f(0, 0, -1), castAge);
        // At the start of the merge the orbs are pulled 72% of the way toward the camera; this
        // rises to 100% at full merge.
        float toward = Mth.lerp(m, 0.72F, 1.0F);
        boolean amplified = purple.isAmplified();
        // The red orb's fade and seed + 1 set it apart from the blue orb's seed.
        RedVisuals.State redState = new RedVisuals.State(age, rf, amplified, true, fade, seed + 1, null);
        float redScale = 0.24F * scale;
        // Blue shrinks to 40% of its formed size as Purple completes.
        float blueSize = bf * (1.0F - 0.6F * f);
        BlueVisuals blueState = PurpleVisuals.castBlue(age, blueSize, bf * fade, seed, amplified);
        // Publish the same positions used for drawing.
        publishCastAnchors(poseStack.last().pose(), purple, blue, red, hold, castAge,
                bf, rf, m, f, true);
        // All distortion lenses are skipped unless hand distortion is enabled.
        if (GojoShaders.handDistortion()) {
            // Distortion around each orb, between them while merging, and
            // around the formed Purple.
            if (bf > EPS && fade > EPS) {
                // Each orb's lens is scaled the same way as its drawn size.
                BlueOrbVisuals.Lens lens = BlueOrbVisuals.lens(blueState);
                handLens(poseStack, collector, blue, lens.half() * 0.42F * scale, lens.warp());
            }
            if (rf > EPS && fade > EPS) {
                RedVisuals.Lens lens = RedVisuals.refraction(redState);
                handLens(poseStack, collector, red, lens.half() * redScale, lens.warp());
            }
            // The merge lens sits midway between the orbs, and its twist direction comes from the
            // seed's parity.
            if (m > EPS) {
                float glow = 0.25F + 0.75F * m * m;
                // Example: at full merge with the orbs together, glow is 1 and field is 1.8, so
                // half is 0.81.
                float field = 0.5F * blue.distance(red) / 0.45F + (0.4F + 1.4F * m) * (0.6F + 0.4F * glow);
                float half = field * 0.45F;
                handLens(poseStack, collector, new Vector3f(blue).add(red).mul(0.5F), half,
                        GojoShaders.warp(-0.15F * m,
                                (0.22F + 0.38F * m) * ((seed & 1) == 0 ? 1.0F : -1.0F),
                                0.4F + 0.6F * m,
                                Math.min(1.0F, (fade + 0.3F * f) * (0.3F + 0.9F * m))));
            }
            // The formed Purple's lens scales with form.
            if (f > EPS) {
                float energy = PurpleCast.energy(castAge);
                // The constants give about 1.03 × f × scale when amplified and 0.95 × f × scale
                // otherwise.
                float half = (purple.isAmplified() ? 3.15F : 2.9F) * 1.26F * 0.42F * f * 0.62F * scale;
                handLens(poseStack, collector, hold, half,
                        GojoShaders.warp(purple.isAmplified() ? -0.55F : -0.42F,
                                purple.isAmplified() ? 0.86F : 0.70F, 0.98F,
                                0.30F * Math.min(1.0F, f * 1.6F) * (0.75F + 0.25F * energy)));
            }
        }
        // Blue is drawn at its lerped position, pulled toward the camera by `toward`.
        if (bf > EPS && fade > EPS) {
            drawNearCamera(poseStack, collector, blue, toward, 0.42F * scale, (target, center, cam) ->
                    BlueOrbVisuals.drawAt(target, center, LEFT, UP, cam, blueState,
                            0.0F, seed, false, false, 0.45F));
        }
        // Red is drawn the same way at its own scale, 0.24 × the held scale.
        if (rf > EPS && fade > EPS) {
            drawNearCamera(poseStack, collector, red, toward, redScale, (target, center, cam) ->
                    RedVisuals.drawOrb(target, center, LEFT, UP, cam, redState));
        }
        // The merge effect is drawn without any pull toward the camera.
        if (m > EPS) {
            Vector3f mid = new Vector3f(blue).add(red).mul(0.5F);
            drawNearCamera(poseStack, collector, mid, 1.0F, 0.45F, (target, center, cam) -> {
                // Dividing the offsets by 0.45 cancels the draw scale, so after scaling the
                // endpoints land on the orbs' real positions.
                Vector3f b = new Vector3f(blue).sub(mid).div(0.45F).add(center);
                Vector3f r = new Vector3f(red).sub(mid).div(0.45F).add(center);
                PurpleVisuals.drawMerge(target, b, r, LEFT, UP, cam, age, m, fade + 0.3F * f, seed);
            });
        }
        // The cast aura from red's appearance through the formed Purple.
        if (rf > EPS || m > EPS || f > EPS) {
            // The aura's centre moves from the orbs' midpoint to the hold point as Purple forms.
            Vector3f birth = new Vector3f(blue).add(red).mul(0.5F).lerp(hold, f);
            float castEnergy = PurpleCast.energy(castAge);
            // 0.52919996 is a size factor for the aura radius.
            drawNearCamera(poseStack, collector, birth, 0.46F, 0.80F,
                    (target, center, cam) -> PurpleVisuals.drawCastAura(target, center, cam,
                            age, seed, 0.52919996F * scale
                                    * PurpleView.growth(purple.variant()) * 0.60F, rf, m, f, castEnergy,
                            amplified, 0.22F));
        }
        if (f > EPS) {
            // The formed Purple, with the Black Flash aura when buffed.
            boolean buffed = ClientBlackFlash.isBuffed(purple.getOwnerEntityId());
            // The formed Purple is drawn at the hold point, with energy multiplied by 1.7 for the
            // 200 cast.
            drawNearCamera(poseStack, collector, hold, 0.46F, 0.62F, (target, center, cam) -> {
                PurpleVisuals.drawPurple(target, center, LEFT, UP, cam,
                        new PurpleVisuals.State(age, 0.42F * f * scale,
                                Math.min(1.0F, f * 1.6F), 0.6F * PurpleCast.impact(castAge),
                                PurpleCast.energy(castAge) * (purple.is200() ? 1.7F : 1.0F),
                                seed, null, purple.isAmplified())
                        .withGrowth(PurpleView.growth(purple.variant())));
                // Buffed means the cast's owner is marked by ClientBlackFlash.
                if (buffed) {
                    BlackFlashVisuals.drawAura(target, center,
                            0.52919996F * f * scale * PurpleView.growth(purple.variant()),
                            cam, age, seed, Math.min(1.0F, f * 1.6F));
                }
            });
        }
    }

    /**
     * Publishes the view-space centres of the Hollow Purple cast phases drawn
     * by {@link #drawPurpleCast}.
     */
    public static void publishCastAnchors(Matrix4f toView, PurpleEntity purple,
                                          Vector3f blue, Vector3f red, Vector3f hold,
                                          float castAge, float bf, float rf, float m, float f,
                                          boolean firstPerson) {
        // Does nothing unless PhotonAnchors reports it wants anchors.
        if (!PhotonAnchors.wanted()) {
            return;
        }
        // Keys carry the entity id and a ":fp" suffix for first person, so first- and third-person
        // anchors do not collide.
        String tag = ":" + purple.getId() + (firstPerson ? ":fp" : "");
        float fade = 1 - f;
        // Each phase is published only above a small weight, and the separate orbs stop once
        // Purple is about 90% formed.
        if (bf > 0.05F && fade > 0.1F) {
            PhotonAnchors.anchor("pblue" + tag, PhotonAnchors.CAST_BLUE,
                    purple.variant(), bf, toView.transformPosition(new Vector3f(blue)), firstPerson, purple);
        }
        if (rf > 0.05F && fade > 0.1F) {
            PhotonAnchors.anchor("pred" + tag, PhotonAnchors.CAST_RED,
                    purple.variant(), rf, toView.transformPosition(new Vector3f(red)), firstPerson, purple);
        }
        // The merge anchor follows the same midpoint-to-hold path as the drawn cast aura.
        if (m > 0.02F && f < 0.9F) {
            PhotonAnchors.anchor("pmerge" + tag, PhotonAnchors.CAST_MERGE,
                    purple.variant(), m,
                    toView.transformPosition(new Vector3f(blue).add(red).mul(0.5F).lerp(hold, f)), firstPerson, purple);
        }
        // The impact anchor sits at the hold point.
        float impact = PurpleCast.impact(castAge);
        if (impact > 0.02F) {
            PhotonAnchors.anchor("pimpact" + tag, PhotonAnchors.CAST_IMPACT,
                    purple.variant(), impact, toView.transformPosition(new Vector3f(hold)), firstPerson, purple);
        }
    }

    // RCT flame: a soft core with black and white flipbook flames rising from
    // the palm.
    private static void drawChestFlame(PoseStack poseStack, SubmitNodeCollector collector,
                                       Vector3f palm, float blend, float age) {
        // Two layers, black then white, of six flames each. Every flame cross-fades between two of
        // four flipbook textures.
        Vector3f left = new Vector3f(-1, 0, 0);
        Vector3f up = new Vector3f(0, 1, 0);
        // The flame base sits 0.02 above the palm.
        Vector3f base = new Vector3f(palm).add(0.0F, 0.02F, 0.0F);
        // Soft glow under the flame.
        GojoLayers.submit(collector, poseStack, RedVisuals.type(BlueSphereLayer.FLARE),
                (pose, vc) -> OrbGeometry.billboard(vc, pose, base, left, up, 0.22F, OrbMath.argb(0xFFFFFF, 0.45F * blend * (0.85F + 0.15F * Mth.sin(age * 1.7F)))));
        // Layer 0 is the black flames, which are slightly larger and less opaque.
        for (int layer = 0; layer < 2; layer++) {
            boolean black = layer == 0;
            for (int i = 0; i < 6; i++) {
                // Deterministic per flame and layer, so flames keep their timing and placement
                // between frames.
                int seed = i * 977 + layer * 131;
                // Each flame loops every 7 to 11 ticks, offset by its own phase.
                float period = 7.0F + 4.0F * OrbMath.hash01(seed);
                float phase = OrbMath.frac(age / period + OrbMath.hash01(seed + 1));
                // The flipbook reaches frame 3 at three quarters of the loop and holds it.
                // Example: phase 0.5 gives frame 2 with cross-fade 0, so only frame 2 is drawn.
                float frameTime = Math.min(3.0F, phase * 4.0F);
                int frame = (int) frameTime;
                float frameBlend = OrbMath.smootherstep(frameTime - frame);
                // Size and alpha peak mid-life through sin(π × phase) and scale with the RCT
                // blend.
                float size = (black ? 0.075F : 0.06F) * (0.6F + 0.7F * Mth.sin(phase * (float) Math.PI)) * blend;
                // Flames drift sideways with their seed and age and rise 0.16 over a loop.
                Vector3f center = new Vector3f(base).add((OrbMath.hash01(seed + 2) - 0.5F) * 0.12F + 0.02F * Mth.sin(age * 0.5F + i), phase * 0.16F, (OrbMath.hash01(seed + 3) - 0.5F) * 0.06F);
                float alpha = (black ? 0.8F : 0.95F) * Mth.sin(phase * (float) Math.PI) * blend;
                // Two samples per flame: the current frame and the next, weighted by the smoothed
                // cross-fade.
                for (int sample = 0; sample < 2; sample++) {
                    float weight = sample == 0 ? 1.0F - frameBlend : frameBlend;
                    // A sample with no weight is skipped, which avoids a wasted draw.
                    if (weight <= EPS) {
                        continue;
                    }
                    // The frame index is capped at 3 so the next-frame sample never reaches a
                    // fifth texture.
                    Identifier texture = ValmeTra.id("textures/particle/rct_flame_" + Math.min(3, frame + sample) + ".png");
                    int color = OrbMath.argb(black ? 0x0A080C : 0xFFFFFF, alpha * weight);
                    collector.submitCustomGeometry(poseStack, RenderTypes.entityTranslucentEmissive(texture),
                            (pose, vc) -> OrbGeometry.billboard(vc, pose, center, left, up, size, color));
                }
            }
        }
    }

    // Reinforcement glow around the fist: two additive glow shells and a few
    // orbiting motes, brighter during a punch.
    private static void drawFistAura(PoseStack poseStack, SubmitNodeCollector collector,
                                     Vector3f fist, float age, float strength, float punch) {
        // Controlled by the reinforcement visuals client setting, with true passed as the default.
        if (!ClientConfig.reinforcementVisuals(true)) {
            return;
        }
        // A non-default tint colours the shells and draws the motes with the
        // glow shader.
        int energyTint = ClientFists.tint(Minecraft.getInstance().player);
        // Any tint other than 0x46B9FF counts as custom and switches the shell colours and mote
        // shader.
        boolean custom = energyTint != 0x46B9FF;
        Vector3f left = new Vector3f(-1, 0, 0);
        Vector3f up = new Vector3f(0, 1, 0);
        // Strength scales a slow pulse between 0.85 and 1 times.
        float breathe = (0.85F + 0.15F * Mth.sin(age * 0.23F)) * strength;
        // A full punch nearly doubles the brightness (1.9×) and grows the shells by about 13%.
        float flare = 1.0F + 0.9F * punch;
        // Outer shell, 0.13 across at rest. Its alpha is capped at 1.
        GojoLayers.submit(collector, poseStack, RedVisuals.type(BlueSphereLayer.FLARE),
                (pose, vc) -> OrbGeometry.billboard(vc, pose, fist, left, up, 0.13F * (0.85F + 0.15F * flare), OrbMath.argb(custom ? energyTint : 0x237FFF, Math.min(1.0F, 0.190F * breathe * flare))));
        // Inner shell at half size. With a custom tint it uses the tint mixed halfway with
        // 0xFFFFFF.
        GojoLayers.submit(collector, poseStack, RedVisuals.type(BlueSphereLayer.FLARE),
                (pose, vc) -> OrbGeometry.billboard(vc, pose, fist, left, up, 0.067F * (0.85F + 0.15F * flare), OrbMath.argb(custom ? OrbMath.mixRgb(energyTint, 0xFFFFFF, 0.5F) : 0x8BDFFF, Math.min(1.0F, 0.140F * breathe * flare))));
        // Motes orbiting the fist.
        for (int i = 0; i < 7; i++) {
            // Seeds are fixed per mote, so each mote keeps its own orbit.
            int seed = i * 613 + 7;
            float period = 14.0F + 10.0F * OrbMath.hash01(seed);
            float phase = OrbMath.frac(age / period + OrbMath.hash01(seed + 1));
            // Even and odd motes orbit in opposite directions.
            float angle = OrbMath.hash01(seed + 2) * 6.2831855F + age * 0.09F * (i % 2 == 0 ? 1.0F : -1.0F);
            // The orbit tightens by up to 40% as a mote ages through its 14 to 24 tick loop.
            float radius = (0.04F + 0.035F * OrbMath.hash01(seed + 3)) * (1.0F - 0.4F * phase);
            // The orbit is squashed to 60% in depth, and motes rise 0.07 over their life.
            Vector3f center = new Vector3f(fist).add(Mth.cos(angle) * radius, (OrbMath.hash01(seed + 4) - 0.5F) * 0.08F + phase * 0.07F, Mth.sin(angle) * radius * 0.6F);
            // Motes fade in and out over each loop.
            float fade = Mth.sin(phase * (float) Math.PI);
            float size = (0.012F + 0.012F * OrbMath.hash01(seed + 5)) * fade;
            // Custom tints vary by i % 3, mixed 0%, 15% or 30% toward 0xFFFFFF. Default tints
            // cycle through FIST_TINTS.
            int tint = custom ? OrbMath.mixRgb(energyTint, 0xFFFFFF, 0.15F * (i % 3))
                    : FIST_TINTS[i % FIST_TINTS.length];
            // Mote alpha also scales with aura strength.
            int color = OrbMath.argb(tint, 0.60F * fade * strength);
            Identifier texture = ValmeTra.id("textures/particle/blue_mote_" + (i % 3) + ".png");
            // Custom tints draw with the glow render type; default ones use the mote texture
            // chosen by i % 3.
            collector.submitCustomGeometry(poseStack, custom ? GojoShaders.glow()
                            : RenderTypes.entityTranslucentEmissive(texture),
                    (pose, vc) -> OrbGeometry.billboard(vc, pose, center, left, up, size, color));
        }
    }

    // Default mote tints
    private static final int[] FIST_TINTS = {0x6BC7FF, 0x4785FF, 0x8085FF, 0xADE0FF};

    /**
     * Clamped Hermite ramp from edge0 to edge1. Example: smoothstep(13, 20, 16.5) has t = 0.5 and
     * returns 0.5.
     */
    private static float smoothstep(float edge0, float edge1, float x) {
        // The clamp keeps the result at 0 before edge0 and at 1 after edge1.
        float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }
}
