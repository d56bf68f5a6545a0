// Stand-in for AzureLib's AzEntityRenderer: an entity renderer built from a model config; draws nothing.
package mod.azure.azurelib.render.entity;

import mod.azure.azurelib.animation.impl.AzEntityAnimator;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public abstract class AzEntityRenderer<T extends Entity> extends EntityRenderer<T, EntityRenderState> {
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
    protected AABB getBoundingBoxForCulling(T entity) {
        return entity.getBoundingBox();
    }
}
