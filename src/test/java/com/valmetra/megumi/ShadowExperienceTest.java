/*
 * Checks that a shikigami killed by another player drops no experience: a summoned dog and a
 * zombie take the same lethal player attack from a second joined player, and afterwards exactly
 * one orb must exist, worth 5 and lying at the zombie.
 */
package com.valmetra.megumi;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.client.ClientTenShadows;
import com.valmetra.entity.DivineDogEntity;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import org.junit.jupiter.api.Test;

class ShadowExperienceTest extends Play {
    @Test void aShikigamiKilledByAPlayerDropsNoExperience() {
        run("/power megumi");
        run("/unlockall");
        ClientTenShadows.select(Shikigami.BLACK_DOG);
        run("tick 5");
        DivineDogEntity dog = all(DivineDogEntity.class).get(0);
        Zombie z = zombie(6);
        ServerPlayer other = join("Alt", 3.5, 3.5);
        // Both targets take the same 1000 damage credited to the other player's attack, so only
        // the kind of victim differs.
        for (LivingEntity e : List.of(dog, z)) e.hurtServer(p().level(), p().level().damageSources().playerAttack(other), 1000f);
        run("tick");
        assertTrue(dog.isDeadOrDying(), "the other player's hit did not kill the dog");
        List<ExperienceOrb> orbs = all(ExperienceOrb.class);
        assertEquals(1, orbs.size(), "only the zombie drops experience");
        // The single orb's value and its place within one block of the zombie show which body
        // dropped it.
        assertEquals(5, orbs.get(0).getValue());
        assertTrue(orbs.get(0).distanceTo(z) < 1.0);
    }
}
