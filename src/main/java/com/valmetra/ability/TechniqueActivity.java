/*
 * Builds, for each server player every tick, two bit masks of techniques currently active and two
 * masks of one-shot uses, and sends them to that player's client. Techniques with ids below 64 use
 * bit() in the main masks; the rest use extraBit() in the extra masks. pulse queues one-shot uses,
 * which the tick handler drains and clears. The active masks are compared with those last sent,
 * and a payload goes out only when something changed, when any pulse is pending, or every 40 ticks
 * as a refresh. All four maps are keyed by player UUID and emptied on logout and server stop.
 */
package com.valmetra.ability;

import com.valmetra.choso.BloodManipulation;
import com.valmetra.dabura.LightBarrage;
import com.valmetra.domain.DomainManager;
import com.valmetra.domain.SimpleDomain;
import com.valmetra.geto.CursedSpiritManipulation;
import com.valmetra.jogo.JogoAbilities;
import com.valmetra.jogo.JogoEntity;
import com.valmetra.megumi.ShadowStorage;
import com.valmetra.megumi.Shikigami;
import com.valmetra.megumi.TenShadows;
import com.valmetra.network.TechniqueActivityPayload;
import com.valmetra.progression.Technique;
import com.valmetra.yuta.PureLove;
import com.valmetra.yuta.YutaCopy;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Condenses live technique activity and one-shot uses into compact client payloads. */
@EventBusSubscriber(modid = "valmetra")
public final class TechniqueActivity {
    /**
     * Main active mask last sent to each player, used to detect changes.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();
    /**
     * Pending one-shot bits for ids below 64, held only until the player's next tick.
     */
    private static final Map<UUID, Long> PULSES = new HashMap<>();
    private static final Map<UUID, Long> LAST_EXTRA = new HashMap<>();
    private static final Map<UUID, Long> PULSES_EXTRA = new HashMap<>();

    /**
     * merge ORs the new bit into any pending one, so two uses in the same tick both reach the
     * client.
     */
    public static void pulse(ServerPlayer player, Technique technique) {
        (technique.id < 64 ? PULSES : PULSES_EXTRA).merge(player.getUUID(), technique.id < 64 ? technique.bit() : technique.extraBit(), (a, b) -> a | b);
        // Each pulse also counts as a use for the technique's cooldown.
        TechniqueCooldowns.used(player, technique);
    }

    /** Bit mask of the techniques (ids below 64) currently active for the player. */
    public static long mask(ServerPlayer p) {
        // Dead or spectating players report no activity.
        if (!p.isAlive() || p.isSpectator()) return 0;
        // Players without power can only show combat block: guarding, or holding the spear tool
        // while it is on cooldown.
        if (!AbilityManager.hasPower(p)) {
            return InvertedSpearCombat.guarding(p) || (InvertedSpearCombat.tool(p.getMainHandItem()) && InvertedSpearCombat.cooldown(p) > 0)
                    ? Technique.COMBAT_BLOCK.bit() : 0;
        }
        long m = AbilityManager.castActivityMask(p);
        JogoEntity jogo = JogoAbilities.current(p);
        // Kind 1 maps to Disaster Flames; any other kind maps to Maximum Meteor.
        if (jogo != null) m |= (jogo.kind() == 1 ? Technique.DISASTER_FLAMES : Technique.MAXIMUM_METEOR).bit();
        if (TojiDash.active(p)) m |= TojiDash.technique(p).bit();
        if (SlashStorm.active(p)) m |= Technique.SLASH_STORM.bit();
        if (PureLove.active(p)) m |= Technique.PURE_LOVE.bit();
        if (BloodBeam.active(p)) m |= Technique.BLOOD_BEAM.bit();
        if (AbilityManager.hasInfinity(p)) m |= (AbilityManager.hasAmplifiedInfinity(p)
                ? Technique.AMPLIFIED_INFINITY : Technique.INFINITY).bit();
        if (SixEyes.active(p)) m |= Technique.SIX_EYES.bit();
        if (DomainAmplification.active(p)) m |= Technique.DOMAIN_AMPLIFICATION.bit();
        if (BodyReinforcement.active(p)) m |= Technique.BODY_REINFORCEMENT.bit();
        // Each shikigami with a non-empty current entry contributes its technique's bit.
        for (Shikigami k : Shikigami.values()) if (!TenShadows.current(p, k).isEmpty()) m |= k.technique.bit();
        if (ShadowStorage.active(p)) m |= Technique.SHADOW_STORAGE.bit();
        // The reinforcement bit depends on character; Choso, Dabura, Uraume and Geto are skipped
        // here because tick reports theirs in the extra mask. Jogo shares Mahito's bit, and Yuta
        // shows his own bit unless a copied Blue Fists is armed.
        if (BlueFists.isActive(p) && !AbilityManager.isChoso(p) && !AbilityManager.isDabura(p)
                && !AbilityManager.isUraume(p) && !AbilityManager.isGeto(p))
            m |= (AbilityManager.isJogo(p) || AbilityManager.isMahito(p) ? Technique.MAHITO_REINFORCEMENT
                    : AbilityManager.isTodo(p) ? Technique.TODO_REINFORCEMENT
                    : AbilityManager.isMegumi(p) ? Technique.MEGUMI_REINFORCEMENT
                    : AbilityManager.isYuta(p) && !YutaCopy.armed(p, Technique.BLUE_FISTS) ? Technique.YUTA_REINFORCEMENT
                    : Technique.BLUE_FISTS).bit();
        if (AbilityManager.isUsingRct(p)) m |= Technique.RCT.bit();
        if (AutoRct.healing(p)) m |= Technique.AUTO_RCT.bit();
        if (CombatBlock.active(p) || InvertedSpearCombat.guarding(p)
                || InvertedSpearCombat.tool(p.getMainHandItem()) && InvertedSpearCombat.cooldown(p) > 0)
            m |= Technique.COMBAT_BLOCK.bit();
        if (SpatialMovement.flying(p)) m |= Technique.FLIGHT.bit();
        // Megumi and Dabura are excluded; Megumi's domain is sent as an extra bit from tick.
        if (DomainManager.active(p) && !AbilityManager.isMegumi(p) && !AbilityManager.isDabura(p))
            m |= domain(p).bit();
        if (QuickDomainBoost.active(p) || QuickDomainBoost.speedActive(p)) m |= Technique.DOMAIN.bit();
        if (BlackFlash.isBuffed(p)) m |= Technique.BLACK_FLASH.bit();
        if (SimpleDomain.active(p)) m |= Technique.SIMPLE_DOMAIN.bit();
        if (AbilityManager.isSukuna(p) && WorldSlash.charging(p)) m |= Technique.WORLD_SLASH.bit();
        return m;
    }

    @SubscribeEvent public static void tick(PlayerTickEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        long active = mask(p);
        // remove drains the pending pulses, so each use is sent exactly once.
        Long pulse = PULSES.remove(p.getUUID());
        long flash = pulse == null ? 0 : pulse;
        // Pulses from a dead or powerless player are dropped, though already taken from the map.
        if (!p.isAlive() || !AbilityManager.hasPower(p)) flash = 0;
        long activeExtra = BlueFists.isActive(p) && AbilityManager.isUraume(p) ? Technique.ICE_REINFORCEMENT.extraBit() : 0;
        if (AbilityManager.isGeto(p) && p.isAlive()) {
            if (CursedSpiritManipulation.casting(p) || CursedSpiritManipulation.hasActive(p)) {
                activeExtra |= Technique.CURSED_SPIRIT_MANIPULATION.extraBit();
            }
            if (BlueFists.isActive(p)) activeExtra |= Technique.GETO_REINFORCEMENT.extraBit();
        }
        if (p.isAlive()) {
            for (var k : Shikigami.values()) {
                if (k.technique.id >= 64 && !TenShadows.current(p, k).isEmpty()) activeExtra |= k.technique.extraBit();
            }
        }
        // Checked without a liveness test, unlike most of the extra bits around it.
        if (LightBarrage.active(p)) activeExtra |= LightBarrage.technique(p).extraBit();
        if (p.isAlive() && AbilityManager.isDabura(p) && BlueFists.isActive(p)) activeExtra |= Technique.DABURA_REINFORCEMENT.extraBit();
        if (p.isAlive() && AbilityManager.isMegumi(p) && DomainManager.active(p)) activeExtra |= Technique.CHIMERA_SHADOW_GARDEN.extraBit();
        if (BloodManipulation.scaled(p)) activeExtra |= Technique.FLOWING_RED_SCALE.extraBit();
        if (BlueFists.isActive(p) && AbilityManager.isChoso(p)) activeExtra |= Technique.BLOOD_REINFORCEMENT.extraBit();
        // getOrDefault followed by remove drains the extra pulses the same way.
        long flashExtra = PULSES_EXTRA.getOrDefault(p.getUUID(), 0L);
        PULSES_EXTRA.remove(p.getUUID());
        if (!p.isAlive() || !AbilityManager.hasPower(p)) flashExtra = 0;
        // put returns the previous mask; null means this is the player's first tick, which forces
        // a send.
        Long lastExtra = LAST_EXTRA.put(p.getUUID(), activeExtra);
        Long old = LAST.put(p.getUUID(), active);
        // Comparing a Long with a primitive long unboxes it, so values compare numerically. The
        // modulo makes a resend every 40 ticks (two seconds) even with no change.
        if (old == null || old != active || flash != 0 || flashExtra != 0 || lastExtra == null || lastExtra != activeExtra
                || p.tickCount % 40 == 0)
            PacketDistributor.sendToPlayer(p, new TechniqueActivityPayload(active, flash, activeExtra, flashExtra));
    }

    /**
     * Checks characters in this order; a player matching none gets the generic DOMAIN.
     */
    private static Technique domain(ServerPlayer p) {
        return AbilityManager.isJogo(p) ? Technique.COFFIN_IRON_MOUNTAIN
                : AbilityManager.isMahito(p) ? Technique.SELF_EMBODIMENT
                : AbilityManager.isYuta(p) ? Technique.MUTUAL_LOVE
                : AbilityManager.isSukuna(p) ? Technique.MALEVOLENT_SHRINE
                : AbilityManager.isYuji(p) ? Technique.HOMETOWN_DOMAIN
                : Technique.DOMAIN;
    }

    /**
     * Drops every per-player entry, so the maps do not keep departed players and a returning
     * player triggers a fresh send.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { LAST_EXTRA.remove(e.getEntity().getUUID()); PULSES_EXTRA.remove(e.getEntity().getUUID()); LAST.remove(e.getEntity().getUUID()); PULSES.remove(e.getEntity().getUUID()); }
    /**
     * Clearing on stop keeps state from carrying into a later server run in the same process.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent e) { LAST.clear(); PULSES.clear(); LAST_EXTRA.clear(); PULSES_EXTRA.clear(); }

    private TechniqueActivity() {}
}
