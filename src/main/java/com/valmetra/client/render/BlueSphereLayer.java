/*
 * Draws the Blue orb from code on top of its model. Each frame, render samples BlueVisuals and
 * builds a camera offset in model units. It then collects the orb and, for amplified orbs, a
 * three-strand wake into one GojoLayers buffer set, which is submitted once. Debris from an
 * amplified orb is drawn afterwards as real block models, each deferred to the pipeline's buffer
 * source under its own pushed pose. World positions throughout are divided by the render scale the
 * renderer was built with, so they line up with the scaled model.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.client.ClientBlackFlash;
import com.valmetra.entity.AmplifiedBlueEntity;
import com.valmetra.entity.BlueEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.UUID;

import mod.azure.azurelib.model.AzBone;
import mod.azure.azurelib.render.AzBufferSource;
import mod.azure.azurelib.render.AzRendererPipelineContext;
import mod.azure.azurelib.render.layer.AzRenderLayer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Entity layer that draws the Blue orb procedurally, plus the amplified orb's wake and the block
 *  debris it pulls in. */
public class BlueSphereLayer<T extends BlueEntity> implements AzRenderLayer<UUID, T> {
    public static final Identifier WHITE = ValmeTra.id("textures/entity/blue_white.png");
    public static final Identifier SWIRL = ValmeTra.id("textures/entity/blue_swirl.png");
    public static final Identifier CORE = ValmeTra.id("textures/entity/blue_core.png");
    public static final Identifier LINE = ValmeTra.id("textures/entity/blue_line.png");
    public static final Identifier LINE_BACK = ValmeTra.id("textures/entity/blue_line_back.png");
    public static final Identifier FLARE = ValmeTra.id("textures/entity/blue_flare.png");
    public static final Identifier LENS = ValmeTra.id("textures/entity/blue_lens.png");
    public static final Identifier VORTEX = ValmeTra.id("textures/entity/blue_vortex.png");

    /**
     * The same scale the renderer applies to the model; world-space offsets are divided by it.
     */
    private final float renderScale;
    private final BlockModelResolver blockModels;

    public BlueSphereLayer(float renderScale, BlockModelResolver blockModels) {
        this.renderScale = renderScale;
        this.blockModels = blockModels;
    }

    /**
     * No per-frame or per-bone setup; all drawing happens in render.
     */
    @Override
    public void preRender(AzRendererPipelineContext<UUID, T> pipeline) {}

    @Override
    public void renderForBone(AzRendererPipelineContext<UUID, T> pipeline, AzBone bone) {}

    @Override
    public void render(AzRendererPipelineContext<UUID, T> pipeline) {
        T orb = pipeline.animatable();
        // The partial tick, passed on as the interpolation factor to every sampler below.
        float linear = pipeline.partialTick();
        BlueVisuals visuals = BlueVisuals.of(orb, linear);
        float collapse = orb.getCollapseProgress(linear);
        AzBufferSource buffers = pipeline.multiBufferSource();
        PoseStack.Pose entry = pipeline.poseStack().last();
        Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
        Vec3 eye = camera.position();
        Vec3 position = orb.getPosition(linear);
        float inverse = 1.0F / renderScale;
        // The eye's offset from the orb, divided by the render scale so it matches the scaled
        // model units the geometry is drawn in.
        Vector3f toCamera = new Vector3f((float) (eye.x - position.x) * inverse,
                (float) (eye.y - position.y) * inverse,
                (float) (eye.z - position.z) * inverse);
        Vector3fc left = camera.leftVector();
        Vector3fc up = camera.upVector();
        // Orb and wake are collected into shared layer buffers and submitted together.
        GojoLayers.Buffers stack = new GojoLayers.Buffers();
        BlueOrbVisuals.draw(stack.target(entry), left, up, toCamera, visuals, collapse,
                orb.getId(), ClientBlackFlash.isBuffed(orb.getOwnerEntityId()));
        // The wake goes into the same buffer set, so it is submitted together with the orb.
        if (orb instanceof AmplifiedBlueEntity amplified)
            drawWake(stack.target(entry), amplified, position, linear, toCamera, visuals);
        stack.submit(buffers);
        // Debris bypasses the shared buffers and goes straight through the pipeline's buffer
        // source, and only when the orb has client-side debris.
        if (orb instanceof AmplifiedBlueEntity ricochet && !ricochet.getClientDebris().isEmpty())
            drawDebris(pipeline, ricochet, position.x, position.y, position.z, linear);
    }

    /** Wake behind the amplified orb: a central strand plus two side strands braided along the
     *  recorded path, faded in by the path's length. */
    private void drawWake(RedVisuals.Target target, AmplifiedBlueEntity orb, Vec3 position,
                          float linear, Vector3f toCamera, BlueVisuals visuals) {
        // Each drawn point interpolates wake point i toward i+1 by the partial tick, so one fewer
        // point is drawn than recorded. At least three recorded points are needed, which also
        // keeps the divisor for t above zero.
        int ribbonPointCount = orb.wakeSize() - 1;
        if (ribbonPointCount < 2 || visuals.alpha() < 0.01F) return;
        Vector3f[] path = new Vector3f[ribbonPointCount];
        float length = 0.0F;
        for (int i = 0; i < ribbonPointCount; i++) {
            Vec3 world = orb.wakePoint(i).lerp(orb.wakePoint(i + 1), linear);
            // Converted to model units relative to the orb and raised by CENTER_Y, so the path
            // meets the orb's centre rather than the entity origin.
            path[i] = world.subtract(position).scale(1.0F / renderScale).toVector3f()
                    .add(0.0F, BlueVisuals.CENTER_Y, 0.0F);
            if (i > 0) length += path[i - 1].distance(path[i]);
        }
        // Short paths fade: the wake starts showing at a model-space length of 0.10 and reaches
        // full strength at 1.6.
        float lengthFade = OrbMath.smoothstep(0.10F, 1.6F, length);
        float opacity = lengthFade * visuals.alpha();
        if (opacity < 0.01F) return;
        target.draw(GojoShaders.ribbon(LINE), (p, qc) -> {
            for (int strand = 0; strand < 3; strand++) {
                Vector3f[] points = new Vector3f[ribbonPointCount];
                float[] widths = new float[ribbonPointCount];
                int[] colors = new int[ribbonPointCount];
                for (int i = 0; i < ribbonPointCount; i++) {
                    // t is 0 at the first path point and 1 at the last; width and alpha both scale
                    // with it, so the wake tapers to nothing at index 0.
                    float t = i / (float) (ribbonPointCount - 1);
                    Vector3f spine = new Vector3f(path[i]);
                    // Subtracting age makes the wave travel along the path over time.
                    float phase = 9.0F * t - visuals.age() * 0.28f;
                    float wave = Mth.sin(phase);
                    if (strand > 0) {
                        // The difference between neighbouring points, crossed with world up, gives
                        // a horizontal sideways direction; at the ends the point itself stands in
                        // for the missing neighbour.
                        Vector3f lateral = new Vector3f(path[Math.min(ribbonPointCount - 1, i + 1)])
                                .sub(path[Math.max(0, i - 1)]).cross(0f, 1f, 0f);
                        // A vertical stretch of path yields a near-zero vector, which is left
                        // unnormalised, so the side strands get almost no sideways offset there.
                        if (lateral.lengthSquared() > 0.0001f) lateral.normalize();
                        // sin(t*pi) is zero at both ends and 1 in the middle, and strands 1 and 2
                        // take opposite signs, so they bulge apart mid-wake and rejoin at the
                        // ends.
                        float braid = Mth.sin(t * Mth.PI) * (strand == 1 ? 1f : -1f);
                        spine.fma(braid * (0.40f + 0.19f * wave), lateral);
                        spine.y += braid * (0.20f + 0.18f * wave);
                    }
                    points[i] = spine;
                    // Worked: strand 0 at t = 0.5 gets 0.84*size*0.5*0.8 = 0.336*size, and at t =
                    // 1 the full 0.84*size.
                    widths[i] = (strand == 0 ? 0.84F : 0.16F) * visuals.size()
                            * t * (0.60F + 0.40F * t);
                    int core = strand == 0 ? 0x1174FF : strand == 1 ? 0x72F9FF : 0x3AAFFF;
                    float alpha = opacity * t * (strand == 0 ? 0.70F : 0.95F);
                    colors[i] = OrbMath.argb(core, alpha);
                }
                OrbGeometry.ribbon(qc, p, points, widths, colors, ribbonPointCount, toCamera, 2.0f, strand, true);
            }
        });
    }

    /** Blocks torn loose by the amplified orb, each drawn as a main piece and two fragments that
     *  shake loose, spiral inward, shrink and brighten as they are pulled into the orb. */
    private void drawDebris(AzRendererPipelineContext<UUID, T> pipeline, AmplifiedBlueEntity orb,
                            double entityX, double entityY, double entityZ, float linear) {
        PoseStack pose = pipeline.poseStack();
        AzBufferSource buffers = pipeline.multiBufferSource();
        float anchorY = BlueVisuals.CENTER_Y;
        float inverse = 1.0F / renderScale;
        // Absolute age in ticks, including the partial tick, so it can be compared with each
        // chunk's born tick.
        float linearTotal = orb.tickCount + linear;
        for (AmplifiedBlueEntity.Debris chunk : orb.getClientDebris()) {
            // Each chunk lives 26 ticks: baseAge is 0 at birth and 1 at the end, and chunks
            // outside that span are skipped.
            float baseAge = (linearTotal - chunk.born()) / 26.0F;
            if (baseAge < 0.0F || baseAge >= 1.0F) continue;
            // A fresh render state is resolved for each chunk every frame, and blocks with no
            // model are skipped.
            BlockModelRenderState state = new BlockModelRenderState();
            blockModels.update(state, chunk.state(), BlockDisplayContext.create());
            if (state.isEmpty()) continue;
            // Offset from the orb in model space, relative to the orb's centre.
            float baseX = (float) (chunk.x() - entityX) * inverse;
            // anchorY is subtracted here and added back in the translate, so the pull and the spin
            // act around the orb's centre.
            float baseY = (float) (chunk.y() - entityY) * inverse - anchorY;
            float baseZ = (float) (chunk.z() - entityZ) * inverse;
            float seed = chunk.seed();
            // seed picks the spin direction: below 0.5 turns one way, otherwise the other.
            float direction = seed < 0.5F ? -1.0F : 1.0F;
            float detach = OrbMath.smoothstep(0.0F, 0.2F, baseAge);
            int light = chunk.light();
            for (int layer = 0; layer < 3; layer++) {
                // Each piece starts a little later than the one before; all finish together.
                float delay = 0.05F + 0.05F * layer;
                // derez maps baseAge from the piece's delay (0.05, 0.10 or 0.15) up to 1 onto
                // 0..1. Worked: layer 1 at baseAge 0.55 gives 0.45/0.9 = 0.5, so implode =
                // 0.25*(1.15-0.075) ≈ 0.269.
                float derez = OrbMath.clamp01((baseAge - delay) / (1F - delay));
                float implode = derez * derez * (1.15F - 0.15F * derez);
                // implode reaches exactly 1 at derez 1; pieces that are nearly there are dropped
                // rather than drawn at almost zero size.
                if (implode >= 0.999F) continue;
                float remaining = 1F - implode;
                float scatterX = 0, scatterY = 0, scatterZ = 0, dimension;
                if (layer == 0) {
                    // The main block shrinks as it is pulled in.
                    dimension = 0.985F * (float) Math.pow(remaining, 0.7F);
                } else {
                    // Smaller fragments break off and spread out before being pulled in.
                    float launch = OrbMath.smoothstep(0.03F, 0.28F, baseAge);
                    // Fragments scatter up to 0.55 from the block, flattened to 70% vertically,
                    // each at an angle that depends on the seed and the layer.
                    float burst = 0.55F * launch;
                    scatterX = burst * Mth.cos(seed * 40f + layer * 2.4f);
                    scatterY = burst * Mth.sin(seed * 31f + layer * 1.7f) * 0.7f;
                    scatterZ = burst * Mth.sin(seed * 17f + layer * 2.4f + 1f);
                    // Fragments are at most 0.30 of a block and only grow as they launch.
                    dimension = 0.30F * launch * (float) Math.pow(remaining, 0.7F);
                }
                if (dimension < 0.01F) continue;
                // Brief shake while the piece tears loose.
                float shake = 0.035F * detach * (1.0F - detach) * 4.0F;
                float shakeX = shake * Mth.sin(linearTotal * 2.7f + seed * 50.0f + layer);
                float shakeZ = shake * Mth.cos(linearTotal * 2.3f + seed * 70.0f + layer);
                // Spiral inward around the orb as the pull completes.
                float spin = direction * 2.6F * (float) Math.pow(implode, 1.2F);
                float spinCos = Mth.cos(spin);
                float spinSin = Mth.sin(spin);
                // Multiplying by remaining pulls the piece, its scatter and its offset straight
                // toward the orb's centre.
                float px = (baseX + scatterX) * remaining + shakeX;
                float py = (baseY + scatterY) * remaining;
                float pz = (baseZ + scatterZ) * remaining + shakeZ;
                // Rotates the XZ offset by spin around the vertical axis through the orb, by up to
                // 2.6 radians at full implode.
                float rx = px * spinCos - pz * spinSin;
                float rz = px * spinSin + pz * spinCos;
                // Pieces brighten toward full light as they are pulled in.
                int bright = mixLight(light, (float) Math.pow(implode, 0.7F));
                // Each piece gets its own pose, so its rotations and scale do not carry over to
                // the next piece.
                pose.pushPose();
                pose.translate(rx, anchorY + py, rz);
                pose.mulPose(Axis.YP.rotation(direction
                        * (implode * 6.0F + detach * 0.35F + layer * 0.8f * detach)));
                pose.mulPose(Axis.XP
                        .rotation((seed - 0.5f) * 2.0f * (implode * 5.0f + detach * 0.3f) + layer * 0.6f * detach));
                pose.scale(dimension, dimension, dimension);
                // Shifts the unit block model so that it scales and rotates around its own centre.
                pose.translate(-0.5F, -0.5F, -0.5F);
                // The deferred callback captures the state and the light and draws later through
                // the buffer source.
                buffers.defer(pose, (p, qc) -> state.submit(p, qc, bright,
                        OverlayTexture.NO_OVERLAY, 0));
                pose.popPose();
            }
        }
    }

    /** Raise packed block and sky light toward full brightness. */
    private static int mixLight(int packed, float t) {
        // Moves each light channel toward 15 by t and rounds; for example block 3 at t 0.5 becomes
        // 9, and t 1 gives full light on both channels.
        int block = LightCoordsUtil.block(packed);
        int sky = LightCoordsUtil.sky(packed);
        return LightCoordsUtil.pack(Math.round(block + (15 - block) * t),
                Math.round(sky + (15 - sky) * t));
    }
}
