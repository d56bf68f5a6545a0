// Stand-in for Minecraft's AbstractTexture: plain, not the game.
package net.minecraft.client.renderer.texture;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
public abstract class AbstractTexture implements AutoCloseable {
    protected GpuTexture texture;
    protected GpuTextureView textureView;
    protected GpuSampler sampler;
    public void releaseTextures() {
        if (texture != null) { texture.close(); texture = null; }
        if (textureView != null) { textureView.close(); textureView = null; }
    }
    @Override public void close() { releaseTextures(); }
}
