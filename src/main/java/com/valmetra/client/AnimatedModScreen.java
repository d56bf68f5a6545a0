/*
 * Fades a screen's content into place by recording when the screen is added and turning elapsed
 * time into an eased progress from 0 to 1 over 260 ms. Subclasses call beginContent during
 * rendering to push a pose that shifts content down by up to 7 units, and extractRenderState pops
 * that pose after the superclass render, so each frame's push is matched by one pop.
 */
package com.valmetra.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/** Screen whose content slides up into place while it opens. */
public abstract class AnimatedModScreen extends Screen {
    private long openedAt;
    private boolean contentPose;

    protected AnimatedModScreen(Component title) {
        super(title);
    }

    @Override
    public void added() {
        super.added();
        openedAt = Util.getMillis();
    }

    public float appearance() {
        float progress = Math.clamp((Util.getMillis() - openedAt) / 260f, 0f, 1f);
        // Smoothstep easing: 130 ms elapsed gives progress 0.5 and an eased value of 0.5 × 0.5 × 2
        // = 0.5.
        return progress * progress * (3f - 2f * progress);
    }

    protected void beginContent(GuiGraphicsExtractor graphics) {
        graphics.pose().pushMatrix();
        graphics.pose().translate(0f, (1f - appearance()) * 7f);
        this.contentPose = true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // The flag stops a pop when no push happened this frame.
        if (this.contentPose) {
            graphics.pose().popMatrix();
            this.contentPose = false;
        }
    }
}
