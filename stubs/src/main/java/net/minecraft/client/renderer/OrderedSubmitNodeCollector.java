// Stand-in for Minecraft's OrderedSubmitNodeCollector (with NeoForge's special submits): plain, not the game.
package net.minecraft.client.renderer;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.feature.CustomFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.submit.RenderPhaseKey;
public interface OrderedSubmitNodeCollector {
    void submitCustomGeometry(PoseStack poses, RenderType type, SubmitNodeCollector.CustomGeometryRenderer renderer);
    void submitModelPart(ModelPart part, PoseStack poses, RenderType type, int light, int overlay, TextureAtlasSprite sprite);
    <S> void submitModel(Model<? super S> model, S state, PoseStack poses, RenderType type, int light, int overlay, int color, int outlineColor);
    void submitMovingBlock(PoseStack poses, MovingBlockRenderState state, int outlineColor);
    void submitText(PoseStack poses, float x, float y, FormattedCharSequence text, boolean dropShadow, Font.DisplayMode mode, int light, int color, int backgroundColor, int outlineColor);
    void submitSpecial(RenderPhaseKey phase, CustomFeatureRenderer.Submit submit);
}
