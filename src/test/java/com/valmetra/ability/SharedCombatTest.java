package com.valmetra.ability;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.client.ClientCombat;
import com.valmetra.client.ClientCombatBlock;
import com.valmetra.client.ClientDomainAmplification;
import com.valmetra.client.ClientFists;
import com.valmetra.power.ModAttachments;
import net.minecraft.client.main.Host;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SharedCombatTest {
    static Host host;

    @BeforeAll static void boot() {
        host = Host.boot();
        host.player().getInventory().clearContent();
    }

    @AfterEach void reset() {
        host.minecraft().options.keyUse.setDown(false);
        host.run("/power resetcooldowns");
        host.run("/power remove");
        p().getInventory().clearContent();
        p().setHealth(p().getMaxHealth());
        for (var e : p().level().getAllEntities()) if (e != p()) e.discard();
        host.localPlayer().setPos(0.5, 64, 0.5);
        host.localPlayer().setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        host.run("look 0 0");
    }

    static ServerPlayer p() { return host.player(); }

    static LivingEntity villagerInFront() {
        var v = EntityTypes.VILLAGER.create(p().level(), EntitySpawnReason.COMMAND);
        v.setNoAi(true);
        v.setPos(p().getX(), p().getY(), p().getZ() + 1.6);
        p().level().addFreshEntity(v);
        return v;
    }

    static float punch(LivingEntity target) {
        float before = target.getHealth();
        host.run("tick 20");
        host.run("key attack");
        return before - target.getHealth();
    }

    @Test void combatStanceMultipliesBareFistDamage() {
        host.run("/power gojo");
        LivingEntity v = villagerInFront();
        float plain = punch(v);
        assertTrue(host.run("key combat").contains("Combat mode: on"));
        assertTrue(CombatMode.isActive(p()));
        assertTrue(ClientCombat.isActive(host.localPlayer()), "CombatStatePayload not applied");
        v.discard();
        float stance = punch(villagerInFront());
        assertEquals(plain * (1 + CombatMode.bonus(p())), stance, 0.05f);
        p().getInventory().setItem(0, new ItemStack(Items.STONE));
        host.run("tick");
        assertNull(p().getAttribute(Attributes.ATTACK_DAMAGE).getModifier(CombatMode.DAMAGE_ID), "the bonus is for bare fists only");
        host.run("key combat");
        assertFalse(CombatMode.isActive(p()));
    }

    @Test void guardHalvesDamageAndBreaksAfterMaxHits() {
        host.run("/power gojo");
        LivingEntity z = EntityTypes.ZOMBIE.create(p().level(), EntitySpawnReason.COMMAND);
        host.minecraft().options.keyUse.setDown(true);
        host.run("tick 2");
        assertFalse(CombatBlock.active(p()), "guard needs the combat stance");
        host.run("key combat");
        host.run("tick 2");
        assertTrue(CombatBlock.active(p()));
        assertTrue(ClientCombatBlock.active(host.localPlayer()));
        for (int i = 0; i < CombatBlock.MAX_HITS; i++) {
            float before = p().getHealth();
            p().hurtServer(p().level(), p().level().damageSources().mobAttack(z), 4f);
            assertEquals(before - 4f * CombatBlock.DAMAGE_MULTIPLIER, p().getHealth(), 0.01f, "hit " + i);
            host.run("tick 11");
        }
        assertFalse(CombatBlock.active(p()), "guard breaks after " + CombatBlock.MAX_HITS + " hits");
        assertTrue(CombatBlock.cooldown(p()) > 0);
        float before = p().getHealth();
        p().hurtServer(p().level(), p().level().damageSources().mobAttack(z), 4f);
        assertEquals(before - 4f, p().getHealth(), 0.01f);
    }

    @Test void quickStepDashesWithEmptyHandsOnly() {
        host.run("/power gojo");
        host.run("/unlockall");
        p().getInventory().setItem(0, new ItemStack(Items.STONE));
        host.run("key hotbar.1");
        host.run("key quick_step");
        assertFalse(TojiDash.active(p()), "no quick step while holding an item");
        host.run("key hotbar.2");
        host.run("key quick_step");
        assertTrue(TojiDash.active(p()), "quick step did not start");
        assertTrue(com.valmetra.client.ClientTojiDash.dashing(host.localPlayer()), "TojiDashPayload not applied on the client");
        assertTrue(p().getData(ModAttachments.QUICK_STEP_READY_AT) > p().level().getGameTime());
        host.run("tick 45");
        assertFalse(TojiDash.active(p()), "a dash ends after at most 40 ticks");
        String out = host.run("key quick_step");
        assertFalse(TojiDash.active(p()), "quick step is on cooldown");
        assertTrue(out.contains("[actionbar]"), out);
    }

    @Test void fistReinforcementToggleNeedsItsTechnique() {
        host.run("/power gojo");
        assertTrue(host.run("key shift+six_eyes").contains("locked"));
        host.run("/unlockall");
        host.run("key shift+six_eyes");
        assertTrue(BlueFists.isActive(p()));
        assertTrue(ClientFists.isActive(host.localPlayer()), "FistStatePayload not applied");
        host.run("key combat");
        LivingEntity v = villagerInFront();
        assertTrue(punch(v) > 2.5f * (1 + CombatMode.bonus(p())) - 1.5f, "blue fists add damage");
        host.run("key shift+six_eyes");
        assertFalse(BlueFists.isActive(p()));
        host.run("/power todo");
        host.run("/unlockall");
        host.run("key six_eyes");
        assertTrue(BlueFists.isActive(p()), "Todo's plain H reinforces the fists");
        assertEquals(com.valmetra.progression.Technique.TODO_REINFORCEMENT, BlueFists.energyTechnique(p()));
    }

    @Test void domainAmplificationResistsTechniquesNotForGojo() {
        host.run("/power gojo");
        host.run("/unlockall");
        host.run("key shift+six_eyes");
        assertFalse(DomainAmplification.active(p()), "Gojo has no Domain Amplification");
        host.run("/power todo");
        host.run("/unlockall");
        host.run("key shift+six_eyes");
        assertTrue(DomainAmplification.active(p()));
        assertTrue(ClientDomainAmplification.active(p().getUUID()));
        var technique = p().level().damageSources().source(TechniqueDamageSources.TECHNIQUE, EntityTypes.ZOMBIE.create(p().level(), EntitySpawnReason.COMMAND));
        float before = p().getHealth();
        p().hurtServer(p().level(), technique, 10f);
        assertEquals(before - 10f * 0.85f, p().getHealth(), 0.01f);
        host.run("key shift+six_eyes");
        assertFalse(DomainAmplification.active(p()));
    }
}
