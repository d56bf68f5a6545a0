// Stand-in for Blaze3D's RenderTarget: plain, not the game (textures are plain records, no GPU).
package com.mojang.blaze3d.pipeline;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
public class RenderTarget {
    public int width, height;
    protected GpuTexture colorTexture, depthTexture;
    protected GpuTextureView colorTextureView, depthTextureView;
    /**
     * Always makes a depth texture here, while in the game a render target's depth buffer is
     * optional.
     */
    public RenderTarget(String label, int width, int height) {
        this.width = width; this.height = height;
        colorTexture = new GpuTexture(label + " color", 15, GpuFormat.RGBA8, width, height, 1, 1);
        depthTexture = new GpuTexture(label + " depth", 15, GpuFormat.DEPTH32, width, height, 1, 1);
        colorTextureView = new GpuTextureView(colorTexture);
        depthTextureView = new GpuTextureView(depthTexture);
    }
    public GpuTexture getColorTexture() { return colorTexture; }
    public GpuTextureView getColorTextureView() { return colorTextureView; }
    public GpuTexture getDepthTexture() { return depthTexture; }
    public GpuTextureView getDepthTextureView() { return depthTextureView; }
}
