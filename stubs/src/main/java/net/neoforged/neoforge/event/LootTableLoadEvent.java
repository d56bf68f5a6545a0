// Stand-in for NeoForge's LootTableLoadEvent: plain, not the game.
package net.neoforged.neoforge.event;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class LootTableLoadEvent extends Event implements ICancellableEvent {
    private final Identifier name;
    private LootTable table;

    public LootTableLoadEvent(Identifier name, LootTable table) {
        this.name = name;
        this.table = table;
    }

    public Identifier getName() { return name; }
    /**
     * No setter here, unlike NeoForge's event, which lets listeners replace the table.
     */
    public LootTable getTable() { return table; }
}
