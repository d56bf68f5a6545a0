/*
 * Draws the shadow garden of an UnlimitedVoidEntity domain on the client. render measures the
 * camera against the domain, works out visibility, clash and closing amounts, and writes every
 * layer into one shared GojoLayers.Buffers before a single submit at the end. The layers are a sky
 * surface or an outer shell with an ink floor, ink splashes, a spine with arms, footstep ripples
 * and barrier glass. A domain that is clashing draws only when it is the chosen visual host. The
 * private helpers emit four vertices per cell or tube side, so their output forms quads.
 */
package com.valmetra.client.render;

import com.valmetra.client.ClientDomain;
import com.valmetra.config.ClientConfig;
import com.valmetra.domain.DomainClash;
import com.valmetra.domain.DomainRules;
import com.valmetra.entity.ClashingDomain;
import com.valmetra.entity.UnlimitedVoidEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.UUID;

import mod.azure.azurelib.render.AzRendererPipelineContext;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class ShadowGardenVisuals {
    /**
     * Floor radius in blocks: inkVertex caps the floor at 22.75, just inside it, and footsteps
     * drops any ripple whose ring would reach it.
     */
    private static final float RADIUS = 22.8F;
    /**
     * Two pi as a float, used to turn segment indices into angles.
     */
    private static final float TAU = 6.2831855F;
    /**
     * Height of the ink floor above the domain origin; inkSplashes repeats the same 0.033 as a
     * literal for the base of each splash.
     */
    private static final float FLOOR = 0.033F;

    public static void render(AzRendererPipelineContext<UUID, UnlimitedVoidEntity> pipeline) {
        var domain = pipeline.animatable(); var mc = Minecraft.getInstance();
        var camera = mc.gameRenderer.mainCamera().position();
        // The camera position relative to the domain centre, which the glass barrier and clash
        // helpers take in the domain's own frame.
        var cameraLocal = camera.subtract(domain.position()).toVector3f();
        boolean inside = domain.contains(camera);
        float age = ClientDomain.visualAge(domain, pipeline.partialTick());
        float visible = DomainRules.visibility(age, domain.closingAt());
        // Returning here, before any buffers exist, means an invisible domain costs nothing more
        // than these few queries.
        if (visible < 0.001F) return;

        var buffers = new GojoLayers.Buffers();
        var pose = pipeline.poseStack().last();
        // An overtaken domain draws nothing of its own; it only shows the glass barrier while
        // closing, and otherwise returns without submitting.
        if (domain.overtaken()) {
            if (domain.closing()) { GlassBarrierVisuals.draw(buffers::getBuffer, pose, age - domain.closingAt(), visible, cameraLocal, inside); buffers.submit(pipeline.multiBufferSource()); }
            return;
        }
        ClashingDomain clashingHost = domain.clashing() ? DomainClash.visualHost(domain, camera) : null;
        // With two clashing domains, only the host picked for this camera draws, so the shared
        // clash scene is not drawn twice.
        if (clashingHost != null && clashingHost != domain) return;

        var clash = ClashPresentation.view(domain, pipeline.partialTick());
        var opponent = clash.opponent(); float contest = clash.progress();
        // Collapse follows the clash progress only when the opponent is strictly stronger; equal
        // or weaker opponents leave it at zero, so the garden never fades for a tie.
        float collapse = opponent != null && DomainClash.strength(opponent) > DomainClash.strength(domain) ? contest : 0.0F;
        float gardenFloor = DomainRules.floor(age), sphere = DomainRules.walls(age);
        // Closing runs over 40 ticks: ten ticks after closingAt gives 10 / 40 = 0.25, and from 40
        // ticks on it stays clamped at 1.
        float endProgress = domain.closing() ? OrbMath.clamp01((age - domain.closingAt()) / 40.0F) : 0.0F;

        // Once the camera is inside fully unfolded walls, one sky quad replaces the shell. Its
        // four vertices all sit at the origin and differ only in the UV1 corner set after each
        // one.
        if (inside && sphere >= 0.9999F) {
            var surface = buffers.getBuffer(HometownShaders.gardenSky());
            // The shader tag is -2 minus the end progress while closing, running from -2 down to
            // -3, and the collapse amount otherwise.
            float tag = domain.closing() ? -2.0F - endProgress : collapse;
            var sun = clash.direction();
            // The sky is tinted with the clash colour only while collapsing, and is white
            // otherwise.
            int ink = OrbMath.argb(collapse > 0.0F ? clash.tag() : 0xffffff, visible);
            for (var corner : new int[][]{{0, 0}, {1, 0}, {1, 1}, {0, 1}}) {
                OrbGeometry.vertex(surface, pose, 0, 0, 0, age, tag, ink, sun.x, sun.y, sun.z); surface.setUv1(corner[0], corner[1]);
            }
        } else if (gardenFloor > 0.001F) shell(buffers.getBuffer(HometownShaders.shell()), pose, sphere, gardenFloor, contest, visible, endProgress, domain.broken(), age);

        // Soul layers appear through a smoothstep of age between 32 and 74, scaled by the overall
        // visibility.
        float soulAmount = OrbMath.smoothstep(32.0F, 74.0F, age) * visible;
        if (inside && soulAmount > 0.01F) {
            var souls = buffers.getBuffer(HometownShaders.soulHands());
            // Each soul layer is faded by one minus collapse, so a losing clash thins them out.
            inkSplashes(souls, pose, age, soulAmount * (1.0F - collapse), gardenFloor, domain.getId());
            spine(souls, pose, age, soulAmount * (1.0F - collapse));
            // Footstep rings are drawn only once the domain is fully open.
            if (domain.fullyOpen()) footsteps(buffers.getBuffer(RenderTypes.eyes(BlueSphereLayer.LINE)), pose, domain, mc.level.getGameTime(), pipeline.partialTick(), soulAmount * (1.0F - collapse));
            if (collapse > 0.0F && clash.weight(3) > 0.0F) MutualLoveGeometry.draw(buffers.getBuffer(HometownShaders.loveCity()), pose, 2.0F + collapse, visible * clash.weight(3), clash.direction());
        }
        // Closing draws the full barrier; otherwise an active contest draws only cracks, scaled to
        // 0.36 of the contest amount.
        if (domain.closing()) GlassBarrierVisuals.draw(buffers::getBuffer, pose, age - domain.closingAt(), visible, cameraLocal, inside);
        else if (contest > 0.0F) GlassBarrierVisuals.cracks(buffers::getBuffer, pose, 0.36F * contest, visible, cameraLocal);
        ClashVisuals.drawGroup(buffers::getBuffer, pose, domain.position(), domain, mc.level.getGameTime() + pipeline.partialTick(), cameraLocal);
        // Everything written to the shared buffers is handed to the pipeline's buffer source here,
        // once per frame.
        buffers.submit(pipeline.multiBufferSource());
    }

    /**
     * Draws the outer walls as bands of latitude by meridian quads, then the floor as rings of
     * quads. Both densities come from ClientConfig.segments.
     */
    private static void shell(VertexConsumer surface, PoseStack.Pose pose, float wallUnfold, float floorUnfold, float loveAmount, float alpha, float endProgress, boolean openEnd, float age) {
        int bands = ClientConfig.segments(28, 14), meridians = ClientConfig.segments(88, 36);
        // The wall angle sweeps from zero out to plus and minus a quarter turn times wallUnfold,
        // once for each side, so a full unfold covers both halves.
        float arc = 1.57079632679F * wallUnfold;
        if (wallUnfold > 0.001F) for (int side : new int[]{-1, 1}) for (int band = 0; band < bands; band++) for (int meridian = 0; meridian < meridians; meridian++) {
            float t0 = arc * band / bands * side, t1 = arc * (band + 1) / bands * side;
            float m0 = TAU * meridian / meridians, m1 = TAU * (meridian + 1) / meridians;
            HometownDomainVisuals.shell(surface, pose, t0, m0, loveAmount, alpha, endProgress, openEnd);
            HometownDomainVisuals.shell(surface, pose, t0, m1, loveAmount, alpha, endProgress, openEnd);
            HometownDomainVisuals.shell(surface, pose, t1, m1, loveAmount, alpha, endProgress, openEnd);
            HometownDomainVisuals.shell(surface, pose, t1, m0, loveAmount, alpha, endProgress, openEnd);
        }

        // The floor is 12 rings from the centre out to floorUnfold times RADIUS: at floorUnfold
        // 0.5 the outer edge is at 11.4. The innermost ring has r0 = 0, so its inner vertices meet
        // at the centre.
        int radialBands = 12;
        for (int band = 0; band < radialBands; band++) for (int meridian = 0; meridian < meridians; meridian++) {
            float m0 = meridian * TAU / meridians, m1 = (meridian + 1) * TAU / meridians;
            float r0 = floorUnfold * RADIUS * band / radialBands, r1 = floorUnfold * RADIUS * (band + 1) / radialBands;
            inkVertex(surface, pose, r0, m0, age, alpha, floorUnfold);
            inkVertex(surface, pose, r1, m0, age, alpha, floorUnfold);
            inkVertex(surface, pose, r1, m1, age, alpha, floorUnfold);
            inkVertex(surface, pose, r0, m1, age, alpha, floorUnfold);
        }
    }

    private static void inkVertex(VertexConsumer surface, PoseStack.Pose pose, float radius, float theta, float age, float alpha, float floorUnfold) {
        // A marble pattern: sine rings along the radius, bent by a slower angular sine, both
        // drifting with age.
        float marble = (float) Math.sin(radius * 1.2F - age * 0.14F + Math.sin(theta * 4.0F + age * 0.043F) * 1.35F);
        // Raising the positive part of the marble to the ninth power keeps only thin bright veins;
        // the value stays between 4 and 38.
        int value = 4 + Math.round(34.0F * (float) Math.pow(Math.max(0.0F, marble), 9.0));
        // The edge wobbles by up to 5.5 percent while the floor unfolds. The wobble fades to zero
        // at full unfold, and the radius is capped at 22.75.
        float r = Math.min(22.75F, radius * (1.0F + 0.055F * (1.0F - floorUnfold) * (float) Math.sin(theta * 7.0F + age * 0.08F)));
        // Red is value / 2 and green value / 3 by integer division, so a value of 38 gives the
        // colour (19, 12, 38).
        OrbGeometry.vertex(surface, pose, (float) Math.cos(theta) * r, FLOOR, (float) Math.sin(theta) * r, 0, 0, OrbMath.argb(value / 2 << 16 | value / 3 << 8 | value, alpha));
    }

    private static void inkSplashes(VertexConsumer surface, PoseStack.Pose pose, float age, float alpha, float floorUnfold, int seed) {
        // The splash count comes from ClientConfig.effectCount with 34 as its base.
        int drops = ClientConfig.effectCount(34);
        // Persistence drops from 1 toward 0 between ages 80 and 108, which shrinks the extra
        // height of each splash.
        float persistence = 1.0F - OrbMath.smoothstep(80.0F, 108.0F, age);
        for (int drop = 0; drop < drops; drop++) {
            // Each drop cycles with age, with a phase from a hash of its index and the domain id,
            // so domains do not splash in step.
            float progress = OrbMath.frac(age * 0.044F + OrbMath.hash01(drop * 329 + seed));
            // The profile rises from 0 to 1 and back over one cycle; it scales the width, height
            // and alpha of the splash together.
            float profile = (float) Math.sin(Math.PI * progress);
            // Stepping by the golden angle in radians spreads the drops evenly around the floor.
            float theta = drop * 2.39996F;
            // The radius is 2.4 plus up to 17.8 times a hash, scaled by floorUnfold so splashes
            // ride the unfolding floor.
            float radius = (2.4F + OrbMath.hash01(drop * 821 + seed) * 17.8F) * floorUnfold;
            Vec3 base = new Vec3((float) Math.cos(theta) * radius, 0.033F, (float) Math.sin(theta) * radius);
            // The waist hash has no seed, so a given drop index has the same waist in every
            // domain.
            float waist = 0.13F + 0.20F * OrbMath.hash01(drop * 157);
            Vec3 tip = base.add(Math.cos(theta) * progress * 0.6, waist + profile * (0.42F + persistence * 2.1F) * (0.45F + OrbMath.hash01(drop * 211)), Math.sin(theta) * progress * 0.6);
            // At both ends of a cycle the profile is 0, which makes the alpha 0 as well, so tube
            // returns before building a zero-width tube.
            tube(surface, pose, base, tip, waist * profile, 0.02F, alpha * profile, 0x1d152f);
            // Only every third drop grows a small droplet above its tip.
            if (drop % 3 == 0) {
                Vec3 droplet = tip;
                float dropletSize = waist * 0.45F * profile;
                tube(surface, pose, droplet, droplet.add(0.0, dropletSize * 1.55, 0.0), dropletSize, 0.025F, alpha * profile, 0x43335d);
            }
        }
    }

    private static void footsteps(VertexConsumer lines, PoseStack.Pose pose, UnlimitedVoidEntity domain, long time, float partialTick, float alpha) {
        var east = new Vector3f(1.0F, 0.0F, 0.0F);
        var south = new Vector3f(0.0F, 0.0F, 1.0F);
        for (var ripple : ClientDomain.ripples()) {
            // Ripples are shared across domains, so only those tagged with this domain's id are
            // drawn.
            if (ripple.domainId() != domain.getId()) continue;
            var local = ripple.point().subtract(domain.position());
            // A ripple lives for 32 ticks and grows from 0.12 to 1.77 blocks. Its alpha falls with
            // the square of the time left: at progress 0.5 it is 0.42 × 0.25 × alpha.
            float progress = OrbMath.clamp01(((time - ripple.started()) + partialTick) / 32.0F);
            float radius = 0.12F + progress * 1.65F;
            // Ripples whose ring would reach the floor's edge are skipped.
            if (local.horizontalDistance() + radius >= RADIUS) continue;
            OrbGeometry.ring(lines, pose, new Vector3f((float) local.x, 0.053F, (float) local.z), east, south, radius, 0.03F, 24, OrbMath.argb(0x715c9d, 0.42F * alpha * (1.0F - progress) * (1.0F - progress)), 0.021F, 5.0F, (time + partialTick) * 0.14F);
        }
    }

    private static void spine(VertexConsumer surface, PoseStack.Pose pose, float age, float alpha) {
        // The spine appears through a smoothstep of age between 54 and 92. Until then it sits up
        // to 5.5 blocks lower and rises as arrival grows.
        float arrival = OrbMath.smoothstep(54.0F, 92.0F, age);
        if (arrival < 0.01F || alpha < 0.015F) return;
        // There are twelve joints, stacked about 1.3 blocks apart at z about 10.4. They sway
        // sideways with age, and each one gets a little wider with height.
        for (int joint = 0; joint < 12; joint++) {
            double y = 2.35 + joint * 1.30 + Math.sin(joint * 0.71) * 0.24 - (1.0F - arrival) * 5.5;
            double x = Math.sin(joint * 0.44 + age * 0.029) * (1.21 + joint * 0.04), z = 10.40 + Math.cos(joint * 0.41) * 1.46;
            Vec3 vertebra = new Vec3(x, y, z);
            float radius = 1.18F + joint * 0.045F;
            // Three stacked frustums shape each vertebra, widening then narrowing, with the radius
            // matching where one segment meets the next.
            tube(surface, pose, vertebra.add(0, -0.73, 0), vertebra.add(0, -0.38, 0), radius * 0.68F, radius, alpha * arrival, 0x242031);
            tube(surface, pose, vertebra.add(0, -0.38, 0), vertebra.add(0, 0.27, 0), radius, radius * 0.85F, alpha * arrival, 0x4a415d);
            tube(surface, pose, vertebra.add(0, 0.27, 0), vertebra.add(0, 0.65, 0), radius * 0.85F, radius * 0.57F, alpha * arrival, 0x2b2338);
            // Each joint has one arm per side, from a root near the spine through an elbow to a
            // hand that tapers to almost a point. The hand bobs with age.
            for (int side : new int[]{-1, 1}) {
                Vec3 root = vertebra.add(side * 0.62, 0.04, 0.14), elbow, hand;
                double bend = Math.sin(joint * 2.1 + side * 1.4);
                elbow = vertebra.add(side * (2.0 + joint * 0.095 + bend * 0.36), -0.47 + bend * 0.11, -0.18 + bend * 0.2);
                hand = vertebra.add(side * (3.0 + joint * 0.115 + bend * 0.62), -1.58 - Math.sin(age * 0.061 + joint) * 0.27 + bend * 0.26, 0.36 + bend * 0.38);
                tube(surface, pose, root, elbow, 0.51F, 0.30F, alpha * arrival, 0x332a45);
                tube(surface, pose, elbow, hand, 0.30F, 0.018F, alpha * arrival, 0x34274a);
            }
        }
    }

    private static void tube(VertexConsumer surface, PoseStack.Pose pose, Vec3 start, Vec3 end, float startRadius, float endRadius, float alpha, int rgb) {
        // Tubes below this alpha are skipped; callers rely on this to drop faded or degenerate
        // pieces.
        if (alpha < 0.015F) return;
        var axis = end.subtract(start).normalize();
        // The reference axis changes to x when the tube is nearly vertical, so the cross product
        // never comes from two almost parallel vectors.
        var oneSide = axis.cross(Math.abs(axis.y) > 0.85 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        // The tube is an eight-sided frustum, with each side a quad from startRadius to endRadius.
        var otherSide = axis.cross(oneSide); int sides = 8;
        for (int side = 0; side < sides; side++) {
            double a0 = TAU * side / sides, a1 = TAU * (side + 1) / sides;
            var u0 = oneSide.scale(Math.cos(a0)).add(otherSide.scale(Math.sin(a0)));
            var u1 = oneSide.scale(Math.cos(a1)).add(otherSide.scale(Math.sin(a1)));
            // Shading runs from 0.74 to 1.0, brightest on the side facing angle 0.7, and is
            // applied to each colour channel.
            float light = 0.74F + 0.26F * (float) Math.cos(a0 - 0.7);
            int color = OrbMath.argb(Math.round(((rgb >> 16) & 0xff) * light) << 16 | Math.round(((rgb >> 8) & 0xff) * light) << 8 | Math.round((rgb & 0xff) * light), alpha);
            vertex(surface, pose, start.add(u0.scale(startRadius)), u0, color);
            vertex(surface, pose, start.add(u1.scale(startRadius)), u1, color);
            vertex(surface, pose, end.add(u1.scale(endRadius)), u1, color);
            vertex(surface, pose, end.add(u0.scale(endRadius)), u0, color);
        }
    }

    /**
     * Passes a Vec3 point and its normal to OrbGeometry.vertex with zero UVs.
     */
    private static void vertex(VertexConsumer surface, PoseStack.Pose pose, Vec3 point, Vec3 normal, int color) {
        OrbGeometry.vertex(surface, pose, (float) point.x, (float) point.y, (float) point.z, 0, 0, color, (float) normal.x, (float) normal.y, (float) normal.z);
    }

    private ShadowGardenVisuals() {}
}
