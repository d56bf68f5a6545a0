/*
 * Draws the soul domain's client-side visuals each frame from the render pipeline context. render
 * turns the visual age into visibility, floor and wall growth through DomainRules. It then draws
 * an inside sky quad, an outside shell and floor, or only a collapsing glass barrier when the
 * domain is overtaken. All geometry goes into one GojoLayers.Buffers, which is submitted once at
 * the end. opening and chamber place SoulHandMesh hands on the shared PoseStack, pairing every
 * push with a pop, and both follow the same age so their fades line up with the clap at CLAP_TICK.
 */
package com.valmetra.client.render;

import com.valmetra.client.ClientDomain;
import com.valmetra.client.anim.CombatMovement;
import com.valmetra.config.ClientConfig;
import com.valmetra.config.EffectQuality;
import com.valmetra.domain.DomainClash;
import com.valmetra.domain.DomainRules;
import com.valmetra.entity.ClashingDomain;
import com.valmetra.entity.UnlimitedVoidEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.UUID;

import mod.azure.azurelib.render.AzRendererPipelineContext;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class SoulDomainVisuals {
    /**
     * Age at which the two opening hands meet; the frames after it drive the outward bounce and
     * the rebound scale pulse.
     */
    public static final float CLAP_TICK = 48f;
    /**
     * Ticks the hands take to close their gap, starting at age 30, so the flight ends at age 48,
     * matching CLAP_TICK.
     */
    public static final float CLAP_FLIGHT = 18f;

    public static void render(AzRendererPipelineContext<UUID, UnlimitedVoidEntity> context) {
        var domain = context.animatable();
        var mc = Minecraft.getInstance();
        var age = ClientDomain.visualAge(domain, context.partialTick());
        var visibility = DomainRules.visibility(age, domain.closingAt());
        var floor = DomainRules.floor(age);
        var walls = DomainRules.walls(age);
        // Checked before any layer buffer is requested, so a faded domain allocates no buffers.
        if (visibility < .001f) return;
        if (domain.overtaken()) {
            if (domain.closing()) {
                var buffers = new GojoLayers.Buffers();
                var camera = mc.gameRenderer.mainCamera().position();
                GlassBarrierVisuals.draw(buffers::getBuffer, context.poseStack().last(), age - domain.closingAt(), visibility, camera.subtract(domain.position()).toVector3f(), domain.contains(camera));
                buffers.submit(context.multiBufferSource());
            }
            return;
        }
        // The camera offset is taken from the domain centre because geometry is drawn in the
        // entity's local pose, while contains still receives the world position.
        var camera = mc.gameRenderer.mainCamera().position().subtract(domain.position());
        var inside = domain.contains(mc.gameRenderer.mainCamera().position());
        var cam = camera.toVector3f();
        var presentation = ClashPresentation.view(domain, context.partialTick());
        var challenger = presentation.opponent();
        // During a clash only the visual host draws the shared scene.
        var host = domain.clashing() ? com.valmetra.domain.DomainClash.visualHost(domain, mc.gameRenderer.mainCamera().position()) : null;
        // Every other domain in the clash returns here so the shared scene is drawn once; host is
        // null outside a clash, so a lone domain always continues.
        if (host != null && host != domain) return;
        var progress = presentation.progress();
        // The clash only eats into this domain when the opponent is stronger.
        var bulge = challenger != null && DomainClash.strength(challenger) > DomainClash.strength(domain) ? progress : 0f;
        var direction = presentation.direction();
        var layers = new GojoLayers.Buffers();
        var poses = context.poseStack();
        var pose = poses.last();

        // collapse ramps from 0 to 1 over the 40 ticks after closingAt; for example, 20 ticks in
        // gives .5.
        var collapse = domain.closing() ? OrbMath.clamp01((age - domain.closingAt()) / 40f) : 0f;
        // The sky quad replaces the shell only when the camera is inside and the walls are fully
        // grown.
        boolean culturalSky = inside && walls >= .9999f;
        if (culturalSky) {
            var skyVC = layers.getBuffer(HometownShaders.soulSky());
            // A negative stage tells the sky shader the domain is collapsing rather than being invaded.
            var incomingState = domain.closing() ? -2f - collapse : bulge;
            // While closing, the stage runs from -2 down to -3 as collapse goes from 0 to 1; the
            // four vertices share every value and differ only in the UV1 corner written after
            // each.
            for (var side : new int[][]{{0, 0}, {1, 0}, {1, 1}, {0, 1}}) {
                // The quad is tinted with the opponent's tag only while a stronger opponent is
                // pushing in, and is white otherwise.
                OrbGeometry.vertex(skyVC, pose, 0f, 0f, 0f, age, incomingState, OrbMath.argb(challenger != null && bulge > 0f ? presentation.tag() : 0xffffff, visibility), direction.x(), direction.y(), direction.z());
                skyVC.setUv1(side[0], side[1]);
            }
        } else if (floor > .001f) {
            var vc = layers.getBuffer(HometownShaders.shell());
            var latSegments = ClientConfig.segments(32, 16);
            var lonSegments = ClientConfig.segments(96, 40);
            // cap is each hemisphere's latitude reach, pi/2 times walls, so at walls .5 the shell
            // stops 45 degrees above and below the equator.
            var cap = 1.5707964f * walls;
            // Each latitude and longitude cell emits its four corners in winding order as one
            // quad; hemisphere -1 mirrors the latitudes below the equator.
            for (var hemisphere : new int[]{-1, 1}) for (var lat = 0; lat < latSegments; lat++) for (var lon = 0; lon < lonSegments; lon++) {
                var lat0 = cap * lat / latSegments * hemisphere;
                var lat1 = cap * (lat + 1) / latSegments * hemisphere;
                var lon0 = (float) (Math.PI * 2 * lon / lonSegments);
                var lon1 = (float) (Math.PI * 2 * (lon + 1) / lonSegments);
                HometownDomainVisuals.shell(vc, pose, lat0, lon0, progress, visibility, collapse, domain.broken());
                HometownDomainVisuals.shell(vc, pose, lat0, lon1, progress, visibility, collapse, domain.broken());
                HometownDomainVisuals.shell(vc, pose, lat1, lon1, progress, visibility, collapse, domain.broken());
                HometownDomainVisuals.shell(vc, pose, lat1, lon0, progress, visibility, collapse, domain.broken());
            }
            // The floor is a fan of degenerate quads (centre, two rim points, centre again) with
            // radius 22.8 scaled by floor growth, lifted .02 above the origin.
            for (var lon = 0; lon < lonSegments; lon++) {
                var startLon = (float) (Math.PI * 2 * lon / lonSegments);
                var endLon = (float) (Math.PI * 2 * (lon + 1) / lonSegments);
                var floorRadius = 22.8f * floor;
                // Black, at the domain's visibility.
                var c = OrbMath.argb(0, visibility);
                OrbGeometry.vertex(vc, pose, 0f, .02f, 0f, 0f, 0f, c);
                OrbGeometry.vertex(vc, pose, floorRadius * (float) Math.cos(startLon), .02f, floorRadius * (float) Math.sin(startLon), 0f, 0f, c);
                OrbGeometry.vertex(vc, pose, floorRadius * (float) Math.cos(endLon), .02f, floorRadius * (float) Math.sin(endLon), 0f, 0f, c);
                OrbGeometry.vertex(vc, pose, 0f, .02f, 0f, 0f, 0f, c);
            }
        }

        // The chamber fades in between ages 42 and 82, scaled by visibility.
        var contentReveal = OrbMath.smoothstep(42f, 82f, age) * visibility;
        if (inside && contentReveal > .001f) chamber(layers, poses, age, contentReveal, bulge, false);
        // The love city appears only inside while a stronger opponent pushes in with presentation
        // weight 3 above zero; its size grows as 2 plus bulge.
        if (inside && bulge > 0f && presentation.weight(3) > 0f) MutualLoveGeometry.draw(layers.getBuffer(HometownShaders.loveCity()), pose, 2f + bulge, visibility * presentation.weight(3), direction);
        opening(layers, poses, age, visibility);
        // A closing domain shows the full barrier collapse; otherwise a clash in progress shows
        // cracks at .36 of its progress.
        if (domain.closing()) GlassBarrierVisuals.draw(layers::getBuffer, pose, age - domain.closingAt(), visibility, cam, inside);
        else if (progress > 0f) GlassBarrierVisuals.cracks(layers::getBuffer, pose, .36f * progress, visibility, cam);
        // Clash effects run on world game time plus the partial tick rather than domain age, so
        // they are not tied to the opening timeline.
        ClashVisuals.drawGroup(layers::getBuffer, pose, domain.position(), domain, mc.level.getGameTime() + context.partialTick(), cam);
        layers.submit(context.multiBufferSource());
    }

    /** The clapping hand pair of the opening, followed by a ring of hands rising from below. */
    public static void opening(GojoLayers.Buffers layers, PoseStack poses, float age, float visibility) {
        // The pair fades in over ages 10 to 28 and out over 70 to 92; outside that window only the
        // ring below can draw.
        var papers = OrbMath.smoothstep(10f, 28f, age) * (1f - OrbMath.smoothstep(70f, 92f, age)) * visibility;
        // vc stays null until some hand needs it, so the buffer is requested only when something
        // is drawn.
        VertexConsumer vc = null;
        if (papers > .001f) {
            vc = layers.getBuffer(HometownShaders.soulHands());
            // held peaks between ages 30 and 36, spreading the hands 1.1 wider and 8 degrees less
            // tilted just before they fly together.
            var held = OrbMath.smoothstep(16f, 30f, age) * (1f - OrbMath.smoothstep(30f, 36f, age));
            var approachT = Math.clamp((age - 30f) / CLAP_FLIGHT, 0f, 1f);
            var gap = CombatMovement.ease(approachT);
            // frame counts ticks past the clap; at frame 4.5 the bounce is sin(pi/2) * exp(-4.5/7)
            // * .55, about .29.
            var frame = age - CLAP_TICK;
            // Damped bounce outward right after the clap.
            var pattern = frame > 0f ? (float) (Math.sin(Math.min(1f, frame / 9f) * Math.PI) * Math.exp(-frame / 7f)) * .55f : 0f;
            var broken = OrbMath.smoothstep(68f, 92f, age);
            var contact = OrbMath.smoothstep(47f, 60f, age) * (1f - .7f * broken);
            // rebound is a Gaussian pulse centred half a tick after the clap that enlarges the
            // hands by up to 4.5 percent.
            var rebound = (float) Math.exp(-(frame - .5f) * (frame - .5f) / 5f);
            var palmWhite = OrbMath.smoothstep(10f, 32f, age);
            var boneShadow = mix(0x3b3538, 0xd8d3ca, palmWhite);
            for (var side : new int[]{-1, 1}) {
                // Sideways distance is 11 when gap is 0 and 3.6 when gap is 1, before the hold,
                // bounce and break-apart terms are added.
                var local = 3.6f + 7.4f * (1f - gap) + 1.1f * held + pattern + 3.2f * broken;
                var bob = 2.55f + 2.15f * gap + .9f * broken + .05f * (float) Math.sin(age * .31f + side);
                poses.pushPose();
                poses.translate(side * local, bob, 2f - .8f * broken);
                poses.mulPose(Axis.ZP.rotationDegrees(side * (66f + 24f * gap - 8f * held - 24f * broken)));
                poses.mulPose(Axis.YP.rotationDegrees(side * (22f + 10f * broken)));
                var scale = 2.5f * (1f + .045f * rebound);
                // The negative x scale for side -1 mirrors the same mesh into the left hand.
                poses.scale(side * scale, scale, scale);
                SoulHandMesh.draw(vc, poses, .1f + .3f * gap + .85f * contact + .04f * (float) Math.sin(age * .4f + side * 2), papers, boneShadow);
                poses.popPose();
            }
        }

        // The ring has at least six hands, or more when the effect count allows.
        var decorationTotal = Math.max(6, ClientConfig.effectCount(10));
        for (var decoration = 0; decoration < decorationTotal; decoration++) {
            // Multiplying by 7 modulo the total scatters appearance times around the ring; with 10
            // hands, hand 1 maps to 7 and appears at 42 + 7 * 2.2 = 57.4.
            var visibleAt = 42f + (decoration * 7) % decorationTotal * 2.2f;
            var phase = Math.clamp((age - visibleAt) / 15f, 0f, 1f);
            // Hands leave in three groups staggered by 3 ticks according to decoration % 3,
            // sinking 5.5 as framesOut rises.
            var framesOut = OrbMath.smoothstep(86 + decoration % 3 * 3, 108 + decoration % 3 * 3, age);
            var decorationReveal = OrbMath.smoothstep(visibleAt, visibleAt + 5f, age) * (1f - framesOut) * visibility;
            if (decorationReveal <= .001f) continue;
            if (vc == null) vc = layers.getBuffer(HometownShaders.soulHands());
            var around = decoration * 6.2831855f / decorationTotal + .31f;
            var radius = 15.6f + 1.3f * (float) Math.sin(decoration * 2.7f);
            var rise = CombatMovement.ease(phase);
            var rootHeight = -5.8f + 6.6f * rise - 5.5f * framesOut;
            var grip = OrbMath.smoothstep(visibleAt + 8f, visibleAt + 26f, age);
            poses.pushPose();
            poses.translate((float) Math.cos(around) * radius, rootHeight, (float) Math.sin(around) * radius);
            // Yaw follows each hand's angle around the ring, so every hand takes the same
            // orientation relative to the centre.
            poses.mulPose(Axis.YP.rotation(-around - 1.5707964f));
            poses.mulPose(Axis.XP.rotationDegrees(-8f - 30f * grip));
            poses.mulPose(Axis.ZP.rotationDegrees(((decoration & 1) == 0 ? 1 : -1) * (6f + 5f * (float) Math.sin(age * .12f + decoration))));
            var scale = 1.45f + .2f * (float) Math.sin(decoration * 1.9f);
            // Even and odd hands alternate between plain and mirrored meshes.
            poses.scale(((decoration & 1) == 0) ? scale : -scale, scale, scale);
            SoulHandMesh.draw(vc, poses, .05f + .95f * grip + .05f * (float) Math.sin(age * .37f + decoration), decorationReveal, mix(0x5a5556, 0xb9b5ac, grip), false);
            poses.popPose();
        }
    }

    private static float backOut(float value) {
        var strength = 1.9f;
        var inverse = value - 1f;
        return 1f + (strength + 1f) * inverse * inverse * inverse + strength * inverse * inverse;
    }

    /**
     * Blends each RGB channel linearly and truncates the result, dropping alpha; for t .5 between
     * 0x000000 and 0xffffff each channel becomes 127.
     */
    private static int mix(int from, int to, float t) {
        int red = (int) ((from >> 16 & 255) + ((to >> 16 & 255) - (from >> 16 & 255)) * t);
        int green = (int) ((from >> 8 & 255) + ((to >> 8 & 255) - (from >> 8 & 255)) * t);
        int blue = (int) ((from & 255) + ((to & 255) - (from & 255)) * t);
        return red << 16 | green << 8 | blue;
    }

    /** Hands lining the soul chamber, drawn without any clash coverage. */
    public static void chamber(GojoLayers.Buffers layers, PoseStack poses, float age, float reveal) {
        chamber(layers, poses, age, reveal, 0f, false);
    }

    /**
     * Hands lining the soul chamber. Hands covered by a clash at the given progress fade out, or only those
     * are shown when incomingSoul is set.
     */
    public static void chamber(GojoLayers.Buffers layers, PoseStack poses, float age, float reveal, float progress, boolean incomingSoul) {
        var vc = layers.getBuffer(HometownShaders.soulHands());
        var time = age / 20f;
        // Two pairs of large hands closing in above the chamber.
        for (var giant = 0; giant < 2; giant++) for (var side : new int[]{-1, 1}) {
            // Each giant pair opens over 38 ticks, the second pair starting 10 ticks after the
            // first, at age 58.
            var open = CombatMovement.ease(Math.clamp((age - 48f - giant * 10f) / 38f, 0f, 1f));
            if (open <= .001f) continue;
            var idle = (float) Math.sin(time * .74f + giant * 2f);
            var giantX = side * (4.4f + 4.0f * (1f - open) + .12f * idle);
            var giantY = 10.6f + giant * 4.5f + .11f * idle;
            var giantZ = giant == 0 ? -2.0f : 5.0f;
            // At coverage .3, a normal call draws this hand at .7 of its alpha and an incomingSoul
            // call draws it at .3.
            var giantConsumes = ClashPresentation.coverage(giantX, giantY, giantZ, progress);
            var giantAlpha = reveal * open * (incomingSoul ? giantConsumes : 1f - giantConsumes);
            if (giantAlpha <= .001f) continue;
            poses.pushPose();
            poses.translate(giantX, giantY, giantZ);
            poses.mulPose(Axis.ZP.rotationDegrees(side * (94f + 2f * idle)));
            poses.mulPose(Axis.YP.rotationDegrees(side * (18 + giant * 12)));
            var giantScale = 2.26f + giant * .10f;
            poses.scale(side * giantScale, giantScale, giantScale);
            SoulHandMesh.draw(vc, poses, .38f + .36f * open + .05f * idle, giantAlpha, giant == 0 ? 0xc0b5b7 : 0x77707f, true);
            poses.popPose();
        }

        // Detail hands always draw; the rest only as far as the decoration setting allows.
        var hands = SoulChamberLayout.hands();
        for (var handId = 0; handId < hands.length; handId++) {
            var hand = hands[handId];
            if (!hand.detail() && !ClientConfig.decorative(handId)) continue;
            // Each layout hand grows over 45 ticks, starting at age 43 plus its own delay.
            var localT = Math.clamp((age - 43f - hand.delay()) / 45f, 0f, 1f);
            var budget = OrbMath.smootherstep(localT);
            var growth = CombatMovement.ease(localT);
            var contourCoverage = ClashPresentation.coverage(hand.x(), hand.y(), hand.z(), progress);
            var areaAlpha = reveal * budget * (incomingSoul ? contourCoverage : 1f - contourCoverage);
            if (areaAlpha <= .001f) continue;
            // Hands start curled an extra .38 and relax to their layout curl as localT goes from
            // .35 to 1.
            var curl = hand.curl()
                    + .38f * (1f - OrbMath.smoothstep(.35f, 1f, localT))
                    + .045f * (float) Math.sin(time * .68 + handId * 1.7);
            poses.pushPose();
            // The hand starts 3.2 below its layout position and rises into place with growth.
            poses.translate(hand.x(), hand.y() - (1f - growth) * 3.2f + .06f * (float) Math.sin(time * .9f + handId * 1.3f), hand.z());
            poses.mulPose(Axis.YP.rotationDegrees(hand.yaw()));
            poses.mulPose(Axis.ZP.rotationDegrees(hand.roll()));
            poses.mulPose(Axis.XP.rotationDegrees(hand.pitch()));
            var scale = hand.scale() * (.8f + .2f * budget);
            poses.scale(hand.mirror() ? -scale : scale, scale, scale);
            var skin = mix(0x605366, 0xdcd0ce, .59f + .19f * (float) Math.sin(handId * 1.7));
            // The detailed mesh is used only for detail hands, and only when quality is not LOW.
            SoulHandMesh.draw(vc, poses, curl, areaAlpha, skin,
                    hand.detail() && ClientConfig.quality() != com.valmetra.config.EffectQuality.LOW);
            poses.popPose();
        }
    }

    private SoulDomainVisuals() {}
}
