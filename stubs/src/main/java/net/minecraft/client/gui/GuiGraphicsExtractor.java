// Stand-in for Minecraft's GuiGraphicsExtractor: plain, not the game (a 2D pose stack and scissor stack;
// every draw is counted as an element and text is kept, nothing reaches a GPU).
package net.minecraft.client.gui;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.platform.cursor.CursorType;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.CountingVertexConsumer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;
public class GuiGraphicsExtractor {
    private final Minecraft minecraft;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<ScreenRectangle> scissor = new ArrayDeque<>();
    private final List<String> texts = new ArrayList<>();
    private final SubmitNodeStorage items = new SubmitNodeStorage();
    private final int width, height;
    private int elements, strata;
    private CursorType cursor = CursorType.DEFAULT;
    public GuiGraphicsExtractor(Minecraft minecraft) { this(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight()); }
    public GuiGraphicsExtractor(Minecraft minecraft, int width, int height) { this.minecraft = minecraft; this.width = width; this.height = height; }
    public Matrix3x2fStack pose() { return pose; }
    public int guiWidth() { return width; }
    public int guiHeight() { return height; }
    public void nextStratum() { strata++; }
    public int elements() { return elements; }
    public List<String> texts() { return texts; }
    /**
     * The rectangle is pushed as given, with no use of the current pose, while the game transforms
     * the scissor area by the pose matrix before it intersects it.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        ScreenRectangle r = new ScreenRectangle(x0, y0, x1 - x0, y1 - y0);
        ScreenRectangle top = scissor.peek();
        scissor.push(top == null ? r : (top.intersection(r) == null ? new ScreenRectangle(0, 0, 0, 0) : top.intersection(r)));
    }
    /**
     * With no enabled scissor, ArrayDeque.pop throws NoSuchElementException here, while the game
     * throws IllegalStateException on an underflow.
     */
    public void disableScissor() { scissor.pop(); }
    public boolean containsPointInScissor(int x, int y) { ScreenRectangle r = scissor.peek(); return r == null || r.containsPoint(x, y); }
    /**
     * No method here ever changes cursor, so this always selects the default cursor, while the
     * game selects the cursor that widgets requested during the frame.
     */
    public void applyCursor(Window window) { window.selectCursor(cursor); }
    public void fill(int x0, int y0, int x1, int y1, int color) { fill(RenderPipelines.GUI, x0, y0, x1, y1, color); }
    public void fill(RenderPipeline pipeline, int x0, int y0, int x1, int y1, int color) { if (x0 != x1 && y0 != y1) elements++; }
    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) { elements++; }
    public void outline(int x, int y, int w, int h, int color) { fill(x, y, x + w, y + 1, color); fill(x, y + h - 1, x + w, y + h, color); fill(x, y + 1, x + 1, y + h - 1, color); fill(x + w - 1, y + 1, x + w, y + h - 1, color); }
    /**
     * Text, fills and blits ignore position, colour and the pose here; they only raise the element
     * count, and text is kept in texts.
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) { if (text != null) { texts.add(text); elements++; } }
    public void text(Font font, String text, int x, int y, int color) { text(font, text, x, y, color, true); }
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) { if (text != null) text(font, text.getString(), x, y, color, shadow); }
    public void text(Font font, Component text, int x, int y, int color) { text(font, text, x, y, color, true); }
    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { if (text != null) text(font, FormattedCharSequence.toPlainString(text), x, y, color, shadow); }
    public void text(Font font, FormattedCharSequence text, int x, int y, int color) { text(font, text, x, y, color, true); }
    public void centeredText(Font font, String text, int x, int y, int color) { text(font, text, x - font.width(text) / 2, y, color); }
    public void centeredText(Font font, Component text, int x, int y, int color) { text(font, text, x - font.width(text) / 2, y, color); }
    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) { text(font, text, x - font.width(text) / 2, y, color); }
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h, int texW, int texH) { elements++; }
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h, int texW, int texH, int color) { elements++; }
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h, int uw, int vh, int texW, int texH) { elements++; }
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h, int uw, int vh, int texW, int texH, int color) { elements++; }
    /** A stack at (x, y): counted, and its model submitted and drawn at once, as the game's GUI renderer draws its items. */
    public void item(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        elements++;
        ItemStackRenderState item = new ItemStackRenderState();
        item.update(stack);
        PoseStack poses = new PoseStack();
        poses.translate(x + 8, y + 8, 0);
        poses.scale(16, -16, 16);
        item.submit(poses, items, 0xF000F0, OverlayTexture.NO_OVERLAY, 0);
        items.flush();
    }
    public SubmitNodeStorage items() { return items; }
    /**
     * The seed is dropped here, while the game passes it on to pick among random item model
     * variants.
     */
    public void item(ItemStack stack, int x, int y, int seed) { item(stack, x, y); }
    public void submitGuiElementRenderState(GuiElementRenderState state) {
        elements++;
        state.buildVertices(CountingVertexConsumer.NONE);
        minecraft.gameRenderer.gameRenderState().guiRenderState.submitGuiElement(state);
    }
}
