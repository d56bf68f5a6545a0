// Stand-in for Minecraft's Block: plain, not the game.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1, UPDATE_CLIENTS = 2, UPDATE_INVISIBLE = 4, UPDATE_IMMEDIATE = 8,
            UPDATE_KNOWN_SHAPE = 16, UPDATE_SUPPRESS_DROPS = 32, UPDATE_MOVE_BY_PISTON = 64, UPDATE_SKIP_SHAPE_UPDATE_ON_WIRE = 128,
            UPDATE_NONE = UPDATE_INVISIBLE, UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS, UPDATE_ALL_IMMEDIATE = UPDATE_ALL | UPDATE_IMMEDIATE;
    private static final List<BlockState> BY_ID = new ArrayList<>();

    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private final List<Property<?>> stateProperties = new ArrayList<>();
    private final Map<Property<?>, Comparable<?>> defaults = new LinkedHashMap<>();
    private BlockState defaultState;
    private Set<String> tags = Set.of();

    public Block(BlockBehaviour.Properties properties) { super(properties); }

    /** Declares a state property with its default value; call in a subclass constructor. */
    protected <T extends Comparable<T>> void addProperty(Property<T> p, T dflt) { stateProperties.add(p); defaults.put(p, dflt); defaultState = null; }
    public Block withTags(String... names) { tags = Set.of(names); return this; }
    /**
     * Compares only the tag's path with the names given to withTags, ignoring the namespace; the
     * game resolves block tags through registry holders loaded from data.
     */
    public boolean isIn(TagKey<Block> tag) { return tags.contains(tag.location().getPath()); }

    /**
     * Creates each state the first time its value map is asked for, so ids follow the order of
     * first requests; the game builds every state of a block up front when it constructs the
     * block.
     */
    public synchronized BlockState stateFor(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Map.copyOf(values), v -> {
            synchronized (BY_ID) { BlockState s = new BlockState(this, v, BY_ID.size()); BY_ID.add(s); return s; }
        });
    }
    public final BlockState defaultBlockState() { if (defaultState == null) defaultState = stateFor(defaults); return defaultState; }

    public static int getId(BlockState state) { return state == null ? 0 : state.id(); }
    public static BlockState stateById(int id) {
        synchronized (BY_ID) { return id >= 0 && id < BY_ID.size() ? BY_ID.get(id) : Blocks.AIR.defaultBlockState(); }
    }

    public String id() { return properties.id(); }
    public String getDescriptionId() { return "block.minecraft." + properties.id(); }
    public float destroyTime() { return properties.destroyTime(); }
    public float getExplosionResistance() { return properties.explosionResistance(); }
    public SoundType soundType() { return properties.soundType(); }
    public boolean hasCollision() { return properties.hasCollision(); }
    public boolean isAir() { return properties.isAir(); }
    public boolean isLiquid() { return properties.isLiquid(); }
    public int lightEmission() { return properties.light(); }

    /**
     * Every block except air is a full cube here unless a subclass overrides this; the game gives
     * each block its own shape.
     */
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return isAir() ? Shapes.empty() : Shapes.block();
    }
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return hasCollision() ? getShape(state, level, pos, ctx) : Shapes.empty();
    }
    public FluidState getFluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }
    public MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) { return null; }

    @Override public Item asItem() { return Items.byBlock(this); }
    @Override public String toString() { return "Block{minecraft:" + properties.id() + "}"; }
}
