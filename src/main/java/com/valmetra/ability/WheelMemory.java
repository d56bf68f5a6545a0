/*
 * Reads and writes a wheel item's custom data: a random id created on first use, per-attack
 * adaptation resistance in 0..1, a turn count, a summoned flag and a remembered threat tied to an
 * owner. Every method copies the tag, and every writer edits that copy and stores it back through
 * write. learn and learnBy both end in learnTimed, which asks MahoragaRules for the new resistance
 * and stores it only if it rose.
 */
package com.valmetra.ability;

import com.valmetra.item.SorcererEquipment;

import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** NBT bookkeeping for one Mahoraga Wheel. */
public final class WheelMemory {
    private static CompoundTag tag(ItemStack wheel) {
        // copyTag returns a copy, so edits reach the stack only through write.
        return wheel.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    private static void write(ItemStack wheel, CompoundTag tag) {
        wheel.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Creates and stores a random id on the first call, so later calls return the same value.
     * knownId reads without creating one and returns "" for a wheel that never had one.
     */
    public static String id(ItemStack wheel) {
        CompoundTag tag = tag(wheel);
        String id = tag.getStringOr("jjk_wheel_id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            tag.putString("jjk_wheel_id", id);
            write(wheel, tag);
        }
        return id;
    }

    public static String knownId(ItemStack wheel) {
        return tag(wheel).getStringOr("jjk_wheel_id", "");
    }

    /**
     * A missing attack reads as 0. NaN or infinite stored values also read as 0, and other values
     * are clamped to 0..1.
     */
    public static float resistance(ItemStack wheel, String attack) {
        float v = tag(wheel).getCompoundOrEmpty("jjk_adaptation").getFloatOr(attack, 0);
        return Float.isFinite(v) ? Math.clamp(v, 0, 1) : 0;
    }

    public static int turns(ItemStack wheel) {
        return tag(wheel).getIntOr("jjk_wheel_turns", 0);
    }

    public static boolean summoned(ItemStack wheel) {
        return tag(wheel).getBooleanOr("jjk_summoned", false);
    }

    public static boolean learn(ItemStack wheel, String attack, boolean passive, boolean vanilla) {
        return learnBy(wheel, attack, MahoragaRules.learningStep(passive, vanilla, false));
    }

    public static boolean learnBy(ItemStack wheel, String attack, float amount) {
        return learnTimed(wheel, attack, amount, true);
    }

    /**
     * Items that are not the wheel return false without any write.
     */
    public static boolean learnTimed(ItemStack wheel, String attack, float amount, boolean turn) {
        if (!wheel.is(SorcererEquipment.WHEEL.get())) return false;
        CompoundTag tag = tag(wheel);
        CompoundTag memory = tag.getCompoundOrEmpty("jjk_adaptation");
        float before = resistance(wheel, attack);
        float after = MahoragaRules.advanceBy(before, amount);
        // When the step does not raise resistance, nothing is written and no turn is counted.
        if (after <= before) return false;
        memory.putFloat(attack, after);
        tag.put("jjk_adaptation", memory);
        // Passing turn=false records the gain without advancing the turn count.
        if (turn) tag.putInt("jjk_wheel_turns", tag.getIntOr("jjk_wheel_turns", 0) + 1);
        write(wheel, tag);
        return true;
    }

    public static void summoned(ItemStack wheel, boolean active) {
        CompoundTag tag = tag(wheel);
        tag.putBoolean("jjk_summoned", active);
        write(wheel, tag);
    }

    /**
     * Overwrites any earlier owner and threat pair.
     */
    public static void rememberThreat(ItemStack wheel, UUID owner, UUID enemy) {
        CompoundTag tag = tag(wheel);
        tag.putString("jjk_threat_owner", owner.toString());
        tag.putString("jjk_threat", enemy.toString());
        write(wheel, tag);
    }

    public static UUID threat(ItemStack wheel, UUID owner) {
        CompoundTag tag = tag(wheel);
        // Returns null when the stored owner differs, when nothing is stored, or when the stored
        // enemy string is empty or fails to parse.
        if (!tag.getStringOr("jjk_threat_owner", "").equals(owner.toString())) return null;
        try {
            return UUID.fromString(tag.getStringOr("jjk_threat", ""));
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    /**
     * Clears adaptation, turns and the summoned flag, but keeps the wheel id and the remembered
     * threat.
     */
    public static void resetAfterDeath(ItemStack wheel) {
        CompoundTag tag = tag(wheel);
        tag.remove("jjk_adaptation");
        tag.putInt("jjk_wheel_turns", 0);
        tag.putBoolean("jjk_summoned", false);
        write(wheel, tag);
    }

    private WheelMemory() {
    }
}
