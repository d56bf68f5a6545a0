/*
 * Queues a delayed echo hit after a qualifying bare-handed punch and deals it once its game time
 * is due. damaged checks the attacker's ability, technique, hand and energy, pays ENERGY_COST and
 * appends an Echo to the shared ECHOES list. tick runs each server tick, moves due echoes out of
 * the list, re-checks owner and victim, deals the stored damage and plays effects only if the
 * victim actually lost health or absorption. logout and stop remove queued echoes for departing
 * players and for the whole server.
 */
package com.valmetra.ability;

import com.valmetra.energy.CursedEnergy;
import com.valmetra.network.DivergentImpactPayload;
import com.valmetra.prison.PrisonManager;
import com.valmetra.progression.Progression;
import com.valmetra.progression.Technique;
import com.valmetra.sound.ModSounds;
import com.valmetra.yuta.YutaCopy;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Divergent Fist: a bare-handed reinforced punch costs cursed energy and is followed, after a short
 * delay, by an echo hit dealing the same original damage.
 */
@EventBusSubscriber(modid = "valmetra")
public final class DivergentFist {
    private DivergentFist() {}

    /**
     * Delay in the level's own game ticks, so an echo lands ten ticks after the punch.
     */
    public static final int DELAY = 10;
    public static final float ENERGY_COST = 4.0F;

    /**
     * Holds UUIDs rather than entity references; both are resolved again when the echo fires.
     */
    private record Echo(ServerLevel level, UUID owner, UUID victim, float damage, long due) {}

    /**
     * Queue ordered by insertion; capped at 4096 entries by dropping the oldest.
     */
    private static final List<Echo> ECHOES = new ArrayList<>();

    /**
     * Only a direct melee PLAYER_ATTACK counts, from an empty main hand, with the Yuji role and
     * reinforcement or an armed copy, no suppression, the technique unlocked and no Black Flash
     * pending on this hit.
     */
    public static void damaged(LivingDamageEvent.Post e) {
        DamageSource s = e.getSource();
        if (e.getInflictedDamage() <= 0.0F || !s.is(DamageTypes.PLAYER_ATTACK)
                || !(s.getEntity() instanceof ServerPlayer p) || s.getDirectEntity() != p
                || !(AbilityManager.isYuji(p)
                || YutaCopy.armed(p, Technique.DIVERGENT_FIST))
                || !p.getMainHandItem().isEmpty()
                || !(BodyReinforcement.active(p)
                        || YutaCopy.armed(p, Technique.DIVERGENT_FIST))
                || PrisonManager.suppressed(p)
                || !Progression.has(p, Technique.DIVERGENT_FIST)
                || BlackFlash.pending(e.getEntity(), s)) return;
        // Energy is checked, then consumed; a victim killed by the punch itself gets no echo and
        // costs nothing.
        if (!e.getEntity().isAlive()
                || !CursedEnergy.hasEnough(p, ENERGY_COST, Technique.DIVERGENT_FIST)
                || !CursedEnergy.tryConsume(p, ENERGY_COST, Technique.DIVERGENT_FIST)) return;
        if (ECHOES.size() >= 4096) ECHOES.removeFirst();
        // Stores the event's original damage rather than the inflicted amount, so the echo repeats
        // the punch as it was before reductions.
        ECHOES.add(new Echo(p.level(), p.getUUID(), e.getEntity().getUUID(),
                e.getOriginalDamage(), p.level().getGameTime() + DELAY));
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post e) {
        ArrayList<Echo> ready = new ArrayList<>();
        // Due echoes are moved to a separate list first, so any echo queued while damage is dealt
        // is added outside this removeIf pass and fires on a later tick.
        ECHOES.removeIf(hit -> {
            if (hit.level.getGameTime() >= hit.due) { ready.add(hit); return true; }
            return false;
        });
        for (Echo hit : ready) {
            ServerPlayer p = e.getServer().getPlayerList().getPlayer(hit.owner);
            // The owner must still be online, alive, unsuppressed, qualified and in the level
            // where the punch happened.
            if (p == null || !p.isAlive() || PrisonManager.suppressed(p)
                    || !(AbilityManager.isYuji(p)
                    || YutaCopy.armed(p, Technique.DIVERGENT_FIST))
                    || p.level() != hit.level) continue;
            // Resolve the victim per echo: it may have died, or despawned mid-delay.
            if (!(hit.level.getEntity(hit.victim) instanceof LivingEntity target) || !target.isAlive())
                continue;
            float before = target.getHealth() + target.getAbsorptionAmount();
            boolean accepted = target.hurtServer(hit.level, TechniqueDamageSources.divergent(p),
                    hit.damage);
            // Effects need an accepted hit that lowered health plus absorption: from 20 health and
            // 4 absorption, 6 damage leaves 18 and plays them.
            if (!accepted
                    || target.getHealth() + target.getAbsorptionAmount() >= before) continue;
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(target,
                    new DivergentImpactPayload(target.getId()));
            hit.level.playSound(null, target.getX(), target.getY() + target.getBbHeight() * 0.55,
                    target.getZ(), ModSounds.PUNCH_IMPACT.get(), SoundSource.PLAYERS, 0.8F, 0.75F);
            hit.level.playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.35F, 1.4F);
            TechniqueActivity.pulse(p, Technique.DIVERGENT_FIST);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Removes echoes where the departing player is either the owner or the victim.
        ECHOES.removeIf(h -> h.owner.equals(e.getEntity().getUUID())
                || h.victim.equals(e.getEntity().getUUID()));
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent e) {
        // Empties the queue so echoes and their ServerLevel references do not carry over past a
        // stopped server.
        ECHOES.clear();
    }
}
