// Stand-in for Minecraft's SpawnEggItem: plain, not the game.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.context.UseOnContext;

public class SpawnEggItem extends Item {
    public SpawnEggItem(Item.Properties properties) { super(properties); }
    public EntityType<?> getType(ItemStack stack) { return spawnEggType(); }
    /** Spawns the egg's entity on the clicked face and uses up one egg. */
    @Override public InteractionResult useOn(UseOnContext context) {
        if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        EntityType<?> type = getType(context.getItemInHand());
        if (type == null) return InteractionResult.FAIL;
        // Unlike the game, which retypes a clicked spawner and spawns inside a clicked block
        // without collision, this stub always spawns beside the clicked face.
        BlockPos at = context.getClickedPos().relative(context.getClickedFace());
        Entity entity = type.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        if (entity == null) return InteractionResult.FAIL;
        entity.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        if (!level.addFreshEntity(entity)) return InteractionResult.FAIL;
        context.getItemInHand().consume(1, context.getPlayer());
        return InteractionResult.SUCCESS;
    }
}
