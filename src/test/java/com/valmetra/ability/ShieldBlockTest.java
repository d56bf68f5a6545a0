/*
 * Checks that a raised vanilla shield stops an ordinary mob hit but not a Shrine technique hit.
 * The test puts a shield in the first hotbar slot and selects it. It holds use until the player is
 * blocking, then deals 5 damage from each source and compares health.
 */
package com.valmetra.ability;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class ShieldBlockTest extends Play {
    @Test void aRaisedShieldBlocksAHitButNotAPiercingTechnique() {
        p().getInventory().setItem(0, new ItemStack(Items.SHIELD));
        run("key hotbar.1");
        Zombie z = zombie(2);
        run("hold use");
        // Six ticks give the shield time to go up, which isBlocking confirms before any damage is
        // dealt.
        run("tick 6");
        assertTrue(p().isBlocking());
        float health = p().getHealth();
        p().hurtServer(p().level(), p().level().damageSources().mobAttack(z), 5f);
        assertEquals(health, p().getHealth(), "the raised shield let a zombie's hit through");
        // This hit is also credited to the zombie, so only the damage source differs between the
        // two hits.
        p().hurtServer(p().level(), p().level().damageSources().source(TechniqueDamageSources.SHRINE, z), 5f);
        assertTrue(p().getHealth() < health, "the shield blocked a piercing technique");
        run("release use");
    }
}
