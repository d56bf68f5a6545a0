/*
 * Tracks two per-player damage visuals on the server: a wound level that appears once health drops
 * below 20% of max, and a bruise value that physical hits build up and that fades on a timer. Both
 * values live in player data attachments. The tick handler raises the wound level gradually toward
 * its target and counts the bruise timer down, while heal lowers both and pauses wound growth for
 * two ticks. Payloads go to the player and anyone tracking them, but only when a rounded
 * percentage changes, plus every 40 ticks while something is showing. Death zeroes both values,
 * join-type events resend state, and logout drops the per-UUID caches.
 */
package com.valmetra.ability;

import com.valmetra.network.PlayerWoundsPayload;
import com.valmetra.power.ModAttachments;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Player-only wounds that appear at low health, plus temporary bruises from ordinary strikes.
 */
@EventBusSubscriber(modid = "valmetra")
public final class PlayerWounds {
    /**
     * Fraction of max health below which a wound target exists; see target.
     */
    public static final float THRESHOLD = 0.2f;
    /**
     * The wound level rises by at most this much per tick, so reaching the minimum target of 0.55
     * takes about 17 ticks.
     */
    public static final float APPEAR_PER_TICK = 1.0f / 30.0f;
    public static final float RCT_CLEAR_PER_TICK = 1.0f / 60.0f;
    public static final float AUTO_RCT_CLEAR_PER_TICK = 1.0f / 100.0f;
    /**
     * Each bruising hit resets the timer to 2400 ticks. Only the last 1800 ticks
     * (MINOR_FADE_TICKS) fade, so a bruise stays at full strength for the first 600 ticks.
     */
    public static final int MINOR_TICKS = 40 * 60;
    public static final int MINOR_FADE_TICKS = 30 * 60;
    /**
     * heal removes 1.5 times its amount from the stored bruise value.
     */
    public static final float MINOR_HEAL_FACTOR = 1.5f;
    /**
     * Last bruise percentage sent for each player. syncMinor compares against it to skip packets
     * when the rounded value has not changed.
     */
    private static final Map<UUID, Integer> SENT_MINOR = new ConcurrentHashMap<>();
    /**
     * Game time of each player's latest heal. tick reads it to suppress wound growth right after
     * healing.
     */
    private static final Map<UUID, Long> HEALED_AT = new ConcurrentHashMap<>();

    private PlayerWounds() {
    }

    public static float level(Player p) {
        return p.getData(ModAttachments.PLAYER_WOUNDS);
    }

    public static boolean wounded(Player p) {
        return level(p) > 0 || TechniqueWounds.present(p);
    }

    /**
     * Displayed bruise strength is the stored value times a smoothstep of the remaining fade
     * fraction. For example, stored 0.6 with 900 ticks left gives in = 0.5, a factor of 0.25 × 2 =
     * 0.5, and a result of 0.3. With 1800 or more ticks left, the full stored value shows.
     */
    public static float minor(Player p) {
        float stored = p.getData(ModAttachments.MINOR_BRUISES);
        int ticks = p.getData(ModAttachments.MINOR_BRUISE_TICKS);
        if (stored <= 0f || ticks <= 0) return 0f;
        float in = Math.min(1f, ticks / (float) MINOR_FADE_TICKS);
        return stored * in * in * (3f - 2f * in);
    }

    /**
     * Values up to 0.004 round to 0% in minorPercent, so they are not treated as a bruise.
     */
    public static boolean bruised(Player p) {
        return minor(p) > 0.004f;
    }

    private static int minorPercent(Player player) {
        return Math.round(minor(player) * 100f);
    }

    /**
     * Returns 0 at or above 20% health. Just below that it jumps to 0.55, then rises linearly to
     * 1.0 at 5% health. For example, 2 of 20 health gives a ratio of 0.1, depth (0.2 − 0.1) / 0.15
     * ≈ 0.667, and a target of 0.85. A non-positive max also yields 0.
     */
    public static float target(float health, float max) {
        if (max <= 0f || health >= max * THRESHOLD) return 0f;
        float depth = Math.clamp((THRESHOLD - (health / max)) / 0.15f, 0f, 1f);
        return 0.55f + 0.45f * depth;
    }

    /**
     * Technique wounds are healed first, and the heal time is recorded so tick does not regrow the
     * wound during this and the next two game ticks. The wound drops by amount. The stored bruise
     * drops by 1.5 × amount, so 0.5 healed by 0.2 leaves 0.2. Anything at or below 0.002 snaps to
     * zero and clears the timer.
     */
    public static void heal(ServerPlayer player, float amount) {
        TechniqueWounds.heal(player, amount);
        HEALED_AT.put(player.getUUID(), player.level().getGameTime());
        float wound = level(player);
        if (wound > 0) set(player, Math.max(0f, wound - amount));
        float bruise = player.getData(ModAttachments.MINOR_BRUISES);
        if (bruise > 0) {
            float healed = Math.max(0f, bruise - amount * MINOR_HEAL_FACTOR);
            player.setData(ModAttachments.MINOR_BRUISES, healed <= 0.002f ? 0f : healed);
            if (healed <= 0.002f) player.setData(ModAttachments.MINOR_BRUISE_TICKS, 0);
            syncMinor(player);
        }
    }

    /**
     * Exclusions are checked first, so fire, drowning, freezing, starvation, wither, magic,
     * suffocation, bisection and invulnerability-bypassing damage never bruise, even when an
     * entity caused them. Otherwise any entity-caused hit or a listed physical impact bruises.
     */
    private static boolean bruising(DamageSource source) {
        if (source.is(DamageTypeTags.IS_FIRE) || source.is(DamageTypeTags.IS_DROWNING)
                || source.is(DamageTypeTags.IS_FREEZING) || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || source.is(DamageTypes.STARVE) || source.is(DamageTypes.WITHER)
                || source.is(DamageTypes.MAGIC) || source.is(DamageTypes.IN_WALL)
                || source.is(TechniqueDamageSources.BISECTED)) return false;
        return source.getEntity() != null || source.getDirectEntity() != null
                || source.is(DamageTypeTags.IS_EXPLOSION) || source.is(DamageTypeTags.IS_FALL)
                || source.is(DamageTypes.FLY_INTO_WALL) || source.is(DamageTypes.CACTUS)
                || source.is(DamageTypes.FALLING_ANVIL) || source.is(DamageTypes.FALLING_BLOCK)
                || source.is(DamageTypes.FALLING_STALACTITE);
    }

    @SubscribeEvent
    public static void damaged(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || event.getInflictedDamage() <= 0f || player.isSpectator()
                || !bruising(event.getSource())) return;
        // Each hit adds 0.30 plus 0.025 per damage point, with the extra part capped at 0.18. For
        // example, 4 damage adds 0.40, and 7.2 or more adds the maximum 0.48.
        float add = 0.30f + Math.min(0.18f, event.getInflictedDamage() * 0.025f);
        // The increase builds on the faded, displayed strength rather than the stored value, so an
        // old bruise restarts from what is visible. The result is capped at 1.
        player.setData(ModAttachments.MINOR_BRUISES,
                Math.min(1f, minor(player) + add));
        player.setData(ModAttachments.MINOR_BRUISE_TICKS, MINOR_TICKS);
        syncMinor(player);
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        // Dead players are skipped, so wound levels and bruise timers do not change while dead.
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.isAlive()) return;
        float wound = level(player);
        float want = target(player.getHealth(), player.getMaxHealth());
        Long recentHealAt = HEALED_AT.get(player.getUUID());
        // A heal counts as recent for up to 2 game ticks. Stale entries are removed on the first
        // tick after that window.
        boolean recentHeal = recentHealAt != null
                && player.level().getGameTime() - recentHealAt <= 2L;
        if (!recentHeal && recentHealAt != null) HEALED_AT.remove(player.getUUID());
        // Wounds only grow here; they shrink only through heal or death. The periodic 40-tick
        // resync runs only on ticks when the wound is not growing.
        if (want > wound && !recentHeal) {
            set(player, Math.min(want, wound + APPEAR_PER_TICK));
        } else if (player.tickCount % 40 == 0 && (wound > 0 || bruised(player))) {
            sync(player);
        }
        int ticks = player.getData(ModAttachments.MINOR_BRUISE_TICKS);
        // Counts the bruise timer down and clears the stored bruise when it reaches zero.
        // syncMinor runs every tick but sends only when the rounded percentage changes.
        if (ticks > 0) {
            player.setData(ModAttachments.MINOR_BRUISE_TICKS, ticks - 1);
            if (ticks - 1 <= 0) player.setData(ModAttachments.MINOR_BRUISES, 0f);
            syncMinor(player);
        }
    }

    /**
     * Values at or below 0.001 snap to zero. A packet is sent only when the rounded percentage
     * changes; for example, going from 0.55 to 0.583 changes 55 to 58 and sends.
     */
    private static void set(ServerPlayer player, float value) {
        int before = Math.round(level(player) * 100f);
        player.setData(ModAttachments.PLAYER_WOUNDS, value <= 0.001f ? 0f : value);
        if (Math.round(value * 100f) != before) sync(player);
    }

    public static void sync(ServerPlayer player) {
        // Records the bruise percentage being sent so later syncMinor calls can skip duplicate
        // updates.
        SENT_MINOR.put(player.getUUID(), minorPercent(player));
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, payload(player));
    }

    private static PlayerWoundsPayload payload(ServerPlayer player) {
        // Both values are sent as whole percentages from 0 to 100.
        return new PlayerWoundsPayload(player.getUUID(),
                Math.round(level(player) * 100f), minorPercent(player));
    }

    private static void syncMinor(ServerPlayer player) {
        Integer sent = SENT_MINOR.get(player.getUUID());
        if (sent == null || sent != minorPercent(player)) sync(player);
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent e) {
        // Only clears and syncs when a wound, technique wound or visible bruise exists.
        if (e.getEntity() instanceof ServerPlayer player && (wounded(player) || bruised(player))) {
            player.setData(ModAttachments.PLAYER_WOUNDS, 0f);
            player.setData(ModAttachments.MINOR_BRUISES, 0f);
            player.setData(ModAttachments.MINOR_BRUISE_TICKS, 0);
            sync(player);
        }
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking e) {
        // Sends the target's current state straight to a player who has just started tracking
        // them.
        if (e.getEntity() instanceof ServerPlayer observer
                && e.getTarget() instanceof ServerPlayer target) {
            PacketDistributor.sendToPlayer(observer, payload(target));
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) sync(p);
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) sync(p);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) sync(p);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Dropping the cached sent value means the next syncMinor call always sends.
        HEALED_AT.remove(e.getEntity().getUUID());
        SENT_MINOR.remove(e.getEntity().getUUID());
    }
}
