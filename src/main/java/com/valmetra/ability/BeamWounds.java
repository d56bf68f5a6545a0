/*
 * Stores up to three fading beam hit marks on a living entity as a data attachment, each holding a
 * kind, a random seed, a body-relative point, an outward direction, a birth tick and an opacity.
 * add maps a world hit into the target's body frame, skips near-duplicates of recent marks, and
 * evicts the oldest mark when the list is full. heal lowers every mark's opacity and drops spent
 * or expired ones. The Codec and StreamCodec forms both cap the list at MAX_MARKS, so saved and
 * synced data share the same bound.
 */
package com.valmetra.ability;

import com.valmetra.power.ModAttachments;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class BeamWounds {
    public static final int BLOOD = 0;
    public static final int LIGHT = 1;
    public static final int MAX_MARKS = 3;
    public static final float BLOOD_CHANCE = 0.08f;
    /**
     * At 20 ticks per second, a mark lives 1200 ticks and fades out over its last 280.
     */
    private static final int LIFETIME = 20 * 60;
    private static final int FADE = 20 * 14;

    public record Mark(int kind, int seed, Vec3 point, Vec3 outward, long born, float opacity) {
        static final Codec<Mark> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(BLOOD, LIGHT).fieldOf("kind").forGetter(Mark::kind),
            Codec.INT.fieldOf("seed").forGetter(Mark::seed),
            Vec3.CODEC.fieldOf("point").forGetter(Mark::point),
            Vec3.CODEC.fieldOf("outward").forGetter(Mark::outward),
            Codec.LONG.fieldOf("born").forGetter(Mark::born),
            Codec.floatRange(0f, 1f).fieldOf("opacity").forGetter(Mark::opacity)
        ).apply(instance, Mark::new));
        static final StreamCodec<ByteBuf, Mark> STREAM = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, Mark::kind, ByteBufCodecs.INT, Mark::seed,
            Vec3.STREAM_CODEC, Mark::point, Vec3.STREAM_CODEC, Mark::outward,
            ByteBufCodecs.VAR_LONG, Mark::born, ByteBufCodecs.FLOAT, Mark::opacity, Mark::new
        );
        /**
         * Strength ramps in over the first three ticks, from 0.25 at age 0 to 1.0 at age 3, and
         * falls linearly near expiry, reaching 0.5 when 140 ticks remain; the result is then
         * scaled by opacity.
         */
        public float strength(double gameTime) {
            double age = gameTime - born, remaining = born + LIFETIME - gameTime;
            return opacity * (float) Math.clamp((age + 1.0) / 4.0, 0.0, 1.0)
                * (float) Math.clamp(remaining / FADE, 0.0, 1.0);
        }
    }

    public static final Codec<List<Mark>> CODEC = Mark.CODEC.listOf(0, MAX_MARKS);
    public static final StreamCodec<ByteBuf, List<Mark>> STREAM = Mark.STREAM.apply(ByteBufCodecs.list(MAX_MARKS));

    public static List<Mark> marks(LivingEntity target) {
        return target.getData(ModAttachments.BEAM_WOUNDS);
    }

    public static boolean present(LivingEntity target) {
        if (!target.hasData(ModAttachments.BEAM_WOUNDS)) return false;
        long now = target.level().getGameTime();
        return marks(target).stream().anyMatch(mark -> now < mark.born + LIFETIME && mark.opacity > 0.002f);
    }

    public static boolean add(LivingEntity target, int kind, Vec3 hit, Vec3 incoming, float bloodRoll) {
        // A BLOOD mark is created only when bloodRoll is below 0.08; LIGHT marks ignore the roll.
        if (target.level().isClientSide() || !target.isAlive() || target.isSpectator()
            || (kind == BLOOD && bloodRoll >= BLOOD_CHANCE)) return false;
        AABB box = target.getBoundingBox();
        // The body yaw in radians rotates both the offset and the incoming direction into the
        // target's frame, so a mark stays on the same side of the body as the entity turns.
        float cos = (float) Math.toRadians(target.yBodyRot);
        var local = hit.subtract(target.position()).yRot(cos);
        // Each axis is divided by the box size, with a floor of 0.1 to avoid dividing by zero; for
        // example, a hit 0.9 above the feet of a 1.8-tall box gives a y of 0.5.
        Vec3 point = new Vec3(Math.clamp(local.x / Math.max(0.1, box.getXsize()), -0.75, 0.75),
            Math.clamp(local.y / Math.max(0.1, box.getYsize()), 0.025, 0.975),
            Math.clamp(local.z / Math.max(0.1, box.getZsize()), -0.75, 0.75));
        Vec3 outward = incoming.reverse().yRot(cos).normalize();
        // A zero incoming vector normalizes to zero, so a fixed forward direction is used instead.
        if (outward.lengthSqr() < 0.01) outward = new Vec3(0, 0, 1);
        long now = target.level().getGameTime();
        List<Mark> updated = new ArrayList<>(marks(target));
        updated.removeIf(mark -> now >= mark.born + LIFETIME);
        for (Mark mark : updated) {
            // A same-kind mark younger than 22 ticks within about 0.245 box units rejects the new
            // hit, which stops repeated beam ticks from stacking.
            if (mark.kind == kind && now - mark.born < 22 && mark.point.distanceToSqr(point) < 0.06)
                return false;
        }
        // Marks are appended at the end, so the first entry is always the oldest.
        if (updated.size() == MAX_MARKS) updated.removeFirst();
        updated.add(new Mark(kind, target.getRandom().nextInt(), point, outward, now, 1f));
        // The stored list is immutable, which is why add and heal build a new ArrayList before
        // changing anything.
        target.setData(ModAttachments.BEAM_WOUNDS, List.copyOf(updated));
        return true;
    }

    public static void heal(LivingEntity target, float amount) {
        if (!present(target)) return;
        long now = target.level().getGameTime();
        List<Mark> updated = new ArrayList<>();
        for (Mark mark : marks(target)) {
            float opacity = mark.opacity - amount;
            // For example, with an amount of 0.01 a mark goes from opacity 1 to 0.99, and it is
            // dropped once it falls to 0.002 or below.
            if (opacity > 0.002f && now < mark.born + LIFETIME)
                updated.add(new Mark(mark.kind, mark.seed, mark.point, mark.outward, mark.born, opacity));
        }
        target.setData(ModAttachments.BEAM_WOUNDS, List.copyOf(updated));
    }

    private BeamWounds() {}
}
