// Stand-in for Blaze3D's GpuTexture: plain, not the game (sizes and format stored, no GPU memory).
package com.mojang.blaze3d.textures;
import com.mojang.blaze3d.GpuFormat;
public class GpuTexture implements AutoCloseable {
    private final String label;
    private final int usage, width, height, depth, mipLevels;
    private final GpuFormat format;
    private boolean closed;
    public GpuTexture(String label, int usage, GpuFormat format, int width, int height, int depth, int mipLevels) {
        this.label = label; this.usage = usage; this.format = format; this.width = width; this.height = height; this.depth = depth; this.mipLevels = mipLevels;
    }
    public int usage() { return usage; }
    public GpuFormat getFormat() { return format; }
    public int getWidth(int mip) { return Math.max(1, width >> mip); }
    public int getHeight(int mip) { return Math.max(1, height >> mip); }
    public boolean isClosed() { return closed; }
    /**
     * This only sets the flag, where the game's texture also frees its GPU storage.
     */
    @Override public void close() { closed = true; }
}
