/*
 * Declares two boolean game rules in a DeferredRegister under the valmetra namespace. RULES has to
 * be registered on the mod event bus before either holder resolves, and calling get() earlier
 * fails.
 */
package com.valmetra.mob;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.serialization.Codec;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;
import net.minecraft.world.level.gamerules.GameRuleType;
import net.minecraft.world.level.gamerules.GameRuleTypeVisitor;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Mod gamerules: natural cursed spirit spawning and technique block
 *  destruction, both on by default. */
public final class JjkMobRules {
    public static final DeferredRegister<GameRule<?>> RULES =
            DeferredRegister.create(Registries.GAME_RULE, "valmetra");

    /**
     * The lambda gives the rule's integer value (true is 1, false is 0). true is the default, and
     * FeatureFlagSet.of() requires no feature flag. SpiritPacks checks this rule before it spawns
     * any pack.
     */
    public static final DeferredHolder<GameRule<?>, GameRule<Boolean>> SPAWN_CURSED_SPIRITS =
            RULES.register("spawn_cursed_spirits",
                    () -> new GameRule<>(GameRuleCategory.MOBS, GameRuleType.BOOL, BoolArgumentType.bool(),
                            GameRuleTypeVisitor::visitBoolean, Codec.BOOL, b -> b ? 1 : 0, true, FeatureFlagSet.of()));

    /**
     * Built the same way as the spawning rule; only the category differs, MISC instead of MOBS.
     */
    public static final DeferredHolder<GameRule<?>, GameRule<Boolean>> TECHNIQUE_DESTRUCTION =
            RULES.register("technique_destruction",
                    () -> new GameRule<>(GameRuleCategory.MISC, GameRuleType.BOOL, BoolArgumentType.bool(),
                            GameRuleTypeVisitor::visitBoolean, Codec.BOOL, b -> b ? 1 : 0, true, FeatureFlagSet.of()));

    private JjkMobRules() {}
}
