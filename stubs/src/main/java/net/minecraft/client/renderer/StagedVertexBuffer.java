// Stand-in for Minecraft's StagedVertexBuffer: plain, not the game (vertices are counted per draw; nothing is uploaded to a GPU).
package net.minecraft.client.renderer;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
public class StagedVertexBuffer implements AutoCloseable {
    public static final class Draw {
        final VertexFormat format; final PrimitiveTopology topology; final VertexSorting sorting;
        int vertices;
        Draw(VertexFormat f, PrimitiveTopology t, VertexSorting s) { format = f; topology = t; sorting = s; }
        public int vertices() { return vertices; }
    }
    public record ExecuteInfo(int firstVertex, int vertexCount, PrimitiveTopology topology) {}
    private final Supplier<String> label;
    private final int capacity;
    private final List<Draw> draws = new ArrayList<>();
    private boolean uploaded, closed;
    public StagedVertexBuffer(Supplier<String> label, int capacity) { this.label = label; this.capacity = capacity; }
    public Draw appendDraw(VertexFormat format, PrimitiveTopology topology, VertexSorting sorting) { Draw d = new Draw(format, topology, sorting); draws.add(d); uploaded = false; return d; }
    public VertexConsumer getVertexBuilder(Draw draw) { return new CountingVertexConsumer(() -> draw.vertices++); }
    public void upload() { uploaded = true; }
    public ExecuteInfo getExecuteInfo(Draw draw) {
        if (!uploaded || draw.vertices == 0) return null;
        int first = 0;
        for (Draw d : draws) { if (d == draw) break; first += d.vertices; }
        return new ExecuteInfo(first, draw.vertices, draw.topology);
    }
    public void endFrame() { draws.clear(); uploaded = false; }
    public String label() { return label.get(); }
    public int capacity() { return capacity; }
    @Override public void close() { closed = true; draws.clear(); }
}
