// Stand-in for Minecraft's LivingEntityRenderer: plain, not the game (extracts the living state; submit poses the model and runs the layers into the collector).
package net.minecraft.client.renderer.entity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>> extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    protected M model;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();
    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) { super(context); this.model = model; this.shadowRadius = shadowRadius; }
    public final boolean addLayer(RenderLayer<S, M> layer) { return layers.add(layer); }
    public List<RenderLayer<S, M>> layers() { return layers; }
    @Override public M getModel() { return model; }
    public abstract Identifier getTextureLocation(S state);
    @Override public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        float body = entity.yBodyRotO + (entity.yBodyRot - entity.yBodyRotO) * partialTick;
        float head = entity.yHeadRotO + (entity.yHeadRot - entity.yHeadRotO) * partialTick;
        state.bodyRot = body;
        state.yRot = wrap(head - body);
        state.xRot = entity.getXRot(partialTick);
        state.deathTime = entity.deathTime > 0 ? entity.deathTime + partialTick : 0;
        state.walkAnimationPos = entity.walkAnimation.position(partialTick);
        state.walkAnimationSpeed = entity.walkAnimation.speed(partialTick);
        state.scale = entity.getScale();
        state.hasRedOverlay = entity.hurtTime > 0 || entity.deathTime > 0;
        var viewer = Minecraft.getInstance().player;
        state.isInvisibleToPlayer = state.isInvisible && (viewer == null || entity.isInvisibleTo(viewer));
        state.pose = entity.getPose();
    }
    private static float wrap(float deg) { float d = deg % 360.0F; if (d >= 180.0F) d -= 360.0F; if (d < -180.0F) d += 360.0F; return d; }
    @Override @SuppressWarnings("unchecked")
    public void submit(S state, PoseStack poses, SubmitNodeCollector nodes, CameraRenderState camera) {
        poses.pushPose();
        // A fixed lift of 0.125 for sleepers, unlike the game, which offsets the body along the
        // bed's direction.
        if (state.hasPose(net.minecraft.world.entity.Pose.SLEEPING)) poses.translate(0, 0.125F, 0);
        float scale = state.scale;
        poses.scale(scale, scale, scale);
        setupRotations(state, poses, state.bodyRot, scale);
        poses.scale(-1.0F, -1.0F, 1.0F);
        scale(state, poses);
        poses.translate(0.0F, -1.501F, 0.0F);
        ((EntityModel<S>) model).setupAnim(state);
        boolean visible = !state.isInvisible;
        boolean translucent = !visible && !state.isInvisibleToPlayer;
        RenderType type = getRenderType(state, visible, translucent, state.appearsGlowing());
        if (type != null) nodes.submitModel(model, state, poses, type, state.lightCoords, getOverlayCoords(state, getWhiteOverlayProgress(state)), translucent ? 0x26FFFFFF : getModelTint(state), state.outlineColor);
        if (shouldRenderLayers(state)) for (RenderLayer<S, M> layer : layers) layer.submit(poses, nodes, state.lightCoords, state, state.yRot, state.xRot);
        poses.popPose();
        super.submit(state, poses, nodes, camera);
    }
    protected boolean shouldRenderLayers(S state) { return true; }
    protected int getModelTint(S state) { return -1; }
    protected RenderType getRenderType(S state, boolean visible, boolean translucent, boolean glowing) {
        Identifier texture = getTextureLocation(state);
        if (translucent) return net.minecraft.client.renderer.rendertype.RenderTypes.entityTranslucent(texture);
        if (visible) return model.renderType(texture);
        return glowing ? net.minecraft.client.renderer.rendertype.RenderTypes.outline(texture) : null;
    }
    protected void setupRotations(S state, PoseStack poses, float bodyRot, float scale) {
        // Sleepers get no turn and there is no freeze shaking or upside-down case, unlike the
        // game's rotations.
        if (!state.hasPose(net.minecraft.world.entity.Pose.SLEEPING)) poses.mulPose(Axis.YP.rotationDegrees(180.0F - bodyRot));
        if (state.deathTime > 0.0F) {
            float f = (float) Math.sqrt(Math.min(1.0F, (state.deathTime - 1.0F) / 20.0F * 1.6F));
            poses.mulPose(Axis.ZP.rotationDegrees(f * getFlipDegrees()));
        }
    }
    protected float getFlipDegrees() { return 90.0F; }
    protected float getWhiteOverlayProgress(S state) { return 0.0F; }
    protected void scale(S state, PoseStack poses) {}
    public static int getOverlayCoords(LivingEntityRenderState state, float whiteOverlayProgress) { return OverlayTexture.pack(OverlayTexture.u(whiteOverlayProgress), OverlayTexture.v(state.hasRedOverlay)); }
}
