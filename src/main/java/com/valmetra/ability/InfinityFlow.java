/*
 * Finds where a moving technique, swept as a sphere of the given radius along a segment, first
 * reaches the Infinity shell of another player whose Infinity blocks that technique's damage.
 * first() runs entry() for each shielding player and each sampled origin, and keeps the hit with
 * the smallest fraction along the move. The resulting Hit gives the point where the technique
 * should stop. Its emit() can charge the shield's energy, then sends a flow effect packet to
 * nearby players. arc() computes points on a curve around a center whose radius grows past a fixed
 * angle.
 */
package com.valmetra.ability;

import com.valmetra.energy.CursedEnergy;
import com.valmetra.network.InfinityFlowPayload;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

public final class InfinityFlow {
    public static final int BLOOD = 0, LIGHT = 1, LOVE = 2, SLASH = 3, FLAME = 4;
    private static final double EPS = 1.0E-7;

    private InfinityFlow() {
    }

    /**
     * fraction is the position along start→end in [0, 1]; contact lies on the inner shell at
     * radius inner, not at inner + radius.
     */
    public record Hit(ServerPlayer shield, Vec3 center, Vec3 contact, Vec3 direction, double fraction) {
        public Vec3 end(Vec3 from, Vec3 to) {
            // Backs off by 1.0E-4 of the segment so the end stops just short of the shell;
            // fraction 0.5 gives 0.4999, and fraction 0 clamps to from.
            return from.lerp(to, Math.max(0.0, fraction - 1.0E-4));
        }

        public void emit(int style, boolean cost) {
            if (cost) {
                float energy = Math.max(0.0F, CursedEnergy.get(shield) - 0.2F);
                CursedEnergy.set(shield, energy);
                // Energy is clamped at zero and Infinity is forced off only when it reaches
                // exactly zero, before the sync, so the client receives the final value.
                if (energy == 0.0F) AbilityManager.forceInfinityOff(shield, "message.valmetra.infinity.off");
                CursedEnergy.sync(shield);
            }
            InfinityFlowPayload packet = new InfinityFlowPayload(style, center, contact, direction);
            for (ServerPlayer viewer : shield.level().players()) {
                // Compares squared distance, so only viewers within 64 blocks (4096 squared) of
                // the shield receive the effect.
                if (viewer.distanceToSqr(center) < 64.0 * 64.0) {
                    PacketDistributor.sendToPlayer(viewer, packet, new CustomPacketPayload[0]);
                }
            }
        }
    }

    public static @Nullable Hit first(Entity source, Player owner, Vec3 start, Vec3 end, double radius, Vec3... sample) {
        if (!AbilityManager.anyInfinity() || !(source.level() instanceof ServerLevel level)) return null;
        Vec3 move = end.subtract(start);
        // A near-zero move has no direction to normalize and cannot cross a shell.
        if (move.lengthSqr() < EPS) return null;
        Vec3 direction = move.normalize();
        DamageSource damage = TechniqueDamageSources.technique(source, owner);
        Hit best = null;
        for (ServerPlayer shield : level.players()) {
            if (shield == owner || !shield.isAlive() || shield.isSpectator()) continue;
            if (!AbilityManager.blocksDamage(shield, damage)) continue;
            Vec3 center = shield.getBoundingBox().getCenter();
            // The technique's radius is added to the shell radius (2.5 amplified, 1.47 otherwise),
            // so a hit occurs when the technique's surface touches the shell.
            double inner = AbilityManager.hasAmplifiedInfinity(shield) ? 2.5 : 1.47;
            // With no samples, one pass runs from start; otherwise each sample is an offset from
            // start and is traced as its own parallel ray with the same move.
            for (int i = 0; i < Math.max(1, sample.length); i++) {
                Vec3 origin = sample.length == 0 ? start : start.add(sample[i]);
                double hit = entry(origin.subtract(center), move, inner + radius);
                if (!Double.isFinite(hit)) continue;
                // Equal fractions keep the earlier hit.
                if (best != null && hit >= best.fraction) continue;
                Vec3 normal = origin.add(move.scale(hit)).subtract(center);
                // If the hit point sits on the center, the reversed travel direction is used so
                // the contact still faces the incoming technique.
                normal = normal.lengthSqr() < EPS ? direction.reverse() : normal.normalize();
                best = new Hit(shield, center, center.add(normal.scale(inner)), direction, hit);
            }
        }
        return best;
    }

    /**
     * Solves |origin + t·move|² = radius² for the smallest t in [0, 1], with origin relative to
     * the sphere center. A ray moving away (b ≥ 0) returns infinity even if it starts inside.
     * Example: origin (-5,0,0), move (10,0,0), radius 2 gives a=100, b=-50, c=21, root=400,
     * hit=(50-20)/100=0.3.
     */
    public static double entry(Vec3 origin, Vec3 move, double radius) {
        double a = move.lengthSqr(), b = origin.dot(move), c = origin.lengthSqr() - radius * radius;
        if (a < EPS || b >= 0.0) return Double.POSITIVE_INFINITY;
        if (c <= 0.0) return 0.0;
        double root = b * b - a * c;
        if (root < 0.0) return Double.POSITIVE_INFINITY;
        double hit = (-b - Math.sqrt(root)) / a;
        return hit >= 0.0 && hit <= 1.0 ? hit : Double.POSITIVE_INFINITY;
    }

    public static Vec3 arc(Vec3 center, Vec3 direction, Vec3 energyVec, double radius, double angle) {
        // The bulge stays zero up to 1.12 radians, then grows quadratically: angle 2.12 adds 0.19.
        double bulge = 0.19 * Math.pow(Math.max(0.0, angle - 1.12), 2.0);
        double outer = radius + bulge;
        return center.add(direction.scale(Math.cos(angle) * outer)).add(energyVec.scale(Math.sin(angle) * outer));
    }
}
