/*
 * Computes the rectangle's centre, scissors to the rectangle and renders the subject through
 * InventoryScreen at the centre x; the finally block ends the scissor even when rendering throws.
 */
package com.valmetra.client.compat;

import net.minecraft.client.gui.GuiGraphics;

/** Draws an entity centred in a scissored screen rectangle. */
public final class Portraits {
    public static void draw(GuiGraphics graphics, int left, int top, int right, int bottom,
            int scale, float offset, float yaw, float pitch,
            net.minecraft.world.entity.LivingEntity subject) {
        float cx = (left + right) * 0.5f;
        float cy = (top + bottom) * 0.5f;
        graphics.m_280588_(left, top, right, bottom);
        try {
            // The y passed sits below centre by scale times (half of m_20206_ plus offset): centre
            // 50, scale 30, m_20206_ 1.8 and offset 0 give 50 + 30 * 0.9 = 77.
            int feet = Math.round(cy + scale * (subject.m_20206_() * 0.5f + offset));
            net.minecraft.client.gui.screens.inventory.InventoryScreen.renderEntityInInventoryFollowsAngle(
                    graphics, Math.round(cx), feet, scale, yaw, pitch, subject);
        } finally {
            graphics.m_280618_();
        }
    }
}
