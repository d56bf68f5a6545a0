// Stand-in for Minecraft's EyesLayer: plain, not the game.
package net.minecraft.client.renderer.entity.layers;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
public abstract class EyesLayer<S extends EntityRenderState, M extends EntityModel<S>> extends RenderLayer<S, M> {
    public EyesLayer(RenderLayerParent<S, M> parent) { super(parent); }
    @Override public void submit(PoseStack poses, SubmitNodeCollector nodes, int light, S state, float yRot, float xRot) {
        nodes.order(1).submitModel(getParentModel(), state, poses, renderType(), 0xF00000, OverlayTexture.NO_OVERLAY, -1, state.outlineColor);
    }
    public abstract RenderType renderType();
}
