// Stand-in for Minecraft's InventoryScreen: plain, not the game (entity previews draw nothing).
package net.minecraft.client.gui.screens.inventory;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.LivingEntity;
public final class InventoryScreen {
    public static void renderEntityInInventoryFollowsAngle(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, int scale, float yOffset, float angleX, float angleY, LivingEntity entity) {
        graphics.fill(x0, y0, x1, y1, 0);
    }
    private InventoryScreen() {}
}
