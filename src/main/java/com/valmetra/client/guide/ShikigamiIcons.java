/*
 * Paints small pixel-art icons into a GUI by picking one of five 20 by 20 character grids from an
 * integer cell value and filling one rectangle per non-transparent character. Colour comes from a
 * per-character switch in which some characters change shade for particular cell values, while the
 * caller's tint contributes only its alpha byte. Grid cells are scaled to integer edges computed
 * as index times size over 20, so the icon spans a size by size square whose top-left corner is x,
 * y.
 */
package com.valmetra.client.guide;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class ShikigamiIcons {
    /**
     * Grids are indexed as grid[row].charAt(column), with row 0 drawn at y and column 0 at x; each
     * of the five arrays holds 20 rows, which the fixed row loop in draw relies on.
     */
    private static final String[] DOG = {
            "....................", "..##............##..", "..#ff#........#ff#..", "..#fpf#......#fpf#..",
            "..#ffff######ffff#..", "...#ffffffffffff#...", "...#ffftffftffff#...", "..#fffffftfffffff#..",
            "..#f##ffffffff##f#..", "..#fge#ffffff#egf#..", "...#fff#ffff#fff#...", "...#fffffhhfffff#...",
            "....#ffffhhffff#....", "....#fff####fff#....", ".....#ff#nn#ff#.....", "......#fh##hf#......",
            "......#ffmmff#......", ".......#ffff#.......", "........####........", "...................."
    };
    private static final String[] TOAD = {
            "....................", "....####....####....", "...#eeee#..#eeee#...", "...#e##e####e##e#...",
            "..#ffffffggffffff#..", "..#ffffffffffffff#..", "..#fff##ffff##fff#..", "..#ffffffffffffff#..",
            "...#f########ff#....", "...#fmmmmmmmmff#....", "..#fffccccccccff#...", ".#ffffcc####ccfff#..",
            ".#ff#cc#cccc#c#ff#..", ".#ff#cc#c##c#c#ff#..", "#fff#cc#cccc#c#fff#.", "#fff#ccc####cc#fff#.",
            ".####cccccccccc###..", "...###cccccccc###...", "..ffff########ffff..", "...................."
    };
    private static final String[] NUE = {
            "....................", "....................", ".oo..............oo.",
            ".oooo...oo...oooo...", "..oooooowwoooooo....", "...ooowwwwwoooo.....", "..oooow#ww#woooo....",
            ".oooooweweewooooo...", ".ooooowwwwwwooooo...", "..oooo#www#ooooo....", "...ooo#www#ooo......",
            "....ooowwwooo.......", ".....ooooooo........", "......ooooo.........", "......ooooo.........",
            ".......ooo..........", "......##.##.........", ".....#.#.#.#........", "....................",
            "...................."
    };
    private static final String[] RABBITS = {
            "...ww...ww..........", "...ww...ww...w..w...", "...wp...pw...w..w...", "...wp...pw...w..w...",
            "...ww...ww...w..w...", "...wwwwwww...wwww...", "..wwwwwwwww.wwwwww..", "..wwrwwwrww.wwrwrw..",
            "..wwwwwwwww.wwwwww..", "...www#www...ww#ww..", "....ww#ww.....www...", "....wwwww..ww.......",
            ".w..wwwww..ww.......", ".w..wwwww..ww..w....", ".wwwwwwww..ww..w....", "wwwwwwwwww.wwwww....",
            "wwrwwrwwww.wwrwrw...", "wwwwwwwwww.wwwwww...", ".ww#wwwwww..ww#ww...", "..www.......wwwww..."
    };
    private static final String[] POOL = {
            "....................", "....................", "....................", "....................",
            ".......vvvvvv.......", "....vvvssssssvvv....", "..vvssssssssssssvv..", ".vsssssvvvvsssssssv.",
            ".vsssvvssssvvsssssv.", "vsssvsssssssvssssssv", "vsssvsssvvssvssssssv", "vsssvsssvsssvssssssv",
            ".vsssvsssssvssssssv.", ".vssssvvvvvsssssssv.", "..vvssssssssssssvv..", "....vvvssssssvvv....",
            ".......vvvvvv.......", "....................", "....................", "...................."
    };

    // Each icon is a 20x20 character grid; '.' is transparent, other characters pick a palette colour.
    public static void draw(GuiGraphicsExtractor g, int cell, int x, int y, int size, int tint) {
        // Only 70 to 73 select a non-DOG grid, so any other value, including 68 and 69, draws the
        // DOG grid; 68 and 69 still change its colours in the palette switch below.
        String[] grid = cell == 71 ? NUE : cell == 72 ? RABBITS : cell == 73 ? POOL : cell == 70 ? TOAD : DOG;
        // The tint's RGB bits are dropped: for example, a tint of 0x80FF0000 keeps only
        // 0x80000000, so every filled pixel is half transparent and coloured by the palette alone.
        int alpha = tint & 0xFF000000;
        for (int yy = 0; yy < 20; yy++) {
            for (int xx = 0; xx < grid[yy].length(); xx++) {
                char c = grid[yy].charAt(xx);
                if (c == '.') {
                    continue;
                }
                int rgb = switch (c) {
                    // Outline colour is darker for cell 68 than for every other cell.
                    case '#', 'n' -> cell == 68 ? 0x0D111A : 0x30333A;
                    case 'f' -> cell == 70 ? 0x769354 : cell == 69 ? 0xE9EADF : 0x414958;
                    case 'p' -> cell == 69 ? 0xBBC1C2 : 0x777C88;
                    case 'e' -> cell == 70 ? 0xF3F2D7 : 0xEDCA75;
                    case 'g' -> 0xADBA73;
                    case 't' -> cell == 69 ? 0x7D3548 : 0xD5DAE4;
                    case 'h' -> cell == 69 ? 0xCDD0CC : 0x656D78;
                    case 'm' -> 0x9E5D77;
                    case 'r' -> 0xBC435B;
                    case 'v' -> 0x796591;
                    case 's' -> 0x16131F;
                    case 'c' -> 0xDBD8B9;
                    case 'o' -> 0xB9693C;
                    case 'w' -> 0xF1F0E4;
                    // Characters not listed above fall back to opaque-palette white rather than
                    // being skipped.
                    default -> 0xFFFFFF;
                };
                // Computing both edges from the index keeps neighbouring cells flush with no gaps:
                // with size 30, columns 0, 1 and 2 cover 0..1, 1..3 and 3..4.
                int x0 = x + xx * size / 20, x1 = x + (xx + 1) * size / 20;
                int y0 = y + yy * size / 20, y1 = y + (yy + 1) * size / 20;
                // When size is below 20 some cells get zero width or height and are dropped; with
                // size 10, column 0 covers 0..0 and is skipped, while column 1 covers 0..1.
                if (x1 > x0 && y1 > y0) {
                    g.fill(x0, y0, x1, y1, alpha | rgb);
                }
            }
        }
    }

    /**
     * Only static drawing is offered, so instances are blocked.
     */
    private ShikigamiIcons() {
    }
}
