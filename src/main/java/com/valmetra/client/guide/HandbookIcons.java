/*
 * Draws the handbook's non-atlas icons into the GUI pose: two hand-placed rectangle portraits, two
 * stretched textures, a live tier-1 spirit entity and several item stacks. The package-level draw
 * is the entry point. It dispatches on the icon id and returns false when the id is not one of its
 * own, so the caller can fall back to other sources. Rectangle and texture paths take alpha, and
 * for textures the tint, from the caller's colour, while item and entity paths ignore it. The
 * spirit entity is cached in a static field across frames and dropped by resetPortrait.
 */
package com.valmetra.client.guide;

import com.valmetra.ValmeTra;
import com.valmetra.entity.ModEntities;
import com.valmetra.entity.Tier1CursedSpiritEntity;
import com.valmetra.guide.SorcererCharacter;
import com.valmetra.item.SorcererEquipment;
import com.valmetra.item.SpiritItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Handbook portraits and icons: rectangle pixel-map curse portraits, spirit tier textures,
 * a rendered tier-1 spirit, and in-mod items.
 */
public final class HandbookIcons {
    /** Handbook icon ids. */
    public static final int VESSEL = 39, SPIRITS = 40, TIER3 = 41, TIER2 = 42;
    public static final int BLINDFOLD = 43, EQUIPMENT = 44, MAHORAGA = 45, GRAPHICS = 46;
    public static final int SPEAR = 47, TIER1 = 59, HOUSES = 60;
    /**
     * These are the two curse portraits. draw routes exactly these ids to cursePortrait, and
     * cursePortrait paints the elephant for any id other than DRAGON.
     */
    public static final int DRAGON = 101, ELEPHANT = 102;

    /**
     * Clears the cached spirit so the next TIER1 draw builds a fresh entity, even when the level
     * has not changed.
     */
    public static void resetPortrait() { FIRST = null; }

    private static final Identifier THIRD = ValmeTra.id("textures/gui/spirit_tier3_icon.png");
    private static final Identifier SECOND = ValmeTra.id("textures/gui/spirit_tier2_icon.png");
    /**
     * Portrait entity reused between frames. It is null before the first TIER1 draw with a loaded
     * level, after resetPortrait, or after a create that yielded null.
     */
    private static Tier1CursedSpiritEntity FIRST;

    /** A 32x32 rectangle pixel portrait, scaled to the requested size. */
    private static void cursePortrait(GuiGraphicsExtractor graphics, int icon,
                                      int x, int y, int size, int tint) {
        // This push must pair with the pop at the end; otherwise the translate and scale would
        // carry over into everything the caller draws afterwards.
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        // Coordinates below are in a 32-unit square. A size of 64 gives a scale of 2, so a tile
        // from 6 to 8 covers pixels 12 to 16 of the icon.
        graphics.pose().scale(size / 32.0F, size / 32.0F);
        // Tiles in each branch are painted in order and later fills cover earlier ones, so
        // reordering the lines changes the picture.
        if (icon == DRAGON) {
            // Dragon.
            tile(graphics, 6, 1, 8, 12, 0x00F4F0D7, tint);
            tile(graphics, 8, 3, 10, 7, 0x00F4F0D7, tint);
            tile(graphics, 23, 2, 25, 12, 0x00F4F0D7, tint);
            tile(graphics, 2, 12, 7, 25, 0x009EBCB4, tint);
            tile(graphics, 25, 12, 30, 24, 0x009EBCB4, tint);
            tile(graphics, 4, 11, 27, 24, 0x00D3E0DA, tint);
            tile(graphics, 7, 9, 25, 20, 0x00EDF2E9, tint);
            tile(graphics, 18, 12, 26, 14, 0x00426F52, tint);
            tile(graphics, 19, 14, 25, 20, 0x0023392E, tint);
            tile(graphics, 20, 15, 24, 19, 0x00D4B23F, tint);
            tile(graphics, 21, 15, 22, 19, 0x0025372F, tint);
            tile(graphics, 2, 20, 20, 28, 0x00EAF0E5, tint);
            tile(graphics, 2, 21, 7, 25, 0x00A6BAB0, tint);
            tile(graphics, 3, 22, 5, 23, 0x0022372B, tint);
            tile(graphics, 3, 26, 20, 28, 0x0026342C, tint);
            tile(graphics, 6, 26, 8, 27, 0x00FFFBE7, tint);
            tile(graphics, 12, 26, 14, 27, 0x00FFFBE7, tint);
            tile(graphics, 7, 28, 9, 31, 0x00D8E4D9, tint);
            tile(graphics, 2, 26, 3, 31, 0x00DFE9DE, tint);
            tile(graphics, 3, 30, 5, 32, 0x00DFE9DE, tint);
        } else {
            // Elephant.
            tile(graphics, 3, 12, 29, 29, 0x00B8D3CF, tint);
            tile(graphics, 1, 8, 10, 23, 0x0091B3B1, tint);
            tile(graphics, 24, 8, 31, 23, 0x0091B3B1, tint);
            tile(graphics, 3, 9, 9, 20, 0x00C5DAD3, tint);
            tile(graphics, 25, 9, 30, 20, 0x00C5DAD3, tint);
            tile(graphics, 9, 3, 24, 21, 0x00C3BE95, tint);
            tile(graphics, 11, 1, 22, 5, 0x00D1CBA3, tint);
            tile(graphics, 11, 6, 22, 7, 0x00A3A382, tint);
            tile(graphics, 11, 9, 22, 10, 0x00A3A382, tint);
            tile(graphics, 8, 11, 14, 15, 0x00293C36, tint);
            tile(graphics, 21, 11, 26, 15, 0x00293C36, tint);
            tile(graphics, 9, 12, 13, 14, 0x00A73639, tint);
            tile(graphics, 22, 12, 25, 14, 0x00A73639, tint);
            tile(graphics, 5, 21, 28, 30, 0x00D4E3D8, tint);
            tile(graphics, 5, 25, 28, 27, 0x0091B3B1, tint);
            tile(graphics, 14, 13, 20, 28, 0x00C3BE95, tint);
            tile(graphics, 15, 18, 20, 19, 0x00A3A382, tint);
            tile(graphics, 15, 23, 20, 24, 0x00A3A382, tint);
            tile(graphics, 15, 27, 19, 28, 0x004A5146, tint);
            tile(graphics, 0, 20, 5, 25, 0x0091B3B1, tint);
            tile(graphics, 28, 20, 32, 25, 0x0091B3B1, tint);
        }
        graphics.pose().popMatrix();
    }

    /**
     * Fills one rectangle of the portrait in the current pose. The tint's RGB is discarded and
     * only its alpha byte is kept.
     */
    private static void tile(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1,
                             int rgb, int tint) {
        // & binds tighter than |, so this is (tint & 0xFF000000) | rgb. A tint of 0x80FFFFFF with
        // rgb 0x00F4F0D7 gives 0x80F4F0D7.
        graphics.fill(x0, y0, x1, y1, tint & 0xFF000000 | rgb);
    }

    /**
     * Returns true once the icon is handled, even if nothing ends up drawn, and false for ids it
     * does not own. The curse ids and the ids above 47 are tested before the range check further
     * down, which would otherwise reject them. viewed is read only for the EQUIPMENT item.
     */
    static boolean draw(GuiGraphicsExtractor graphics, int icon, int x, int y, int size, int tint,
                        SorcererCharacter viewed) {
        if (icon == DRAGON || icon == ELEPHANT) {
            cursePortrait(graphics, icon, x, y, size, tint);
            return true;
        }
        // Ids 75 and 76 show the two sword items. Items render at 16 pixels, hence the size/16
        // scale, so a size of 32 doubles them.
        if (icon == 75 || icon == 76) {
            graphics.pose().pushMatrix();
            graphics.pose().translate(x, y);
            graphics.pose().scale(size / 16.0F, size / 16.0F);
            graphics.item(icon == 75 ? SpiritItems.MEGUMI_SWORD.toStack() : SpiritItems.MEGUMI_RING_SWORD.toStack(), 0, 0);
            graphics.pose().popMatrix();
            return true;
        }
        if (icon == HOUSES) {
            graphics.pose().pushMatrix();
            graphics.pose().translate(x, y);
            graphics.pose().scale(size / 16.0F, size / 16.0F);
            graphics.item(new ItemStack(Items.CHEST), 0, 0);
            graphics.pose().popMatrix();
            return true;
        }
        // Tier-1 spirit portrait: one reused entity, recreated when the level changes, rendered
        // with the inventory paperdoll.
        if (icon == TIER1) {
            Minecraft mc = Minecraft.getInstance();
            // Without a loaded level no entity can be created. Returning true still stops the
            // caller from drawing a fallback icon.
            if (mc.level == null) return true;
            // An entity cached from a previous level is replaced, so after a level change the
            // portrait is not drawn with an entity tied to the old level.
            if (FIRST == null || FIRST.level() != mc.level) {
                FIRST = ModEntities.TIER1_CURSED_SPIRIT.get()
                        .create(mc.level, EntitySpawnReason.COMMAND);
            }
            // create can yield null. The slot then stays empty for this frame, and creation is
            // tried again on the next draw because FIRST is still null.
            if (FIRST != null) {
                // Fixed id for the portrait entity; tick count follows the game time.
                FIRST.setId(-9300059);
                // The modulo keeps the long game time inside int range before the cast, so the
                // tick count climbs from 0 to 99999 and then wraps.
                FIRST.tickCount = (int) (mc.level.getGameTime() % 100000L);
                // The entity is fitted into the size-by-size box at scale size/3, floored at 4: a
                // 48 box gives 16 and a 9 box gives 4.
                InventoryScreen.renderEntityInInventoryFollowsAngle(
                        graphics, x, y, x + size, y + size, Math.max(4, size / 3),
                        0.04F, 0.3F, -0.02F, FIRST);
            }
            return true;
        }
        // Past this point only ids 39 to 47 remain; every other id is left to the caller.
        if (icon < VESSEL || icon > SPEAR) return false;
        if (icon == TIER3 || icon == TIER2) {
            portrait(graphics, icon == TIER3 ? THIRD : SECOND, x, y, size, tint);
            return true;
        }
        if (icon == SPIRITS) {
            // Two overlapping copies at three-quarter size sit in the top-left and bottom-right
            // corners. For size 16, small is 12 and the second copy starts 4 pixels in; it is
            // drawn last, so it lies on top.
            int small = Math.max(1, size * 3 / 4);
            portrait(graphics, THIRD, x, y, small, tint);
            portrait(graphics, SECOND, x + size - small, y + size - small, small, tint);
            return true;
        }
        if (icon == GRAPHICS) {
            for (int i = 0; i < 3; i++) {
                // Draws three horizontal slider bars at 3/16, 8/16 and 13/16 of the height, with
                // knobs at 10/16, 5/16 and 12/16 of the width. For size 16 the bars sit at y+3,
                // y+8 and y+13 and are inset size/8 on each side.
                int yy = y + size * (3 + i * 5) / 16;
                int knob = x + size * (i == 0 ? 10 : i == 1 ? 5 : 12) / 16;
                graphics.fill(x + size / 8, yy, x + size - size / 8,
                        yy + Math.max(1, size / 16), tint & 0xFF000000 | 0x009AA5BA);
                // The knob half-width is at least 1. The extra +1 on the bottom edge makes the
                // knob one pixel taller than wide, e.g. 2 wide by 3 tall at size 16.
                int half = Math.max(1, size / 10);
                int colour = i == 0 ? 0x0071D8FF : i == 1 ? 0x00AB8CE8 : 0x00FFB768;
                graphics.fill(knob - half, yy - half, knob + half, yy + half + 1,
                        tint & 0xFF000000 | colour);
            }
            return true;
        }
        // Within 39 to 47, only EQUIPMENT reaches the default arm. It picks an outfit by the
        // viewed character; null or any character other than Sukuna and Yuji gives the Gojo coat.
        ItemStack item = switch (icon) {
            case VESSEL -> SpiritItems.SUKUNA_FINGER.toStack();
            case SPEAR -> SpiritItems.INVERTED_SPEAR.toStack();
            case MAHORAGA -> SorcererEquipment.WHEEL.toStack();
            case BLINDFOLD -> SorcererEquipment.BLINDFOLD.toStack();
            default -> viewed == SorcererCharacter.SUKUNA
                    ? SorcererEquipment.SUKUNA_ROBE.toStack()
                    : viewed == SorcererCharacter.YUJI
                            ? SorcererEquipment.YUJI_COAT.toStack()
                            : SorcererEquipment.GOJO_COAT.toStack();
        };
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(size / 16.0F, size / 16.0F);
        graphics.item(item, 0, 0);
        graphics.pose().popMatrix();
        return true;
    }

    /**
     * Stretches the whole texture over a size square. The source region is 1 by 1 out of a texture
     * declared as 1 by 1, and tint is used as the vertex colour.
     */
    private static void portrait(GuiGraphicsExtractor graphics, Identifier texture,
                                 int x, int y, int size, int tint) {
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 0.0F, 0.0F,
                size, size, 1, 1, 1, 1, tint);
    }

    private HandbookIcons() {}
}
