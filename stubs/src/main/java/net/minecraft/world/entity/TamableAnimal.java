// Stand-in for Minecraft's TamableAnimal: plain, not the game.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal implements OwnableEntity {
    private UUID ownerUuid;
    private LivingEntity ownerCache;
    private boolean tame;
    private boolean orderedToSit;
    private boolean inSittingPose;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }

    @Override protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        super.addAdditionalSaveData(output);
        if (ownerUuid != null) output.store("Owner", net.minecraft.core.UUIDUtil.CODEC, ownerUuid);
        output.putBoolean("Sitting", orderedToSit);
        output.putBoolean("Tame", tame);
    }
    @Override protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        super.readAdditionalSaveData(input);
        ownerUuid = input.read("Owner", net.minecraft.core.UUIDUtil.CODEC).orElse(null);
        ownerCache = null;
        // The game writes no Tame key and sets tameness from whether an owner was read.
        tame = input.getBooleanOr("Tame", ownerUuid != null);
        orderedToSit = input.getBooleanOr("Sitting", false);
        inSittingPose = orderedToSit;
    }

    public boolean isTame() { return tame; }
    public void setTame(boolean tame, boolean applySideEffects) {
        this.tame = tame;
        if (applySideEffects) applyTamingSideEffects();
    }
    protected void applyTamingSideEffects() {}
    /**
     * Only sets tame and owner; the game also awards the taming stat and criterion to a server
     * player.
     */
    public void tame(net.minecraft.world.entity.player.Player player) { setTame(true, true); setOwner(player); }
    public void setOwner(LivingEntity owner) { ownerCache = owner; ownerUuid = owner == null ? null : owner.getUUID(); }
    @Override public UUID getOwnerUUID() { return ownerUuid; }
    @Override public LivingEntity getOwner() {
        if (ownerUuid == null) return null;
        if (ownerCache != null && !ownerCache.isRemoved() && ownerCache.getUUID().equals(ownerUuid)) return ownerCache;
        if (level() != null && level().getEntity(ownerUuid) instanceof LivingEntity l) { ownerCache = l; return l; }
        return null;
    }
    public boolean isOwnedBy(LivingEntity entity) { return entity != null && entity.getUUID().equals(ownerUuid); }
    public boolean isOrderedToSit() { return orderedToSit; }
    public void setOrderedToSit(boolean sit) { orderedToSit = sit; }
    public boolean isInSittingPose() { return inSittingPose; }
    public void setInSittingPose(boolean sitting) { inSittingPose = sitting; }
    public boolean wantsToAttack(LivingEntity target, LivingEntity owner) { return true; }
    @Override public boolean canAttack(LivingEntity target) { return !isOwnedBy(target) && super.canAttack(target); }
    @Override public boolean isAlliedTo(Entity other) {
        if (isTame()) {
            LivingEntity owner = getOwner();
            if (other == owner) return true;
            if (owner != null) return owner.isAlliedTo(other);
        }
        return super.isAlliedTo(other);
    }
}
