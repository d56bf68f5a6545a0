/*
 * A floating, undamageable sword tied to an UnlimitedVoidEntity by its synced entity id, with a
 * server-side token string. setup must be called to link it; each server tick it discards itself
 * once that id stops resolving to a live, non-closing domain, and a server player's interaction
 * passes it to MutualLove.pickup.
 */
package com.valmetra.entity;

import com.valmetra.yuta.MutualLove;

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

/**
 * Sword floating inside an Unlimited Void domain. Interacting with it
 * hands over to Mutual Love's pickup; it is discarded once its domain
 * is closing or gone. Cannot be damaged.
 */
public final class DomainKatanaEntity extends Entity {
    /**
     * Domain entity id, -1 until setup; nothing is saved, so after a reload it falls back to -1
     * and the first server tick discards the sword.
     */
    private static final EntityDataAccessor<Integer> DOMAIN =
            SynchedEntityData.defineId(DomainKatanaEntity.class, EntityDataSerializers.INT);
    /**
     * Not synced, so clients always see the empty default.
     */
    private String token = "";

    public DomainKatanaEntity(EntityType<? extends DomainKatanaEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(true);
    }

    public void setup(UnlimitedVoidEntity domain, String token) {
        this.entityData.set(DOMAIN, domain.getId());
        this.token = token;
        this.setYRot(this.getRandom().nextFloat() * 360F);
    }

    public String token() {return this.token;}
    public int domainId() {return this.entityData.get(DOMAIN);}

    @Override
    public void tick() {
        super.tick();
        // Discards when the id is missing, resolves to another type, or names a domain that is
        // closing or removed.
        if (!this.level().isClientSide() && (!(this.level().getEntity(domainId())
                instanceof UnlimitedVoidEntity domain) || domain.closing() || domain.isRemoved()))
            discard();
    }

    /** Interaction by a server player hands the sword to Mutual Love. */
    @Override
    public InteractionResult interact(
            Player player,
            InteractionHand hand,
            Vec3 location) {
        if (player instanceof ServerPlayer server)
            MutualLove.pickup(server, this);
        // SUCCESS on the client too, so the click is consumed although only the server does the
        // pickup.
        return InteractionResult.SUCCESS;
    }

    /**
     * Always false, so no damage source can hurt or kill the sword.
     */
    @Override public boolean hurtServer(ServerLevel level,
                                        DamageSource source, float amount) {return false;}
    @Override public boolean isPickable() {return true;}

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {b.define(DOMAIN, -1);}
    @Override protected void addAdditionalSaveData(ValueOutput o) {}
    @Override protected void readAdditionalSaveData(ValueInput i) {}
}
