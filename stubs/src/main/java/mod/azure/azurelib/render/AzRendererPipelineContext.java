// Stand-in for AzureLib's AzRendererPipelineContext: what one model render pass works with, stored only.
package mod.azure.azurelib.render;

import com.mojang.blaze3d.vertex.PoseStack;

import mod.azure.azurelib.model.AzBakedModel;

public class AzRendererPipelineContext<K, T> {
    private final T animatable;
    private final PoseStack poseStack;
    private final AzBufferSource multiBufferSource;
    private final float partialTick;
    private final AzBakedModel bakedModel;
    private int packedLight;
    private int packedOverlay;
    private int renderColor = 0xFFFFFFFF;

    public AzRendererPipelineContext(T animatable, PoseStack poseStack, AzBufferSource multiBufferSource,
                                     int packedLight, int packedOverlay, float partialTick, AzBakedModel bakedModel) {
        this.animatable = animatable;
        this.poseStack = poseStack;
        this.multiBufferSource = multiBufferSource;
        this.packedLight = packedLight;
        this.packedOverlay = packedOverlay;
        this.partialTick = partialTick;
        this.bakedModel = bakedModel;
    }

    public T animatable() { return animatable; }
    public PoseStack poseStack() { return poseStack; }
    public AzBufferSource multiBufferSource() { return multiBufferSource; }
    public float partialTick() { return partialTick; }
    public AzBakedModel bakedModel() { return bakedModel; }
    public int packedLight() { return packedLight; }
    public void setPackedLight(int packedLight) { this.packedLight = packedLight; }
    public int packedOverlay() { return packedOverlay; }
    public int renderColor() { return renderColor; }
    public void setRenderColor(int renderColor) { this.renderColor = renderColor; }
}
