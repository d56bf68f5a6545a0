/*
 * Maps techniques to icon ids and draws an icon id as a tinted square at a given position and
 * size. The main draw resolves an id in stages: character swaps, then hand-built composite icons,
 * then HandbookIcons, then standalone textures from EXTRA or a named constant, and finally one
 * cell of the 4 by 5 atlas. Composites other than 83 call draw recursively for a base icon and
 * paint small rectangles over it. The shorter draw overloads supply opaque white and no viewed
 * guide, which makes the swaps consult ClientProgression.
 */
package com.valmetra.client.guide;

import com.valmetra.ValmeTra;
import com.valmetra.client.ClientProgression;
import com.valmetra.client.MonochromeUi;
import com.valmetra.guide.SorcererCharacter;
import com.valmetra.progression.Technique;

import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Technique glyphs: cells of the 4x5 technique atlas (`technique_icons.png`), standalone
 * textures, handbook icons and a few composed icons, all tinted with the given colour.
 */
public final class PixelIcons {
    /**
     * The atlas is a grid of 4 columns by 5 rows. Cell n sits at column n % 4 and row n / 4.
     */
    public static final Identifier ATLAS = ValmeTra.id("textures/gui/technique_icons.png");
    /** Gojo's portrait. */
    public static final Identifier GOJO_PORTRAIT = ValmeTra.id("textures/gui/gojo_portrait.png");
    /** The mod's logo. */
    public static final Identifier MOD_LOGO = ValmeTra.id("textures/gui/mod_logo.png");
    /** Special icon ids. */
    public static final int AUTHOR_ICON = 32;
    public static final int COMMANDS_ICON = 33;
    public static final int WORLD_SLASH_ICON = 34;

    /**
     * Returns the icon id that draw later resolves. Several techniques share an id; for example,
     * BLOOD_REINFORCEMENT and DABURA_REINFORCEMENT both give 29. A technique matched nowhere falls
     * back to its own id, which is then used as an EXTRA key or an atlas cell.
     */
    public static int icon(Technique technique) {
        if (technique == Technique.CURSED_SPIRIT_MANIPULATION) return 93;
        if (technique == Technique.SOUL_SHAPING) return 120;
        if (technique == Technique.SOUL_DIVISION) return 121;
        return switch (technique) {
            case PIERCING_BLOOD -> 38;
            case SLICING_EXORCISM -> 20;
            case SUPERNOVA -> 37;
            case FLOWING_RED_SCALE -> 36;
            case BLOOD_REINFORCEMENT -> 29;
            case LIGHT -> 108;
            case LIGHT_BARRAGE, AMPLIFIED_LIGHT_BARRAGE -> 122;
            case SOLID_LIGHT -> 109;
            case DARKNESS -> 110;
            case REVERSE_TRANSCENDENCE -> 111;
            case DABURA_REINFORCEMENT -> 29;
            case FROST_CALM -> 104;
            case ICEFALL -> 105;
            case MAXIMUM_FROST_CALM -> 106;
            case ICE_REINFORCEMENT -> 74;
            // The default arm continues the mapping through == tests that act as further case
            // labels. WORLD_SLASH maps to the named WORLD_SLASH_ICON constant rather than a
            // literal.
            default -> technique == Technique.GETO_REINFORCEMENT ? 77
                    : technique == Technique.EMBER_INSECTS ? 88
                    : technique == Technique.DISASTER_FLAMES ? 89
                    : technique == Technique.MAXIMUM_METEOR ? 90
                    : technique == Technique.COFFIN_IRON_MOUNTAIN ? 91
                    : technique == Technique.CHIMERA_SHADOW_GARDEN ? 73
                    : technique == Technique.BOOGIE_WOOGIE ? 85
                    : technique == Technique.TODO_REINFORCEMENT ? 86
                    : technique == Technique.QUICK_STEP ? 49
                    : technique == Technique.TRANSFIGURED_HUMANS ? 83
                    : technique == Technique.IDLE_TRANSFIGURATION ? 79
                    : technique == Technique.SOUL_PROTECTION ? 80
                    : technique == Technique.MAHITO_REINFORCEMENT ? 81
                    : technique == Technique.MAX_ELEPHANT ? 95
                    : technique == Technique.SHADOW_MAHORAGA ? 45
                    : technique == Technique.TIGER_FUNERAL ? 94
                    : technique == Technique.NUE ? 71
                    : technique == Technique.RABBIT_ESCAPE ? 72
                    : technique == Technique.SHADOW_STORAGE ? 73
                    : technique == Technique.DIVINE_DOG_BLACK ? 68
                    : technique == Technique.DIVINE_DOG_WHITE ? 69
                    : technique == Technique.TOAD ? 70
                    : technique == Technique.MEGUMI_REINFORCEMENT ? 74
                    : technique == Technique.SELF_EMBODIMENT ? 82
                    : technique == Technique.PURE_LOVE ? 66
                    : technique == Technique.MUTUAL_LOVE ? 65
                    : technique == Technique.YUTA_DASH ? 61
                    : technique == Technique.RIKA ? 62
                    : technique == Technique.COPY ? 63
                    : technique == Technique.YUTA_REINFORCEMENT ? 77
                    : technique == Technique.SPEAR_DASH ? 55
                    : technique == Technique.PURPLE_200 ? 53
                    : technique == Technique.HEAVENLY_LEAP ? 54
                    : technique == Technique.HOMETOWN_DOMAIN ? 52
                    : technique == Technique.PHYSICAL_REGENERATION ? 51
                    : technique == Technique.HEAVENLY_DASH ? 49
                    : technique == Technique.HEAVENLY_RESTRICTION ? 50
                    : technique == Technique.BLOOD_BEAM ? 38
                    : technique == Technique.SLASH_STORM ? 37
                    : technique == Technique.WORLD_SLASH ? WORLD_SLASH_ICON
                    : technique == Technique.DIVERGENT_FIST ? 36
            : technique.id;
        };
    }

    /** Simple Domain icon. */
    public static final Identifier SIMPLE_DOMAIN = ValmeTra.id("textures/gui/simple_domain_icon.png");

    /**
     * Holds standalone textures keyed by icon id, consulted after HandbookIcons and before the
     * atlas. Map.ofEntries throws during class initialisation on a duplicate key or a null, so
     * each id may appear once. An id listed here hides the atlas cell with the same number, except
     * 17 when it is reached through COMMANDS_ICON.
     */
    private static final Map<Integer, Identifier> EXTRA = Map.ofEntries(
            java.util.Map.entry(122, icon("light_barrage")),
            java.util.Map.entry(120, icon("soul_shaping")),
            java.util.Map.entry(121, icon("soul_division")),

            java.util.Map.entry(112, ValmeTra.id("textures/gui/choso_portrait.png")),
            java.util.Map.entry(107, ValmeTra.id("textures/gui/dabura_portrait.png")),
            java.util.Map.entry(108, icon("light")),
            java.util.Map.entry(109, icon("solid_light")),
            java.util.Map.entry(110, icon("darkness")),
            java.util.Map.entry(111, icon("reverse_transcendence")),
            java.util.Map.entry(103, ValmeTra.id("textures/gui/uraume_portrait.png")),
            java.util.Map.entry(104, icon("frost_calm")),
            java.util.Map.entry(105, icon("icefall")),
            java.util.Map.entry(106, icon("maximum_frost_calm")),
            java.util.Map.entry(95, icon("max_elephant")),
            java.util.Map.entry(94, icon("tiger_funeral")),
            java.util.Map.entry(92, ValmeTra.id("textures/gui/geto_portrait.png")),
            java.util.Map.entry(93,
                    icon("cursed_spirit_manipulation")),
            java.util.Map.entry(87, ValmeTra.id("textures/gui/jogo_portrait.png")),
            java.util.Map.entry(88, icon("ember_insects")),
            java.util.Map.entry(89, icon("disaster_flames")),
            java.util.Map.entry(90, icon("maximum_meteor")),
            java.util.Map.entry(91, icon("coffin_iron_mountain")),
            java.util.Map.entry(84, ValmeTra.id("textures/gui/todo_portrait.png")),
            java.util.Map.entry(85, icon("boogie_woogie")),
            java.util.Map.entry(86, icon("todo_reinforcement")),
            java.util.Map.entry(82, icon("self_embodiment")),
            java.util.Map.entry(78, ValmeTra.id("textures/gui/mahito_portrait.png")),
            java.util.Map.entry(79,
                    icon("idle_transfiguration")),
            java.util.Map.entry(80, icon("soul_protection")),
            java.util.Map.entry(81,
                    icon("mahito_reinforcement")),
            java.util.Map.entry(65, icon("mutual_love")),
            java.util.Map.entry(66, icon("pure_love")),
            java.util.Map.entry(77, icon("yuta_reinforcement")),
            java.util.Map.entry(68, icon("divine_dog_black")),
            java.util.Map.entry(69, icon("divine_dog_white")),
            java.util.Map.entry(70, icon("toad")),
            java.util.Map.entry(71, icon("nue")),
            java.util.Map.entry(72, icon("rabbit_escape")),
            java.util.Map.entry(73, icon("shadow_storage")),
            java.util.Map.entry(74, icon("megumi_reinforcement")),
            java.util.Map.entry(67, ValmeTra.id("textures/gui/megumi_portrait.png")),
            java.util.Map.entry(61, icon("yuta_dash")),
            java.util.Map.entry(62, icon("rika")),
            java.util.Map.entry(63, icon("yuta_copy")),
            java.util.Map.entry(64, ValmeTra.id("textures/gui/yuta_portrait.png")),
            java.util.Map.entry(52, icon("hometown_domain")),
            // Spirits and weapons render as the mod's own item textures.
            java.util.Map.entry(58,
                    ValmeTra.id("textures/item/split_soul_katana.png")),
            java.util.Map.entry(57,
                    ValmeTra.id("textures/item/inventory_spirit.png")),
            java.util.Map.entry(56,
                    ValmeTra.id("textures/item/prison_realm.png")),
            java.util.Map.entry(38, icon("blood_beam")),
            java.util.Map.entry(48, ValmeTra.id("textures/gui/toji_portrait.png")),
            java.util.Map.entry(49, icon("heavenly_dash")),
            java.util.Map.entry(50,
                    icon("heavenly_restriction")),
            java.util.Map.entry(35,
                    ValmeTra.id("textures/gui/yuji_portrait.png")),
            java.util.Map.entry(36, icon("divergent_fist")),
            java.util.Map.entry(37, icon("slash_storm")),
            java.util.Map.entry(17, icon("domain_amplification")),
            java.util.Map.entry(4, icon("blue_reinforcement")),
            java.util.Map.entry(20, icon("dismantle")),
            java.util.Map.entry(21, icon("amplified_dismantle")),
            java.util.Map.entry(22,
                    ValmeTra.id("textures/gui/sukuna_portrait.png")),
            java.util.Map.entry(23, icon("slash_grid")),
            java.util.Map.entry(24,
                    icon("amplified_slash_grid")),
            java.util.Map.entry(25,
                    icon("malevolent_shrine")),
            java.util.Map.entry(26, SIMPLE_DOMAIN),
            java.util.Map.entry(27, icon("fuga")),
            java.util.Map.entry(28, icon("amplified_fuga")),
            java.util.Map.entry(29,
                    icon("body_reinforcement")),
            java.util.Map.entry(31, icon("combat_block")),
            java.util.Map.entry(WORLD_SLASH_ICON, icon("world_slash")));

    /**
     * Builds the icon texture path through ValmeTra.id; for example, "fuga" becomes
     * textures/gui/fuga_icon.png.
     */
    private static Identifier icon(String name) {
        return ValmeTra.id("textures/gui/" + name + "_icon.png");
    }

    /**
     * Uses opaque white, 0xFFFFFFFF, and no viewed guide.
     */
    public static void draw(GuiGraphicsExtractor graphics, int cell, int x, int y, int size) {
        draw(graphics, cell, x, y, size, 0xFFFFFFFF);
    }

    /**
     * Passes a null guide, so the Toji and Jogo swaps below follow ClientProgression instead.
     */
    public static void draw(GuiGraphicsExtractor graphics, int cell, int x, int y,
                            int size, int color) {
        draw(graphics, cell, x, y, size, color, null);
    }

    /**
     * The order of the stages matters. Swaps run first so the replacement id goes through the rest
     * of the chain. Composites run before the colour is passed through MonochromeUi. HandbookIcons
     * sees the id before EXTRA and the atlas do.
     */
    public static void draw(GuiGraphicsExtractor graphics, int cell, int x, int y,
                            int size, int color, SorcererCharacter viewedGuide) {
        // Character-specific swaps: Toji's block icon and Jogo's reinforcement icon.
        if (cell == 31
                && (viewedGuide == SorcererCharacter.TOJI
                || (viewedGuide == null && ClientProgression.toji()))) {
            // When a guide is given, its character decides the swap; with no guide, the client's
            // own progression decides.
            cell = 50;
        }
        // Jogo follows the same rule, turning 81 into 89, which EXTRA maps to the disaster-flames
        // texture.
        if (cell == 81 && (viewedGuide == SorcererCharacter.JOGO
                || (viewedGuide == null && ClientProgression.jogo()))) {
            cell = 89;
        }
        if (cell == 83) {
            // Id 83 is built from rectangles on a 24-unit grid scaled to size, with no texture.
            // Each edge is rounded separately, so at size 48 (scale 2) the first rectangle spans
            // x+16 to x+34 and y+2 to y+18.
            float scale = size / 24.0F;
            // Only the caller's alpha is kept. The fixed RGB values in r replace the colour's own
            // channels, and this branch runs before MonochromeUi.
            int a = color & 0xFF000000;
            int[][] r = {{8,1,17,9,0xC1ADBC},{7,10,16,18,0x9B899F},{3,9,7,19,0xB8A5B8},{17,8,21,17,0xD1BECE},{7,18,11,24,0xAE99AD},{13,17,17,23,0x7E718A},{9,4,11,5,0x211C29},{14,5,16,6,0x211C29},{10,7,15,8,0x413344},{10,11,11,17,0x392E41},{8,12,14,13,0x433448},{8,15,14,16,0x433448}};
            for (int[] p : r) graphics.fill(x+Math.round(p[0]*scale), y+Math.round(p[1]*scale), x+Math.round(p[2]*scale), y+Math.round(p[3]*scale), a|p[4]);
            return;
        }
        // Id 55 draws the spear icon (47) and adds three left-aligned lines that each shrink by
        // one unit. With size 28, s is 2 and the lines are 8, 6 and 4 pixels wide on rows y+6,
        // y+12 and y+18.
        if (cell == 55) { draw(graphics, 47, x, y, size, color, viewedGuide); int s = Math.max(1, size/14); int c = color&0xFF000000 | 0xd9e5ef; for (int i=0;i<3;i++) graphics.fill(x+s,y+(3+i*3)*s,x+(5-i)*s,y+(4+i*3)*s,c); return; }
        // Id 53 draws atlas cell 9 and adds two bars, one unit wide and two tall, near the
        // bottom-right corner. With size 22, z is 2, the bars span x+16 to x+18 and x+12 to x+14,
        // and both cover y+16 to y+20.
        if (cell == 53) { draw(graphics, 9, x, y, size, color, viewedGuide); int z = Math.max(1, size/11); int c = color&0xFF000000 | 0xf2c8ff; for (int i=0;i<2;i++) { graphics.fill(x+size-(3+i*2)*z,y+size-3*z,x+size-(2+i*2)*z,y+size-z,c);} return; }
        // Id 54 draws 49, the heavenly-dash texture from EXTRA, and adds a mark anchored at
        // (size-3s, size-3s). The mark is a vertical bar from cy-2s to cy+2s crossed by a
        // horizontal bar from cx-s to cx+2s.
        if (cell == 54) { draw(graphics, 49, x, y, size, color, viewedGuide); int s = Math.max(1, size/10); int cx=x+size-3*s, cy=y+size-3*s; int c = color&0xFF000000 | 0xd7ebff; graphics.fill(cx,cy-s,cx+s,cy+2*s,c); graphics.fill(cx-s,cy,cx+2*s,cy+s,c); graphics.fill(cx,cy-2*s,cx+s,cy-s,c); return; }
        // Id 51 draws 50 and adds a plus sign three units across each way at the same anchor. With
        // size 20, s is 2 and the anchor is x+14, y+14.
        if (cell == 51) { draw(graphics, 50, x, y, size, color, viewedGuide); int s = Math.max(1, size/10); int cx=x+size-3*s, cy=y+size-3*s; int c = color&0xFF000000 | 0xb9d7c6; graphics.fill(cx-s,cy,cx+2*s,cy+s,c); graphics.fill(cx,cy-s,cx+s,cy+2*s,c); return; }
        // Every path after the composites uses the colour as returned by MonochromeUi, including
        // the recursive base draws above.
        color = MonochromeUi.color(color);
        // A true result means HandbookIcons owned the id, including its item, entity and portrait
        // ids, so nothing more is drawn.
        if (HandbookIcons.draw(graphics, cell, x, y, size, color, viewedGuide)) return;
        // Cell 30 shares atlas cell 5.
        if (cell == 30) cell = 5;
        // The commands icon uses atlas cell 17 rather than its standalone texture.
        boolean commands = cell == COMMANDS_ICON;
        // COMMANDS_ICON is redirected to cell 17 and custom is forced to null below. It therefore
        // reads atlas cell 17 instead of the domain-amplification texture that EXTRA holds for 17.
        if (commands) cell = 17;
        Identifier custom = commands ? null
                // 32 shows the mod logo and 18 Gojo's portrait.
                : cell == AUTHOR_ICON ? MOD_LOGO : cell == 18
                ? GOJO_PORTRAIT : EXTRA.get(cell);
        // A standalone texture is stretched over the whole square, in the same way as
        // HandbookIcons.portrait.
        if (custom != null) {
            graphics.blit(RenderPipelines.GUI_TEXTURED, custom, x, y, 0, 0, size, size, 1, 1, 1, 1, color);
            return;
        }
        // Picks one cell from the atlas, declared as 4 by 5 units with a 1 by 1 source region.
        // Cell 9 reads column 1, row 2, and cell 5 (also used for 30) reads column 1, row 1.
        graphics.blit(RenderPipelines.GUI_TEXTURED, ATLAS, x, y,
                cell % 4, cell / 4, size, size, 1, 1, 4, 5, color);
    }

    private PixelIcons() {}
}
