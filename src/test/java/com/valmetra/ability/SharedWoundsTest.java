/*
 * Covers injuries that RCT reverses: wound levels from low health, a severed arm, and Shrine cuts
 * that bleed. Each is checked on the server through PlayerWounds, ArmInjury and CursedEnergy, and
 * on the client through ClientPlayerWounds, ClientArmInjury and CombatImpacts. Tests deal damage
 * directly with hurtServer, then tick so that the sync payloads reach the client before it is
 * read. The AfterEach reset releases the static RCT key, removes the power, runs discardOthers and
 * heals.
 */
package com.valmetra.ability;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.client.ClientArmInjury;
import com.valmetra.client.ClientPlayerWounds;
import com.valmetra.client.CombatImpacts;
import com.valmetra.client.ModKeyBindings;
import com.valmetra.energy.CursedEnergy;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SharedWoundsTest extends Play {
    @AfterEach void reset() {
        ModKeyBindings.RCT_KEY.setDown(false);
        run("/power remove");
        discardOthers();
        heal();
    }

    @Test void lowHealthOpensWoundsThatRctMends() {
        run("/power gojo");
        run("/unlockall");
        // The zombie is created but never added to the level; it serves only as the attacker in
        // the mob-attack damage source.
        LivingEntity zombie = EntityTypes.ZOMBIE.create(p().level(), EntitySpawnReason.COMMAND);
        // Starting from full health, damage of max health minus 3 leaves the player at 3 health.
        p().hurtServer(p().level(), p().level().damageSources().mobAttack(zombie), p().getMaxHealth() - 3f);
        assertTrue(PlayerWounds.bruised(p()), "a mob hit bruises");
        // After 30 ticks the wound level should match PlayerWounds.target for the current health.
        // The client copy is looked up by UUID, with 0 as its default.
        run("tick 30");
        float wound = PlayerWounds.level(p());
        assertEquals(PlayerWounds.target(p().getHealth(), p().getMaxHealth()), wound, 0.05f);
        assertEquals(wound, ClientPlayerWounds.level(p().getUUID(), 0f), 0.05f, "PlayerWoundsPayload not applied");
        ModKeyBindings.RCT_KEY.setDown(true);
        run("tick 20");
        assertTrue(PlayerWounds.level(p()) < wound - 0.2f, "RCT must mend wounds");
    }

    @Test void severedLimbShowsOnTheClientAndRctRegrowsIt() {
        run("/power gojo");
        run("/unlockall");
        // A roll equal to CHANCE must fail to sever, while a roll of 0 severs the left arm.
        assertFalse(ArmInjury.trySeverLimb(p(), ArmInjury.CHANCE, ArmInjury.LEFT, ArmInjury.CHANCE), "a roll at the chance does not sever");
        assertTrue(ArmInjury.trySeverLimb(p(), 0f, ArmInjury.LEFT, ArmInjury.CHANCE));
        run("tick");
        assertEquals(ArmInjury.LEFT, ClientArmInjury.missingLimb(host.localPlayer()), "ArmInjuryPayload not applied");
        CursedEnergy.set(p(), 500f);
        ModKeyBindings.RCT_KEY.setDown(true);
        // RCT is held for the full REGROW_TICKS plus a 5-tick margin.
        int ticks = (int) ArmInjury.REGROW_TICKS + 5;
        run("tick " + ticks);
        assertFalse(ArmInjury.hasMissingLimb(p()), "RCT must regrow the arm");
        // The bound starts at 500, subtracts REGROW_COST, adds back the most those ticks could
        // regenerate at REGEN_PER_TICK, and allows 1 of slack. Ending above it would mean the
        // regrowth was free.
        assertTrue(CursedEnergy.get(p()) <= 500f - ArmInjury.REGROW_COST + ticks * CursedEnergy.REGEN_PER_TICK + 1f, "regrowth costs energy");
        // 0 stands for no missing limb on the client.
        assertEquals(0, ClientArmInjury.missingLimb(host.localPlayer()));
    }

    @Test void sukunasShrineCutsBleedOnTheClient() {
        run("/power sukuna");
        LivingEntity v = EntityTypes.VILLAGER.create(p().level(), EntitySpawnReason.COMMAND);
        v.setPos(p().getX() + 2, p().getY(), p().getZ());
        // Unlike the zombie above, the villager is added to the level, 2 blocks along x, so the
        // client has a copy to look up by id.
        p().level().addFreshEntity(v);
        run("tick");
        int before = CombatImpacts.count();
        // The SHRINE source credited to the player should raise CombatImpacts.count within one
        // tick and give the client copy a positive shrineBlood.
        v.hurtServer(p().level(), p().level().damageSources().source(TechniqueDamageSources.SHRINE, p()), 3f);
        run("tick");
        assertTrue(CombatImpacts.count() > before, "CombatImpactPayload not handled");
        var copy = (LivingEntity) host.clientLevel().getEntity(v.getId());
        assertTrue(CombatImpacts.shrineBlood(copy) > 0f, "a shrine cut bleeds on the client");
    }
}
