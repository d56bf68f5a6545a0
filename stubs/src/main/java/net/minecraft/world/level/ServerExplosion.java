// Stand-in for Minecraft's ServerExplosion: plain, not the game. Picks the blocks in the blast
// sphere that its power breaks, hurts and pushes the entities in reach, then clears the blocks.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.ExplosionKnockbackEvent;

public class ServerExplosion implements Explosion {
    private final ServerLevel level;
    private final Entity source;
    private final float radius;
    private final Vec3 center;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final DamageSource damageSource;
    private final ExplosionDamageCalculator damageCalculator;
    private final List<BlockPos> toBlow = new ArrayList<>();
    private final List<Entity> hitEntities = new ArrayList<>();

    public ServerExplosion(ServerLevel level, Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator,
                           Vec3 center, float radius, boolean fire, BlockInteraction blockInteraction) {
        this.level = level; this.source = source; this.radius = radius; this.center = center; this.fire = fire;
        this.blockInteraction = blockInteraction;
        this.damageSource = damageSource == null ? level.damageSources().explosion(source, Explosion.getIndirectSourceEntity(source)) : damageSource;
        this.damageCalculator = calculator == null ? new ExplosionDamageCalculator() : calculator;
    }

    @Override public ServerLevel level() { return level; }
    @Override public Vec3 center() { return center; }
    @Override public float radius() { return radius; }
    @Override public BlockInteraction getBlockInteraction() { return blockInteraction; }
    @Override public Entity getDirectSourceEntity() { return source; }
    @Override public Entity getIndirectSourceEntity() { return Explosion.getIndirectSourceEntity(source); }
    public DamageSource getDamageSource() { return damageSource; }

    /** Runs the blast; returns the number of blocks it removed. */
    public int explode() {
        if (NeoForge.EVENT_BUS.post(new ExplosionEvent.Start(level, this)).isCanceled()) return 0;
        if (blockInteraction != BlockInteraction.KEEP) calculateExplodedPositions();
        List<Entity> entities = new ArrayList<>();
        float diameter = radius * 2.0F;
        AABB reach = new AABB(center, center).inflate(diameter + 1);
        for (Entity e : level.getEntities(source, reach)) {
            if (e.ignoreExplosion(this)) continue;
            if (Math.sqrt(e.distanceToSqr(center)) / diameter <= 1.0) entities.add(e);
        }
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, entities, toBlow));
        hurtEntities(entities);
        int removed = 0;
        if (blockInteraction != BlockInteraction.KEEP && blockInteraction != BlockInteraction.TRIGGER_BLOCK) {
            for (BlockPos pos : toBlow) {
                if (level.getBlockState(pos).isAir()) continue;
                // Sets the block straight to air, with no drops and no call to the block's own
                // explosion handling, unlike the game.
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                removed++;
            }
        }
        if (fire) {
            for (BlockPos pos : toBlow) {
                if (level.random.nextInt(3) == 0 && level.getBlockState(pos).isAir()
                        && !level.getBlockState(pos.below()).getCollisionShape(level, pos.below()).isEmpty())
                    level.setBlock(pos, Blocks.FIRE.defaultBlockState(), 3);
            }
        }
        return removed;
    }

    /**
     * Tests each block in the sphere only once, with one random power that loses 0.75 per block of
     * distance and one resistance cut, so a block behind a hard block can still break; the game
     * instead sends rays out from the center, and each ray spends power on every block it passes.
     */
    private void calculateExplodedPositions() {
        int r = (int) Math.ceil(radius);
        BlockPos c = BlockPos.containing(center);
        for (int x = -r; x <= r; x++) for (int y = -r; y <= r; y++) for (int z = -r; z <= r; z++) {
            BlockPos pos = c.offset(x, y, z);
            if (level.isOutsideBuildHeight(pos)) continue;
            double dist = Math.sqrt(pos.distToCenterSqr(center));
            if (dist > radius) continue;
            BlockState state = level.getBlockState(pos);
            FluidState fluid = level.getFluidState(pos);
            if (state.isAir() && fluid.isEmpty()) continue;
            float power = radius * (0.7F + level.random.nextFloat() * 0.6F) - (float) dist * 0.75F;
            float resistance = damageCalculator.getBlockExplosionResistance(this, level, pos, state, fluid).orElse(0f);
            power -= (resistance + 0.3F) * 0.3F;
            if (power > 0 && damageCalculator.shouldBlockExplode(this, level, pos, state, power)) toBlow.add(pos.immutable());
        }
    }

    /** Share of the entity's box that sees the center: rays to a 3x3x3 grid of points in the box. */
    public static float getSeenPercent(Vec3 center, Entity entity) {
        AABB b = entity.getBoundingBox();
        int seen = 0, total = 0;
        // Always samples 27 points whatever the box size, whereas the game spaces its sample grid
        // by the box's dimensions.
        for (int i = 0; i <= 2; i++) for (int j = 0; j <= 2; j++) for (int k = 0; k <= 2; k++) {
            Vec3 p = new Vec3(b.minX + (b.maxX - b.minX) * i / 2.0, b.minY + (b.maxY - b.minY) * j / 2.0, b.minZ + (b.maxZ - b.minZ) * k / 2.0);
            if (entity.level().clip(new ClipContext(p, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity)).getType() == HitResult.Type.MISS) seen++;
            total++;
        }
        return (float) seen / total;
    }

    private void hurtEntities(List<Entity> entities) {
        float diameter = radius * 2.0F;
        for (Entity e : entities) {
            if (e.isRemoved()) continue;
            double dist = Math.sqrt(e.distanceToSqr(center)) / diameter;
            if (dist > 1.0) continue;
            Vec3 d = e.position().add(0, e.getEyeHeight(), 0).subtract(center);
            double len = d.length();
            if (len == 0) continue;
            Vec3 dir = d.scale(1 / len);
            float exposure = getSeenPercent(center, e);
            if (damageCalculator.shouldDamageEntity(this, e)) {
                e.hurtServer(level, damageSource, damageCalculator.getEntityDamageAmount(this, e, exposure));
                hitEntities.add(e);
            }
            double knock = (1.0 - dist) * exposure * damageCalculator.getKnockbackMultiplier(e);
            Vec3 push = NeoForge.EVENT_BUS.post(new ExplosionKnockbackEvent(level, this, e, dir.scale(knock))).getKnockbackVelocity();
            if (push.lengthSqr() > 0) {
                e.setDeltaMovement(e.getDeltaMovement().add(push));
                e.hurtMarked = true;
            }
        }
    }
}
