/*
 * Draws the purely cosmetic side of a domain clash using geometry relative to the camera origin.
 * drawGroup picks one member to render a whole clashing group and passes each pair, with a share
 * of the effect budget, to the private draw. That draw first calls exteriorStorm for arcs and
 * sparks around the closed domain's shell. It then places glows and filaments at the front
 * computed by DomainClash, followed by timed lightning and strikes for each side. Every moving
 * element is derived from time and integer hashes, so a given time always yields the same pattern,
 * and left and upv supply the camera-facing axes for every billboard.
 */
package com.valmetra.client.render;

import com.valmetra.ability.SlashStats;
import com.valmetra.config.ClientConfig;
import com.valmetra.domain.DomainClash;
import com.valmetra.domain.ShrineRules;
import com.valmetra.entity.ClashingDomain;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Purely visual effects for clashing domains: a glowing front between two
 * domains, lightning around it and a storm over the closed domain's shell.
 */
public final class ClashVisuals {
    private static final int RED = 0xFF1E33;
    private static final int BLUE = 0x5CC4FF;
    private static final int HOT = 0xFFF2E6;

    private ClashVisuals() {}

    /** Signature colour of a domain in a clash. */
    public static int color(ClashingDomain d) {
        if (d.shadowGarden()) return 0x88769D;
        if (d.ironMountain()) return 0xFF8B2D;
        return (d.openType() || d.closedShrine()) ? 0xFF1E33 : d.voidType() ? 0x5CC4FF
                : d.mutualLove() ? 0xF2A6DC : d.selfEmbodiment() ? 0xAF7AE0 : 0xDFEBFF;
    }

    /**
     * Many-domain clash: one member draws the fronts of the whole group, with
     * the effect budget shared between the pairs. Groups of more than four only
     * draw the pairs with the first member.
     */
    public static void drawGroup(Function<RenderType, VertexConsumer> layers, PoseStack.Pose pose, Vec3 origin,
            ClashingDomain self, float time, Vector3f cam) {
        if (!self.clashing()) return;
        // cam is relative to origin, so adding it back gives the camera's world position used to
        // choose the visual host.
        Vec3 camera = origin.add(cam.x, cam.y, cam.z);
        List<ClashingDomain> members = DomainClash.members(self);
        if (members.size() < 2) return;
        // When DomainClash names a visual host only that member draws; otherwise only the member
        // with the smallest entity id passes, so one member renders the group.
        ClashingDomain host = DomainClash.visualHost(self, camera);
        if (host != null) {
            if (host != self) return;
        } else if (members.stream().mapToInt(d -> ((Entity) d).getId()).min().orElse(-1) != ((Entity) self).getId()) {
            return; // without a host, the member with the lowest id draws the group
        }
        // Fractional part of time, passed to DomainClash.progress as the partial tick.
        float pt = time - (float) Math.floor(time);
        // With up to four members every pair is drawn, e.g. 4 members give 4*3/2 = 6 pairs; with
        // more, only pairs with member 0 are drawn, e.g. 6 members give 5. Each pair gets share =
        // 1/pairs of the budget, which scales the element counts in draw.
        int pairs = members.size() <= 4 ? members.size() * (members.size() - 1) / 2 : members.size() - 1;
        float share = 1f / pairs;
        for (int i = 0; i < members.size(); i++) {
            for (int j = i + 1; j < members.size(); j++) {
                // This condition mirrors the pair count above, so the shares of the drawn pairs
                // add up to one.
                if (members.size() <= 4 || i == 0) {
                    draw(layers, pose, origin, members.get(i), members.get(j),
                            DomainClash.progress(members.get(i), members.get(j), pt), time, cam, share);
                }
            }
        }
    }

    /** Only one domain of a pair draws the pair: the one with the lower id. */
    public static boolean drawsFor(Entity self, Entity partner) {
        // Strict comparison: when the partner has the lower id the partner draws instead, and a
        // null partner means no pair is drawn.
        return partner != null && self.getId() < partner.getId();
    }

    /**
     * Draws one pair at full budget, for two-domain clashes where drawsFor picks the drawer.
     */
    public static void draw(Function<RenderType, VertexConsumer> layers, PoseStack.Pose pose, Vec3 origin,
            ClashingDomain a, ClashingDomain b, float progress, float time, Vector3f cam) {
        draw(layers, pose, origin, a, b, progress, time, cam, 1f);
    }

    /**
     * raw is the pair's clash progress; it places the front via DomainClash.front and widens the
     * effect disc. budget scales how many filaments, bolts and strikes are emitted, with fixed
     * minimums so small shares never drop to nothing.
     */
    private static void draw(Function<RenderType, VertexConsumer> layers, PoseStack.Pose pose, Vec3 origin,
            ClashingDomain a, ClashingDomain b, float raw, float time, Vector3f cam, float budget) {
        // The front is raised three blocks and made relative to origin, so vertices stay small
        // floats near the camera.
        Vec3 frontWorld = DomainClash.front(a, b, raw).add(0, 3D, 0);
        Vector3f f = rel(frontWorld, origin);
        // n is the horizontal axis from a to b; side and up then span the plane of the front.
        Vec3 n = b.domainPosition().subtract(a.domainPosition()).multiply(1, 0, 1);
        // If both domains sit on one vertical line the axis has no length, so a horizontal
        // direction is derived from both ids instead.
        n = n.lengthSqr() < 1e-6 ? new Vec3(Math.cos(((Entity) a).getId() * 0.71 + ((Entity) b).getId()), 0,
                Math.sin(((Entity) a).getId() * 0.71 + ((Entity) b).getId())) : n.normalize();
        Vector3f nv = n.toVector3f();
        Vector3f up = new Vector3f(0, 1, 0);
        Vector3f side = new Vector3f(nv).cross(up).normalize();
        // build fades effects in: raw 0.1 gives min(1, 0.85) = 0.85, reaching 1 at raw 0.13, then
        // this is scaled by ShrineRules.open of the younger domain's age.
        float build = Math.min(1f, raw * 5f + 0.35f) * ShrineRules.open(Math.min(a.age(), b.age()));
        // The disc radius grows from 24 at raw 0 to 38 at raw 1.
        float disc = 24f + 14f * raw;
        exteriorStorm(layers, pose, origin, a, b, raw, time, cam, build, budget);
        int seed = 4241;
        // Filament shapes reroll every two time units because frame feeds their hashes.
        int frame = (int) Math.floor(time / 2f);
        float pulse = 0.75f + 0.25f * (float) Math.sin(time * 0.9f);

        // One central glow, then a tinted glow per side, offset 1.6 along the axis toward its own
        // domain.
        OrbGeometry.billboard(layers.apply(GojoShaders.glow()), pose, f, left(cam, f), upv(cam, f),
                disc * 0.6f * build, OrbMath.argb(0xFFE6EE, 0.38f * pulse * build));
        for (int s = 0; s < 2; s++) {
            ClashingDomain dom = s == 0 ? a : b;
            Vector3f at = new Vector3f(nv).mul((s == 0 ? -1 : 1) * 1.6f).add(f);
            OrbGeometry.billboard(layers.apply(GojoShaders.glow()), pose, at, left(cam, at), upv(cam, at),
                    disc * 0.75f * build, OrbMath.argb(color(dom), 0.30f * (0.8f + 0.2f * pulse) * build));
        }
        // Filament count is round(30*budget) with at least 8, so a share of 1/3 gives 10;
        // ClientConfig.decorative can skip individual indices.
        for (int k = 0; k < Math.max(8, Math.round(30f * budget)); k++) {
            if (!ClientConfig.decorative(k)) continue;
            int h = seed + k * 97 + frame * 7919;
            float ang = OrbMath.hash01(h) * 6.2832f;
            Vector3f dir = new Vector3f(side).mul((float) Math.cos(ang)).add(new Vector3f(up).mul((float) Math.sin(ang)));
            Vector3f[] pts = new Vector3f[7];
            float[] widths = new float[7];
            int[] colors = new int[7];
            // Each filament reaches 45% to 100% of the disc radius and jitters more toward its
            // tip, since the jitter scales with t.
            float reach = disc * (0.45f + 0.55f * OrbMath.hash01(h + 1)) * build;
            for (int i = 0; i < 7; i++) {
                float t = i / 6f;
                Vector3f jitter = new Vector3f(side).mul((OrbMath.hash01(h + 10 + i) - 0.5f) * 0.9f * t)
                        .add(new Vector3f(up).mul((OrbMath.hash01(h + 20 + i) - 0.5f) * 0.9f * t))
                        .add(new Vector3f(nv).mul((OrbMath.hash01(h + 30 + i) - 0.5f) * 2.2f * t));
                pts[i] = new Vector3f(dir).mul(reach * t).add(jitter).add(f);
                // Width tapers from 0.24 to 0.07 along the filament, and every third filament is
                // 1.6 times wider.
                widths[i] = (0.24f - 0.17f * t) * (k % 3 == 0 ? 1.6f : 1f);
                int tint = OrbMath.mixRgb(k % 2 == 0 ? color(a) : color(b), HOT, 0.55f);
                colors[i] = OrbMath.argb(tint, (1f - t * 0.6f) * 0.85f * build);
            }
            OrbGeometry.streak(layers.apply(GojoShaders.filament()), pose, pts, widths, colors, 7, cam);
        }

        // Lightning that strikes out of the front and fades.
        for (int k = 0; k < Math.max(32, Math.round(180f * budget)); k++) {
            if (!ClientConfig.decorative(k)) continue;
            // Each bolt repeats with a period of 6 plus a hashed 0 to 5 and a hashed phase; t is
            // the fraction of the current cycle, and cycle enters the hash so each repeat picks a
            // new start and direction.
            int period = 6 + (int) (OrbMath.hash01(seed + k * 5) * 5);
            float local = time + OrbMath.hash01(seed + k * 11) * period;
            int cycle = (int) Math.floor(local / period);
            float t = (local - cycle * period) / period;
            int h = seed * 31 + k * 389 + cycle * 7919;
            float ang = OrbMath.hash01(h) * 6.2832f;
            // The sqrt spreads starts evenly over the disc's area instead of bunching them at the
            // center; vertical spread is squashed to 70%.
            float rad = disc * (float) Math.sqrt(OrbMath.hash01(h + 1)) * build;
            Vector3f start = new Vector3f(side).mul((float) Math.cos(ang) * rad)
                    .add(new Vector3f(up).mul((float) Math.sin(ang) * rad * 0.7f)).add(f);
            Vector3f fly = new Vector3f(side).mul(OrbMath.hash01(h + 2) - 0.5f)
                    .add(new Vector3f(up).mul(OrbMath.hash01(h + 3) * 0.8f - 0.2f))
                    .add(new Vector3f(nv).mul((OrbMath.hash01(h + 4) - 0.5f) * 2.2f)).mul(8f);
            Vector3f head = new Vector3f(fly).mul(t).add(start);
            // The tail trails the head by 0.18 of the cycle and is clamped at the start point,
            // while alpha falls linearly to zero by the end of the cycle.
            Vector3f tail = new Vector3f(fly).mul(Math.max(0f, t - 0.18f)).add(start);
            int tint = OrbMath.mixRgb(OrbMath.hash01(h + 5) < 0.5f ? color(a) : color(b), HOT, 0.7f);
            SlashVisuals.line(layers, pose, head, tail, 0.035f, tint, (1f - t) * 0.95f * build, cam);
        }

        // Each side's strikes: slashes for open domains, glowing bolts otherwise.
        for (int s = 0; s < 2; s++) {
            ClashingDomain dom = s == 0 ? a : b;
            float sign = s == 0 ? -1f : 1f;
            for (int k = 0; k < Math.max(18, Math.round(70f * budget)); k++) {
                if (!ClientConfig.decorative(k)) continue;
                // Here t is in time units, not a fraction, and anything past 4 is skipped, so each
                // strike lives four units of its 5 to 9 unit period and then stays idle.
                int period = 5 + (int) (OrbMath.hash01(seed + s * 1000 + k * 13) * 4);
                float local = time + OrbMath.hash01(seed + s * 1000 + k * 7) * period;
                int cycle = (int) Math.floor(local / period);
                float t = local - cycle * period;
                if (t > 4f) continue;
                int h = seed * 17 + s * 50021 + k * 131 + cycle * 7919;
                // Strikes sit 0.4 to 5 blocks from the front on their own domain's side, chosen by
                // sign.
                float depth = 0.4f + (4.6f * OrbMath.hash01(h + 1));
                float ang = OrbMath.hash01(h + 2) * 6.2832f;
                float rad = disc * 0.9f * (float) Math.sqrt(OrbMath.hash01(h + 3));
                Vector3f at = new Vector3f(nv).mul(sign * depth)
                        .add(new Vector3f(side).mul((float) Math.cos(ang) * rad))
                        .add(new Vector3f(up).mul((float) Math.sin(ang) * rad * 0.7f)).add(f);
                // Alpha ramps up over the first unit and fades over the next three, e.g. t 0.5
                // gives 0.5 and t 2.5 gives 1 - 1.5/3 = 0.5.
                float alpha = (t < 1f ? t : 1f - (t - 1f) / 3f) * build;
                if (dom.openType()) {
                    // The slash axis turns with three times the angle, and bend points toward the
                    // opposing domain.
                    Vec3 axis = new Vec3(side.x, side.y, side.z).scale(Math.cos(ang * 3.0f)).add(new Vec3(0, Math.sin(ang * 3.0f), 0));
                    Vec3 bend = new Vec3(nv.x, nv.y, nv.z).scale(-sign);
                    float length = 2.0f + 2.8f * OrbMath.hash01(h + 4);
                    Vector3f[] pts = new Vector3f[11];
                    float[] tips = new float[11];
                    for (int i = 0; i < 11; i++) {
                        float u = i / 10f * 2f - 1f;
                        // The tip factor is zero at both ends (u = ±1) and one in the middle, e.g.
                        // u = 0.5 gives 0.75^0.62 ≈ 0.84.
                        tips[i] = (float) Math.pow(Math.max(0f, 1f - u * u), 0.62);
                        pts[i] = new Vector3f(at).add(SlashStats.edge(axis.normalize(), bend, length, 1f, u, 0.08).toVector3f());
                    }
                    SlashVisuals.blade(layers, pose, pts, tips, 11, cam, bend.toVector3f(), SlashVisuals.ribbonHalf(0.26f), true,
                            Math.min(1f, alpha), 0.35f, false);
                } else {
                    OrbGeometry.billboard(layers.apply(GojoShaders.glow()), pose, at, left(cam, at), upv(cam, at),
                            0.9f + 1.4f * OrbMath.hash01(h + 6), OrbMath.argb(color(dom), 0.6f * alpha));
                    // Non-open domains draw a glow plus a line running 90% of the depth back
                    // toward the front.
                    Vector3f to = new Vector3f(nv).mul(sign * -depth * 0.9f).add(at);
                    SlashVisuals.line(layers, pose, at, to, 0.10f, 0xBFE9FF, 0.75f * alpha, cam);
                }
            }
        }
    }

    private static void exteriorStorm(Function<RenderType, VertexConsumer> layers, PoseStack.Pose pose, Vec3 origin,
            ClashingDomain a, ClashingDomain b, float p, float time, Vector3f cam, float alpha, float budget) {
        // The shell belongs to the first non-open domain of the pair, falling back to a when both
        // are open.
        ClashingDomain closed = !a.openType() ? a : !b.openType() ? b : a;
        Vector3f center = rel(closed.position(), origin);
        float r = (float) closed.domainRadius() + 1.2f;
        // Arc count is round(9*budget) with at least 3; each is a half circle over the shell whose
        // vertical plane turns slowly, even and odd arcs in opposite directions.
        for (int k = 0; k < Math.max(3, Math.round(9f * budget)); k++) {
            if (!ClientConfig.decorative(k)) continue;
            double rotation = k * Math.PI / 9.0 + time * 0.003 * (k % 2 == 0 ? 1 : -1);
            Vector3f across = new Vector3f((float) Math.cos(rotation), 0f, (float) Math.sin(rotation));
            Vector3f[] points = new Vector3f[97];
            float[] widths = new float[97];
            int[] colors = new int[97];
            for (int i = 0; i < 97; i++) {
                float t = i / 96f;
                float angle = (float) Math.PI * t;
                // The radius wobbles along the arc with an amplitude growing with p, but is
                // clamped to at least r - 0.1 so the arc never sinks into the shell.
                float radius = r + (0.3f + 1.8f * p) * (float) Math.sin(t * 19f + time * 0.11 + k);
                radius = Math.max(r - 0.1f, radius);
                points[i] = new Vector3f(across).mul((float) Math.cos(angle) * radius)
                        .add(0f, 0.3f + (float) Math.sin(angle) * radius, 0f).add(center);
                float pulse = 0.65f + 0.35f * (float) Math.sin(time * 0.22 - t * 24f + k);
                widths[i] = (0.13f + 0.16f * p) * pulse;
                colors[i] = OrbMath.argb(OrbMath.mixRgb(k % 2 == 0 ? color(a) : color(b), HOT, 0.25f + p * 0.3f),
                        alpha * 0.85f * pulse);
            }
            OrbGeometry.streak(layers.apply(GojoShaders.filament()), pose, points, widths, colors, 97, cam);
        }

        // At least 24 sparks, each with a period of 15 to 27 and a phase offset of k*2.93, so they
        // do not fire together.
        for (int k = 0; k < Math.max(24, Math.round(120f * budget)); k++) {
            if (!ClientConfig.decorative(k)) continue;
            int period = 15 + (k % 13);
            float local = time + k * 2.93f;
            int cycle = (int) Math.floor(local / period);
            float t = (local - cycle * period) / period;
            int h = k * 997 + cycle * 7919;
            float angle = OrbMath.hash01(h) * 6.2832f;
            // y between 0.1 and 0.95 keeps directions above the horizon, and scaling x and z by
            // sqrt(1 - y²) keeps d at unit length.
            float y = 0.1f + 0.85f * OrbMath.hash01(h + 1);
            Vector3f d = new Vector3f((float) Math.cos(angle) * (float) Math.sqrt(1f - y * y), y,
                    (float) Math.sin(angle) * (float) Math.sqrt(1f - y * y));
            Vector3f start = new Vector3f(d).mul(r + 0.2f).add(center);
            // The head travels 5 + 12p blocks over a cycle, and the tail lags by 0.13 of the
            // cycle.
            Vector3f head = new Vector3f(d).mul((5f + 12f * p) * t).add(start);
            Vector3f tail = new Vector3f(d).mul((5f + 12f * p) * Math.max(0, t - 0.13f)).add(start);
            SlashVisuals.line(layers, pose, head, tail, 0.045f + 0.035f * p, k % 2 == 0 ? 0xFF7386 : 0x9EEAFF, alpha * (1f - t), cam);
            // Every eighth spark also gets a glow at its head.
            if (k % 8 == 0) OrbGeometry.billboard(layers.apply(GojoShaders.glow()), pose, head, left(cam, head),
                    upv(cam, head), 1.1f + p, OrbMath.argb(k % 2 == 0 ? color(a) : color(b), 0.28f * alpha * (1f - t)));
        }
    }

    /**
     * The subtraction is done in double before narrowing, which keeps precision far from the world
     * origin.
     */
    private static Vector3f rel(Vec3 p, Vec3 origin) {
        return new Vector3f((float) (p.x - origin.x), (float) (p.y - origin.y), (float) (p.z - origin.z));
    }

    /**
     * Horizontal axis perpendicular to the view direction; when the camera is straight above or
     * below the point the cross product vanishes and the x axis is used.
     */
    private static Vector3f left(Vector3f cam, Vector3f at) {
        Vector3f to = new Vector3f(cam).sub(at);
        Vector3f l = new Vector3f(0, 1, 0).cross(to);
        return l.lengthSquared() < 1e-6f ? new Vector3f(1, 0, 0) : l.normalize();
    }

    /**
     * Completes the billboard basis, perpendicular to both the view direction and left.
     */
    private static Vector3f upv(Vector3f cam, Vector3f at) {
        Vector3f to = new Vector3f(cam).sub(at).normalize();
        return new Vector3f(to).cross(left(cam, at)).normalize();
    }
}
