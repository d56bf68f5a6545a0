/*
 * Gives the Six Eyes sense its client-side look: world auras around perceived entities and a
 * screen vignette, all driven by one eased visibility factor. Each client tick eases that factor
 * up while perception is on and down otherwise, rescans living entities into a nearest-first
 * candidate list every fourth tick, and smooths each seen entity's server-reported energy in a map
 * keyed by UUID. The geometry submit handler reads the candidates and energy, culls off-screen
 * entities, thins distant ones through a coarse screen grid, and submits halo, shadow-halo, flame
 * and glitter passes. A GUI layer draws the vignette and edge glints from the same factor.
 * Candidates are filled only by the tick handler, so nothing is drawn in the world until a tick
 * has run with perception on.
 */
package com.valmetra.client;

import com.valmetra.ValmeTra;
import com.valmetra.client.render.EnergyAuraVisuals;
import com.valmetra.client.render.GojoLayers;
import com.valmetra.client.render.OrbGeometry;
import com.valmetra.client.render.OrbMath;
import com.valmetra.client.render.SixEyesAuraBounds;
import com.valmetra.client.render.SixEyesShaders;
import com.valmetra.config.ClientConfig;
import com.valmetra.energy.CursedAuraPalette;
import com.valmetra.network.SixEyesTargetsPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;

/**
 * Client presentation of the Six Eyes sense: combines local perception with the
 * server's per-entity energy report and draws halos, energy flames and glitter
 * around perceived entities, plus a screen vignette.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class SixEyesAura {

    /**
     * Texture names are resolved through ValmeTra.id, so they live under the mod's own namespace.
     */
    private static final Identifier HALO =
            ValmeTra.id("textures/effect/six_eyes_halo.png");
    /**
     * Sprite shared by the world glitter and the vignette glints.
     */
    private static final Identifier STAR =
            ValmeTra.id("textures/effect/six_eyes_star.png");
    private static final Identifier VIGNETTE =
            ValmeTra.id("textures/gui/six_eyes_vignette.png");
    /**
     * Caps how many seen entities get energy smoothing each tick; the submit pass caps detailed
     * auras separately.
     */
    private static final int MAX_ENTITIES = 48;
    private static final float TAU = (float) (Math.PI * 2D);

    /** 0 = sense inactive, 1 = sense active; eased over several ticks. */
    private static float vision;
    /**
     * Value of vision at the start of the current tick, so vision(partialTick) can interpolate
     * between ticks.
     */
    private static float visionPrev;
    /** Display energy by stable entity: previous/current values for smooth server ticks. */
    private static final Map<UUID, float[]> ENERGY = new HashMap<>();
    /**
     * Level the cached state belongs to, compared by identity only, so a new level object clears
     * all per-entity state.
     */
    private static Object energyLevel;
    /**
     * Living entities that pass sees or seesDistantAura, nearest first; written by the tick
     * handler and read by the submit pass.
     */
    private static final ArrayList<LivingEntity> CANDIDATES = new ArrayList<>();
    /**
     * Ticks left before the next rescan; the tick handler resets it to 3.
     */
    private static int refresh;
    /** Reused per-frame distant-aura budget: 64×36 viewport cells × palette bits. */
    private static final int[] FAR_CELLS = new int[64 * 36];

    /**
     * Reset at the start of every submit, so they read zero on any early return.
     */
    private static int renderedNear;
    private static int renderedFar;

    /**
     * HUD/debug counts from the most recent submitted frame. Both remain zero
     * while the Six Eyes sense is inactive.
     */
    public static int renderedNear() {
        return renderedNear;
    }

    public static int renderedFar() {
        return renderedFar;
    }

    private SixEyesAura() {}

    /**
     * Runs once per client tick and owns all state the submit pass reads, so its order of steps
     * matters.
     */
    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Saved before stepping so the render side can lerp between the last two tick values.
        visionPrev = vision;
        boolean on = mc.level != null && mc.player != null && mc.player.isAlive()
                && ClientSixEyes.perceptionEnabled();
        // Rises 0.10 per tick (10 ticks to full) and falls 0.14 per tick (8 ticks from full to
        // zero).
        vision = on ? Math.min(1f, vision + 0.10f) : Math.max(0f, vision - 0.14f);
        // With no level both values snap to zero, so joining a world starts dark instead of
        // resuming a fade.
        if (mc.level == null) {
            vision = 0f;
            visionPrev = 0f;
        }
        if (mc.level != energyLevel) {
            ENERGY.clear();
            CANDIDATES.clear();
            refresh = 0;
            energyLevel = mc.level;
        }
        // When off, cached state is dropped at once while vision keeps fading; the submit pass
        // then returns early on an empty candidate list, so only the vignette fades out.
        if (!on) {
            ENERGY.clear();
            CANDIDATES.clear();
            refresh = 0;
            return;
        }
        // Re-scan candidates every four ticks; distance-sort so the
        // budget goes to the entities closest to the observer.
        if (refresh-- <= 0) {
            // The post-decrement test passes over 3, 2 and 1 before reaching 0 again, giving one
            // rescan every fourth tick.
            refresh = 3;
            CANDIDATES.clear();
            for (Entity e : mc.level.entitiesForRendering()) {
                if (e instanceof LivingEntity living
                        && (ClientSixEyes.sees(living)
                                || ClientSixEyes.seesDistantAura(living))) {
                    CANDIDATES.add(living);
                }
            }
            // Squared distance orders the same way as distance and avoids a square root per
            // entity.
            CANDIDATES.sort(Comparator.comparingDouble(
                    e -> e.distanceToSqr(mc.player)));
        }
        // Smooth server-reported energy towards the latest report. Disappeared
        // entries expire immediately; re-seen entries start at the reported value.
        HashSet<UUID> present = new HashSet<>();
        int count = 0;
        for (LivingEntity living : CANDIDATES) {
            // Entities that only pass seesDistantAura are skipped here, so they never get a
            // smoothed energy entry.
            if (!ClientSixEyes.sees(living) || !living.isAlive()) continue;
            // The first 48 seen entities pass; the 49th stops the loop and later entries are
            // dropped by retainAll below.
            if (count++ >= MAX_ENTITIES) break;
            SixEyesTargetsPayload.Target t = SixEyesIndicators.target(living);
            // A missing or stale report counts as zero, so a tracked value eases down toward zero
            // rather than vanishing.
            float desired = t == null ? 0f : t.energy();
            float[] state = ENERGY.computeIfAbsent(living.getUUID(),
                    key -> new float[]{desired, desired});
            // Shifts current into previous, then closes 22% of the gap: current 100 and desired
            // 200 give 122.
            state[0] = state[1];
            state[1] += (desired - state[1]) * 0.22f;
            present.add(living.getUUID());
        }
        // Drops every entry not touched this tick, including entities beyond the cap.
        ENERGY.keySet().retainAll(present);
    }

    /** Smooth 0..1 visibility factor; shared with special-effect diagnostics. */
    public static float vision(float partialTick) {
        // Example: a raw value of 0.25 maps to 0.25² × 2.5 = 0.156, so the start and end of a fade
        // move slowly.
        float v = Mth.lerp(partialTick, visionPrev, vision);
        return v * v * (3f - 2f * v); // smoothstep: slow in, slow out
    }

    /**
     * A fresh server report decides the aura kind; otherwise the palette is derived from the
     * entity locally.
     */
    public static CursedAuraPalette palette(LivingEntity entity) {
        SixEyesTargetsPayload.Target target = SixEyesIndicators.target(entity);
        return target == null
                ? CursedAuraPalette.of(entity)
                : CursedAuraPalette.byId(target.auraKind());
    }

    /**
     * The TOJI palette keeps its own opaque color; every other palette pulses between two blues.
     */
    public static int outlineColor(LivingEntity entity, CursedAuraPalette palette) {
        if (palette == CursedAuraPalette.TOJI) return 0xFF000000 | palette.rgb;
        // Wrapping millis at one hour keeps the float product small enough for sin to stay
        // precise; the entity id offsets the phase so neighbours do not pulse together, and 0.0017
        // rad/ms gives a period near 3.7 s.
        float pulse = 0.5f + 0.5f
                * Mth.sin((Util.getMillis() % 3_600_000L) * 0.0017f
                        + entity.getId() * 0.73f);
        // The squared pulse lies in 0..1, so the mix factor runs from 0.24 to 0.79.
        return 0xFF000000 | OrbMath.mixRgb(0x2F86FF, 0x5FD8FF, 0.24f + 0.55f * pulse * pulse);
    }

    /**
     * One entity's draw data: feet are camera-relative, energy has already passed through
     * visualEnergy, and detail is 0 for halo-only far auras.
     */
    private record Aura(SixEyesAuraBounds.Shape shape, Vector3f feet, CursedAuraPalette palette,
                        int id, float energy, float detail) {}

    /**
     * Builds the aura lists from the current candidates and submits them; shader-pack shadow
     * passes are skipped.
     */
    @SubscribeEvent
    static void onSubmit(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        renderedNear = 0;
        renderedFar = 0;
        if (mc.level == null || mc.player == null
                || ShaderPackCompat.shadowPass()) {
            return;
        }
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        float fade = vision(pt);
        if (fade <= 0.002f || CANDIDATES.isEmpty()) return;

        CameraRenderState view = event.getLevelRenderState().cameraRenderState;
        Camera camera = mc.gameRenderer.mainCamera();
        // Copied once so every billboard in this frame faces the same camera axes.
        Vector3fc left = new Vector3f(camera.leftVector());
        Vector3fc up = new Vector3f(camera.upVector());
        Vector4f clip = new Vector4f();
        ArrayList<Aura> glows = new ArrayList<>();
        ArrayList<Aura> shadows = new ArrayList<>();
        ArrayList<Aura> detailed = new ArrayList<>();
        // The far-aura grid is cleared each frame, so its limit applies per frame.
        Arrays.fill(FAR_CELLS, 0);
        for (LivingEntity entity : CANDIDATES) {
            if (entity.isRemoved() || !entity.isAlive()
                    || entity.level() != mc.level) continue;
            SixEyesAuraBounds.Shape shape = SixEyesAuraBounds.sample(entity, pt);
            // Moves the shape center into clip space; culling allows a margin that grows with the
            // shape, so a large aura partly on screen is still drawn.
            Vec3 center = shape.center().subtract(view.pos);
            clip.set((float) center.x, (float) center.y, (float) center.z, 1f);
            view.viewRotationMatrix.transform(clip);
            view.projectionMatrix.transform(clip);
            float margin = shape.extent() * 2f + 1f;
            // Culls points behind the camera beyond the margin, and points in front whose x or y
            // lie outside ±w by more than the margin.
            if (clip.w < -margin
                    || (clip.w > margin
                    && (Math.abs(clip.x) > clip.w + margin
                    || Math.abs(clip.y) > clip.w + margin))) continue;
            double distance = entity.distanceToSqr(mc.player);
            // 1,600 is 40 blocks squared; beyond 80 blocks (6,400) only one aura per palette is
            // kept in each grid cell.
            boolean near = distance <= 1_600D;
            CursedAuraPalette palette = palette(entity);
            if (distance > 6_400D && clip.w > 0f) {
                // Maps normalized device coordinates onto a 64×36 grid: x/w = 0.5 gives (0.75 ×
                // 64) = cell column 48.
                int x = Mth.clamp((int) (((clip.x / clip.w) * 0.5f + 0.5f) * 64f),
                        0, 63);
                int y = Mth.clamp((int) (((clip.y / clip.w) * 0.5f + 0.5f) * 36f),
                        0, 35);
                int cell = y * 64 + x;
                int bit = 1 << palette.id();
                if ((FAR_CELLS[cell] & bit) != 0) continue;
                FAR_CELLS[cell] |= bit;
            }
            // Only near entities read server data, so far ones have zero raw energy.
            SixEyesTargetsPayload.Target data = near ? SixEyesIndicators.target(entity) : null;
            float energy = data == null ? 0f : data.energy();
            float[] smooth = ENERGY.get(entity.getUUID());
            if (near && smooth != null) energy = Mth.lerp(pt, smooth[0], smooth[1]);
            // Under 12 blocks full detail, under 24 blocks 0.6, else 0.35, each scaled by
            // ClientConfig.segments(100, 50) divided by 100; far auras get 0.
            float detail = near
                    ? (distance < 144D ? 1f : distance < 576D ? 0.6f : 0.35f)
                    * ClientConfig.segments(100, 50) / 100f : 0f;
            Aura aura = new Aura(shape, shape.feet().subtract(view.pos).toVector3f(),
                    palette, entity.getId(), palette.visualEnergy(energy), detail);
            // TOJI auras go only to the shadow pass and never get flames or glitter.
            if (palette == CursedAuraPalette.TOJI) {
                shadows.add(aura);
            } else {
                glows.add(aura);
                // Near auras with positive energy qualify; far players with a non-ordinary palette
                // get a fixed energy of 420 at detail 0.30; both share the cap of 48.
                if (near && detailed.size() < 48 && aura.energy > 0f) {
                    detailed.add(aura);
                } else if (!near && detailed.size() < 48
                        && entity instanceof Player
                        && palette != CursedAuraPalette.ORDINARY) {
                    detailed.add(new Aura(shape, aura.feet, palette, entity.getId(), 420f, 0.30f));
                }
            }
            // Counted only after culling and the far-cell check, so these match what was queued.
            if (near) renderedNear++; else renderedFar++;
        }

        // Game time wrapped at 24,000 ticks and converted to seconds keeps animation floats small.
        float time = ((mc.level.getGameTime() % 24_000L) + pt) / 20f;
        SubmitNodeCollector collector = event.getSubmitNodeCollector();
        PoseStack stack = event.getPoseStack();
        boolean iris = ShaderPackCompat.active();
        if (!glows.isEmpty()) {
            GojoLayers.submit(collector, stack, SixEyesShaders.glow(HALO),
                    iris ? 12 : 1, (pose, vc) -> {
                for (Aura aura : glows) {
                    drawHalo(vc, pose, aura, left, up, time, fade, false);
                }
            });
        }
        if (!shadows.isEmpty()) {
            GojoLayers.submit(collector, stack, SixEyesShaders.shadowHalo(HALO),
                    iris ? 12 : 1, (pose, vc) -> {
                for (Aura aura : shadows) {
                    drawHalo(vc, pose, aura, left, up, time, fade, true);
                }
            });
        }
        // Flames and glitter both draw only from the detailed list, so an empty list ends the
        // frame here.
        if (detailed.isEmpty()) return;
        GojoLayers.submit(collector, stack,
                SixEyesShaders.glow(ValmeTra.id(
                        "textures/effect/energy_aura_flame.png")),
                iris ? 12 : 1, (pose, vc) -> {
            for (Aura aura : detailed) {
                SixEyesAuraBounds.Shape shape = aura.shape;
                EnergyAuraVisuals.draw(vc, pose, aura.feet, shape.width(), shape.height(),
                        shape.depth(), shape.yaw(), aura.energy, aura.palette,
                        aura.id, time, fade, aura.detail);
            }
        });
        GojoLayers.submit(collector, stack, SixEyesShaders.glow(STAR),
                iris ? 14 : 1, (pose, vc) -> {
            for (Aura aura : detailed) {
                drawGlitter(vc, pose, aura, left, up, time, fade, aura.detail);
            }
        });
    }

    /**
     * One camera-facing quad centered at half the shape height, sized by the shape's projected
     * span along the camera axes plus a margin that grows with power up to 0.28.
     */
    private static void drawHalo(VertexConsumer vc, PoseStack.Pose pose, Aura aura,
                                 Vector3fc left, Vector3fc up, float time,
                                 float fade, boolean shadow) {
        SixEyesAuraBounds.Shape shape = aura.shape;
        Vector3f center = new Vector3f(aura.feet).add(0f, shape.height() * 0.5f, 0f);
        float breathe = 0.91f + 0.09f * Mth.sin(time * 1.4f + aura.id * 0.9f);
        float power = EnergyAuraVisuals.power(aura.energy);
        float margin = 0.10f + Math.min(0.28f, 0.13f * power);
        float halfW = shape.projectedHalfSpan(left) * 1.21f + margin;
        float halfH = shape.projectedHalfSpan(up) * 1.20f + margin;
        // Shadows use 0.88; halo-only far auras use 0.50; others scale with power from 0.22 and
        // are capped at 0.64.
        float alpha = shadow ? 0.88f
                : aura.detail == 0f ? 0.50f : Math.min(0.64f, 0.22f + 0.29f * power);
        OrbGeometry.card(vc, pose, center,
                new Vector3f(left).mul(halfW), new Vector3f(up).mul(halfH), 1f,
                OrbMath.argb(shadow ? 0xFFFFFF : 0x1C58FF, fade * breathe * alpha));
    }

    /**
     * Stars orbit an ellipse sized by width and depth, rise as their cycle advances and fade at
     * both ends; every random choice is seeded by entity id and star index, so the pattern is
     * stable per entity.
     */
    private static void drawGlitter(VertexConsumer vc, PoseStack.Pose pose, Aura aura,
                                    Vector3fc left, Vector3fc up, float time,
                                    float fade, float detail) {
        SixEyesAuraBounds.Shape shape = aura.shape;
        float power = EnergyAuraVisuals.power(aura.energy);
        float intensity = fade * Math.min(1f, power);
        // Example: height 1.8 gives 5 + 7 = 12 stars at full detail and round(4.2) = 4 at detail
        // 0.35; never fewer than 2.
        int stars = Math.max(2, Math.round(Mth.clamp(5 + (int) (shape.height() * 4f), 6, 14) * detail));
        Vector3f point = new Vector3f();
        float c = Mth.cos(shape.yaw()), s = Mth.sin(shape.yaw());
        for (int i = 0; i < stars; i++) {
            int seed = aura.id * 7_919 + i * 104_729;
            float angle = OrbMath.hash01(seed) * TAU
                    + time * (0.22f + 0.30f * OrbMath.hash01(seed + 1));
            float margin = 0.05f + 0.22f * OrbMath.hash01(seed + 3) * power;
            float x = Mth.cos(angle) * (shape.width() * 0.54f + margin);
            float z = Mth.sin(angle) * (shape.depth() * 0.54f + margin);
            // Each star climbs from the feet to above the head, then wraps back, at its own speed.
            float cycle = OrbMath.frac(OrbMath.hash01(seed + 4)
                    + time * (0.05f + 0.09f * OrbMath.hash01(seed + 5)));
            float y = cycle * (shape.height() + 0.37f * power);
            float twinkle = 0.5f + 0.5f * Mth.sin(time
                    * (1.6f + 2.4f * OrbMath.hash01(seed + 6))
                    + TAU * OrbMath.hash01(seed + 7));
            // Cubing keeps stars dim most of the time with brief bright flashes.
            twinkle = twinkle * twinkle * twinkle;
            float size = (0.027f + 0.060f * OrbMath.hash01(seed + 8))
                    * (0.65f + 0.35f * twinkle)
                    * Mth.clamp(0.65f + shape.height() * 0.20f, 0.70f, 1.42f);
            // sin(π × cycle) is zero at the bottom and top, so stars fade in and out instead of
            // popping at the wrap.
            float alpha = intensity * Mth.sin((float) Math.PI * cycle)
                    * (0.28f + 0.72f * twinkle);
            int color = OrbMath.mixRgb(aura.palette.rgb, 0xFFF6FD,
                    0.15f + 0.46f * OrbMath.hash01(seed + 9));
            // Rotates the orbit offset by the shape's yaw so the ellipse follows the entity's
            // facing.
            point.set(aura.feet).add(x * c + z * s, y, x * s - z * c);
            OrbGeometry.card(vc, pose, point, left, up, size, OrbMath.argb(color, alpha));
        }
    }

    /**
     * Registered below all other layers, so the HUD draws over the vignette.
     */
    @SubscribeEvent
    static void registerGuiLayers(RegisterGuiLayersEvent event) {
        event.registerBelowAll(ValmeTra.id("six_eyes_vision"), SixEyesAura::renderVision);
    }

    /** Screen vignette plus drifting glints near the screen edge. */
    public static void renderVision(GuiGraphicsExtractor g, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null
                || !ClientConfig.sixEyesVignette()) return;
        float pt = deltaTracker.getGameTimeDeltaPartialTick(false);
        float fade = vision(pt);
        // A slightly higher threshold than the world pass, so the overlay drops out first at the
        // end of a fade.
        if (fade <= 0.003f) return;
        float time = ((mc.level.getGameTime() % 24_000L) + pt) / 20f;
        int w = g.guiWidth();
        int h = g.guiHeight();
        float breathe = 0.82f + 0.18f * Mth.sin(time * 1.25f);
        g.nextStratum();
        // The vignette alpha breathes between 64% and 100% of the fade value.
        g.blit(RenderPipelines.GUI_TEXTURED, VIGNETTE, 0, 0, 0f, 0f, w, h,
                256, 256, 256, 256,
                ((int) (fade * breathe * 255f) << 24) | 0xFFFFFF);

        // Twelve slow glints drifting near the screen edge.
        for (int i = 0; i < 12; i++) {
            int s = 31_337 + i * 7_907;
            float theta = OrbMath.hash01(s) * TAU
                    + time * 0.05f * (OrbMath.hash01(s + 1) - 0.5f);
            // Radius stays within 86–98% of the half-screen, and scaling by width and height makes
            // the ring follow the screen's aspect.
            float r = 0.86f + 0.12f * OrbMath.hash01(s + 2);
            float twinkle = 0.5f + 0.5f
                    * Mth.sin(time * (0.9f + 1.6f * OrbMath.hash01(s + 3))
                    + TAU * OrbMath.hash01(s + 4));
            // The fourth power keeps most glints near zero; those under 0.02 alpha are skipped.
            twinkle = twinkle * twinkle * twinkle * twinkle;
            float alpha = fade * twinkle * 0.85f;
            if (alpha < 0.02f) continue;
            int size = Math.round(5f + 7f * OrbMath.hash01(s + 5) * (0.6f + 0.4f * twinkle));
            // Subtracting half the size centers each glint on its ring point.
            int x = Math.round(w * 0.5f + Mth.cos(theta) * r * w * 0.5f) - size / 2;
            int y = Math.round(h * 0.5f + Mth.sin(theta) * r * h * 0.5f) - size / 2;
            int color = OrbMath.mixRgb(0x7FDCFF, 0xFFFFFF, OrbMath.hash01(s + 6));
            g.blit(RenderPipelines.GUI_TEXTURED, STAR, x, y, 0f, 0f, size, size,
                    64, 64, 64, 64,
                    ((int) (alpha * 255f) << 24) | color);
        }
    }
}
