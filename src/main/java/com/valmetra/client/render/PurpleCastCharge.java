/*
 * Each client tick, this code finds Purple entities of variant above zero that are casting within
 * 96 blocks of the local player, whose owner is alive and visible. It records each one in a shared
 * map keyed by entity id, with the owner's feet position and the cast age. When a cast stops, the
 * tick stamps the stop time and keeps the entry for FADE_OUT more ticks so the render handler can
 * fade it out, then drops it. The render handler turns each entry into camera-relative coordinates
 * and an opacity and passes them to draw, which builds every shape. The map is emptied whenever
 * the client level instance changes and on logout.
 */
package com.valmetra.client.render;

import com.valmetra.client.ShaderPackCompat;
import com.valmetra.config.ClientConfig;
import com.valmetra.entity.PurpleEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Vector3f;

/**
 * Client-side charge-up effect drawn at the feet of players casting a non-basic Purple: a ground
 * ring, rising spiral streams and sparks, which fade out shortly after the cast ends.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class PurpleCastCharge {
    /**
     * X and Z span the horizontal plane, so rings drawn with them lie flat on the ground.
     */
    private static final Vector3f X = new Vector3f(1.0F, 0.0F, 0.0F);
    private static final Vector3f Z = new Vector3f(0.0F, 0.0F, 1.0F);
    private static final float RANGE = 96.0F;
    /**
     * New casts are admitted only while fewer than this many are tracked; ids already in the map
     * keep updating once the cap is reached.
     */
    private static final int MAX_CASTS = 16;
    /**
     * Ticks a stopped cast stays tracked, and also the span over which opacity falls from full to
     * zero.
     */
    private static final int FADE_OUT = 14;

    /**
     * Per-entity state: feet and age are refreshed each tick while the cast qualifies and are left
     * at their last values afterwards, so the fade-out stays where the cast ended; stopped holds
     * the game time of the first tick the cast failed the alive test, or -1 until then.
     */
    private static final class Cast {
        final PurpleEntity purple;
        final Player owner;
        Vec3 feet;
        long stopped = -1L;
        float age;

        Cast(final PurpleEntity purple, final Player owner) { this.purple = purple; this.owner = owner; feet = owner.position(); }
    }

    private static final Map<Integer, Cast> CASTS = new HashMap<>();
    /**
     * Compared by identity only, to detect that the client level instance was replaced.
     */
    private static Object world;

    /**
     * Drops every tracked cast when the current level differs from the last one seen; both tick
     * and render call this first, so neither works on entities from a previous level.
     */
    private static void world() {
        final ClientLevel current = Minecraft.getInstance().level;
        if (world != current) { CASTS.clear(); world = current; }
    }

    @SubscribeEvent public static void tick(final ClientTickEvent.Post e) {
        world();
        final Minecraft m = Minecraft.getInstance();
        // Without a level or player, or while paused, nothing is admitted, stamped or expired.
        if (m.level == null || m.player == null || m.isPaused()) return;
        final long now = m.level.getGameTime();

        for (final Entity o : m.level.entitiesForRendering()) {
            if (o instanceof PurpleEntity p && p.variant() > 0 && p.isCasting() && !p.isRemoved()
                    && p.distanceToSqr(m.player) < RANGE * RANGE
                    && p.getOwnerPlayer() instanceof final Player owner && owner.isAlive() && !owner.isInvisible()
                    && (CASTS.size() < MAX_CASTS || CASTS.containsKey(p.getId()))) {
                final Cast cast = CASTS.computeIfAbsent(p.getId(), id -> new Cast(p, owner));
                cast.feet = owner.position();
                // Stores the age at whole ticks; while live, render reads it again with the
                // partial tick instead.
                cast.age = p.castAge(0.0F);
            }
        }

        // The stop time is stamped only once; an entry is removed if its owner is in another
        // level, its stored feet are over 100 blocks (10000 squared) from the local player, or
        // FADE_OUT ticks have passed since the stamp, e.g. stamped at 200 and removed on the tick
        // at 214.
        CASTS.values().removeIf(cast -> {
            final boolean alive = cast.purple.isCasting() && !cast.purple.isRemoved() && cast.owner.isAlive() && !cast.owner.isInvisible();
            if (!alive && cast.stopped < 0L) cast.stopped = now;
            return cast.owner.level() != m.level || cast.feet.distanceToSqr(m.player.position()) > 10000.0
                    || (cast.stopped >= 0L && now - cast.stopped >= FADE_OUT);
        });
    }

    /**
     * Multiplies a fade-in over the first 6 ticks of age by a fade-out over FADE_OUT ticks after
     * the stop; a negative stoppedAge marks a live cast and skips the fade-out.
     */
    static float opacity(final float age, final float stoppedAge) {
        final float alive = OrbMath.smoothstep(0.0F, 6.0F, age);
        return stoppedAge < 0.0F ? alive : alive * (1.0F - OrbMath.smoothstep(0.0F, FADE_OUT, stoppedAge));
    }

    @SubscribeEvent public static void render(final SubmitCustomGeometryEvent event) {
        world();
        final Minecraft m = Minecraft.getInstance();
        // Nothing is drawn during a shader pack's shadow pass.
        if (m.level == null || CASTS.isEmpty() || ShaderPackCompat.shadowPass()) return;
        final float pt = m.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        final Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        final RedVisuals.Target target = (type, draw) ->
                GojoLayers.submit(event.getSubmitNodeCollector(), event.getPoseStack(), type, GojoLayers.order(type), draw::accept);

        // Iterates over a snapshot of the values rather than the live map.
        for (final Cast cast : List.copyOf(CASTS.values())) {
            final boolean live = cast.stopped < 0L;
            // Live casts use the interpolated age; stopped ones use the frozen age and measure
            // elapsed time since the stop plus the partial tick.
            final float age = live ? cast.purple.castAge(pt) : cast.age;
            final float stoppedTicks = live ? -1.0F : m.level.getGameTime() - cast.stopped + pt;
            final float fade = opacity(age, stoppedTicks);
            if (fade <= 0.0F) continue;
            // Positions are made relative to the camera, which is why draw receives a zero vector
            // as the camera point.
            final Vec3 feet = (live ? cast.owner.getPosition(pt) : cast.feet).subtract(camera);
            // When the caster is the camera entity in first person, draw uses lower heights and
            // weaker alphas.
            final boolean own = cast.owner == m.getCameraEntity() && m.options.getCameraType().isFirstPerson();
            draw(target, feet.toVector3f(), new Vector3f(), age, fade, cast.purple.variant(), own, cast.purple.getId());
        }
    }

    /**
     * gather ramps over the first 80 ticks of age, widening the ring radius from 1.05 to 1.45 and
     * raising alpha from 0.24 to 1.0 of fade; variant 2 multiplies sizes by 1.3.
     */
    public static void draw(final RedVisuals.Target target, final Vector3f feet, final Vector3f cam,
                             final float age, final float fade, final int variant, final boolean own, final int seed) {
        final float gather = OrbMath.smoothstep(0.0F, 80.0F, age);
        final float scale = variant == 2 ? 1.3F : 1.0F;
        final float radius = (1.05F + 0.4F * gather) * scale;
        final float alpha = (0.24F + 0.76F * gather) * fade;

        target.draw(GojoShaders.filament(), (pose, vc) -> {
            // The second band sits 0.022 higher, 0.16 times scale narrower, in a lighter color at
            // lower alpha.
            for (int band = 0; band < 2; band++) {
                final Vector3f center = new Vector3f(feet).add(0.0F, 0.055F + band * 0.022F, 0.0F);
                OrbGeometry.ring(vc, pose, center, X, Z, radius - band * 0.16F * scale,
                        (0.022F + 0.022F * gather) * scale, ClientConfig.segments(72, 32),
                        OrbMath.argb(band == 0 ? 0x8F3FFF : 0xD9A1FF, alpha * (band == 0 ? 0.60F : 0.44F)),
                        0.014F, 8.0F, age * 0.12F + band);
            }

            final int streams = ClientConfig.effectCount(variant == 2 ? 8 : 6);
            for (int s = 0; s < streams; s++) {
                final Vector3f[] points = new Vector3f[20];
                final float[] widths = new float[points.length];
                final int[] colors = new int[points.length];
                // Adding 2.399963 radians per stream spreads the lanes unevenly around the circle;
                // the age term rotates them over time and the seed offsets each entity.
                final float lane = s * 2.399963F - age * 0.07F + seed * 0.13F;
                for (int i = 0; i < points.length; i++) {
                    // Along the 20 points t goes from 0 to 1: the radius shrinks to 38 percent,
                    // the angle winds 2.4 radians, and taper, sin(pi t), makes width and alpha
                    // zero at both ends.
                    final float t = i / (float) (points.length - 1);
                    final float r = radius * (1.0F - 0.62F * t);
                    final float angle = lane + t * 2.4F;
                    final float h = (own ? 0.62F : 1.45F) * t * (0.6F + 0.4F * gather);
                    final float taper = Mth.sin(t * Mth.PI);
                    points[i] = new Vector3f(feet).add(Mth.cos(angle) * r, 0.075F + h, Mth.sin(angle) * r);
                    widths[i] = (0.025F + 0.015F * gather) * scale * taper;
                    colors[i] = OrbMath.argb(i % 3 == 0 ? 0xE7C1FF : 0x9B48FF, alpha * taper * (own ? 0.24F : 0.56F));
                }
                OrbGeometry.streak(vc, pose, points, widths, colors, points.length, cam);
            }
        });

        if (variant == 2) {
            // variant 2 adds a corona and upward arcing discharges around the feet
            final Vector3f base = new Vector3f(feet).add(0.0F, 0.09F, 0.0F);
            WorldEnergyMesh.corona(target, base, radius * 1.12F, age, seed, fade * (0.2F + 0.5F * gather), 0xE7A6FF, 2);
            // At least three strokes are drawn whatever the configured effect count.
            final int strokes = Math.max(3, ClientConfig.effectCount(7));
            for (int s = 0; s < strokes; s++) {
                // Strokes are evenly spaced; each rises to a point 0.45 radians further around and
                // 0.4 beyond the ring radius.
                final float angle = s * Mth.TWO_PI / strokes + seed * 0.13F;
                final Vector3f from = new Vector3f(base).add(Mth.cos(angle) * radius, 0.0F, Mth.sin(angle) * radius);
                final Vector3f to = new Vector3f(base).add(Mth.cos(angle + 0.45F) * (radius + 0.4F),
                        own ? 0.85F : 2.6F, Mth.sin(angle + 0.45F) * (radius + 0.4F));
                WorldEnergyMesh.discharge(target, from, to, age, seed + s * 19, 0.025F,
                        0xCF6BEF, 0xFFE8FF, fade * (0.15F + 0.55F * gather));
            }
        }

        // sparks spiral inward and upward around the feet
        target.draw(GojoShaders.glow(), (pose, vc) -> {
            final int count = ClientConfig.effectCount(variant == 2 ? 32 : 24);
            for (int i = 0; i < count; i++) {
                final float speed = 0.018F + 0.008F * OrbMath.hash01(i * 71);
                // u is a spark's phase, cycling from 0 up to 1 at a per-spark speed; as it rises
                // the spark moves inward to 32 percent of the radius and upward, then restarts at
                // the ring.
                final float u = OrbMath.frac(age * speed + i * 0.381966F);
                final float angle = i * 2.399963F + age * 0.025F;
                final float r = radius * (1.0F - 0.68F * u);
                final float h = 0.06F + u * (own ? 0.7F : 1.6F);
                final float fadeIn = Mth.sin(u * Mth.PI);
                final float particleAlpha = fadeIn * alpha * (own ? 0.27F : 0.62F);
                final Vector3f center = new Vector3f(feet).add(Mth.cos(angle) * r, h, Mth.sin(angle) * r);
                final Vector3f toCam = new Vector3f(cam).sub(center);
                // A spark at the camera point has no direction to face, so it is skipped before
                // normalizing.
                if (toCam.lengthSquared() < 0.001F) continue;
                final Vector3f[] basis = OrbGeometry.basis(toCam.normalize());
                final float size = (0.025F + 0.035F * OrbMath.hash01(i * 97)) * scale * (0.5F + 0.5F * gather);
                // Each spark gets a dim halo 2.4 times larger under its brighter core.
                OrbGeometry.billboard(vc, pose, center, basis[0], basis[1], size * 2.4F,
                        OrbMath.argb(0x8F42FF, particleAlpha * 0.24F));
                OrbGeometry.billboard(vc, pose, center, basis[0], basis[1], size,
                        OrbMath.argb(i % 4 == 0 ? 0xF1DCFF : 0xBC7CFF, particleAlpha));
            }
        });
    }

    /**
     * Logging out clears the map and the remembered level.
     */
    @SubscribeEvent public static void logout(final ClientPlayerNetworkEvent.LoggingOut e) { CASTS.clear(); world = null; }

    private PurpleCastCharge() { }
}
