package com.valmetra.mob;

import com.valmetra.entity.CursedFlyEntity;
import com.valmetra.entity.CursedSpiritEntity;
import com.valmetra.entity.ModEntities;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/** Packs: a natural Tier-2 or Tier-3 spawn (flies excluded) occasionally
 *  brings 2-3 extra spirits around it, limited by the spirits already nearby.
 *  Spirits loaded from disk never roll. */
@EventBusSubscriber(modid = "valmetra")
public final class SpiritPacks {
    /** One roll per this many natural spawns. */
    public static final int CHANCE = 24;
    /** Spirits allowed within 24 blocks of the leader, pack included. */
    public static final int NEARBY_CAP = 6;

    /** Natural spawns of eligible spirits, until their join event decides.
     *  Weak so spirits that never join can be collected. */
    private static final Set<CursedSpiritEntity> NATURAL =
            Collections.newSetFromMap(new WeakHashMap<>());

    /** Only natural Tier-2/3 spawns that aren't flies can lead a pack. */
    public static void mark(CursedSpiritEntity spirit, EntitySpawnReason reason) {
        // Only the NATURAL reason counts. Pack members are created with EVENT, so they never lead
        // packs of their own.
        if (reason == EntitySpawnReason.NATURAL
                && spirit.tier() != CursedSpiritTier.TIER_1
                && spirit.tier() != CursedSpiritTier.SPECIAL
                && !(spirit instanceof CursedFlyEntity)) {
            NATURAL.add(spirit);
        }
    }

    /**
     * Lowest priority, so this runs after other handlers. A join that another handler cancels
     * never reaches it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void join(EntityJoinLevelEvent event) {
        // remove runs before the loadedFromDisk test. A marked spirit is therefore unmarked even
        // on a disk load, and each mark gives at most one roll.
        if (!(event.getEntity() instanceof CursedSpiritEntity leader)
                || !NATURAL.remove(leader) || event.loadedFromDisk()) return;
        if (!(event.getLevel() instanceof ServerLevel level)
                || !level.getGameRules().get(JjkMobRules.SPAWN_CURSED_SPIRITS.get())) return;
        RandomSource random = leader.getRandom();
        if (random.nextInt(CHANCE) != 0) return;
        int nearby = level.getEntitiesOfClass(CursedSpiritEntity.class,
                leader.getBoundingBox().inflate(24.0)).size();
        // Two or three members, capped so the nearby count plus one plus the pack stays within
        // NEARBY_CAP. With 4 spirits nearby, 6 − 4 − 1 = 1 member. With 5 or more nearby, no pack
        // forms.
        int count = Math.min(2 + random.nextInt(2), NEARBY_CAP - nearby - 1);
        if (count <= 0) return;
        // Half of Tier-2 leaders bring only Tier-2 spirits; otherwise the first
        // member is Tier-2 and the rest are mixed with base spirits.
        boolean houndsOnly = leader.tier() == CursedSpiritTier.TIER_2 && random.nextBoolean();

        for (int groupmate = 0; groupmate < count; groupmate++) {
            // Each member gets up to 12 random columns within 4 blocks on each axis. A member with
            // no valid spot is dropped.
            for (int attempt = 0; attempt < 12; attempt++) {
                BlockPos column = leader.blockPosition().offset(
                        random.nextInt(9) - 4, 0, random.nextInt(9) - 4);
                // Only columns in loaded chunks are tried.
                if (!level.hasChunkAt(column)) continue;
                BlockPos at = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
                // The type is rerolled on every attempt. The first member is always Tier-2.
                EntityType<? extends CursedSpiritEntity> type =
                        houndsOnly || groupmate == 0 || random.nextBoolean()
                                ? ModEntities.TIER2_CURSED_SPIRIT.get()
                                : ModEntities.CURSED_SPIRIT.get();
                if (!Monster.checkMonsterSpawnRules(type, level, EntitySpawnReason.NATURAL, at, random)) continue;
                // The EVENT reason keeps mark() from marking the member, so members never roll for
                // packs.
                CursedSpiritEntity mob = type.create(level, EntitySpawnReason.EVENT);
                if (mob == null) continue;
                mob.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
                if (!level.noCollision(mob) || !level.getFluidState(at).isEmpty()) continue;
                mob.finalizeSpawn(level, level.getCurrentDifficultyAt(at),
                        EntitySpawnReason.EVENT, null);
                // The leader is flagged only once a member actually enters the level. The loop
                // breaks even when the add fails, so that member is used up.
                if (level.addFreshEntity(mob)) leader.markNaturalPackLeader();
                break;
            }
        }
    }

    private SpiritPacks() {}
}
