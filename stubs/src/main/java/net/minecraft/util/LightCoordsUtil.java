// Stand-in for Minecraft's LightCoordsUtil: plain, not the game. Packs block and sky light.
package net.minecraft.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class LightCoordsUtil {
    private LightCoordsUtil() {}

    public static final int FULL_BRIGHT = pack(15, 15);
    public static final int FULL_SKY = pack(0, 15);
    public static final int FULL_BLOCK = pack(15, 0);

    public static int pack(int block, int sky) { return block << 4 | sky << 20; }

    public static int block(int packed) { return packed >>> 4 & 0xF; }

    public static int sky(int packed) { return packed >>> 20 & 0xF; }

    public static int max(int a, int b) { return pack(Math.max(block(a), block(b)), Math.max(sky(a), sky(b))); }

    /** The stand-in world has no light engine: every position is open to the sky and fully lit. */
    public static int getLightCoords(Level level, BlockPos pos) { return FULL_BRIGHT; }
}
