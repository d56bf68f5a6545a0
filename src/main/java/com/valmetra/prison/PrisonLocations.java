/*
 * Tracks where sealed prison realm items are and purges bound items when a prison id is
 * invalidated. A per-level set of block positions, fed by chunk loads, block placements and track,
 * lists blocks that may hold containers. refresh and invalidate walk online players (worn spirit,
 * inventory, ender chest), every item entity and container entity, and those positions, recursing
 * into container and bundle components. refresh runs once every 20 overworld game ticks, and the
 * set is cleared when the server stops.
 */
package com.valmetra.prison;

import com.valmetra.item.InventorySpirit;
import com.valmetra.item.InventorySpiritMenu;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Finds prison items inside nested containers, the worn inventory spirit, item entities, and loaded containers. */
@EventBusSubscriber(modid = "valmetra")
public final class PrisonLocations {
	/**
	 * Candidate positions per level; they may go stale and refresh checks and prunes them.
	 */
	private static final Map<ServerLevel, Set<BlockPos>> CONTAINERS = new HashMap<>();

	public static void track(ServerLevel level, BlockPos pos) {
		CONTAINERS.computeIfAbsent(level, k -> new HashSet<>()).add(pos.immutable());
	}

	@SubscribeEvent
	public static void load(ChunkEvent.Load e) {
		if (e.getLevel() instanceof ServerLevel level && e.getChunk() instanceof LevelChunk chunk) {
			Set<BlockPos> set = CONTAINERS.computeIfAbsent(level, k -> new HashSet<>());
			// Only block entities that are already Containers are recorded here.
			for (BlockEntity be : chunk.getBlockEntities().values()) {
				if (be instanceof Container) {
					set.add(be.getBlockPos().immutable());
				}
			}
		}
	}

	@SubscribeEvent
	public static void unload(ChunkEvent.Unload e) {
		if (e.getLevel() instanceof ServerLevel level) {
			Set<BlockPos> set = CONTAINERS.get(level);
			if (set != null) {
				// Block coordinates shifted right by 4 give chunk coordinates, so x = -1 maps to
				// chunk -1, not 0.
				set.removeIf(p -> p.getX() >> 4 == e.getChunk().getPos().x()
						&& p.getZ() >> 4 == e.getChunk().getPos().z());
			}
		}
	}

	@SubscribeEvent
	public static void place(BlockEvent.EntityPlaceEvent e) {
		if (e.getLevel() instanceof ServerLevel level) {
			// Any placed block is added, container or not; refresh later drops positions whose
			// block entity is not a Container.
			CONTAINERS.computeIfAbsent(level, k -> new HashSet<>()).add(e.getPos().immutable());
		}
	}

	public static void refresh(MinecraftServer server) {
		PrisonData data = PrisonData.get(server);
		// Nothing needs tracking while no prison is sealed, so the whole scan is skipped.
		if (data.entries.values().stream().noneMatch(PrisonData.Entry::sealed)) {
			return;
		}
		for (ServerPlayer p : server.getPlayerList().getPlayers()) {
			stack(data, p.level(), p.position(), InventorySpirit.worn(p), 0);
			scan(data, p.level(), p.position(), p.getInventory());
			// Ender chest contents are recorded at the player's own position.
			scan(data, p.level(), p.position(), p.getEnderChestInventory());
		}
		for (ServerLevel level : server.getAllLevels()) {
			for (Entity entity : level.getAllEntities()) {
				if (entity instanceof ItemEntity drop) {
					stack(data, level, entity.position(), drop.getItem(), 0);
				} else if (entity instanceof Container c) {
					scan(data, level, entity.position(), c);
				}
			}
			Set<BlockPos> set = CONTAINERS.get(level);
			if (set == null) {
				continue;
			}
			Iterator<BlockPos> it = set.iterator();
			while (it.hasNext()) {
				BlockPos pos = it.next();
				// Positions in unloaded chunks are dropped; a later chunk load adds its containers
				// again.
				if (!level.hasChunkAt(pos)) {
					it.remove();
				} else if (level.getBlockEntity(pos) instanceof Container c) {
					scan(data, level, Vec3.atCenterOf(pos), c);
				} else {
					it.remove();
				}
			}
		}
	}

	private static void scan(PrisonData data, ServerLevel level, Vec3 pos, Container c) {
		for (int i = 0; i < c.getContainerSize(); i++) {
			stack(data, level, pos, c.getItem(i), 0);
		}
	}

	/**
	 * Recursion stops past depth 4, so a top-level stack and four nested levels are searched.
	 */
	private static void stack(PrisonData data, ServerLevel level, Vec3 pos, ItemStack stack, int depth) {
		if (stack.isEmpty() || depth > 4) {
			return;
		}
		// Only front items update locations, and only for records that are sealed, not broken and
		// not placed.
		if (PrisonItems.realm(stack) && !PrisonItems.back(stack)) {
			PrisonData.Entry e = data.entries.get(PrisonItems.id(stack));
			// A new location is written only when the dimension differs or the item moved more
			// than 0.01 blocks (squared distance above 1.0E-4), so a resting item does not mark
			// the data dirty on every scan.
			if (e != null && e.sealed() && !e.broken() && !e.placed()
					&& (!e.dimension().equals(level.dimension().identifier().toString())
							|| new Vec3(e.x(), e.y(), e.z()).distanceToSqr(pos) > 1.0E-4)) {
				// Stored with placed false and an empty vessel.
				data.put(e.location(level.dimension().identifier().toString(), pos.x, pos.y, pos.z, false, ""));
			}
		}
		ItemContainerContents box = stack.get(DataComponents.CONTAINER);
		if (box != null) {
			for (int i = 0; i < box.getSlots(); i++) {
				stack(data, level, pos, box.getStackInSlot(i), depth + 1);
			}
		}
		BundleContents bundle = stack.get(DataComponents.BUNDLE_CONTENTS);
		if (bundle != null) {
			for (ItemStackTemplate item : bundle.items()) {
				stack(data, level, pos, item.create(), depth + 1);
			}
		}
	}

	/**
	 * Removes every realm item, front or back, bound to id from the same places refresh scans,
	 * including nested containers and bundles.
	 */
	public static void invalidate(MinecraftServer server, String id) {
		for (ServerPlayer p : server.getPlayerList().getPlayers()) {
			// The spirit menu is closed before the worn spirit's contents are changed.
			if (p.containerMenu instanceof InventorySpiritMenu) {
				p.closeContainer();
			}
			erase(InventorySpirit.worn(p), id, 0);
			erase(p.getInventory(), id);
			erase(p.getEnderChestInventory(), id);
			p.containerMenu.broadcastChanges();
		}
		for (ServerLevel level : server.getAllLevels()) {
			for (Entity entity : level.getAllEntities()) {
				if (entity instanceof ItemEntity drop) {
					ItemStack stack = drop.getItem();
					if (erase(stack, id, 0)) {
						drop.setItem(stack);
					}
				} else if (entity instanceof Container c) {
					erase(c, id);
				}
			}
			Set<BlockPos> set = CONTAINERS.get(level);
			if (set != null) {
				for (BlockPos pos : set) {
					// Unlike refresh, stale positions are skipped here rather than removed.
					if (level.hasChunkAt(pos) && level.getBlockEntity(pos) instanceof Container c) {
						erase(c, id);
					}
				}
			}
		}
	}

	private static void erase(Container c, String id) {
		boolean changed = false;
		for (int i = 0; i < c.getContainerSize(); i++) {
			ItemStack stack = c.getItem(i);
			if (erase(stack, id, 0)) {
				// Written back through setItem so the container sees the edit; setChanged then
				// runs once for the whole pass.
				c.setItem(i, stack);
				changed = true;
			}
		}
		if (changed) {
			c.setChanged();
		}
	}

	/**
	 * Returns true when the stack or anything nested in it changed; a matching realm stack is
	 * emptied in place by setting its count to 0 and its own contents are not searched.
	 */
	private static boolean erase(ItemStack stack, String id, int depth) {
		if (stack.isEmpty() || depth > 4) {
			return false;
		}
		if (PrisonItems.realm(stack) && PrisonItems.id(stack).equals(id)) {
			stack.setCount(0);
			return true;
		}
		boolean changed = false;
		ItemContainerContents box = stack.get(DataComponents.CONTAINER);
		if (box != null) {
			// The contents are copies, so edits happen on this list and are stored back as a new
			// component only if something was removed.
			List<ItemStack> items = box.allItemsCopyStream().toList();
			boolean removed = false;
			for (ItemStack item : items) {
				removed |= erase(item, id, depth + 1);
			}
			if (removed) {
				stack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(items));
				changed = true;
			}
		}
		BundleContents bundle = stack.get(DataComponents.BUNDLE_CONTENTS);
		if (bundle != null) {
			List<ItemStack> items = bundle.itemCopyStream().toList();
			boolean removed = false;
			for (ItemStack item : items) {
				removed |= erase(item, id, depth + 1);
			}
			if (removed) {
				BundleContents.Mutable next = new BundleContents.Mutable(bundle).clearItems();
				// Inserting from last to first keeps the original order, since tryInsert puts new
				// stacks at the front; emptied stacks are left out.
				for (int i = items.size() - 1; i >= 0; i--) {
					if (!items.get(i).isEmpty()) {
						next.tryInsert(items.get(i));
					}
				}
				stack.set(DataComponents.BUNDLE_CONTENTS, next.toImmutable());
				changed = true;
			}
		}
		return changed;
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post e) {
		if (e.getServer().overworld().getGameTime() % 20 == 0) {
			refresh(e.getServer());
		}
	}

	@SubscribeEvent
	public static void stop(ServerStoppedEvent e) {
		CONTAINERS.clear();
	}

	private PrisonLocations() {
	}
}
