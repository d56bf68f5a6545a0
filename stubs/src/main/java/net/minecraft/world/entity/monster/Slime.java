// Stand-in for Minecraft's Slime: plain, not the game. A slime of a size (1, 2 or 4 when it spawns); one bigger than 1
// splits into two to four slimes of half its size when it dies, unless NeoForge's MobSplitEvent is cancelled.
package net.minecraft.world.entity.monster;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.MobSplitEvent;

public class Slime extends Mob implements Enemy {
    private static final EntityDataAccessor<Integer> ID_SIZE = SynchedEntityData.defineId(Slime.class, EntityDataSerializers.INT);

    public Slime(EntityType<? extends Slime> type, Level level) { super(type, level); }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { super.defineSynchedData(builder); builder.define(ID_SIZE, 1); }

    public int getSize() { return entityData.get(ID_SIZE); }

    /** The size sets the box, the health (size squared) and the experience it is worth. */
    public void setSize(int size, boolean resetHealth) {
        size = Math.clamp(size, 1, 127);
        entityData.set(ID_SIZE, size);
        refreshDimensions();
        // The game also sets movement speed and attack damage from the size; here only health and
        // experience do.
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(size * size);
        if (resetHealth) setHealth(getMaxHealth());
        xpReward = size;
    }

    @Override public EntityDimensions getDefaultDimensions(Pose pose) { return super.getDefaultDimensions(pose).scale(getSize()); }

    @Override public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason reason, SpawnGroupData data) {
        // The game may bump this roll by one with the difficulty; here difficulty is ignored.
        setSize(1 << getRandom().nextInt(3), true);
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    @Override public void remove(RemovalReason reason) {
        int size = getSize();
        if (!level().isClientSide() && size > 1 && isDeadOrDying()) {
            int n = 2 + getRandom().nextInt(3);
            List<Mob> children = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                if (!(getType().create(level(), EntitySpawnReason.TRIGGERED) instanceof Slime child)) continue;
                // Unlike the game, children here do not copy the parent's custom name or
                // persistence.
                child.setSize(size / 2, true);
                child.setPos(getX() + ((i % 2) - 0.5) * size / 4.0, getY() + 0.5, getZ() + ((i / 2) - 0.5) * size / 4.0);
                children.add(child);
            }
            if (!NeoForge.EVENT_BUS.post(new MobSplitEvent(this, children)).isCanceled())
                for (Mob child : children) level().addFreshEntity(child);
        }
        super.remove(reason);
    }
}
