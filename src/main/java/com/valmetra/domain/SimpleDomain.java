/*
 * Keeps a per-player shield that soaks sure-hit damage, held in an in-memory map keyed by player
 * UUID for as long as it is on. toggle switches it after checks on power, technique, domain state,
 * cooldown and energy, while tick charges energy on each call and drops the shield once the player
 * can no longer keep it. absorbSureHit spends durability. On/off changes made through set, and
 * every durability spend, are sent to the player and their trackers by sync, and the event
 * handlers resend or clear state on tracking, login, logout, respawn, dimension change, death and
 * server stop. The cooldown is stored as an absolute game time in a player attachment.
 */
package com.valmetra.domain;

import com.valmetra.ability.AbilityManager;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.network.SimpleDomainStatePayload;
import com.valmetra.power.ModAttachments;
import com.valmetra.progression.Progression;
import com.valmetra.progression.Technique;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Physical shield against sure-hit attacks, synchronized to the player and everyone tracking them. */
@EventBusSubscriber(modid = "valmetra")
public final class SimpleDomain {
    /**
     * Durability of one active shield: maximum is fixed when the shield turns on, remaining only
     * falls, and a shield that is turned off and on again gets a new entry at full strength.
     */
    private static final class Strength {
        final float maximum;
        float remaining;
        Strength(float maximum) {
            this.maximum = maximum;
            remaining = maximum;
        }
    }

    /**
     * A key here means the shield is on, even when its remaining durability is zero; nothing here
     * is saved, and entries are dropped on death, logout and server stop.
     */
    private static final Map<UUID, Strength> ACTIVE = new ConcurrentHashMap<>();

    private SimpleDomain() { }

    public static boolean active(Player player) { return player != null && ACTIVE.containsKey(player.getUUID()); }
    public static float durability(Player player) {
        Strength state = player == null ? null : ACTIVE.get(player.getUUID());
        return state == null ? 0.0F : state.remaining;
    }
    public static float maximumDurability(Player player) {
        Strength state = player == null ? null : ACTIVE.get(player.getUUID());
        return state == null ? 0.0F : state.maximum;
    }
    /**
     * Only players can be shielded, and the third argument is always true, so every call counts as
     * a physical sure hit; an active but broken shield (durability 0) no longer blocks.
     */
    public static boolean shields(Entity entity) {
        return entity instanceof Player player
                && SimpleDomainRules.blocks(active(player), durability(player), true);
    }

    /** Spends durability against a sure-hit impact. Returns the damage left over. */
    public static float absorbSureHit(ServerPlayer player, float amount) {
        Strength state = ACTIVE.get(player.getUUID());
        // With no shield or a non-positive amount, the damage passes through unchanged.
        if (state == null || amount <= 0.0F) return amount;
        // An active but broken shield still halves damage, so a hit of 8 becomes 4; this path
        // sends no sync because durability does not change.
        if (state.remaining <= 0.0F) return amount * SimpleDomainRules.BROKEN_DAMAGE_MULTIPLIER;
        // Any hit is fully absorbed while durability is above zero, even if it is larger:
        // remaining 3 against a hit of 10 leaves 0 and the method returns 0.
        state.remaining = Math.max(0.0F, state.remaining - amount);
        sync(player);
        deflect(player.level(), player);
        if (state.remaining <= 0.0F) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.45F, 1.6F);
            player.sendOverlayMessage(Component.translatable("message.valmetra.simple_domain.broken"));
        }
        return 0.0F;
    }

    /**
     * Uses overworld time so a ready-at value stays comparable after the player changes dimension.
     */
    private static long clock(ServerPlayer player) { return player.level().getServer().overworld().getGameTime(); }
    /**
     * Ticks left until the shield may be toggled again, 0 once the stored ready time has passed.
     */
    public static int cooldown(ServerPlayer player) {
        return SimpleDomainRules.remaining(clock(player),
                player.getData(ModAttachments.SIMPLE_DOMAIN_READY_AT));
    }

    public static void toggle(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator()) return;
        if (!AbilityManager.hasPower(player)) {
            player.sendOverlayMessage(Component.translatable("message.valmetra.no_power")); return;
        }
        boolean on = active(player);
        // The technique is required only to turn the shield on, so turning it off skips this
        // check.
        if (!on && !Progression.require(player, Technique.SIMPLE_DOMAIN)) return;
        if (!DomainManager.allowAction(player, false)) return;
        // The cooldown blocks both directions, so right after turning on the player must wait the
        // full cooldown before turning off.
        int remaining = cooldown(player);
        if (remaining > 0) {
            player.sendOverlayMessage(Component.translatable(
                    "message.valmetra.simple_domain.cooldown",
                    SimpleDomainRules.seconds(remaining)));
            return;
        }
        // Energy is checked only when turning on, for one tick's cost; the message reports a fixed
        // required value of "1" against the current whole-number reserve.
        if (!on && !CursedEnergy.hasEnough(player, SimpleDomainRules.ENERGY_PER_TICK)) {
            player.sendOverlayMessage(Component.translatable("message.valmetra.energy.not_enough",
                    "1", String.valueOf((int) CursedEnergy.get(player))));
            return;
        }
        set(player, !on);
        // Every successful toggle restarts the 120-tick cooldown.
        player.setData(ModAttachments.SIMPLE_DOMAIN_READY_AT,
                clock(player) + SimpleDomainRules.COOLDOWN_TICKS);
        player.sendOverlayMessage(Component.translatable(on
                ? "message.valmetra.simple_domain.off" : "message.valmetra.simple_domain.on"));
        sound(player, !on);
    }

    /**
     * Charges one tick of energy while the shield is on. Losing life, power or the technique, or
     * switching to spectator, drops the shield with no cooldown, while running out of energy also
     * starts the cooldown.
     */
    public static void tick(ServerPlayer player) {
        if (!active(player)) return;
        if (!player.isAlive() || player.isSpectator()
                || !AbilityManager.hasPower(player)
                || !Progression.has(player, Technique.SIMPLE_DOMAIN)) {
            set(player, false); return;
        }
        float current = CursedEnergy.get(player);
        float cost = CursedEnergy.cost(player, SimpleDomainRules.ENERGY_PER_TICK);
        // The small tolerance absorbs float rounding: with 0.04999 left and a cost of 0.05 the
        // player still pays, and set then clamps the reserve to 0.
        if (current + 0.0001F < cost) {
            set(player, false);
            player.setData(ModAttachments.SIMPLE_DOMAIN_READY_AT,
                    clock(player) + SimpleDomainRules.COOLDOWN_TICKS);
            player.sendOverlayMessage(Component.translatable("message.valmetra.simple_domain.no_energy"));
            sound(player, false);
            return;
        }
        CursedEnergy.set(player, current - cost);
    }

    public static void deflect(ServerLevel level, Entity victim) {
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                victim.getX(), victim.getY() + 0.15D, victim.getZ(),
                6, 0.7D, 0.05D, 0.7D, 0.02D);
        level.playSound(null, victim.getX(), victim.getY(), victim.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.35F,
                1.7F + victim.getRandom().nextFloat() * 0.2F);
    }

    private static void sound(ServerPlayer player, boolean on) {
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                on ? SoundEvents.BEACON_ACTIVATE : SoundEvents.BEACON_DEACTIVATE,
                SoundSource.PLAYERS, 0.55F, on ? 1.6F : 1.4F);
        if (on) player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.6F, 1.2F);
    }

    /**
     * putIfAbsent keeps the existing durability when turning on an already active shield, and sync
     * runs only when the state really changes. Capacity is 60% of max health, so 20 health gives a
     * shield of 12.
     */
    private static void set(ServerPlayer player, boolean on) {
        boolean changed = on ? ACTIVE.putIfAbsent(player.getUUID(), new Strength(
                SimpleDomainRules.capacity(player.getMaxHealth()))) == null
                : ACTIVE.remove(player.getUUID()) != null;
        if (changed) sync(player);
    }

    public static void sync(ServerPlayer player) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, state(player));
    }

    /**
     * An inactive player is reported with durability and maximum both 0.
     */
    private static SimpleDomainStatePayload state(ServerPlayer player) {
        return new SimpleDomainStatePayload(player.getUUID(), active(player),
                durability(player), maximumDurability(player));
    }
    public static void stop(ServerPlayer player) { set(player, false); }

    /**
     * Sends the target's current shield state only to the observer who has just started tracking
     * them.
     */
    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer observer
                && event.getTarget() instanceof ServerPlayer target) {
            PacketDistributor.sendToPlayer(observer, state(target));
        }
    }
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e) { if (e.getEntity() instanceof ServerPlayer p) sync(p); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Only trackers are told, since the player is leaving; a player who had no active shield
        // triggers no packet.
        if (e.getEntity() instanceof ServerPlayer p && ACTIVE.remove(p.getUUID()) != null)
            PacketDistributor.sendToPlayersTrackingEntity(p, new SimpleDomainStatePayload(p.getUUID(), false));
    }
    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent e) { if (e.getEntity() instanceof ServerPlayer p) sync(p); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { if (e.getEntity() instanceof ServerPlayer p) sync(p); }
    /**
     * Death removes the shield, and the respawn handler later resends the inactive state.
     */
    @SubscribeEvent public static void death(LivingDeathEvent e) { if (e.getEntity() instanceof ServerPlayer p) set(p, false); }
    /**
     * Empties the map so that a later server started in the same process begins with no shields.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent e) { ACTIVE.clear(); }
}
