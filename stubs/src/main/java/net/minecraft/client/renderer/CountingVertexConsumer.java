// Stand-in helper: a VertexConsumer that only counts vertices (the stand-in draws nothing).
package net.minecraft.client.renderer;
import com.mojang.blaze3d.vertex.VertexConsumer;
/**
 * Only addVertex acts, running the callback once per vertex; colours, UVs, normals and widths are
 * dropped rather than written.
 */
public final class CountingVertexConsumer implements VertexConsumer {
    public static final CountingVertexConsumer NONE = new CountingVertexConsumer(() -> {});
    private final Runnable onVertex;
    public CountingVertexConsumer(Runnable onVertex) { this.onVertex = onVertex; }
    @Override public VertexConsumer addVertex(float x, float y, float z) { onVertex.run(); return this; }
    @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
    @Override public VertexConsumer setUv(float u, float v) { return this; }
    @Override public VertexConsumer setUv1(int u, int v) { return this; }
    @Override public VertexConsumer setUv2(int u, int v) { return this; }
    @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    @Override public VertexConsumer setLineWidth(float width) { return this; }
}
