/*
 * Tracks at most one lost limb per player in the MISSING_ARM attachment (0 none, 1–4 a limb) with
 * regrowth progress from 0 to 1 in ARM_REGROWTH. trySeverLimb sets the limb on a lucky roll;
 * regrow advances progress, charging cursed energy only when starting from zero, and clears the
 * limb at full progress. A missing arm cuts bare-fist damage and forbids blocking; a missing leg
 * slows movement, both via transient attribute modifiers rebuilt from the attachment. State is
 * pushed to the player and every tracker as an ArmInjuryPayload on changes, periodically, and on
 * login, respawn, dimension change and start of tracking.
 */
package com.valmetra.ability;

import com.valmetra.ValmeTra;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.network.ArmInjuryPayload;
import com.valmetra.power.ModAttachments;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemUseAnimation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = ValmeTra.MODID)
public final class ArmInjury {
    private ArmInjury() {}

    /**
     * Limb codes stored in MISSING_ARM; hasMissingLimb blocks a second severing, so only one code
     * is ever set.
     */
    public static final int NONE = 0;
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    public static final int LEFT_LEG = 3;
    public static final int RIGHT_LEG = 4;
    /**
     * Used with a roll in [0,1): a roll below 0.02 severs, so about one call in fifty succeeds.
     */
    public static final float CHANCE = 0.02F;
    public static final float REGROW_COST = 40F;
    public static final float TOOL_CHANCE = 0.10F;
    /**
     * 60 ticks, so calling regrow(p) once per tick finishes in 60 calls, three seconds at 20 ticks
     * per second.
     */
    public static final float REGROW_TICKS = 3F * 20F;

    /**
     * Remembers the tick of the last regrow call, the progress before it and its rate, so several
     * calls in one tick do not stack.
     */
    private record Step(int tick, float before, float rate) {}

    /**
     * Weak keys let entries for discarded player objects be collected; nothing here is saved, so
     * it is empty after a restart.
     */
    private static final Map<ServerPlayer, Step> STEPS = new WeakHashMap<>();
    public static final Identifier DAMAGE_ID = ValmeTra.id("missing_arm_fist_damage");
    private static final Identifier LIMP_ID = ValmeTra.id("missing_leg_speed");

    public static int missing(Player p) { return p.getData(ModAttachments.MISSING_ARM); }

    public static boolean isArm(int limb) { return limb == LEFT || limb == RIGHT; }
    public static boolean isLeg(int limb) { return limb == LEFT_LEG || limb == RIGHT_LEG; }
    public static boolean isLeft(int limb) { return limb == LEFT || limb == LEFT_LEG; }

    /** True only for arm injuries. Legs deliberately do not trigger arm-block logic. */
    public static boolean injured(Player p) { return isArm(missing(p)); }
    public static boolean hasMissingLimb(Player p) { return missing(p) != NONE; }
    /**
     * Compares only arm codes, so a missing leg never matches either arm.
     */
    public static boolean missing(Player p, HumanoidArm arm) {
        return missing(p) == (arm == HumanoidArm.LEFT ? LEFT : RIGHT);
    }

    /** Severs an arm with the default 2% chance. */
    public static boolean trySever(ServerPlayer p, float roll, boolean left) {
        return trySever(p, roll, left, CHANCE);
    }

    /** Severs an arm with a custom chance. */
    public static boolean trySever(ServerPlayer p, float roll, boolean leftArm, float chance) {
        return trySeverLimb(p, roll, leftArm ? LEFT : RIGHT, chance);
    }

    public static boolean trySeverLimb(ServerPlayer p, float roll, int limb, float chance) {
        // Fails for dead, invulnerable or spectator players, if a limb is already gone, for an
        // unknown code, or when roll falls outside [0, chance). Example: chance 0.02, roll 0.015
        // severs; roll 0.02 does not.
        if (!p.isAlive() || p.getAbilities().invulnerable || p.isSpectator()
                || hasMissingLimb(p) || (!isArm(limb) && !isLeg(limb)) || roll < 0F || roll >= chance) return false;
        p.setData(ModAttachments.MISSING_ARM, limb);
        // Progress and the step record reset, so the new injury starts from zero and the next
        // regrow charges energy again.
        p.setData(ModAttachments.ARM_REGROWTH, 0F);
        STEPS.remove(p);
        // Losing an arm drops whatever item is in use and ends combat blocking; legs leave both
        // alone.
        if (isArm(limb)) {
            p.stopUsingItem();
            CombatBlock.disable(p);
        }
        updateDamage(p);
        updateMobility(p);
        // severed=true lets clients tell a fresh severing from a plain state sync.
        send(p, true);
        String part = switch (limb) {
            case LEFT -> "message.valmetra.arm.left";
            case RIGHT -> "message.valmetra.arm.right";
            case LEFT_LEG -> "message.valmetra.limb.left_leg";
            default -> "message.valmetra.limb.right_leg";
        };
        p.sendOverlayMessage(Component.translatable(isArm(limb)
                ? "message.valmetra.arm.severed" : "message.valmetra.limb.leg_severed",
                Component.translatable(part)));
        return true;
    }

    /** Advances regrowth by one step; starting a regrowth costs cursed energy. */
    public static boolean regrow(ServerPlayer p) {
        return regrow(p, 1F);
    }

    public static boolean regrow(ServerPlayer p, float ticks) {
        // Rejects NaN, infinite, zero and negative amounts.
        if (!hasMissingLimb(p) || !p.isAlive() || p.isSpectator() || !Float.isFinite(ticks) || ticks <= 0F) return false;
        float before = p.getData(ModAttachments.ARM_REGROWTH);
        Step step = STEPS.get(p);
        // Energy is charged only when progress is exactly zero, the start of a regrowth; if the
        // charge fails nothing changes and false is returned.
        if (before == 0F && !CursedEnergy.tryConsume(p, REGROW_COST)) return false;
        // A second call in the same tick restarts from this tick's starting progress and uses the
        // larger rate. Example: rate 1 then rate 2 in one tick gives 2/60 progress, not 3/60.
        if (step != null && step.tick == p.tickCount) {
            before = step.before;
            ticks = Math.max(ticks, step.rate);
        }
        float progress = Math.min(1F, before + ticks / REGROW_TICKS);
        STEPS.put(p, new Step(p.tickCount, before, ticks));
        p.setData(ModAttachments.ARM_REGROWTH, progress);
        // The tolerance lets float rounding count as done, e.g. 60 steps of 1/60 summing just
        // under 1.
        if (progress >= 1F - 1.0E-5F) {
            boolean leg = isLeg(missing(p));
            p.setData(ModAttachments.MISSING_ARM, NONE);
            p.setData(ModAttachments.ARM_REGROWTH, 0F);
            STEPS.remove(p);
            updateDamage(p);
            updateMobility(p);
            sync(p);
            p.sendOverlayMessage(Component.translatable(leg
                    ? "message.valmetra.limb.leg_healed" : "message.valmetra.arm.healed"));
        } else if (p.tickCount % 2 == 0) sync(p);
        return true;
    }

    public static void updateDamage(ServerPlayer p) {
        AttributeInstance a = p.getAttribute(Attributes.ATTACK_DAMAGE);
        if (a == null) return;
        // The penalty applies only with an arm missing and an empty main hand, so only bare-fist
        // attacks are weakened. ADD_MULTIPLIED_TOTAL at -0.40 scales the final value by 0.6, e.g.
        // 5 damage becomes 3.
        boolean wanted = injured(p) && p.getMainHandItem().isEmpty();
        AttributeModifier old = a.getModifier(DAMAGE_ID);
        // Adds or removes only when the wanted state changes, so repeated calls never stack the
        // modifier.
        if (wanted && old == null) {
            a.addTransientModifier(new AttributeModifier(DAMAGE_ID, -0.40D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        } else if (!wanted && old != null) {
            a.removeModifier(DAMAGE_ID);
        }
    }

    private static void updateMobility(ServerPlayer p) {
        AttributeInstance a = p.getAttribute(Attributes.MOVEMENT_SPEED);
        if (a == null) return;
        // A missing leg scales final movement speed by 0.7, e.g. 0.1 becomes 0.07; any other state
        // removes the modifier.
        if (isLeg(missing(p))) {
            if (!a.hasModifier(LIMP_ID)) a.addTransientModifier(new AttributeModifier(
                    LIMP_ID, -0.30D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        } else a.removeModifier(LIMP_ID);
    }

    public static void sync(ServerPlayer p) { send(p, false); }

    private static ArmInjuryPayload state(ServerPlayer p, boolean severed) {
        Step s = STEPS.get(p);
        // The regrowing flag is true when a regrow step ran this tick or the previous one.
        return new ArmInjuryPayload(p.getUUID(), missing(p), p.getData(ModAttachments.ARM_REGROWTH),
                s != null && p.tickCount - s.tick <= 1, severed);
    }

    private static void send(ServerPlayer p, boolean severed) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, state(p, severed));
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // Rechecked every tick because the main-hand item can change without any event handled
        // here.
        updateDamage(p);
        updateMobility(p);
        // itemUse stops a block from starting; this stops one already in progress when the arm was
        // lost mid-use.
        if (injured(p) && p.isUsingItem()
                && p.getUseItem().getUseAnimation() == ItemUseAnimation.BLOCK) {
            p.stopUsingItem();
        }
        // Resends every fourth tick while a limb is missing, keeping clients current.
        if (hasMissingLimb(p) && p.isAlive() && p.tickCount % 4 == 0) sync(p);
    }

    @SubscribeEvent
    public static void attack(AttackEntityEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) updateDamage(p);
    }

    @SubscribeEvent
    public static void itemUse(LivingEntityUseItemEvent.Start e) {
        if (e.getEntity() instanceof ServerPlayer p && injured(p)
                && e.getItem().getUseAnimation() == ItemUseAnimation.BLOCK) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent e) {
        // Death clears the injury, so the player respawns with all limbs and no modifiers.
        if (e.getEntity() instanceof ServerPlayer p && hasMissingLimb(p)) {
            p.setData(ModAttachments.MISSING_ARM, NONE);
            p.setData(ModAttachments.ARM_REGROWTH, 0F);
            STEPS.remove(p);
            updateDamage(p);
            updateMobility(p);
            sync(p);
        }
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking e) {
        if (e.getEntity() instanceof ServerPlayer observer && e.getTarget() instanceof ServerPlayer p) {
            // A player who starts seeing p gets p's current state once, with severed=false.
            PacketDistributor.sendToPlayer(observer, state(p, false));
        }
    }

    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) sync(p);
    }

    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent e) {
        // Modifiers are rebuilt from the attachment on the respawned player before state is
        // synced.
        if (e.getEntity() instanceof ServerPlayer p) { updateDamage(p); updateMobility(p); sync(p); }
    }

    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) sync(p);
    }
}
