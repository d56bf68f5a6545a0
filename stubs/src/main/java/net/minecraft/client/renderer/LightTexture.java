// Stand-in for Minecraft's LightTexture: plain, not the game (packed light coordinates).
package net.minecraft.client.renderer;
public final class LightTexture {
    public static final int FULL_BRIGHT = 0xF000F0, FULL_SKY = 0xF00000, FULL_BLOCK = 0xF0;
    public static int pack(int block, int sky) { return block << 4 | sky << 20; }
    public static int block(int packed) { return packed >>> 4 & 15; }
    public static int sky(int packed) { return packed >>> 20 & 15; }
    private LightTexture() {}
}
