/*
 * Builds the guide's fixed list of pages and turns each page into localized title and body text
 * for the character being viewed. A static initializer fixes the page order once. entriesFor
 * filters that list per character. Entry.body picks a translation key from the character and page
 * id, fills in the current key binding from control, and appends learning and cast-lock notes. Key
 * names are read at call time, so a rebound key shows up the next time text is built. control
 * calls Minecraft.getInstance(), so body text can only be built on the client.
 */
package com.valmetra.client.guide;

import com.valmetra.ability.YujiRules;
import com.valmetra.client.ClientProgression;
import com.valmetra.client.ClientQuickStep;
import com.valmetra.client.ClientSpatialMovement;
import com.valmetra.client.ClientYuta;
import com.valmetra.client.ModKeyBindings;
import com.valmetra.guide.SorcererCharacter;
import com.valmetra.megumi.Shikigami;
import com.valmetra.progression.Technique;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class GuideContent {
    /**
     * One guide page. id is used to build translation keys. technique is null for general topics
     * and set on exactly one page per Technique; when it is set, the title, control argument and
     * learn notes come from it.
     */
    public record Entry(String id, int icon, Technique technique) {
        /**
         * The no-argument overloads use the client's current character, so the same entry can read
         * differently after a character change.
         */
        public Component title() { return title(ClientProgression.character()); }
        public Component title(SorcererCharacter viewed) {
            // Technique pages take their title key from the technique, which may vary with the
            // viewer. Other pages use guide.valmetra.<id>.title, for example "spirits" gives
            // guide.valmetra.spirits.title.
            return Component.translatable(technique != null ? technique.titleKey(viewed) : "guide.valmetra." + id + ".title");
        }
        public Component body() { return body(ClientProgression.character()); }
        public Component body(SorcererCharacter viewed) {
            boolean toji = viewed == SorcererCharacter.TOJI;
            boolean yuji = viewed == SorcererCharacter.YUJI;
            // A technique with a positive YujiRules threshold, when Yuji views its page, shows the
            // vessel condition below in place of a learn note.
            boolean vessel = yuji && technique != null && YujiRules.threshold(technique) > 0;
            // Yuji reads vessel techniques, Body Reinforcement and Black Flash
            // from the technique's Yuji-specific description.
            boolean special = yuji && (vessel || technique == Technique.BODY_REINFORCEMENT
                    || technique == Technique.BLACK_FLASH);
            // Choso, Dabura and Uraume return early for their listed ids, so those pages get no
            // learn or cast-lock notes appended. For example, Choso on blood_beam gets
            // guide.valmetra.blood_beam.choso_body with the domain key as its argument.
            if (viewed == SorcererCharacter.CHOSO && Set.of("start", "body", "combat", "progression",
                    "energy", "combat_block", "blood_beam").contains(id)) {
                return Component.translatable("guide.valmetra." + id + ".choso_body",
                        control(technique, viewed));
            }
            if (viewed == SorcererCharacter.DABURA && Set.of("start", "body", "combat", "progression",
                    "energy", "combat_block", "quick_step", "flight").contains(id)) {
                return Component.translatable("guide.valmetra." + id + ".dabura_body",
                        control(technique, viewed));
            }
            if (viewed == SorcererCharacter.URAUME && Set.of("start", "body", "combat", "progression",
                    "energy", "combat_block").contains(id)) {
                return Component.translatable("guide.valmetra." + id + ".uraume_body",
                        control(technique, viewed));
            }
            MutableComponent body = Component.translatable(
                    // Character-specific texts take priority over the generic body.
                    viewed == SorcererCharacter.JOGO
                            && technique == Technique.MAHITO_REINFORCEMENT
                            ? technique.key() + ".jogo_description"
                            : viewed == SorcererCharacter.GETO
                            && (id.equals("start") || id.equals("body") || id.equals("combat")
                            || id.equals("progression") || id.equals("energy")
                            || id.equals("combat_block"))
                            ? "guide.valmetra." + id + ".geto_body"
                            : viewed == SorcererCharacter.JOGO
                            && (id.equals("start") || id.equals("body") || id.equals("combat")
                            || id.equals("progression") || id.equals("energy")
                            || id.equals("combat_block"))
                            ? "guide.valmetra." + id + ".jogo_body"
                            : viewed == SorcererCharacter.TODO
                            && (id.equals("start") || id.equals("body") || id.equals("combat")
                            || id.equals("progression") || id.equals("energy")
                            || id.equals("combat_block"))
                            ? "guide.valmetra." + id + ".todo_body"
                            : viewed == SorcererCharacter.MAHITO
                            && (id.equals("start") || id.equals("body") || id.equals("combat")
                            || id.equals("progression") || id.equals("energy")
                            || id.equals("combat_block"))
                            ? "guide.valmetra." + id + ".mahito_body"
                            : viewed == SorcererCharacter.MEGUMI
                            && (id.equals("start") || id.equals("body") || id.equals("combat")
                            || id.equals("progression") || id.equals("energy")
                            || id.equals("combat_block"))
                            ? "guide.valmetra." + id + ".megumi_body"
                            : viewed == SorcererCharacter.YUTA
                            && (id.equals("start") || id.equals("body") || id.equals("combat")
                            || id.equals("progression") || id.equals("energy")
                            || id.equals("combat_block"))
                            ? "guide.valmetra." + id + ".yuta_body"
                            : special ? technique.key() + ".yuji_description"
                            : "guide.valmetra." + id
                                    + (toji && (id.equals("start") || id.equals("body")
                                    || id.equals("combat") || id.equals("progression"))
                                    ? ".toji_body" : ".body"),
                    id.equals("mahoraga")
                            ? ModKeyBindings.MAHORAGA_KEY.getTranslatedKeyMessage()
                            : control(technique, viewed));
            // The vessel condition takes the place of the learn note and receives the threshold as
            // its argument.
            if (vessel) {
                body.append("\n\n").append(Component.translatable("screen.valmetra.vessel_condition",
                        YujiRules.threshold(technique)));
            } else if (technique != null) {
                // The note is chosen by the sign of cost. Positive gives the price key, zero gives
                // the free key, and negative picks a technique-specific key with the fusion key as
                // fallback. cost is passed in every case, so cost 3 yields learn_price with 3.
                body.append("\n\n").append(Component.translatable(
                        technique.cost > 0 ? "guide.valmetra.learn_price"
                                : technique.cost == 0 ? "guide.valmetra.learn_free"
                                : technique == Technique.RCT ? "guide.valmetra.learn_rct"
                                : technique == Technique.DOMAIN_AMPLIFICATION
                                ? "guide.valmetra.learn_simple_domain"
                                : technique == Technique.WORLD_SLASH
                                ? "guide.valmetra.learn_world_slash"
                                : "guide.valmetra.learn_fusion",
                        technique.cost));
            }
            // This check is independent of the if/else above, so vessel pages can also get the
            // cast-lock note. Mode toggles, techniques that map to a Shikigami, and the listed
            // techniques are excluded.
            if (technique != null && !technique.modeToggle()
                    && Shikigami.forTechnique(technique) == null
                    && technique != Technique.SHADOW_STORAGE
                    && technique != Technique.PURE_LOVE
                    && technique != Technique.RIKA
                    && technique != Technique.AUTO_RCT
                    && technique != Technique.COMBAT_BLOCK
                    && technique != Technique.DOMAIN_AMPLIFICATION
                    && technique != Technique.DIVERGENT_FIST
                    && technique != Technique.HEAVENLY_RESTRICTION
                    && technique != Technique.PHYSICAL_REGENERATION) {
                body.append("\n\n").append(Component.translatable("guide.valmetra.cast_lock"));
            }
            return body;
        }
    }

    /**
     * Unmodifiable and shared by every caller. entriesFor keeps its order.
     */
    public static final List<Entry> ENTRIES;

    static {
        // Insertion order is display order: general topics first, then one page per Technique in
        // enum declaration order, then spirits, items and other topics.
        List<Entry> entries = new ArrayList<>();
        entries.add(new Entry("start", 16, null));
        entries.add(new Entry("authors", PixelIcons.AUTHOR_ICON, null));
        entries.add(new Entry("yuji", 35, null));
        entries.add(new Entry("vessel", HandbookIcons.VESSEL, null));
        entries.add(new Entry("progression", 19, null));
        entries.add(new Entry("energy", 0, null));
        entries.add(new Entry("body", 29, null));
        entries.add(new Entry("combat", 31, null));
        for (Technique technique : Technique.values()) {
            // Locale.ROOT keeps the lowercase id the same under any default locale, for example a
            // Turkish one. That keeps it matching the literal ids checked in body, such as
            // "blood_beam", "quick_step" and "flight".
            entries.add(new Entry(technique.name().toLowerCase(Locale.ROOT),
                    PixelIcons.icon(technique), technique));
        }
        entries.add(new Entry("true_form", 20, null));
        entries.add(new Entry("spirits", HandbookIcons.SPIRITS, null));
        entries.add(new Entry("spirit_tier3", HandbookIcons.TIER3, null));
        entries.add(new Entry("spirit_tier2", HandbookIcons.TIER2, null));
        entries.add(new Entry("cursed_fly", HandbookIcons.TIER3, null));
        entries.add(new Entry("flying_cursed_serpent", 93, null));
        entries.add(new Entry("cursed_elephant", HandbookIcons.ELEPHANT, null));
        entries.add(new Entry("rainbow_dragon", HandbookIcons.DRAGON, null));
        entries.add(new Entry("spirit_tier1", HandbookIcons.TIER1, null));
        entries.add(new Entry("cursed_houses", HandbookIcons.HOUSES, null));
        entries.add(new Entry("cursed_tombs", 56, null));
        entries.add(new Entry("blindfold", HandbookIcons.BLINDFOLD, null));
        entries.add(new Entry("equipment", HandbookIcons.EQUIPMENT, null));
        entries.add(new Entry("mahoraga", HandbookIcons.MAHORAGA, null));
        entries.add(new Entry("inverted_spear", HandbookIcons.SPEAR, null));
        entries.add(new Entry("split_soul_katana", 58, null));
        entries.add(new Entry("prison_realm", 56, null));
        entries.add(new Entry("inventory_spirit", 57, null));
        entries.add(new Entry("yuta_katana", 61, null));
        entries.add(new Entry("megumi_sword", 75, null));
        entries.add(new Entry("megumi_ring_sword", 76, null));
        entries.add(new Entry("domain_clashes", 65, null));
        entries.add(new Entry("graphics", HandbookIcons.GRAPHICS, null));
        entries.add(new Entry("commands", PixelIcons.COMMANDS_ICON, null));
        // List.copyOf freezes the list, so later callers cannot reorder or add pages.
        ENTRIES = List.copyOf(entries);
    }

    /** The guide entries visible to the given character: techniques it can
     * use, the Yuji and vessel entries only for Yuji, the true-form entry
     * only for Sukuna and the blindfold entry only for Gojo. No viewed
     * character = the full catalogue. */
    public static List<Entry> entriesFor(SorcererCharacter viewed) {
        // With no character the shared list itself is returned, not a filtered copy.
        if (viewed == null) return ENTRIES;
        // Technique pages defer to availableFor; true_form shows only for Sukuna; yuji and vessel
        // show only for Yuji. Every other page is shown unless Toji views energy or mahoraga, and
        // blindfold additionally needs Gojo. For example, Toji sees "start" but not "energy".
        return ENTRIES.stream().filter(e -> e.technique() != null
                ? e.technique().availableFor(viewed)
                : e.id().equals("true_form") ? viewed == SorcererCharacter.SUKUNA
                : !e.id().equals("yuji") && !e.id().equals("vessel")
                ? !(viewed == SorcererCharacter.TOJI && (e.id().equals("energy") || e.id().equals("mahoraga")))
                && (!e.id().equals("blindfold") || viewed == SorcererCharacter.GOJO)
                : viewed == SorcererCharacter.YUJI).toList();
    }

    /** The current key-binding translation for a technique prompt. */
    private static Component control(Technique t, SorcererCharacter viewed) {
        // General pages pass an empty component, so their body text gets a blank argument.
        if (t == null) return Component.empty();
        Minecraft mc = Minecraft.getInstance();
        // The sneak key name is the prefix of every "Sneak + key" combination below. copy() turns
        // it into a MutableComponent, which append needs.
        Component sneak = mc.options.keyShift.getTranslatedKeyMessage();
        // Each technique maps to the key or key combination that triggers it. Techniques not named
        // here fall through to the combat key at default.
        return switch (t) {
            case QUICK_STEP -> ClientQuickStep.KEY.getTranslatedKeyMessage();
            case HEAVENLY_DASH -> ModKeyBindings.BLUE_KEY.getTranslatedKeyMessage();
            case MAXIMUM_FROST_CALM -> sneak.copy().append(" + ")
                    .append(ModKeyBindings.RED_KEY.getTranslatedKeyMessage());
            case FROST_CALM, LIGHT -> ModKeyBindings.RED_KEY.getTranslatedKeyMessage();
            case SUPERNOVA -> ModKeyBindings.PURPLE_KEY.getTranslatedKeyMessage();
            case PIERCING_BLOOD -> ModKeyBindings.RED_KEY.getTranslatedKeyMessage();
            case FLOWING_RED_SCALE -> ModKeyBindings.INFINITY_KEY.getTranslatedKeyMessage();
            case SLICING_EXORCISM, SOLID_LIGHT, ICEFALL, EMBER_INSECTS
                    -> ModKeyBindings.BLUE_KEY.getTranslatedKeyMessage();
            case DISASTER_FLAMES -> ModKeyBindings.RED_KEY.getTranslatedKeyMessage();
            case AMPLIFIED_LIGHT_BARRAGE -> sneak.copy().append(" + ")
                    .append(ModKeyBindings.INFINITY_KEY.getTranslatedKeyMessage());
            case LIGHT_BARRAGE -> ModKeyBindings.INFINITY_KEY.getTranslatedKeyMessage();
            case DARKNESS, MAXIMUM_METEOR -> ModKeyBindings.PURPLE_KEY.getTranslatedKeyMessage();
            case COFFIN_IRON_MOUNTAIN, CHIMERA_SHADOW_GARDEN
                    -> ModKeyBindings.DOMAIN_KEY.getTranslatedKeyMessage();
            case ICE_REINFORCEMENT -> ModKeyBindings.SIX_EYES_KEY.getTranslatedKeyMessage();
            case BOOGIE_WOOGIE -> ModKeyBindings.BOOGIE_KEY.getTranslatedKeyMessage();
            case TODO_REINFORCEMENT -> ModKeyBindings.SIX_EYES_KEY.getTranslatedKeyMessage();
            case YUTA_DASH -> ModKeyBindings.BLUE_KEY.getTranslatedKeyMessage();
            case RIKA -> ModKeyBindings.MAHORAGA_KEY.getTranslatedKeyMessage();
            // Both keys are shown, separated by " / ".
            case CURSED_SPIRIT_MANIPULATION, TRANSFIGURED_HUMANS
                    -> ModKeyBindings.BLUE_KEY.getTranslatedKeyMessage().copy()
                            .append(" / ").append(ModKeyBindings.RED_KEY.getTranslatedKeyMessage());
            case IDLE_TRANSFIGURATION -> ModKeyBindings.INFINITY_KEY.getTranslatedKeyMessage();
            case SOUL_DIVISION -> ModKeyBindings.PURPLE_KEY.getTranslatedKeyMessage();
            // These cases show translated text instead of a key name, for a scroll control or a
            // passive effect.
            case SOUL_SHAPING -> Component.translatable("controls.valmetra.soul_scroll");
            case SOUL_PROTECTION -> Component.translatable("guide.valmetra.passive");
            case SELF_EMBODIMENT -> ModKeyBindings.DOMAIN_KEY.getTranslatedKeyMessage();
            case MAHITO_REINFORCEMENT -> ModKeyBindings.SIX_EYES_KEY.getTranslatedKeyMessage();
            case COPY -> ClientYuta.CAST.getTranslatedKeyMessage();
            case SHADOW_STORAGE -> ModKeyBindings.BLUE_KEY.getTranslatedKeyMessage();
            case SHADOW_MAHORAGA, MAX_ELEPHANT, TIGER_FUNERAL, DIVINE_DOG_BLACK, DIVINE_DOG_WHITE,
                    TOAD, NUE, RABBIT_ESCAPE -> ModKeyBindings.RED_KEY.getTranslatedKeyMessage();
            case BLOOD_REINFORCEMENT, DABURA_REINFORCEMENT, GETO_REINFORCEMENT,
                    MEGUMI_REINFORCEMENT, YUTA_REINFORCEMENT ->
                    ModKeyBindings.SIX_EYES_KEY.getTranslatedKeyMessage();
            case SPEAR_DASH -> ModKeyBindings.DOMAIN_KEY.getTranslatedKeyMessage();
            // Passive techniques show the passive text, matching their exclusion from the
            // cast-lock note in body.
            case HEAVENLY_RESTRICTION, PHYSICAL_REGENERATION
                    -> Component.translatable("guide.valmetra.passive");
            case BLUE -> ModKeyBindings.BLUE_KEY.getTranslatedKeyMessage();
            case AMPLIFIED_BLUE -> sneak.copy().append(" + ")
                    .append(ModKeyBindings.BLUE_KEY.getTranslatedKeyMessage());
            case DISMANTLE -> ModKeyBindings.SLASH_KEY.getTranslatedKeyMessage();
            case AMPLIFIED_DISMANTLE -> sneak.copy().append(" + ")
                    .append(ModKeyBindings.SLASH_KEY.getTranslatedKeyMessage());
            // The key depends on the viewer: Yuji's page shows his own grid key, everyone else
            // sees the grid key.
            case SLASH_GRID -> (viewed == SorcererCharacter.YUJI
                    ? ModKeyBindings.YUJI_GRID_KEY : ModKeyBindings.GRID_KEY)
                    .getTranslatedKeyMessage();
            // Choso sees the domain key for Blood Beam and everyone else sees the grid key,
            // matching Choso's own blood_beam body in body.
            case BLOOD_BEAM -> (viewed == SorcererCharacter.CHOSO
                    ? ModKeyBindings.DOMAIN_KEY : ModKeyBindings.GRID_KEY)
                    .getTranslatedKeyMessage();
            case AMPLIFIED_SLASH_GRID -> sneak.copy().append(" + ")
                    .append(ModKeyBindings.GRID_KEY.getTranslatedKeyMessage());
            case FUGA -> ModKeyBindings.PURPLE_KEY.getTranslatedKeyMessage();
            case AMPLIFIED_FUGA -> sneak.copy().append(" + ")
                    .append(ModKeyBindings.PURPLE_KEY.getTranslatedKeyMessage());
            case WORLD_SLASH -> ModKeyBindings.WORLD_SLASH_KEY.getTranslatedKeyMessage();
            case SLASH_STORM -> ModKeyBindings.SLASH_STORM_KEY.getTranslatedKeyMessage();
            case MALEVOLENT_SHRINE -> ModKeyBindings.DOMAIN_KEY.getTranslatedKeyMessage();
            case PURE_LOVE -> ModKeyBindings.RED_KEY.getTranslatedKeyMessage();
            case MUTUAL_LOVE -> ModKeyBindings.DOMAIN_KEY.getTranslatedKeyMessage();
            case HOMETOWN_DOMAIN -> ModKeyBindings.DOMAIN_KEY.getTranslatedKeyMessage();
            case RED -> ModKeyBindings.RED_KEY.getTranslatedKeyMessage();
            case AMPLIFIED_RED -> sneak.copy().append(" + ")
                    .append(ModKeyBindings.RED_KEY.getTranslatedKeyMessage());
            case PURPLE_200 -> ModKeyBindings.WORLD_SLASH_KEY.getTranslatedKeyMessage();
            case HEAVENLY_LEAP -> ModKeyBindings.RED_KEY.getTranslatedKeyMessage();
            case PURPLE -> ModKeyBindings.PURPLE_KEY.getTranslatedKeyMessage();
            case AMPLIFIED_PURPLE -> sneak.copy().append(" + ")
                    .append(ModKeyBindings.PURPLE_KEY.getTranslatedKeyMessage());
            case INFINITY -> ModKeyBindings.INFINITY_KEY.getTranslatedKeyMessage();
            case AMPLIFIED_INFINITY -> sneak.copy().append(" + ")
                    .append(ModKeyBindings.INFINITY_KEY.getTranslatedKeyMessage());
            case RCT -> ModKeyBindings.RCT_KEY.getTranslatedKeyMessage();
            case AUTO_RCT -> ModKeyBindings.AUTO_RCT_KEY.getTranslatedKeyMessage();
            case COMBAT_BLOCK -> mc.options.keyUse.getTranslatedKeyMessage();
            case SIX_EYES -> ModKeyBindings.SIX_EYES_KEY.getTranslatedKeyMessage();
            case DOMAIN_AMPLIFICATION -> sneak.copy().append(" + ")
                    .append(ModKeyBindings.SIX_EYES_KEY.getTranslatedKeyMessage());
            case BODY_REINFORCEMENT -> ModKeyBindings.SIX_EYES_KEY.getTranslatedKeyMessage();
            case BLUE_FISTS -> sneak.copy().append(" + ")
                    .append(ModKeyBindings.SIX_EYES_KEY.getTranslatedKeyMessage());
            // Flight is shown as the jump key followed by " ×2".
            case FLIGHT -> mc.options.keyJump.getTranslatedKeyMessage().copy().append(" ×2");
            case TELEPORT -> sneak.copy().append(" + ")
                    .append(ClientSpatialMovement.TELEPORT_KEY.getTranslatedKeyMessage());
            case DOMAIN -> ModKeyBindings.DOMAIN_KEY.getTranslatedKeyMessage();
            case SIMPLE_DOMAIN -> ModKeyBindings.SIMPLE_DOMAIN_KEY.getTranslatedKeyMessage();
            // The fallback covers every technique without its own case, so adding a technique
            // never breaks this switch but silently shows the combat key.
            default -> ModKeyBindings.COMBAT_KEY.getTranslatedKeyMessage();
        };
    }

    /**
     * The class holds only static data and helpers and is never instantiated.
     */
    private GuideContent() {}
}
