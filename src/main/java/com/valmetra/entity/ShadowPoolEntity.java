/*
 * Provides a stationary, invulnerable entity that opens ShadowStorage for any server player who
 * right-clicks it, passing itself along. Each server tick checks that the bound owner is online,
 * in the same level, still allowed and within 16 blocks. If not, it closes the owner's storage, or
 * closes itself when no owner resolves. Closing is a synced counter: 0 means open, 1 starts
 * closing, and the entity discards itself once the counter passes 20.
 */
package com.valmetra.entity;

import com.valmetra.megumi.ShadowStorage;

import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/** Invulnerable right-click entry for the player's server-held shadow storage. */
public final class ShadowPoolEntity extends Entity {
    /**
     * 0 while open; it then counts up once per server tick after close().
     */
    private static final EntityDataAccessor<Integer> CLOSING =
            SynchedEntityData.defineId(ShadowPoolEntity.class, EntityDataSerializers.INT);
    /**
     * Owner is not saved, so after a reload it is null and the first tick closes the pool.
     */
    private UUID owner;

    public ShadowPoolEntity(EntityType<? extends ShadowPoolEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public void bind(ServerPlayer player) { owner = player.getUUID(); }
    public UUID ownerUuid() { return owner; }
    public int closing() { return entityData.get(CLOSING); }
    /**
     * Calls after the first do nothing, so the countdown is never restarted.
     */
    public void close() { if (closing() == 0) entityData.set(CLOSING, 1); }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { builder.define(CLOSING, 0); }
    /**
     * Clicks stop once closing starts.
     */
    @Override public boolean isPickable() { return closing() == 0; }
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        if (player instanceof ServerPlayer server) ShadowStorage.open(server, this);
        return InteractionResult.SUCCESS;
    }
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;
        if (closing() > 0) {
            entityData.set(CLOSING, closing() + 1);
            // The counter goes from 1 to 21 over twenty ticks after close(), so the entity is
            // discarded 20 ticks later.
            if (closing() > 20) discard();
            return;
        }
        ServerPlayer player = owner == null ? null : level().getServer().getPlayerList().getPlayer(owner);
        if (player == null || player.level() != level() || !ShadowStorage.allowed(player)
                || player.distanceToSqr(this) > 256.0) {
            // With the owner present, closing goes through ShadowStorage.close instead of calling
            // close() directly.
            if (player != null) ShadowStorage.close(player);
            else close();
        }
    }

    @Override protected void readAdditionalSaveData(ValueInput input) {}
    @Override protected void addAdditionalSaveData(ValueOutput output) {}
}
