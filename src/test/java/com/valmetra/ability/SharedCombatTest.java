/*
 * Checks the shared melee systems: the combat stance's bare-fist damage bonus, the guard held with
 * the use key, quick step, fist reinforcement and Domain Amplification. It also checks that each
 * system's payload reaches the client. @AfterEach releases the use key, resets cooldowns, removes
 * the power, empties the inventory, heals and discards others. It also puts the local player back
 * at 0.5, 64, 0.5 with no motion, facing 0 0, so each test starts in the same spot.
 */
package com.valmetra.ability;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.client.ClientCombat;
import com.valmetra.client.ClientCombatBlock;
import com.valmetra.client.ClientDomainAmplification;
import com.valmetra.client.ClientFists;
import com.valmetra.power.ModAttachments;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SharedCombatTest extends Play {
    @BeforeAll static void bareHands() { p().getInventory().clearContent(); }

    @AfterEach void reset() {
        host.minecraft().options.keyUse.setDown(false);
        run("/power resetcooldowns");
        run("/power remove");
        p().getInventory().clearContent();
        heal();
        discardOthers();
        host.localPlayer().setPos(0.5, 64, 0.5);
        host.localPlayer().setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        run("look 0 0");
    }

    /**
     * Waits 20 ticks for the attack cooldown, presses attack and returns the health the target
     * lost.
     */
    static float punch(LivingEntity target) {
        float before = target.getHealth();
        run("tick 20");
        run("key attack");
        return before - target.getHealth();
    }

    @Test void combatStanceMultipliesBareFistDamage() {
        p().getRandom().setSeed(22); // no random Black Flash or knockout roll in these punches
        run("/power gojo");
        LivingEntity v = villagerInFront();
        float plain = punch(v);
        assertTrue(run("key combat").contains("Combat mode: on"));
        assertTrue(CombatMode.isActive(p()));
        assertTrue(ClientCombat.isActive(host.localPlayer()), "CombatStatePayload not applied");
        v.discard();
        float stance = punch(villagerInFront());
        // Stance damage must be the plain punch times (1 + bonus). For example, a bonus of 0.5
        // turns a 2-damage punch into 3.
        assertEquals(plain * (1 + CombatMode.bonus(p())), stance, 0.05f);
        p().getInventory().setItem(0, new ItemStack(Items.STONE));
        run("tick");
        // One tick after stone is placed in slot 0, the ATTACK_DAMAGE modifier with DAMAGE_ID must
        // be gone.
        assertNull(p().getAttribute(Attributes.ATTACK_DAMAGE).getModifier(CombatMode.DAMAGE_ID), "the bonus is for bare fists only");
        run("key combat");
        assertFalse(CombatMode.isActive(p()));
    }

    @Test void guardHalvesDamageAndBreaksAfterMaxHits() {
        run("/power gojo");
        // The zombie is created but never added to the level. It only serves as the attacker in
        // the damage source.
        LivingEntity z = EntityTypes.ZOMBIE.create(p().level(), EntitySpawnReason.COMMAND);
        // The use key is held through the client options. The guard must stay down until the
        // combat stance is on.
        host.minecraft().options.keyUse.setDown(true);
        run("tick 2");
        assertFalse(CombatBlock.active(p()), "guard needs the combat stance");
        run("key combat");
        run("tick 2");
        assertTrue(CombatBlock.active(p()));
        assertTrue(ClientCombatBlock.active(host.localPlayer()));
        for (int i = 0; i < CombatBlock.MAX_HITS; i++) {
            float before = p().getHealth();
            p().hurtServer(p().level(), p().level().damageSources().mobAttack(z), 4f);
            // Each guarded 4-damage hit must cost exactly 4 × DAMAGE_MULTIPLIER health.
            assertEquals(before - 4f * CombatBlock.DAMAGE_MULTIPLIER, p().getHealth(), 0.01f, "hit " + i);
            // Eleven ticks lower vanilla's 20-tick invulnerableTime to 9. At 10 or less, the next
            // equal hit deals its full damage instead of only the amount above the last hit.
            run("tick 11");
        }
        assertFalse(CombatBlock.active(p()), "guard breaks after " + CombatBlock.MAX_HITS + " hits");
        assertTrue(CombatBlock.cooldown(p()) > 0);
        float before = p().getHealth();
        p().hurtServer(p().level(), p().level().damageSources().mobAttack(z), 4f);
        // Once the guard has broken and is cooling down, the same hit costs the full 4.
        assertEquals(before - 4f, p().getHealth(), 0.01f);
    }

    @Test void quickStepDashesWithEmptyHandsOnly() {
        run("/power gojo");
        run("/unlockall");
        p().getInventory().setItem(0, new ItemStack(Items.STONE));
        // Quick step is refused with stone in slot 1 and works after switching to the empty slot
        // 2. It also sets QUICK_STEP_READY_AT later than the current game time.
        run("key hotbar.1");
        run("key quick_step");
        assertFalse(TojiDash.active(p()), "no quick step while holding an item");
        run("key hotbar.2");
        run("key quick_step");
        assertTrue(TojiDash.active(p()), "quick step did not start");
        assertTrue(com.valmetra.client.ClientTojiDash.dashing(host.localPlayer()), "TojiDashPayload not applied on the client");
        assertTrue(p().getData(ModAttachments.QUICK_STEP_READY_AT) > p().level().getGameTime());
        run("tick 45");
        assertFalse(TojiDash.active(p()), "a dash ends after at most 40 ticks");
        // The press after the dash ends falls inside the cooldown. It must not start a dash and
        // must print an actionbar message.
        String out = run("key quick_step");
        assertFalse(TojiDash.active(p()), "quick step is on cooldown");
        assertTrue(out.contains("[actionbar]"), out);
    }

    @Test void fistReinforcementToggleNeedsItsTechnique() {
        run("/power gojo");
        // Before /unlockall the toggle must report that it is locked.
        assertTrue(run("key shift+six_eyes").contains("locked"));
        run("/unlockall");
        run("key shift+six_eyes");
        assertTrue(BlueFists.isActive(p()));
        assertTrue(ClientFists.isActive(host.localPlayer()), "FistStatePayload not applied");
        run("key combat");
        LivingEntity v = villagerInFront();
        // The punch must deal more than 2.5 × (1 + bonus) − 1.5, a margin below the reinforced
        // damage.
        assertTrue(punch(v) > 2.5f * (1 + CombatMode.bonus(p())) - 1.5f, "blue fists add damage");
        run("key shift+six_eyes");
        assertFalse(BlueFists.isActive(p()));
        run("/power todo");
        run("/unlockall");
        run("key six_eyes");
        assertTrue(BlueFists.isActive(p()), "Todo's plain H reinforces the fists");
        assertEquals(com.valmetra.progression.Technique.TODO_REINFORCEMENT, BlueFists.energyTechnique(p()));
    }

    @Test void domainAmplificationResistsTechniquesNotForGojo() {
        run("/power gojo");
        run("/unlockall");
        run("key shift+six_eyes");
        assertFalse(DomainAmplification.active(p()), "Gojo has no Domain Amplification");
        run("/power todo");
        run("/unlockall");
        run("key shift+six_eyes");
        assertTrue(DomainAmplification.active(p()));
        assertTrue(ClientDomainAmplification.active(p().getUUID()));
        var technique = p().level().damageSources().source(TechniqueDamageSources.TECHNIQUE, EntityTypes.ZOMBIE.create(p().level(), EntitySpawnReason.COMMAND));
        float before = p().getHealth();
        p().hurtServer(p().level(), technique, 10f);
        // A 10-damage technique hit under Domain Amplification costs 10 × 0.85 = 8.5 health.
        assertEquals(before - 10f * 0.85f, p().getHealth(), 0.01f);
        run("key shift+six_eyes");
        assertFalse(DomainAmplification.active(p()));
    }
}
