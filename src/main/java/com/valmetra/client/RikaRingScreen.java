package com.valmetra.client;

import com.valmetra.yuta.RikaRingMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * Yuta's ring slot over the player's inventory, drawn with plain fills over a 196×174 area like
 * the other storage screens.
 */
public final class RikaRingScreen extends AbstractContainerScreen<RikaRingMenu> {
    private final long opened = Util.getMillis();

    public RikaRingScreen(RikaRingMenu menu, Inventory inv, Component title) {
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
        graphics.fill(left, top, left + imageWidth, top + imageHeight, ((int) (225F * fade) << 24) | 0x101014);
        graphics.fill(left, top, left + imageWidth, top + 1, 0xFFAAA2B5);
        graphics.fill(left + 12, top + 27, left + imageWidth - 12, top + 28, 0xFF4A444F);
        for (int i = 0; i < menu.slots.size(); i++) {
            Slot slot = menu.slots.get(i);
            // The ring slot (menu slot 0) gets a pink frame; the inventory keeps the grey one.
            int frame = i == 0 ? 0xFFC77BB0 : 0xFF514A58;
            graphics.fill(left + slot.x - 1, top + slot.y - 1, left + slot.x + 17, top + slot.y + 17, frame);
            graphics.fill(left + slot.x, top + slot.y, left + slot.x + 16, top + slot.y + 16, 0xFF232128);
        }
        graphics.centeredText(font, Component.translatable("screen.valmetra.rika_ring.slot"), left + imageWidth / 2, top + 59, 0xFFBDB4C7);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int x, int y) {
        // Label coordinates are relative to the panel's top-left corner.
        g.text(font, title, titleLabelX, titleLabelY, 0xFFFFFFFF, false);
        g.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFFCCC7D0, false);
    }
}
