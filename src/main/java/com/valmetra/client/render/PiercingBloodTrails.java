/*
 * Builds thin blood-coloured ribbon streaks around an axis and spawns particle bursts along a
 * line. gather draws up to three short spiralling ribbons that tighten toward a centre as collect
 * rises. release draws a swarm of helical streaks that advance along the axis as release grows.
 * burst turns an effect payload's start and end points into a few evenly spread PhotonAnchors
 * bursts. Both ribbon methods sample a path, a width per sample and a colour per sample, then pass
 * all three arrays to OrbGeometry.streak.
 */
package com.valmetra.client.render;

import com.valmetra.client.PhotonAnchors;
import com.valmetra.config.ClientConfig;
import com.valmetra.network.BloodArtEffectPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class PiercingBloodTrails {
    private PiercingBloodTrails() {}

    static void gather(
            VertexConsumer burst,
            PoseStack.Pose pose,
            Vector3f center,
            Vector3f axis,
            float age,
            float collect
    ) {
        Vector3f[] basis = OrbGeometry.basis(axis);
        for (int residue = 0; residue < 3; residue++) {
            if (!ClientConfig.decorative(residue)) {
                continue;
            }
            // Residues start 2.094 rad apart, a third of a turn, and the angle turns with age;
            // residues the decorative config check rejects are skipped above.
            float angle = age * 0.66F + residue * 2.094F;
            // The spiral radius shrinks as collect rises: collect 0 gives 0.41 and collect 1 gives
            // 0.16.
            float distance = 0.16F + 0.25F * (1.0F - collect);
            Vector3f[] path = new Vector3f[9];
            float[] width = new float[path.length];
            int[] color = new int[path.length];
            for (int sample = 0; sample < path.length; sample++) {
                float t = sample / (float) (path.length - 1);
                float localAngle = angle + t * 1.75F;
                // Along one ribbon the angle advances 1.75 rad while the radius falls to 32% at
                // the tip. The axial term moves points from -0.125 to +0.125 along axis, so the
                // ribbon curls inward.
                float localDistance = distance * (1.0F - t * 0.68F);
                path[sample] = new Vector3f(center)
                        .fma((float) Math.cos(localAngle) * localDistance, basis[0])
                        .fma((float) Math.sin(localAngle) * localDistance, basis[1])
                        .fma((t - 0.5F) * 0.25F, axis);
                // Width grows from a quarter at the start to full at the tip and scales with
                // collect, so at collect 0 the ribbon has zero width.
                width[sample] = 0.012F * (0.25F + 0.75F * t) * collect;
                int source = residue == 0 ? 0xFF9F9F : 0xD61738;
                float fade = collect * 0.72F * OrbMath.smoothstep(0.0F, 0.26F, t)
                        * (1.0F - OrbMath.smoothstep(0.72F, 1.0F, t));
                color[sample] = OrbMath.argb(source, fade);
            }
            OrbGeometry.streak(burst, pose, path, width, color, path.length, new Vector3f());
        }
    }

    static void release(
            VertexConsumer burst,
            PoseStack.Pose pose,
            Vector3f start,
            Vector3f axis,
            float distance,
            float release,
            float alpha,
            int actor
    ) {
        Vector3f[] basis = OrbGeometry.basis(axis);
        float feedback = OrbMath.smoothstep(0.0F, 3.0F, release);
        // effectCount is called again at every loop test, and streak indices stay below whatever
        // it returns.
        for (int streak = 0; streak < ClientConfig.effectCount(14); streak++) {
            // Hashing actor plus streak×401 gives each streak a seed that stays the same for a
            // given actor. The seed drives the streak's speed, length, girth and width.
            float seed = OrbMath.hash01(actor + streak * 401);
            float speed = 0.65F + seed * 1.10F;
            float delay = streak * 0.08F;
            // head is how far along the axis this streak has travelled, capped at distance, and
            // the seed sets a length of 0.55 to 2.65. Example: seed 0.5, release 1 and streak 0
            // give speed 1.2, head 1.6 and tail 0.
            float head = Math.min(distance, release * speed - delay + 0.40F);
            float tail = Math.max(0.0F, head - (0.55F + seed * 2.10F));
            // When head is at or below zero, tail is clamped to zero, so streaks that have not
            // started yet are skipped.
            if (head <= tail) {
                continue;
            }
            float girth = (0.055F + seed * 0.180F) * (1.0F + 0.65F * feedback);
            // 2.39996 rad is the golden angle, which spreads successive streaks evenly around the
            // axis.
            float angle = streak * 2.39996F + release * 0.13F;
            Vector3f[] path = new Vector3f[5];
            float[] width = new float[path.length];
            int[] color = new int[path.length];
            for (int sample = 0; sample < path.length; sample++) {
                float t = sample / (float) (path.length - 1);
                float localAngle = angle + t * (0.9F + seed * 0.6F);
                float along = Math.fma(t, head - tail, tail);
                path[sample] = new Vector3f(start)
                        .fma(along, axis)
                        .fma((float) Math.cos(localAngle) * girth, basis[0])
                        .fma((float) Math.sin(localAngle) * girth, basis[1]);
                width[sample] = (0.012F + seed * 0.016F)
                        * alpha * (0.28F + 0.72F * t);
                // Streaks 0, 4, 8 and 12 take the pale colour, the other multiples of three take
                // the bright red, and the rest take the dark red.
                int variant = streak % 4 == 0 ? 0xFFD2CB
                        : streak % 3 == 0 ? 0xFF3157 : 0xB20B2D;
                float fade = alpha * 0.85F * OrbMath.smoothstep(0.0F, 0.25F, t)
                        * (1.0F - OrbMath.smoothstep(0.60F, 1.0F, t));
                color[sample] = OrbMath.argb(variant, fade);
            }
            OrbGeometry.streak(burst, pose, path, width, color, path.length, new Vector3f());
        }
    }

    static void burst(BloodArtEffectPayload payload) {
        if (!PhotonAnchors.wanted()) {
            return;
        }
        Vec3 vector = payload.end().subtract(payload.start());
        double length = vector.length();
        // Lines shorter than 0.5 are skipped, which also keeps the direction from being normalized
        // from a near-zero vector.
        if (length < 0.5D) {
            return;
        }
        Vector3f direction = vector.normalize().toVector3f();
        // There is one burst per started 4.5 units, up to six: a length of 10 gives ceil(2.22) =
        // 3.
        int count = Math.min(6, (int) Math.ceil(length / 4.5D));
        for (int index = 0; index < count; index++) {
            // Points are spread from 0.55 past the start toward the end, each offset 0.28 into its
            // slot. With length 10 and three bursts they land at about 1.43, 4.58 and 7.73.
            double distance = 0.55D + (length - 0.55D)
                    * (index + 0.28D) / count;
            // Points sag downward by up to 0.10, most near the start and not at all at the end.
            double arc = -0.10D * (1.0D - distance / length);
            Vec3 point = payload.start().lerp(payload.end(), distance / length)
                    .add(0.0D, arc, 0.0D);
            // Adding index to the actor gives each burst its own value.
            PhotonAnchors.burst(PhotonAnchors.BLOOD_PIERCING, point, direction, payload.actor() + index);
        }
    }
}
