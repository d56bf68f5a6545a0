/*
 * Makes the spear a held guard: using it starts the blocking pose, but only if InvertedSpearCombat
 * allows guarding at the moment of use.
 */
package com.valmetra.item;

import com.valmetra.ability.InvertedSpearCombat;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.Level;

public final class InvertedSpearItem extends Item {
    public InvertedSpearItem(Properties properties) { super(properties); }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) { return ItemUseAnimation.BLOCK; }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) { return 72_000; }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (!InvertedSpearCombat.canGuard(player)) return InteractionResult.FAIL;
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

}
