// Stand-in for Minecraft's AbstractContainerScreen: plain, not the game (panel geometry, the slots' items; closing removes the menu).
package net.minecraft.client.gui.screens.inventory;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected final T menu;
    protected final Component playerInventoryTitle;
    protected int imageWidth = 176, imageHeight = 166;
    protected int titleLabelX = 8, titleLabelY = 6, inventoryLabelX = 8, inventoryLabelY;
    protected int leftPos, topPos;
    protected AbstractContainerScreen(T menu, Inventory inventory, Component title) { this(menu, inventory, title, 176, 166); }
    protected AbstractContainerScreen(T menu, Inventory inventory, Component title, int imageWidth, int imageHeight) {
        super(title); this.menu = menu; this.playerInventoryTitle = Component.translatable("container.inventory");
        this.imageWidth = imageWidth; this.imageHeight = imageHeight; inventoryLabelY = imageHeight - 94;
    }
    @Override protected void init() { leftPos = (width - imageWidth) / 2; topPos = (height - imageHeight) / 2; }
    @Override public T getMenu() { return menu; }
    @Override public boolean isPauseScreen() { return false; }
    /**
     * Only slot items and labels are drawn here, with no panel texture, slot highlight, tooltip or
     * carried item like the game's container screen, and clicks reach only child widgets, never
     * slots.
     */
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.pose().pushMatrix();
        graphics.pose().translate(leftPos, topPos);
        for (net.minecraft.world.inventory.Slot slot : menu.slots) if (slot.isActive()) graphics.item(slot.getItem(), slot.x, slot.y);
        extractLabels(graphics, mouseX, mouseY);
        graphics.pose().popMatrix();
    }
    @Override public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {}
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, title, titleLabelX, titleLabelY, 0xFF404040, false);
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);
    }
    @Override public void removed() { var player = net.minecraft.client.Minecraft.getInstance().player; if (player != null) menu.removed(player); }
    /**
     * Keys other than Escape are not checked here, while the game's container screen also closes
     * when the inventory key is pressed.
     */
    @Override public void onClose() { var player = net.minecraft.client.Minecraft.getInstance().player; if (player != null) player.closeContainer(); super.onClose(); }
}
