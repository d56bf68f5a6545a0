/*
 * Container screen for ShadowStorageMenu that paints its own translucent dark panel, a top
 * highlight line, a divider, slot frames that brighten under the mouse and a centered translated
 * caption. It then draws the title and inventory labels without shadow in fixed colors.
 */
package com.valmetra.client;

import com.valmetra.megumi.ShadowStorageMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public final class ShadowStorageScreen extends AbstractContainerScreen<ShadowStorageMenu> {
    private final long opened = Util.getMillis();
    public ShadowStorageScreen(ShadowStorageMenu menu, Inventory inv, Component title) {
        // The panel is 196 by 174 pixels; the label positions below line up with the divider at y
        // 27 and the caption at y 59.
        super(menu, inv, title, 196, 174);
        titleLabelX = 17; titleLabelY = 12; inventoryLabelX = 17; inventoryLabelY = 74;
    }
    @Override public void extractBackground(GuiGraphicsExtractor g, int x, int y, float partial) {
        super.extractBackground(g, x, y, partial);
        int l = leftPos, t = topPos; float age = (Util.getMillis() - opened) / 1000f;
        g.fill(l, t, l + imageWidth, t + imageHeight, 0xED101014);
        g.fill(l, t, l + imageWidth, t + 1, 0xFFAAA2B5);
        g.fill(l + 12, t + 27, l + imageWidth - 12, t + 28, 0xFF4A444F);
        for (Slot s : menu.slots) {
            // Hover is tested against the 16 by 16 slot area in screen coordinates, using the
            // panel origin plus the slot offset.
            boolean over = x >= l + s.x && x < l + s.x + 16 && y >= t + s.y && y < t + s.y + 16;
            // An 18 by 18 frame one pixel outside the slot, overdrawn by the 16 by 16 inner fill,
            // leaves a one-pixel border.
            g.fill(l + s.x - 1, t + s.y - 1, l + s.x + 17, t + s.y + 17, over ? 0xFFB3A6C9 : 0xFF514A58);
            g.fill(l + s.x, t + s.y, l + s.x + 16, t + s.y + 16, 0xFF232128);
        }
        g.centeredText(font, Component.translatable("screen.valmetra.shadow_storage.slots"), l + imageWidth / 2, t + 59, 0xFFBDB4C7);
    }
    @Override protected void extractLabels(GuiGraphicsExtractor g, int x, int y) {
        g.text(font, title, titleLabelX, titleLabelY, 0xFFFFFFFF, false);
        g.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFFCCC7D0, false);
    }
}
