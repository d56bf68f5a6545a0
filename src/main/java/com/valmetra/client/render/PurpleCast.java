/*
 * Timing curves and orb placement for a purple cast. Blue forms over ticks 0 to 20 and red over 20
 * to 40; they merge over 40 to 64, and the final form runs from 64 to PurpleEntity.CAST_TICKS.
 * orbPoint places each orb beside the player's view, slides it toward the hold point as merge
 * rises, and spins the pair about the look direction.
 */
package com.valmetra.client.render;

import com.valmetra.client.anim.CastAnimations;
import com.valmetra.entity.PurpleEntity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class PurpleCast {
    public static final float HELD_SIZE = .42f;
    private PurpleCast() {}

    public static float blueForm(float age) { return OrbMath.smootherstep(Mth.clamp(age / 20f, 0f, 1f)); }
    public static float redForm(float age) { return OrbMath.smootherstep(Mth.clamp((age - 20f) / 20f, 0f, 1f)); }
    /**
     * A smoothstep written inline, so age 52 gives t = .5 and a result of .5.
     */
    public static float merge(float age) { float t = Mth.clamp((age - 40f) / 24f, 0f, 1f); return t * t * (3f - 2f * t); }
    public static float form(float age) { return OrbMath.smootherstep(Mth.clamp((age - 64f) / (PurpleEntity.CAST_TICKS - 64), 0f, 1f)); }
    public static float swirl(float age) {
        float s = OrbMath.smoothstep(.45f, 1f, merge(age));
        // The swirl starts once merge passes .45 and reaches 2.2π at full merge. form adds up to π
        // more, for 3.2π in total.
        return Mth.PI * (2.2f * (float) Math.pow(s, 1.6f) + form(age));
    }
    /**
     * A sine pulse over the first 40% of form that is 0 elsewhere. It peaks at f = .2 with
     * sin(π/2) × (1 − .06) = .94.
     */
    public static float impact(float age) { float f = form(age); return f <= 0f || f >= .4f ? 0f : Mth.sin(f / .4f * Mth.PI) * (1f - .3f * f); }

    public static void swirlPair(Vector3f blue, Vector3f red, Vector3fc axis, float age) {
        float r = swirl(age);
        if (r == 0f) return;
        // Both orbs turn about their shared midpoint, so their spacing is kept. The axis is
        // normalized on a copy, leaving the caller's vector unchanged.
        Vector3f c = new Vector3f(blue).add(red).mul(.5f), a = new Vector3f(axis).normalize();
        blue.sub(c).rotateAxis(r, a.x, a.y, a.z).add(c);
        red.sub(c).rotateAxis(r, a.x, a.y, a.z).add(c);
    }

    public static float energy(float age) { return Math.min(1f, .35f * merge(age) + .65f * form(age) + .2f * redForm(age)); }
    /**
     * Rises from 0 to 1 over 8 ticks, starting at age 0 for blue and age 20 for red.
     */
    public static float armBlend(float age, boolean blue) { float s = blue ? 0f : 20f; return OrbMath.smoothstep(s, s + 8f, age); }

    public static Vec3 orbPoint(Player player, boolean blue, float age, float pt) {
        Vec3 eye = player.getEyePosition(pt);
        // Working relative to the eye keeps the float vectors small. The partner orb is computed
        // only to find the shared midpoint for the swirl.
        Vec3 a = rawPoint(player, blue, age, pt).subtract(eye);
        Vec3 b = rawPoint(player, !blue, age, pt).subtract(eye);
        Vector3f av = new Vector3f((float) a.x, (float) a.y, (float) a.z),
            bv = new Vector3f((float) b.x, (float) b.y, (float) b.z);
        Vec3 look = player.getViewVector(pt);
        swirlPair(av, bv, new Vector3f((float) look.x, (float) look.y, (float) look.z), age);
        return eye.add(av.x, av.y, av.z);
    }

    private static Vec3 rawPoint(Player player, boolean blue, float age, float pt) {
        Vec3 eye = player.getEyePosition(pt), look = player.getViewVector(pt), up = player.getUpVector(pt), right = look.cross(up);
        // Blue sits on the negative side of the right vector and red on the positive side.
        double side = blue ? -1 : 1;
        PurpleEntity purple = CastAnimations.purpleOf(player);
        boolean inversion = purple != null && purple.variant() == 2;
        // Variant 2 places the start point closer, wider and less far below the eye.
        Vec3 left = eye.add(look.scale(inversion ? .49 : .62)).add(right.scale((inversion ? .76 : .50) * side)).subtract(up.scale(inversion ? .34 : .42));
        // The sideways offset of .12 shrinks to zero as form completes, so both orbs end on the
        // hold point.
        Vec3 merged = PurpleEntity.holdPoint(player, pt).add(right.scale(.12 * side * (1f - form(age))));
        // At age 40 or earlier this is the start point; from age 64 on it is the merged point.
        return left.lerp(merged, merge(age));
    }
}
