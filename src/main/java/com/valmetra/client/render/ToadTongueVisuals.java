package com.valmetra.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

/** Geometry and rendering of the toad's tongue. */
public final class ToadTongueVisuals {

    /**
     * Tongue reach in [0..1] from its age in ticks. Without a strike it eases out over
     * 6 ticks and stays out; with a strike it waits 6 ticks, then every 20 ticks lunges
     * out over 6 ticks and pulls back over the next 10.
     */
    public static float reach(float tongue, boolean strike) {
        if (!strike) {
            return OrbMath.smootherstep(tongue / 6f);
        }
        if (tongue < 6f) {
            return 0f;
        }
        // Phase inside the 20-tick cycle, e.g. tongue = 30 gives t = 4, still in the lunge.
        float t = (tongue - 6f) % 20f;
        // The pull-back term starts at t = 6, where the lunge ends, and runs to t = 16; the last 4
        // ticks of each cycle stay retracted.
        return OrbMath.smootherstep(t / 6f) * (1f - OrbMath.smootherstep((t - 6f) / 10f));
    }

    /**
     * World polyline of the tongue from the mouth, sagging in the middle. A strike aims
     * straight at the victim; otherwise the tongue reaches a point at the victim's side
     * and then coils twice around the victim's torso. Empty when the tongue is retracted.
     */
    public static List<Vec3> path(Vec3 mouth, Vec3 victim, float width, float height, float tongue, boolean strike,
                           float wrapQ) {
        // The fade multiplies the reach and stops limiting it once wrapQ reaches 0.5.
        float reach = reach(tongue, strike) * OrbMath.smootherstep(Math.min(1f, wrapQ * 2f));
        List<Vec3> path = new ArrayList<>();
        // Below this the tongue counts as retracted; the empty list makes draw skip it through its
        // size check.
        if (reach < 0.005f) {
            return path;
        }
        // Coil radius just outside the victim's width, e.g. width 0.6 gives 0.436.
        double radius = width * 0.56 + 0.1;
        // Angle from the victim toward the mouth, so the side anchor and the coil start face the
        // toad.
        double outward = Math.atan2(mouth.z - victim.z, mouth.x - victim.x);
        Vec3 anchor = strike
                ? victim
                : victim.add(Math.cos(outward) * radius, -height * 0.275, Math.sin(outward) * radius);
        Vec3 tip = mouth.lerp(anchor, reach);
        int n = 20;
        // 21 points with both ends included; sin(f·π) is 0 at both ends, so only the middle dips.
        for (int i = 0; i <= n; i++) {
            float f = (float) i / n;
            Vec3 p = mouth.lerp(tip, f);
            // sag: mid-flight the tongue dips below the straight line
            double sag = Math.sin(f * Math.PI) * (0.08 + 0.12 * (1f - reach)) * reach;
            path.add(p.add(0, -sag, 0));
        }
        if (!strike && tongue > 6f) {
            float coil = OrbMath.smootherstep((tongue - 6f) / 10f)
                    * OrbMath.smootherstep(wrapQ * 2f - 1f); // the coil only forms while the fade is past half
            // 36 segments make the full two laps, 18 per lap; a partial coil uses proportionally
            // fewer.
            double last = 36f * coil;
            // Rounded up so a fractional coil still gets its final point; Math.min below pins that
            // point to the exact end.
            int segs = (int) Math.ceil(last);
            for (int i = 1; i <= segs; i++) {
                double u = Math.min(i, last) / 36; // 0 at the start of the coil -> 1 at a full wrap
                double theta = outward + u * Math.PI * 4; // two laps around the torso axis
                // Height runs from -0.275·height at the coil start to +0.275·height at a full
                // wrap.
                path.add(victim.add(Math.cos(theta) * radius, (u - 0.5) * height * 0.55, Math.sin(theta) * radius));
            }
        }
        return path;
    }

    /** Emit the tube as nodes (call anywhere in the node pass). */
    public static void draw(SubmitNodeCollector c, PoseStack pose, ShikigamiRenderer.State st) {
        if (st.target == null || st.tongueFade <= 0f) {
            return;
        }
        List<Vec3> path = path(st.mouth, st.target, st.victimWidth, st.victimHeight,
                st.tongue, st.tongueStrike, st.tongueFade);
        if (path.size() < 2) {
            return;
        }
        GojoLayers.submit(c, pose, RenderTypes.entityCutout(BlueSphereLayer.WHITE), 1,
                (ps, buf) -> tube(buf, ps, path, 0.045f, st.lightCoords));
    }

    private static void tube(VertexConsumer buf, PoseStack.Pose pose, List<Vec3> path, float r, int light) {
        int sides = 6;
        for (int i = 1; i < path.size(); i++) {
            Vec3 a = path.get(i - 1);
            Vec3 b = path.get(i);
            // Two equal consecutive points give a zero-length axis, which the next check skips.
            Vec3 axis = b.subtract(a).normalize();
            if (axis.lengthSqr() < 0.1) {
                continue;
            }
            // Reference vector chosen away from the axis so the cross product never degenerates.
            Vec3 up = Math.abs(axis.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
            Vec3 ux = axis.cross(up).normalize();
            // Already unit length, because axis and ux are perpendicular unit vectors.
            Vec3 uy = axis.cross(ux);
            for (int s = 0; s < sides; s++) {
                // Six faces of π/3 each around the segment.
                double ang0 = Math.PI * s / (sides / 2.0);
                double ang1 = Math.PI * (s + 1) / (sides / 2.0);
                Vec3 n0 = ux.scale(Math.cos(ang0)).add(uy.scale(Math.sin(ang0)));
                Vec3 n1 = ux.scale(Math.cos(ang1)).add(uy.scale(Math.sin(ang1)));
                Vec3[] quad = {a.add(n0.scale(r)), b.add(n0.scale(r)), b.add(n1.scale(r)), a.add(n1.scale(r))};
                // Alternating shades give the tube visible stripes.
                int shade = (s % 2 == 0) ? 0xFFBB718A : 0xFFD594A7;
                for (Vec3 v : quad) {
                    buf.addVertex(pose, (float) v.x, (float) v.y, (float) v.z)
                            .setColor(shade).setUv(0.5f, 0.5f)
                            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                            .setNormal(pose, (float) n0.x, (float) n0.y, (float) n0.z);
                }
            }
        }
    }

    private ToadTongueVisuals() {
    }
}
