// Stand-in for AzureLib's render pipeline: one model pass as the library runs it (the animator on the model, the layers'
// preRender, each shown bone through the layers, the layers' render); drawing the model itself does nothing.
package mod.azure.azurelib.render;

import java.util.List;
import mod.azure.azurelib.animation.AzAnimator;
import mod.azure.azurelib.model.AzBone;
import mod.azure.azurelib.render.layer.AzRenderLayer;

public final class AzRendererPipeline {
    private AzRendererPipeline() {}

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <K, T> void render(AzRendererPipelineContext<K, T> context, List<? extends AzRenderLayer> layers, AzAnimator<T> animator) {
        if (animator != null) {
            animator.context().boneCache().setActiveModel(context.bakedModel());
            animator.animate(context.animatable(), context.partialTick());
        }
        for (AzRenderLayer layer : layers) layer.preRender(context);
        if (context.bakedModel() != null)
            for (AzBone bone : context.bakedModel().getTopLevelBones()) renderBone(context, layers, bone);
        for (AzRenderLayer layer : layers) layer.render(context);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void renderBone(AzRendererPipelineContext<?, ?> context, List<? extends AzRenderLayer> layers, AzBone bone) {
        if (bone.isHidden()) return;
        for (AzRenderLayer layer : layers) layer.renderForBone(context, bone);
        for (AzBone child : bone.getChildBones()) renderBone(context, layers, child);
    }
}
