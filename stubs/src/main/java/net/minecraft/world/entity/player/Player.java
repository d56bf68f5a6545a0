// Stand-in for Minecraft's Player: plain, not the game.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends Avatar {
    /** Where chat and action-bar messages to players go; one place, so a launcher can capture them. */
    @FunctionalInterface
    public interface MessageSink { void accept(Player player, Component message, boolean overlay); }
    /**
     * This sink is not part of the game's class. Every chat and action-bar call below ends here,
     * and by default it prints to standard output instead of sending anything to a client.
     */
    public static MessageSink messageSink = (p, m, overlay) -> System.out.println((overlay ? "[actionbar] " : "[chat] ") + m.getString());

    private final GameProfile gameProfile;
    private final Inventory inventory;
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    private final FoodData foodData = new FoodData();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    protected int attackStrengthTicker;
    public int experienceLevel;
    public float experienceProgress;
    public int totalExperience;

    public Player(Level level, GameProfile profile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = profile;
        this.setUUID(profile.id());
        this.inventory = new Inventory(this);
        this.inventoryMenu = new InventoryMenu(this.inventory, level == null || !level.isClientSide(), this);
        this.containerMenu = this.inventoryMenu;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1)
            .add(Attributes.ATTACK_SPEED).add(Attributes.LUCK).add(Attributes.BLOCK_INTERACTION_RANGE).add(Attributes.ENTITY_INTERACTION_RANGE)
            .add(Attributes.FLYING_SPEED, 0.05).add(Attributes.ATTACK_KNOCKBACK).add(net.neoforged.neoforge.common.NeoForgeMod.CREATIVE_FLIGHT);
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    public PlayerEnderChestContainer getEnderChestInventory() { return enderChestInventory; }
    public FoodData getFoodData() { return foodData; }
    @Override public Component getName() { return Component.literal(gameProfile.name()); }

    /**
     * Read from the instabuild flag here, while in the game it follows the player's game mode.
     */
    public boolean isCreative() { return abilities.instabuild; }
    /**
     * Fixed to false here, so no player is ever a spectator, unlike the game, where this depends
     * on the game mode.
     */
    @Override public boolean isSpectator() { return false; }
    public boolean isLocalPlayer() { return false; }
    @Override public boolean isPickable() { return !isSpectator() && super.isPickable(); }
    @Override public boolean isPushable() { return !abilities.flying && super.isPushable(); }
    /** A player is moved by its client (the host copies the client's position over), not by the server. */
    @Override public boolean isControlledByLocalInstance() { return false; }
    public boolean hasInfiniteMaterials() { return abilities.instabuild; }
    public boolean canEat(boolean canAlwaysEat) { return abilities.invulnerable || canAlwaysEat || foodData.needsFood(); }
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }
    /** NeoForge's rule: the ability, or a creative-flight attribute above zero. */
    public boolean mayFly() {
        net.minecraft.world.entity.ai.attributes.AttributeInstance flight = getAttribute(net.neoforged.neoforge.common.NeoForgeMod.CREATIVE_FLIGHT);
        return abilities.mayfly || flight != null && flight.getValue() > 0.0;
    }
    public void onUpdateAbilities() {}
    /**
     * Always true here, while the game refuses harm between teammates whose team forbids friendly
     * fire.
     */
    public boolean canHarmPlayer(Player other) { return true; }
    public void closeContainer() { containerMenu = inventoryMenu; }
    public OptionalInt openMenu(MenuProvider provider) { return OptionalInt.empty(); }
    /** NeoForge's form: the extra data is written for the client's menu; the plain host has no wire, so it is dropped. */
    public OptionalInt openMenu(MenuProvider provider, java.util.function.Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extraDataWriter) { return openMenu(provider); }
    public void causeFoodExhaustion(float exhaustion) { if (!abilities.invulnerable) foodData.addExhaustion(exhaustion); }
    @Override public boolean isInvulnerable() { return super.isInvulnerable() || abilities.invulnerable; }

    // ---- messages
    public void sendSystemMessage(Component message) { messageSink.accept(this, message, false); }
    public void sendSystemMessage(Component message, boolean overlay) { messageSink.accept(this, message, overlay); }
    public void sendOverlayMessage(Component message) { messageSink.accept(this, message, true); }
    public void displayClientMessage(Component message, boolean overlay) { messageSink.accept(this, message, overlay); }

    // ---- equipment through the inventory
    @Override public ItemStack getItemBySlot(EquipmentSlot slot) { return inventory.getEquipment(slot); }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) { inventory.setEquipment(slot, stack); }

    public ItemEntity drop(ItemStack stack, boolean randomly) { return drop(stack, randomly, false); }
    public ItemEntity drop(ItemStack stack, boolean randomly, boolean thrownFromHand) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (randomly) {
            float f = getRandom().nextFloat() * 0.5F, g = getRandom().nextFloat() * (float) (Math.PI * 2);
            item.setDeltaMovement(-Math.sin(g) * f, 0.2, Math.cos(g) * f);
        } else {
            net.minecraft.world.phys.Vec3 look = getLookAngle().scale(0.3);
            item.setDeltaMovement(look.x, look.y + 0.1, look.z);
        }
        item.setThrower(this);
        level().addFreshEntity(item);
        return item;
    }

    // ---- attacking
    public float getCurrentItemAttackStrengthDelay() { return (float) (1.0 / getAttributeValue(Attributes.ATTACK_SPEED) * 20.0); }
    public float getAttackStrengthScale(float adjustTicks) {
        return Math.max(0.0F, Math.min(1.0F, (attackStrengthTicker + adjustTicks) / getCurrentItemAttackStrengthDelay()));
    }
    public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }
    public double entityInteractionRange() { return getAttribute(Attributes.ENTITY_INTERACTION_RANGE) == null ? 3.0 : getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE); }
    public double blockInteractionRange() { return getAttribute(Attributes.BLOCK_INTERACTION_RANGE) == null ? 4.5 : getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE); }

    /** Plain attack: attack damage scaled by the attack strength, as a player attack. */
    public void attack(Entity target) {
        // Much less than the game's attack: there are no critical hits, sweeps, sprint knockback
        // or enchantment damage. Knockback is a fixed 0.4, applied only when strength is above
        // 0.9, and the knockback attribute is ignored.
        if (!target.isAttackable() || !(level() instanceof net.minecraft.server.level.ServerLevel sl)) return;
        float strength = getAttackStrengthScale(0.5F);
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * (0.2F + strength * strength * 0.8F);
        resetAttackStrengthTicker();
        ItemStack weapon = getMainHandItem();
        if (target.hurtServer(sl, damageSources().playerAttack(this), damage)) {
            setLastHurtMob(target);
            if (target instanceof LivingEntity l && weapon.hurtEnemy(l, this)) weapon.postHurtEnemy(l, this);
            causeFoodExhaustion(0.1F);
            if (target instanceof LivingEntity l && strength > 0.9F) {
                double yaw = getYRot() * (Math.PI / 180.0);
                l.knockback(0.4, Math.sin(yaw), -Math.cos(yaw));
            }
        }
    }

    /** Pose sizes of a player, as in the game. */
    @Override public net.minecraft.world.entity.EntityDimensions getDefaultDimensions(net.minecraft.world.entity.Pose pose) {
        return switch (pose) {
            case CROUCHING -> net.minecraft.world.entity.EntityDimensions.scalable(0.6F, 1.5F).withEyeHeight(1.27F);
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> net.minecraft.world.entity.EntityDimensions.scalable(0.6F, 0.6F).withEyeHeight(0.4F);
            case SLEEPING, DYING -> net.minecraft.world.entity.EntityDimensions.fixed(0.2F, 0.2F).withEyeHeight(0.2F);
            default -> super.getDefaultDimensions(pose);
        };
    }

    protected void updatePlayerPose() {
        // The game also falls back to crouching or swimming when the chosen pose does not fit the
        // space around the player. Here the pose is set without that check.
        net.minecraft.world.entity.Pose pose = isDeadOrDying() ? net.minecraft.world.entity.Pose.DYING
            : isFallFlying() ? net.minecraft.world.entity.Pose.FALL_FLYING
            : isSleeping() ? net.minecraft.world.entity.Pose.SLEEPING
            : isSwimming() ? net.minecraft.world.entity.Pose.SWIMMING
            : isShiftKeyDown() && !getAbilities().flying ? net.minecraft.world.entity.Pose.CROUCHING
            : net.minecraft.world.entity.Pose.STANDING;
        setPose(pose);
    }

    @Override public void tick() {
        attackStrengthTicker++;
        updatePlayerPose();
        if (abilities.flying && !mayFly()) abilities.flying = false;
        super.tick();
        cooldowns.tick();
    }

    /** A dead player stays in the world until the host respawns it. */
    @Override protected void tickDeath() { deathTime++; }

    @Override public double getGravity() { return abilities.flying ? 0.0 : super.getGravity(); }

    /** A player walks at its movement speed. */
    @Override public void aiStep() {
        setSpeed((float) getAttributeValue(Attributes.MOVEMENT_SPEED));
        super.aiStep();
    }

    /** A jump tires the player (a sprinting jump more). */
    @Override public void jumpFromGround() {
        super.jumpFromGround();
        causeFoodExhaustion(isSprinting() ? 0.2F : 0.05F);
    }

    /** A player that may fly takes no fall damage. */
    @Override public boolean causeFallDamage(double fallDistance, float multiplier, net.minecraft.world.damagesource.DamageSource source) {
        if (mayFly()) return false;
        return super.causeFallDamage(fallDistance, multiplier, source);
    }

    /** Walking, or flying: vertical speed damped and no fall distance kept. */
    @Override public void travel(net.minecraft.world.phys.Vec3 input) {
        if (abilities.flying && !isPassenger()) {
            double y = getDeltaMovement().y;
            super.travel(input);
            net.minecraft.world.phys.Vec3 v = getDeltaMovement();
            setDeltaMovement(v.x, y * 0.6, v.z);
            resetFallDistance();
        } else {
            super.travel(input);
        }
    }

    @Override protected float getFlyingSpeed() {
        if (abilities.flying && !isPassenger()) return isSprinting() ? abilities.getFlyingSpeed() * 2.0F : abilities.getFlyingSpeed();
        return isSprinting() ? 0.025999999F : 0.02F;
    }

    @Override public void swing(InteractionHand hand) { super.swing(hand); }
}
