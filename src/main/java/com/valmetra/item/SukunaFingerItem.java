/*
 * Lets a player eat the item only when YujiVessel allows it, and lets YujiVessel decide on the
 * server whether finishing takes effect.
 */
package com.valmetra.item;

import com.valmetra.ability.YujiVessel;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class SukunaFingerItem extends Item {
    public SukunaFingerItem(Properties properties) { super(properties); }

    @Override
    public InteractionResult use(Level level, Player p, InteractionHand hand) {
        if (p instanceof ServerPlayer sp && !YujiVessel.canEat(sp)) {
            // A refused player is told why: a count of 20 or more gets the full message, any lower
            // count the other one.
            sp.sendOverlayMessage(Component.translatable(YujiVessel.fingers(sp) >= 20
                    ? "message.valmetra.yuji.full" : "message.valmetra.yuji.only"));
            return InteractionResult.FAIL;
        }
        return super.use(level, p, hand);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // On the server a failed consume returns the stack untouched, and a non-player entity
        // never uses it up; only the client and a successful consume reach the base class.
        if (entity instanceof ServerPlayer p) { if (!YujiVessel.consume(p)) return stack; }
        else if (!level.isClientSide()) return stack;
        return super.finishUsingItem(stack, level, entity);
    }
}
