// Stand-in for AzureLib's AzEntityRenderer: an entity renderer built from a model config; each submit runs the model
// pass (pre-render entry, animator, layers) as the library does, and draws nothing itself.
package mod.azure.azurelib.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.UUID;
import mod.azure.azurelib.animation.impl.AzEntityAnimator;
import mod.azure.azurelib.model.AzBakedModelCache;
import mod.azure.azurelib.render.AzBufferSource;
import mod.azure.azurelib.render.AzRendererPipeline;
import mod.azure.azurelib.render.AzRendererPipelineContext;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public abstract class AzEntityRenderer<T extends Entity> extends EntityRenderer<T, EntityRenderState> {
    /** The entity a state was extracted from: the model pass works on the animatable itself. */
    private static final ContextKey<Entity> ANIMATABLE = new ContextKey<>(Identifier.fromNamespaceAndPath("azurelib", "animatable"));
    private final AzEntityRendererConfig config;
    private final AzEntityAnimator<?> animator;

    protected AzEntityRenderer(AzEntityRendererConfig config, EntityRendererProvider.Context context) {
        super(context);
        this.config = config;
        this.animator = config.animatorProvider() == null ? null : config.animatorProvider().get();
        this.shadowRadius = config.shadowRadius();
    }

    public AzEntityRendererConfig config() {
        return config;
    }

    public AzEntityAnimator<?> animator() {
        return animator;
    }

    @Override
    public EntityRenderState createRenderState() {
        return new EntityRenderState();
    }

    @Override
    public void extractRenderState(T entity, EntityRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.setRenderData(ANIMATABLE, entity);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void submit(EntityRenderState state, PoseStack poses, SubmitNodeCollector nodes, CameraRenderState camera) {
        Entity entity = state.getRenderData(ANIMATABLE);
        if (entity != null) {
            AzBufferSource buffers = new AzBufferSource();
            poses.pushPose();
            poses.scale(config.scale(), config.scale(), config.scale());
            AzRendererPipelineContext<UUID, T> context = new AzRendererPipelineContext<>((T) entity, poses, buffers, state.lightCoords,
                    OverlayTexture.NO_OVERLAY, state.partialTick, AzBakedModelCache.getNullable(config.model()));
            context = (AzRendererPipelineContext<UUID, T>) config.prerenderEntry().apply(context);
            AzRendererPipeline.render(context, config.layers(), (AzEntityAnimator) animator);
            poses.popPose();
            buffers.submitAll(nodes, poses);
        }
        super.submit(state, poses, nodes, camera);
    }

    @Override
    protected AABB getBoundingBoxForCulling(T entity) {
        return entity.getBoundingBox();
    }
}
