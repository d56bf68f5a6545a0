/*
 * Builds the per-character list of technique key binding rows and rebinds, resets and checks key
 * clashes for them. entries() branches on the character reported by ClientProgression, adds rows
 * through add (title taken from the technique) or named (title taken from a translation key), then
 * appends rows shared by most or all characters; the list is rebuilt on every call. Each Entry
 * works out at draw time, from whether shift is held and which forms are learned, which technique,
 * label, icon and key text to show. bind and reset change a KeyMapping, rebuild the key lookup and
 * save the options, and conflicts compares one row's key against every registered mapping.
 */
package com.valmetra.client;

import com.valmetra.client.guide.PixelIcons;
import com.valmetra.progression.Technique;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.KeyModifier;

/** Lists the technique key bindings for the current character. */
public final class TechniqueControls {
    /** One bindable control row with its normal and shift forms. */
    public record Entry(KeyMapping key, Component title, Technique normal, Technique shifted,
                        boolean hint) {
        /** Shift held on the Malevolent Shrine row shows Closed Shrine. */
        private boolean closedShrine() {
            // Unlike shown(), this ignores what is learned, so the label switches whenever shift
            // is down on that row; the shrine row has no shifted form, so shown() alone would
            // never switch it.
            return normal == Technique.MALEVOLENT_SHRINE
                    && Minecraft.getInstance().options.keyShift.isDown();
        }

        /** Shift held on the Solid Light row shows the amplified crosses. */
        private boolean amplifiedCrosses() {
            return normal == Technique.SOLID_LIGHT
                    && Minecraft.getInstance().options.keyShift.isDown();
        }

        /**
         * The shifted form is returned only when shift is held and that form is learned; otherwise
         * normal is returned, which is null for named rows without a gate. For example, on the
         * Blue row with Amplified Blue not learned, holding shift still shows Blue.
         */
        public Technique shown() {
            return shifted != null && Minecraft.getInstance().options.keyShift.isDown()
                    && ClientProgression.has(shifted) ? shifted : normal;
        }

        /** True for rows without a gate, or when either form has been learned. */
        public boolean learned() {
            // Because && binds tighter than ||, the last clause reads as (shifted != null &&
            // has(shifted)).
            return normal == null || ClientProgression.has(normal)
                    || shifted != null && ClientProgression.has(shifted);
        }

        public Component label() {
            // The special shift labels are checked before shown(), then the shown technique's
            // title for the current character, and the stored title only when shown() is null. A
            // named row with a gate, such as the summons row, therefore shows the gating
            // technique's title here rather than its own.
            if (amplifiedCrosses()) {
                return Component.translatable("controls.valmetra.amplified_crosses");
            }
            return closedShrine() ? Component.translatable("controls.valmetra.closed_shrine")
                    : shown() != null
                            ? Component.translatable(shown().titleKey(ClientProgression.character()))
                            : title;
        }

        /** Rows without a technique use the generic icon. */
        public int icon() {
            // The icon follows shown(), so it swaps along with the label when shift is held and
            // the shift form is learned.
            return shown() == null ? 29 : PixelIcons.icon(shown());
        }

        /** Prefixes the shift key when the shown form is a shift chord. */
        public Component binding() {
            Component value = key.getTranslatedKeyMessage();
            // The shift prefix is added for the two special rows, for a row whose learned shifted
            // form is being shown, and for the True Form row, matched by comparing resolved title
            // text. The shifted != null test keeps ungated named rows out, since there shown() and
            // shifted are both null. Example: on the Blue row with shift held and Amplified Blue
            // learned, this yields the shift key's name + " + " + the row's key.
            boolean crouch = amplifiedCrosses() || closedShrine()
                    || shown() == shifted && shifted != null
                    || title.getString().equals(
                            Component.translatable("controls.valmetra.true_form").getString());
            // copy() yields a MutableComponent, which append needs.
            return crouch ? Minecraft.getInstance().options.keyShift.getTranslatedKeyMessage()
                    .copy().append(" + ").append(value) : value;
        }
    }

    /**
     * The title is resolved once, when the row is built, from normal's key for the current
     * character, so normal must not be null; these rows always have the hint flag set.
     */
    private static void add(List<Entry> rows, KeyMapping key, Technique normal, Technique shift) {
        rows.add(new Entry(key, Component.translatable(normal.titleKey(ClientProgression.character())),
                normal, shift, true));
    }

    /**
     * The gate becomes the row's normal technique, so the row counts as learned only once the gate
     * is learned, or always when the gate is null.
     */
    private static void named(List<Entry> rows, KeyMapping key, String name, Technique gate,
                              boolean hint) {
        rows.add(new Entry(key, Component.translatable(name), gate, null, hint));
    }

    /** Rows for the current character, in display order. */
    public static List<Entry> entries() {
        ArrayList<Entry> a = new ArrayList<>();
        // While ModKeyBindings.BLUE_KEY is null the list is empty, so conflicts then finds no rows
        // for the current character.
        if (ModKeyBindings.BLUE_KEY == null) return a;
        // The branches are tried in order and the first matching character wins; the final else
        // covers every character not matched above.
        if (ClientProgression.sukuna() || ClientProgression.yuji()) {
            add(a, ModKeyBindings.SLASH_KEY, Technique.DISMANTLE, Technique.AMPLIFIED_DISMANTLE);
            if (ClientProgression.sukuna()) {
                add(a, ModKeyBindings.GRID_KEY, Technique.SLASH_GRID,
                        Technique.AMPLIFIED_SLASH_GRID);
                add(a, ModKeyBindings.PURPLE_KEY, Technique.FUGA, Technique.AMPLIFIED_FUGA);
                add(a, ModKeyBindings.SLASH_STORM_KEY, Technique.SLASH_STORM, null);
                add(a, ModKeyBindings.WORLD_SLASH_KEY, Technique.WORLD_SLASH, null);
                add(a, ModKeyBindings.DOMAIN_KEY, Technique.MALEVOLENT_SHRINE, null);
                // For this character SIMPLE_DOMAIN_KEY also gets the shared Simple Domain row
                // further down, so the same KeyMapping appears in two rows.
                named(a, ModKeyBindings.SIMPLE_DOMAIN_KEY, "controls.valmetra.true_form", null,
                        true);
            } else {
                // For Yuji, GRID_KEY carries Blood Beam and Slash Grid moves to YUJI_GRID_KEY.
                add(a, ModKeyBindings.GRID_KEY, Technique.BLOOD_BEAM, null);
                add(a, ModKeyBindings.YUJI_GRID_KEY, Technique.SLASH_GRID, null);
                add(a, ModKeyBindings.DOMAIN_KEY, Technique.HOMETOWN_DOMAIN, null);
            }
            add(a, ModKeyBindings.SIX_EYES_KEY, Technique.BODY_REINFORCEMENT,
                    Technique.DOMAIN_AMPLIFICATION);
        } else if (ClientProgression.toji()) {
            add(a, ModKeyBindings.BLUE_KEY, Technique.HEAVENLY_DASH, null);
            add(a, ModKeyBindings.RED_KEY, Technique.HEAVENLY_LEAP, null);
            add(a, ModKeyBindings.DOMAIN_KEY, Technique.SPEAR_DASH, null);
        } else if (ClientProgression.yuta()) {
            add(a, ModKeyBindings.RED_KEY, Technique.PURE_LOVE, null);
            add(a, ModKeyBindings.BLUE_KEY, Technique.YUTA_DASH, null);
            add(a, ClientYuta.CAST, Technique.COPY, null);
            add(a, ModKeyBindings.MAHORAGA_KEY, Technique.RIKA, null);
            add(a, ModKeyBindings.DOMAIN_KEY, Technique.MUTUAL_LOVE, null);
            add(a, ModKeyBindings.SIX_EYES_KEY, Technique.YUTA_REINFORCEMENT,
                    Technique.DOMAIN_AMPLIFICATION);
        } else if (ClientProgression.megumi()) {
            named(a, ModKeyBindings.RED_KEY, "controls.valmetra.shikigami", null, true);
            add(a, ModKeyBindings.BLUE_KEY, Technique.SHADOW_STORAGE, null);
            add(a, ModKeyBindings.DOMAIN_KEY, Technique.CHIMERA_SHADOW_GARDEN, null);
            add(a, ModKeyBindings.SIX_EYES_KEY, Technique.MEGUMI_REINFORCEMENT,
                    Technique.DOMAIN_AMPLIFICATION);
        } else if (ClientProgression.mahito() || ClientProgression.geto()) {
            // Geto and Mahito share a layout; t picks the main technique, which also gates the
            // summons row below.
            Technique t = ClientProgression.geto() ? Technique.CURSED_SPIRIT_MANIPULATION
                    : Technique.TRANSFIGURED_HUMANS;
            add(a, ModKeyBindings.BLUE_KEY, t, null);
            named(a, ModKeyBindings.RED_KEY, "controls.valmetra.summons", t, true);
            if (ClientProgression.mahito()) {
                add(a, ModKeyBindings.PURPLE_KEY, Technique.SOUL_DIVISION, null);
                add(a, ModKeyBindings.INFINITY_KEY, Technique.IDLE_TRANSFIGURATION, null);
                add(a, ModKeyBindings.DOMAIN_KEY, Technique.SELF_EMBODIMENT, null);
            }
            add(a, ModKeyBindings.SIX_EYES_KEY, ClientProgression.geto() ? Technique.GETO_REINFORCEMENT
                    : Technique.MAHITO_REINFORCEMENT, Technique.DOMAIN_AMPLIFICATION);
        } else if (ClientProgression.choso()) {
            add(a, ModKeyBindings.DOMAIN_KEY, Technique.BLOOD_BEAM, null);
            add(a, ModKeyBindings.RED_KEY, Technique.PIERCING_BLOOD, null);
            add(a, ModKeyBindings.BLUE_KEY, Technique.SLICING_EXORCISM, null);
            add(a, ModKeyBindings.PURPLE_KEY, Technique.SUPERNOVA, null);
            add(a, ModKeyBindings.INFINITY_KEY, Technique.FLOWING_RED_SCALE, null);
            add(a, ModKeyBindings.SIX_EYES_KEY, Technique.BLOOD_REINFORCEMENT,
                    Technique.DOMAIN_AMPLIFICATION);
        } else if (ClientProgression.dabura()) {
            add(a, ModKeyBindings.RED_KEY, Technique.LIGHT, null);
            add(a, ModKeyBindings.BLUE_KEY, Technique.SOLID_LIGHT, null);
            add(a, ModKeyBindings.PURPLE_KEY, Technique.DARKNESS, null);
            add(a, ModKeyBindings.INFINITY_KEY, Technique.LIGHT_BARRAGE,
                    Technique.AMPLIFIED_LIGHT_BARRAGE);
            add(a, ModKeyBindings.SIX_EYES_KEY, Technique.DABURA_REINFORCEMENT,
                    Technique.DOMAIN_AMPLIFICATION);
        } else if (ClientProgression.uraume()) {
            add(a, ModKeyBindings.RED_KEY, Technique.FROST_CALM, Technique.MAXIMUM_FROST_CALM);
            add(a, ModKeyBindings.BLUE_KEY, Technique.ICEFALL, null);
            add(a, ModKeyBindings.SIX_EYES_KEY, Technique.ICE_REINFORCEMENT,
                    Technique.DOMAIN_AMPLIFICATION);
        } else if (ClientProgression.jogo()) {
            add(a, ModKeyBindings.RED_KEY, Technique.DISASTER_FLAMES, null);
            add(a, ModKeyBindings.BLUE_KEY, Technique.EMBER_INSECTS, null);
            add(a, ModKeyBindings.PURPLE_KEY, Technique.MAXIMUM_METEOR, null);
            add(a, ModKeyBindings.DOMAIN_KEY, Technique.COFFIN_IRON_MOUNTAIN, null);
            add(a, ModKeyBindings.SIX_EYES_KEY, Technique.MAHITO_REINFORCEMENT,
                    Technique.DOMAIN_AMPLIFICATION);
        } else if (ClientProgression.todo()) {
            add(a, ModKeyBindings.BOOGIE_KEY, Technique.BOOGIE_WOOGIE, null);
            add(a, ModKeyBindings.SIX_EYES_KEY, Technique.TODO_REINFORCEMENT,
                    Technique.DOMAIN_AMPLIFICATION);
        } else {
            add(a, ModKeyBindings.BLUE_KEY, Technique.BLUE, Technique.AMPLIFIED_BLUE);
            add(a, ModKeyBindings.RED_KEY, Technique.RED, Technique.AMPLIFIED_RED);
            add(a, ModKeyBindings.PURPLE_KEY, Technique.PURPLE, Technique.AMPLIFIED_PURPLE);
            add(a, ModKeyBindings.WORLD_SLASH_KEY, Technique.PURPLE_200, null);
            add(a, ModKeyBindings.INFINITY_KEY, Technique.INFINITY, Technique.AMPLIFIED_INFINITY);
            add(a, ModKeyBindings.DOMAIN_KEY, Technique.DOMAIN, null);
            add(a, ModKeyBindings.SIX_EYES_KEY, Technique.SIX_EYES, Technique.BLUE_FISTS);
            add(a, ClientSpatialMovement.TELEPORT_KEY, Technique.TELEPORT, null);
        }
        // Toji gets none of these shared technique rows, only the four that every character gets
        // at the end.
        if (!ClientProgression.toji()) {
            add(a, ClientQuickStep.KEY, Technique.QUICK_STEP, null);
            add(a, ModKeyBindings.RCT_KEY, Technique.RCT, null);
            // Auto RCT is listed only when it is available to the current character.
            if (Technique.AUTO_RCT.availableFor(ClientProgression.character())) {
                add(a, ModKeyBindings.AUTO_RCT_KEY, Technique.AUTO_RCT, null);
            }
            add(a, ModKeyBindings.SIMPLE_DOMAIN_KEY, Technique.SIMPLE_DOMAIN, null);
            // These characters have no Mahoraga row.
            if (!ClientProgression.yuta()
                    && !ClientProgression.mahito() && !ClientProgression.geto()
                    && !ClientProgression.jogo() && !ClientProgression.uraume()
                    && !ClientProgression.dabura() && !ClientProgression.choso()) {
                named(a, ModKeyBindings.MAHORAGA_KEY, "key.valmetra.mahoraga", null, false);
            }
        }
        // These rows are added for every character.
        named(a, ModKeyBindings.COMBAT_KEY, "key.valmetra.combat", null, true);
        named(a, ClientInventorySpirit.KEY, "key.valmetra.inventory_spirit", null, false);
        named(a, ClientPrison.KEY, "key.valmetra.prison", null, false);
        named(a, ModKeyBindings.MENU_KEY, "key.valmetra.techniques", null, false);
        // List.copyOf hands callers a list they cannot modify.
        return List.copyOf(a);
    }

    /** Binds the key without a modifier and saves the options. */
    public static void bind(KeyMapping mapping, InputConstants.Key key) {
        mapping.setDown(false);
        while (mapping.consumeClick()) {
            // Discard a held/queued old activation before changing its binding.
        }
        // KeyModifier.NONE drops any existing modifier, so the row is bound to the bare key.
        mapping.setKeyModifierAndCode(KeyModifier.NONE, key);
        // The key lookup is rebuilt so the new key takes effect, and the options are then written
        // to disk.
        KeyMapping.resetMapping();
        Minecraft.getInstance().options.save();
    }

    /**
     * Restores the default binding; unlike bind, it does not drain queued clicks.
     */
    public static void reset(KeyMapping mapping) {
        mapping.setDown(false);
        mapping.setToDefault();
        KeyMapping.resetMapping();
        Minecraft.getInstance().options.save();
    }

    /** Names of other bindings on the same key, unless both are at their defaults. */
    public static List<Component> conflicts(Entry entry) {
        // An unbound row never reports a clash.
        if (entry.key.isUnbound()) {
            return List.of();
        }
        ArrayList<Component> result = new ArrayList<>();
        // Maps each listed KeyMapping to its row; when a mapping is listed twice, such as
        // SIMPLE_DOMAIN_KEY for Sukuna, the later row replaces the earlier one.
        HashMap<KeyMapping, Entry> active = new HashMap<>();
        for (Entry e : entries()) {
            active.put(e.key, e);
        }
        for (KeyMapping other : Minecraft.getInstance().options.keyMappings) {
            // Only the keys are compared, not the modifiers, so the same key with different
            // modifiers still counts as a clash.
            if (other == entry.key || other.isUnbound() || !other.getKey().equals(entry.key.getKey())) {
                continue;
            }
            // Mod keys not listed for the current character are ignored.
            if (other.getCategory().equals(ModKeyBindings.CATEGORY)
                    && !active.containsKey(other)) {
                continue;
            }
            // A clash that exists only between two default bindings is not reported.
            if (entry.key.isDefault() && other.isDefault()) {
                continue;
            }
            // A listed row is named by its stored title; any other mapping is named by translating
            // its name key.
            result.add(active.containsKey(other) ? active.get(other).title
                    : Component.translatable(other.getName()));
        }
        return result;
    }

    /**
     * The class is never instantiated and offers only static members.
     */
    private TechniqueControls() {
    }
}
