// Stand-in for AzureLib's AzBufferSource: collects vertices per render type and deferred submissions, and hands both to
// the submit collector; draws nothing.
package mod.azure.azurelib.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;

public class AzBufferSource {
    private final Map<RenderType, Recorder> buffers = new LinkedHashMap<>();
    private final List<Deferred> deferred = new ArrayList<>();

    private record Deferred(PoseStack.Pose pose, BiConsumer<PoseStack, SubmitNodeCollector> task) {}

    public VertexConsumer getBuffer(RenderType type) {
        return buffers.computeIfAbsent(type, t -> new Recorder());
    }

    /** Queues a submission; it runs at submitAll under the pose it was queued with. */
    public void defer(PoseStack pose, BiConsumer<PoseStack, SubmitNodeCollector> task) {
        deferred.add(new Deferred(pose.last().copy(), task));
    }

    public int vertexCount(RenderType type) {
        Recorder recorder = buffers.get(type);
        return recorder == null ? 0 : recorder.vertices.size();
    }

    /** Submits the collected vertices and runs the deferred submissions on top of {@code pose}, then empties this source. */
    public void submitAll(SubmitNodeCollector collector, PoseStack pose) {
        buffers.forEach((type, recorder) -> collector.submitCustomGeometry(pose, type, (p, out) -> {
            for (float[] v : recorder.vertices) out.addVertex(p, v[0], v[1], v[2]);
        }));
        for (Deferred entry : deferred) {
            pose.pushPose();
            pose.mulPose(entry.pose().pose());
            entry.task().accept(pose, collector);
            pose.popPose();
        }
        deferred.clear();
        buffers.clear();
    }

    /** Keeps the positions of the vertices written to one render type. */
    private static final class Recorder implements VertexConsumer {
        final List<float[]> vertices = new ArrayList<>();

        @Override public VertexConsumer addVertex(float x, float y, float z) { vertices.add(new float[] {x, y, z}); return this; }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
        @Override public VertexConsumer setLineWidth(float width) { return this; }
    }
}
