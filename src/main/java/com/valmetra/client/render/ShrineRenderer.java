/*
 * Draws a shrine domain entity each frame. The layer's render callback turns entity state, the
 * camera and the first erased floor level into a Frame whose positions are all relative to the
 * entity. draw then emits, in order, the temple model, closing rubble, the temple glows, smoke,
 * the opening wave ring, hashed red cuts and recent strokes into a buffer bundle; clash visuals
 * are added before the bundle is submitted. Randomness comes from OrbMath.hash01 on seeds mixed
 * from the frame seed, a slot index and a cycle count, so every effect is a pure function of time
 * and needs no stored state. visible converts entity-relative points back to world space for
 * frustum tests.
 */
package com.valmetra.client.render;

import com.valmetra.ability.SlashStats;
import com.valmetra.client.ClientShrine;
import com.valmetra.client.ShaderPackCompat;
import com.valmetra.config.ClientConfig;
import com.valmetra.domain.ShrineRules;
import com.valmetra.entity.ShrineEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import mod.azure.azurelib.model.AzBone;
import mod.azure.azurelib.render.AzRendererPipelineContext;
import mod.azure.azurelib.render.entity.AzEntityRenderer;
import mod.azure.azurelib.render.entity.AzEntityRendererConfig;
import mod.azure.azurelib.render.layer.AzRenderLayer;
import mod.azure.azurelib.render.lod.AzLodConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Renderer for the shrine domain. All geometry (temple, smoke, wave front,
 * cuts and strokes) is emitted by {@link ShrineLayer}.
 */
public final class ShrineRenderer extends AzEntityRenderer<ShrineEntity> {

    /**
     * Cut slot count for an open shrine (a closed one uses 230), before the effectCount setting
     * and the shown envelope scale it down.
     */
    private static final int SLOTS = 820;
    private static final int SMOKE = 165;
    /**
     * Length of a cut's burst inside its own 4.0 to 6.6 long cycle; phases past it are skipped, so
     * each cut is dark for the rest of its cycle.
     */
    private static final float LIFE = 2.65F;
    /**
     * Lifetime of a recent stroke, in the same game-time units as now minus the stroke's birth
     * time.
     */
    private static final float TERRAIN_LIFE = 4.2F;
    private static final double SAG = 0.0D;

    /**
     * The layer emits all geometry, so the shadow is zeroed and level-of-detail switching is
     * turned off.
     */
    public ShrineRenderer(EntityRendererProvider.Context context) {
        super(AzEntityRendererConfig.builder(InfinityRippleRenderer.MODEL, BlueSphereLayer.WHITE)
                .addRenderLayer(new ShrineLayer())
                .setShadowRadius(0.0F)
                .withLodConfig(AzLodConfig.DISABLED)
                .build(), context);
    }

    @Override
    protected AABB getBoundingBoxForCulling(ShrineEntity entity) {
        // Culls against the domain bounds grown by 2 on every side, so effects near the edge keep
        // the entity from being culled.
        return entity.domainBounds().inflate(2.0D);
    }

    /** Per-frame constants. {@code world} is the entity's world position. */
    public record Frame(
            float age, int closingAt, float yaw, Vector3f base, float cut,
            int light, int seed, long now, float partialTick, int shrineId, net.minecraft.world.phys.Vec3 world,
            float scale, boolean closed) {

        /**
         * Defaults to scale 1 and an open shrine.
         */
        public Frame(float age, int closingAt, float yaw, Vector3f base, float cut,
                     int light, int seed, long now, float partialTick, int shrineId, net.minecraft.world.phys.Vec3 world) {
            this(age, closingAt, yaw, base, cut, light, seed, now, partialTick, shrineId, world, 1F, false);
        }

        /**
         * A closed shrine has a fixed radius of 22.8; an open one scales linearly with scale, so
         * scale 0.5 gives about 74.45.
         */
        float radius() {
            return (float) (closed ? 22.8 : 148.90562959999997 * scale);
        }
    }

    /**
     * The cut direction comes from the seed hash, with a body width of 0.10.
     */
    public static void domainCut(Function<RenderType, VertexConsumer> layers, PoseStack.Pose pose,
                                 Vector3f cam, Vector3f center, int seed, float length, float strength) {
        slash(layers, pose, cam, center, seed, length, 0.10F, false, strength, false);
    }

    /**
     * Uses the given direction instead of a hashed one, with a wider body of 0.14.
     */
    public static void domainCut(Function<RenderType, VertexConsumer> layers, PoseStack.Pose pose,
                                 Vector3f cam, Vector3f center, int seed, net.minecraft.world.phys.Vec3 direction,
                                 float length, float strength) {
        slash(layers, pose, cam, center, seed, direction, length, 0.14F, false, strength, false);
    }

    public static void draw(Function<RenderType, VertexConsumer> layers, PoseStack.Pose pose,
                            Frame f, Vector3f cam, boolean distortion,
                            List<ClientShrine.Stroke> strokes, Vector3f origin) {
        float age = f.age();
        float open = ShrineRules.open(age);
        float vis = ShrineRules.visibility(age, f.closingAt());
        float shown = open * vis;            // birth envelope * termination envelope
        // Nothing is drawn once the combined envelope is near zero; for example, open 1 and vis
        // 0.0005 returns here.
        if (shown <= 0.001F) return;

        int h = f.seed();
        float radius = f.radius();
        // The whole temple sinks into the floor as the domain fades.
        float sink = (1F - shown) * 19.09F;

        // Slow flicker shared by the temple and its glows.
        float sutra = 0.82F + 0.18F * (float) Math.sin(age * 0.7F) * (float) Math.sin(age * 1.3F + 1F);

        // The main camera's cull frustum is used for every cosmetic test below.
        var frustum = Minecraft.getInstance()
                .gameRenderer.mainCamera().getCullFrustum();
        boolean shadowPass = ShaderPackCompat.shadowPass();
        // In a shader pack's shadow pass the main camera frustum does not describe the shadow
        // view, so the temple is forced visible there.
        boolean templeVisible = shadowPass
                || frustum.isVisible(ShrineTemple.bounds(f.world(), f.base(), f.yaw(), sink));

        // ShrineTemple.emit translates by base lowered by sink, rotates by yaw, scales by 1.3 and
        // floors block light at 0x80, so the temple never renders fully dark.
        if (templeVisible) {
        // ── The temple model. ──
        ShrineTemple.emit(layers.apply(RenderTypes.entityCutout(ShrineTemple.TEXTURE)),
                pose, f.base(), f.yaw(), sink, f.light(), sutra, shadowPass ? null : cam);
        }

        if (shadowPass) return; // the shadow pass only needs the temple itself

        // Closing rubble falling off the temple.
        if (f.closingAt() >= 0) {
            // Time since closing began; each rubble piece waits for its own hashed start.
            float since = age - f.closingAt();
            if (templeVisible)
            for (int i = 0; i < ClientConfig.effectCount(64); i++) {
                // Each piece gets its own hash base 53 apart, and offsets 1 to 5 pick its start,
                // offsets and size.
                int ph = h + i * 53;
                // Start times are spread over 0 to 23.2.
                float born = OrbMath.hash01(ph + 1) * 40.0F * 0.58F;
                // Normalised piece age: one unit per 20 time units. For example, since 30 and born
                // 10 give age2 1.0, a 6-unit drop, and a size near the end of its fade, which runs
                // from 0.35 to 1.2.
                float age2 = (since - born) / 20F;
                if (age2 < 0) continue;
                float ox = (OrbMath.hash01(ph + 2) - 0.5F) * 8F;
                float oz = (OrbMath.hash01(ph + 3) - 0.5F) * 6F;
                float oy = 1.3F + 6F * OrbMath.hash01(ph + 4);
                Vector3f p = ShrineTemple.point(f.base(), f.yaw(), sink, ox, oy, oz);
                // Pieces drift outward in proportion to their offset and fall quadratically with
                // age2.
                p.add(ox * age2 * 0.3F, -6.0F * age2 * age2, oz * age2 * 0.3F);
                float scale = (0.10F + 0.28F * OrbMath.hash01(ph + 5))
                        * (1F - OrbMath.smoothstep(0.35F, 1.2F, age2));
                // Pieces that have shrunk away or fallen below the temple base are skipped.
                if (scale < 0.015F || p.y < f.base().y) continue;
                Vector3f axis = new Vector3f(0.7F, 1.0F, 0.35F).normalize();
                // Both quad edges spin around one fixed tilted axis at 3 radians per unit of age2,
                // so each piece tumbles as a rigid card.
                Vector3f right = new Vector3f(scale, 0, 0).rotateAxis(age2 * 3F, axis.x, axis.y, axis.z);
                Vector3f uhp = new Vector3f(0, scale * 1.45F, 0).rotateAxis(age2 * 3F, axis.x, axis.y, axis.z);
                VertexConsumer vb = layers.apply(GlassBarrierVisuals.SHARDS);
                int c = OrbMath.argb(i % 3 == 0 ? 0xCABAB0 : 0x76454A, vis * 0.87F);
                // The corners are emitted once forward and once reversed, giving both windings so
                // the card shows from either side.
                for (int q : new int[] {0, 1, 2, 3, 3, 2, 1, 0}) {
                    // Corner q maps to (-,-), (+,-), (+,+), (-,+) in right and up, tracing the
                    // quad's outline.
                    Vector3f v = new Vector3f(p).fma(((q == 0 || q == 3) ? -1F : 1F), right)
                            .fma((q < 2 ? -1F : 1F), uhp);
                    OrbGeometry.vertex(vb, pose, v.x, v.y, v.z,
                            0.5F, 0.5F, c, 0F, 1F, 0F);
                }
            }
        }

        // The temple's own glow: two red lights on its front.
        if (templeVisible)
        for (float[] g : ShrineTemple.GLOWS) {
            Vector3f at = ShrineTemple.point(f.base(), f.yaw(), sink, g[0], g[1], g[2]);
            // Glows are dropped once the sinking temple carries them more than 0.2 below its base.
            if (at.y < f.base().y - 0.2F) continue;
            // Billboards face the camera through left and up; their size breathes with the sutra
            // flicker.
            OrbGeometry.billboard(layers.apply(GojoShaders.glow()), pose, at,
                    left(cam, at), up(cam, at),
                    g[3] * 1.3F * (1.4F + 0.3F * sutra),
                    OrbMath.argb(0xFF1E2A, 0.55F * shown * sutra));
        }

        // ── LAYER: smoke ──
        int smoke = f.closed() ? 46 : SMOKE;    // closed shrine: fewer puffs
        // decorative can drop individual puffs according to the client settings.
        for (int i = 0; i < smoke; i++) {
            if (!ClientConfig.decorative(i)) continue;
            // Each puff has a cycle length between 140 and 220.
            int life = 140 + (int) (OrbMath.hash01(h * 5 + i) * 80);
            // A hashed phase offset keeps puffs unsynchronised. For example, life 200, age 50 and
            // an offset of 180 give t 230, cycle 1 and p 0.15.
            float t = age + OrbMath.hash01(h * 11 + i) * life;
            int cyc = (int) Math.floor(t / life);
            float p = (t - cyc * life) / life;
            // Mixing in the cycle count moves the puff to a new hashed spot every cycle.
            int ch = h * 613 + i * 97 + cyc * 7919;
            // The square root of a uniform hash spreads puffs evenly over the disc's area rather
            // than bunching them at the centre.
            float r = radius * 0.98F * (float) Math.sqrt(OrbMath.hash01(ch + 1));
            float a = OrbMath.hash01(ch + 2) * 6.2832F + p * 0.15F;
            // Squaring the hash biases puffs toward the floor, and they rise by 2.5 over a cycle.
            float y = f.cut() + 0.5F + 7.0F * OrbMath.hash01(ch + 3) * OrbMath.hash01(ch + 3)
                    + p * 2.5F;
            Vector3f center = new Vector3f((float) Math.cos(a) * r, y, (float) Math.sin(a) * r);
            center.add(origin);
            float s = (4.0F + 6.5F * OrbMath.hash01(ch + 4)) * (0.7F + 0.5F * p);
            if (f.closed()) s *= 0.47F; // smaller puffs inside the closed shell
            if (!visible(f, frustum, center, s * 1.5F)) continue;
            // sin(πp) fades each puff in and out within its cycle, capped by shown.
            float sa = (float) Math.sin(Math.PI * p) * (0.19F + 0.12F * OrbMath.hash01(ch + 5)) * shown;
            OrbGeometry.billboard(layers.apply(GojoShaders.glow()), pose, center,
                    left(cam, center), up(cam, center), s,
                    OrbMath.argb(OrbMath.hash01(ch + 6) < 0.5F ? 0x6A0915 : 0xB21A2C, sa));
        }

        // ── LAYER: the unfolding wave front ──
        if (open < 1F && open > 0F && f.closingAt() < 0) {
            float fr = f.radius() * open;
            float wa = (float) Math.sin(Math.PI * open) * 0.7F;
            int segs = ClientConfig.segments(64, 24);
            // segs+1 points, so the last one repeats angle 0 and the streak closes the loop.
            Vector3f[] ring = new Vector3f[segs + 1];
            float[] width = new float[segs + 1];
            int[] col = new int[segs + 1];
            for (int i = 0; i <= segs; i++) {
                double ang = 2 * Math.PI * i / segs;
                ring[i] = new Vector3f((float) Math.cos(ang) * fr, f.cut() + 0.06F, (float) Math.sin(ang) * fr);
                ring[i].add(origin);
                width[i] = 0.12F;
                col[i] = OrbMath.argb(0xFF2238, wa);
            }
            OrbGeometry.streak(layers.apply(GojoShaders.filament()), pose,
                    ring, width, col, segs + 1, cam);
        }

        // ── LAYER: short red cuts flashing through the domain, each on its own
        //    staggered cycle and at a new hashed spot every cycle. ──
        int cracks = Math.round(ClientConfig.effectCount(
                f.closed() ? 230 : SLOTS) * shown);
        float R = f.radius();
        ShortCut streak = new ShortCut();
        for (int i = 0; i < cracks; i++) {
            // Per-slot period between 4.0 and 6.6; together with the hashed phase this keeps
            // strokes from syncing.
            float lt = 4.0F + OrbMath.hash01(h * 7 + i * 13) * 2.6F;     // staggered periods
            float t = age + OrbMath.hash01(h * 3 + i * 29) * lt;         // strokes never sync
            int cyc = (int) Math.floor(t / lt);
            float p = t - cyc * lt;
            // For example, with lt 5, a phase of 3 lies past LIFE and the slot stays dark.
            if (p >= LIFE) continue;                                     // short burst, then quiet
            // The cycle count in the hash gives each burst a fresh position, height and axis.
            int ch = h * 977 + i * 131 + cyc * 7919;                     // unique strike every cycle
            float r = R * 0.95F * (float) Math.sqrt(OrbMath.hash01(ch + 1));
            float ang = OrbMath.hash01(ch + 2) * 6.2832F;
            // Every fourth slot can rise over a taller range that scales with scale; the others
            // stay within 16.9 above the floor.
            float ffz = i % 4 == 0 ? (float) (107.01599999999999 * f.scale()) - 0.6F : 16.9F;
            // Slots with i % 8 == 1, which never overlap the every-fourth group, go below the
            // floor by up to 38.22 times scale; the others sit above it, with the 1.5 power
            // biasing them low.
            float h0 = i % 8 == 1
                    ? f.cut() - (float) (38.22 * f.scale())
                    * OrbMath.hash01(ch + 3)
                    : f.cut() + 0.6F + ffz * (float) Math.pow(OrbMath.hash01(ch + 3), 1.5);
            if (f.closed()) {
                // Keep the cut under the closed dome at this distance from the centre.
                float roomScale = R - 1.0F;
                // Height of a dome of radius R−1 above a point r from the centre. For example, R
                // 22.8 and r 10 give sqrt(475.24 − 100) ≈ 19.37, so h0 falls between 0.45 and
                // about 19.37.
                float chord = (float) Math.sqrt(Math.max(0F,
                        roomScale * roomScale - r * r));
                h0 = 0.45F + Math.max(0F, chord - 0.45F) * OrbMath.hash01(ch + 3);
            }
            Vector3f at = new Vector3f((float) Math.cos(ang) * r, h0,
                    (float) Math.sin(ang) * r);
            at.add(origin);
            float halfLen = 5.85F;
            if (!visible(f, frustum, at, halfLen)) continue;
            // Fades in over the first 0.28 of the burst and out from 1.25 to LIFE.
            float env = OrbMath.smoothstep(0F, 0.28F, p)
                    * (1F - OrbMath.smoothstep(1.25F, LIFE, p));
            float a = env * shown;
            float len = 0.48F + 0.53F * OrbMath.hash01(ch + 6);
            Vector3f axis = WorldEnergyMesh.direction(ch + 4);
            Vector3f trail = OrbGeometry.basis(axis)[0];
            // Drift along the travel direction over the burst.
            at.fma((p - LIFE / 2F) * (1.1F + 0.75F * OrbMath.hash01(ch + 8)), trail);
            // One ShortCut instance is reused for every cut; it overwrites its arrays on each
            // call.
            streak.draw(layers, pose, cam, at, axis, len, a, true);
        }

        // ── LAYER: recent strokes cut into this shrine ──
        for (ClientShrine.Stroke s : strokes) {
            // Only strokes tagged with this shrine's id are drawn.
            if (s.shrineId() != f.shrineId()) continue;
            // Stroke age includes the partial tick, so it advances smoothly between ticks.
            float born = (f.now() - s.born()) + f.partialTick();
            if (born < 0F || born > TERRAIN_LIFE) continue;
            // World coordinates are converted to entity-relative coordinates, the space used by
            // everything else here.
            Vector3f at = new Vector3f((float) (s.x() - f.world().x),
                    (float) (s.y() - f.world().y), (float) (s.z() - f.world().z));
            if (!visible(f, frustum, at, s.length() * 0.55F + 1F)) continue;
            Vector3f axis = new Vector3f(s.dx(), s.dy(), s.dz());
            // Near-zero directions are skipped before normalising, which would otherwise produce
            // NaN.
            if (axis.lengthSquared() < 1.0E-5F) continue;
            axis.normalize();
            Vector3f trail = OrbGeometry.basis(axis)[0];

            // Three parallel cuts along the stroke; the outer two appear slightly later.
            for (int row = -1; row <= 1; row++) {
                // The outer rows lag by 0.32.
                float rt = born - Math.abs(row) * 0.32F;
                float env = OrbMath.smoothstep(0F, 0.30F, rt)
                        * (1F - OrbMath.smoothstep(1.1F, TERRAIN_LIFE, rt));
                // Rows are offset along the stroke axis by 0.23 of its length and slide along
                // trail, passing their start point at a row age of 1.4.
                Vector3f r = new Vector3f(at)
                        .fma(row * s.length() * 0.23F, axis)
                        .fma((rt - 1.4F) * 1.15F, trail);
                // Each row's length is 0.31 of the stroke's, capped at 1.34; it fades with vis
                // rather than shown.
                streak.draw(layers, pose, cam, r, axis, Math.min(s.length() * 0.31F, 1.34F),
                        env * vis, false);
            }
        }
    }

    /** One reusable three-vertex cut, drawn as filament then slash. */
    private static final class ShortCut {
        /**
         * Only the middle entry of the widths and colours is ever set, so both ends keep zero
         * width and colour 0 and the cut tapers to points.
         */
        private final Vector3f[] points = {new Vector3f(), new Vector3f(), new Vector3f()};
        private final float[] widths = {0F, 0F, 0F};
        private final int[] colors = {0, 0, 0};

        void draw(Function<RenderType, VertexConsumer> layers, PoseStack.Pose pose,
                  Vector3f camera, Vector3f center, Vector3f axis, float length,
                  float envelope, boolean dark) {
            // Faint or very short cuts are skipped before any vertices are written.
            if (envelope < 0.014F || length < 0.05F) return;
            points[0].set(center).fma(-length * 0.5F, axis);
            points[1].set(center);
            points[2].set(center).fma(length * 0.5F, axis);

            // Wide soft filament underneath, then the narrow bright slash on top.
            widths[1] = 0.21F;
            colors[1] = OrbMath.argb(dark ? 0xFF253F : 0xE3F2FF, envelope * 0.43F);
            OrbGeometry.streak(layers.apply(GojoShaders.filament()), pose,
                    points, widths, colors, 3, camera);
            widths[1] = 0.075F;
            colors[1] = OrbMath.argb(dark ? 0xFF3F54 : 0xFFFFFF, envelope);
            OrbGeometry.streak(layers.apply(GojoShaders.slash()), pose,
                    points, widths, colors, 3, camera);
        }
    }

    /**
     * Frustum test for a cosmetic around {@code p} (relative to the entity),
     * using a cube of half-size {@code radius}.
     */
    private static boolean visible(Frame f, Frustum frustum, Vector3f p, float radius) {
        // p is entity-relative, so the entity's world position is added back before testing a cube
        // of half-size radius.
        double x = f.world().x + p.x;
        double y = f.world().y + p.y;
        double z = f.world().z + p.z;
        return frustum.isVisible(new AABB(x - radius, y - radius, z - radius,
                x + radius, y + radius, z + radius));
    }

    private static void slash(Function<RenderType, VertexConsumer> layers, PoseStack.Pose pose,
                              Vector3f cam, Vector3f center, int hash, float length,
                              float bodyWidth, boolean aimed, float strength, boolean denied) {
        // Yaw covers the full circle and pitch stays within ±0.45π, so the hashed axis never
        // points straight up or down.
        double yaw = OrbMath.hash01(hash + 4) * Math.PI * 2D;
        double pitch = (OrbMath.hash01(hash + 5) - 0.5D) * Math.PI * 0.9D;
        Vec3 axis = new Vec3(
                Math.cos(pitch) * Math.cos(yaw),
                Math.sin(pitch),
                Math.cos(pitch) * Math.sin(yaw));
        slash(layers, pose, cam, center, hash, axis, length, bodyWidth, aimed, strength, denied);
    }

    private static void slash(Function<RenderType, VertexConsumer> layers, PoseStack.Pose pose,
                              Vector3f cam, Vector3f center, int hash, Vec3 axis, float length,
                              float bodyWidth, boolean aimed, float strength, boolean denied) {
        if (strength < 0.01F || length < 0.05F) return;
        Vec3 direction = axis.normalize();
        // The helper vector is switched when the direction is nearly vertical so the cross product
        // stays well defined.
        Vec3 seed = Math.abs(direction.y) < 0.9D
                ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 sideways = direction.cross(seed).normalize();
        // Roll the ribbon plane around the cut axis by a hashed angle.
        double roll = OrbMath.hash01(hash + 9) * Math.PI * 2D;
        // Rotates the sideways vector around the cut direction by roll, keeping it perpendicular
        // to the direction.
        Vec3 ribbonWidth = sideways.scale(Math.cos(roll)).add(direction.cross(sideways).scale(Math.sin(roll)));
        int points = DomainBladeProfile.points(cam, center, false);
        Vector3f[] path = new Vector3f[points];
        float[] edge = DomainBladeProfile.tips(points);
        for (int i = 0; i < points; i++) {
            // u runs from −1 to 1 along the blade; for example, 5 points give −1, −0.5, 0, 0.5 and
            // 1.
            float u = (float) i / (float) (points - 1) * 2F - 1F;
            path[i] = new Vector3f(center).add(SlashStats.edge(direction, ribbonWidth,
                    length, 1F, u, 0.0D).toVector3f());
        }
        // The ribbon half-width is reduced to 0.68 of the default for this body width, and the
        // last blade argument is 0.32 for aimed cuts and 0.12 otherwise.
        SlashVisuals.blade(layers, pose, path, edge, points, cam, ribbonWidth.toVector3f(),
                SlashVisuals.ribbonHalf(bodyWidth) * 0.68F,
                aimed, Math.min(1F, strength),
                aimed ? 0.32F : 0.12F, denied);
    }

    /**
     * A horizontal vector perpendicular to the view direction; when the camera is straight above
     * or below, the cross product vanishes and x is used instead.
     */
    private static Vector3f left(Vector3f cam, Vector3f at) {
        Vector3f d = new Vector3f(cam).sub(at);
        Vector3f l = new Vector3f(0, 1, 0).cross(d);
        return l.lengthSquared() < 1e-6F ? new Vector3f(1, 0, 0) : l.normalize();
    }

    /**
     * Completes the billboard basis: the view direction crossed with left gives a vector
     * perpendicular to both.
     */
    private static Vector3f up(Vector3f cam, Vector3f at) {
        Vector3f toCam = new Vector3f(cam).sub(at).normalize();
        return new Vector3f(toCam).cross(left(cam, at)).normalize();
    }

    /** Emits the shrine's temple, effects and clash visuals in one buffer bundle. */
    private static final class ShrineLayer implements AzRenderLayer<UUID, ShrineEntity> {
        /**
         * Whole-entity rendering happens in render, so the pre-render and per-bone hooks do
         * nothing.
         */
        @Override public void preRender(AzRendererPipelineContext<UUID, ShrineEntity> ctx) {}
        @Override public void renderForBone(AzRendererPipelineContext<UUID, ShrineEntity> ctx, AzBone bone) {}

        @Override
        public void render(AzRendererPipelineContext<UUID, ShrineEntity> ctx) {
            ShrineEntity shrine = ctx.animatable();
            float pt = ctx.partialTick();
            Minecraft mc = Minecraft.getInstance();
            // Without a client level there is no game time to animate against.
            if (mc.level == null) return;
            Vec3 entityPos = shrine.getPosition(pt);
            // The camera position is made entity-relative to match every point passed to draw.
            Vector3f cam = mc.gameRenderer.mainCamera().position().subtract(entityPos).toVector3f();
            // Effects sit on the first erased floor level, relative to the entity.
            float cut = (float) ShrineRules.firstErasedY(shrine.getY()) - (float) shrine.getY();
            // The temple base is made entity-relative and moved onto the erased floor level.
            Vector3f base = shrine.templeBase().subtract(entityPos).toVector3f().add(0F, cut, 0F);
            // The entity id serves as both the effect seed and the id that strokes are matched
            // against.
            Frame frame = new Frame(shrine.age(pt), shrine.closingAt(), shrine.templeYaw(),
                    base, cut, ctx.packedLight(), shrine.getId(),
                    mc.level.getGameTime(), pt, shrine.getId(), entityPos,
                    (float) shrine.damageScale(), shrine.closedShrine());

            // Geometry from draw and the clash visuals is gathered into one bundle and handed to
            // the multi-buffer source once at the end.
            GojoLayers.Buffers buffers = new GojoLayers.Buffers();
            draw(buffers::getBuffer, ctx.poseStack().last(), frame, cam, GojoShaders.distortion(),
                    ClientShrine.strokes(), shrine.domainCenter().subtract(entityPos).toVector3f());

            // Clash visuals take the game time plus the partial tick as a continuous time.
            long atTime = mc.level.getGameTime();
            ClashVisuals.drawGroup(buffers::getBuffer, ctx.poseStack().last(), entityPos,
                    shrine, atTime + pt, cam);
            buffers.submit(ctx.multiBufferSource());
        }
    }
}
