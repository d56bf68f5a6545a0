/*
 * A screen for editing the local player's Six Eyes visibility and height offset, starting from
 * ClientSixEyesAppearance, with a player model preview. Saving sends the values to the server.
 * tick then waits for ClientSixEyesAppearance to report matching values before marking them saved,
 * and gives up after 100 ticks. update recomputes button labels and enabled states after every
 * change, and needs the buttons created in init. A separate button flips a client config option
 * and saves it at once.
 */
package com.valmetra.client;

import com.valmetra.config.ClientConfig;
import com.valmetra.network.SaveSixEyesAppearancePayload;
import com.valmetra.progression.Technique;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Screen for choosing Six Eyes visibility and height, with a player preview. */
public final class SixEyesAppearanceScreen extends AnimatedModScreen {
    /**
     * Shown again when this screen closes.
     */
    private final Screen parent;
    private boolean visible;
    private int heightOffset;
    private int x, y, w, h;
    private Button toggle, up, down, save, worldVision;
    /**
     * pending runs from sending until the values match or time runs out. saved is set on a match.
     * Any edit clears both, which enables saving again.
     */
    private boolean pending, saved;
    private int pendingTicks;

    public SixEyesAppearanceScreen(Screen parent) {
        super(Component.translatable("screen.valmetra.eyes.title"));
        this.parent = parent;
        // Without a player, the values stay hidden and offset 0.
        LocalPlayer self = Minecraft.getInstance().player;
        if (self != null) {
            visible = ClientSixEyesAppearance.visible(self.getUUID());
            heightOffset = ClientSixEyesAppearance.height(self.getUUID());
        }
    }
    /**
     * Expose the edited values, which may not be saved yet.
     */
    public boolean previewVisible() { return visible; }
    public int previewHeight() { return heightOffset; }

    @Override public boolean isPauseScreen() { return false; }

    @Override
    protected void init() {
        // Panel of at most 440 by 310, keeping 10- and 8-pixel margins, centered on screen.
        w = Math.min(440, width - 20);
        h = Math.min(310, height - 16);
        x = (width - w) / 2;
        y = (height - h) / 2;
        // The right column starts 8 pixels past the middle. The left half holds the preview.
        int bx = x + w / 2 + 8, bw = w / 2 - 20;
        toggle = addRenderableWidget(new MonochromeUi.UiButton(bx, y + 82, bw, 22, Component.empty(), b -> {
            visible = !visible;
            pending = false;
            saved = false;
            update();
        }));
        // update disables Up and Down at +8 and -8, so button presses keep the offset within that
        // range.
        up = addRenderableWidget(new MonochromeUi.UiButton(bx, y + 126, bw / 2 - 3, 22,
            Component.translatable("screen.valmetra.eyes.up"), b -> { heightOffset++; pending = false; saved = false; update(); }));
        down = addRenderableWidget(new MonochromeUi.UiButton(bx + bw / 2 + 3, y + 126, bw / 2 - 3, 22,
            Component.translatable("screen.valmetra.eyes.down"), b -> { heightOffset--; pending = false; saved = false; update(); }));
        addRenderableWidget(new MonochromeUi.UiButton(bx, y + 153, bw, 22, Component.translatable("screen.valmetra.eyes.reset"),
            b -> { heightOffset = 0; pending = false; saved = false; update(); }));
        save = addRenderableWidget(new MonochromeUi.UiButton(x + 12, y + h - 35, w / 2 - 18, 23,
            Component.translatable("screen.valmetra.eyes.save"), b -> {
                // Sends the current values. Save stays disabled until they match or pendingTicks
                // runs out.
                ClientPacketDistributor.sendToServer(new SaveSixEyesAppearancePayload(visible, heightOffset));
                pending = true;
                saved = false;
                // The confirmation wait, in ticks.
                pendingTicks = 100;
                update();
            }, true));
        addRenderableWidget(new MonochromeUi.UiButton(x + w / 2 + 6, y + h - 35, w / 2 - 18, 23,
            Component.translatable("screen.valmetra.eyes.back"), b -> onClose()));
        // The local world-vision toggle is only shown when the window is tall enough.
        if (h >= 275) worldVision = addRenderableWidget(new MonochromeUi.UiButton(bx, y + h - 66, bw, 22, Component.empty(), b -> {
            // Flips and saves the client config immediately, without the save button.
            ModConfigSpec.BooleanValue option = ClientConfig.EXPERIMENTAL_SIX_EYES_WORLD;
            option.set(!ClientConfig.experimentalSixEyesWorld());
            option.save();
            update();
        }));
        update();
    }

    private void update() {
        if (worldVision != null) worldVision.setMessage(Component.translatable("screen.valmetra.eyes.experimental_"
            + (ClientConfig.experimentalSixEyesWorld() ? "on" : "off")));
        // toggle is created with an empty label; its text comes only from here.
        toggle.setMessage(Component.translatable("screen.valmetra.eyes." + (visible ? "shown" : "hidden")));
        up.active = heightOffset < 8;
        down.active = heightOffset > -8;
        // Saving requires the Six Eyes technique and ClientProgression.sukuna() to be false.
        save.active = !pending && !saved && ClientProgression.has(Technique.SIX_EYES) && !ClientProgression.sukuna();
        save.setMessage(Component.translatable("screen.valmetra.eyes." + (pending ? "saving" : saved ? "saved" : "save")));
    }

    @Override
    public void tick() {
        if (pending && minecraft.player != null) {
            UUID id = minecraft.player.getUUID();
            // A match on both values confirms the save. On timeout, saved stays false, so Save
            // becomes available again.
            if (ClientSixEyesAppearance.visible(id) == visible && ClientSixEyesAppearance.height(id) == heightOffset) {
                pending = false;
                saved = true;
                update();
            } else if (--pendingTicks <= 0) {
                pending = false;
                update();
            }
        }
    }

    @Override public void onClose() { minecraft.gui.setScreen(parent); }

    @Override
    public boolean keyPressed(KeyEvent e) {
        // The menu key returns to the parent screen rather than closing all screens.
        if (ModKeyBindings.MENU_KEY.matches(e)) {
            onClose();
            return true;
        }
        return super.keyPressed(e);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
        MonochromeUi.backdrop(g, width, height);
        beginContent(g);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        MonochromeUi.panel(g, x, y, w, h);
        g.text(font, title, x + 12, y + 12, MonochromeUi.color(0xFFF6F6F6), false);
        int at = y + 31;
        for (FormattedCharSequence line : font.split(Component.translatable("screen.valmetra.eyes.hint"), w - 24)) {
            g.text(font, line, x + 12, at, MonochromeUi.color(0xFFAFAFAF), false);
            at += 11;
        }
        int mid = x + w / 2;
        g.fill(x + 12, y + 77, mid - 8, y + h - 48, MonochromeUi.color(0x55000000));
        if (minecraft.player != null) {
            // Model size is (h - 116) / 2 clamped to 40..80. A height of 310 gives 97, clamped to
            // 80; a height of 200 gives 42.
            float size = Math.max(40, Math.min(80, (h - 116) / 2));
            InventoryScreen.renderEntityInInventoryFollowsAngle(g, x + 12, y + 77, mid - 8, y + h - 48,
                (int) size, 0.20F, 0, 0, minecraft.player);
        }
        // Each step shows as 0.25. For example, offset -3 displays "-0.75".
        float display = heightOffset / 4F;
        g.text(font, Component.translatable("screen.valmetra.eyes.height",
            String.format(Locale.ROOT, "%+.2f", display)), mid + 8, y + 112, MonochromeUi.color(0xFFF6F6F6), false);
        at = y + 185;
        // The preview hint only fits on panels at least 305 tall.
        if (h >= 305) for (FormattedCharSequence line : font.split(Component.translatable("screen.valmetra.eyes.preview"), w / 2 - 20)) {
            g.text(font, line, mid + 8, at, MonochromeUi.color(0xFFAFAFAF), false);
            at += 11;
        }
        // Drawn last so the widgets sit above the panel and preview.
        super.extractRenderState(g, mx, my, pt);
    }
}
