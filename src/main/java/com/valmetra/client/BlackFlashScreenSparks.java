/*
 * Keeps up to three recent bursts in a static list stamped with level game time and paints them
 * over the GUI. burst() prunes stale entries through tick() before appending. render() draws the
 * impact frame from the newest burst only, then gathers strokes from every live burst and paints
 * them in four stacked passes. Spark and slash layouts come from hash01 seeded by the burst id, so
 * a burst keeps the same shape on every frame.
 */
package com.valmetra.client;

import com.valmetra.client.render.OrbMath;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2fStack;

/**
 * Screen overlay for a Black Flash: a white flash, a brief inverted frame on strong hits, a dark red
 * echo, seven ink slashes toward the centre, and jagged red sparks around the view.
 */
public final class BlackFlashScreenSparks {

    /**
     * Bursts in the order they were added, so the last one is the newest; burst() keeps at most
     * three.
     */
    private static final List<Burst> BURSTS = new ArrayList<>();
    /**
     * Burst lifetime in game ticks; tick() drops older bursts and render() skips them.
     */
    private static final int LIFETIME = 12;

    /**
     * Needs a loaded level for its start time; strength is clamped to 0..1, so 1.7 is stored as 1.
     */
    public static void burst(int id, float strength) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // Prunes first so expired bursts do not count toward the cap of three.
        tick();
        if (BURSTS.size() >= 3) BURSTS.removeFirst();
        BURSTS.add(new Burst(level.getGameTime(), id, Mth.clamp(strength, 0F, 1F)));
    }

    public static void clear() { BURSTS.clear(); }

    public static void tick() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) { clear(); return; }
        long time = level.getGameTime();
        // A burst started at tick 100 is removed at tick 112, since 112 - 100 = 12 reaches the
        // lifetime; a start later than the current time is also dropped.
        BURSTS.removeIf(b -> time < b.start || time - b.start >= LIFETIME);
    }

    public static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || BURSTS.isEmpty()) return;
        float w = g.guiWidth(), h = g.guiHeight();
        // Only the newest burst drives the full-screen flash and slashes.
        Burst arc = BURSTS.getLast();
        // Adding the partial tick keeps the animation smooth between game ticks.
        float phase = mc.level.getGameTime() - arc.start + delta.getGameTimeDeltaPartialTick(false);
        impactFrame(g, phase, arc.strength, arc.id);
        List<Stroke> strokes = new ArrayList<>(160);
        for (Burst b : BURSTS) {
            float age = mc.level.getGameTime() - b.start + delta.getGameTimeDeltaPartialTick(false);
            // The list can still hold an out-of-window burst if tick() has not run since, so age
            // is checked again here.
            if (age < 0 || age >= LIFETIME) continue;
            // Quick fade in over the first frames, slow fade out until the end of the lifetime.
            float fade = b.strength * OrbMath.smoothstep(0F, 0.65F, age)
                    * (1F - OrbMath.smoothstep(2F, LIFETIME, age));
            // Skips bursts too faint to show, so no invisible strokes are built.
            if (fade < 0.008F) continue;
            // Ten sparks spaced evenly around the centre, each pushed forward by up to 0.7 of its
            // slot; with i = 3 and a hash of 0.5 the angle is 3.35 * 2π / 10 ≈ 2.1 rad.
            for (int i = 0; i < 10; i++) {
                int s = b.id * 1999 + i * 977;
                float angle = (i + OrbMath.hash01(s) * 0.7F) * Mth.TWO_PI / 10F;
                float dx = Mth.cos(angle), dy = Mth.sin(angle);
                // Start distance is 0.36 to 0.48 of the screen size from the centre and drifts
                // outward by 0.005 per tick of age.
                float launch = 0.36F + 0.12F * OrbMath.hash01(s + 1) + age * 0.005F;
                // Width and height are scaled separately, so on a wide screen the ring of sparks
                // is an ellipse.
                float px = w * (0.5F + dx * launch), py = h * (0.5F + dy * launch);
                float length = h * (0.08F + 0.13F * OrbMath.hash01(s + 2));
                float ox = dx, oy = dy, x = px, y = py;
                // Four segments, each bent sideways by a hashed offset except the last, which
                // returns to the ray so the tip lies on it.
                for (int seg = 1; seg <= 4; seg++) {
                    float t = seg / 4F;
                    float side = seg == 4 ? 0F : (OrbMath.hash01(s + seg * 71) - 0.5F) * length * 0.3F;
                    float nx = px + ox * length * t - oy * side;
                    float ny = py + oy * length * t + ox * side;
                    // Width tapers from 1.675 on the first segment to 0.55 on the last, and alpha
                    // from 0.9375 to 0.75 of fade; only the last segment is hot.
                    strokes.add(new Stroke(x, y, nx, ny, 0.55F + (1F - t) * 1.5F, fade * (1F - t * 0.25F), seg == 4));
                    // A side branch leaves the end of the second segment, turned 0.8 rad to one
                    // side chosen by hash.
                    if (seg == 2) {
                        float degree = angle + (OrbMath.hash01(s + 6) > 0.5F ? 0.8F : -0.8F);
                        strokes.add(new Stroke(nx, ny, nx + Mth.cos(degree) * length * 0.35F,
                                ny + Mth.sin(degree) * length * 0.35F, 0.5F, fade * 0.65F, false));
                    }
                    x = nx; y = ny;
                }
            }
            // Fourteen short hot flecks at hashed angles, 0.24 to 0.49 of the screen size from the
            // centre, drifting out 0.008 per tick.
            for (int i = 0; i < 14; i++) {
                int s = b.id * 3301 + i * 131;
                float a = OrbMath.hash01(s) * Mth.TWO_PI, dx = Mth.cos(a), dy = Mth.sin(a);
                float dist = 0.24F + OrbMath.hash01(s + 1) * 0.25F + age * 0.008F;
                float len = h * (0.007F + 0.015F * OrbMath.hash01(s + 2));
                strokes.add(new Stroke(w * (0.5F + dx * dist), h * (0.5F + dy * dist),
                        w * (0.5F + dx * dist) + dx * len, h * (0.5F + dy * dist) + dy * len, 0.42F, fade * 0.8F, true));
            }
        }
        if (strokes.isEmpty()) return;

        // Each pass sits on its own stratum, so every stroke's glow lies under every stroke's
        // body, then its core, then its tip.
        g.nextStratum();
        // Wide dark-red glow at 3.5 times the stroke width and 22 percent of its alpha.
        for (Stroke s : strokes) line(g, s, s.width * 3.5F, 0xCB0017, s.alpha * 0.22F);
        g.nextStratum();
        for (Stroke s : strokes) {
            // Red body drawn over the wide glow and under the dark core.
            line(g, s, s.width * 1.9F, 0xFF2039, s.alpha * 0.88F);
        }
        g.nextStratum();
        // Near-black core at the stroke's own width.
        for (Stroke s : strokes) line(g, s, s.width, 0x080003, s.alpha);
        g.nextStratum();
        for (Stroke s : strokes) {
            if (!s.hot) continue;
            // Hot strokes get a pale highlight over their last 22 percent, from 0.78 of the way
            // along to the end point.
            Stroke late = new Stroke(Mth.lerp(0.78F, s.x0, s.x1), Mth.lerp(0.78F, s.y0, s.y1),
                    s.x1, s.y1, s.width, s.alpha, true);
            line(g, late, s.width * 0.5F, 0xFFE8EE, s.alpha * 0.7F);
        }
    }

    /**
     * Active only for the first six ticks of the newest burst; the flash, inversion, tint and
     * slashes each use their own window inside that span.
     */
    private static void impactFrame(GuiGraphicsExtractor g, float phase, float strength, int id) {
        if (phase < 0F || phase >= 6F) return;
        int w = g.guiWidth(), h = g.guiHeight();
        // White flash falls from full to zero over the first 1.4 ticks.
        float flash = 1F - OrbMath.smoothstep(0F, 1.4F, phase);
        // Dark red tint rises between 2.4 and 2.8 ticks and fades out by tick 6.
        float blue = OrbMath.smoothstep(2.4F, 2.8F, phase) * (1F - OrbMath.smoothstep(2.8F, 6F, phase));
        // Strong hits invert the whole screen for a short window after the white flash.
        if (phase >= 0.9F && phase < 2.1F && strength > 0.5F) {
            g.nextStratum();
            g.fill(RenderPipelines.GUI_INVERT, 0, 0, w, h, 0xFFFFFFFF);
        }
        g.nextStratum();
        if (flash > 0.003F) g.fill(0, 0, w, h, OrbMath.argb(0xFFFFFF, flash * strength * 0.62F));
        if (blue > 0.003F) g.fill(0, 0, w, h, OrbMath.argb(0x210006, blue * strength * 0.25F));
        // Slash strength fades between 0.6 and 3 ticks; below 0.01 the slashes are skipped.
        float energy = strength * (1F - OrbMath.smoothstep(0.6F, 3F, phase));
        if (energy < 0.01F) return;

        g.nextStratum();
        // Bent ink slashes from the screen edge toward the centre: a red-edged dark root, then a thinner tip.
        int frames = 7;
        for (int i = 0; i < frames; i++) {
            int s = id * 317 + i * 1031;
            // Seven slashes at even angles, each shifted forward by up to 0.6 of its slot.
            float angle = Mth.TWO_PI * (i + 0.6F * OrbMath.hash01(s)) / frames;
            float dx = Mth.cos(angle), dy = Mth.sin(angle);
            // Root starts at 0.72 of the screen size from the centre, bends at 0.43 with a
            // sideways offset of 0.085, and the tip ends at 0.28.
            float sx = w * (0.5F + dx * 0.72F), sy = h * (0.5F + dy * 0.72F);
            float ex = w * (0.5F + dx * 0.43F - dy * 0.085F), ey = h * (0.5F + dy * 0.43F + dx * 0.085F);
            float tx = w * (0.5F + dx * 0.28F), ty = h * (0.5F + dy * 0.28F);
            Stroke outer = new Stroke(sx, sy, ex, ey, 1F, energy, false);
            Stroke inner = new Stroke(ex, ey, tx, ty, 1F, energy, false);
            // The red line is drawn wider than the dark line over it, so a red rim shows on both
            // sides.
            line(g, outer, h * 0.034F, 0xBA0924, energy * 0.82F);
            line(g, outer, h * 0.025F, 0x080207, energy);
            line(g, inner, h * 0.012F, 0xDD1630, energy * 0.86F);
            line(g, inner, h * 0.006F, 0x0A0005, energy);
        }
    }

    /**
     * Draws a stroke as a rotated rectangle: the pose moves to the start, turns toward the end,
     * scales x by the length and y by half the width, so the unit fill from (0,-1) to (1,1)
     * becomes a length-by-width band centred on the stroke.
     */
    private static void line(GuiGraphicsExtractor g, Stroke s, float width, int rgb, float alpha) {
        float dx = s.x1 - s.x0, dy = s.y1 - s.y0, length = (float) Math.sqrt(dx * dx + dy * dy);
        // Near-zero strokes are skipped, which also keeps the scale from collapsing to zero.
        if (length < 0.01F) return;
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(s.x0, s.y0);
        pose.rotate((float) Math.atan2(dy, dx));
        pose.scale(length, width * 0.5F);
        // Alpha is clamped and scaled to 0..255, then placed in the top byte above the 24-bit
        // colour.
        int a = Math.round(Mth.clamp(alpha, 0F, 1F) * 255F);
        g.fill(0, -1, 1, 1, (a << 24) | rgb);
        pose.popMatrix();
    }

    private BlackFlashScreenSparks() {}
    /**
     * Start is the game tick of the burst, id seeds its layout, strength lies in 0..1.
     */
    private record Burst(long start, int id, float strength) {}
    /**
     * End points are GUI coordinates; hot strokes get the pale tip in the last pass.
     */
    private record Stroke(float x0, float y0, float x1, float y1, float width, float alpha, boolean hot) {}
}
