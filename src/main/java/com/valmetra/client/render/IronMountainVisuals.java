/*
 * Draws one Iron Mountain domain each frame, collecting geometry in a GojoLayers.Buffers that is
 * submitted once at the end. Visibility, floor and wall values derived from the domain's visual
 * age decide what appears. Nothing is drawn when visibility is near zero. An overtaken domain
 * shows only its shattering barrier while closing. Otherwise the camera sees either a sky quad,
 * when it is inside and the walls are fully up, or a red shell dome with a dark floor disk,
 * followed by the interior chamber, the clash overlay, the barrier or its cracks, and the clash
 * group. chamber() and lavaFalls() place a mesh, a ring of twelve flames and nine lava streams
 * around a radius of about 16.5.
 */
package com.valmetra.client.render;

import com.valmetra.client.ClientDomain;
import com.valmetra.client.anim.CombatMovement;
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
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Sky, walls, floor and interior of the Iron Mountain domain. */
public final class IronMountainVisuals {
    /**
     * Clash state comes from ClashPresentation.view for this domain and partial tick.
     */
    public static void render(
            AzRendererPipelineContext<UUID, UnlimitedVoidEntity> context) {
        UnlimitedVoidEntity domain = context.animatable();
        Minecraft client = Minecraft.getInstance();
        float age = ClientDomain.visualAge(domain, context.partialTick());
        float visibility = DomainRules.visibility(age, domain.closingAt());
        float dome = DomainRules.floor(age);
        float sides = DomainRules.walls(age);
        // Returns before any buffers are allocated.
        if (visibility < 0.001F) {
            return;
        }
        // An overtaken domain never reaches the normal path. While closing it draws only the
        // barrier, timed from closingAt, and otherwise it draws nothing at all.
        if (domain.overtaken()) {
            if (domain.closing()) {
                GojoLayers.Buffers buffers = new GojoLayers.Buffers();
                Vec3 camera = client.gameRenderer.mainCamera().position();
                GlassBarrierVisuals.draw(buffers::getBuffer, context.poseStack().last(),
                        age - domain.closingAt(), visibility,
                        camera.subtract(domain.position()).toVector3f(), domain.contains(camera));
                buffers.submit(context.multiBufferSource());
            }
            return;
        }
        Vec3 camera = client.gameRenderer.mainCamera().position();
        boolean inside = domain.contains(camera);
        Vector3f relativeCamera = camera.subtract(domain.position()).toVector3f();
        var presentation = ClashPresentation.view(domain, context.partialTick());
        ClashingDomain remoteSource = presentation.opponent();
        // During a clash only the host that DomainClash.visualHost picks for this camera draws. If
        // that host is another domain this one returns, and a null host lets drawing continue.
        ClashingDomain liveHost = domain.clashing() ? DomainClash.visualHost(domain, camera) : null;
        if (liveHost != null && liveHost != domain) {
            return;
        }
        float progress = presentation.progress();
        // Equal to the clash progress only when an opponent exists and is stronger, otherwise 0.
        // For example, opponent strength 5 against 3 with progress 0.4 gives 0.4.
        float important = remoteSource != null
                && DomainClash.strength(remoteSource) > DomainClash.strength(domain) ? progress : 0.0F;
        Vector3f waveOrigin = presentation.direction();
        GojoLayers.Buffers buffers = new GojoLayers.Buffers();
        PoseStack stack = context.poseStack();
        PoseStack.Pose pose = stack.last();
        // Ramps from 0 to 1 over the 40 ticks after closingAt: 20 ticks after closing gives 0.5.
        float localCrush = domain.closing()
                ? OrbMath.clamp01((age - domain.closingAt()) / 40.0F) : 0.0F;
        // The four sky vertices all sit at the origin and differ only in their UV1 corner, so
        // corner identity reaches the ironSky shader through UV1 alone.
        if (inside && sides >= 0.9999F) {
            VertexConsumer glass = buffers.getBuffer(HometownShaders.ironSky());
            // Below -2 while closing (from -2 down to -3 as the crush completes), and the
            // important value otherwise.
            float glassShatter = domain.closing() ? -2.0F - localCrush : important;
            // UV1 corner pairs: (0,0), (1,0), (1,1), (0,1)
            int[] corners = {0, 0, 1, 0, 1, 1, 0, 1};
            for (int corner = 0; corner < 4; corner++) {
                OrbGeometry.vertex(glass, pose, 0.0F, 0.0F, 0.0F, age, glassShatter,
                        OrbMath.argb(remoteSource != null && important > 0.0F
                                ? presentation.tag() : 0xffffff, visibility),
                        waveOrigin.x, waveOrigin.y, waveOrigin.z);
                glass.setUv1(corners[corner * 2], corners[corner * 2 + 1]);
            }
        } else if (dome > 0.001F) {
            VertexConsumer red = buffers.getBuffer(HometownShaders.shell());
            int latitudes = ClientConfig.segments(32, 16);
            int longitudes = ClientConfig.segments(96, 40);
            // Each hemisphere spans latitude 0 to π/2 scaled by sides, so sides = 0.5 covers π/4.
            // The loop below mirrors this span with hemisphere -1 and 1.
            float arc = 1.5707964F * sides;
            for (int hemisphere : new int[] {-1, 1}) for (int row = 0; row < latitudes; row++) for (int column = 0; column < longitudes; column++) {
                float fromRow = arc * row / latitudes * hemisphere;
                float toRow = arc * (row + 1) / latitudes * hemisphere;
                float fromColumn = (float) (6.283185307179586 * column / longitudes);
                float toColumn = (float) (6.283185307179586 * (column + 1) / longitudes);
                // Emits the cell's four corners in quad winding order: (from, from), (from, to),
                // (to, to), (to, from).
                HometownDomainVisuals.shell(red, pose, fromRow, fromColumn, progress, visibility, localCrush, domain.broken());
                HometownDomainVisuals.shell(red, pose, fromRow, toColumn, progress, visibility, localCrush, domain.broken());
                HometownDomainVisuals.shell(red, pose, toRow, toColumn, progress, visibility, localCrush, domain.broken());
                HometownDomainVisuals.shell(red, pose, toRow, fromColumn, progress, visibility, localCrush, domain.broken());
            }
            // The floor disk is built from quads whose first and fourth vertices both sit at the
            // centre, so each column forms a triangle wedge. The radius grows to 22.8 times the
            // floor value, at a height of 0.02.
            for (int column = 0; column < longitudes; column++) {
                float fromColumn = (float) (6.283185307179586 * column / longitudes);
                float toColumn = (float) (6.283185307179586 * (column + 1) / longitudes);
                float floorRadius = 22.8F * dome;
                int dark = OrbMath.argb(0, visibility);
                OrbGeometry.vertex(red, pose, 0.0F, 0.02F, 0.0F, 0.0F, 0.0F, dark);
                OrbGeometry.vertex(red, pose, floorRadius * (float) Math.cos(fromColumn), 0.02F,
                        floorRadius * (float) Math.sin(fromColumn), 0.0F, 0.0F, dark);
                OrbGeometry.vertex(red, pose, floorRadius * (float) Math.cos(toColumn), 0.02F,
                        floorRadius * (float) Math.sin(toColumn), 0.0F, 0.0F, dark);
                OrbGeometry.vertex(red, pose, 0.0F, 0.02F, 0.0F, 0.0F, 0.0F, dark);
            }
        }
        // Fades in between ages 42 and 82, scales with visibility, and disappears as a stronger
        // opponent's progress approaches 1.
        float revelation = OrbMath.smoothstep(42.0F, 82.0F, age) * visibility
                * (1.0F - important);
        if (inside && revelation > 0.001F) {
            chamber(buffers, stack, age, revelation, relativeCamera);
        }
        // Drawn only for an inside camera, against a stronger opponent, when the presentation
        // weight at index 3 is positive.
        if (inside && important > 0.0F && presentation.weight(3) > 0.0F) {
            MutualLoveGeometry.draw(buffers.getBuffer(HometownShaders.loveCity()),
                    pose, 2.0F + important, visibility * presentation.weight(3),
                    waveOrigin);
        }
        // Closing draws the full barrier. Otherwise any clash progress shows cracks, with a
        // strength of 0.36 times progress.
        if (domain.closing()) {
            GlassBarrierVisuals.draw(buffers::getBuffer, pose, age - domain.closingAt(),
                    visibility, relativeCamera, inside);
        } else if (progress > 0.0F) {
            GlassBarrierVisuals.cracks(buffers::getBuffer, pose, 0.36F * progress,
                    visibility, relativeCamera);
        }
        // Timed by world game time plus the partial tick rather than by the domain's visual age.
        ClashVisuals.drawGroup(buffers::getBuffer, pose, domain.position(), domain,
                client.level.getGameTime() + context.partialTick(), relativeCamera);
        // Everything collected above reaches the buffer source in this single submit.
        buffers.submit(context.multiBufferSource());
    }

    public static void chamber(GojoLayers.Buffers buffers, PoseStack stack,
                               float age, float opacity, Vector3f camera) {
        // The push and pop keep the rising offset limited to the mesh, so the flames and lava
        // below use the untranslated pose.
        stack.pushPose();
        // Starts at age 32 and spans 54 ticks: at age 59 the input is 0.5, and the mesh rises from
        // 4 below the origin to 0 as the eased value goes from 0 to 1.
        float enter = CombatMovement.ease((age - 32.0F) / 54.0F);
        stack.translate(0.0F, -4.0F * (1.0F - enter), 0.0F);
        JogoMesh.draw("iron_mountain", buffers.getBuffer(HometownShaders.jogoMesh()),
                stack, age, opacity);
        stack.popPose();

        // Twelve flames evenly spaced on a ring of radius 16.5 at height 2, rotated by 0.22 rad.
        // Offsetting each one's age by index × 7 keeps them out of phase.
        for (int index = 0; index < 12; index++) {
            float angle = index * 6.2831855F / 12.0F + 0.22F;
            JogoRenderer.flames(buffers, stack,
                    new Vector3f((float) Math.cos(angle) * 16.5F, 2.0F,
                            (float) Math.sin(angle) * 16.5F),
                    camera, age + index * 7, 3.8F, opacity * 0.8F, 10);
        }
        lavaFalls(buffers, stack, age, opacity, camera);
    }

    /**
     * Nine falls spaced around the ring, each drawn as one or more filaments of 18 points that run
     * from a top height of 5.5 to 11.5, set by sin(index·2.4), down to y = 0.35 at the last
     * segment.
     */
    private static void lavaFalls(GojoLayers.Buffers buffers, PoseStack stack,
                                  float age, float opacity, Vector3f camera) {
        VertexConsumer streams = buffers.getBuffer(GojoShaders.filament());
        // Forced to at least one, so a config value of 0 still draws a single filament per fall.
        int filaments = Math.max(1, ClientConfig.effectCount(3));
        int segmentCount = 18;
        for (int index = 0; index < 9; index++) {
            for (int filament = 0; filament < filaments; filament++) {
                float angle = index * 6.2831855F / 9.0F + 0.23F;
                float height = 8.5F + 3.0F * (float) Math.sin(index * 2.4F);
                var points = new Vector3f[segmentCount];
                var widths = new float[segmentCount];
                var colors = new int[segmentCount];
                for (int segment = 0; segment < segmentCount; segment++) {
                    float fraction = segment / (float) (segmentCount - 1);
                    float y = height * (1.0F - fraction) + 0.35F;
                    // Later filaments sit 0.11 further out, and the radius wobbles by ±0.18 along
                    // the fall and over time.
                    float radius = 16.4F + (float) Math.sin(fraction * 7.0F
                            + age * 0.09F + index) * 0.18F + filament * 0.11F;
                    points[segment] = new Vector3f((float) Math.cos(angle) * radius, y,
                            (float) Math.sin(angle) * radius);
                    // Width follows sin(π·fraction), so it is 0 at both ends and widest halfway
                    // down. It grows by 0.36 per filament and flickers between 0.8 and 1.0 of that
                    // size.
                    widths[segment] = (0.4F + filament * 0.36F)
                            * (float) Math.sin(Math.PI * fraction) * opacity
                            * (0.9F + 0.1F * (float) Math.sin(age * 0.25F - fraction * 20.0F));
                    // Filament 0 is pale yellow, 1 is orange, and every later filament uses the
                    // deep red.
                    int color = filament == 0 ? 0xfff4b3
                            : filament == 1 ? 0xffba32 : 0xec5417;
                    colors[segment] = OrbMath.argb(color, opacity * 0.85F);
                }
                OrbGeometry.streak(streams, stack.last(), points, widths, colors, segmentCount, camera);
                // Only the first, palest filament also gets the fire tube, drawn along the same
                // points.
                if (filament == 0) {
                    JogoRenderer.tube(buffers.getBuffer(GojoShaders.jogoFire()), stack.last(),
                            points, widths, colors);
                }
            }
        }
    }

    private IronMountainVisuals() {
    }
}
