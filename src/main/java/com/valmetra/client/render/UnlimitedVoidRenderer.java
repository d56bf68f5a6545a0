/*
 * Draws the domain entity each frame through one AzureLib render layer. `render` first hands the
 * shrine barrier and the other domain kinds to their own drawing code. For the void itself it
 * derives visibility, floor radius and wall growth from the domain's visual age, along with clash
 * and closing damage. It then queues the shell, floor, cracks, interior effects, ripples and clash
 * visuals into a single `GojoLayers.Buffers`, which is submitted once at the end. `shellVertex`,
 * `disk` and `floorVertex` build quads on a sphere of radius `R` and on its floor disk, passing
 * damage either in the colour's red byte or as a negative second shader attribute.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.client.ClientDomain;
import com.valmetra.client.PhotonAccents;
import com.valmetra.client.ShaderPackCompat;
import com.valmetra.config.ClientConfig;
import com.valmetra.domain.DomainClash;
import com.valmetra.domain.DomainRules;
import com.valmetra.entity.ClashingDomain;
import com.valmetra.entity.UnlimitedVoidEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.UUID;

import mod.azure.azurelib.model.AzBone;
import mod.azure.azurelib.render.AzRendererPipelineContext;
import mod.azure.azurelib.render.entity.AzEntityRenderer;
import mod.azure.azurelib.render.entity.AzEntityRendererConfig;
import mod.azure.azurelib.render.layer.AzRenderLayer;
import mod.azure.azurelib.render.lod.AzLodConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Renders the domain entity: the Unlimited Void's shell, floor and interior effects,
 *  while the other domain kinds are forwarded to their own visuals. */
public final class UnlimitedVoidRenderer extends AzEntityRenderer<UnlimitedVoidEntity> {

    /** Radius of the domain sphere in blocks. */
    private static final float R = 22.8f;
    /** Full-quality longitude segments of the shell. */
    private static final int LON = 128;
    /** Full-quality latitude segments per hemisphere of the shell. */
    private static final int LAT = 40;

    /**
     * Builds the renderer around the geo model with the `BlueSphereLayer.WHITE` texture and adds
     * `VoidLayer`, which does all of the drawing. There is no shadow, and LOD is disabled.
     */
    public UnlimitedVoidRenderer(EntityRendererProvider.Context ctx) {
        super(AzEntityRendererConfig.builder(ValmeTra.id("geo/entity/unlimited_void.geo.json"),
                BlueSphereLayer.WHITE).addRenderLayer(new VoidLayer()).setShadowRadius(0f)
                .withLodConfig(AzLodConfig.DISABLED)
                .build(), ctx);
    }

    /**
     * Both margins exceed R (22.8): 28.8 leaves six blocks beyond the shell, and 46.8 is used
     * while clashing.
     */
    @Override
    protected AABB getBoundingBoxForCulling(UnlimitedVoidEntity entity) {
        // Cover the whole sphere, and more while clashing with another domain.
        return entity.getBoundingBox().inflate(entity.clashing() ? 46.8f : 28.8f);
    }

    /**
     * All drawing happens in `render`; the pre-render and per-bone hooks are empty, so bones add
     * nothing from this layer.
     */
    private static final class VoidLayer implements AzRenderLayer<UUID, UnlimitedVoidEntity> {
        @Override
        public void preRender(AzRendererPipelineContext<UUID, UnlimitedVoidEntity> ctx) {}
        @Override
        public void renderForBone(AzRendererPipelineContext<UUID, UnlimitedVoidEntity> ctx, AzBone bone) {}

        @Override
        public void render(AzRendererPipelineContext<UUID, UnlimitedVoidEntity> ctx) {
            // The first matching domain kind wins, with the shrine barrier checked before all
            // others.
            var v = ctx.animatable();
            if (v.shrineBarrier()) {
                drawShrineBarrier(ctx, v);
                return;
            }
            // The other domain kinds own their whole presentation.
            if (v.shadowGarden()) {
                ShadowGardenVisuals.render(ctx);
                return;
            }
            if (v.ironMountain()) {
                IronMountainVisuals.render(ctx);
                return;
            }
            if (v.selfEmbodiment()) { SoulDomainVisuals.render(ctx); return; }
            if (v.hometown() || v.mutualLove()) { HometownDomainVisuals.render(ctx); return; }
            var cam = Minecraft.getInstance().gameRenderer.mainCamera().position();
            // While clashing, only the pair's visual host draws.
            ClashingDomain host = v.clashing() ? DomainClash.visualHost(v, cam) : null;
            // `host` is null when not clashing; otherwise only the host continues, so a clashing
            // pair is drawn once.
            if (host != null && host != v) return;
            float age = ClientDomain.visualAge(v, ctx.partialTick());
            float vis = DomainRules.visibility(age, v.closingAt());
            float floor = DomainRules.floor(age);
            float walls = DomainRules.walls(age);
            // Bails out before the floor has grown or once the domain has faded, so nothing is
            // queued and nothing is submitted.
            if (floor < 1.0e-4f || vis < 1.0e-3f) return;

            var mc = Minecraft.getInstance();
            boolean inside = v.contains(mc.gameRenderer.mainCamera().position());
            // Fully grown walls seen from inside are drawn as a single full-screen patch.
            boolean windowOnly = inside && walls >= 0.9999f;

            var buffers = new GojoLayers.Buffers();
            VertexConsumer fill = buffers.getBuffer(
                    DomainShaders.surface(inside, v.fullyOpen(), windowOnly));
            var pose = ctx.poseStack().last();
            float wallStage = DomainRules.visualStage(age);

            var clash = ClashPresentation.view(v, ctx.partialTick());
            ClashingDomain clashRival = clash.opponent();
            float clashT = clash.progress();
            // Progress of a stronger opponent taking over this domain's look.
            float larger = clashRival != null && DomainClash.strength(clashRival) > DomainClash.strength(v) ? clashT : 0f;
            // Membrane damage: the closing fracture (starting at 0.36 when broken),
            // clash damage up to 0.36, or -1 for an intact shell.
            float resolvedShell = v.closing()
                    ? v.broken() ? 0.36f + 0.64f * DomainRules.fracture(age, v.closingAt())
                            : DomainRules.fracture(age, v.closingAt())
                    : clashRival != null && clashT > 0f ? 0.36f * clashT : -1f;
            boolean closing = v.closing();

            // Ramps over the 40 ticks after `closingAt`; twenty ticks in, it is 0.5.
            float culminationT = closing
                    ? OrbMath.clamp01((age - v.closingAt()) / 40f)
                    : 0f;
            float closingCracks = GlassBarrierVisuals.sweep(culminationT);
            float closingDamage = v.broken() ? 0.36f : 0f;
            // Keeps the shell at full strength until the culmination passes 0.8, then lets it fade
            // out by 1.0 unless `vis` is higher.
            float segmentedAlpha = closing
                    ? Math.max(vis, 1f - OrbMath.smoothstep(0.80f, 1f, culminationT))
                    : vis;
            int rgb = OrbMath.argb(0xffffff, vis);
            // From outside, the red channel carries the damage to the shader.
            int let = inside ? OrbMath.argb(0xffffff, segmentedAlpha)
                    : rgb & ~0xff0000
                      | (Math.round(OrbMath.clamp01(resolvedShell) * 255f) & 0xff) << 16;
            // {sweep, base damage} while closing.
            float[] breach = closing
                    ? new float[]{closingCracks, closingDamage}
                    : null;

            if (windowOnly) {
                // The sign and offset tell the shader which case applies. Closing gives values
                // below -2, or below -4 when broken. A stronger rival gives 2 + larger, for
                // example 2.3. Damage d gives -d - 0.001, so zero damage stays distinct from an
                // intact 0.
                float signed = closing ? -(closingDamage > 0f ? 4f : 2f) - closingCracks - 1e-3f
                        : larger > 0f ? 2f + larger
                        : resolvedShell >= 0f ? -resolvedShell - 1e-3f : 0f;
                int windowColour = larger > 0f ? OrbMath.argb(clash.tag(), segmentedAlpha) : let;
                // All four positions are the origin and only the uv1 corner differs, so the
                // patch's placement is left to the shader.
                for (int[] corner : new int[][]{{0, 0}, {1, 0}, {1, 1}, {0, 1}}) {
                    OrbGeometry.vertex(fill, pose, 0f, 0f, 0f, wallStage, signed, windowColour);
                    fill.setUv1(corner[0], corner[1]);
                }
            } else {
                if (walls > 1e-4f) {
                    // Segment counts come from `ClientConfig.segments`, given the full value and a
                    // reduced one.
                    int lat = ClientConfig.segments(LAT, 18);
                    int lon = ClientConfig.segments(LON, 48);
                    // The shell grows out from the equator: walls 0.5 spans latitudes of ±45°, and
                    // walls 1 spans the full sphere. Each quad runs (lat0, lo0), (lat0, lo1),
                    // (lat1, lo1), (lat1, lo0).
                    float half = walls * (float) (Math.PI / 2.0);
                    for (int sign : new int[]{-1, 1}) for (int b = 0; b < lat; b++) {
                        float lat0 = sign * half * b / lat, lat1 = sign * half * (b + 1) / lat;
                        for (int s = 0; s < lon; s++) {
                            float lo0 = (float) (2 * Math.PI * s / lon), lo1 = (float) (2 * Math.PI * (s + 1) / lon);
                            shellVertex(fill, pose, lat0, lo0, wallStage, let, resolvedShell, inside, breach, segmentedAlpha);
                            shellVertex(fill, pose, lat0, lo1, wallStage, let, resolvedShell, inside, breach, segmentedAlpha);
                            shellVertex(fill, pose, lat1, lo1, wallStage, let, resolvedShell, inside, breach, segmentedAlpha);
                            shellVertex(fill, pose, lat1, lo0, wallStage, let, resolvedShell, inside, breach, segmentedAlpha);
                        }
                    }
                }
                // Seen from outside the floor needs its own render type.
                VertexConsumer floorBuffer =
                        inside ? fill : buffers.getBuffer(DomainShaders.floorFromOutside());
                // While closing, the floor uses the segmented alpha so it fades together with the
                // shell.
                int floorColour = breach != null ? OrbMath.argb(0xffffff, segmentedAlpha) : rgb;
                // The floor is 32 rings by 128 sectors at full quality.
                disk(floorBuffer, pose, floor, wallStage, floorColour, resolvedShell, breach,
                        ClientConfig.segments(32, 12), ClientConfig.segments(128, 48));
            }

            var lines = buffers.getBuffer(RenderTypes.eyes(BlueSphereLayer.LINE));
            // Siege cracks; pulled slightly inward when seen from inside.
            if (v.siegeProgress() > 0f) {
                ctx.poseStack().pushPose();
                // Scaling by 0.991 pulls the cracks just inside the shell so that they are not
                // buried in it when seen from inside.
                if (inside) ctx.poseStack().scale(0.991f, 0.991f, 0.991f);
                GlassBarrierVisuals.cracks(buffers::getBuffer, ctx.poseStack().last(),
                        v.siegeProgress() * 0.36f, vis,
                        mc.gameRenderer.mainCamera().position().subtract(v.position()).toVector3f());
                ctx.poseStack().popPose();
            }
            // Outside clash or fracture cracks are drawn only when not closing; the closing
            // collapse is drawn by `GlassBarrierVisuals.draw` below.
            if (!closing && !inside && resolvedShell > 0f)
                GlassBarrierVisuals.cracks(buffers::getBuffer, pose, resolvedShell,
                        closing ? segmentedAlpha * (1f - OrbMath.smoothstep(0.2f, 0.55f, closingCracks)) : vis,
                        mc.gameRenderer.mainCamera().position().subtract(v.position()).toVector3f());
            if (closing) {
                GlassBarrierVisuals.draw(buffers::getBuffer, pose,
                        age - v.closingAt(), segmentedAlpha,
                        mc.gameRenderer.mainCamera().position().subtract(v.position()).toVector3f(),
                        inside);
            }
            if (inside && v.fullyOpen()) {
                    Vec3 c = mc.gameRenderer.mainCamera().position().subtract(v.position());
                    // The streaks fade out as a stronger rival takes over the domain's look.
                    DomainStreaks.draw(lines, pose, c.toVector3f(),
                            (age - 80f) / 20f, vis * (1f - larger));
                    // Burst of rush lines right after the domain opens.
                    float burstT = (age - 80f) / 20f;
                    float burst = VoidRushLines.opening(burstT) * vis;
                    if (burst > 0f) VoidRushLines.drawInDomain(
                            lines, pose, c.toVector3f(), burstT, burst, 560);
            }

            // Interior ambience once the domain has fully formed (tick 80).
            if (inside && age >= 80.0f) {
                Vector3f domCam = mc.gameRenderer.mainCamera().position().subtract(v.position()).toVector3f();
                float buf80T = (age - 80f) / 20f;
                // During closing, the splats are driven by the first 60% of the culmination.
                VoidFloorSplats.draw(buffers, pose, buf80T, vis,
                        closing ? OrbMath.smoothstep(0f, 0.6f, culminationT) : 0f, v.getId());
                VoidMistVisuals.draw(buffers, pose, domCam, buf80T, vis, v.getId());
                // Only when no Photon accent is active does the dust also draw its fallback mist.
                VoidDustVisuals.draw(buffers, pose, domCam, (age - 80f) / 20f, vis, v.getId(),
                        !PhotonAccents.active());
            }

            // Floor ripples: three staggered expanding rings per impact point,
            // skipped once they would reach past the domain's edge.
            var u = new Vector3f(1f, 0f, 0f);
            var w = new Vector3f(0f, 0f, 1f);
            // Only ripples belonging to this domain are drawn. For each one, bt counts ticks since
            // it started, including the partial tick, and rt spans 32 ticks.
            for (var rp : ClientDomain.ripples()) {
                if (rp.domainId() != v.getId()) continue;
                float bt = mc.level.getGameTime() - rp.started() + ctx.partialTick();
                float rt = OrbMath.clamp01(bt / 32f);
                Vec3 off = rp.point().subtract(v.position());
                var ctr = new Vector3f((float) off.x, 0.045f, (float) off.z);
                for (int k = 0; k < 3; k++) {
                    // Rings start 0.12 apart. At rt 0.5, ring 1 has kt 0.38 and a radius of 0.12 +
                    // 0.95 = 1.07. The alpha (1 - rt)² reaches zero as the ripple ends.
                    float kt = OrbMath.clamp01(rt - k * 0.12f);
                    float rr = 0.12f + kt * 2.5f;
                    if (kt <= 0f || Math.sqrt(off.x * off.x + off.z * off.z) + rr > R) continue;
                    OrbGeometry.ring(lines, pose, ctr, u, w, rr, 0.035f + 0.018f * kt, 64,
                            OrbMath.argb(0xc7eeff, (1f - rt) * (1f - rt) * vis * 0.7f),
                            0.012f, 6f, bt * 0.2f);
                }
            }

            var clashCam = mc.gameRenderer.mainCamera().position().subtract(v.position()).toVector3f();
            ClashVisuals.drawGroup(buffers::getBuffer, pose, v.position(), v,
                    mc.level.getGameTime() + ctx.partialTick(), clashCam);
            // Everything queued above is flushed here in one submission.
            buffers.submit(ctx.multiBufferSource());
        }
    }

    /** The shrine's barrier: a dark translucent sphere, or its closing collapse, with a
     *  ring where it meets the ground. */
    private static void drawShrineBarrier(
            AzRendererPipelineContext<UUID, UnlimitedVoidEntity> ctx, UnlimitedVoidEntity v) {
        // Nothing is drawn during a shader pack's shadow pass.
        if (ShaderPackCompat.shadowPass()) return;
        float age = ClientDomain.visualAge(v, ctx.partialTick());
        float scale = DomainRules.walls(age);
        float vis = DomainRules.visibility(age, v.closingAt());
        if (scale * vis < 0.003f) return;

        // The camera offset is taken from the interpolated position, so the inside test and the
        // closing effect follow smooth movement.
        Vector3f cam = Minecraft.getInstance().gameRenderer.mainCamera().position()
                .subtract(v.getPosition(ctx.partialTick())).toVector3f();
        var buffers = new GojoLayers.Buffers();
        var pose = ctx.poseStack().last();
        // The radius scales with wall growth; at walls 0.5 it is 11.4.
        float radius = R * scale;
        var fill = buffers.getBuffer(RenderTypes.entityTranslucent(BlueSphereLayer.WHITE));
        if (v.closing()) {
            float t = age - v.closingAt();
            GlassBarrierVisuals.closingShrine(fill, pose, t, vis);
            // The inside test uses the full R rather than the scaled radius.
            GlassBarrierVisuals.draw(buffers::getBuffer, pose, t, vis, cam, cam.lengthSquared() < R * R);
        } else OrbGeometry.sphere(fill, pose, 0, 0, 0, radius, 32, 72, cam,
                0x0c080d, vis, p -> 1f, 0, 0);

        var lines = buffers.getBuffer(GojoShaders.filament());
        // A thin ring sits 0.16 inside the edge, 0.05 above the ground, and scrolls with age.
        OrbGeometry.ring(lines, pose, new Vector3f(0, 0.05f, 0),
                new Vector3f(1, 0, 0), new Vector3f(0, 0, 1), radius - 0.16f, 0.095f, 88,
                OrbMath.argb(0xb43744, 0.52f * vis), 0.03f, 8f, age * 0.12f);
        buffers.submit(ctx.multiBufferSource());
    }

    /**
     * Places one shell vertex at radius R from latitude and longitude. The unit direction doubles
     * as the normal. While closing, `mix` is replaced per vertex from the sweep, the height order
     * and the base damage, and from outside it is re-packed into the red byte. From inside, the
     * attributes are the stage and the damage code. From outside, they are the longitude as 0..1
     * and the latitude mapped from -π/2..π/2 to 0..1.
     */
    private static void shellVertex(com.mojang.blaze3d.vertex.VertexConsumer vc,
            com.mojang.blaze3d.vertex.PoseStack.Pose pose, float lat, float lon, float stage,
            int colour, float mix, boolean inside, float[] breach, float fade) {
        float x = (float) Math.cos(lat) * (float) Math.cos(lon);
        float z = (float) Math.cos(lat) * (float) Math.sin(lon);
        float y = (float) Math.sin(lat);
        if (breach != null) {
            mix = GlassBarrierVisuals.local(breach[0], GlassBarrierVisuals.order(y), breach[1]);
            if (!inside) colour = OrbMath.argb(0xffffff, fade) & ~0xff0000
                    | (Math.round(mix * 255f) & 0xff) << 16;
        }
        float signed = inside ? stage : lon / (2f * (float) Math.PI);
        float wake = inside ? (mix >= 0f ? -mix - 1e-3f : 0f)
                : 0.5f + lat / (float) Math.PI;
        OrbGeometry.vertex(vc, pose, R * x, R * y, R * z, signed, wake, colour, x, y, z);
    }

    /**
     * Fills the floor as rings from the centre out to R × floor, for example 11.4 at floor 0.5,
     * using the same vertex order as the shell.
     */
    static void disk(com.mojang.blaze3d.vertex.VertexConsumer vc,
            com.mojang.blaze3d.vertex.PoseStack.Pose pose, float floor, float stage,
            int colour, float mix, float[] breach, int rad, int lon) {
        float radius = R * floor;
        for (int i = 0; i < rad; i++) {
            float l0 = radius * i / rad, l1 = radius * (i + 1) / rad;
            for (int s = 0; s < lon; s++) {
                float p0 = (float) (Math.PI * 2 * s / lon);
                float p1 = (float) (Math.PI * 2 * (s + 1) / lon);
                floorVertex(vc, pose, l0, p0, stage, colour, mix, breach);
                floorVertex(vc, pose, l0, p1, stage, colour, mix, breach);
                floorVertex(vc, pose, l1, p1, stage, colour, mix, breach);
                floorVertex(vc, pose, l1, p0, stage, colour, mix, breach);
            }
        }
    }

    /**
     * Emits one floor vertex 0.012 above the ground. While closing, the damage comes from the
     * floor order of the normalized radius. The second attribute is -mix - 0.001 for damage, or 1
     * otherwise.
     */
    private static void floorVertex(com.mojang.blaze3d.vertex.VertexConsumer vc,
            com.mojang.blaze3d.vertex.PoseStack.Pose pose, float local, float longitude,
            float stage, int colour, float mix, float[] breach) {
        if (breach != null) {
            mix = GlassBarrierVisuals.local(breach[0], GlassBarrierVisuals.floorOrder(local / R), breach[1]);
        }
        float x = local * (float) Math.cos(longitude), z = local * (float) Math.sin(longitude);
        // Normal of the sphere's lower half above this floor point.
        float ny = -(float) Math.sqrt(Math.max(0f, 1f - local * local / (R * R)));
        OrbGeometry.vertex(vc, pose, x, 0.012f, z, stage,
                mix >= 0f ? -mix - 1e-3f : 1f, colour, x / R, ny, z / R);
    }
}
