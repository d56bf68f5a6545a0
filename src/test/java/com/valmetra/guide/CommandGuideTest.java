/*
 * Checks the /unlockall command and the book-giving commands. On a powerless player, /unlockall
 * grants Gojo with Six Eyes off. On Sukuna it unlocks every available technique except
 * WORLD_SLASH, raises upgradeable techniques to their maximum tier, maxes armor and strength, and
 * never lowers levels. /gojoguide gives no duplicate, and /gojocharacters drops the book when the
 * inventory is full.
 */
package com.valmetra.guide;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.ability.AbilityManager;
import com.valmetra.power.ModAttachments;
import com.valmetra.progression.Progression;
import com.valmetra.progression.ProgressionRules;
import com.valmetra.progression.Technique;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CommandGuideTest extends Play {
    @AfterEach void reset() {
        run("/power remove");
        p().getInventory().clearContent();
    }

    @Test void unlockallGrantsEverythingButWorldSlashAtMaxTiers() {
        assertTrue(run("/unlockall").contains("All techniques unlocked."));
        assertTrue(AbilityManager.hasGojoPower(p()), "powerless player gets Gojo");
        assertFalse(p().getData(ModAttachments.SIX_EYES), "new Six Eyes starts off");
        run("/power sukuna");
        // Levels are set to 150 first, so the test can see that /unlockall keeps them rather than
        // resetting them.
        p().setData(ModAttachments.PROGRESSION, Progression.get(p()).withLevels(150));
        run("/unlockall Dev");
        var ch = AbilityManager.character(p());
        for (Technique t : Technique.values()) {
            // Techniques the character cannot use are skipped; every other one must be unlocked,
            // except WORLD_SLASH, which must stay locked.
            if (!t.availableFor(ch)) continue;
            assertEquals(t != Technique.WORLD_SLASH, Progression.has(p(), t), t.name());
            if (t != Technique.WORLD_SLASH && t.upgradeable(ch))
                assertEquals(ProgressionRules.maxTechniqueTier(t), Progression.techniqueTier(p(), t), t.name() + " tier");
        }
        assertEquals(150, Progression.get(p()).levels(), "levels are never lowered");
        assertEquals(Progression.maxArmor(p()), Progression.get(p()).armor());
        assertEquals(Progression.maxStrength(p()), Progression.get(p()).strength());
    }

    @Test void bookCommandsGiveOneCopyOrDropItWhenFull() {
        assertTrue(run("/gojoguide").contains("You received the Jujutsu Guide."));
        run("/gojoguide");
        assertEquals(1, count(ModBooks.GUIDE.get()), "repeating must not duplicate");
        // Fills every empty slot from 0 to 35 with 64 stone, so the next book has no slot to go
        // into.
        for (int i = 0; i < 36; i++)
            if (p().getInventory().getItem(i).isEmpty()) p().getInventory().setItem(i, new ItemStack(Items.STONE, 64));
        assertTrue(run("/gojocharacters").contains("You received the Character Book."));
        boolean dropped = false;
        // Finds the dropped book among the level's item entities and discards it, so it does not
        // linger into later tests.
        for (var e : p().level().getAllEntities()) if (e instanceof ItemEntity ie && ie.getItem().is(ModBooks.CHARACTERS.get())) { dropped = true; e.discard(); }
        assertTrue(dropped, "full inventory: the book is dropped at the player's feet");
    }
}
