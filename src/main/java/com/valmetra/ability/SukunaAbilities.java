/*
 * Handles slash action codes on the server: Dismantle and slash-grid casts run here, and the other
 * codes go to separate technique classes. Holding Dismantle fires one slash at once and stores a
 * Hold. The post-tick handler then fires follow-up shots on a fractional interval until five have
 * gone out, the hold is released, or the player can no longer act. Each cast checks powers, domain
 * rules, progression and a cooldown attachment, pays energy, spawns the entity and refunds if
 * spawning fails.
 */
package com.valmetra.ability;

import com.valmetra.domain.DomainManager;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.entity.ModEntities;
import com.valmetra.entity.SlashEntity;
import com.valmetra.entity.SlashGridEntity;
import com.valmetra.power.ModAttachments;
import com.valmetra.progression.Progression;
import com.valmetra.progression.Technique;
import com.valmetra.sound.ModSounds;
import com.valmetra.yuta.YutaCopy;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Server-side slash actions, including the hold-to-fire Dismantle volley. */
@EventBusSubscriber(modid = "valmetra")
public final class SukunaAbilities {
    /**
     * fired counts shots already sent; nextAt is a fractional game time so the spacing can average
     * below whole ticks; first is the opening slash.
     */
    private record Hold(int fired, double nextAt, SlashEntity first) {}
    /**
     * At 3.946 from tick 100, nextAt runs 103.946, 107.892, 111.838, so shots land on ticks 104,
     * 108 and 112.
     */
    private static double interval(ServerPlayer player) {
        // Ticks between held Dismantle shots; Sukuna fires faster.
        return AbilityManager.isSukuna(player) ? 3.946153846153846 : 5.699999999999999;
    }

    private static final Map<UUID, Hold> HOLDS = new HashMap<>();

    public static void onAction(ServerPlayer p, byte action) { switch (action) {
        // A hold starts only if the opening shot actually spawned, recorded as one shot fired.
        case 0 -> { if (!HOLDS.containsKey(p.getUUID())) { SlashEntity first = fire(p, false, 0);
            if (first != null) HOLDS.put(p.getUUID(), new Hold(1, p.level().getGameTime() + interval(p), first)); } }
        case 1 -> HOLDS.remove(p.getUUID());
        // Amplified Dismantle and World Slash are ignored while a hold is running.
        case 2 -> { if (!HOLDS.containsKey(p.getUUID())) fire(p, true, 0); }
        case 3 -> castGrid(p, false); case 4 -> castGrid(p, true);
        case 5 -> FugaAbility.cast(p, false); case 6 -> FugaAbility.cast(p, true);
        case 7 -> { if (!HOLDS.containsKey(p.getUUID())) WorldSlash.cast(p); }
        case 8 -> SlashStorm.start(p); case 9 -> SlashStorm.stop(p);
        case 10 -> BloodBeam.start(p); case 11 -> BloodBeam.stop(p);
        case 12 -> SlashStorm.start(p, true); default -> {} } }

    public static boolean cast(ServerPlayer p, boolean amplified) { return fire(p, amplified, 0) != null; }
    private static boolean ready(ServerPlayer p) { return (AbilityManager.hasSlashes(p)
            || YutaCopy.has(p, Technique.DISMANTLE) || YutaCopy.has(p, Technique.AMPLIFIED_DISMANTLE)
            || YutaCopy.has(p, Technique.SLASH_GRID) || YutaCopy.has(p, Technique.AMPLIFIED_SLASH_GRID))
            && p.isAlive() && !p.isSpectator(); }
    /**
     * shot is the index within a hold. Only shot 0 checks the cooldown, so follow-up shots fire
     * during the cooldown the opening shot set.
     */
    private static SlashEntity fire(ServerPlayer p, boolean amplified, int shot) {
        if (!ready(p) || !DomainManager.allowAction(p, true, amplified ? Technique.AMPLIFIED_DISMANTLE : Technique.DISMANTLE)) return null;
        if (!Progression.require(p, amplified ? Technique.AMPLIFIED_DISMANTLE : Technique.DISMANTLE)) return null;
        if (amplified && DomainManager.voidBlocks(p)) return null;
        long now = p.level().getGameTime();
        long ready = p.getData(ModAttachments.SLASH_READY_AT);
        if (shot == 0 && now < ready) { cooldownMessage(p, "message.valmetra.slash.cooldown", ready - now); return null; }
        SlashStats stats = SlashStats.of(amplified);
        // Held follow-up shots use their own cost; energy is refunded if the slash fails to spawn.
        float cost = amplified ? stats.energy() : SlashStats.holdCost(shot);
        if (!CursedEnergy.tryConsume(p, cost,
                amplified ? Technique.AMPLIFIED_DISMANTLE : Technique.DISMANTLE)) return null;
        boolean vertical = p.getData(ModAttachments.SLASH_VERTICAL);
        SlashEntity slash = new SlashEntity(ModEntities.SLASH.get(), p.level());
        slash.setup(p, amplified, vertical, shot);
        if (!p.level().addFreshEntity(slash)) {
            CursedEnergy.refund(p, cost,
                    amplified ? Technique.AMPLIFIED_DISMANTLE : Technique.DISMANTLE); return null;
        }
        // Each follow-up resets the cooldown to 120 ticks, so the wait after a volley counts from
        // its last shot.
        int cooldown = amplified ? stats.cooldownTicks()
                : (shot == 0 ? stats.cooldownTicks() : 120);
        p.setData(ModAttachments.SLASH_READY_AT, now + cooldown);
        // Each successful slash flips the orientation, so consecutive slashes alternate.
        p.setData(ModAttachments.SLASH_VERTICAL, !vertical);
        TechniqueActivity.pulse(p, amplified ? Technique.AMPLIFIED_DISMANTLE : Technique.DISMANTLE);
        // Unamplified pitch cycles by shot index: 0.96, 1.04, 1.12, then 0.96 again.
        p.level().playSound(null, p.getX(), p.getEyeY(), p.getZ(), amplified ? ModSounds.SLASH_AMPLIFIED.get() : ModSounds.SLASH.get(),
                SoundSource.PLAYERS, amplified ? 1.0f : 0.80f, amplified ? 1.0f : 0.96f + 0.08f * (shot % 3)); return slash; }
    public static boolean castGrid(ServerPlayer p, boolean amplified) {
        if (!ready(p) || !DomainManager.allowAction(p, true, amplified ? Technique.AMPLIFIED_SLASH_GRID : Technique.SLASH_GRID)) return false;
        Technique technique = amplified ? Technique.AMPLIFIED_SLASH_GRID : Technique.SLASH_GRID;
        if (!Progression.require(p, technique)) return false;
        if (amplified && DomainManager.voidBlocks(p)) return false;
        long now = p.level().getGameTime();
        // The grid has its own cooldown attachment, independent of Dismantle's.
        long ready = p.getData(ModAttachments.GRID_READY_AT);
        if (now < ready) { cooldownMessage(p, "message.valmetra.slash_grid.cooldown", ready - now); return false; }
        SlashGridStats stats = SlashGridStats.of(amplified);
        if (!CursedEnergy.tryConsume(p, stats.energy(), technique)) return false;
        SlashGridEntity grid = new SlashGridEntity(ModEntities.SLASH_GRID.get(), p.level());
        grid.setup(p, amplified);
        if (!p.level().addFreshEntity(grid)) { CursedEnergy.refund(p, stats.energy(), technique); return false; }
        p.setData(ModAttachments.GRID_READY_AT, now + stats.cooldownTicks());
        TechniqueActivity.pulse(p, technique);
        p.level().playSound(null, p.getX(), p.getEyeY(), p.getZ(),
                amplified ? ModSounds.SLASH_GRID_AMPLIFIED.get() : ModSounds.SLASH_GRID.get(), SoundSource.PLAYERS,
                amplified ? 1.10f : 0.95f, 1.0f); return true; }

    private static void cooldownMessage(ServerPlayer p, String key, long ticks) {
        // Locale.ROOT keeps a decimal point whatever the server locale: 30 ticks shows as "1.5".
        p.sendOverlayMessage(Component.translatable(key, String.format(Locale.ROOT, "%.1f", ticks / 20.0)));
    }

    @SubscribeEvent public static void tick(PlayerTickEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        Hold h = HOLDS.get(p.getUUID()); if (h == null) return;
        // The hold is dropped as soon as the player loses slash access, is stunned or is knocked
        // out.
        if (!ready(p) || DomainManager.stunned(p) || Knockout.active(p)) { HOLDS.remove(p.getUUID()); return; }
        long now = p.level().getGameTime(); if (now < h.nextAt()) return;
        // Stops after five shots or on a failed follow-up: with fired running 1 to 4, this sends
        // shot indices 1 to 4 after the opening shot 0.
        if (h.fired() >= 5 || fire(p, false, h.fired()) == null) { HOLDS.remove(p.getUUID()); return; }
        // When Sukuna's second shot goes out, the opening slash is marked as part of a volley.
        if (h.fired() == 1 && AbilityManager.isSukuna(p)) h.first().markVolley();
        // The next Hold advances nextAt from the scheduled time rather than from now, so late
        // ticks do not make the spacing drift.
        if (h.fired() + 1 >= 5) HOLDS.remove(p.getUUID());
        else HOLDS.put(p.getUUID(), new Hold(h.fired() + 1, h.nextAt() + interval(p), h.first()));
    }
    public static boolean holding(ServerPlayer p) { return HOLDS.containsKey(p.getUUID()); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { HOLDS.remove(e.getEntity().getUUID()); }
    @SubscribeEvent public static void stopped(ServerStoppedEvent e) { HOLDS.clear(); }
    private SukunaAbilities() {}
}
