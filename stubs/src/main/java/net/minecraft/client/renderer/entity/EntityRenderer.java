// Stand-in for Minecraft's EntityRenderer: plain, not the game (extracts a render state from the entity; submit draws nothing itself).
package net.minecraft.client.renderer.entity;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;
    protected EntityRenderer(EntityRendererProvider.Context context) { this.entityRenderDispatcher = context == null ? null : context.getEntityRenderDispatcher(); }
    public abstract S createRenderState();
    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        net.neoforged.neoforge.client.renderstate.RenderStateExtensions.onUpdateEntityRenderState(this, entity, state);
        return state;
    }
    protected AABB getBoundingBoxForCulling(T entity) { return entity.getBoundingBox(); }
    /**
     * No light coordinates or name tag are extracted here, unlike the game, which fills both from
     * the entity.
     */
    public void extractRenderState(T entity, S state, float partialTick) {
        state.entityType = entity.getType();
        state.x = entity.xo + (entity.getX() - entity.xo) * partialTick;
        state.y = entity.yo + (entity.getY() - entity.yo) * partialTick;
        state.z = entity.zo + (entity.getZ() - entity.zo) * partialTick;
        state.ageInTicks = entity.tickCount + partialTick;
        state.partialTick = partialTick;
        state.boundingBoxWidth = entity.getBbWidth();
        state.boundingBoxHeight = entity.getBbHeight();
        state.eyeHeight = entity.getEyeHeight();
        state.isInvisible = entity.isInvisible();
        state.isDiscrete = entity.isDiscrete();
        state.displayFireAnimation = entity.isOnFire();
        state.shadowRadius = shadowRadius;
        var camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
        double dx = state.x - camera.x, dy = state.y - camera.y, dz = state.z - camera.z;
        state.distanceToCameraSq = dx * dx + dy * dy + dz * dz;
        // Glowing always gives white, unlike the game, which uses the entity's team colour.
        state.outlineColor = entity.isCurrentlyGlowing() ? 0xFFFFFFFF : EntityRenderState.NO_OUTLINE;
    }
    /**
     * Empty here, unlike the game, where it submits name tags and leashes.
     */
    public void submit(S state, PoseStack poses, SubmitNodeCollector nodes, CameraRenderState camera) {}
}
