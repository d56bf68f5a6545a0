/*
 * Lets the player browse sorcerer characters one at a time, with a portrait and name on the left
 * page and a paged description on the right, and ask the server to choose either the shown
 * character or a random one. A request sends a ChooseCharacterPayload and starts a 40-tick wait
 * that disables both choice buttons. tick counts that wait down and closes the screen once client
 * progression reports power (and, for a specific pick, the matching character). refresh re-derives
 * the description page and every button state, so it runs after each input, each tick and at the
 * end of init.
 */
package com.valmetra.client.guide;

import com.valmetra.client.ClientProgression;
import com.valmetra.client.MonochromeUi;
import com.valmetra.guide.SorcererCharacter;
import com.valmetra.network.ChooseCharacterPayload;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public final class CharacterBookScreen extends BookScreen {
    private Button select, random, previousText, nextText;
    /**
     * page indexes SorcererCharacter.values(), bodyPage is the description page, and wait is the
     * remaining request cooldown in ticks.
     */
    private int wait, page, bodyPage;
    /**
     * requested marks that a choice was sent; requestedRandom relaxes the close check in tick to
     * accept any character.
     */
    private boolean requested, requestedRandom;

    private SorcererCharacter character() { return SorcererCharacter.values()[page]; }

    public CharacterBookScreen() { super(Component.translatable("item.valmetra.character_book")); }

    @Override protected void init() {
        super.init();
        // Choosing starts the cooldown, records a specific (non-random) request, sends the shown
        // character's id and refreshes at once so the button shows pending and disables.
        select = primary(mid + 18, y + h - 53, rightWidth - 36, 24, Component.empty(),
                b -> { wait = 40; requested = true; requestedRandom = false; ClientPacketDistributor.sendToServer(new ChooseCharacterPayload(character().id)); refresh(); });
        button(x + 14, y + h - 82, 26, 22, Component.literal("‹"), b -> change(-1));
        button(mid - 40, y + h - 82, 26, 22, Component.literal("›"), b -> change(1));
        // The tutorial opens the handbook for the shown character, with no technique preselected
        // and this screen as its parent.
        button(x + 14, y + h - 51, leftWidth - 28, 23, Component.translatable("guide.valmetra.tutorial_button"),
                b -> minecraft.gui.setScreen(new GuideBookScreen(this, null, character())));
        random = button(x + 14, y + h - 24, leftWidth - 28, 16, Component.translatable("character.valmetra.random"),
                b -> { wait = 40; requested = true; requestedRandom = true; ClientPacketDistributor.sendToServer(new ChooseCharacterPayload("random")); refresh(); });
        button(mid + 18, y + h - 24, rightWidth - 36, 16, Component.translatable("guide.valmetra.close"), b -> onClose());
        previousText = button(mid + 18, y + h - 81, 24, 20, Component.literal("‹"), b -> { bodyPage--; refresh(); });
        nextText = button(x + w - 42, y + h - 81, 24, 20, Component.literal("›"), b -> { bodyPage++; refresh(); });
        // refresh reads all four stored buttons, so it can only run once they have been created
        // above.
        refresh();
    }

    private void change(int delta) {
        // floorMod wraps both ways: from page 0 a delta of -1 gives length - 1, the last
        // character, and +1 from the last page gives 0.
        page = Math.floorMod(page + delta, SorcererCharacter.values().length);
        bodyPage = 0;
        refresh();
    }
    /**
     * The floor of 1 keeps pages() from dividing by zero on short screens; e.g. h = 245 gives (245
     * - 161) / 12 = 7 lines.
     */
    private int visibleLines() { return Math.max(1, (h - 161) / 12); }
    private List<FormattedCharSequence> lines() {
        return font.split(Component.translatable(character().key() + ".description"), rightWidth - 44);
    }
    /**
     * Ceiling division of wrapped lines by lines per page, never below 1; e.g. 15 lines at 7 per
     * page gives (15 + 6) / 7 = 3 pages.
     */
    private int pages() { return Math.max(1, (lines().size() + visibleLines() - 1) / visibleLines()); }
    private void refresh() {
        // Clamping here covers stepping past either end and a new character with fewer pages.
        bodyPage = Math.clamp(bodyPage, 0, pages() - 1);
        previousText.active = bodyPage > 0;
        nextText.active = bodyPage + 1 < pages();
        // Both choice buttons stay disabled until progression has arrived, once the player already
        // has power, and during the cooldown.
        random.active = ClientProgression.received && !ClientProgression.state.power() && wait == 0;
        select.active = ClientProgression.received && !ClientProgression.state.power() && wait == 0;
        // Label priority is selected, then pending while waiting, then choose; each key gets the
        // character's name as its argument.
        select.setMessage(Component.translatable(ClientProgression.state.power() ? "character.valmetra.selected"
                : wait > 0 ? "screen.valmetra.pending" : "character.valmetra.choose", Component.translatable(character().key())));
    }
    @Override public void tick() {
        // If the cooldown ends without power arriving, the buttons re-enable while requested stays
        // set.
        if (requested && ClientProgression.state.power() && (requestedRandom || character() == ClientProgression.character())) {
            onClose(); return;
        }
        if (wait > 0) wait--;
        refresh();
    }

    @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only scrolling over the right half pages the description; scrolling up (positive) goes
        // back a page.
        if (mouseX >= mid && scrollY != 0) { bodyPage += scrollY > 0 ? -1 : 1; refresh(); return true; }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        fitted(g, Component.translatable("character.valmetra.catalogue"), x + 14, y + 18, leftWidth - 28, 0xFFF6F6F6);
        // The portrait square is min(leftWidth - 40, h - 155) but at least 28, centred on the left
        // page; e.g. leftWidth 160, h 245 gives 90.
        int size = Math.max(28, Math.min(leftWidth - 40, h - 155)), px = x + (leftWidth - size) / 2, py = y + 38;
        MonochromeUi.card(g, px, py, size, size);
        g.outline(px, py, size, size, MonochromeUi.color(0x32FFFFFF));
        // The 2-pixel inset keeps the icon inside the card's outline.
        g.enableScissor(px + 2, py + 2, px + size - 2, py + size - 2);
        PixelIcons.draw(g, character().icon, px + 2, py + 2, size - 4);
        g.disableScissor();
        fitted(g, Component.translatable(character().key()), x + 14, y + h - 101, leftWidth - 28, 0xFFF6F6F6);
        // page + 1 is added before string concatenation, so page 0 shows "1 / " followed by the
        // character count.
        g.centeredText(font, page + 1 + " / " + SorcererCharacter.values().length, x + leftWidth / 2, y + h - 75,
                MonochromeUi.color(0xFFAFAFAF));

        fitted(g, Component.translatable(character().key()), mid + 18, y + 18, rightWidth - 36, 0xFFF6F6F6);
        fitted(g, Component.translatable(character().key() + ".title"), mid + 18, y + 34, rightWidth - 36, 0xFFAFAFAF);
        g.fill(mid + 18, y + 50, x + w - 18, y + 51, MonochromeUi.color(0x32FFFFFF));
        List<FormattedCharSequence> text = lines(); int count = visibleLines();
        // Draws the slice of wrapped lines starting at bodyPage * count, stopping early on a short
        // last page.
        for (int i = 0; i < count && bodyPage * count + i < text.size(); i++) {
            g.text(font, text.get(bodyPage * count + i), mid + 18, y + 60 + i * 12, MonochromeUi.color(0xFFDEDEDE), false);
        }
        g.centeredText(font, bodyPage + 1 + " / " + pages(), mid + rightWidth / 2, y + h - 75, MonochromeUi.color(0xFFAFAFAF));
        MonochromeUi.scrollBar(g, x + w - 13, y + 60, count * 12, bodyPage, pages() - 1, 1);
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }
}
