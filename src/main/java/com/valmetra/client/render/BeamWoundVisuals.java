package com.valmetra.client.render;

import com.valmetra.ability.BeamWounds;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.phys.Vec3;

/**
 * Small round wounds left by beam hits, drawn as plates on the faces of the victim's model.
 * Each {@link BeamWounds.Mark} is anchored to the face nearest its impact point, preferring
 * faces whose normal matches the mark's outward direction. The chosen face is cached per mark
 * so the wound stays on that surface as the model moves.
 */
final class BeamWoundVisuals {
    private BeamWoundVisuals() {
    }

    /** Anchored face per mark, kept in a least-recently-used cache of up to 512 entries. */
    private static final Map<Key, Anchor> anchors = new LinkedHashMap<>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Key, Anchor> eldest) {
            return size() > 512;
        }
    };

    /**
     * Draw the marks as face-conforming plates: an outer rim, a darker core and either a drip
     * (blood marks) or scattered flecks (other marks). Blood marks are skipped when blood is off.
     */
    static void draw(
        PoseStack poses, SubmitNodeCollector nodes, List<List<CutMesh.Face>> cubes, int light,
        LivingEntityRenderState state, List<BeamWounds.Mark> marks, double now, boolean showBlood
    ) {
        if (cubes.isEmpty()) return;
        // Anchors store an index into this flattened list, so it is only meaningful while the
        // cubes keep the same layout. The check below drops anchors that point past its end.
        List<CutMesh.Face> all = cubes.stream().flatMap(Collection::stream).toList();
        for (BeamWounds.Mark mark : marks) {
            boolean blood = mark.kind() == 0;
            float opacity = mark.strength(now);
            // Marks that have almost faded out are skipped before any anchor work is done.
            if (opacity < 0.004f || (blood && !showBlood)) continue;
            // The render-state class is part of the key because face indices belong to one model
            // type. The same mark on another model gets its own anchor.
            Key key = new Key(mark.seed(), mark.born(), state.getClass());
            // If locate returns null, computeIfAbsent stores nothing, so a mark with no usable
            // face is retried on each draw.
            Anchor anchor = anchors.computeIfAbsent(key, k -> locate(all, state, mark));
            if (anchor == null || anchor.face >= all.size()) continue;
            List<CutMesh.V> v = all.get(anchor.face).vertices();
            Vec3 origin = v.get(0).p(), u = v.get(1).p().subtract(origin), w = v.get(3).p().subtract(origin);
            Vec3 normal = v.get(0).n().normalize();
            // Faces with an edge shorter than about 0.014 are degenerate; the division by edge
            // length below would blow up on them.
            if (u.lengthSqr() < 0.0002 || w.lengthSqr() < 0.0002) continue;
            // Blood marks are smaller than the other kind; both grow slightly with strength.
            double radius = blood ? 0.067f : 0.115f;
            // At strength 1 the full radius is used, and at 0 it is 74% of it. A blood mark at
            // strength 0.5 gets 0.067 × 0.87 ≈ 0.058.
            radius *= 0.74 + 0.26 * opacity;
            // This turns the radius into a fraction of each face edge. A 0.058 radius on a
            // 0.5-long edge gives 0.116, and the value is capped near a quarter of the face.
            double rx = Math.min(0.27, radius / u.length()), ry = Math.min(0.29, radius / w.length());
            double[] jitter = new double[10];
            // The jitter factors lie in 0.7–1.0 and come only from the seed, so the outline stays
            // the same from frame to frame.
            for (int k = 0; k < jitter.length; k++) jitter[k] = 0.7 + 0.3 * OrbMath.hash01(mark.seed() + k * 39);
            ArrayList<CutMesh.Face> rim = new ArrayList<>(), hole = new ArrayList<>();
            ArrayList<CutMesh.Face> fragments = new ArrayList<>();
            TechniqueWoundsLayer.patch(
                rim, origin, u, w, normal, anchor.u, anchor.v, rx, ry, jitter, 0.0025
            );
            TechniqueWoundsLayer.patch(
                hole, origin, u, w, normal, anchor.u, anchor.v, rx * 0.57, ry * 0.66, jitter, 0.0036
            );
            if (blood) {
                double cx = anchor.u, cy = anchor.v;
                // The drip runs from near the centre to 1.6 × ry along v, past the rim.
                TechniqueWoundsLayer.quad(
                    fragments, origin, u, w, normal, cx - rx * 0.24, cy, cx + rx * 0.16, cy + ry * 0.2,
                    cx + rx * 0.14, cy + ry * 1.42, cx - rx * 0.02, cy + ry * 1.6, 0.0039
                );
            } else {
                for (int k = 0; k < 5; k++) {
                    // Five flecks are scattered up to ±1.3 radii around the centre, with fixed
                    // positions per seed.
                    double cx = anchor.u + rx * (OrbMath.hash01(mark.seed() + k * 71) - 0.5) * 2.6;
                    double cy = anchor.v + ry * (OrbMath.hash01(mark.seed() + k * 79 + 11) - 0.5) * 2.6;
                    TechniqueWoundsLayer.quad(
                        fragments, origin, u, w, normal, cx, cy, cx + rx * 0.22, cy + ry * 0.1,
                        cx + rx * 0.27, cy + ry * 0.27, cx, cy + ry * 0.23, 0.0039
                    );
                }
            }
            TechniqueWoundsLayer.draw(
                poses, nodes, rim, OrbMath.argb(blood ? 0xA91228 : 0x674337, opacity * 0.93f), light
            );
            TechniqueWoundsLayer.draw(
                poses, nodes, hole, OrbMath.argb(blood ? 0x420816 : 0x231B1C, opacity), light
            );
            TechniqueWoundsLayer.draw(
                poses, nodes, fragments, OrbMath.argb(blood ? 0xC61D31 : 0xD49F55, opacity * 0.79f), light
            );
        }
    }

    private static Anchor locate(List<CutMesh.Face> faces, LivingEntityRenderState state, BeamWounds.Mark mark) {
        // The scale is floored at 0.01 so the division below never hits zero.
        float s = Math.max(0.01f, state.scale);
        double width = state.boundingBoxWidth / s, height = state.boundingBoxHeight / s;
        Vec3 point = mark.point();
        Vec3 target = new Vec3(point.x * width, 1.501 - point.y * height, -point.z * width);
        // The model space has y and z mirrored relative to the mark's direction.
        Vec3 outward = new Vec3(mark.outward().x, -mark.outward().y, -mark.outward().z);
        double best = Double.POSITIVE_INFINITY;
        Anchor anchor = null;
        for (int i = 0; i < faces.size(); i++) {
            List<CutMesh.V> v = faces.get(i).vertices();
            if (v.size() != 4) continue;
            Vec3 origin = v.get(0).p(), u = v.get(1).p().subtract(origin), w = v.get(3).p().subtract(origin);
            if (u.lengthSqr() < 0.0002 || w.lengthSqr() < 0.0002) continue;
            Vec3 projected = target.subtract(origin);
            // Clamping to 0.13–0.87 keeps the wound centre away from the face edges.
            double pu = Math.clamp(projected.dot(u) / u.lengthSqr(), 0.13, 0.87);
            double pv = Math.clamp(projected.dot(w) / w.lengthSqr(), 0.13, 0.87);
            double facing = v.get(0).n().normalize().dot(outward);
            Vec3 plane = origin.add(u.scale(pu)).add(w.scale(pv));
            // A face pointing opposite to the mark adds up to 0.12 (1 − (−1) = 2, times 0.06), and
            // an aligned face adds nothing. Distance still dominates when faces are far apart.
            double score = target.distanceToSqr(plane) + Math.max(0.0, 1.0 - facing) * 0.06;
            if (score < best) {
                best = score;
                anchor = new Anchor(i, pu, pv);
            }
        }
        // Null when no face is a non-degenerate quad.
        return anchor;
    }

    private record Key(int seed, long born, Class<?> model) {
    }

    private record Anchor(int face, double u, double v) {
    }
}
