// Stand-in for Blaze3D's GpuDevice: plain, not the game (creates plain texture records).
package com.mojang.blaze3d.systems;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
public class GpuDevice {
    private final CommandEncoder encoder = new CommandEncoder();
    public GpuTexture createTexture(String label, int usage, GpuFormat format, int width, int height, int depth, int mips) { return new GpuTexture(label, usage, format, width, height, depth, mips); }
    public GpuTextureView createTextureView(GpuTexture texture) { return new GpuTextureView(texture); }
    public CommandEncoder createCommandEncoder() { return encoder; }
}
