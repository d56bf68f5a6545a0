/*
 * Covers the cursed spirits in the world: spawn eggs and creative tabs, pathing and leaping,
 * hunting the player, sheltering from daylight under roofs they fit beneath, and the spawn boost a
 * biome modifier applies. The last test reads the live biome's monster weights and watches night
 * spawns with the spawn rule off and then on. The reset afterwards removes other entities, empties
 * the inventory, heals and moves the player back so each test starts from the same state.
 */
package com.valmetra.mob;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.entity.CursedSpiritEntity;
import com.valmetra.item.SpiritItems;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WorldSpiritsTest extends Play {
    @AfterEach void reset() {
        discardOthers();
        p().getInventory().clearContent();
        heal();
        host.localPlayer().setPos(0.5, 64, 0.5);
        run("tick 2");
    }

    /**
     * The seven spirit ids; each also names its spawn egg with the _spawn_egg suffix.
     */
    static final List<String> SPIRITS = List.of("cursed_spirit", "cursed_spirit_tier2", "cursed_spirit_tier1",
            "flying_cursed_serpent", "rainbow_dragon", "cursed_elephant", "cursed_fly");

    @Test void spawnEggsPlaceEachSpiritWithItsAttributes() {
        run("look 0 70");
        for (String id : SPIRITS) {
            run("/give valmetra:" + id + "_spawn_egg");
            // Finds where the egg landed, and the hotbar key is one-based, so slot 0 is pressed as
            // hotbar.1.
            int slot = p().getInventory().findSlotMatchingItem(new ItemStack(BuiltInRegistries.ITEM.getValue(com.valmetra.ValmeTra.id(id + "_spawn_egg"))));
            run("key hotbar." + (slot + 1));
            String out = run("key use");
            // Matches entities within 8 blocks whose registry path equals the id, so the count is
            // exactly the spirit this egg placed.
            List<LivingEntity> spawned = p().level().getEntitiesOfClass(LivingEntity.class, p().getBoundingBox().inflate(8),
                    e -> BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath().equals(id));
            assertEquals(1, spawned.size(), id + out);
            assertTrue(spawned.get(0).getMaxHealth() > 1, id);
            // Discarding the spirit keeps it out of the next id's search.
            spawned.get(0).discard();
        }
    }

    @Test void spiritEggsGoToTheSpawnEggTab() {
        BuildCreativeModeTabContentsEvent eggs = new BuildCreativeModeTabContentsEvent(null, CreativeModeTabs.SPAWN_EGGS);
        CursedSpiritEvents.creative(eggs);
        // Seven entries, one per id in SPIRITS, with the generic spirit's egg first.
        assertEquals(7, eggs.getEntries().size());
        assertTrue(eggs.getEntries().get(0).is(SpiritItems.SPAWN_EGG.get()));
        BuildCreativeModeTabContentsEvent food = new BuildCreativeModeTabContentsEvent(null, CreativeModeTabs.FOOD_AND_DRINKS);
        CursedSpiritEvents.creative(food);
        assertTrue(food.getEntries().get(0).is(SpiritItems.CURSED_ESSENCE.get()));
    }

    /** A tier-2 spirit leaps up the ledge its path climbs, not toward a target elsewhere. */
    @Test void spiritLeapsUpTheLedgeOnItsPath() {
        // A 3×3 stone block at y 64 forms a one-block ledge just east of where the spirit stands.
        run("/fill 301 64 300 303 64 302 minecraft:stone");
        run("/summon valmetra:cursed_spirit_tier2 299.5 64 301.5");
        CursedSpiritEntity spirit = (CursedSpiritEntity) all("cursed_spirit_tier2").get(0);
        run("tick 5");
        // The target stands 10 blocks west, the opposite way from the path, so a leap toward it
        // would have negative x.
        spirit.setTarget(still("minecraft:zombie", 289.5, 301.5));
        spirit.setPos(299.5, 64, 301.5);
        spirit.getNavigation().moveTo(301.5, 65, 301.5, 1.0);
        SpiritLeapGoal leap = new SpiritLeapGoal(spirit);
        assertTrue(leap.canUse(), "the ledge on the path calls for a leap");
        leap.start();
        assertTrue(spirit.getDeltaMovement().x > 0, "no leap up the ledge: " + spirit.getDeltaMovement());
    }

    @Test void cursedSpiritHuntsAndHurtsPlayer() {
        run("/summon valmetra:cursed_spirit 0.5 64 6.5");
        CursedSpiritEntity spirit = all(CursedSpiritEntity.class).get(0);
        float health = p().getHealth();
        for (int i = 0; i < 300 && p().getHealth() >= health; i++) run("tick");
        assertSame(p(), spirit.getTarget());
        assertTrue(p().getHealth() < health);
    }

    /** By day, a spirit under open sky walks to a cell under the roof it can stand in, never into the ground. */
    @Test void spiritUnderOpenSkyShelters() {
        // A 5×5 stone roof at y 66 leaves two free cells above the ground; the spirit starts a few
        // blocks away under open sky.
        for (int x = 102; x <= 106; x++) for (int z = 102; z <= 106; z++)
            p().level().setBlock(new net.minecraft.core.BlockPos(x, 66, z), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), 3);
        run("/summon valmetra:cursed_spirit 98.5 64 98.5");
        CursedSpiritEntity spirit = (CursedSpiritEntity) all("cursed_spirit").get(0);
        assertTrue(p().level().isBrightOutside() && p().level().canSeeSky(spirit.blockPosition()));
        // Ticks for up to 600 ticks, stopping as soon as the sky is hidden.
        for (int i = 0; i < 600 && p().level().canSeeSky(spirit.blockPosition()); i++) run("tick");
        assertFalse(p().level().canSeeSky(spirit.blockPosition()), "no shelter reached");
        // Standing at y 64 shows the spirit is on the ground, not sunk into it.
        assertEquals(64, spirit.blockPosition().getY());
    }

    /** A tier-2 spirit (2.535 tall) walks under the roof built 3 high, never heading for a pit roofed 2 high beside it. */
    @Test void tallSpiritSheltersOnlyUnderARoofItFits() {
        var level = p().level();
        // The roof at y 67 leaves three free cells, 64 to 66, which fit a 2.535-tall spirit.
        for (int x = 202; x <= 204; x++) for (int z = 202; z <= 204; z++) // cells 64-66 free
            level.setBlock(new BlockPos(x, 67, z), Blocks.STONE.defaultBlockState(), 3);
        // Clearing y 63 and roofing at y 65 leaves only two free cells, 63 and 64, too low for the
        // spirit.
        for (int x = 200; x <= 208; x++) for (int z = 188; z <= 196; z++) { // a wider pit, cells 63-64 free
            level.setBlock(new BlockPos(x, 63, z), Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(new BlockPos(x, 65, z), Blocks.STONE.defaultBlockState(), 3);
        }
        run("/summon valmetra:cursed_spirit_tier2 198.5 64 198.5");
        CursedSpiritEntity spirit = (CursedSpiritEntity) all("cursed_spirit_tier2").get(0);
        for (int i = 0; i < 1200 && level.canSeeSky(spirit.blockPosition()); i++) {
            run("tick");
            var path = spirit.getNavigation().getPath(); // strolls aim at the spirit's own level, 64
            // The message is built lazily, so path is only read for it when the assertion fails.
            assertFalse(path != null && path.getTarget().getY() == 63, () -> "headed for the 2-high pit " + path.getTarget());
        }
        assertEquals(64, spirit.blockPosition().getY());
        assertTrue(level.getBlockState(spirit.blockPosition().above(3)).is(Blocks.STONE), "not under the 3-high roof");
    }

    /** The biome modifier a datapack applies (boost_spirit_spawns.json): spirits' share of the monster weight grows by a fifth. */
    @Test void spawnBoostRaisesTheSpiritShareInOverworldBiomes() {
        // A bare biome holder with no owner, whose tags the test can set directly.
        var biome = new net.minecraft.core.Holder.Reference<net.minecraft.world.level.biome.Biome>(
                net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.BIOME, com.valmetra.ValmeTra.id("test_plains")), null);
        var info = new net.neoforged.neoforge.common.world.ModifiableBiomeInfo.BiomeInfo.Builder();
        var monsters = info.getMobSpawnSettings().getSpawner(net.minecraft.world.entity.MobCategory.MONSTER);
        monsters.add(new net.minecraft.world.level.biome.MobSpawnSettings.SpawnerData(net.minecraft.world.entity.EntityTypes.ZOMBIE, 1, 4), 80);
        monsters.add(new net.minecraft.world.level.biome.MobSpawnSettings.SpawnerData(com.valmetra.entity.ModEntities.CURSED_SPIRIT.get(), 1, 1), 20);
        var boost = new SpiritSpawnBoost();
        boost.modify(biome, net.neoforged.neoforge.common.world.BiomeModifier.Phase.AFTER_EVERYTHING, info);
        // The first call finds no overworld tag, so the weights stay 80 and 20.
        assertEquals(List.of(80, 20), monsters.getList().stream().map(w -> w.weight()).toList()); // not an overworld biome
        biome.tags().add(net.minecraft.tags.BiomeTags.IS_OVERWORLD);
        boost.modify(biome, net.neoforged.neoforge.common.world.BiomeModifier.Phase.AFTER_EVERYTHING, info);
        int zombie = monsters.getList().get(0).weight(), spirit = monsters.getList().get(1).weight();
        // The spirit share starts at 20 / 100 = 0.2, and the boost raises it by a fifth to 0.24.
        assertEquals(0.24, spirit / (double) (zombie + spirit), 1e-9); // 20% -> 24%
    }

    /**
     * Counts the loaded entities whose type SpiritSpawnBoost treats as a spirit.
     */
    static long spirits() {
        int n = 0;
        for (var e : p().level().getAllEntities()) if (SpiritSpawnBoost.spirit(e.getType())) n++;
        return n;
    }

    /** The level's biome as the mod's modifiers left it; at night (/time) monsters spawn from it, spirits only while the rule allows. */
    @Test void nightSpawnsSpiritsFromTheModifiedBiomeUnlessTheGameruleStopsThem() {
        var monsters = p().level().getBiome(p().blockPosition()).value().getMobSettings().getMobs(net.minecraft.world.entity.MobCategory.MONSTER).unwrap();
        int total = monsters.stream().mapToInt(w -> w.weight()).sum();
        int spirit = monsters.stream().filter(w -> SpiritSpawnBoost.spirit(w.value().type())).mapToInt(w -> w.weight()).sum();
        // Before the boost the spirits hold 84 of 284, about 0.296; a fifth more gives about
        // 0.355.
        assertEquals(1.2 * 84 / 284, spirit / (double) total, 1e-9); // 7 spirits x 12 added to zombie 100 + creeper 100, then boosted
        try {
            run("/gamerule valmetra:spawn_cursed_spirits false");
            run("/time set 14000");
            boolean spawned = false;
            for (int i = 0; i < 20; i++) { // the monsters killed every second, so the cap never stops a spawn
                run("tick 20");
                assertEquals(0, spirits());
                spawned |= !all("zombie").isEmpty() || !all("creeper").isEmpty();
                discardOthers();
            }
            assertTrue(spawned, "no monster spawned at night");
            run("/gamerule valmetra:spawn_cursed_spirits true");
            // With the rule back on, spawning gets up to 30 seconds, clearing entities each round,
            // until at least one spirit appears.
            for (int i = 0; i < 30 && spirits() == 0; i++) { discardOthers(); run("tick 20"); }
            assertTrue(spirits() > 0);
        } finally {
            run("/gamerule valmetra:spawn_cursed_spirits true");
            run("/time set 1000");
        }
    }
}
