/*
 * Defines the second-tier spirit by doubling the inherited experience and health levels, pathing
 * with SpiritLeapNavigation and supplying its own attribute defaults. Saves carry a balance
 * version number. When an older save is loaded, speed and damage base values that still equal the
 * previous defaults are raised, so they land exactly on the current ones.
 */
package com.valmetra.entity;

import com.valmetra.mob.CursedSpiritTier;
import com.valmetra.mob.SpiritLeapNavigation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Hound grade: twice the experience and health levels of the base spirit,
 * and it chases with a leaping navigator.
 */
public final class Tier2CursedSpiritEntity extends CursedSpiritEntity {
    public Tier2CursedSpiritEntity(EntityType<? extends Tier2CursedSpiritEntity> type, Level level) {
        super(type, level);
        // Doubles whatever the superclass constructor set, so the reward follows any change to the
        // base value.
        this.xpReward *= 2;
    }

    @Override
    public int healthLevels() {
        return super.healthLevels() * 2;
    }

    /**
     * Replaces the inherited navigator for every path this spirit follows.
     */
    @Override
    protected PathNavigation createNavigation(Level level) {
        return new SpiritLeapNavigation(this, level);
    }

    @Override
    public CursedSpiritTier tier() {
        return CursedSpiritTier.TIER_2;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return attributesFor(CursedSpiritTier.TIER_2)
                .add(Attributes.MOVEMENT_SPEED, 0.35880000000000006)
                .add(Attributes.ATTACK_DAMAGE, 6.692400000000002)
                .add(Attributes.JUMP_STRENGTH, 0.6)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    /**
     * HoundBalanceVersion 1 marks saves made with the current attribute
     * defaults; older saves are upgraded on load.
     */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("HoundBalanceVersion", 1);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Runs after the superclass read, so the base values compared here are the ones restored
        // from the save.
        if (input.getIntOr("HoundBalanceVersion", 0) < 1) {
            // 0.299 * 1.2 = 0.3588, the MOVEMENT_SPEED default in createAttributes.
            upgradeDefault(Attributes.MOVEMENT_SPEED, 0.29900000000000004);
            // 5.577 * 1.2 = 6.6924, the ATTACK_DAMAGE default in createAttributes.
            upgradeDefault(Attributes.ATTACK_DAMAGE, 5.577000000000002);
        }
    }

    /**
     * Raises a base value by 1.2x only if it still equals the old default,
     * so values that were changed otherwise are kept.
     */
    private void upgradeDefault(Holder<Attribute> key, double old) {
        AttributeInstance attribute = this.getAttribute(key);
        // A 1e-6 tolerance absorbs floating-point drift in the stored double. An absent attribute
        // is skipped rather than failing.
        if (attribute != null && Math.abs(attribute.getBaseValue() - old) < 1.0E-6) {
            attribute.setBaseValue(old * 1.2);
        }
    }

    public static boolean checkTier2SpawnRules(
            EntityType<Tier2CursedSpiritEntity> type,
            ServerLevelAccessor level,
            EntitySpawnReason reason,
            BlockPos pos,
            RandomSource random) {
        return checkSpiritSpawnRules(type, level, reason, pos, random);
    }

    @Override
    public int getMaxSpawnClusterSize() {
        return 1;
    }
}
