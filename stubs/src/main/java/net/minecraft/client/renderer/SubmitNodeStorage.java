// Stand-in for Minecraft's SubmitNodeStorage: plain, not the game. Submits are kept and, when flushed,
// custom geometry runs into a vertex counter (nothing reaches a GPU).
package net.minecraft.client.renderer;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.feature.CustomFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.submit.RenderPhaseKey;
public class SubmitNodeStorage implements SubmitNodeCollector {
    private final List<CustomFeatureRenderer.Submit> custom = new ArrayList<>();
    private int submits, vertices;
    private final CountingVertexConsumer counter = new CountingVertexConsumer(() -> vertices++);
    /**
     * The order is ignored and this same storage is returned, unlike the game, which keeps a
     * separate collection for each order.
     */
    @Override public OrderedSubmitNodeCollector order(int order) { return this; }
    @Override public void submitCustomGeometry(PoseStack poses, RenderType type, CustomGeometryRenderer renderer) { submits++; custom.add(new CustomFeatureRenderer.Submit(poses.last().copy(), type, renderer)); }
    /**
     * The part is run straight into the vertex counter when submitted, unlike the game, which
     * stores the submit and draws it later.
     */
    @Override public void submitModelPart(ModelPart part, PoseStack poses, RenderType type, int light, int overlay, TextureAtlasSprite sprite) { submits++; part.render(poses, counter, light, overlay); }
    @Override public <S> void submitModel(Model<? super S> model, S state, PoseStack poses, RenderType type, int light, int overlay, int color, int outlineColor) { submits++; model.root().render(poses, counter, light, overlay, color); }
    @Override public void submitMovingBlock(PoseStack poses, MovingBlockRenderState state, int outlineColor) { submits++; }
    @Override public void submitText(PoseStack poses, float x, float y, FormattedCharSequence text, boolean dropShadow, Font.DisplayMode mode, int light, int color, int backgroundColor, int outlineColor) { submits++; }
    @Override public void submitSpecial(RenderPhaseKey phase, CustomFeatureRenderer.Submit submit) { submits++; custom.add(submit); }
    public void flush() {
        for (CustomFeatureRenderer.Submit s : custom) s.customGeometryRenderer().render(s.pose(), counter);
        custom.clear();
    }
    public int submits() { return submits; }
    public int vertices() { return vertices; }
}
