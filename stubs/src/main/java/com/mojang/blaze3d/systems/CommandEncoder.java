// Stand-in for Blaze3D's CommandEncoder: plain, not the game (GPU commands do nothing).
package com.mojang.blaze3d.systems;
import com.mojang.blaze3d.textures.GpuTexture;
public class CommandEncoder {
    public void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mip, int dx, int dy, int sx, int sy, int width, int height) {}
}
