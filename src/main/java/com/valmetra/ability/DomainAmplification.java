/*
 * Keeps a per-player toggle mode that, while on, drains cursed energy each second, reduces
 * incoming technique damage and marks melee targets for knockback during a strike. State lives in
 * two static maps keyed by player UUID. ACTIVE holds the players currently in the mode together
 * with their tick counter. ELAPSED keeps that counter after the mode stops, so a later activation
 * resumes it. toggle starts or stops the mode, and tick must run every server tick to drain energy
 * and end the mode; the event handlers end it on death or login, drop it on logout and server
 * stop, and send the on/off flag to the player and to the players tracking them.
 */
package com.valmetra.ability;

import com.valmetra.domain.DomainManager;
import com.valmetra.domain.SimpleDomain;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.geto.CursedSpiritManipulation;
import com.valmetra.mahito.IdleTransfiguration;
import com.valmetra.mahito.TransfiguredHumans;
import com.valmetra.megumi.Shikigami;
import com.valmetra.megumi.TenShadows;
import com.valmetra.network.DomainAmplificationStatePayload;
import com.valmetra.power.ModAttachments;
import com.valmetra.progression.Progression;
import com.valmetra.progression.Technique;
import com.valmetra.todo.BoogieWoogie;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Domain Amplification: toggle mode + technique damage resistance + melee knockback bypass. */
@EventBusSubscriber(modid = "valmetra")
public final class DomainAmplification {
    private DomainAmplification() {
    }

    public static final float ENERGY_PER_SECOND = 0.1f;
    public static final int COOLDOWN = 0;
    /** Technique damage taken multiplier (15% resistance). */
    private static final float TECHNIQUE_DAMAGE_MULTIPLIER = 0.85f;

    /** Player UUID -> ticks spent sustaining (0..19 between energy drains). */
    private static final Map<UUID, Integer> ACTIVE = new HashMap<>();
    /**
     * Holds the last tick counter of each player whose mode stopped, so toggling off and on
     * resumes the count toward the next drain instead of restarting at 0; entries are removed only
     * on logout, by clear, or on server stop.
     */
    private static final Map<UUID, Integer> ELAPSED = new HashMap<>();
    /**
     * Holds the target of the melee strike running on the current thread; strike sets it only
     * while it runs, and allowsKnockback reads it.
     */
    private static final ThreadLocal<Entity> STRIKE_TARGET = new ThreadLocal<>();

    /**
     * True only for a living, non-spectator server player whose character can use the technique
     * and who has an ACTIVE entry; any other entity, mobs included, gives false.
     */
    public static boolean active(Entity entity) {
        return entity instanceof ServerPlayer sp
                && Technique.DOMAIN_AMPLIFICATION.availableFor(AbilityManager.character(sp))
                && sp.isAlive() && !sp.isSpectator()
                && ACTIVE.containsKey(sp.getUUID());
    }

    private static long clock(ServerPlayer player) {
        return player.level().getServer().overworld().getGameTime();
    }

    public static int cooldown(ServerPlayer player) {
        return COOLDOWN;
    }

    /**
     * && binds tighter than ||, so any non-null mode-toggle technique passes, and otherwise only
     * the listed techniques do; null fails every comparison and returns false.
     */
    public static boolean permits(Technique technique) {
        return technique != null && technique.modeToggle()
                || technique == Technique.RIKA || technique == Technique.DOMAIN_AMPLIFICATION
                || technique == Technique.RCT || technique == Technique.AUTO_RCT
                || technique == Technique.MALEVOLENT_SHRINE || technique == Technique.COMBAT_BLOCK
                || technique == Technique.BODY_REINFORCEMENT;
    }

    /** Toggle on/off. */
    public static void toggle(ServerPlayer sp) {
        // A player who cannot use the technique, is dead or is spectating gets no message and no
        // change.
        if (!Technique.DOMAIN_AMPLIFICATION.availableFor(AbilityManager.character(sp))
                || !sp.isAlive() || sp.isSpectator()) {
            return;
        }
        boolean currentlyActive = active(sp);
        if (!currentlyActive) {
            // Enabling needs the progression unlock, domain permission and at least one second's
            // drain in stock; nothing is spent here, because tick takes the first 0.1 once the
            // counter reaches 20.
            if (!Progression.require(sp, Technique.DOMAIN_AMPLIFICATION)
                    || !DomainManager.allowModeToggle(sp)) {
                return;
            }
            if (CursedEnergy.get(sp) < ENERGY_PER_SECOND) {
                sp.sendOverlayMessage(Component.translatable(
                        "message.valmetra.energy.not_enough",
                        String.valueOf(ENERGY_PER_SECOND),
                        String.valueOf(CursedEnergy.get(sp))));
                return;
            }
        } else {
            disable(sp);
        }
        // Turning on drops other running techniques and summons first.
        if (!currentlyActive) {
            // This branch runs only after the gates above passed, so a refused activation leaves
            // other techniques and summons untouched.
            AbilityManager.interruptForAmplification(sp);
            SimpleDomain.stop(sp);
            // Megumi: recall every shikigami except Mahoraga.
            if (AbilityManager.isMegumi(sp)) {
                for (Shikigami kind : Shikigami.values()) {
                    if (kind != Shikigami.MAHORAGA) {
                        TenShadows.recall(sp, kind);
                    }
                }
            }
            // Geto: recall the cursed spirits in all 20 slots.
            if (AbilityManager.isGeto(sp)) {
                for (int slot = 0; slot < 20; slot++) {
                    CursedSpiritManipulation.recall(sp, slot);
                }
            }
            // Mahito: drop idle transfiguration and recall every transfigured human.
            if (AbilityManager.isMahito(sp)) {
                IdleTransfiguration.disable(sp);
                for (int slot = 0; slot < 5; slot++) {
                    TransfiguredHumans.recall(sp, slot);
                }
            }
            BoogieWoogie.cancel(sp);
            SukunaAbilities.onAction(sp, (byte) 1);
            BlackFlash.clear(sp.getUUID());
            // Puts back the counter saved by disable, so a player who stopped at 15 ticks pays the
            // next drain 5 ticks after re-enabling; sync comes after the put so the payload
            // reports true.
            ACTIVE.put(sp.getUUID(), ELAPSED.getOrDefault(sp.getUUID(), 0));
            sync(sp);
        }
        // Resets the stored ready-at time to 0 whichever way the toggle went.
        sp.setData(ModAttachments.DOMAIN_AMPLIFICATION_READY_AT, 0L);
        sp.sendOverlayMessage(Component.translatable(currentlyActive
                ? "message.valmetra.domain_amplification.off"
                : "message.valmetra.domain_amplification.on"));
        sp.level().playSound(null, sp.getX(), sp.getEyeY(), sp.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.3f,
                currentlyActive ? 0.65f : 0.85f);
    }

    /** Stop the mode, keeping the elapsed ticks for the next activation. */
    public static void disable(ServerPlayer sp) {
        // Removing the ACTIVE entry is what ends the mode, and the returned counter moves to
        // ELAPSED; only a player who was active gets a sync, so calling this on an inactive player
        // sends nothing.
        Integer elapsed = ACTIVE.remove(sp.getUUID());
        if (elapsed != null) {
            ELAPSED.put(sp.getUUID(), elapsed);
            sync(sp);
        }
    }

    /** Per tick: drain energy every 20 ticks; end the mode if out of energy. */
    public static void tick(ServerPlayer sp) {
        // Players with no ACTIVE entry are skipped before the fuller active() check runs.
        Integer elapsed = ACTIVE.get(sp.getUUID());
        if (elapsed == null) {
            return;
        }
        // Losing availability, dying, spectating or losing the progression unlock ends the mode on
        // the next tick.
        if (!active(sp) || !Progression.has(sp, Technique.DOMAIN_AMPLIFICATION)) {
            disable(sp);
            return;
        }
        elapsed++;
        // Every 20th tick pays ENERGY_PER_SECOND, and the 1e-05 slack lets a stock that float
        // rounding left just under 0.1 still pay. Example: 0.25 pays down to 0.15 and then to
        // about 0.05; at the next drain 0.05 falls short, so the mode ends with the empty message.
        if (elapsed >= 20) {
            float energy = CursedEnergy.get(sp);
            if (energy + 1e-05f < ENERGY_PER_SECOND) {
                disable(sp);
                sp.sendOverlayMessage(Component.translatable("message.valmetra.domain_amplification.empty"));
                return;
            }
            // The result is clamped at 0 so the slack cannot leave negative energy; if the payment
            // empties the pool, the mode ends straight away below.
            CursedEnergy.set(sp, Math.max(0f, energy - ENERGY_PER_SECOND));
            CursedEnergy.sync(sp);
            elapsed = 0;
            ACTIVE.put(sp.getUUID(), elapsed);
            ELAPSED.put(sp.getUUID(), elapsed);
            if (CursedEnergy.get(sp) <= 0f) {
                disable(sp);
                return;
            }
        }
        ACTIVE.put(sp.getUUID(), elapsed);
        ELAPSED.put(sp.getUUID(), elapsed);
        // Besides the syncs from toggle and disable, the state is sent again every 40 ticks while
        // the mode is active.
        if (sp.tickCount % 40 == 0) {
            sync(sp);
        }
    }

    /** Technique-damage resistance on the defender. */
    @SubscribeEvent
    public static void resistTechnique(LivingDamageEvent.Pre event) {
        LivingEntity defender = event.getEntity();
        // Only positive damage to an active player, from a source the technique-hit check accepts,
        // is scaled; for example, 20 becomes 17.
        if (event.getNewDamage() > 0.0f && active(defender)
                && TechniqueDamageSources.isTechniqueHit(defender, event.getSource())) {
            event.setNewDamage(event.getNewDamage() * TECHNIQUE_DAMAGE_MULTIPLIER);
        }
    }

    /** Whether the source is a direct player attack by an active user. */
    public static boolean bypasses(DamageSource source) {
        // Requiring the direct entity to be the causing entity excludes projectiles and other
        // indirect hits, so only an active user's own swing qualifies; a null direct entity fails
        // active().
        return source.is(DamageTypes.PLAYER_ATTACK)
                && source.getDirectEntity() == source.getEntity()
                && active(source.getDirectEntity());
    }

    /** Runs a melee strike in which the target may receive its own knockback. */
    public static void strike(ServerPlayer attacker, Entity target, Runnable attack) {
        // An inactive attacker's attack runs without marking the target.
        if (!active(attacker)) {
            attack.run();
            return;
        }

        // The previous target is saved and restored in finally, so nested strikes and exceptions
        // thrown by the attack leave the outer value intact; remove is used when there was none,
        // so the thread keeps no value.
        Entity previous = STRIKE_TARGET.get();
        STRIKE_TARGET.set(target);
        try {
            attack.run();
        } finally {
            if (previous == null) {
                STRIKE_TARGET.remove();
            } else {
                STRIKE_TARGET.set(previous);
            }
        }
    }

    public static boolean allowsKnockback(Entity target) {
        // True only while a strike on this very target runs on the same thread; the comparison is
        // by identity.
        return STRIKE_TARGET.get() == target;
    }

    public static void sync(ServerPlayer sp) {
        // Sends to the player and to every player tracking them, so the owner's client and the
        // observers' clients all get the flag.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(sp,
                new DomainAmplificationStatePayload(sp.getUUID(), active(sp)));
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        // A player who starts tracking another receives only that target's current state, which
        // covers observers who arrive after the last sync.
        if (event.getEntity() instanceof ServerPlayer observer
                && event.getTarget() instanceof ServerPlayer target) {
            PacketDistributor.sendToPlayer(observer,
                    new DomainAmplificationStatePayload(target.getUUID(), active(target)));
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // Ends any mode carried over and keeps its counter; the explicit sync is needed
            // because disable sends nothing when the player was not active.
            disable(sp);
            sync(sp);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // Sends the state again after a dimension change, because the set of tracking players
            // changes then.
            sync(sp);
        }
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // Death ends the mode but keeps the counter for the next activation.
            disable(sp);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // Logout drops both the mode and the saved counter and tells trackers the mode is off;
            // the leaving player gets no packet.
            ACTIVE.remove(sp.getUUID());
            ELAPSED.remove(sp.getUUID());
            PacketDistributor.sendToPlayersTrackingEntity(sp,
                    new DomainAmplificationStatePayload(sp.getUUID(), false));
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // The maps are static and outlive a server instance, so they are emptied when the server
        // stops.
        clearAll();
    }

    /**
     * Drops both entries without syncing any client.
     */
    public static void clear(UUID playerId) {
        ACTIVE.remove(playerId);
        ELAPSED.remove(playerId);
    }

    public static void clearAll() {
        ACTIVE.clear();
        ELAPSED.clear();
        // ThreadLocal.remove clears the strike target of the calling thread only.
        STRIKE_TARGET.remove();
    }
}
