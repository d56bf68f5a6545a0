/*
 * modify scans a biome's monster spawn list once to total all weights and the spirit weights. It
 * derives one integer factor for spirit entries and one for the rest, divides all scaled weights
 * by their common gcd, and rebuilds the list in its old order. TYPE's unit codec carries no
 * fields, so each serialized use decodes to a fresh empty record.
 */
package com.valmetra.mob;

import com.valmetra.entity.ModEntities;
import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.random.Weighted;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.common.world.ModifiableBiomeInfo;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Biome modifier: in an overworld biome whose monster list already includes
 * cursed spirits alongside other monsters, rescales the whole list so the
 * spirits' share of the total weight grows by a fifth. Biomes with no spirits,
 * or only spirits, are left alone.
 */
public record SpiritSpawnBoost() implements BiomeModifier {

    /** Upper bound for the rescaled weight sum before it is shrunk. */
    static final long PRECISION = 1_000_000_000L;

    public static final DeferredRegister<MapCodec<? extends BiomeModifier>> SERIALIZERS =
            DeferredRegister.create(NeoForgeRegistries.Keys.BIOME_MODIFIER_SERIALIZERS, "valmetra");
    public static final DeferredHolder<MapCodec<? extends BiomeModifier>, MapCodec<SpiritSpawnBoost>> TYPE =
            SERIALIZERS.register("boost_spirit_spawns", () -> MapCodec.unit(SpiritSpawnBoost::new));

    /**
     * Identity comparison against the same seven types that get spawn placements in
     * CursedSpiritEvents; every other entity counts as an ordinary monster.
     */
    public static boolean spirit(EntityType<?> type) {
        return type == ModEntities.RAINBOW_DRAGON.get() || type == ModEntities.CURSED_ELEPHANT.get()
                || type == ModEntities.CURSED_FLY.get() || type == ModEntities.FLYING_CURSED_SERPENT.get()
                || type == ModEntities.CURSED_SPIRIT.get() || type == ModEntities.TIER2_CURSED_SPIRIT.get()
                || type == ModEntities.TIER1_CURSED_SPIRIT.get();
    }

    @Override
    public void modify(Holder<Biome> biome, Phase phase, ModifiableBiomeInfo.BiomeInfo.Builder builder) {
        // Running in AFTER_EVERYTHING means other modifiers' additions and removals are already in
        // the list being scaled.
        if (phase != Phase.AFTER_EVERYTHING || !biome.is(BiomeTags.IS_OVERWORLD)) return;
        WeightedList.Builder<MobSpawnSettings.SpawnerData> list =
                builder.getMobSpawnSettings().getSpawner(MobCategory.MONSTER);
        // The copy keeps the old entries after the builder is cleared below.
        List<Weighted<MobSpawnSettings.SpawnerData>> old = List.copyOf(list.getList());

        long total = 0, cursed = 0;
        for (Weighted<MobSpawnSettings.SpawnerData> entry : old) {
            total += entry.weight();
            if (spirit(entry.value().type())) cursed += entry.weight();
        }
        // With no spirits, or with nothing but spirits, the share cannot change, so the list is
        // kept as it is.
        if (cursed == 0 || total == cursed) return;

        // Integer factors for the two groups, reduced by their gcd, then
        // shrunk if the sum is too large for int weights.
        long spiritFactor = 6L * (total - cursed);
        // With total t and spirit weight c, the spirits end up with 6c(t-c) and the rest with
        // (t-c)(5t-6c), which sums to 5t(t-c), so the spirit share becomes 6c/5t. Example: t=100
        // and c=20, as one spirit entry of 20 and one other entry of 80, gives factors 480 and
        // 380, weights 9600 and 30400, gcd 1600, so 6 and 19: 24 percent instead of 20. Above a
        // 5/6 share the clamp sets the others to 0.
        long otherFactor = Math.max(0L, 5L * total - 6L * cursed);
        long gcd = 0;
        long[] scaled = new long[old.size()];
        long sum = 0;
        for (int i = 0; i < old.size(); i++) {
            Weighted<MobSpawnSettings.SpawnerData> entry = old.get(i);
            scaled[i] = entry.weight() * (spirit(entry.value().type()) ? spiritFactor : otherFactor);
            gcd = gcd(gcd, scaled[i]);
        }
        // gcd is 0 only when every scaled weight is 0, which would make the division below fail.
        if (gcd == 0) return;
        for (int i = 0; i < scaled.length; i++) {
            scaled[i] /= gcd;
            sum += scaled[i];
        }
        // At or below PRECISION the weights are kept as they are; above it each is divided so the
        // sum lands near PRECISION and fits int weights. The Math.max(1, ...) below keeps nonzero
        // weights from rounding to 0.
        double down = Math.max(1.0, (double) sum / PRECISION);
        list.removeIf(entry -> true);
        for (int i = 0; i < old.size(); i++) {
            MobSpawnSettings.SpawnerData data = old.get(i).value();
            list.add(data, scaled[i] == 0 ? 0 : Math.max(1, (int) Math.round(scaled[i] / down)));
        }
    }

    /**
     * Euclid's algorithm; gcd(0, x) is x, which lets the first loop start from 0.
     */
    private static long gcd(long a, long b) {
        while (b != 0) {
            long t = a % b;
            a = b;
            b = t;
        }
        return a;
    }

    @Override
    public MapCodec<? extends BiomeModifier> codec() { return TYPE.get(); }
}
