// Stand-in for Minecraft's LivingEntity: plain, not the game.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    protected static final EntityDataAccessor<Float> DATA_HEALTH_ID = SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.FLOAT);

    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private final EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public float attackAnim, oAttackAnim;
    public int swingTime;
    public boolean swinging;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    public int hurtTime, hurtDuration;
    public int deathTime;
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    public float xxa, yya, zza;
    protected boolean jumping;
    protected float lastHurt;
    private float absorption;
    private float speed;
    private boolean dead;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    private Player lastHurtByPlayer;
    private int lastHurtByPlayerMemoryTime;
    private ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedHand;
    private int useItemRemaining;
    private float lastScale = 1.0F;
    private boolean sleeping;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(type == null ? createLivingAttributes().build() : DefaultAttributes.getSupplier(type));
        this.setHealth(this.getMaxHealth());
        this.yBodyRot = this.yHeadRot = getYRot();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
            .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.MAX_ABSORPTION).add(Attributes.STEP_HEIGHT)
            .add(Attributes.SCALE).add(Attributes.GRAVITY).add(Attributes.SAFE_FALL_DISTANCE).add(Attributes.FALL_DAMAGE_MULTIPLIER)
            .add(Attributes.JUMP_STRENGTH);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { builder.define(DATA_HEALTH_ID, 1.0F); }

    // ---- saving: health, attributes (base and modifiers) and effects
    @Override protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        // Writes each attribute and each effect as a child under its id, with modifiers as text
        // lines of id, amount and operation, and writes no equipment; the game stores attributes
        // and active effects as lists of entries and saves equipment as well.
        output.putFloat("Health", getHealth());
        output.putShort("HurtTime", (short) hurtTime);
        output.putShort("DeathTime", (short) deathTime);
        output.putFloat("AbsorptionAmount", absorption);
        net.minecraft.world.level.storage.ValueOutput attrs = output.child("attributes");
        for (AttributeInstance i : attributes.getSyncableAttributes()) {
            net.minecraft.resources.Identifier id = attributeId(i.getAttribute());
            if (id == null) continue;
            net.minecraft.world.level.storage.ValueOutput a = attrs.child(id.toString());
            a.putDouble("base", i.getBaseValue());
            java.util.List<String> mods = new ArrayList<>();
            for (net.minecraft.world.entity.ai.attributes.AttributeModifier m : i.getPermanentModifiers()) mods.add(m.id() + " " + m.amount() + " " + m.operation().name());
            if (!mods.isEmpty()) a.store("modifiers", com.mojang.serialization.Codec.STRING.listOf(), mods);
        }
        net.minecraft.world.level.storage.ValueOutput fx = output.child("active_effects");
        for (MobEffectInstance i : activeEffects.values()) {
            net.minecraft.resources.Identifier id = net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getKey(i.getEffect().value());
            if (id == null) continue;
            net.minecraft.world.level.storage.ValueOutput e = fx.child(id.toString());
            e.putInt("duration", i.getDuration());
            e.putInt("amplifier", i.getAmplifier());
            e.putBoolean("ambient", i.isAmbient());
            e.putBoolean("show_particles", i.isVisible());
            e.putBoolean("show_icon", i.showIcon());
        }
    }

    @Override protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        input.child("attributes").ifPresent(attrs -> {
            for (net.minecraft.core.Holder.Reference<Attribute> ref : (Iterable<net.minecraft.core.Holder.Reference<Attribute>>) net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE.listElements()::iterator) {
                AttributeInstance i = getAttribute(ref);
                if (i == null) continue;
                attrs.child(ref.key().identifier().toString()).ifPresent(a -> {
                    i.setBaseValue(a.getDoubleOr("base", i.getBaseValue()));
                    a.read("modifiers", com.mojang.serialization.Codec.STRING.listOf()).ifPresent(mods -> {
                        for (net.minecraft.world.entity.ai.attributes.AttributeModifier m : i.getPermanentModifiers()) i.removeModifier(m.id());
                        for (String line : mods) {
                            String[] f = line.split(" ");
                            if (f.length != 3) continue;
                            i.addOrReplacePermanentModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(net.minecraft.resources.Identifier.parse(f[0]),
                                Double.parseDouble(f[1]), net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.valueOf(f[2])));
                        }
                    });
                });
            }
        });
        input.child("active_effects").ifPresent(fx -> {
            for (net.minecraft.core.Holder.Reference<MobEffect> ref : (Iterable<net.minecraft.core.Holder.Reference<MobEffect>>) net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.listElements()::iterator) {
                fx.child(ref.key().identifier().toString()).ifPresent(e -> forceAddEffect(new MobEffectInstance(ref, e.getIntOr("duration", 0), e.getIntOr("amplifier", 0),
                    e.getBooleanOr("ambient", false), e.getBooleanOr("show_particles", true), e.getBooleanOr("show_icon", true)), null));
            }
        });
        setHealth(input.getFloatOr("Health", getMaxHealth()));
        hurtTime = input.getIntOr("HurtTime", 0);
        deathTime = input.getIntOr("DeathTime", 0);
        setAbsorptionAmount(input.getFloatOr("AbsorptionAmount", 0.0F));
    }

    private static net.minecraft.resources.Identifier attributeId(Holder<Attribute> attribute) {
        return net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE.getKey(attribute.value());
    }

    // ---- attributes
    public AttributeMap getAttributes() { return attributes; }
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }
    public double getAttributeBaseValue(Holder<Attribute> attribute) { return attributes.getBaseValue(attribute); }
    @Override public EntityDimensions getDimensions(Pose pose) { return getDefaultDimensions(pose).scale(getScale()); }
    public float getScale() { AttributeInstance i = getAttribute(Attributes.SCALE); return i == null ? 1.0F : (float) i.getValue(); }
    @Override public double getGravity() { if (isNoGravity()) return 0.0; AttributeInstance i = getAttribute(Attributes.GRAVITY); return i == null ? 0.08 : i.getValue(); }
    public float getSpeed() { return speed; }
    @Override public float maxUpStep() { AttributeInstance i = getAttribute(Attributes.STEP_HEIGHT); return i == null ? 0.6F : (float) i.getValue(); }
    public void setSpeed(float speed) { this.speed = speed; }

    // ---- health
    public float getHealth() { return entityData.get(DATA_HEALTH_ID); }
    public void setHealth(float health) { entityData.set(DATA_HEALTH_ID, Math.max(0.0F, Math.min(getMaxHealth(), health))); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public float getAbsorptionAmount() { return absorption; }
    /**
     * Only floors the amount at zero; the game also caps it at the entity's max absorption
     * attribute.
     */
    public void setAbsorptionAmount(float amount) { absorption = Math.max(0.0F, amount); }
    public boolean isHurt() { return getHealth() > 0.0F && getHealth() < getMaxHealth(); }
    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }
    @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }
    public void heal(float amount) {
        amount = EntityHooks.current().heal(this, amount);
        float h = getHealth();
        if (h > 0.0F && amount > 0.0F) setHealth(h + amount);
    }

    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return isRemoved() || (isInvulnerable() && !source.is(net.minecraft.world.damagesource.DamageTypes.FELL_OUT_OF_WORLD) && !source.is(net.minecraft.world.damagesource.DamageTypes.GENERIC_KILL));
    }

    /** Plain damage rule: no armor; invulnerability frames let only a bigger hit through (the difference). */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source) || isDeadOrDying()) return false;
        amount = EntityHooks.current().incoming(this, source, amount);
        if (!(amount >= 0.0F)) return false;
        // a blocking shield facing the source takes the blocked part
        Vec3 at = source.getSourcePosition();
        if (amount > 0.0F && isBlocking() && at != null && getViewVector(1.0F).dot(at.subtract(position()).multiply(1.0, 0.0, 1.0)) > 0.0) {
            amount -= EntityHooks.current().shieldBlock(this, source, amount);
            if (amount <= 0.0F) return false;
        }
        boolean fresh = true;
        float applied = amount;
        // Inside the window a hit counts only for its excess over the last one, for every damage
        // type; the game skips this check for damage types in the bypasses_cooldown tag.
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            applied = amount - lastHurt;
            lastHurt = amount;
            fresh = false;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }
        actuallyHurt(level, source, applied);
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living) {
            setLastHurtByMob(living);
            if (attacker instanceof Player p) setLastHurtByPlayer(p, 100);
        }
        if (fresh) {
            markHurt();
            Vec3 from = source.getSourcePosition();
            if (from != null && source.getDirectEntity() != null) {
                double dx = from.x - getX(), dz = from.z - getZ();
                while (dx * dx + dz * dz < 1.0E-5) { dx = (Math.random() - Math.random()) * 0.01; dz = (Math.random() - Math.random()) * 0.01; }
                knockback(0.4, dx, dz);
            }
        }
        if (isDeadOrDying()) die(source);
        return true;
    }

    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        amount = EntityHooks.current().damage(this, source, amount);
        if (amount <= 0.0F) return;
        float absorbed = Math.min(absorption, amount);
        setAbsorptionAmount(absorption - absorbed);
        float rest = amount - absorbed;
        if (rest > 0.0F) setHealth(getHealth() - rest);
        EntityHooks.current().afterDamage(this, source, rest);
    }

    public void markHurt() { hurtMarked = true; }

    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (!EntityHooks.current().death(this, source)) { if (getHealth() <= 0.0F) setHealth(1.0F); return; }
        dead = true;
        Entity killer = source.getEntity();
        if (killer instanceof LivingEntity l) l.setLastHurtMob(this);
        setPose(Pose.DYING);
        EntityHooks.current().drops(this, source);
        // a death a player caused drops experience
        if (level() instanceof ServerLevel sl && lastHurtByPlayer != null)
            ExperienceOrb.award(sl, position(), EntityHooks.current().experience(this, lastHurtByPlayer, getBaseExperienceReward(sl)));
    }
    protected int getBaseExperienceReward(ServerLevel level) { return 0; }
    public boolean isDead() { return dead; }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !isRemoved()) remove(RemovalReason.KILLED);
    }

    @Override public void kill(ServerLevel level) { hurtServer(level, damageSources().genericKill(), Float.MAX_VALUE); }

    public void knockback(double strength, double x, double z) {
        double[] k = EntityHooks.current().knockback(this, strength, x, z);
        if (k == null) return;
        strength = k[0]; x = k[1]; z = k[2];
        AttributeInstance r = getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        strength *= 1.0 - (r == null ? 0.0 : r.getValue());
        if (strength <= 0.0) return;
        double len = Math.sqrt(x * x + z * z);
        double nx = x / len * strength, nz = z / len * strength;
        Vec3 old = getDeltaMovement();
        setDeltaMovement(old.x / 2.0 - nx, onGround() ? Math.min(0.4, old.y / 2.0 + strength) : old.y, old.z / 2.0 - nz);
        hurtMarked = true;
    }

    public void knockback(double strength, double x, double z, DamageSource source, float damage) { knockback(strength, x, z); }

    @Override public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        AttributeInstance safe = getAttribute(Attributes.SAFE_FALL_DISTANCE);
        double safeDist = safe == null ? 3.0 : safe.getValue();
        multiplier = EntityHooks.current().fall(this, fallDistance, multiplier);
        if (multiplier < 0.0F) return false;
        // Uses only the safe distance and the passed multiplier, so the fall damage multiplier
        // attribute has no effect here; the game also multiplies the damage by that attribute.
        int damage = (int) Math.ceil((fallDistance - safeDist) * multiplier);
        if (damage <= 0 || !(level() instanceof ServerLevel sl)) return false;
        hurtServer(sl, source, damage);
        return true;
    }


    // ---- last hurt
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    public void setLastHurtByMob(LivingEntity mob) { lastHurtByMob = mob; lastHurtByMobTimestamp = tickCount; }
    public LivingEntity getLastHurtMob() { return lastHurtMob; }
    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }
    public void setLastHurtMob(Entity entity) { lastHurtMob = entity instanceof LivingEntity l ? l : null; lastHurtMobTimestamp = tickCount; }
    public void setLastHurtByPlayer(Player player, int memoryTime) { lastHurtByPlayer = player; lastHurtByPlayerMemoryTime = memoryTime; }
    public void setLastHurtByPlayer(java.util.UUID player, int memoryTime) {
        setLastHurtByPlayer(level() != null && level().getEntity(player) instanceof Player p ? p : null, memoryTime);
    }
    public LivingEntity getKillCredit() {
        if (lastHurtByPlayer != null) return lastHurtByPlayer;
        return lastHurtByMob;
    }
    /**
     * Never looks at difficulty; in the game a player target cannot be attacked on peaceful.
     */
    public boolean canAttack(LivingEntity target) { return !(target instanceof Player p && (p.isCreative() || p.isSpectator())) && target.canBeSeenAsEnemy(); }
    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && isAlive(); }
    public boolean doHurtTarget(ServerLevel level, Entity target) { setLastHurtMob(target); return false; }

    public boolean hasLineOfSight(Entity other) {
        // Checks only the level and a block-collider ray from eye to eye; the game also returns
        // false when the eyes are more than 128 blocks apart.
        if (other.level() != level()) return false;
        return level().clip(new net.minecraft.world.level.ClipContext(getEyePosition(), other.getEyePosition(),
            net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this)).getType()
            == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    // ---- effects
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    /** The key this entity holds the effect under: the same holder, or another holder of the same effect. */
    private Holder<MobEffect> effectKey(Holder<MobEffect> effect) {
        if (activeEffects.containsKey(effect)) return effect;
        for (Holder<MobEffect> k : activeEffects.keySet()) if (k.value() == effect.value()) return k;
        return effect;
    }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effectKey(effect)); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effectKey(effect)); }
    public boolean addEffect(MobEffectInstance instance) { return addEffect(instance, null); }
    public boolean addEffect(MobEffectInstance instance, Entity source) {
        if (!canBeAffected(instance)) return false;
        MobEffectInstance old = activeEffects.get(effectKey(instance.getEffect()));
        if (old == null) {
            activeEffects.put(instance.getEffect(), instance);
            onEffectAdded(instance, source);
            return true;
        }
        if (old.update(instance)) { onEffectUpdated(old, true, source); return true; }
        return false;
    }
    public void forceAddEffect(MobEffectInstance instance, Entity source) {
        MobEffectInstance old = activeEffects.remove(effectKey(instance.getEffect()));
        activeEffects.put(instance.getEffect(), instance);
        if (old == null) onEffectAdded(instance, source); else onEffectUpdated(instance, true, source);
    }
    public boolean canBeAffected(MobEffectInstance instance) { return true; }
    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance old = activeEffects.remove(effectKey(effect));
        if (old == null) return false;
        onEffectsRemoved(java.util.List.of(old));
        return true;
    }
    protected void onEffectAdded(MobEffectInstance instance, Entity source) {
        instance.getEffect().value().addAttributeModifiers(attributes, instance.getAmplifier());
        instance.getEffect().value().onEffectAdded(this, instance.getAmplifier());
    }
    protected void onEffectUpdated(MobEffectInstance instance, boolean reapply, Entity source) {
        if (reapply) {
            instance.getEffect().value().removeAttributeModifiers(attributes);
            instance.getEffect().value().addAttributeModifiers(attributes, instance.getAmplifier());
        }
    }
    protected void onEffectsRemoved(Collection<MobEffectInstance> removed) {
        for (MobEffectInstance i : removed) i.getEffect().value().removeAttributeModifiers(attributes);
    }
    protected void tickEffects() {
        if (!(level() instanceof ServerLevel sl)) { for (MobEffectInstance i : activeEffects.values()) i.tickClient(); return; }
        Iterator<Holder<MobEffect>> it = new ArrayList<>(activeEffects.keySet()).iterator();
        while (it.hasNext()) {
            Holder<MobEffect> key = it.next();
            MobEffectInstance i = activeEffects.get(key);
            if (i == null) continue;
            if (!i.tickServer(sl, this, () -> onEffectUpdated(i, true, null))) {
                activeEffects.remove(key);
                onEffectsRemoved(java.util.List.of(i));
            }
        }
    }

    // ---- equipment and hands
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    /**
     * Always right in this stub; in the game the main arm depends on the kind of entity, and mobs
     * can be left-handed.
     */
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }
    public ItemStack getUseItem() { return useItem; }
    public InteractionHand getUsedItemHand() { return usedHand == null ? InteractionHand.MAIN_HAND : usedHand; }
    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        int duration = EntityHooks.current().startUsingItem(this, stack, stack.getUseDuration(this));
        if (duration <= 0) return;
        useItem = stack; usedHand = hand; useItemRemaining = duration;
    }
    public void stopUsingItem() { useItem = ItemStack.EMPTY; usedHand = null; useItemRemaining = 0; }
    public void releaseUsingItem() { if (!useItem.isEmpty()) useItem.releaseUsing(level(), this, useItemRemaining); stopUsingItem(); }
    /** The use ran its full duration: the item finishes (eating) and its result goes back into the hand. */
    protected void completeUsingItem() {
        InteractionHand hand = usedHand;
        ItemStack result = EntityHooks.current().finishUsingItem(this, useItem, useItem.finishUsingItem(level(), this));
        stopUsingItem();
        if (hand != null) setItemInHand(hand, result);
    }

    private final java.util.Map<EquipmentSlot, ItemStack> lastEquipment = new java.util.EnumMap<>(EquipmentSlot.class);
    /** Takes the old stack's attribute modifiers off a slot whose item changed and puts the new stack's on. */
    private void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack now = getItemBySlot(slot), before = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            if (ItemStack.matches(now, before)) continue;
            before.getAttributeModifiers().forEach(slot, (attribute, modifier) -> { AttributeInstance i = getAttribute(attribute); if (i != null) i.removeModifier(modifier.id()); });
            now.getAttributeModifiers().forEach(slot, (attribute, modifier) -> { AttributeInstance i = getAttribute(attribute); if (i != null) i.addOrUpdateTransientModifier(modifier); });
            lastEquipment.put(slot, now.copy());
        }
    }
    /** A raised shield blocks once it has been up for its delay. */
    public boolean isBlocking() {
        return useItem.getItem() instanceof net.minecraft.world.item.ShieldItem && useItem.getUseDuration(this) - useItemRemaining >= net.minecraft.world.item.ShieldItem.BLOCK_DELAY;
    }
    public boolean isFallFlying() { return getSharedFlag(FLAG_FALL_FLYING); }
    /**
     * Nothing in this stub ever sets the flag, so it stays false; the game derives sleeping from a
     * stored sleeping position.
     */
    public boolean isSleeping() { return sleeping; }
    /**
     * Always false here; the game checks the block at the entity's feet for climbable blocks such
     * as ladders.
     */
    public boolean onClimbable() { return false; }
    @Override public boolean isPickable() { return !isRemoved(); }
    @Override public boolean isPushable() { return isAlive() && !isSpectator() && !onClimbable(); }

    // ---- swinging
    public void swing(InteractionHand hand) { swing(hand, false); }
    public void swing(InteractionHand hand, boolean updateSelf) {
        // The updateSelf flag is ignored and nothing is sent; the game broadcasts the swing to
        // players tracking the entity. A swing restarts only past half of a fixed 6-tick duration,
        // which the game lengthens or shortens with effects such as haste.
        if (!swinging || swingTime >= 3 || swingTime < 0) { swingTime = -1; swinging = true; swingingArm = hand; }
    }
    public float getAttackAnim(float partialTick) {
        float d = attackAnim - oAttackAnim;
        if (d < 0.0F) d++;
        return oAttackAnim + d * partialTick;
    }
    protected void updateSwingTime() {
        if (swinging) { if (++swingTime >= 6) { swingTime = 0; swinging = false; } } else swingTime = 0;
        attackAnim = swingTime / 6.0F;
    }

    // ---- rotation
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float rot) { yHeadRot = rot; }
    @Override public void setYBodyRot(float rot) { yBodyRot = rot; }

    // ---- movement
    public void setJumping(boolean jumping) { this.jumping = jumping; }
    public void setXxa(float v) { xxa = v; }
    public void setYya(float v) { yya = v; }
    public void setZza(float v) { zza = v; }
    /**
     * Reads only the jump strength attribute, with 0.42 if it is missing; the game also scales it
     * by the jump factor of the block below and adds the jump boost effect.
     */
    protected float getJumpPower() { AttributeInstance j = getAttribute(Attributes.JUMP_STRENGTH); return j == null ? 0.42F : (float) j.getValue(); }
    public void jumpFromGround() {
        float power = getJumpPower();
        if (power <= 1.0E-5F) return;
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x, Math.max(power, v.y), v.z);
        if (isSprinting()) {
            double r = getYRot() * (Math.PI / 180.0);
            setDeltaMovement(getDeltaMovement().add(-Math.sin(r) * 0.2, 0.0, Math.cos(r) * 0.2));
        }
    }

    @Override public void tick() {
        if (!EntityHooks.current().preTick(this)) return;
        oAttackAnim = attackAnim;
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        super.tick();
        float scale = getScale();
        if (scale != lastScale) { lastScale = scale; refreshDimensions(); }
        if (hurtTime > 0) hurtTime--;
        if (lastHurtByMob != null && (!lastHurtByMob.isAlive() || tickCount - lastHurtByMobTimestamp > 100)) setLastHurtByMob(null);
        if (lastHurtMob != null && (!lastHurtMob.isAlive() || tickCount - lastHurtMobTimestamp > 100)) setLastHurtMob(null);
        if (lastHurtByPlayerMemoryTime > 0 && --lastHurtByPlayerMemoryTime == 0) lastHurtByPlayer = null;
        if (!level().isClientSide()) detectEquipmentUpdates();
        tickEffects();
        if (isUsingItem() && --useItemRemaining <= 0) {
            if (!level().isClientSide()) completeUsingItem(); else stopUsingItem();
        }
        aiStep();
        updateSwingTime();
        if (isDeadOrDying() && level() instanceof ServerLevel) tickDeath();
        EntityHooks.current().postTick(this);
    }

    /** Whether the entity can neither walk nor think this tick (dead or dying here). */
    protected boolean isImmobile() { return isDeadOrDying(); }

    /** The server's thinking for this entity (mobs run their goals and controls). */
    protected void serverAiStep() {}

    public void aiStep() {
        if (isImmobile()) { xxa = 0; yya = 0; zza = 0; jumping = false; }
        else if (isEffectiveAi() && level() instanceof ServerLevel) serverAiStep();
        // Jumps on every grounded tick while jumping is set; the game waits 10 ticks between jumps
        // from the ground.
        if (jumping && onGround()) jumpFromGround();
        xxa *= 0.98F; zza *= 0.98F;
        if (isControlledByLocalInstance()) travel(new Vec3(xxa, yya, zza));
        // what the server keeps of the motion of an entity it does not simulate (its player) fades
        else if (level() instanceof ServerLevel) setDeltaMovement(getDeltaMovement().scale(0.98));
    }

    /** Plain walking: input turned by yaw and scaled by speed, then gravity and drag. */
    public void travel(Vec3 input) {
        // Ground friction is fixed at 0.6 times 0.91, and the speed term divides by 0.6 cubed; the
        // game reads the friction of the block below, so ice plays no part here. Water, lava and
        // elytra flight get no special handling.
        float friction = onGround() ? 0.546F : 0.91F;
        float speed = onGround() ? getSpeed() * 0.21600002F / (0.6F * 0.6F * 0.6F) : getFlyingSpeed();
        moveRelative(speed, input);
        move(MoverType.SELF, getDeltaMovement());
        Vec3 v = getDeltaMovement();
        double dy = v.y - getGravity();
        setDeltaMovement(v.x * friction, dy * 0.98, v.z * friction);
        float dist = (float) Math.sqrt((getX() - xo) * (getX() - xo) + (getZ() - zo) * (getZ() - zo));
        walkAnimation.update(Math.min(dist * 4.0F, 1.0F), 0.4F, 1.0F);
    }

    /** The input's reach per tick while off the ground. */
    protected float getFlyingSpeed() { return 0.02F; }

    public void moveRelative(float amount, Vec3 input) {
        double len = input.lengthSqr();
        if (len < 1.0E-7) return;
        Vec3 in = len > 1.0 ? input.normalize() : input;
        in = in.scale(amount);
        double s = Math.sin(getYRot() * (Math.PI / 180.0)), c = Math.cos(getYRot() * (Math.PI / 180.0));
        setDeltaMovement(getDeltaMovement().add(in.x * c - in.z * s, in.y, in.z * c + in.x * s));
    }

}
