/*
 * m_7392_ is the entry point: it saves the previous frame, extracts a new state, lets
 * RenderStateModifiers edit it, loads state and tint into the adapter, calls submit, then flushes
 * the collector into the buffers. The default submit replays the vanilla render, which calls back
 * into the final hooks and layer wrappers here; they all read the Frame record instead of their
 * own arguments. The finally block restores the previous frame, so a draw nested inside another
 * leaves the outer one intact.
 */
package com.valmetra.client.compat;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

/**
 * Mob renderer driven by an extracted render state. Each draw call extracts a
 * fresh state, hands it to the wrapped {@link MeshModel} through a model adapter
 * and routes layer output through a {@link SubmitNodeCollector}.
 */
public abstract class MeshMobRenderer<E extends net.minecraft.world.entity.Mob,
        S extends LivingEntityRenderState, M extends MeshModel<S>>
        extends net.minecraft.client.renderer.entity.MobRenderer<E, MeshMobRenderer.ModelAdapter<E, S, M>>
        implements MeshParent<S, M> {
    /**
     * Stands in for the vanilla model, holding the mesh plus the state and tint of the draw in
     * progress, which m_7392_ sets before and restores after.
     */
    public static final class ModelAdapter<E extends net.minecraft.world.entity.Mob,
            S extends LivingEntityRenderState, M extends MeshModel<S>>
            extends net.minecraft.client.model.EntityModel<E> {
        final M mesh;
        S state;
        int tint = 0xFFFFFFFF;

        ModelAdapter(M mesh) { this.mesh = mesh; }

        /**
         * Does nothing outside a draw; otherwise the yaw and pitch passed in overwrite the
         * extracted yRot and xRot before the mesh animates, and limb, speed and age are ignored.
         */
        @Override public void m_6973_(E entity, float limb, float speed, float age, float yaw, float pitch) {
            if (state == null) return;
            state.yRot = yaw;
            state.xRot = pitch;
            mesh.setupAnim(state);
        }

        /**
         * Scales each colour component by the matching ARGB byte of tint over 255: tint 0x80FF0000
         * with inputs of 1 gives red 1, green 0, blue 0, alpha 128/255. Alpha uses >>> because >>
         * would sign-extend 0x80 to -128.
         */
        @Override public void m_7695_(PoseStack poses, VertexConsumer vertices,
                int light, int overlay, float red, float green, float blue, float alpha) {
            mesh.root().m_104306_(poses, vertices, light, overlay,
                    red * ((tint >> 16 & 0xFF) / 255.0f), green * ((tint >> 8 & 0xFF) / 255.0f),
                    blue * ((tint & 0xFF) / 255.0f), alpha * ((tint >>> 24) / 255.0f));
        }
    }

    /**
     * The draw in progress, or null; the final hooks below read it, so they work only while
     * m_7392_ runs.
     */
    private Frame<E, S> frame;

    private record Frame<E, S>(E entity, S state, SubmitNodeCollector nodes, MultiBufferSource buffers,
            float yaw, float partial, int light) {}

    protected MeshMobRenderer(net.minecraft.client.renderer.entity.EntityRendererProvider.Context context,
            M mesh, float shadow) {
        super(context, new ModelAdapter<>(mesh), shadow);
    }

    @Override public M meshModel() { return f_115290_.mesh; }

    protected AABB getBoundingBoxForCulling(E entity) { return entity.m_6921_(); }

    @Override public boolean m_5523_(E entity, net.minecraft.client.renderer.culling.Frustum frustum,
            double x, double y, double z) {
        // Keeps the superclass answer and also accepts the entity when entity.m_6000_ holds and
        // getBoundingBoxForCulling intersects the frustum.
        return super.m_5523_(entity, frustum, x, y, z)
                || entity.m_6000_(x, y, z) && frustum.m_113029_(getBoundingBoxForCulling(entity));
    }

    public abstract S createRenderState();
    public abstract ResourceLocation getTextureLocation(S state);

    protected int getModelTint(S state) { return 0xFFFFFFFF; }
    protected boolean shouldRenderLayers(S state) { return true; }
    protected void scale(S state, PoseStack poses) {}

    public void extractRenderState(E entity, S state, float partial) { state.extract(entity, partial); }

    /** State-based render type hook; the default defers to the parent renderer. */
    protected RenderType getRenderType(S state, boolean visible, boolean translucent, boolean glowing) {
        // Needs a frame, as it passes the frame's entity to the superclass.
        return super.m_7225_(frame.entity, visible, translucent, glowing);
    }

    /**
     * Final, so subclasses customise through getRenderType, which gets the frame's state instead
     * of the entity.
     */
    @Override protected final RenderType m_7225_(E entity, boolean visible, boolean translucent, boolean glowing) {
        return getRenderType(frame.state, visible, translucent, glowing);
    }

    @Override protected final void m_7546_(E entity, PoseStack poses, float partial) {
        scale(frame.state, poses);
    }

    /**
     * Outside the matching draw, a throwaway state is extracted at partial 0.0 without
     * RenderStateModifiers.apply, so a texture chosen from modifier-set fields can differ there.
     */
    @Override public final ResourceLocation m_5478_(E entity) {
        if (frame != null && frame.entity == entity) return getTextureLocation(frame.state);
        S state = createRenderState();
        extractRenderState(entity, state, 0.0f);
        return getTextureLocation(state);
    }

    /**
     * The buffers argument is ignored and output goes to the frame's collector, drawn later by
     * drawInto; nothing is submitted outside a frame or when shouldRenderLayers is false.
     */
    protected void addLayer(MeshLayer<S, M> layer) {
        super.m_115326_(new net.minecraft.client.renderer.entity.layers.RenderLayer<>(this) {
            @Override public void m_6494_(PoseStack poses, MultiBufferSource buffers, int light,
                    E entity, float limb, float speed, float partial, float age, float yaw, float pitch) {
                if (frame != null && shouldRenderLayers(frame.state)) {
                    layer.submit(poses, frame.nodes, light, frame.state, yaw, pitch);
                }
            }
        });
    }

    @Override public final void m_7392_(E entity, float yaw, float partial, PoseStack poses,
            MultiBufferSource buffers, int light) {
        Frame<E, S> previous = frame;
        S state = createRenderState();
        SubmitNodeCollector nodes = new SubmitNodeCollector();
        frame = new Frame<>(entity, state, nodes, buffers, yaw, partial, light);
        try {
            extractRenderState(entity, state, partial);
            // Modifiers run after extraction, so they can overwrite any extracted field before
            // tint and drawing read the state.
            RenderStateModifiers.apply(entity, state);
            f_115290_.state = state;
            f_115290_.tint = getModelTint(state);
            net.minecraft.client.Camera camera = net.minecraft.client.Minecraft.m_91087_()
                    .f_91063_.m_109153_();
            submit(state, poses, nodes, new CameraRenderState(camera, RenderSystem.getModelViewMatrix(),
                    RenderSystem.getProjectionMatrix()));
            // Collected geometry reaches the buffers only here, after submit returns, including
            // anything layers queued during it.
            nodes.drawInto(buffers);
        } finally {
            frame = previous;
            f_115290_.state = previous == null ? null : previous.state;
            // Tint is recomputed from the previous state, not saved; 0xFFFFFFFF makes every
            // channel factor 255/255 = 1.
            f_115290_.tint = previous == null ? 0xFFFFFFFF : getModelTint(previous.state);
        }
    }

    /** Override point for drawing; the default renders through the parent renderer. */
    public void submit(S state, PoseStack poses, SubmitNodeCollector nodes, CameraRenderState camera) {
        // Ignores its arguments and replays the vanilla render with the frame's values; that path
        // reaches m_7225_, m_7546_ and the layer wrappers, which read the same frame.
        super.m_7392_(frame.entity, frame.yaw, frame.partial, poses, frame.buffers, frame.light);
    }
}
