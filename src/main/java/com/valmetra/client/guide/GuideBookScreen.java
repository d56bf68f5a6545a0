/*
 * Shows a two-page handbook: the left page lists the topic entries GuideContent provides for the
 * viewed character as paged buttons, and the right page shows the selected entry's icon, title and
 * wrapped body. Author and spirit entries also draw a banner image or a live entity model above
 * the body, pushing it down by bodyOffset. The constructors choose the starting entry by technique
 * or topic id, and init turns that into an index page only on the first run (indexPage starts at
 * -1). Flipping index pages calls rebuildWidgets, which reruns init with the new page. Body paging
 * is clamped in updateButtons, and closing returns to the parent screen.
 */
package com.valmetra.client.guide;

import com.valmetra.ValmeTra;
import com.valmetra.client.ClientProgression;
import com.valmetra.client.MonochromeUi;
import com.valmetra.client.TechniqueScreen;
import com.valmetra.entity.CursedFlyEntity;
import com.valmetra.entity.CursedSpiritEntity;
import com.valmetra.entity.MahoragaEntity;
import com.valmetra.entity.ModEntities;
import com.valmetra.entity.Tier1CursedSpiritEntity;
import com.valmetra.entity.Tier2CursedSpiritEntity;
import com.valmetra.guide.SorcererCharacter;
import com.valmetra.progression.Technique;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class GuideBookScreen extends BookScreen {
    private final Screen parent;
    /**
     * May be null; rendering then shows a generic contents heading instead of a character name.
     */
    private final SorcererCharacter viewedCharacter;
    private final List<GuideContent.Entry> entries;
    private static final Identifier AUTHOR_BANNER = ValmeTra.id("textures/gui/author_banner.png");
    /**
     * selected indexes entries, indexPage is the left-page list page and rows is how many topic
     * buttons fit on it.
     */
    private int selected, indexPage, bodyPage, rows;
    /**
     * spiritPreview is cached with the id it was built for, so the entity is only recreated when
     * the topic changes.
     */
    private Button back, next; private LivingEntity spiritPreview; private String previewTopic = "";
    private void icon(GuiGraphicsExtractor g, GuideContent.Entry entry, int px, int py, int size) {
        PixelIcons.draw(g, entry.icon(), px, py, size, 0xFFFFFFFF, viewedCharacter);
    }
    /**
     * Uses the character the client currently has.
     */
    public GuideBookScreen(Screen parent, Technique technique) {
        this(parent, technique, ClientProgression.character());
    }
    public GuideBookScreen(Screen parent, Technique technique, SorcererCharacter viewed) {
        super(Component.translatable("item.valmetra.guide_book"));
        this.parent = parent;
        this.viewedCharacter = viewed;
        this.entries = GuideContent.entriesFor(viewed);
        // With several matches the last one wins; with none, selected stays 0, the first entry.
        if (technique != null) for (int i = 0; i < entries.size(); i++) if (entries.get(i).technique() == technique) selected = i;
        indexPage = -1;
    }
    /**
     * Opens on the entry whose id equals topic; with no match the first entry is shown.
     */
    public static GuideBookScreen topic(Screen parent, String topic) {
        GuideBookScreen screen = new GuideBookScreen(parent, null);
        for (int i = 0; i < screen.entries.size(); i++) if (screen.entries.get(i).id().equals(topic)) screen.selected = i;
        return screen;
    }
    @Override protected void init() {
        super.init();
        // Each topic button takes 27 pixels; e.g. h = 245 gives (245 - 112) / 27 = 4 rows, with at
        // least 2.
        rows = Math.max(2, (h - 112) / 27);
        // Only on first build; later rebuilds keep the page the player flipped to. E.g. selected 9
        // with 4 rows opens page 2.
        if (indexPage < 0) indexPage = selected / rows;
        // Keeps the page valid if a resize raised rows; e.g. 10 entries at 4 rows allow pages 0 to
        // 2.
        indexPage = Math.min(indexPage, (entries.size() - 1) / rows);
        for (int i = 0; i < rows && indexPage * rows + i < entries.size(); i++) {
            // entry is copied per iteration so each click handler and highlight check sees its own
            // index.
            int entry = indexPage * rows + i; var topic = entries.get(entry);
            // Clicking a topic restarts its body at page 0.
            var button = addRenderableWidget(new MonochromeUi.UiButton(x + 12, y + 54 + i * 27, leftWidth - 24, 24, topic.title(viewedCharacter),
                    b -> { selected = entry; bodyPage = 0; updateButtons(); }) {
                @Override protected void drawContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
                    boolean chosen = entry == GuideBookScreen.this.selected;
                    MonochromeUi.button(g, this, chosen, false);
                    GuideBookScreen.this.icon(g, topic, getX() + 3, getY() + 2, 20);
                    // Trims the label to the width left after the 29-pixel icon area; the tooltip
                    // below still carries the full title.
                    String text = MonochromeUi.fit(GuideBookScreen.this.font, getMessage().getString(), getWidth() - 35);
                    g.text(GuideBookScreen.this.font, text, getX() + 29, getY() + 8, MonochromeUi.color(MonochromeUi.buttonText(this, chosen, false)), false);
                }
            });
            button.setTooltip(Tooltip.create(topic.title(viewedCharacter)));
        }
        // rebuildWidgets reruns init, which rebuilds the topic buttons for the new page.
        button(x + 14, y + h - 48, 24, 18, Component.literal("‹"), b -> { indexPage--; rebuildWidgets(); }).active = indexPage > 0;
        // Enabled while some entries lie beyond this page, i.e. (indexPage + 1) * rows <
        // entries.size().
        button(mid - 38, y + h - 48, 24, 18, Component.literal("›"), b -> { indexPage++; rebuildWidgets(); }).active = (indexPage + 1) * rows < entries.size();
        // back and next are kept so updateButtons can toggle them after body paging.
        back = button(mid + 15, y + h - 48, 24, 18, Component.literal("‹"), b -> { bodyPage--; updateButtons(); });
        next = button(x + w - 38, y + h - 48, 24, 18, Component.literal("›"), b -> { bodyPage++; updateButtons(); });
        button(x + 14, y + h - 26, leftWidth - 28, 16, Component.translatable("guide.valmetra.close"), b -> onClose());
        button(mid + 14, y + h - 26, rightWidth - 28, 16, Component.translatable("guide.valmetra.progression_button"),
                b -> minecraft.gui.setScreen(new TechniqueScreen()));
        updateButtons();
    }
    private List<FormattedCharSequence> lines() {
        return font.split(entries.get(selected).body(viewedCharacter), rightWidth - 36);
    }
    private boolean authorPage() { return entries.get(selected).id().equals("authors"); }
    private int bannerHeight() {
        int width = rightWidth - 36;
        // Smallest of a 16:9 height for the page width, 96, two fifths of (h - 118) and h - 182,
        // never negative; e.g. rightWidth 200, h 245: min(92, 96, 50, 63) = 50.
        return Math.max(0, Math.min(width * 9 / 16, Math.min(96, Math.min((h - 118) * 2 / 5, h - 182))));
    }
    private boolean spiritPage() {
        String id = entries.get(selected).id();
        return id.equals("cursed_fly") || id.equals("spirit_tier1")
                || id.equals("spirit_tier3") || id.equals("spirit_tier2")
                || id.equals("mahoraga");
    }
    private int bodyOffset() {
        // The author page reserves the banner plus 24 for the author line above it; spirit pages
        // reserve the model area plus 12.
        return authorPage() ? bannerHeight() + 24 : spiritPage() ? bannerHeight() + 12 : 0;
    }
    /**
     * e.g. h 245 on a spirit page with a 50-pixel banner: (245 - 118 - 62) / 12 = 5 lines.
     */
    private int visibleBodyLines() { return Math.max(1, (h - 118 - bodyOffset()) / 12); }
    private int pages() {
        int count = visibleBodyLines();
        return Math.max(1, (lines().size() + count - 1) / count);
    }
    private void updateButtons() {
        // Also corrects bodyPage after a topic change or a resize shortens the body.
        bodyPage = Math.max(0, Math.min(bodyPage, pages() - 1));
        if (back != null) back.active = bodyPage > 0;
        if (next != null) next.active = bodyPage + 1 < pages();
    }
    /**
     * Returns to the screen that opened the handbook instead of closing all screens.
     */
    @Override public void onClose() { minecraft.gui.setScreen(parent); }
    @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (mouseX >= mid && scrollY != 0) { bodyPage += scrollY > 0 ? -1 : 1; updateButtons(); return true; }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
    @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        fitted(g, Component.translatable("ui.valmetra.handbook"), x + 14, y + 18, leftWidth - 28, 0xFFF6F6F6);
        fitted(g, viewedCharacter == null ? Component.translatable("guide.valmetra.contents")
                : Component.translatable(viewedCharacter.key()), x + 14, y + 34, leftWidth - 28, 0xFFAFAFAF);
        var topic = entries.get(selected);
        icon(g, topic, mid + 16, y + 15, 25);
        fitted(g, topic.title(viewedCharacter), mid + 48, y + 23, rightWidth - 64, 0xFFF6F6F6);
        g.fill(mid + 16, y + 45, x + w - 16, y + 46, MonochromeUi.color(0x32FFFFFF));
        if (authorPage()) {
            g.centeredText(font, Component.translatable("guide.valmetra.authors.author", "example_author"),
                    mid + rightWidth / 2, y + 52, MonochromeUi.color(0xFFF6F6F6));
            // Width follows the banner height at 16:9, centred on the right page; e.g. bh 50 gives
            // bw 88.
            int bh = bannerHeight(), bw = bh * 16 / 9, bx = mid + (rightWidth - bw) / 2, by = y + 66;
            g.fill(bx - 2, by - 2, bx + bw + 2, by + bh + 2, MonochromeUi.color(0x32FFFFFF));
            g.blit(RenderPipelines.GUI_TEXTURED, AUTHOR_BANNER, bx, by, 0.0F, 0.0F, bw, bh,
                    1, 1, 1, 1, MonochromeUi.color(0xFFFFFFFF));
        }
        if (spiritPage() && minecraft.level != null) {
            // The preview needs a loaded level to construct an entity, and is rebuilt only when
            // missing or built for another topic.
            if (spiritPreview == null || !previewTopic.equals(topic.id())) {
                previewTopic = topic.id();
                // spirit_tier3, and any other spirit id, falls through to the base
                // CursedSpiritEntity.
                spiritPreview = topic.id().equals("mahoraga")
                        ? new MahoragaEntity(ModEntities.MAHORAGA.get(), minecraft.level)
                        : topic.id().equals("spirit_tier2")
                        ? new Tier2CursedSpiritEntity(ModEntities.TIER2_CURSED_SPIRIT.get(), minecraft.level)
                        : topic.id().equals("spirit_tier1")
                        ? new Tier1CursedSpiritEntity(ModEntities.TIER1_CURSED_SPIRIT.get(), minecraft.level)
                        : topic.id().equals("cursed_fly")
                        ? new CursedFlyEntity(ModEntities.CURSED_FLY.get(), minecraft.level)
                        : new CursedSpiritEntity(ModEntities.CURSED_SPIRIT.get(), minecraft.level);
                // Negative id keeps the preview apart from entities in the world
                spiritPreview.setId(-9300000 - (topic.id().equals("spirit_tier2") ? 2 : 3));
                // Gravity and AI are switched off so the model does not fall or act.
                spiritPreview.setNoGravity(true); ((Mob) spiritPreview).setNoAi(true);
            }
            int bh = bannerHeight(), bx = mid + 15, by = y + 51, bw = rightWidth - 36;
            g.fill(bx, by, bx + bw, by + bh, MonochromeUi.color(0x48000000));
            // Drives any tick-based animation from world time, kept below 10,000.
            spiritPreview.tickCount = (int) (minecraft.level.getGameTime() % 10_000L);
            // Model scale is the box height times a per-topic factor, with a floor of 8 for
            // mahoraga and 12 otherwise; e.g. bh 50 gives 45 for cursed_fly and 10 for mahoraga.
            InventoryScreen.renderEntityInInventoryFollowsAngle(g, bx, by, bx + bw, by + bh,
                    Math.max(topic.id().equals("mahoraga") ? 8 : 12,
                            (int) (bh * (topic.id().equals("cursed_fly") ? 0.90F
                                    : topic.id().equals("mahoraga") ? 0.21F
                                    : topic.id().equals("spirit_tier1") ? 0.27F : 0.36F))),
                    0.0F, 0.45F, 0.0F, spiritPreview);
        }
        List<FormattedCharSequence> lines = lines(); int count = visibleBodyLines();
        for (int i = 0; i < count && bodyPage * count + i < lines.size(); i++) {
            // Body text starts below any banner or model via bodyOffset.
            g.text(font, lines.get(bodyPage * count + i), mid + 15, y + 52 + bodyOffset() + i * 12,
                    MonochromeUi.color(0xFFDEDEDE), false);
        }
        // The total is a ceiling division; e.g. 10 entries at 4 rows shows "1 / 3" on the first
        // page.
        g.centeredText(font, indexPage + 1 + " / " + ((entries.size() + rows - 1) / rows), x + leftWidth / 2, y + h - 43,
                MonochromeUi.color(0xFFAFAFAF));
        g.centeredText(font, bodyPage + 1 + " / " + pages(), mid + rightWidth / 2, y + h - 43,
                MonochromeUi.color(0xFFAFAFAF));
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }
}
