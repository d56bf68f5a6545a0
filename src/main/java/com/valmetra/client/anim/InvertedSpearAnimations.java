/*
 * Drives client-side swing, guard and recoil animation for entities holding weapons that
 * InvertedSpearCombat.tool accepts, in first and third person. Each client tick, tick() updates a
 * per-entity Motion record: swing start, combo variant, the pose carried over from the interrupted
 * swing, and guard and recoil timing. sample() turns that record into blend weights for nine
 * channels plus guard and recoil. The first-person hand event draws arms and weapon straight from
 * those weights. For third person, a render-state modifier packs them into a 24-slot array that
 * the custom arm pose, body lean and thirdPerson read back.
 */
package com.valmetra.client.anim;

import com.valmetra.ValmeTra;
import com.valmetra.ability.InvertedSpearCombat;
import com.valmetra.client.ClientArmInjury;
import com.valmetra.client.ClientTojiDash;
import com.valmetra.client.render.GojoShaders;
import com.valmetra.client.render.InvertedSpearRenderer;
import com.valmetra.client.render.SpearWind;
import com.valmetra.item.SpiritItems;
import com.valmetra.sound.ModSounds;
import com.google.common.reflect.TypeToken;
import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.doubles.Double2DoubleFunction;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import mod.azure.azurelib.animation.easing.AzEasingTypes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.asm.enumextension.EnumProxy;
import net.neoforged.neoforge.client.IArmPoseTransformer;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side swing, guard and recoil animation for held spear and katana weapons.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class InvertedSpearAnimations {
	// Custom arm pose that drives the third-person arm angles.
	public static final EnumProxy<HumanoidModel.ArmPose> POSE = new EnumProxy<>(HumanoidModel.ArmPose.class, false, false, (IArmPoseTransformer) InvertedSpearAnimations::pose);
	/**
	 * Render-state slot holding the packed SIZE-long motion array written by the state modifier
	 * and read by pose() and thirdPerson().
	 */
	private static final ContextKey<float[]> MOTION = new ContextKey<>(ValmeTra.id("inverted_spear_motion"));
	/**
	 * Weak keys let unloaded entities drop out; tick() also removes an entry as soon as neither
	 * hand holds a tool.
	 */
	private static final Map<LivingEntity, Motion> STATES = new WeakHashMap<>();
	/**
	 * Ease-in-out cubic curve used to shape the guard ramp.
	 */
	private static final Double2DoubleFunction EASE = AzEasingTypes.EASE_IN_OUT_CUBIC.buildTransformer(null);

	// Length of one swing in ticks.
	public static final float SWING_TICKS = 14F;
	/**
	 * A swing that starts within this many ticks of the previous start continues the combo instead
	 * of resetting to FOREHAND.
	 */
	public static final int COMBO_TICKS = 26;
	/**
	 * Variant v owns channels 3v, 3v+1 and 3v+2, which are its wind, cut and follow phases.
	 */
	public static final int FOREHAND = 0, BACKHAND = 1, THRUST = 2;
	/**
	 * Three variants times three phases.
	 */
	private static final int CHANNELS = 9;

    private static final float GRIP_CENTER_Y = -0.150f;
    /**
     * Degrees of forward weapon tilt at rest, scaled away by guard; first person applies it
     * negated and third person as is.
     */
    private static final float IDLE_FORWARD_TILT = 35.0F;

	// Per-channel weights for third-person arm angles, body coupling and weapon grip.
	private static final float[][] ARM = {{-.65F, .62F, .65F}, {-1.1F, -.85F, -1.15F}, {.4F, -.3F, -.15F}, {-1.15F, -.55F, -.95F}, {-1F, .7F, .55F}, {.35F, .3F, .25F}, {.45F, .25F, .12F}, {-1.38F, -.18F, -.06F}, {.12F, .04F, 0F}};
	/**
	 * Column indices into BODY; RECOIL is a slot in the packed render array, not a BODY column.
	 */
	private static final int TWIST = 0, LEAN = 1, ROLL = 2, SHIFT = 3, DROP = 4, FRONT = 5, BACK = 6, STAGGER = 7, RECOIL = 23;
	/**
	 * Per-channel body weights, one row per channel with columns named by TWIST through STAGGER.
	 */
	private static final float[][] BODY = {{.3F, -.04F, .05F, .6F, .3F, -.10F, .18F, .4F}, {-.42F, .16F, -.07F, -.7F, 1F, -.42F, .38F, 1.2F}, {-.15F, .06F, -.03F, -.3F, .5F, -.12F, .10F, .6F}, {-.4F, .02F, -.06F, -.6F, .3F, -.05F, .12F, .4F}, {.42F, .14F, .07F, .6F, .9F, -.3F, .32F, 1.1F}, {.12F, .05F, .02F, .2F, .4F, -.1F, .10F, .5F}, {.4F, -.1F, 0F, .4F, .7F, -.02F, .3F, .6F}, {-.36F, .34F, 0F, -.3F, 1.8F, -.78F, .6F, 2.4F}, {-.06F, .06F, 0F, 0F, .7F, -.2F, .16F, .9F}};
	/**
	 * Third-person weapon rotation in degrees per channel, columns are Y, X and Z.
	 */
	private static final float[][] GRIP3 = {{-12F, -10F, -30F}, {28F, 50F, 60F}, {10F, 15F, 20F}, {18F, 5F, 55F}, {-24F, 40F, -50F}, {-8F, 12F, -18F}, {6F, 40F, -6F}, {-4F, 56F, 0F}, {0F, 6F, 0F}};
	// First-person fist offset (GRIP1) and rotation (ROT1) per channel.
	private static final float[][] GRIP1 = {{.10F, .16F, .08F}, {-.44F, .09F, -.06F}, {-.10F, -.04F, .04F}, {-.34F, .20F, .05F}, {.02F, .10F, -.10F}, {.06F, -.04F, .03F}, {.08F, .05F, .30F}, {-.20F, .10F, -.58F}, {0F, -.03F, .06F}};
	/**
	 * Columns are yaw, pitch and roll in degrees, applied in firstGrip in that order.
	 */
	private static final float[][] ROT1 = {{-12F, -18F, -30F}, {28F, 12F, 92F}, {6F, 6F, 10F}, {10F, -12F, 62F}, {-24F, 8F, -78F}, {-6F, 6F, -10F}, {8F, -44F, -6F}, {16F, -52F, 0F}, {0F, -4F, 0F}};
	/**
	 * Packed render array layout: 0-8 channel weights, 9 guard, 10 off-hand guard flag, 11 swing
	 * age, 12-20 carry, 21 variant, 22 off-hand swing flag, 23 recoil pulse.
	 */
	private static final int GUARD = 9, OFF_GUARD = 10, AGE = 11, CARRY = 12, VARIANT = 21, OFF_SWING = 22, SIZE = 24;

	/**
	 * Per-entity timing state; all tick values are entity.tickCount readings. The -100 defaults
	 * make every age large, so movement() clamps t to 1 and every channel reads 0 until a real
	 * swing starts.
	 */
	private static final class Motion {
		/**
		 * Guard rises or falls 0.2 per tick; oldGuard is the previous tick's value for
		 * partial-tick interpolation.
		 */
		float guard, oldGuard;
		/**
		 * lastSwing and lastHurt hold the previous tick's swingTime and hurtTime so tick() can
		 * detect restarts and new hits.
		 */
		int lastSwing = -1, start = -100, variant, lastHurt, recoilStart = -100, fullAt = -100, sprintAt = -100;
		/**
		 * predicted marks a swing already started by the attack key, so the next detected swing
		 * start is consumed without restarting.
		 */
		boolean wasSwinging, offGuard, predicted;
		/**
		 * Channel weights captured at the moment a new swing began; movement() blends from these
		 * into the new swing.
		 */
		float[] carry = new float[CHANNELS];
	}

	/**
	 * Clamps t to [0, 1] before easing, so out-of-range ages give exactly 0 or 1.
	 */
	public static float ease(float t) { return (float) EASE.applyAsDouble(Mth.clamp(t, 0F, 1F)); }

	/**
	 * Picks the next swing variant. Black rope just alternates forehand and backhand. Otherwise
	 * sprinting forces THRUST, a swing within COMBO_TICKS steps 0, 1, 2, 0, and anything later
	 * restarts at FOREHAND; for example variant 1 with a start 20 ticks ago gives 2.
	 */
	private static int next(LivingEntity entity, Motion anim) {
		if (entity.getItemInHand(swingHand(entity)).is(SpiritItems.BLACK_ROPE.get())) return anim.variant == FOREHAND ? BACKHAND : FOREHAND;
		return lunging(entity, anim) ? THRUST : entity.tickCount - anim.start <= COMBO_TICKS ? (anim.variant + 1) % 3 : FOREHAND;
	}

	/**
	 * Counts as lunging for three ticks after sprinting stops, so a swing just after releasing
	 * sprint still thrusts.
	 */
	private static boolean lunging(LivingEntity entity, Motion anim) { return entity.isSprinting() || entity.tickCount - anim.sprintAt <= 3; }

	/**
	 * A null swinging arm is treated as the main hand.
	 */
	private static InteractionHand swingHand(LivingEntity entity) { return entity.swingingArm == null ? InteractionHand.MAIN_HAND : entity.swingingArm; }

	/**
	 * Smootherstep 6t^5 - 15t^4 + 10t^3 on clamped t: 0 at or below 0, 1 at or above 1, with zero
	 * slope at both ends.
	 */
	private static float flow(float t) { t = Mth.clamp(t, 0F, 1F); return t * t * t * (t * (t * 6F - 15F) + 10F); }

	/**
	 * Brief pulse: rises over the first 3.5% of the swing and falls back by 13.5%.
	 */
	private static float wind(float t) { return flow(t / .035F) * (1F - flow((t - .035F) / .100F)); }

	/**
	 * Rises over the first 12% of the swing, holds until 22%, then fades out by the end.
	 */
	private static float cut(float t) { return flow(t / .12F) * (1F - flow((t - .22F) / .78F)); }

	/**
	 * Rises between 12% and 36% and fades from 46% to the end; at t = .5 it is about .996 while
	 * cut is about .75.
	 */
	private static float follow(float t) { return flow((t - .12F) / .24F) * (1F - flow((t - .46F) / .54F)); }

	/**
	 * Returns nine weights at a swing age in ticks. Only the active variant's three channels are
	 * nonzero, and the first 6% of the swing (under one tick) blends from carry. Example: 7 ticks
	 * gives t = .5, join = 1, so a BACKHAND swing yields channels 3-5 of about 0, .75 and .996,
	 * and 0 elsewhere.
	 */
	public static float[] movement(float ticks, float[] carry, int variant) {
		float t = Mth.clamp(ticks / SWING_TICKS, 0F, 1F), join = flow(t / .06F);
		float[] own = {wind(t), cut(t), follow(t)};
		float[] out = new float[CHANNELS];
		// A null carry blends from zero.
		for (int i = 0; i < CHANNELS; i++) out[i] = Mth.lerp(join, carry == null ? 0F : carry[i], i / 3 == variant ? own[i % 3] : 0F);
		return out;
	}

	/**
	 * Runs at lowest priority so the swing begins on the key press itself, before the entity tick
	 * reports it.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void localSwing(InputEvent.InteractionKeyMappingTriggered event) {
		LocalPlayer player = Minecraft.getInstance().player;
		// Only the main hand is checked here; using an item (guarding) blocks the swing.
		if (!event.isAttack() || player == null || player.isUsingItem() || !InvertedSpearCombat.tool(player.getMainHandItem())) return;
		// The state is created before the early return below, so even a blocked press leaves an
		// entry.
		Motion a = STATES.computeIfAbsent(player, key -> new Motion());
		// Presses in the first three ticks of a running swing don't restart it.
		if (player.swinging && player.swingTime < 3) return;
		// Freezes the current pose into carry before the variant and start change, so the new
		// swing blends from where the old one was.
		a.carry = movement(player.tickCount - 1 - a.start, a.carry, a.variant);
		a.variant = next(player, a);
		a.start = player.tickCount - 1;
		// Tells tick() to skip the restart it would otherwise do when swinging turns on.
		a.predicted = true;
		player.level().playLocalSound(player.getX(), player.getEyeY(), player.getZ(), ModSounds.SPEAR_SWING.get(), SoundSource.PLAYERS, 0.65F, 1F, false);
	}

	/**
	 * Runs after every entity tick on the client; this is the only place guard, recoil and
	 * non-predicted swing starts advance.
	 */
	@SubscribeEvent
	public static void tick(EntityTickEvent.Post event) {
		// Server-side ticks and non-living entities are ignored.
		if (!(event.getEntity() instanceof LivingEntity entity) || !entity.level().isClientSide()) return;
		// Dropping the state when no tool is held resets sample() to zeros and swingAge() to 100.
		if (!InvertedSpearCombat.tool(entity.getMainHandItem()) && !InvertedSpearCombat.tool(entity.getOffhandItem())) {
			STATES.remove(entity);
			return;
		}
		Motion a = STATES.computeIfAbsent(entity, key -> new Motion());
		if (entity.isSprinting()) a.sprintAt = entity.tickCount;
		// A swing starts when swinging turns on, or when swingTime falls below last tick's value,
		// meaning the swing was restarted mid-animation.
		boolean started = entity.swinging && (!a.wasSwinging || entity.swingTime < a.lastSwing);
		// A predicted swing was already set up by localSwing, so only the flag is cleared; this
		// keeps it from restarting and playing a second sound.
		if (started && a.predicted) a.predicted = false;
		else if (started) {
			a.carry = movement(entity.tickCount - 1 - a.start, a.carry, a.variant);
			// While the dash is active the swing is always a thrust.
			a.variant = ClientTojiDash.spearDash(entity) ? THRUST : next(entity, a);
			a.start = entity.tickCount - 1;
			// Pitch 1.1 for thrust, .92 backhand, .96 forehand, plus up to .08 random.
			float pitch = a.variant == THRUST ? 1.1F : a.variant == BACKHAND ? .92F : .96F;
			if (InvertedSpearCombat.tool(entity.getItemInHand(swingHand(entity))) && !entity.isUsingItem()) entity.level().playLocalSound(entity.getX(), entity.getEyeY() - .3D, entity.getZ(), ModSounds.SPEAR_SWING.get(), SoundSource.PLAYERS, .65F, pitch + entity.getRandom().nextFloat() * .08F, false);
		}
		// Stored after the start check, which compares against last tick's values.
		a.lastSwing = entity.swingTime; a.wasSwinging = entity.swinging; a.oldGuard = a.guard;
		boolean guarding = entity.isUsingItem() && InvertedSpearCombat.tool(entity.getUseItem());
		// The guarding hand is remembered after guarding ends, so the fade-out stays on the same
		// arm.
		if (guarding) a.offGuard = entity.getUsedItemHand() == InteractionHand.OFF_HAND;
		// Full guard takes five ticks to reach and five to release.
		a.guard = Mth.clamp(a.guard + (guarding ? .2F : -.2F), 0F, 1F);
		// Marks the tick the guard first hits 1, which starts the settle wobble in sample().
		if (guarding && a.guard >= 1F && a.oldGuard < 1F) a.fullAt = entity.tickCount;
		// Taking a hit while mostly guarding starts a short recoil pulse.
		if (entity.hurtTime > a.lastHurt && a.guard > .5F) a.recoilStart = entity.tickCount;
		// A hit is seen as hurtTime rising above last tick's value.
		a.lastHurt = entity.hurtTime;
	}

	/**
	 * Returns 11 values: nine channel weights, then eased guard at GUARD and the recoil pulse at
	 * OFF_GUARD. An entity with no state gets all zeros.
	 */
	public static float[] sample(LivingEntity entity, float pt) {
		Motion a = STATES.get(entity); float[] out = new float[11]; if (a == null) return out;
		float[] w = movement(entity.tickCount - 1 + pt - a.start, a.carry, a.variant);
		System.arraycopy(w, 0, out, 0, CHANNELS);
		// Over six ticks after full guard, a small overshoot is added: at settle .5 it is .06 x
		// sin(pi/2) x .5 = .03, so guard can briefly exceed 1.
		float settle = Mth.clamp((entity.tickCount - 1 + pt - a.fullAt) / 6F, 0F, 1F);
		out[GUARD] = ease(Mth.lerp(pt, a.oldGuard, a.guard)) + .06F * (float) Math.sin(Math.PI * settle) * (1F - settle);
		// Recoil lasts seven ticks: it rises over the first 1.4 ticks, then fades; it is 0 outside
		// that window.
		float r = (entity.tickCount - 1 + pt - a.recoilStart) / 7F; out[OFF_GUARD] = r < 0F || r > 1F ? 0F : flow(r / .2F) * (1F - flow((r - .2F) / .8F));
		// Toji's dash blends the swing into the thrust cut and fades the guard out.
		float dash = ClientTojiDash.spearWeight(entity, pt);
		// At full dash weight every channel except 7 (the thrust cut) is 0, channel 7 is 1, and
		// guard is 0.
		if (dash > 0F) {
			for (int i = 0; i < CHANNELS; i++) out[i] = Mth.lerp(dash, out[i], i == 7 ? 1F : 0F);
			out[GUARD] *= 1F - dash;
		}
		return out;
	}

	/**
	 * 100 with no state, which movement() treats as a finished swing.
	 */
	public static float swingAge(LivingEntity entity, float pt) { Motion a = STATES.get(entity); return a == null ? 100F : entity.tickCount - 1 + pt - a.start; }

	/**
	 * FOREHAND when the entity has no state.
	 */
	public static int variant(LivingEntity entity) { Motion a = STATES.get(entity); return a == null ? 0 : a.variant; }

	// Weighted sum of one table column over all channels.
	private static float sum(float[] w, float[][] table, int column, float scale) { float sum = 0F; for (int i = 0; i < CHANNELS; i++) sum += w[i] * table[i][column]; return sum * scale; }

	/**
	 * Sine of age times rate plus phase; used only scaled by guard, for idle breathing while
	 * guarding.
	 */
	private static float sway(float age, float rate, float phase) { return (float) Math.sin(age * rate + phase); }

	/**
	 * Builds the first-person arm frame from a fixed shoulder, a grip target and knuckle hint,
	 * passed to FirstPersonArms.reach. Guard pulls the grip inward, up and back, recoil pushes it
	 * the other way, and equip progress lowers it by up to .55. Side mirrors x for the left arm.
	 */
	private static FirstPersonArms.Frame frame(int side, float[] w, float guard, float recoil, float equip, float age) {
		float swayX = .012F * guard * sway(age, .11F, 0F), swayY = .010F * guard * sway(age, .07F, 1.3F);
		Vector3f shoulder = new Vector3f(side * .34F, -.640F, -.270F);
		Vector3f grip = new Vector3f(side * (.43F - .31F * guard + sum(w, GRIP1, 0, 1F) + .04F * recoil) + side * swayX, -.48F + .26F * guard + sum(w, GRIP1, 1, 1F) - .08F * recoil + swayY - equip * .55F, -.91F + .23F * guard + sum(w, GRIP1, 2, 1F) + .16F * recoil);
		Vector3f knuckles = new Vector3f(side * .80F, -.50F, .15F);
		return FirstPersonArms.reach(shoulder, grip, knuckles);
	}

	/**
	 * Weapon matrix for first person: translate to the fist, then yaw, pitch and roll from ROT1
	 * plus guard, recoil and sway terms, then weaponYaw, scale .62 and a .15 lift.
	 */
	private static Matrix4f firstGrip(HumanoidArm arm, boolean slim, float[] w, float guard, float recoil, float equip, float age, ItemStack item) {
		int side = arm == HumanoidArm.RIGHT ? 1 : -1;
		Vector3f at = FirstPersonArms.fist(frame(side, w, guard, recoil, equip, age), arm, slim);
		return new Matrix4f().translate(at)
			.rotateY((float) Math.toRadians(side * (sum(w, ROT1, 0, 1F) + 8F * guard)))
			.rotateX((float) Math.toRadians(-IDLE_FORWARD_TILT * (1F - guard) + 12F * guard + sum(w, ROT1, 1, 1F) + 22F * recoil))
				.rotateZ((float) Math.toRadians(side * (sum(w, ROT1, 2, 1F) + 55F * guard - 14F * recoil + 2.5F * guard * sway(age, .09F, .6F))))
				.rotateY(weaponYaw(item, guard, true, arm)).scale(.62F).translate(0F, .15F, 0F);
	}

	/**
	 * Returns a new array; the input is left unchanged.
	 */
	private static float[] scaled(float[] w, float k) { float[] out = new float[CHANNELS]; for (int i = 0; i < CHANNELS; i++) out[i] = w[i] * k; return out; }

	/**
	 * Every listed item uses the custom POSE, so pose() sets third-person arm angles for it.
	 */
	@SubscribeEvent
	public static void extensions(RegisterClientExtensionsEvent event) {
		event.registerItem(new IClientItemExtensions() { @Override public HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) { return POSE.getValue(); } },
			SpiritItems.BLACK_ROPE.get(), SpiritItems.INVERTED_SPEAR.get(), SpiritItems.SOUL_KATANA.get(), SpiritItems.YUTA_KATANA.get(), SpiritItems.DOMAIN_KATANA.get(), SpiritItems.MEGUMI_SWORD.get(), SpiritItems.MEGUMI_RING_SWORD.get());
	}

	/**
	 * The hand shader pass is always closed in finally, even if rendering throws.
	 */
	@SubscribeEvent(priority = EventPriority.LOW) public static void hand(RenderHandEvent event) {
		GojoShaders.beginHandPass();
		try { renderHand(event); } finally { GojoShaders.endHandPass(); }
	}

	private static void renderHand(RenderHandEvent event) {
		LocalPlayer player = Minecraft.getInstance().player;
		// Returns before cancelling, so non-tool items and invisible players keep vanilla hand
		// rendering.
		if (player == null || player.isInvisible() || !InvertedSpearCombat.tool(event.getItemStack())) return;
		// Maps the event's hand to a screen side, since the main arm may be the left one.
		HumanoidArm arm = event.getHand() == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
		// A severed arm draws nothing.
		if (ClientArmInjury.missing(player, arm)) return;
		// age feeds only the guard sway, so it uses raw tickCount plus partial tick.
		float pt = event.getPartialTick(), age = player.tickCount + pt;
		float[] motion = sample(player, pt);
		// The copy keeps guard and recoil in motion while w can be zeroed for the non-swinging
		// hand.
		float[] w = Arrays.copyOf(motion, CHANNELS);
		float guard = motion[GUARD], recoil = motion[OFF_GUARD];
		// A null swingingArm never equals the event hand, so both hands stay still then.
		if (event.getHand() != player.swingingArm) Arrays.fill(w, 0F);
		// Guard and recoil only apply to the hand that is guarding.
		Motion a = STATES.get(player);
		// Before any state exists both hands keep the sampled guard, which is 0 then anyway.
		if (a != null && a.offGuard != (event.getHand() == InteractionHand.OFF_HAND)) { guard = 0F; recoil = 0F; }
		int side = arm == HumanoidArm.RIGHT ? 1 : -1;
		// Guarding fades the swing out.
		float[] swing = scaled(w, 1F - Mth.clamp(guard, 0F, 1F));
		FirstPersonArms.Frame frame = frame(side, swing, guard, recoil, event.getEquipProgress(), age);
		var pose = event.getPoseStack();
		// Replace vanilla's first-person hand rendering.
		event.setCanceled(true);
		// Cancelling the event also means the vanilla arm isn't drawn, so this draws the arm
		// itself from the frame.
		FirstPersonArms.draw(player, pose, event.getSubmitNodeCollector(), event.getPackedLight(), arm, frame);
		// The swing trail is drawn before the weapon so the weapon stays in front.
		if (!event.getItemStack().is(SpiritItems.BLACK_ROPE.get()) && event.getHand() == player.swingingArm && guard < .05F && a != null) {
			float ticks = swingAge(player, pt); boolean slim = FirstPersonArms.slim(player);
			// Carry and variant are copied into locals so the trail callback sees the swing as it
			// was at this frame.
			float[] carry = a.carry; int variant = a.variant;
			SpearWind.draw(event.getSubmitNodeCollector(), pose, ticks, variant == THRUST, InvertedSpearCombat.blade(event.getItemStack()),
				t -> firstGrip(arm, slim, movement(t, carry, variant), 0F, 0F, event.getEquipProgress(), age, event.getItemStack()));
		}
		// The push/pop keeps the grip transform from leaking into later hand rendering.
		pose.pushPose();
		pose.mulPose(firstGrip(arm, FirstPersonArms.slim(player), swing, guard, recoil, event.getEquipProgress(), age, event.getItemStack()));
		// The non-swinging hand passes 100 so the renderer treats its weapon as at rest.
		InvertedSpearRenderer.held(event.getItemStack(), pose, event.getSubmitNodeCollector(), event.getPackedLight(), event.getHand() == player.swingingArm ? swingAge(player, pt) : 100F);
		pose.popPose();
	}

	/**
	 * Runs for every living entity renderer and copies per-entity motion into the render state,
	 * because pose() and thirdPerson() receive only the state.
	 */
	@SubscribeEvent
	public static void modifiers(RegisterRenderStateModifiersEvent event) {
		event.registerEntityModifier(new TypeToken<LivingEntityRenderer<LivingEntity, LivingEntityRenderState, ?>>() { }, (entity, state) -> {
			if (!(state instanceof HumanoidRenderState human)) return;
			// Uses the frame's partial tick, the same timing the hand event gets.
			float pt = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
			float[] m = sample(entity, pt); Motion a = STATES.get(entity);
			// Recoil is stored at RECOIL before OFF_GUARD is overwritten with the hand flag just
			// below.
			float[] v = new float[SIZE]; System.arraycopy(m, 0, v, 0, CHANNELS); v[GUARD] = m[GUARD]; v[RECOIL] = m[OFF_GUARD];
			// Slot 10 now flags an off-hand guard; the recoil pulse moved to its own slot.
			v[OFF_GUARD] = a != null && a.offGuard ? 1F : 0F; v[AGE] = swingAge(entity, pt);
			// With no state, carry and variant stay 0.
			if (a != null) { System.arraycopy(a.carry, 0, v, CARRY, CHANNELS); v[VARIANT] = a.variant; }
			v[OFF_SWING] = entity.swingingArm == InteractionHand.OFF_HAND ? 1F : 0F;
			state.setRenderData(MOTION, v);
			// Zeroing attackTime suppresses the vanilla attack arm swing so it doesn't add to the
			// custom one.
			if (InvertedSpearCombat.tool(entity.getItemInHand(swingHand(entity)))) human.attackTime = 0F;
		});
	}

	/**
	 * Per-arm inputs: swing weights, guard and recoil.
	 */
	private record Arm(float[] w, float g, float r) { }

	/**
	 * Splits the packed array for one arm. OFF_SWING and OFF_GUARD flags decide which arm gets the
	 * swing and which gets guard and recoil. The swing fades with guard clamped to [0, 1], so the
	 * overshoot doesn't make it negative.
	 */
	private static Arm arm(float[] v, HumanoidRenderState state, HumanoidArm arm) {
		// Only the swinging arm gets the swing, only the guarding arm gets guard and recoil.
		boolean main = arm == state.mainArm, swing = main == (v[OFF_SWING] < .5F), guard = main == (v[OFF_GUARD] < .5F);
		float g = guard ? v[GUARD] : 0F, r = guard ? v[RECOIL] : 0F;
		float[] w = swing ? scaled(Arrays.copyOf(v, CHANNELS), 1F - Mth.clamp(g, 0F, 1F)) : new float[CHANNELS];
		return new Arm(w, g, r);
	}

	// Third-person arm angles: swing channels blended toward the guard pose, plus recoil.
	private static float[] angles(float[] w, float g, float r, int side) {
		// With no swing, x pitch goes from -.3 at rest to -1.55 at full guard, and recoil adds up
		// to .35. Yaw and roll are mirrored by side.
		return new float[]{Mth.lerp(g, -.3F + sum(w, ARM, 0, 1F), -1.55F) + .35F * r, side * (Mth.lerp(g, sum(w, ARM, 1, 1F), -.3F) + .05F * r), side * Mth.lerp(g, sum(w, ARM, 2, 1F), -.1F)};
	}

	/**
	 * Arm-pose transformer for POSE. It overwrites the arm's rotations outright, then applies body
	 * motion once per model through the lead arm only.
	 */
	private static void pose(HumanoidModel<?> model, HumanoidRenderState state, HumanoidArm arm) {
		// A state without motion data reads as all zeros, giving the resting pose.
		float[] v = state.getRenderDataOrDefault(MOTION, new float[SIZE]);
		int side = arm == HumanoidArm.RIGHT ? 1 : -1; boolean main = arm == state.mainArm;
		Arm arms = arm(v, state, arm); ModelPart limb = arm == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
		float[] rot = angles(arms.w, arms.g, arms.r, side);
		limb.xRot = rot[0] + .03F * arms.g * sway(state.ageInTicks, .08F, 0F); limb.yRot = rot[1]; limb.zRot = rot[2];
		// The body follows the swinging arm, or the guarding arm when nothing swings.
		boolean swinging = false; for (int i = 0; i < CHANNELS; i++) swinging |= v[i] > .001F;
		boolean lead = swinging ? v[OFF_SWING] < .5f : v[OFF_GUARD] < .5f;
		// Only one arm drives the body, so the torso and legs aren't offset twice when both arms
		// use this pose.
		if (main == lead) body(model, state, arm, arms);
	}

	/**
	 * Adds torso, leg, head and shoulder offsets from the lead arm's swing, guard and recoil.
	 * Offsets are added to the model's current values, except head and shoulder positions, which
	 * are set outright.
	 */
	private static void body(HumanoidModel<?> model, HumanoidRenderState state, HumanoidArm arm, Arm anim) {
		int side = arm == HumanoidArm.RIGHT ? 1 : -1;
		// Clamped to 1.1 so the guard-settle overshoot shows here too.
		float[] w = anim.w; float g = Mth.clamp(anim.g, 0F, 1.1F), r = anim.r;
		// Riding, gliding or swimming turns off lean, roll, shift and leg motion; twist still
		// applies.
		float move = state.isPassenger || state.isFallFlying || state.swimAmount > 0F ? 0F : 1F;
		// Leg motion fades out while walking.
		float stand = move * (1F - Mth.clamp(state.walkAnimationSpeed * 1.8F, 0F, 1F));
		boolean crouch = state.isCrouching;
		float twist = side * (sum(w, BODY, TWIST, 1F) + .08F * g);
		// Crouching turns off lean, since the crouch already tilts the torso.
		float lean = crouch ? 0F : move * (sum(w, BODY, LEAN, 1F) + .05F * g - .07F * r);
		float roll = side * move * sum(w, BODY, ROLL, 1F);
		float shift = -side * move * sum(w, BODY, SHIFT, 1F);
		// Largest cut or follow weight; wind channels (index divisible by 3) are excluded.
		float effort = 0F; for (int i = 0; i < CHANNELS; i++) if (i % 3 != 0) effort = Math.max(effort, w[i]);
		ModelPart body = model.body;
		// Twist and roll turn the torso about its origin; lean is applied below with a position
		// correction.
		body.yRot += twist; body.zRot += roll;
		float lift = 0F;
		// The leg opposite the weapon arm steps forward.
		ModelPart front = arm == HumanoidArm.RIGHT ? model.leftLeg : model.rightLeg, back = arm == HumanoidArm.RIGHT ? model.rightLeg : model.leftLeg;
		front.xRot += stand * (sum(w, BODY, FRONT, 1F) - .12F * g);
		back.xRot += stand * (sum(w, BODY, BACK, 1F) + .14F * g + .10F * r);
		// Both legs turn a quarter of the torso twist.
		front.yRot += .25F * twist * stand; back.yRot += .25F * twist * stand;
		if (!crouch) {
		// Front leg advances and the back leg retracts.
		float stagger = stand * (sum(w, BODY, STAGGER, 1F) + .60F * g);
		front.z -= stagger; back.z += stagger;
		// Raise each leg by the height its rotation lifts the foot.
		float leftLift = 12F * (1F - Mth.cos(front.xRot)), rightLift = 12F * (1F - Mth.cos(back.xRot));
		front.y += stand * leftLift; back.y += stand * rightLift;
		// The torso drops by the average foot lift so the planted feet stay on the ground.
		lift = .5F * stand * (leftLift + rightLift); }
		// Crouching turns off drop, since the crouch already lowers the torso.
		float drop = crouch ? 0F : lift + move * (.45F * sum(w, BODY, DROP, 1F) + .30F * g + .20F * r);
		// Arc offsets of a 12-unit lever turned by lean: lean .2 gives about -2.38 in z and .24 in
		// y.
		float neckY = -12F * Mth.sin(lean), neckZ = 12F * (1F - Mth.cos(lean));
		// Lean the torso around its neck point instead of its origin.
		body.xRot += lean; body.z += neckY; body.y += neckZ + drop; body.x += shift;
		// The head is moved to the torso's new position so the neck stays attached.
		model.head.x = body.x; model.head.y = body.y; model.head.z = body.z;
		// Shoulders follow the twisted, leaning torso.
		for (HumanoidArm sideArm : HumanoidArm.values()) {
			ModelPart part = sideArm == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
			int body3 = sideArm == HumanoidArm.RIGHT ? 1 : -1;
			// Shoulders sit 5 units either side of the torso on a circle turned by its yaw;
			// crouching keeps the vanilla shoulder height.
			part.x = -body3 * Mth.cos(body.yRot) * 5 + body.x; part.z = body3 * Mth.sin(body.yRot) * 5 + body.z + 2 * Mth.sin(lean); part.y = crouch ? part.y : body.y + 2 * Mth.cos(lean);
		}
		// An empty or plainly held free arm counter-swings against the twist.
		HumanoidArm freeArm = arm.getOpposite();
		HumanoidModel.ArmPose freePose = freeArm == HumanoidArm.RIGHT ? state.rightArmPose : state.leftArmPose;
		// Arms in any other pose (bow, shield, another weapon) are left unchanged.
		if (freePose == HumanoidModel.ArmPose.EMPTY || freePose == HumanoidModel.ArmPose.ITEM) {
			ModelPart free = freeArm == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
			// The free arm swings against the torso twist.
			free.xRot += -twist * side * 1.1F * move;
			// The free arm flares outward with swing effort.
			free.zRot += (freeArm == HumanoidArm.RIGHT ? 1 : -1) * .18F * effort * move;
		}
	}

	/**
	 * Draws a held weapon in third person after pose() has set the arm. It computes the offset
	 * between the arm's current angles and the pure swing angles, so trail frames replayed from
	 * the past keep any other adjustments to the arm.
	 */
	public static void thirdPerson(HumanoidModel<?> model, HumanoidRenderState state, HumanoidArm arm, ItemStack item, PoseStack pose, SubmitNodeCollector collector, int light) {
		float[] v = state.getRenderDataOrDefault(MOTION, new float[SIZE]); boolean main = arm == state.mainArm, swinging = main == (v[OFF_SWING] < .5F); Arm a = arm(v, state, arm); ModelPart limb = model.getArm(arm);
		// Saved so the trail callback can restore the arm exactly.
		float x = limb.xRot, y = limb.yRot, z = limb.zRot; int side = arm == HumanoidArm.RIGHT ? 1 : -1;
		// Subtracting the swing-only angles isolates whatever else rotated the limb.
		float[] own = angles(Arrays.copyOf(v, CHANNELS), 0F, 0F, side); float dx = x - own[0], dy = y - own[1], dz = z - own[2];
		// Variant is stored as a float in the packed array, so it is rounded back to an int.
		float[] carry = Arrays.copyOfRange(v, CARRY, CARRY + CHANNELS); int variant = Math.round(v[VARIANT]);
		// The trail replays past swing frames by temporarily posing the arm, then restores it.
		if (!item.is(SpiritItems.BLACK_ROPE.get()) && swinging && v[GUARD] < .05F) SpearWind.draw(collector, pose, v[AGE], variant == THRUST, InvertedSpearCombat.blade(item), t -> { float[] moved = movement(t, carry, variant); float[] m = angles(moved, 0F, 0F, side); limb.xRot = dx + m[0]; limb.yRot = dy + m[1]; limb.zRot = dz + m[2]; try { return thirdGrip(model, state, arm, moved, 0F, 0F, item); } finally { limb.xRot = x; limb.yRot = y; limb.zRot = z; } });
		// The weapon uses the arm's own split weights, so guard fades the swing as in pose().
		pose.pushPose(); pose.mulPose(thirdGrip(model, state, arm, a.w, a.g, a.r, item));
		// Only the swinging arm passes its swing age; otherwise the weapon is drawn at rest.
		InvertedSpearRenderer.held(item, pose, collector, light, swinging ? v[AGE] : 100F); pose.popPose();
	}

	/**
	 * Yaw in radians. Katanas add 180 degrees. Blades start at 270 and turn 90 degrees toward
	 * guard, clockwise in first person on the right arm and in third person on the left, the other
	 * way otherwise. Other weapons turn from 90 to 0 as guard rises; for example a plain spear at
	 * full guard gets 0.
	 */
	private static float weaponYaw(ItemStack item, float g, boolean firstPerson, HumanoidArm arm) {
		g = Mth.clamp(g, 0F, 1F);
		// Katanas are turned half a circle; blades rotate toward the guard, other weapons away from it.
		return (float) Math.toRadians((InvertedSpearCombat.katana(item) ? 180 : 0)
			+ (InvertedSpearCombat.blade(item) ? 270F + (firstPerson == (arm == HumanoidArm.RIGHT) ? 90 : -90) * g
				: 90F * (1F - g)));
	}

	/**
	 * Weapon matrix for third person. It finds the fist through the model's hand transform,
	 * expresses it relative to the model root, then applies GRIP3 rotations plus guard, recoil and
	 * sway terms. A 180 degree roll, weaponYaw, scale .62 and a .15 lift follow.
	 */
	private static Matrix4f thirdGrip(HumanoidModel<?> model, HumanoidRenderState state, HumanoidArm arm, float[] w, float guard, float recoil, ItemStack item) {
		int side = arm == HumanoidArm.RIGHT ? 1 : -1; var hand = new PoseStack(); model.translateToHand(state, arm, hand); var root = new PoseStack(); model.root().translateAndRotate(root);
		// Fist position in hand space, moved into model-root space.
		Vector3f at = hand.last().pose().transformPosition(new Vector3f(-side * .055F, .55F, -.025F));
		// Undoing the root transform leaves the fist point in root-local coordinates, ready to be
		// translated after the root transform below.
		new Matrix4f(root.last().pose()).invert().transformPosition(at);
		// Recomposing from the root pose keeps the weapon attached to the model's root orientation
		// while using the fist position found above.
		return new Matrix4f(root.last().pose()).translate(at)
			.rotateY((float) Math.toRadians(side * sum(w, GRIP3, 0, 1F)))
			.rotateX((float) Math.toRadians(IDLE_FORWARD_TILT * (1F - guard) + 8F * guard + sum(w, GRIP3, 1, 1F) - 18F * recoil))
			.rotateZ((float) Math.toRadians(180F + side * (sum(w, GRIP3, 2, 1F) + 18F * guard - 8F * recoil + 3F * guard * sway(state.ageInTicks, .09F, .6F))))
			.rotateY(weaponYaw(item, guard, false, arm)).scale(.62F).translate(0F, .15F, 0F);
	}

	/**
	 * Only static members, so no instances are made.
	 */
	private InvertedSpearAnimations() { }
}
