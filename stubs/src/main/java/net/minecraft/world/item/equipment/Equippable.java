// Stand-in for Minecraft's Equippable component: plain, not the game.
package net.minecraft.world.item.equipment;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public record Equippable(EquipmentSlot slot, Holder<SoundEvent> equipSound, Optional<ResourceKey<EquipmentAsset>> assetId, boolean dispensable, boolean swappable) {
    public static Builder builder(EquipmentSlot slot) { return new Builder(slot); }

    /** Puts the held stack into its slot and the slot's old stack into the hand. */
    public InteractionResult swapWithEquipmentSlot(ItemStack held, Player player) {
        if (!swappable) return InteractionResult.PASS;
        ItemStack worn = player.getItemBySlot(slot);
        if (ItemStack.isSameItemSameComponents(held, worn)) return InteractionResult.FAIL;
        ItemStack toWear = held.copyWithCount(1);
        ItemStack back = worn.isEmpty() ? held.copyWithCount(held.getCount() - 1) : worn.copy();
        // With several held and one worn, the game swaps anyway, moving the worn item to
        // inventory; here it fails.
        if (!worn.isEmpty() && held.getCount() > 1) return InteractionResult.FAIL;
        player.setItemSlot(slot, toWear);
        return InteractionResult.SUCCESS.heldItemTransformedTo(back);
    }

    public static class Builder {
        private final EquipmentSlot slot;
        /**
         * The game defaults to the generic armor equip sound; here it stays null.
         */
        private Holder<SoundEvent> equipSound;
        private ResourceKey<EquipmentAsset> asset;
        private boolean dispensable = true, swappable = true;
        Builder(EquipmentSlot slot) { this.slot = slot; }
        public Builder setEquipSound(Holder<SoundEvent> sound) { equipSound = sound; return this; }
        public Builder setAsset(ResourceKey<EquipmentAsset> asset) { this.asset = asset; return this; }
        public Equippable build() { return new Equippable(slot, equipSound, Optional.ofNullable(asset), dispensable, swappable); }
    }
}
