/*
 * Grants one point of progression experience when a server player finishes using the item, then
 * leaves the normal end-of-use handling to the base class.
 */
package com.valmetra.item;

import com.valmetra.power.ModAttachments;
import com.valmetra.progression.Progression;
import com.valmetra.progression.ProgressionRules;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class CursedEssenceItem extends Item {
    public CursedEssenceItem(Properties properties) { super(properties); }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            var state = Progression.get(player);
            // ProgressionRules.add combines the old total with 1, and the result is stored as a
            // new state before the sync and the overlay message.
            player.setData(ModAttachments.PROGRESSION, state.withExperience(ProgressionRules.add(state.experience(), 1)));
            Progression.sync(player);
            player.sendOverlayMessage(Component.translatable("message.valmetra.cursed_essence"));
        }
        return super.finishUsingItem(stack, level, entity);
    }
}
