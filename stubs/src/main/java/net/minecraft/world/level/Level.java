// Stand-in for Minecraft's Level: plain, not the game. One flat level: a block map over a floor
// (solid below floorY, air above), the entities in it, game time that advances on ticks.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));
    public static final int DEFAULT_FLOOR_Y = 64;

    /** Host hooks (the launcher sets them to post NeoForge's events); the defaults do nothing. */
    public interface Events {
        /** Returns false to refuse the entity (a cancelled join). */
        default boolean entityJoin(Level level, Entity entity) { return true; }
        default void entityLeave(Level level, Entity entity) {}
        /** A block changed (the game sends the block-update packet). */
        default void blockChanged(Level level, BlockPos pos, BlockState oldState, BlockState newState) {}
    }
    public static Events EVENTS = new Events() {};

    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final RegistryAccess registryAccess;
    private final int minY = -64, height = 384;
    private int floorY = DEFAULT_FLOOR_Y;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, Integer> sectionNonAir = new HashMap<>();
    private final Map<Long, Integer> columnTop = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final GameRules gameRules = new GameRules();
    private DamageSources damageSources;
    private Holder<Biome> biome = Holder.direct(new Biome(0.8f, new MobSpawnSettings.Builder().build()));
    private long gameTime, dayTime;
    private Difficulty difficulty = Difficulty.NORMAL;
    private boolean raining;

    protected Level(ResourceKey<Level> dimension, boolean clientSide, RegistryAccess registryAccess) {
        this.dimension = dimension; this.clientSide = clientSide; this.registryAccess = registryAccess;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    @Override public boolean isClientSide() { return clientSide; }
    public RegistryAccess registryAccess() { return registryAccess; }
    @Override public RandomSource getRandom() { return random; }
    @Override public MinecraftServer getServer() { return null; }
    public DamageSources damageSources() { if (damageSources == null) damageSources = new DamageSources(registryAccess()); return damageSources; }
    public GameRules getGameRules() { return gameRules; }
    @Override public WorldBorder getWorldBorder() { return worldBorder; }
    /**
     * Inhabited time is fixed at 0 and moon brightness at 1 here; Minecraft reads them from the
     * loaded chunk and the moon phase.
     */
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) { return new DifficultyInstance(difficulty, dayTime, 0L, 1.0F); }
    public Holder<Biome> getBiome(BlockPos pos) { return biome; }
    /** The one biome of the whole level (its dimension's). */
    public void setBiome(Holder<Biome> biome) { this.biome = biome; }
    public Difficulty getDifficulty() { return difficulty; }

    // ---- time ----
    @Override public long getGameTime() { return gameTime; }
    public long getDefaultClockTime() { return dayTime; }
    public void setDayTime(long time) { dayTime = time; }
    public boolean isBrightOutside() { long d = Math.floorMod(dayTime, 24000L); return d < 12300L || d > 23850L; }
    /** One tick: time advances (the day time while advance_time is on), then every entity still in the level ticks; removed ones are dropped. */
    public void tick() { tick(Entity::tick); }
    public void tick(Consumer<Entity> ticker) {
        advanceTime();
        tickEntities(ticker);
    }
    protected void advanceTime() {
        gameTime++;
        if (gameRules.get(GameRules.ADVANCE_TIME)) dayTime++;
    }
    public void tickEntities(Consumer<Entity> ticker) {
        for (Entity e : new ArrayList<>(entities.values())) {
            if (!e.isRemoved() && !e.isPassenger()) ticker.accept(e);
        }
        pruneRemoved();
    }
    protected void pruneRemoved() {
        for (Entity e : new ArrayList<>(entities.values())) if (e.isRemoved()) removeEntity(e);
    }

    // ---- height ----
    @Override public int getMinY() { return minY; }
    @Override public int getHeight() { return height; }
    public int getFloorY() { return floorY; }

    // ---- blocks ----
    /** The floor: bedrock at the bottom, stone, dirt, and grass on top; air at and above floorY. */
    protected BlockState natural(int y) {
        if (y >= floorY || y < minY) return Blocks.AIR.defaultBlockState();
        if (y == minY) return Blocks.BEDROCK.defaultBlockState();
        if (y == floorY - 1) return Blocks.GRASS_BLOCK.defaultBlockState();
        if (y >= floorY - 4) return Blocks.DIRT.defaultBlockState();
        return Blocks.STONE.defaultBlockState();
    }
    @Override public BlockState getBlockState(BlockPos pos) {
        // Gives plain air outside the build range, where Minecraft gives void air.
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        BlockState s = blocks.get(pos.asLong());
        return s != null ? s : natural(pos.getY());
    }
    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos.immutable()); }
    public void removeBlockEntity(BlockPos pos) { BlockEntity be = blockEntities.remove(pos.immutable()); if (be != null) be.setRemoved(); }
    public Map<BlockPos, BlockEntity> blockEntities() { return blockEntities; }

    /**
     * recursionLeft is ignored in this stub.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) { return setBlock(pos, state, flags); }
    /**
     * The flags are ignored here, so no neighbour updates, shape updates or block callbacks run,
     * where Minecraft does these according to the flags.
     */
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        long key = pos.asLong();
        BlockState prev = blocks.get(key);
        if (prev != null && !prev.isAir()) sectionNonAir.merge(sectionKey(pos), -1, Integer::sum);
        if (state == natural(pos.getY())) blocks.remove(key); else blocks.put(key, state);
        if (blocks.containsKey(key) && !state.isAir()) sectionNonAir.merge(sectionKey(pos), 1, Integer::sum);
        columnTop.merge(columnKey(pos.getX(), pos.getZ()), pos.getY(), Math::max);
        if (old.getBlock() != state.getBlock()) removeBlockEntity(pos);
        EVENTS.blockChanged(this, pos.immutable(), old, state);
        return true;
    }
    @Override public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), 3 | (isMoving ? 64 : 0));
    }
    /**
     * dropBlock is ignored: nothing drops and no break particles or sound play, unlike Minecraft.
     */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) { return !getBlockState(pos).isAir() && removeBlock(pos, false); }
    /**
     * The breaker is ignored here.
     */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker) { return destroyBlock(pos, dropBlock); }
    private static long sectionKey(BlockPos pos) { return BlockPos.asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4); }
    private static long columnKey(int x, int z) { return ((long) x << 32) ^ (z & 0xFFFFFFFFL); }
    /** Whether the 16-cube at section coordinates holds nothing but air. */
    public boolean sectionIsAir(int sx, int sy, int sz) {
        if ((sy << 4) < floorY) return false;
        return sectionNonAir.getOrDefault(BlockPos.asLong(sx, sy, sz), 0) <= 0;
    }
    @Override public int getHeight(Heightmap.Types type, int x, int z) {
        int top = Math.max(floorY - 1, columnTop.getOrDefault(columnKey(x, z), minY));
        top = Math.min(top, getMaxY());
        for (int y = top; y >= minY; y--) if (type.isOpaque().test(getBlockState(new BlockPos(x, y, z)))) return y + 1;
        return minY;
    }
    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    /**
     * Builds a new LevelChunk on every call instead of returning a loaded one as Minecraft does.
     */
    public LevelChunk getChunk(int chunkX, int chunkZ) { return new LevelChunk(this, chunkX, chunkZ); }
    public boolean mayInteract(Entity entity, BlockPos pos) { return worldBorder.isWithinBounds(pos); }
    /**
     * Does nothing here; Minecraft's server level sends the breaking progress to players.
     */
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {}

    /** Walks the grid cells the segment crosses, in order, and returns the first block or fluid hit. */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        if (from.equals(to)) return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to));
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int ex = (int) Math.floor(to.x), ey = (int) Math.floor(to.y), ez = (int) Math.floor(to.z);
        int sx = dx > 0 ? 1 : dx < 0 ? -1 : 0, sy = dy > 0 ? 1 : dy < 0 ? -1 : 0, sz = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / dx, tdy = sy == 0 ? Double.MAX_VALUE : sy / dy, tdz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? 1 - (from.x - Math.floor(from.x)) : from.x - Math.floor(from.x));
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? 1 - (from.y - Math.floor(from.y)) : from.y - Math.floor(from.y));
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? 1 - (from.z - Math.floor(from.z)) : from.z - Math.floor(from.z));
        int guard = 0;
        while (guard++ < 100_000) {
            BlockHitResult hit = clipCell(ctx, new BlockPos(x, y, z), from, to);
            if (hit != null) return hit;
            if (x == ex && y == ey && z == ez) break;
            if (tx <= ty && tx <= tz) { if (tx > 1) break; x += sx; tx += tdx; }
            else if (ty <= tz) { if (ty > 1) break; y += sy; ty += tdy; }
            else { if (tz > 1) break; z += sz; tz += tdz; }
        }
        Vec3 back = from.subtract(to);
        return BlockHitResult.miss(to, Direction.getApproximateNearest(back.x, back.y, back.z), BlockPos.containing(to));
    }
    private BlockHitResult clipCell(ClipContext ctx, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = getBlockState(pos);
        BlockHitResult best = null;
        if (!state.isAir()) {
            VoxelShape shape = ctx.getBlockShape(state, this, pos);
            best = shape.clip(from, to, pos);
        }
        FluidState fluid = state.getFluidState();
        if (!fluid.isEmpty()) {
            BlockHitResult f = ctx.getFluidShape(fluid, this, pos).clip(from, to, pos);
            if (f != null && (best == null || from.distanceToSqr(f.getLocation()) < from.distanceToSqr(best.getLocation()))) best = f;
        }
        return best;
    }

    // ---- entities ----
    public boolean addFreshEntity(Entity entity) {
        if (entity == null || entity.isRemoved() || entities.containsKey(entity.getId())) return false;
        if (!EVENTS.entityJoin(this, entity)) return false;
        entities.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        return true;
    }
    /** Takes the entity out of this level (used for removal and dimension changes). */
    public void removeEntity(Entity entity) {
        if (entities.values().remove(entity)) {
            entitiesByUuid.remove(entity.getUUID());
            EVENTS.entityLeave(this, entity);
        }
    }
    public Entity getEntity(int id) {
        Entity e = entities.get(id);
        if (e != null && e.getId() != id) e = null;
        if (e == null) for (Entity o : entities.values()) if (o.getId() == id) { e = o; break; }
        return e == null || e.isRemoved() ? null : e;
    }
    public Entity getEntity(UUID uuid) { Entity e = entitiesByUuid.get(uuid); return e == null || e.isRemoved() ? null : e; }
    public Iterable<Entity> getAllEntities() { List<Entity> out = new ArrayList<>(); for (Entity e : entities.values()) if (!e.isRemoved()) out.add(e); return out; }
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof Player p && !p.isRemoved()) out.add(p);
        return out;
    }
    public Player getPlayerByUUID(UUID uuid) { return getEntity(uuid) instanceof Player p ? p : null; }
    /**
     * Spectators count here; Minecraft's version of this overload skips them.
     */
    public Player getNearestPlayer(Entity entity, double distance) { return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), distance, null); }
    public Player getNearestPlayer(double x, double y, double z, double distance, Predicate<Entity> filter) {
        Player best = null; double bestD = Double.MAX_VALUE;
        for (Player p : players()) {
            if (filter != null && !filter.test(p)) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((distance < 0 || d < distance * distance) && d < bestD) { best = p; bestD = d; }
        }
        return best;
    }
    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e == except || e.isRemoved() || !e.getBoundingBox().intersects(box)) continue;
            if (except != null && e.isPassengerOfSameVehicle(except)) continue;
            if (filter.test(e)) out.add(e);
        }
        return out;
    }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e.isRemoved() || !type.isInstance(e) || !e.getBoundingBox().intersects(box)) continue;
            T t = type.cast(e);
            if (filter.test(t)) out.add(t);
        }
        return out;
    }
    /**
     * Runs the entity's handler at once on this side; Minecraft's server level sends the event to
     * clients, which handle it there.
     */
    public void broadcastEntityEvent(Entity entity, byte event) { entity.handleEntityEvent(event); }

    // ---- effects: drawing and sound do nothing ----
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    public void addParticle(ParticleOptions particle, boolean force, boolean always, double x, double y, double z, double dx, double dy, double dz) {}
    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {}
    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Entity except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Entity except, Entity at, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source) {}
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}
    public void playLocalSound(Entity at, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, TRIGGER }
}
