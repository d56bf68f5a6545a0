/*
 * Shows the current character's techniques followed by armor and strength upgrades, in a paged
 * list on the left, with a scrollable detail pane and a purchase button on the right. init works
 * out the panel layout and builds a MenuButton for each entry on the current page. Clicking an
 * entry sets selected or upgrade and calls updatePurchase, which works out the button's enabled
 * state and label from ClientProgression.state. A purchase sends a ProgressionActionPayload and
 * starts a pending countdown. tick ends the countdown when a new state object arrives or the
 * countdown runs out, and rebuilds the widgets when the character or Six Eyes ownership changes.
 * Rendering sends the detail text through drawTechniqueDescription or drawUpgrade into
 * drawDetails, which wraps and scrolls it.
 */
package com.valmetra.client;

import com.valmetra.ability.GojoPassives;
import com.valmetra.ability.TojiRules;
import com.valmetra.ability.YujiRules;
import com.valmetra.client.guide.GuideBookScreen;
import com.valmetra.client.guide.PixelIcons;
import com.valmetra.megumi.Shikigami;
import com.valmetra.network.ProgressionActionPayload;
import com.valmetra.network.ProgressionPayload;
import com.valmetra.network.YutaActionPayload;
import com.valmetra.progression.ProgressionRules;
import com.valmetra.progression.Technique;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public final class TechniqueScreen extends AnimatedModScreen {
    /**
     * Default list order, used by characterOrder when none of the character checks match. The
     * array position of each technique is its position in the menu, and the constructor selects
     * element 0 first.
     */
    private static final Technique[] ORDER = {Technique.QUICK_STEP, Technique.AMPLIFIED_BLUE,
            Technique.AMPLIFIED_INFINITY, Technique.BLUE_FISTS, Technique.FLIGHT, Technique.SIX_EYES,
            Technique.RCT, Technique.AUTO_RCT, Technique.RED, Technique.AMPLIFIED_RED, Technique.PURPLE,
            Technique.AMPLIFIED_PURPLE, Technique.PURPLE_200, Technique.NUCLEAR_PURPLE,
            Technique.BLUE, Technique.INFINITY, Technique.BLACK_FLASH, Technique.DOMAIN,
            Technique.SIMPLE_DOMAIN, Technique.TELEPORT, Technique.COMBAT_BLOCK};
    private static final Technique[] SUKUNA_ORDER = {Technique.QUICK_STEP, Technique.DISMANTLE,
            Technique.AMPLIFIED_DISMANTLE, Technique.SLASH_GRID, Technique.AMPLIFIED_SLASH_GRID,
            Technique.SLASH_STORM, Technique.FUGA, Technique.AMPLIFIED_FUGA, Technique.WORLD_SLASH, Technique.MALEVOLENT_SHRINE,
            Technique.SIMPLE_DOMAIN, Technique.RCT, Technique.AUTO_RCT, Technique.BLACK_FLASH,
            Technique.BODY_REINFORCEMENT, Technique.DOMAIN_AMPLIFICATION, Technique.COMBAT_BLOCK};
    private static final Technique[] YUJI_ORDER = {Technique.QUICK_STEP, Technique.DIVERGENT_FIST,
            Technique.BODY_REINFORCEMENT, Technique.RCT, Technique.HOMETOWN_DOMAIN, Technique.SIMPLE_DOMAIN,
            Technique.BLACK_FLASH, Technique.COMBAT_BLOCK, Technique.DISMANTLE, Technique.AMPLIFIED_DISMANTLE,
            Technique.BLOOD_BEAM, Technique.SLASH_GRID, Technique.DOMAIN_AMPLIFICATION};
    private static final Technique[] TOJI_ORDER = {Technique.HEAVENLY_RESTRICTION, Technique.HEAVENLY_DASH,
            Technique.SPEAR_DASH, Technique.HEAVENLY_LEAP, Technique.PHYSICAL_REGENERATION, Technique.COMBAT_BLOCK};

    private static final Technique[] MEGUMI_ORDER = {Technique.CHIMERA_SHADOW_GARDEN, Technique.QUICK_STEP,
            Technique.DIVINE_DOG_BLACK, Technique.DIVINE_DOG_WHITE, Technique.TOAD, Technique.NUE,
            Technique.RABBIT_ESCAPE, Technique.TIGER_FUNERAL, Technique.MAX_ELEPHANT,
            Technique.SHADOW_MAHORAGA, Technique.SHADOW_STORAGE, Technique.MEGUMI_REINFORCEMENT,
            Technique.RCT, Technique.AUTO_RCT, Technique.BLACK_FLASH,
            Technique.COMBAT_BLOCK, Technique.SIMPLE_DOMAIN, Technique.DOMAIN_AMPLIFICATION};

    private static final Technique[] YUTA_ORDER = {Technique.QUICK_STEP, Technique.MUTUAL_LOVE,
            Technique.PURE_LOVE, Technique.RIKA, Technique.COPY, Technique.YUTA_DASH,
            Technique.YUTA_REINFORCEMENT, Technique.RCT, Technique.AUTO_RCT, Technique.BLACK_FLASH, Technique.COMBAT_BLOCK,
            Technique.SIMPLE_DOMAIN, Technique.DOMAIN_AMPLIFICATION};

    /**
     * The title key depends on the active character, so the same technique can show a different
     * name in each character's list.
     */
    private static Component techniqueTitle(Technique t) {
        return Component.translatable(t.titleKey(ClientProgression.character()));
    }
    private static final Technique[] BLOOD_ORDER = {Technique.PIERCING_BLOOD, Technique.BLOOD_BEAM,
            Technique.SLICING_EXORCISM, Technique.SUPERNOVA, Technique.FLOWING_RED_SCALE,
            Technique.BLOOD_REINFORCEMENT, Technique.QUICK_STEP, Technique.RCT, Technique.AUTO_RCT,
            Technique.BLACK_FLASH, Technique.COMBAT_BLOCK, Technique.SIMPLE_DOMAIN, Technique.DOMAIN_AMPLIFICATION};
    private static final Technique[] DABURA_ORDER = {Technique.LIGHT, Technique.SOLID_LIGHT,
            Technique.LIGHT_BARRAGE, Technique.AMPLIFIED_LIGHT_BARRAGE, Technique.DARKNESS, Technique.FLIGHT,
            Technique.DABURA_REINFORCEMENT, Technique.QUICK_STEP, Technique.RCT, Technique.AUTO_RCT,
            Technique.BLACK_FLASH, Technique.COMBAT_BLOCK, Technique.SIMPLE_DOMAIN, Technique.DOMAIN_AMPLIFICATION};
    private static final Technique[] ICE_ORDER = {Technique.FROST_CALM, Technique.ICEFALL,
            Technique.MAXIMUM_FROST_CALM, Technique.ICE_REINFORCEMENT, Technique.QUICK_STEP, Technique.RCT, Technique.AUTO_RCT, Technique.BLACK_FLASH, Technique.COMBAT_BLOCK,
            Technique.SIMPLE_DOMAIN, Technique.DOMAIN_AMPLIFICATION};
    private static final Technique[] GETO_ORDER = {Technique.CURSED_SPIRIT_MANIPULATION,
            Technique.GETO_REINFORCEMENT, Technique.QUICK_STEP, Technique.RCT, Technique.AUTO_RCT, Technique.BLACK_FLASH,
            Technique.COMBAT_BLOCK, Technique.SIMPLE_DOMAIN, Technique.DOMAIN_AMPLIFICATION};
    private static final Technique[] JOGO_ORDER = {Technique.EMBER_INSECTS, Technique.DISASTER_FLAMES,
            Technique.MAXIMUM_METEOR, Technique.COFFIN_IRON_MOUNTAIN, Technique.QUICK_STEP,
            Technique.MAHITO_REINFORCEMENT, Technique.RCT, Technique.BLACK_FLASH, Technique.COMBAT_BLOCK,
            Technique.SIMPLE_DOMAIN, Technique.DOMAIN_AMPLIFICATION};
    private static final Technique[] TODO_ORDER = {Technique.BOOGIE_WOOGIE, Technique.QUICK_STEP, Technique.TODO_REINFORCEMENT, Technique.RCT, Technique.AUTO_RCT, Technique.BLACK_FLASH, Technique.COMBAT_BLOCK,
            Technique.SIMPLE_DOMAIN, Technique.DOMAIN_AMPLIFICATION};
    private static final Technique[] MAHITO_ORDER = {Technique.QUICK_STEP, Technique.IDLE_TRANSFIGURATION,
            Technique.TRANSFIGURED_HUMANS, Technique.SOUL_SHAPING, Technique.SOUL_DIVISION,
            Technique.SELF_EMBODIMENT, Technique.RCT, Technique.AUTO_RCT,
            Technique.SIMPLE_DOMAIN, Technique.SOUL_PROTECTION, Technique.MAHITO_REINFORCEMENT,
            Technique.BLACK_FLASH, Technique.COMBAT_BLOCK, Technique.DOMAIN_AMPLIFICATION};

    /**
     * The checks run in a fixed sequence and the first true one wins. Each branch returns one of
     * the static arrays, so tick can compare the result by reference to detect a character change.
     */
    private static Technique[] characterOrder() {
        return ClientProgression.choso() ? BLOOD_ORDER : ClientProgression.dabura() ? DABURA_ORDER : ClientProgression.uraume() ? ICE_ORDER
                : ClientProgression.geto() ? GETO_ORDER
                : ClientProgression.jogo() ? JOGO_ORDER
                : ClientProgression.todo() ? TODO_ORDER
                : ClientProgression.mahito() ? MAHITO_ORDER
                : ClientProgression.megumi() ? MEGUMI_ORDER
                : ClientProgression.yuta() ? YUTA_ORDER
                : ClientProgression.toji() ? TOJI_ORDER
                : ClientProgression.yuji() ? YUJI_ORDER
                : ClientProgression.sukuna() ? SUKUNA_ORDER : ORDER;
    }

    /**
     * Placeholder only; the constructor replaces it with the first technique of the character's
     * order.
     */
    private Technique selected = Technique.AMPLIFIED_BLUE;

    /** Armor and strength upgrades listed after the techniques. */
    private enum Upgrade {
        /**
         * The id is sent directly as the action id on purchase; technique upgrades use 200 plus
         * the technique id instead, so these two values stay clear of that range.
         */
        ARMOR(100, 4),
        STRENGTH(101, 6);

        final int id;
        final int max;

        Upgrade(int id, int max) {
            this.id = id;
            this.max = max;
        }

        String key() {
            return "upgrade.valmetra." + name().toLowerCase(Locale.ROOT);
        }

        /**
         * Effective tier cap. For Toji, strength goes to 7 and armor to 5. For Dabura and Yuji,
         * armor goes to 5. Otherwise the enum's own max applies.
         */
        int max() {
            return this == STRENGTH && ClientProgression.toji() ? 7
                    : this == ARMOR && (ClientProgression.dabura() || ClientProgression.yuji() || ClientProgression.toji())
                    ? 5 : max;
        }

        /**
         * Clamps the stored level to the effective cap, so a stored armor of 6 under a cap of 4 is
         * shown and priced as tier 4.
         */
        int tier() {
            ProgressionPayload s = ClientProgression.state;
            return this == ARMOR ? Math.min(s.armor(), max()) : Math.min(s.strength(), max());
        }
    }

    /**
     * Cached once; the upgrades always follow the techniques, at list indices order.length and
     * order.length + 1.
     */
    private static final Upgrade[] UPGRADES = Upgrade.values();
    private Upgrade upgrade;
    private Technique[] order = ORDER;
    /**
     * Zero-based page index. init clamps it against the row count for the current window size.
     */
    private int page;
    /**
     * Entries per page, recalculated on every init from the panel height.
     */
    private int rows;
    private int x;
    private int y;
    private int w;
    private int h;
    private int listWidth;
    private int detailX;
    private int detailWidth;
    private Button purchase;
    /**
     * Ticks left in the post-purchase wait. While it is nonzero, every purchase branch keeps the
     * button inactive and shows the pending label.
     */
    private int pendingTicks;
    /**
     * Records whether the Six Eyes appearance button was built at the last init. tick rebuilds the
     * widgets when this no longer matches, and drawDetails uses it to size its bottom margin.
     */
    private boolean eyeSettings;
    private int detailScroll;
    /**
     * Set by drawDetails each frame and read by mouseScrolled, so scroll limits follow the content
     * that was last drawn.
     */
    private int maxDetailScroll;
    /**
     * The state object captured at click time. tick compares it by reference, so any replacement
     * of ClientProgression.state counts as the server having answered.
     */
    private ProgressionPayload sentState;

    /**
     * Techniques first, then the upgrades. Paging and the page counter are all based on this
     * combined count.
     */
    private int entries() {
        return order.length + UPGRADES.length;
    }

    public TechniqueScreen() {
        super(Component.translatable("screen.valmetra.techniques"));
        order = characterOrder();
        selected = order[0];
    }

    @Override
    protected void init() {
        // Captured here so tick can detect when Six Eyes ownership changes after the widgets were
        // built.
        eyeSettings = !ClientProgression.sukuna() && ClientProgression.has(Technique.SIX_EYES);
        // The panel is capped at 760 by 440 and keeps at least a 10 px side margin and an 8 px
        // vertical margin, then is centered.
        w = Math.min(760, width - 20);
        h = Math.min(440, height - 16);
        x = (width - w) / 2;
        y = (height - h) / 2;
        // The list gets two fifths of the inner width, clamped to 128–218 px. For w = 760, (724 *
        // 2) / 5 = 289, which is clamped to 218.
        listWidth = Math.min(218, Math.max(128, (w - 36) * 2 / 5));
        detailX = x + listWidth + 24;
        // The detail pane takes whatever is left, up to 12 px from the panel's right edge.
        detailWidth = x + w - 12 - detailX;
        // Each row is 27 px tall, with 100 px reserved for the header and footer. For h = 440,
        // (440 - 100) / 27 = 12 rows. At least two rows are always shown.
        rows = Math.max(2, (h - 100) / 27);
        // Keeps the page valid after a resize. With 23 entries and 12 rows, the last page is (23 -
        // 1) / 12 = 1.
        page = Math.min(page, (entries() - 1) / rows);
        for (int i = 0; i < rows && page * rows + i < entries(); i++) {
            int index = page * rows + i;
            if (index < order.length) {
                Technique t = order[index];
                addRenderableWidget(new MenuButton(x + 10, y + 54 + i * 27, listWidth, 24,
                        techniqueTitle(t),
                        b -> { selected = t; upgrade = null; detailScroll = 0; pendingTicks = 0; updatePurchase(); }, t));
            } else {
                // Indices past the techniques map onto the upgrades, starting with ARMOR.
                Upgrade u = UPGRADES[index - order.length];
                addRenderableWidget(new MenuButton(x + 10, y + 54 + i * 27, listWidth, 24,
                        Component.translatable(u.key()),
                        b -> { upgrade = u; detailScroll = 0; pendingTicks = 0; updatePurchase(); }, null, u));
            }
        }
        addRenderableWidget(new MenuButton(x + 10, y + h - 35, 28, 20, Component.literal("‹"), b -> {
            // Moves to the first entry of the new page, so the detail pane always matches
            // something visible, then rebuilds the list.
            page--; select(page * rows); pendingTicks = 0; rebuildWidgets();
        }, null)).active = page > 0;
        addRenderableWidget(new MenuButton(x + listWidth - 18, y + h - 35, 28, 20,
                Component.literal("›"), b -> { page++; select(page * rows); pendingTicks = 0; rebuildWidgets(); }, null)).active =
                (page + 1) * rows < entries();
        purchase = (Button) addRenderableWidget(new MenuButton(detailX, y + h - 43, detailWidth, 27, Component.empty(), b -> {
            // Ignores clicks while inactive, because the label can still be pressed between state
            // refreshes.
            if (!purchase.active) {
                return;
            }
            // Blocks repeat purchases for 60 client ticks, or until tick sees a new state object.
            pendingTicks = 60;
            sentState = ClientProgression.state;
            // Chooses the action id. An upgrade sends its own id. An owned, upgradeable technique
            // sends 200 plus its id, so id 5 sends 205. Anything else sends the plain id to buy
            // it.
            int id = upgrade != null ? upgrade.id
                    : ClientProgression.has(selected) && selected.upgradeable(ClientProgression.character()) ? 200 + selected.id : selected.id;
            ClientPacketDistributor.sendToServer(new ProgressionActionPayload(id));
            // Refreshes at once so the button disables and shows the pending label before the next
            // tick.
            updatePurchase();
        }, null));
        updatePurchase();
        int controlsWidth = Math.min(110, w / 3);
        // The controls button width matches the space the health line leaves free in
        // extractRenderState.
        addRenderableWidget(new MonochromeUi.UiButton(x + w - controlsWidth - 10, y + 27, controlsWidth, 16,
                Component.translatable("controls.valmetra.open"),
                b -> minecraft.gui.setScreen(new TechniqueControlsScreen(this))));
        // The Sukuna, Yuta and Six Eyes buttons all sit at y + h - 74, just above the purchase
        // button. Which ones appear depends on the character checks.
        if (ClientProgression.sukuna()) {
            addRenderableWidget(new MenuButton(detailX, y + h - 74, detailWidth, 22,
                    Component.translatable("screen.valmetra.sukuna_appearance"),
                    b -> minecraft.gui.setScreen(new SukunaAppearanceScreen(this)), null));
        }
        if (ClientProgression.yuta()) {
            addRenderableWidget(new MenuButton(detailX, y + h - 74, detailWidth, 22,
                    Component.translatable("screen.valmetra.rika_ring"),
                    b -> ClientYuta.send(YutaActionPayload.RING), null));
        }
        if (!ClientProgression.sukuna() && ClientProgression.has(Technique.SIX_EYES)) {
            addRenderableWidget(new MenuButton(detailX, y + h - 74, detailWidth, 22,
                    Component.translatable("screen.valmetra.eyes.title"),
                    b -> minecraft.gui.setScreen(new SixEyesAppearanceScreen(this)), null));
        }
        // For upgrades, help opens a guide topic: "body" for armor and "combat" for strength.
        // Otherwise it opens the guide page for the selected technique.
        addRenderableWidget(new MenuButton(x + w - 30, y + h - 13, 20, 11, Component.literal("?"),
                b -> minecraft.gui.setScreen(upgrade != null
                        ? GuideBookScreen.topic(this, upgrade == Upgrade.ARMOR ? "body" : "combat")
                        : new GuideBookScreen(this, selected)), null));
    }

    /**
     * Takes an index into the combined list. Indices past the techniques pick an upgrade and leave
     * selected unchanged, and values past the end are clamped to the last upgrade.
     */
    private void select(int index) {
        detailScroll = 0;
        if (index < order.length) {
            selected = order[index];
            upgrade = null;
        } else {
            upgrade = UPGRADES[Math.min(UPGRADES.length - 1, index - order.length)];
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Only scrolls when the pointer is over the detail pane, between the list top and the
        // purchase button. Each notch moves three lines, and scrolling up lowers the offset.
        if (mx >= detailX && mx <= x + w && my >= y + 54 && my < y + h - 43 && sy != 0) {
            detailScroll = Math.clamp(detailScroll + (sy > 0 ? -3 : 3), 0, maxDetailScroll);
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The key that opens the menu also closes it, so it works as a toggle.
        if (ModKeyBindings.MENU_KEY.matches(event)) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void tick() {
        // Runs once the server state has arrived and the character maps to a different array.
        // Selection and page reset to the start of the new list, because old indices mean nothing
        // there.
        if (ClientProgression.received && order != characterOrder()) {
            order = characterOrder();
            selected = order[0];
            upgrade = null;
            page = 0;
            rebuildWidgets();
        }
        // Six Eyes ownership changed since init, so the widgets are rebuilt to add or remove the
        // appearance button; init recomputes eyeSettings.
        if (eyeSettings != (!ClientProgression.sukuna() && ClientProgression.has(Technique.SIX_EYES))) {
            rebuildWidgets();
        }
        if (pendingTicks > 0) {
            pendingTicks--;
        }
        // Once the state differs from the snapshot taken at the click, the pending period ends.
        if (sentState != ClientProgression.state) {
            pendingTicks = 0;
        }
        // Runs every tick so labels follow experience and state changes without a click.
        updatePurchase();
    }

    private void updatePurchase() {
        // tick and the list handlers may call this before init has created the button.
        if (purchase == null) {
            return;
        }
        ProgressionPayload s = ClientProgression.state;
        // Upgrade branch. The label checks conditions in the same order as the enabled test, so
        // the first failing condition names the message. The number shown is a fixed 10.
        if (upgrade != null) {
            int tier = upgrade.tier();
            purchase.active = ClientProgression.received && s.power() && pendingTicks == 0
                    && ProgressionRules.canUpgrade(tier, upgrade.max(), s.experience());
            String key = !ClientProgression.received ? "loading" : !s.power() ? "no_power"
                    : pendingTicks > 0 ? "pending" : tier >= upgrade.max() ? "maxed"
                    : s.experience() < 10 ? "insufficient" : "upgrade";
            purchase.setMessage(Component.translatable("screen.valmetra." + key, 10));
            return;
        }
        if (ClientProgression.has(selected) && selected.upgradeable(ClientProgression.character())) {
            // Owned, upgradeable technique: its current tier is read from the two rank fields, and
            // the cost for the next tier comes from that tier.
            int tier = ProgressionRules.techniqueTier(s.techniqueRanks(), s.extraTechniqueRanks(), selected);
            int cost = ProgressionRules.techniqueUpgradeCost(tier, selected);
            purchase.active = ClientProgression.received && s.power() && pendingTicks == 0
                    && ProgressionRules.canUpgradeTechnique(s.unlocked() | selected.bit(), s.unlockedExtra(), s.experience(),
                    s.techniqueRanks(), s.extraTechniqueRanks(), selected);
            String key = !ClientProgression.received ? "loading" : pendingTicks > 0 ? "pending"
                    : tier >= ProgressionRules.maxTechniqueTier(selected) ? "maxed"
                    : s.experience() < cost ? "insufficient" : "upgrade_technique";
            purchase.setMessage(Component.translatable("screen.valmetra." + key, cost));
            return;
        }
        // Purchase branch. For Yuji, techniques with a positive vessel threshold cannot be bought
        // and stay disabled here.
        purchase.active = ClientProgression.received && s.power() && selected.availableFor(ClientProgression.character()) && pendingTicks == 0
                && (!ClientProgression.yuji() || YujiRules.threshold(selected) <= 0)
                && ProgressionRules.canBuy(s.unlocked(), s.unlockedExtra(), s.experience(), selected);
        // The first matching reason becomes the label. RCT, Domain Amplification, Nuclear Purple
        // and World Slash each show their own condition text instead of a price or requirements.
        // An unowned RCT with power on shows "awakening" whatever the experience.
        String key = !ClientProgression.received ? "loading"
                : !s.power() ? "no_power"
                : pendingTicks > 0 ? "pending"
                : ClientProgression.has(selected) ? "learned"
                : ClientProgression.yuji() && YujiRules.threshold(selected) > 0 ? "vessel_condition"
                : selected == Technique.RCT ? "awakening"
                : selected == Technique.DOMAIN_AMPLIFICATION ? "auto_simple_domain"
                : selected == Technique.NUCLEAR_PURPLE ? "fusion"
                : selected == Technique.WORLD_SLASH ? "world_slash_condition"
                : !ProgressionRules.requirementsMet(s.unlocked(), s.unlockedExtra(), selected) ? "requirements"
                : s.experience() < selected.cost ? "insufficient"
                : "buy";
        // The vessel condition message shows the threshold, and every other key gets the
        // technique's cost.
        purchase.setMessage(Component.translatable("screen.valmetra." + key,
                key.equals("vessel_condition") ? YujiRules.threshold(selected) : selected.cost));
    }

    private int paragraph(GuiGraphicsExtractor g, Component text, int at, int color) {
        for (FormattedCharSequence line : font.split(text, detailWidth - 8)) {
            g.text(font, line, detailX + 4, at, MonochromeUi.color(color), false);
            at += 12;
        }
        return at;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float partial) {
        // Draws the backdrop before beginContent so the animated content starts on top of it.
        MonochromeUi.backdrop(g, width, height);
        beginContent(g);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
        MonochromeUi.panel(g, x, y, w, h);
        // The card's top and height line up with the area used by the detail text and the purchase
        // button.
        MonochromeUi.card(g, detailX - 3, y + 50, detailWidth + 6, h - 96);
        MutableComponent xp = Component.translatable("ui.valmetra.experience", ClientProgression.state.experience());
        // Picks a character-specific heading and falls back to the screen title.
        Component heading = ClientProgression.choso() ? Component.translatable("screen.valmetra.choso_techniques")
                : ClientProgression.dabura() ? Component.translatable("screen.valmetra.dabura_techniques")
                : ClientProgression.uraume() ? Component.translatable("screen.valmetra.uraume_techniques")
                : ClientProgression.geto() ? Component.translatable("screen.valmetra.geto_techniques")
                : ClientProgression.jogo() ? Component.translatable("screen.valmetra.jogo_techniques")
                : ClientProgression.todo() ? Component.translatable("screen.valmetra.todo_techniques")
                : ClientProgression.megumi() ? Component.translatable("screen.valmetra.megumi_techniques")
                : ClientProgression.yuta() ? Component.translatable("screen.valmetra.yuta_techniques")
                : ClientProgression.toji() ? Component.translatable("screen.valmetra.toji_techniques")
                : ClientProgression.yuji() ? Component.translatable("screen.valmetra.yuji_techniques")
                : ClientProgression.sukuna() ? Component.translatable("screen.valmetra.sukuna_techniques") : title;
        // The heading is shortened so it never runs into the experience text that is right-aligned
        // on the same row.
        g.text(font, MonochromeUi.fit(font, heading.getString(), w - 38 - font.width(xp)),
                x + 12, y + 12, MonochromeUi.color(0xFFF6F6F6), false);
        g.text(font, xp, x + w - 12 - font.width(xp), y + 12, MonochromeUi.color(0xFFF6F6F6), false);
        // For these eight characters the bonus hearts are capped at 16 before the health line is
        // formatted.
        int hearts = ProgressionRules.bonusHearts(ClientProgression.state.levels());
        if (ClientProgression.choso() || ClientProgression.uraume() || ClientProgression.geto()
                || ClientProgression.jogo() || ClientProgression.todo() || ClientProgression.yuta() || ClientProgression.megumi()
                || ClientProgression.mahito()) hearts = Math.min(16, hearts);
        // Each character gets its own health formula. The default is hearts * 1.1, so 10 hearts
        // shows "11.0". Sukuna is hearts * 1.125 * 1.2, so 10 shows "13.5". Toji scales 10 plus
        // half his bonus by 1.2, Dabura adds half her bonus to 10, and Yuji also shows his finger
        // count.
        MutableComponent healthText = ClientProgression.dabura()
                ? Component.translatable("screen.valmetra.health.dabura", ClientProgression.state.levels(),
                String.format(Locale.ROOT, "%.1f", 10.0 + GojoPassives.daburaHealthBonus(hearts) / 2.0))
                : ClientProgression.choso() || ClientProgression.uraume()
                || ClientProgression.geto() || ClientProgression.jogo() || ClientProgression.todo()
                || ClientProgression.yuta() || ClientProgression.megumi() || ClientProgression.mahito() ? Component.translatable(
                "screen.valmetra.health.yuta", ClientProgression.state.levels(), 10 + hearts)
                : ClientProgression.toji() ? Component.translatable("screen.valmetra.health.toji",
                        String.format(Locale.ROOT, "%.1f", (10.0 + YujiRules.healthBonus(hearts) / 2.0) * 1.2))
                : ClientProgression.yuji() ? Component.translatable("screen.valmetra.health.yuji",
                        String.format(Locale.ROOT, "%.1f", YujiRules.maxHealth(hearts) / 2.0), ClientProgression.state.fingers())
                : ClientProgression.sukuna() ? Component.translatable("screen.valmetra.health.sukuna",
                        ClientProgression.state.levels(), String.format(Locale.ROOT, "%.1f", hearts * 1.125 * 1.2))
                : Component.translatable("screen.valmetra.health", ClientProgression.state.levels(),
                String.format(Locale.ROOT, "%.1f", hearts * 1.1));
        // Width is reserved for the controls button on this row, using the same min(110, w / 3)
        // width as init.
        g.text(font, MonochromeUi.fit(font, healthText.getString(), w - 32 - Math.min(110, w / 3)),
                x + 12, y + 30, MonochromeUi.color(0xFFAFAFAF), false);
        // The first fill is the header separator, and the next one is the vertical divider between
        // the list and the detail pane.
        g.fill(x + 10, y + 45, x + w - 10, y + 46, MonochromeUi.color(0x32FFFFFF));
        g.fill(detailX - 7, y + 54, detailX - 6, y + h - 15, MonochromeUi.color(0x32FFFFFF));
        // The upgrade view draws its own detail content but keeps the same footer, then returns
        // early.
        if (upgrade != null) {
            drawUpgrade(g);
            // Ceiling division for the page count: 23 entries and 12 rows give (23 + 11) / 12 = 2.
            g.centeredText(font, (page + 1) + " / " + ((entries() + rows - 1) / rows),
                    x + 10 + listWidth / 2, y + h - 29, MonochromeUi.color(0xFFAFAFAF));
            g.centeredText(font, Component.translatable("screen.valmetra.close_hint"),
                    detailX + detailWidth / 2, y + h - 11, MonochromeUi.color(0xFF898989));
            super.extractRenderState(g, mx, my, partial);
            return;
        }
        PixelIcons.draw(g, PixelIcons.icon(selected), detailX, y + 51, 27);
        // The title wraps beside the 27 px icon at 11 px per line. titleEnd tracks how far it went
        // down.
        int titleEnd = y + 55;
        for (FormattedCharSequence line : font.split(techniqueTitle(selected), detailWidth - 34)) {
            g.text(font, line, detailX + 32, titleEnd, MonochromeUi.color(0xFFF6F6F6), false);
            titleEnd += 11;
        }
        // The description starts at y + 84 at the earliest, or 7 px below a title that wrapped
        // further down.
        drawTechniqueDescription(g, Math.max(y + 77, titleEnd) + 7);
        g.centeredText(font, (page + 1) + " / " + ((entries() + rows - 1) / rows),
                x + 10 + listWidth / 2, y + h - 29, MonochromeUi.color(0xFFAFAFAF));
        g.centeredText(font, Component.translatable("screen.valmetra.close_hint"),
                detailX + detailWidth / 2, y + h - 11, MonochromeUi.color(0xFF898989));
        super.extractRenderState(g, mx, my, partial);
    }

    /**
     * One line that has already been wrapped, with its color, so drawDetails can scroll line by
     * line.
     */
    private record DetailLine(FormattedCharSequence text, int color) {
    }

    private void addLines(List<DetailLine> lines, Component text, int color) {
        // Wraps 16 px narrower than the pane to leave room for the scroll bar on the right.
        for (FormattedCharSequence line : font.split(text, detailWidth - 16)) {
            lines.add(new DetailLine(line, color));
        }
    }

    private void drawDetails(GuiGraphicsExtractor g, int top, List<DetailLine> lines) {
        // The larger bottom margin (83 instead of 51) clears the extra button at y + h - 74 when
        // the Six Eyes button or Yuta's ring button is present.
        int bottom = y + h - (!eyeSettings && !ClientProgression.yuta() ? 51 : 83);
        // Lines are 12 px apart, and 13 px stay free for the scroll hint. With top = y + 84 and h
        // = 440, (389 - 84 - 13) / 12 = 24 lines are visible. At least one line is always shown.
        int visible = Math.max(1, (bottom - top - 13) / 12);
        maxDetailScroll = Math.max(0, lines.size() - visible);
        // Re-clamps the offset, because switching to shorter content can leave it past the new
        // end.
        detailScroll = Math.clamp(detailScroll, 0, maxDetailScroll);
        for (int i = 0; i < visible && i + detailScroll < lines.size(); i++) {
            DetailLine line = lines.get(i + detailScroll);
            g.text(font, line.text(), detailX + 4, top + i * 12, MonochromeUi.color(line.color()), false);
        }
        MonochromeUi.scrollBar(g, x + w - 15, top, Math.max(8, bottom - top - 12),
                detailScroll, maxDetailScroll, visible);
        // The hint only appears when the content is taller than the visible window.
        if (maxDetailScroll > 0) {
            g.text(font, MonochromeUi.fit(font, Component.translatable("screen.valmetra.scroll_hint").getString(),
                    detailWidth - 12), detailX + 4, bottom - 9, MonochromeUi.color(0xFFAFAFAF), false);
        }
    }

    private void drawTechniqueDescription(GuiGraphicsExtractor g, int top) {
        ArrayList<DetailLine> lines = new ArrayList<>();
        // Shorthand so each block below can add wrapped lines in a chosen color.
        BiConsumer<Component, Integer> add = (text, color) -> addLines(lines, text, color);
        if (ClientProgression.has(selected) && selected.upgradeable(ClientProgression.character())) {
            int tier = ProgressionRules.techniqueTier(ClientProgression.state.techniqueRanks(), ClientProgression.state.extraTechniqueRanks(), selected);
            // Rika shows her tier out of 3, two values that grow by 10 and 5 per tier, and her
            // health as 36 times the tier multiplier. At tier 2 the preview shows 30 and 15 for
            // tier 3, with a cost of 10.
            if (selected == Technique.RIKA) {
                add.accept(Component.translatable("screen.valmetra.rika.level", tier, 3,
                        tier * 10, tier * 5, String.format(Locale.ROOT, "%.1f", 36.0 * ProgressionRules.rikaHealthMultiplier(tier))), 0xFFF6F6F6);
                if (tier < 3) {
                    add.accept(Component.translatable("screen.valmetra.rika.next", (tier + 1) * 10, (tier + 1) * 5,
                            10), 0xFFF6F6F6);
                }
            } else if (Shikigami.forTechnique(selected) != null) {
                // Shikigami techniques have four tiers. The recall time is shown in seconds as
                // ticks / 20. The next-tier line shows the cost from techniqueUpgradeCost instead
                // of a fixed value.
                add.accept(Component.translatable("screen.valmetra.shikigami.level", tier, 4,
                        ProgressionRules.shikigamiHealthBonus(tier, selected), ProgressionRules.shikigamiDamageBonus(tier),
                        ProgressionRules.shikigamiRecallBonus(tier), String.format(Locale.ROOT, "%.1f", ProgressionRules.shikigamiRecallTicks(tier) / 20f)), 0xFFF6F6F6);
                if (tier < 4) {
                    add.accept(Component.translatable("screen.valmetra.shikigami.next", ProgressionRules.shikigamiHealthBonus(tier + 1, selected),
                            ProgressionRules.shikigamiDamageBonus(tier + 1), ProgressionRules.shikigamiRecallBonus(tier + 1),
                            ProgressionRules.techniqueUpgradeCost(tier, selected)), 0xFFF6F6F6);
                }
            } else if (selected == Technique.FLOWING_RED_SCALE) {
                // The melee bonus is a fraction shown as a rounded percentage, so 0.15 shows 15.
                add.accept(Component.translatable("screen.valmetra.red_scale.level", tier, 3,
                        Math.round(ProgressionRules.redScaleMeleeBonus(tier) * 100f)), 0xFFF6F6F6);
                if (tier < 3) {
                    add.accept(Component.translatable("screen.valmetra.red_scale.next",
                            Math.round(ProgressionRules.redScaleMeleeBonus(tier + 1) * 100f),
                            10), 0xFFF6F6F6);
                }
            } else {
                // Generic upgradeable techniques show a bonus for the current tier and the next
                // one as rounded percentages, and the next-tier line uses the fixed price 10.
                add.accept(Component.translatable("screen.valmetra.technique.level", tier,
                        3,
                        Math.round(ProgressionRules.techniqueBonus(tier, selected, ClientProgression.character()) * 100f)), 0xFFF6F6F6);
                if (tier < 3) {
                    add.accept(Component.translatable("screen.valmetra.technique.next",
                            Math.round(ProgressionRules.techniqueBonus(tier + 1, selected, ClientProgression.character()) * 100f),
                            10), 0xFFF6F6F6);
                }
            }
            // Both Blue variants also show their extra duration in seconds, as ticks / 20 with one
            // decimal.
            if (selected == Technique.BLUE || selected == Technique.AMPLIFIED_BLUE) {
                add.accept(Component.translatable("screen.valmetra.technique.blue_time",
                        String.format(Locale.ROOT, "%.1f", ProgressionRules.blueExtraTicks(tier) / 20f)),
                        0xFFAFAFAF);
            }
            // A blank line separates the tier block from the description.
            add.accept(Component.empty(), 0xFFDEDEDE);
        }

        if (selected == Technique.BLUE && ClientProgression.has(selected)) {
            add.accept(Component.translatable("screen.valmetra.technique.blue_no_damage"), 0xFFDEDEDE);
        }
        // Picks the description key. Choso's Blood Beam, Dabura's Quick Step and Jogo's
        // reinforcement each have their own text. Combat Block uses ".yuta_description" for eight
        // characters. Yuji uses ".yuji_description" for Body Reinforcement, Black Flash and any
        // technique with a vessel threshold. Everything else uses ".description".
        add.accept(Component.translatable(ClientProgression.choso() && selected == Technique.BLOOD_BEAM
                ? "technique.valmetra.blood_beam.choso_description"
                : ClientProgression.dabura() && selected == Technique.QUICK_STEP
                ? "technique.valmetra.light_step.description"
                : ClientProgression.jogo() && selected == Technique.MAHITO_REINFORCEMENT
                ? selected.key() + ".jogo_description"
                : (ClientProgression.choso() || ClientProgression.dabura() || ClientProgression.uraume() || ClientProgression.geto()
                ? selected == Technique.COMBAT_BLOCK : ClientProgression.yuta() || ClientProgression.megumi()
                || ClientProgression.mahito() || ClientProgression.jogo()) && selected == Technique.COMBAT_BLOCK ? selected.key() + ".yuta_description"
                : ClientProgression.yuji() && (selected == Technique.BODY_REINFORCEMENT || selected == Technique.BLACK_FLASH || YujiRules.threshold(selected) > 0)
                ? selected.key() + ".yuji_description" : selected.key() + ".description"),
                0xFFDEDEDE);
        // Adds the cast-lock note only to cast techniques. Mode toggles, shikigami and the listed
        // passive or always-on techniques are excluded.
        if (!selected.modeToggle() && Shikigami.forTechnique(selected) == null
                && selected != Technique.SHADOW_STORAGE && selected != Technique.AUTO_RCT
                && selected != Technique.COMBAT_BLOCK
                && selected != Technique.DIVERGENT_FIST
                && selected != Technique.HEAVENLY_RESTRICTION && selected != Technique.PHYSICAL_REGENERATION) {
            add.accept(Component.translatable("guide.valmetra.cast_lock"), 0xFFAFAFAF);
        }
        add.accept(Component.empty(), 0xFFDEDEDE);
        // Owned techniques only say they are permanent. Otherwise the pane shows the vessel
        // threshold or the price; a cost of 0 shows neither.
        if (ClientProgression.has(selected)) {
            add.accept(Component.translatable("screen.valmetra.permanent"), 0xFFF6F6F6);
        } else {
            if (ClientProgression.yuji() && YujiRules.threshold(selected) > 0) {
                add.accept(Component.translatable("screen.valmetra.vessel_condition", YujiRules.threshold(selected)), 0xFFF6F6F6);
            } else if (selected.cost > 0) {
                add.accept(Component.translatable("screen.valmetra.price", selected.cost), 0xFFF6F6F6);
            }
            // Each prerequisite is marked "+" and brighter when owned, or "–" and dimmer when
            // missing.
            for (Technique req : ProgressionRules.prerequisites(selected)) {
                add.accept(Component.literal(ClientProgression.has(req) ? "+ " : "– ").append(Component.translatable(req.key())),
                        ClientProgression.has(req) ? 0xFFF6F6F6 : 0xFFAFAFAF);
            }
        }

        drawDetails(g, top, lines);
    }

    private void drawUpgrade(GuiGraphicsExtractor g) {
        int tier = upgrade.tier();
        // Lines are built like the technique view: level, current stats, then either the next tier
        // with the fixed price of 10 or the maximum note. Toji gets his own description key.
        drawUpgradeIcon(g, upgrade, detailX + 2, y + 53, 23);
        int titleEnd = y + 55;
        for (FormattedCharSequence line : font.split(Component.translatable(upgrade.key()), detailWidth - 34)) {
            g.text(font, line, detailX + 32, titleEnd, MonochromeUi.color(0xFFF6F6F6), false);
            titleEnd += 11;
        }
        ArrayList<DetailLine> lines = new ArrayList<>();
        addLines(lines, Component.translatable("screen.valmetra.upgrade.level", tier, upgrade.max()), 0xFFAFAFAF);
        addLines(lines, Component.translatable("screen.valmetra.upgrade.now", tierText(upgrade, tier)), 0xFFF6F6F6);
        if (tier < upgrade.max()) {
            addLines(lines, Component.translatable("screen.valmetra.upgrade.next", tierText(upgrade, tier + 1)), 0xFFF6F6F6);
            addLines(lines, Component.translatable("screen.valmetra.price", 10), 0xFFF6F6F6);
        } else {
            addLines(lines, Component.translatable("screen.valmetra.upgrade.max"), 0xFFF6F6F6);
        }
        addLines(lines, Component.empty(), 0xFFDEDEDE);
        addLines(lines, Component.translatable(upgrade.key() + (ClientProgression.toji() ? ".toji_description" : ".description")), 0xFFDEDEDE);
        drawDetails(g, Math.max(y + 77, titleEnd) + 7, lines);
    }

    /**
     * Armor combines the tier's name key with point and toughness values. Dabura, Yuji and Toji
     * take armor points from YujiRules, and the rest from GojoPassives with the Sukuna flag.
     */
    private static Component tierText(Upgrade u, int tier) {
        if (u == Upgrade.ARMOR) {
            return Component.translatable("upgrade.valmetra.armor." + tier).append(Component.translatable(
                    "screen.valmetra.upgrade.armor_stats",
                    ClientProgression.dabura() || ClientProgression.yuji() || ClientProgression.toji() ? YujiRules.armorPoints(tier)
                    : GojoPassives.armorPoints(tier, ClientProgression.sukuna()),
                    ProgressionRules.armorToughness(tier)));
        }
        // Strength shows two rounded percentages. For Toji the second is the fist multiplier minus
        // 1, so a multiplier of 1.25 shows 25.
        return Component.translatable("screen.valmetra.upgrade.strength_stats",
                Math.round((ClientProgression.toji() ? TojiRules.strengthBonus(tier) : ProgressionRules.strengthBonus(tier)) * 100.0),
                Math.round((ClientProgression.toji() ? TojiRules.fistMultiplier(tier) - 1.0 : ProgressionRules.combatBonus(tier)) * 100.0));
    }

    private void drawUpgradeIcon(GuiGraphicsExtractor g, Upgrade u, int ix, int iy, int size) {
        // Toji uses a single icon index for both upgrades, and everyone else gets a separate icon
        // for armor and for strength.
        PixelIcons.draw(g, ClientProgression.toji() ? 50 : u == Upgrade.ARMOR ? 19 : 29, ix, iy, size);
    }

    /** Menu item: icon, name and one pip per upgrade tier. */
    private final class MenuButton extends MonochromeUi.UiButton {
        /**
         * Null on buttons that are not technique entries. Together with upgradeEntry it decides
         * whether the button is drawn as a list entry.
         */
        private final Technique technique;
        private final Upgrade upgradeEntry;

        /**
         * Used for technique entries and plain buttons that have no upgrade attached.
         */
        MenuButton(int bx, int by, int bw, int bh, Component message, Button.OnPress press, Technique t) {
            this(bx, by, bw, bh, message, press, t, null);
        }

        MenuButton(int bx, int by, int bw, int bh, Component message, Button.OnPress press, Technique t, Upgrade u) {
            super(bx, by, bw, bh, message, press);
            technique = t;
            upgradeEntry = u;
            // A tooltip is added when the label is wider than the button minus 55 px, the room
            // taken by the icon and the pips.
            setTooltip(font.width(message) > bw - 55 ? Tooltip.create(message) : null);
        }

        @Override
        public void setMessage(Component label) {
            super.setMessage(label);
            setTooltip(font.width(label) > getWidth() - 12 ? Tooltip.create(label) : null);
        }

        @Override
        protected void drawContents(GuiGraphicsExtractor g, int mx, int my, float a) {
            boolean entry = technique != null || upgradeEntry != null;
            // A technique is highlighted only when no upgrade is selected; an upgrade entry only
            // when it is the current upgrade.
            boolean chosen = technique != null
                    ? upgrade == null && selected == technique
                    : upgradeEntry != null && upgrade == upgradeEntry;
            // The primary style goes only to the purchase button, never to list entries or other
            // plain buttons.
            boolean primary = !entry && this == purchase;
            MonochromeUi.button(g, this, chosen, primary);
            String full = getMessage().getString();
            // Reserves room on the right for the pips. An owned upgradeable technique takes 55 px
            // plus 5 per tier above 3, so a tier cap of 4 takes 60. An upgrade takes 43 px plus 5
            // per tier above 4, so Toji's strength cap of 7 takes 58. Plain buttons keep 10 px.
            int available = getWidth()
                    - (technique != null && technique.upgradeable(ClientProgression.character()) && ClientProgression.has(technique) ? 55 + 5 * (ProgressionRules.maxTechniqueTier(technique) - 3) : entry ? 43 + (upgradeEntry == null ? 0 : 5 * Math.max(0, upgradeEntry.max() - 4)) : 10);
            // Labels that are too long are cut to fit with a trailing ellipsis.
            String label = font.width(full) > available
                    ? font.plainSubstrByWidth(full, available - font.width("…")) + "…" : full;
            // List entries are left-aligned after the 22 px icon, and other buttons center their
            // label.
            int tx = entry ? getX() + 29 : getX() + (getWidth() - font.width(label)) / 2;
            if (technique != null) {
                PixelIcons.draw(g, PixelIcons.icon(technique), getX() + 4, getY() + 1, 22, 0xFFFFFFFF);
            } else if (upgradeEntry != null) {
                drawUpgradeIcon(g, upgradeEntry, getX() + 4, getY() + 1, 22);
            }
            g.text(font, label, tx, getY() + (getHeight() - 8) / 2,
                    MonochromeUi.color(MonochromeUi.buttonText(this, chosen, primary)), false);
            // A small square near the right edge marks owned techniques. Its color is inverted on
            // the highlighted entry.
            if (technique != null && ClientProgression.has(technique)) {
                g.fill(getX() + getWidth() - 9, getY() + 10,
                        getX() + getWidth() - 5, getY() + 14,
                        MonochromeUi.color(chosen ? 0xFF151515 : 0xFFF6F6F6));
            }
            if (technique != null && technique.upgradeable(ClientProgression.character()) && ClientProgression.has(technique)) {
                int tier = ProgressionRules.techniqueTier(
                        ClientProgression.state.techniqueRanks(), ClientProgression.state.extraTechniqueRanks(), technique);
                int max = ProgressionRules.maxTechniqueTier(technique);
                for (int k = 0; k < max; k++) {
                    // Pips are 3 px wide and 5 px apart, and the row shifts left by 5 px for each
                    // tier above 3. For a cap of 3 they start at width - 26, - 21 and - 16,
                    // leaving the owned marker clear. Filled pips count the current tier.
                    int px = getX() + getWidth() - 26 - (max - 3) * 5 + k * 5;
                    g.fill(px, getY() + 10, px + 3, getY() + 14,
                            MonochromeUi.color(k < tier ? (chosen ? 0xFF151515 : 0xFFF6F6F6)
                                    : (chosen ? 0xFFAAAAAA : 0xFF595959)));
                }
            }
            if (upgradeEntry != null) {
                int tier = upgradeEntry.tier();
                for (int k = 0; k < upgradeEntry.max(); k++) {
                    // Upgrade pips are right-aligned so the last one ends at width - 5. For a cap
                    // of 4 they start at width - 23, - 18, - 13 and - 8.
                    int px = getX() + getWidth() - 8 - (upgradeEntry.max() - 1 - k) * 5;
                    g.fill(px, getY() + 10, px + 3, getY() + 14,
                            MonochromeUi.color(k < tier ? (chosen ? 0xFF151515 : 0xFFF6F6F6)
                                    : (chosen ? 0xFFAAAAAA : 0xFF595959)));
                }
            }
        }
    }
}
