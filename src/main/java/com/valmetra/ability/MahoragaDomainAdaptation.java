package com.valmetra.ability;

import com.valmetra.domain.DomainClash;
import com.valmetra.domain.DomainManager;
import com.valmetra.entity.MahoragaEntity;
import com.valmetra.entity.UnlimitedVoidEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Domains are adapted to by time spent inside them rather than hit by hit: every 20 ticks of
 * continuous exposure to an enemy domain turns the wheel once for that domain's kind.
 */
public final class MahoragaDomainAdaptation {
    public static final String SHRINE = "sukuna_shrine", IRON_MOUNTAIN = "jogo_domain",
            SELF_EMBODIMENT = "mahito_domain", MUTUAL_LOVE = "yuta_domain", HOMETOWN = "yuji_domain",
            SHADOW_GARDEN = "megumi_domain";
    private static final Set<String> KINDS = Set.of(MahoragaAdaptation.VOID, SHRINE, IRON_MOUNTAIN,
            SELF_EMBODIMENT, MUTUAL_LOVE, HOMETOWN, SHADOW_GARDEN);
    /** Ticks of exposure per learning step. */
    private static final int INTERVAL = 20;
    /** A gap longer than this restarts the exposure count. */
    private static final long GAP = 12L;

    private record Key(UUID holder, String wheel, String kind) {}
    private static final class Exposure { long tick = Long.MIN_VALUE; int ticks; }
    private static final Map<Key, Exposure> EXPOSURE = new HashMap<>();

    /**
     * The domain kind a sure-hit belongs to, or null for anything else. The Shrine's own slashes
     * and the void's stun damage are keyed by MahoragaAdaptation; only Hometown's cuts, which share
     * the Shrine damage type, are told apart here by their owner's domain.
     */
    public static String attack(DamageSource source) {
        if (source.is(TechniqueDamageSources.SOUL_DOMAIN)) return SELF_EMBODIMENT;
        if (source.is(TechniqueDamageSources.YUTA_SURE_HIT)) return MUTUAL_LOVE;
        if (source.is(TechniqueDamageSources.JOGO_SURE_HIT)) return IRON_MOUNTAIN;
        if (source.is(TechniqueDamageSources.SHRINE) && source.getEntity() != null) {
            UUID owner = source.getEntity().getUUID();
            for (UnlimitedVoidEntity domain : DomainManager.domains())
                if (domain.hometown() && owner.equals(domain.ownerUuid())) return HOMETOWN;
        }
        return null;
    }

    /** Whether this attack kind is trained by exposure instead of by each hit. */
    public static boolean domain(String kind) {
        return kind != null && KINDS.contains(kind);
    }

    /**
     * One server tick of exposure for {@code holder} (a Mahoraga or the wheel's wearer). Several
     * enemy domains overlapping each count on their own.
     */
    public static void tick(LivingEntity holder, ItemStack wheel) {
        if (wheel.isEmpty() || holder.level().isClientSide() || !holder.isAlive()) return;
        long now = holder.level().getGameTime();
        EXPOSURE.entrySet().removeIf(e -> e.getValue().tick + 600L < now);
        UUID friend = holder instanceof MahoragaEntity pet ? pet.ownerUuid() : holder.getUUID();
        for (UnlimitedVoidEntity domain : DomainManager.domains()) {
            if (domain.level() != holder.level() || domain.isRemoved() || !domain.fullyOpen()
                    || DomainClash.neutralized(domain)
                    || holder.getUUID().equals(domain.ownerUuid()) || Objects.equals(domain.ownerUuid(), friend)
                    || !domain.contains(holder.getBoundingBox().getCenter())) continue;
            String kind = kind(domain);
            if (kind == null) continue;
            Exposure exposure = EXPOSURE.computeIfAbsent(new Key(holder.getUUID(), WheelMemory.id(wheel), kind),
                    ignored -> new Exposure());
            // Counted once per tick, however often tick is called.
            if (exposure.tick == now) continue;
            if (now - exposure.tick > GAP) exposure.ticks = 0;
            exposure.tick = now;
            if (++exposure.ticks < INTERVAL) continue;
            exposure.ticks = 0;
            // Mahoraga learns at the full technique rate, a wearer at half of it.
            float step = MahoragaRules.learningStep(!(holder instanceof MahoragaEntity), false, false);
            if (WheelMemory.learnBy(wheel, kind, step)) MahoragaAdaptation.turn(holder, kind);
        }
    }

    /** Adaptation kind of a domain; shrine barriers are checked first since they are not voids. */
    private static String kind(UnlimitedVoidEntity domain) {
        if (domain.shrineBarrier()) return SHRINE;
        if (domain.ironMountain()) return IRON_MOUNTAIN;
        if (domain.selfEmbodiment()) return SELF_EMBODIMENT;
        if (domain.mutualLove()) return MUTUAL_LOVE;
        if (domain.hometown()) return HOMETOWN;
        if (domain.shadowGarden()) return SHADOW_GARDEN;
        return domain.voidType() ? MahoragaAdaptation.VOID : null;
    }

    public static void clear() {
        EXPOSURE.clear();
    }

    private MahoragaDomainAdaptation() {}
}
