/*
 * Launches a Toji player straight up at a precomputed speed and adds a transient gravity
 * multiplier for as long as the leap lasts. start checks eligibility and cooldown, then records
 * the start tick in ACTIVE, adds the modifier, sets vertical velocity and tells tracking clients.
 * The server tick handler ends the leap on landing, timeout, death, suppression or loss of Toji
 * status. Logout, dimension change and server stop also clear the entry and the modifier. velocity
 * and height replay the same per-tick physics so callers can predict the motion at a given age.
 */
package com.valmetra.ability;

import com.valmetra.ValmeTra;
import com.valmetra.domain.DomainManager;
import com.valmetra.network.TojiLeapPayload;
import com.valmetra.power.ModAttachments;
import com.valmetra.prison.PrisonManager;
import com.valmetra.progression.Progression;
import com.valmetra.progression.Technique;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Toji's Heavenly Leap: one jump launched with enough speed to peak at 5 blocks,
 * then falling under heavier gravity. The leap gravity modifier is removed on
 * landing or any interruption. */
@EventBusSubscriber(modid = "valmetra")
public final class TojiLeap {
    /**
     * Ticks between leaps, stored on the player as a ready-at game time rather than counted down.
     */
    public static final int COOLDOWN = 100;
    public static final double GRAVITY_SCALE = 1.4;
    /**
     * Effective per-tick gravity while leaping: 0.08 × 1.4 = 0.112, which is the value the launch
     * search simulates against.
     */
    public static final double GRAVITY = 0.08 * GRAVITY_SCALE;
    /**
     * ADD_MULTIPLIED_TOTAL with amount 0.4 multiplies the final gravity value by 1.4, matching
     * GRAVITY_SCALE. The fixed id lets gravity() test for the modifier and remove it.
     */
    private static final AttributeModifier LEAP_GRAVITY =
            new AttributeModifier(ValmeTra.id("toji_leap_gravity"), GRAVITY_SCALE - 1.0,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    /** Vertical launch speed whose summed rise reaches 5.0 blocks. */
    public static final double LAUNCH = launchVelocity();
    /**
     * Player UUID mapped to the game time the leap began; a player has an entry only while a leap
     * is in progress.
     */
    private static final Map<UUID, Long> ACTIVE = new HashMap<>();

    /**
     * Runs during static initialisation, so GRAVITY must stay declared above LAUNCH. It does 60
     * bisection halvings over speeds 0.5 to 1.5. Each trial adds the speed to the height, then
     * applies gravity and 0.98 drag, until the speed is no longer positive. A rise above 5.0
     * blocks lowers the upper bound.
     */
    private static double launchVelocity() {
        double lo = 0.5, hi = 1.5;
        for (int i = 0; i < 60; i++) {
            double mid = (lo + hi) / 2.0, h = 0, v = mid;
            while (v > 0) { h += v; v = (v - GRAVITY) * 0.98; }
            if (h > 5.0) hi = mid; else lo = mid;
        }
        return (lo + hi) / 2.0;
    }

    /**
     * Speed after age ticks of the same gravity-then-drag step. Age is clamped to 0..100, so a
     * negative age yields LAUNCH and ages past 100 give the same result as 100.
     */
    public static double velocity(int age) {
        double v = LAUNCH;
        for (int i = 0; i < Math.clamp(age, 0, 100); i++) v = (v - GRAVITY) * 0.98;
        return v;
    }

    /**
     * Sums velocity(0) through velocity(age-1), so height(1) equals LAUNCH. Past the apex the
     * speeds turn negative and the height falls again. Each call recomputes every speed from
     * scratch.
     */
    public static double height(int age) {
        double h = 0;
        for (int i = 0; i < Math.clamp(age, 0, 100); i++) h += velocity(i);
        return h;
    }

    /**
     * Returns -1 when no leap is active, and 0 on the tick the leap started.
     */
    public static int age(ServerPlayer p) {
        Long t = ACTIVE.get(p.getUUID());
        return t == null ? -1 : (int) (p.level().getGameTime() - t);
    }

    /**
     * Ticks left until the next leap is allowed. The clamp turns a past ready time into 0 and
     * narrows the long difference to an int; for example, ready at 1100 and now 1050 gives 50,
     * shown as "2.5" seconds.
     */
    public static int cooldown(ServerPlayer p) {
        return Math.clamp(p.getData(ModAttachments.TOJI_LEAP_READY_AT) - p.level().getGameTime(),
                0, Integer.MAX_VALUE);
    }

    public static void start(ServerPlayer p) {
        // age(p) < 0 blocks a second start while a leap is still running. The cooldown is checked
        // only after every other gate, so the cooldown message reaches only players who could
        // otherwise leap.
        if (AbilityManager.isToji(p) && p.isAlive() && !p.isSpectator() && !p.isPassenger()
                && !WorldSlash.bisected(p) && !Knockout.active(p) && age(p) < 0
                && Progression.require(p, Technique.HEAVENLY_LEAP)
                && DomainManager.allowAction(p, false, Technique.HEAVENLY_LEAP)) {
            if (cooldown(p) > 0) {
                p.sendOverlayMessage(Component.translatable(
                        "message.valmetra.toji.leap_cooldown",
                        String.format(Locale.ROOT, "%.1f", cooldown(p) / 20f)));
                return;
            }
            ACTIVE.put(p.getUUID(), p.level().getGameTime());
            gravity(p, true);
            // The cooldown runs from takeoff, not from landing.
            p.setData(ModAttachments.TOJI_LEAP_READY_AT, p.level().getGameTime() + COOLDOWN);
            // Replaces only the Y component, so horizontal momentum carries into the leap.
            p.setDeltaMovement(p.getDeltaMovement().with(Direction.Axis.Y, LAUNCH));
            // Fall distance is cleared here and again on every active tick, so it does not build
            // up during the leap.
            p.resetFallDistance();
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, new TojiLeapPayload(p.getId(), true),
                    new CustomPacketPayload[0]);
            TechniqueActivity.pulse(p, Technique.HEAVENLY_LEAP);
            p.level().playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.PLAYER_ATTACK_SWEEP,
                    SoundSource.PLAYERS, 0.7f, 1.1f);
            // Puts 18 cloud puffs on a 0.5-block ring at 20° (π/9) steps. A count of 0 makes each
            // offset act as a direction, scaled by speed 0.14, so the puffs burst outward.
            for (int i = 0; i < 18; i++) {
                double a = i * Math.PI / 9.0;
                p.level().sendParticles(ParticleTypes.CLOUD,
                        p.getX() + Math.cos(a) * .5, p.getY() + .04, p.getZ() + Math.sin(a) * .5,
                        0, Math.cos(a) * .55, .05, Math.sin(a) * .55, .14);
            }
        }
    }

    public static void gravity(LivingEntity entity, boolean enabled) {
        AttributeInstance attribute = entity.getAttribute(Attributes.GRAVITY);
        // Entities without a gravity attribute are left unchanged.
        if (attribute == null) return;
        if (enabled) {
            // The presence check keeps a repeated enable from adding the same modifier id a second
            // time.
            if (!attribute.hasModifier(LEAP_GRAVITY.id())) attribute.addTransientModifier(LEAP_GRAVITY);
        } else attribute.removeModifier(LEAP_GRAVITY.id());
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post e) {
        for (ServerPlayer p : e.getServer().getPlayerList().getPlayers()) {
            int age = age(p);
            if (age < 0) continue;
            // The leap ends after 80 ticks, or on touching ground after tick 4. The grace period
            // stops a player still flagged as grounded just after launch from ending the leap at
            // once.
            if (PrisonManager.suppressed(p) || !p.isAlive() || !AbilityManager.isToji(p)
                    || age > 80 || (age > 4 && p.onGround())) {
                ACTIVE.remove(p.getUUID());
                gravity(p, false);
                PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, new TojiLeapPayload(p.getId(), false),
                        new CustomPacketPayload[0]);
            } else p.resetFallDistance();
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        ACTIVE.remove(e.getEntity().getUUID());
        gravity(e.getEntity(), false);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        ACTIVE.remove(e.getEntity().getUUID());
        gravity(e.getEntity(), false);
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent e) {
        // Removes modifiers from online players before dropping the map, so no player keeps the
        // heavier gravity after a restart.
        for (ServerPlayer p : e.getServer().getPlayerList().getPlayers()) gravity(p, false);
        ACTIVE.clear();
    }

    private TojiLeap() {
    }
}
