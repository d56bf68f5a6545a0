package com.valmetra.entity;

import com.valmetra.particle.ModParticles;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A short-lived, fist-sized form of Blue: no pull radius, no technique sounds, no caster animation
 * and no server-side tick behaviour of its own.
 */
public class FistBlueEntity extends BlueEntity {
    /** Lifetime in ticks. */
    public static final int LIFETIME = 18;

    /** Ticks of the form ramp. */
    public static final int FORM_TICKS = 4;

    public FistBlueEntity(EntityType<? extends FistBlueEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public int getMaxLifetime() {
        return LIFETIME;
    }

    @Override
    public float getFormProgress(float partialTick) {
        // Clamped to 0..1. For example, tick 2 with partial 0.5 gives 0.625, and the form is full
        // from tick 4.
        return Math.min(1.0f, Math.max(0.0f, (this.tickCount + partialTick) / FORM_TICKS));
    }

    @Override
    public double getPullRadius() {
        return 0.0;
    }

    @Override
    protected void serverTick(ServerLevel server) {
        // No server-side behaviour of its own.
    }

    @Override
    protected boolean playsTechniqueSounds() {
        return false;
    }

    @Override
    public boolean animatesCaster() {
        return false;
    }

    @Override
    protected void spawnClientParticles() {
        // Motes appear only on ticks 0 through 7, and stop once the collapse begins.
        if (this.isCollapsing() || this.tickCount > 7) {
            // Motes only during the first few ticks.
            return;
        }
        Vec3 c = this.getCenter();
        for (int i = 0; i < 2; i++) {
            Vec3 dir = randomUnit();
            // The spawn distance ranges from 0.25 to 0.55.
            double r = 0.25 + this.random.nextDouble() * 0.3;
            // Each tick spawns one fist mote and one blue mote. The centre is passed in the three
            // velocity arguments.
            this.level().addParticle(
                    i == 0 ? (ParticleOptions) ModParticles.FIST_MOTE.get()
                            : (ParticleOptions) ModParticles.BLUE_MOTE.get(),
                    c.x + dir.x * r,
                    c.y + dir.y * r,
                    c.z + dir.z * r,
                    c.x,
                    c.y,
                    c.z);
        }
    }
}
