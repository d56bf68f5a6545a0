// Stand-in for Minecraft's BlockState: plain, not the game.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;
    private final int id;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values, int id) { this.block = block; this.values = Map.copyOf(values); this.id = id; }

    public Block getBlock() { return block; }
    public int id() { return id; }
    public boolean is(Block b) { return block == b; }
    public boolean is(TagKey<Block> tag) { return block.isIn(tag); }
    public boolean isAir() { return block.isAir(); }
    public boolean liquid() { return block.isLiquid(); }
    public boolean hasProperty(Property<?> p) { return values.containsKey(p); }
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + block);
        return (T) v;
    }
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V value) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + block);
        Map<Property<?>, Comparable<?>> next = new HashMap<>(values); next.put(p, value);
        return block.stateFor(next);
    }
    public <T extends Comparable<T>> BlockState trySetValue(Property<T> p, T value) { return hasProperty(p) ? setValue(p, value) : this; }

    public FluidState getFluidState() {
        if (hasProperty(BlockStateProperties.WATERLOGGED) && getValue(BlockStateProperties.WATERLOGGED)) return Fluids.WATER.defaultFluidState();
        return block.getFluidState(this);
    }
    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return block.getShape(this, level, pos, CollisionContext.empty()); }
    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return block.getShape(this, level, pos, ctx); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return block.getCollisionShape(this, level, pos, CollisionContext.empty()); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return block.getCollisionShape(this, level, pos, ctx); }
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return block.destroyTime(); }
    public boolean canSurvive(LevelReader level, BlockPos pos) { return block.canSurvive(this, level, pos); }
    public MenuProvider getMenuProvider(Level level, BlockPos pos) { return block.getMenuProvider(this, level, pos); }
    public SoundType getSoundType() { return block.soundType(); }
    public SoundType getSoundType(LevelReader level, BlockPos pos, net.minecraft.world.entity.Entity entity) { return block.soundType(); }
    public boolean hasBlockEntity() { return block instanceof net.minecraft.world.level.block.EntityBlock; }
    /** Whether the collision shape covers the whole cell. */
    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        VoxelShape s = getCollisionShape(level, pos);
        if (s.isEmpty()) return false;
        net.minecraft.world.phys.AABB b = s.bounds();
        return s.toAabbs().size() == 1 && b.minX <= 0 && b.minY <= 0 && b.minZ <= 0 && b.maxX >= 1 && b.maxY >= 1 && b.maxZ >= 1;
    }
    /** Whether the given face is fully covered by the collision shape. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, net.minecraft.core.Direction face) {
        // In this stub each box must cover the face by itself, while the game also counts a face
        // that several boxes cover together.
        for (net.minecraft.world.phys.AABB b : getCollisionShape(level, pos).toAabbs()) {
            boolean spansXZ = b.minX <= 0 && b.maxX >= 1 && b.minZ <= 0 && b.maxZ >= 1, spansXY = b.minX <= 0 && b.maxX >= 1 && b.minY <= 0 && b.maxY >= 1,
                    spansYZ = b.minY <= 0 && b.maxY >= 1 && b.minZ <= 0 && b.maxZ >= 1;
            boolean ok = switch (face) {
                case UP -> spansXZ && b.maxY >= 1; case DOWN -> spansXZ && b.minY <= 0;
                case NORTH -> spansXY && b.minZ <= 0; case SOUTH -> spansXY && b.maxZ >= 1;
                case WEST -> spansYZ && b.minX <= 0; case EAST -> spansYZ && b.maxX >= 1;
            };
            if (ok) return true;
        }
        return false;
    }
    public boolean blocksMotion() { return block.hasCollision() && !isAir(); }
    /**
     * Reads LEVEL as the light value when the state has it, so water at level 3 emits 3 here; in
     * the game, light comes from each block's own settings and water emits none.
     */
    public int getLightEmission() { return hasProperty(BlockStateProperties.LEVEL) ? getValue(BlockStateProperties.LEVEL) : block.lightEmission(); }

    @Override public String toString() { return block + (values.isEmpty() ? "" : values.toString()); }
}
