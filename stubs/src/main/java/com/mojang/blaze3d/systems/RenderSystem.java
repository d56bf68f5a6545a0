// Stand-in for Blaze3D's RenderSystem: plain, not the game (matrices and state stored, no GPU).
package com.mojang.blaze3d.systems;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTextureView;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
public final class RenderSystem {
    public static GpuTextureView outputColorTextureOverride;
    public static GpuTextureView outputDepthTextureOverride;
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static GpuBufferSlice projection = new GpuBufferSlice(0, 64), fog = new GpuBufferSlice(0, 0);
    private static ProjectionType projectionType = ProjectionType.PERSPECTIVE;
    private RenderSystem() {}
    /**
     * Returns a ready device at any time here, while the game throws IllegalStateException if this
     * is called before its device is initialized.
     */
    public static GpuDevice getDevice() { return DEVICE; }
    public static SamplerCache getSamplerCache() { return SAMPLERS; }
    public static Matrix4fStack getModelViewStack() { return MODEL_VIEW; }
    public static Matrix4f getModelViewMatrixCopy() { return new Matrix4f(MODEL_VIEW); }
    public static GpuBufferSlice getProjectionMatrixBuffer() { return projection; }
    public static ProjectionType getProjectionType() { return projectionType; }
    public static void setProjectionMatrix(GpuBufferSlice slice, ProjectionType type) { projection = slice; projectionType = type; }
    public static GpuBufferSlice getShaderFog() { return fog; }
    public static void setShaderFog(GpuBufferSlice slice) { fog = slice; }
}
