/*
 * Keeps the server's prison records in saved world data, keyed by id, and hands out cell numbers.
 * Entries are immutable records; their copy methods build changed versions, which callers store
 * back through put so the data is marked for saving. The codec saves the map as a list in
 * insertion order and rebuilds the map from that list on load.
 */
package com.valmetra.prison;

import com.valmetra.ValmeTra;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Server-authoritative prison registry and cell allocator. */
public final class PrisonData extends SavedData {
	/**
	 * One prison record; deadline, placed, sealed, broken and vessel carry its state, and cell is
	 * its slot in the cell grid laid out by PrisonRules.
	 */
	public record Entry(String id, String owner, String target, String name, String dimension,
						double x, double y, double z, long deadline, int cell, boolean placed,
						boolean sealed, boolean broken, String vessel) {
		public static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.STRING.fieldOf("id").forGetter(Entry::id),
				Codec.STRING.fieldOf("owner").forGetter(Entry::owner),
				Codec.STRING.fieldOf("target").forGetter(Entry::target),
				Codec.STRING.fieldOf("name").forGetter(Entry::name),
				Codec.STRING.fieldOf("dimension").forGetter(Entry::dimension),
				Codec.DOUBLE.fieldOf("x").forGetter(Entry::x),
				Codec.DOUBLE.fieldOf("y").forGetter(Entry::y),
				Codec.DOUBLE.fieldOf("z").forGetter(Entry::z),
				Codec.LONG.fieldOf("deadline").forGetter(Entry::deadline),
				Codec.INT.fieldOf("cell").forGetter(Entry::cell),
				Codec.BOOL.fieldOf("placed").forGetter(Entry::placed),
				Codec.BOOL.fieldOf("sealed").forGetter(Entry::sealed),
				Codec.BOOL.fieldOf("broken").forGetter(Entry::broken),
				Codec.STRING.fieldOf("vessel").forGetter(Entry::vessel)).apply(i, Entry::new));

		public Entry target(String uuid, String display) {
			return new Entry(id, owner, uuid, display, dimension, x, y, z, deadline, cell, placed, sealed, broken, vessel);
		}

		/**
		 * inWorld is stored as placed and entity as vessel, alongside the new dimension and
		 * coordinates.
		 */
		public Entry location(String dim, double px, double py, double pz, boolean inWorld, String entity) {
			return new Entry(id, owner, target, name, dim, px, py, pz, deadline, cell, inWorld, sealed, broken, entity);
		}

		/**
		 * Sealing sets sealed, clears broken and stores the new deadline.
		 */
		public Entry seal(long until) {
			return new Entry(id, owner, target, name, dimension, x, y, z, until, cell, placed, true, false, vessel);
		}

		/**
		 * Clears placed, sealed and vessel and sets broken, keeping the deadline and position.
		 */
		public Entry release() {
			return new Entry(id, owner, target, name, dimension, x, y, z, deadline, cell, false, false, true, "");
		}
	}

	/**
	 * If a loaded list holds two entries with the same id, the later one replaces the earlier.
	 */
	public static final Codec<PrisonData> CODEC = Entry.CODEC.listOf()
			.xmap(PrisonData::new, d -> List.copyOf(d.entries.values()));
	public static final SavedDataType<PrisonData> TYPE = new SavedDataType<>(
			ValmeTra.id("prison_realms"), PrisonData::new, CODEC);

	/**
	 * Writes made directly to this map are not marked dirty; put does that.
	 */
	public final Map<String, Entry> entries = new LinkedHashMap<>();

	public PrisonData() {
	}

	private PrisonData(List<Entry> records) {
		for (Entry e : records) {
			entries.put(e.id(), e);
		}
	}

	public void put(Entry e) {
		entries.put(e.id(), e);
		setDirty();
	}

	/**
	 * One past the highest cell in use, so cells 0 and 3 give 4; with no entries the max is empty
	 * and -1 + 1 gives 0. Gaps are not reused.
	 */
	public int nextCell() {
		return entries.values().stream().mapToInt(Entry::cell).max().orElse(-1) + 1;
	}

	public static PrisonData get(MinecraftServer server) {
		return server.getDataStorage().computeIfAbsent(TYPE);
	}
}
