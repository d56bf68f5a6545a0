/*
 * Starts the mod through the Play fixture and checks that start-up finished its registration and
 * command setup: each listed registry holds this mod's entries, two named objects resolve to their
 * expected ids, and the mod's commands exist and answer when run.
 */
package com.valmetra;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.guide.ModBooks;
import com.valmetra.power.ModAttachments;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import org.junit.jupiter.api.Test;

class CoreModTest extends Play {
    static long modEntries(Registry<?> r) {
        // Counts only ids in the mod's namespace, so zero means this mod registered nothing in
        // that registry.
        return r.keySet().stream().filter(id -> id.getNamespace().equals(ValmeTra.MODID)).count();
    }

    @Test void constructionFillsEveryDeferredRegister() {
        // Checked first so a start-up failure reports its own messages rather than showing up as
        // empty registries below.
        assertTrue(host.errors().isEmpty(), () -> "start-up errors: " + host.errors());
        for (Registry<?> r : new Registry<?>[] { BuiltInRegistries.ITEM, BuiltInRegistries.ENTITY_TYPE, BuiltInRegistries.MENU,
                BuiltInRegistries.PARTICLE_TYPE, BuiltInRegistries.SOUND_EVENT, BuiltInRegistries.MOB_EFFECT,
                BuiltInRegistries.GAME_RULE, BuiltInRegistries.CREATIVE_MODE_TAB, NeoForgeRegistries.ATTACHMENT_TYPES })
            assertTrue(modEntries(r) > 0, "no valmetra entries in " + r.key());
        // assertSame requires the very same item instance, not just an equal one.
        assertSame(ModBooks.GUIDE.get(), BuiltInRegistries.ITEM.getValue(ValmeTra.id("guide_book")));
        assertEquals(ValmeTra.id("cursed_energy"), NeoForgeRegistries.ATTACHMENT_TYPES.getKey(ModAttachments.CURSED_ENERGY.get()));
    }

    @Test void serverStartRegistersTheModsCommands() {
        var root = host.server().getCommands().getDispatcher().getRoot();
        for (String name : new String[] { "power", "unlockall", "gojoguide", "gojocharacters" })
            assertNotNull(root.getChild(name), "command /" + name + " missing");
        // Only checks for a chat line in the output, not its text.
        assertTrue(run("/gojoguide").contains("[chat]"), "/gojoguide did not answer");
    }
}
