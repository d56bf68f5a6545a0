/*
 * Draws the container screen for InventorySpiritMenu as a 196 by 174 panel. The dark backing fades
 * in after the screen opens, then a top accent line and a divider are drawn, followed by a framed
 * square under each menu slot and a centered caption. The title and inventory labels are drawn at
 * fixed panel offsets set in the constructor.
 */
package com.valmetra.client;

import com.valmetra.item.InventorySpiritMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public final class InventorySpiritScreen extends AbstractContainerScreen<InventorySpiritMenu> {
    /**
     * Records when the screen was built. The background fade measures time from this moment.
     */
    private final long opened = Util.getMillis();

    public InventorySpiritScreen(InventorySpiritMenu menu, Inventory inv, Component title) {
        // Passes 196 and 174 as the panel width and height, which become imageWidth and
        // imageHeight.
        super(menu, inv, title, 196, 174);
        titleLabelX = 17;
        titleLabelY = 12;
        inventoryLabelX = 17;
        inventoryLabelY = 74;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int x, int y, float partialTick) {
        super.extractBackground(graphics, x, y, partialTick);
        int left = leftPos;
        int top = topPos;
        // Panel fades in over the first 180 ms after opening.
        float fade = Math.min(1F, (Util.getMillis() - opened) / 180F);
        int alpha = (int) (225F * fade);
        // Puts alpha in the top byte and ORs in the fixed dark RGB, so only the opacity of the
        // backing changes while it fades.
        graphics.fill(left, top, left + imageWidth, top + imageHeight, (alpha << 24) | 0x101014);
        graphics.fill(left, top, left + imageWidth, top + 1, 0xFFAAA2B5);
        graphics.fill(left + 12, top + 27, left + imageWidth - 12, top + 28, 0xFF4A444F);
        for (Slot slot : menu.slots) {
            // Draws an 18 by 18 border square one pixel outside each 16 by 16 slot, then fills the
            // inner square over it. This order leaves a one-pixel frame visible.
            graphics.fill(left + slot.x - 1, top + slot.y - 1, left + slot.x + 17, top + slot.y + 17, 0xFF514A58);
            graphics.fill(left + slot.x, top + slot.y, left + slot.x + 16, top + slot.y + 16, 0xFF232128);
        }
        graphics.centeredText(font, Component.translatable("screen.valmetra.spirit.slots"), left + imageWidth / 2, top + 59, 0xFFBDB4C7);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int x, int y) {
        // Unlike the background fills, these coordinates leave out leftPos and topPos. They use
        // the panel-relative values from the constructor, and both labels are drawn without a
        // shadow.
        g.text(font, title, titleLabelX, titleLabelY, 0xFFFFFFFF, false);
        g.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFFCCC7D0, false);
    }
}
