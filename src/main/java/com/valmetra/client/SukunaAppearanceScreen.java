/*
 * A non-pausing screen that shows the local player's model on the left of a centred panel and a
 * toggle for True Form markings on the right. The toggle sends an action payload to the server and
 * does not change anything locally. Its label is refreshed on every tick from the player's current
 * marking state, so it follows whatever the server applies. Back returns to the screen that opened
 * this one.
 */
package com.valmetra.client;

import com.valmetra.ability.SukunaTrueForm;
import com.valmetra.network.SukunaFormActionPayload;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public final class SukunaAppearanceScreen extends AnimatedModScreen {
    /**
     * parent is the screen restored on close, and toggle is kept so tick can relabel it.
     */
    private final Screen parent; private int x, y, w, h; private MonochromeUi.UiButton toggle;
    public SukunaAppearanceScreen(Screen parent) { super(Component.translatable("screen.valmetra.sukuna_appearance")); this.parent = parent; }
    @Override public boolean isPauseScreen() { return false; }
    /**
     * The panel is at most 380 by 290 with at least a 10-pixel margin. The toggle sends action 2
     * when markings are shown and 1 otherwise. Calling tick at the end fills in the label that
     * starts empty.
     */
    @Override protected void init() { w = Math.min(380, width - 20); h = Math.min(290, height - 20); x = (width - w) / 2; y = (height - h) / 2; toggle = addRenderableWidget(new MonochromeUi.UiButton(x + w/2 + 8, y + 85, w/2 - 20, 24, Component.empty(), b -> { if (minecraft.player != null) ClientPacketDistributor.sendToServer(new SukunaFormActionPayload(SukunaTrueForm.markings(minecraft.player) ? 2 : 1)); })); addRenderableWidget(new MonochromeUi.UiButton(x+12,y+h-36,w-24,24,Component.translatable("screen.valmetra.eyes.back"), b -> onClose())); tick(); }
    /**
     * The label reads the player state, not a local flag, so it changes only after the server's
     * update reaches the client.
     */
    @Override public void tick() { if (toggle != null && minecraft.player != null) toggle.setMessage(Component.translatable("screen.valmetra.sukuna_marks." + (SukunaTrueForm.markings(minecraft.player) ? "shown" : "hidden"))); }
    @Override public void onClose() { minecraft.gui.setScreen(parent); }
    @Override public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) { MonochromeUi.backdrop(g,width,height); beginContent(g); }
    /**
     * The model fills the box from the left edge to eight pixels short of the centre, with a size
     * of at least 35, and is drawn before the widgets.
     */
    @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) { MonochromeUi.panel(g,x,y,w,h); g.text(font,title,x+12,y+12,MonochromeUi.color(0xFFF6F6F6),false); int line=y+35; for(FormattedCharSequence s:font.split(Component.translatable("screen.valmetra.sukuna_marks.hint"),w-24)){g.text(font,s,x+12,line,MonochromeUi.color(0xFFAFAFAF),false);line+=11;} if(minecraft.player!=null)InventoryScreen.renderEntityInInventoryFollowsAngle(g,x+12,y+75,x+w/2-8,y+h-48,Math.max(35,(h-120)/2),0.2f,0,0,minecraft.player); super.extractRenderState(g,mx,my,pt); }
}
