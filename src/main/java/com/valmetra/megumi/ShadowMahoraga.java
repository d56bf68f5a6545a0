/*
 * Manages the shadow-summoned Mahoraga for a player. This covers its wheel item, stats scaled by
 * rank and inheritance, stored health while it is hidden, and its cooldown when it is recalled or
 * killed. Stored maps are immutable copies, so each edit copies the map into a HashMap, changes it
 * and writes a new Map.copyOf back.
 */
package com.valmetra.megumi;

import com.valmetra.ability.MahoragaSummoning;
import com.valmetra.ability.WheelMemory;
import com.valmetra.entity.MahoragaEntity;
import com.valmetra.item.SorcererEquipment;
import com.valmetra.progression.ProgressionRules;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

/** Megumi's shadow-summoned Mahoraga. */
public final class ShadowMahoraga {
    public static final float MULTIPLIER = 0.80f;

    /**
     * A missing or wrong stored item is replaced with a fresh wheel stack and saved before the
     * stack is passed to WheelMemory.id.
     */
    public static ItemStack wheel(ServerPlayer p) {
        ItemStack wheel = p.getData(TenShadowsData.MAHORAGA_WHEEL);
        if (!wheel.is(SorcererEquipment.WHEEL.get())) {
            wheel = SorcererEquipment.WHEEL.toStack();
            p.setData(TenShadowsData.MAHORAGA_WHEEL, wheel);
        }
        WheelMemory.id(wheel);
        return wheel;
    }

    public static boolean active(ServerPlayer p) {
        MahoragaEntity m = MahoragaSummoning.pet(p);
        return m != null && m.shadowSummon();
    }

    /**
     * The health fraction is captured before the base values change, and Math.max guards against a
     * zero max. Max health comes from its attribute, so a ShadowGarden boost still applies on top
     * of the new base. For example, at half health with a new max of 100 and full false, the pet
     * ends up at 50.
     */
    public static void apply(ServerPlayer p, MahoragaEntity m, boolean full) {
        if (m == null || !m.shadowSummon()) return;
        float fraction = m.getHealth() / Math.max(1.0f, m.getMaxHealth());
        int rank = ShikigamiUpgrades.rank(p, Shikigami.MAHORAGA);
        float inherited = ShikigamiInheritance.multiplier(p, Shikigami.MAHORAGA);
        m.getAttribute(Attributes.MAX_HEALTH).setBaseValue(68.448006f
                * ProgressionRules.shikigamiHealthMultiplier(rank, Shikigami.MAHORAGA.technique) * inherited);
        m.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(13.8f * ProgressionRules.shikigamiDamageMultiplier(rank) * inherited);
        m.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.18876002728939056);
        m.setHealth(full ? m.getMaxHealth() : m.getMaxHealth() * fraction);
    }

    public static void refresh(ServerPlayer p) {
        MahoragaEntity m = MahoragaSummoning.pet(p);
        if (m != null && m.shadowSummon()) apply(p, m, false);
    }

    /**
     * The saved health has the inheritance and garden multipliers divided out. For example, 82.14
     * health at garden 1.2 and inheritance 1.0 stores 68.45. A dead entity leaves any earlier
     * entry unchanged, but the recall cooldown still starts. m must be non-null.
     */
    public static void hidden(ServerPlayer p, MahoragaEntity m) {
        if (p == null) return;
        HashMap<String, Float> hp = new HashMap<>(p.getData(TenShadowsData.HEALTH));
        if (m.isAlive()) {
            hp.put("MAHORAGA0", m.getHealth()
                    / (ShikigamiInheritance.multiplier(p, Shikigami.MAHORAGA) * ShadowGarden.multiplier(m)));
        }
        p.setData(TenShadowsData.HEALTH, Map.copyOf(hp));
        ready(p, 36 + ShikigamiUpgrades.recallCooldown(p, Shikigami.MAHORAGA));
    }

    /**
     * Death clears the stored health, starts a 2400-tick cooldown, resets the wheel's memory and
     * records the defeat for inheritance.
     */
    public static void killed(ServerPlayer p) {
        if (p == null) return;
        HashMap<String, Float> hp = new HashMap<>(p.getData(TenShadowsData.HEALTH));
        hp.remove("MAHORAGA0");
        p.setData(TenShadowsData.HEALTH, Map.copyOf(hp));
        ready(p, 2400);
        WheelMemory.resetAfterDeath(wheel(p));
        ShikigamiInheritance.defeated(p, Shikigami.MAHORAGA);
    }

    /**
     * The stored value is an absolute time, TenShadows.clock plus ticks, written under "MAHORAGA"
     * and then synced.
     */
    private static void ready(ServerPlayer p, int ticks) {
        HashMap<String, Long> times = new HashMap<>(p.getData(TenShadowsData.READY));
        times.put("MAHORAGA", TenShadows.clock(p) + ticks);
        p.setData(TenShadowsData.READY, Map.copyOf(times));
        TenShadows.sync(p);
    }

    private ShadowMahoraga() {}
}
