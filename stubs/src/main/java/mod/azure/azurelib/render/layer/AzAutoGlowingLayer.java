// Stand-in for AzureLib's AzAutoGlowingLayer: the glow-mask layer; drawing, so nothing here.
package mod.azure.azurelib.render.layer;

import mod.azure.azurelib.model.AzBone;
import mod.azure.azurelib.render.AzRendererPipelineContext;

public class AzAutoGlowingLayer<K, T> implements AzRenderLayer<K, T> {
    @Override
    public void preRender(AzRendererPipelineContext<K, T> context) {}

    @Override
    public void render(AzRendererPipelineContext<K, T> context) {}

    @Override
    public void renderForBone(AzRendererPipelineContext<K, T> context, AzBone bone) {}
}
