// Stand-in for Minecraft's PreparedRenderType: plain, not the game (drawing counts, no GPU).
package net.minecraft.client.renderer.rendertype;
import net.minecraft.client.renderer.StagedVertexBuffer;
public class PreparedRenderType {
    private final RenderType type;
    private int draws;
    PreparedRenderType(RenderType type) { this.type = type; }
    public RenderType type() { return type; }
    public void drawFromBuffer(StagedVertexBuffer.ExecuteInfo info) { draws++; }
    public int draws() { return draws; }
}
