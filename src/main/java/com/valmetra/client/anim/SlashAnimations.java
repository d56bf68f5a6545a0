/*
 * Computes per-player slash arm poses as four floats: weight, swing progress, overhead flag and a
 * grid weight. A world slash owned by the player takes priority while it lasts. Otherwise the
 * newer of the ground slash and the slash grid drives the pose. hand and offHand turn the swing
 * and overhead values into aimed first-person arm frames, and every timing curve goes through the
 * shared cubic smoothstep.
 */
package com.valmetra.client.anim;

import com.valmetra.entity.SlashEntity;
import com.valmetra.entity.SlashGridEntity;
import com.valmetra.entity.WorldSlashEntity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Vector3f;

/**
 * Pose schedules for the slash, slash grid and world slash. Every curve eases in and out, so
 * chained slashes read as one continuous motion.
 */
public final class SlashAnimations {
    /**
     * {@code [weight, swing, overhead, gridWeight]}; the last slot is only set while a slash grid
     * owns the pose.
     */
    public static float[] pose(Entity player, float partial) {
        // Each slash type is looked up by the owner's entity id, and an entry that has been
        // removed or sits in another level is ignored.
        WorldSlashEntity local = WorldSlashEntity.CLIENT_BY_OWNER.get(player.getId());
        if (local != null && (local.isRemoved() || local.level() != player.level())) local = null;
        if (local != null) {
            float age = local.age(partial);
            float cast = local.castTicks();
            // The world slash owns the pose only until 16 ticks past its cast time; after that,
            // control falls through to the ground slash and grid checks.
            if (age < cast + 16.0F) return worldPose(age, cast);
        }

        SlashEntity ground = SlashEntity.CLIENT_BY_OWNER.get(player.getId());
        if (ground != null && (ground.isRemoved() || ground.level() != player.level())) ground = null;
        SlashGridEntity grid = SlashGridEntity.CLIENT_BY_OWNER.get(player.getId());
        if (grid != null && (grid.isRemoved() || grid.level() != player.level())) grid = null;
        // The grid wins when it is the only one or was born no earlier than the ground slash, so
        // on a tie the grid is chosen.
        if (grid != null && (ground == null || grid.born() >= ground.born())) {
            return gridPose(grid, partial);
        }
        // With no active slash, weight 0 leaves the model and hand untouched.
        if (ground == null) return new float[]{0f, 0f, 0f, 0f};

        // Shift the age so the release lands at the same point whatever the cast time.
        float age = ground.age(partial) + (4.0F - ground.castTicks());
        // Worked shift: a cast time of 6 at raw age 6 and a cast time of 2 at raw age 2 both give
        // a shifted age of 4.
        boolean chained = ground.chain() > 0;
        // A chained slash starts at full weight with no fade-in, while a fresh one fades in over
        // 2.5 ticks; both fade out between 7 and 13.
        float fill = (chained ? 1f : smooth(0f, 2.5f, age));
        float hold = 1f - smooth(7f, 13f, age);
        // A chained slash first sweeps back from 1 to 0 over 2.5 ticks, returning from the
        // previous stroke, then swings forward again from 2.5 to 5.5. Example: chained at age 1.25
        // gives swing 0.5.
        float swing = chained && age < 2.5F ? 1f - smooth(0f, 2.5f, age)
                : smooth(2.5f, 5.5f, age);
        return new float[]{fill * hold, swing, ground.vertical() ? 1f : 0f, 0f};
    }

    private static float[] worldPose(float age, float cast) {
        float fill = smooth(0f, 6f, age);
        float hold = 1f - smooth(cast + 8f, cast + 16f, age);
        float wind = Math.clamp(age / cast, 0f, 1f);
        // Before cast − 3, swing is a small wind-up of at most 0.055 that grows linearly with
        // wind. After that, it eases to 1 between cast − 3 and cast + 1. The max clamps the
        // negative sine dips to 0.
        float swing = age < cast - 3f
                ? 0.035f * wind * (float) Math.sin(age * 1.9f) + 0.02f * wind
                : smooth(cast - 3f, cast + 1f, age);
        return new float[]{fill * hold, Math.max(0f, swing), 0f, 0f};
    }

    private static float[] gridPose(SlashGridEntity grid, float partial) {
        float age = grid.age(partial);
        float cast = grid.castTicks();
        // With a cast time, the grid fades in over 3 ticks and swings around the cast point;
        // without one, it fades in over 2 ticks and swings from tick 1 to tick 4. The last slot
        // repeats the weight to mark grid ownership.
        float fill = smooth(0f, cast > 0f ? 3f : 2f, age);
        float hold = 1f - smooth(cast + 5f, cast + 10f, age);
        float swing = cast > 0f ? smooth(cast - 2.5f, cast + 0.5f, age) : smooth(1f, 4f, age);
        return new float[]{fill * hold, swing, 0f, fill * hold};
    }

    public static FirstPersonArms.Frame hand(HumanoidArm arm, boolean slim, float[] pose) {
        return frame(arm, slim, pose[1], pose[2] > .5f);
    }

    public static FirstPersonArms.Frame offHand(HumanoidArm arm, boolean slim, float[] pose) {
        // The off hand takes the opposite arc from the main hand: flat when the slash is overhead,
        // and the reverse.
        return frame(arm, slim, pose[1], pose[2] <= .5f);
    }

    private static FirstPersonArms.Frame frame(HumanoidArm arm, boolean slim, float swing,
                                               boolean overhead) {
        float side = arm == HumanoidArm.LEFT ? -1f : 1f;
        // Swing lerps the arm from out at x 0.49, aimed outward, to x 0.37 aimed across at -0.30.
        // The overhead flag only changes the vertical aim, and the last argument goes from 0.75 to
        // 0.08.
        Vector3f from = new Vector3f(side * Mth.lerp(swing, 0.49f, 0.37f),
                Mth.lerp(swing, -0.42f, -0.49f), Mth.lerp(swing, -0.28f, -0.49f));
        Vector3f dir = new Vector3f(side * Mth.lerp(swing, 0.55f, -0.30f),
                Mth.lerp(swing, overhead ? 1.15f : 0.62f, overhead ? -0.35f : 0.10f), -0.95f)
                .normalize();
        return FirstPersonArms.aimed(arm, slim, from, dir, Mth.lerp(swing, 0.75f, 0.08f));
    }

    private static float smooth(float a, float b, float x) {
        // Cubic smoothstep between a and b, clamped to 0..1. Example: a point one quarter of the
        // way along gives 0.0625 × 2.5 = 0.156.
        float t = Math.clamp((x - a) / (b - a), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    private SlashAnimations() {
    }
}
