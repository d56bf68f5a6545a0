package com.valmetra.compat;

import com.valmetra.ability.AbilityManager;
import com.valmetra.ability.BlackFlash;
import com.valmetra.ability.CombatBlock;
import com.valmetra.ability.TechniqueDamageSources;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;

/**
 * Fired once a hit actually lands on a LivingEntity, with both the original
 * damage and how much was actually inflicted (target health delta).
 */
public final class LandedHit extends LivingEvent {

    private final DamageSource source;
    private final float original;
    private final float inflicted;

    public LandedHit(LivingEntity target, DamageSource source, float original, float inflicted) {
        super(target);
        this.source = source;
        this.original = original;
        this.inflicted = inflicted;
    }

    public float getOriginalDamage() {
        return original;
    }

    public float getInflictedDamage() {
        return inflicted;
    }

    public DamageSource getSource() {
        return source;
    }

    /**
     * Sets {@code target}'s health to {@code next} and, only if that lowered
     * its health, posts a {@link LandedHit} with the health actually lost.
     */
    public static void apply(LivingEntity target, float next, DamageSource source, float original) {
        // The loss is read back from the target after setting, so it reflects whatever the setter
        // actually stored rather than next. For example, previous 10 and stored 4 gives inflicted
        // 6.
        float previous = target.m_21223_();
        target.m_21153_(next);
        float inflicted = previous - target.m_21223_();
        // Healing or unchanged health posts nothing.
        if (inflicted > 0) {
            MinecraftForge.EVENT_BUS.post(new LandedHit(target, source, original, inflicted));
        }
    }

    /** True for a pending Black Flash or a technique source flagged piercing. */
    public static boolean piercing(LivingEntity target, DamageSource source) {
        return BlackFlash.pending(target, source) || TechniqueDamageSources.piercing(source);
    }

    /** Explosion push: none for a player with Infinity, otherwise scaled by
     *  the entity's knockback multiplier. */
    public static Vec3 explosionPush(Entity e, Vec3 push) {
        // Only server-side players are checked for Infinity. Every other entity falls through to
        // the multiplier.
        if (e instanceof ServerPlayer sp && AbilityManager.hasInfinity(sp)) {
            return Vec3.f_82478_;
        }
        // For example, a multiplier of 0.5 halves the push and 0 cancels it.
        return push.m_82490_(CombatBlock.knockbackMultiplier(e));
    }
}
