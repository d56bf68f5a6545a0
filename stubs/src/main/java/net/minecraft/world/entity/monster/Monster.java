// Stand-in for Minecraft's Monster: plain, not the game.
package net.minecraft.world.entity.monster;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public abstract class Monster extends PathfinderMob implements Enemy {
    protected Monster(EntityType<? extends Monster> type, Level level) { super(type, level); this.xpReward = 5; }
    public static AttributeSupplier.Builder createMonsterAttributes() { return Mob.createMobAttributes().add(Attributes.ATTACK_DAMAGE); }
    /** Not on peaceful, a dark enough spot, and a solid block to stand on. */
    public static boolean checkMonsterSpawnRules(EntityType<? extends Monster> type, ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        return level.getLevel().getDifficulty() != Difficulty.PEACEFUL && isDarkEnoughToSpawn(level, pos, random)
                && level.getBlockState(pos.below()).blocksMotion();
    }
    /** The spot's light (sky light where the sky is seen: 15 by day, 4 by night; no block light here) is at most a random 0-7. */
    public static boolean isDarkEnoughToSpawn(ServerLevelAccessor level, BlockPos pos, RandomSource random) {
        int light = !level.getLevel().canSeeSky(pos) ? 0 : level.getLevel().isBrightOutside() ? 15 : 4;
        return light <= random.nextInt(8);
    }
}
