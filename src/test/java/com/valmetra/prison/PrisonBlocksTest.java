/*
 * Checks that a player inside the prison dimension can neither place nor break blocks. It runs the
 * same place-then-break sequence before and after Dev is teleported there. It also checks that
 * using the vessel item with no chosen target stops at a message and opens no menu.
 */
package com.valmetra.prison;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PrisonBlocksTest extends Play {
    /** Looking down and ahead from (0.5, 64, 0.5): the floor block at (0, 63, 1), and the air above it. */
    static final BlockPos FLOOR = new BlockPos(0, 63, 1), ABOVE = FLOOR.above();

    /**
     * Sends Dev back to the overworld start if a test left it imprisoned, so later tests begin
     * free, with an empty inventory and no screen open.
     */
    @AfterEach void free() {
        closeScreens();
        p().getInventory().clearContent();
        if (PrisonManager.imprisoned(p())) p().teleportTo(host.server().overworld(), 0.5, 64, 0.5, Set.of(), 0, 0, true);
        run("tick");
    }

    /** Places stone on the floor ahead, then holds attack on it: true when each worked. */
    static boolean[] placeThenBreak() {
        p().getInventory().setItem(0, new ItemStack(Items.STONE, 4));
        run("key hotbar.1");
        // Resets the client position so the "look 0 60" view always meets FLOOR's top face and the
        // placed stone lands at ABOVE.
        host.localPlayer().setPos(0.5, 64, 0.5);
        run("look 0 60");
        run("key use");
        boolean placed = p().level().getBlockState(ABOVE).is(Blocks.STONE);
        // Forces stone into ABOVE whatever the placement did, so the break half is tested on a
        // real block even when placing was refused.
        p().level().setBlock(ABOVE, Blocks.STONE.defaultBlockState(), 3);
        run("tick");
        run("key attack 60");
        return new boolean[] { placed, p().level().getBlockState(ABOVE).isAir() };
    }

    @Test void aPrisonerCanNeitherPlaceNorBreakBlocks() {
        assertArrayEquals(new boolean[] { true, true }, placeThenBreak(), "a free player places and breaks");
        ServerLevel prison = host.server().getLevel(PrisonManager.DIMENSION);
        p().teleportTo(prison, 0.5, 64, 0.5, Set.of(), 0, 0, true);
        run("tick");
        assertTrue(PrisonManager.imprisoned(p()));
        assertArrayEquals(new boolean[] { false, false }, placeThenBreak(), "a prisoner places or breaks");
    }

    @Test void placingTheVesselWithoutATargetOpensNoMenu() {
        p().getInventory().setItem(0, new ItemStack(PrisonItems.FRONT.get()));
        run("key hotbar.1");
        run("look 0 90");
        assertTrue(run("key use").contains("Choose a target."));
        assertNull(host.minecraft().screen, "the failed placement went on to open the menu");
    }
}
