package com.valmetra.client.compat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/**
 * Collects custom geometry submissions keyed by an order value.
 * {@code order(int)} returns a view whose submissions carry that order key and
 * share the same draw list, so {@link #drawInto} and {@link #flush} draw all
 * lower orders before higher ones. A collector built with an immediate source
 * draws each submission straight into it instead of queueing.
 */
public final class SubmitNodeCollector {

    /** Writes geometry for one submission into a vertex consumer. */
    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer vertexConsumer);
    }

    private record Draw(int order, PoseStack.Pose pose, RenderType renderType, CustomGeometryRenderer renderer) {}

    /**
     * Shared with every view made by order(int), so draws from all orders land in one list.
     */
    private final List<Draw> draws;
    private final int order;
    /**
     * Source that submissions draw into directly, or null when submissions are
     * queued for {@link #drawInto} / {@link #flush}.
     */
    private final MultiBufferSource immediate;

    public SubmitNodeCollector() {
        // Queued collector with order 0.
        this(new ArrayList<>(), 0, null);
    }

    /** Immediate variant: submissions draw into the caller's source as they arrive. */
    public SubmitNodeCollector(final MultiBufferSource immediate) {
        this(new ArrayList<>(), 0, immediate);
    }

    private SubmitNodeCollector(final List<Draw> draws, final int order, final MultiBufferSource immediate) {
        this.draws = draws;
        this.order = order;
        this.immediate = immediate;
    }

    public SubmitNodeCollector order(final int order) {
        // A view keeps the immediate source. On an immediate collector, views also draw at once
        // and their order has no effect.
        return order == this.order ? this : new SubmitNodeCollector(this.draws, order, this.immediate);
    }

    public void submitCustomGeometry(final PoseStack poseStack, final RenderType renderType,
            final CustomGeometryRenderer customGeometry) {
        if (this.immediate != null) {
            // Immediate path uses the live pose without a copy and ignores order.
            customGeometry.render(poseStack.m_85850_(), this.immediate.m_6299_(renderType));
            return;
        }
        // Snapshot the current pose, since the caller's stack keeps changing.
        final var copy = new PoseStack().m_85850_();
        copy.m_252922_().set(poseStack.m_85850_().m_252922_());
        copy.m_252943_().set(poseStack.m_85850_().m_252943_());
        this.draws.add(new Draw(this.order, copy, renderType, customGeometry));
    }

    /**
     * Draw the collected geometry in ascending order; within an order, in
     * submission order. The shared draw list is emptied afterwards.
     */
    public void drawInto(final MultiBufferSource bufferSource) {
        // List.sort is stable. For example, orders 1, 0, 1 submitted as A, B, C draw B, A, C.
        this.draws.sort(Comparator.comparingInt(Draw::order)); // stable
        try {
            for (final Draw draw : this.draws) {
                draw.renderer.render(draw.pose, bufferSource.m_6299_(draw.renderType));
            }
        } finally {
            // Cleared even if a renderer throws. Clearing empties the list for every view sharing
            // it.
            this.draws.clear();
        }
    }

    /**
     * Same order as {@link #drawInto}, but ends the batch of a render type
     * whenever the next draw switches type, and once more at the end.
     */
    public void flush(final MultiBufferSource.BufferSource bufferSource) {
        this.draws.sort(Comparator.comparingInt(Draw::order)); // stable
        // Render type whose batch is still open, or null before the first draw.
        RenderType pending = null;
        try {
            for (final Draw draw : this.draws) {
                // Compared by reference. For example, types X, X, Y, X end X, then Y, then X once
                // more in the finally block.
                if (pending != null && pending != draw.renderType) {
                    bufferSource.m_109912_(pending);
                }
                pending = draw.renderType;
                draw.renderer.render(draw.pose, bufferSource.m_6299_(pending));
            }
        } finally {
            // Runs on failure too, so an open batch is still ended before the list is cleared.
            if (pending != null) {
                bufferSource.m_109912_(pending);
            }
            this.draws.clear();
        }
    }
}
