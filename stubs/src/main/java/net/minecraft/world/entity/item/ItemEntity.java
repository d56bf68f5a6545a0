// Stand-in for Minecraft's ItemEntity: plain, not the game.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private static final EntityDataAccessor<ItemStack> DATA_ITEM = SynchedEntityData.defineId(ItemEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final int LIFETIME = 6000;
    private int age;
    private int pickupDelay;
    private int health = 5;
    private UUID thrower;
    private Entity cachedThrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.getRandom().nextDouble() * 0.2 - 0.1, 0.2, level.getRandom().nextDouble() * 0.2 - 0.1);
    }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityTypes.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        setItem(stack);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { builder.define(DATA_ITEM, ItemStack.EMPTY); }

    public ItemStack getItem() { return entityData.get(DATA_ITEM); }
    public void setItem(ItemStack stack) { entityData.set(DATA_ITEM, stack); }
    public Entity getOwner() {
        if (cachedThrower != null && !cachedThrower.isRemoved()) return cachedThrower;
        if (thrower != null && level() != null) cachedThrower = level().getEntity(thrower);
        return cachedThrower;
    }
    public void setThrower(Entity thrower) { this.cachedThrower = thrower; this.thrower = thrower == null ? null : thrower.getUUID(); }
    public void setNoPickUpDelay() { pickupDelay = 0; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
    public void setUnlimitedLifetime() { age = Short.MIN_VALUE; }

    /**
     * Unlike the game, items here never merge with nearby stacks or float in water.
     */
    @Override public void tick() {
        if (getItem().isEmpty()) { discard(); return; }
        super.tick();
        if (pickupDelay > 0 && pickupDelay != Short.MAX_VALUE) pickupDelay--;
        if (!isNoGravity()) setDeltaMovement(getDeltaMovement().add(0.0, -0.04, 0.0));
        move(MoverType.SELF, getDeltaMovement());
        float f = onGround() ? 0.54F : 0.98F;
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x * f, v.y * 0.98, v.z * f);
        if (age != Short.MIN_VALUE) age++;
        if (!level().isClientSide()) {
            if (age >= LIFETIME) { discard(); return; }
            // Here the item seeks touching players; in the game the player's own step touches
            // items.
            if (pickupDelay == 0) for (Player p : level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(1.0, 0.5, 1.0), Player::isAlive)) playerTouch(p);
        }
    }

    public void playerTouch(Player player) {
        if (level().isClientSide() || pickupDelay > 0) return;
        ItemStack stack = getItem();
        int before = stack.getCount();
        if (player.getInventory().add(stack) || stack.getCount() != before) {
            if (stack.isEmpty()) discard(); else setItem(stack);
        }
    }

    /**
     * The game ignores damage the stack resists, such as fire on fire-resistant items; this stub
     * takes any.
     */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerable()) return false;
        health = (int) (health - amount);
        if (health <= 0) discard();
        return true;
    }
}
