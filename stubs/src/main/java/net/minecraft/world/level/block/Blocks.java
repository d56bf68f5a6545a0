// Stand-in for Minecraft's Blocks: plain, not the game.
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    private Blocks() {}
    private static Properties p(String id) { return Properties.of().setId(id); }
    private static Properties stone(String id) { return p(id).strength(1.5f, 6f); }
    private static Properties soil(String id) { return p(id).strength(0.5f).sound(SoundType.GRAVEL); }
    /** The game's registration: each block under its id in the block registry. */
    private static <B extends Block> B register(B block) { return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(block.id()), block); }

    public static final Block AIR = register(new Block(p("air").air()));
    /**
     * Each block's tags are fixed to the names listed here, and blocks without withTags have none,
     * while the game reads tag membership from data.
     */
    public static final Block STONE = register(new Block(stone("stone")).withTags("mineable/pickaxe", "base_stone_overworld"));
    public static final Block BEDROCK = register(new Block(p("bedrock").strength(-1f, 3_600_000f)).withTags("dragon_immune", "wither_immune"));
    public static final Block DIRT = register(new Block(soil("dirt")).withTags("dirt", "mineable/shovel"));
    public static final Block COARSE_DIRT = register(new Block(soil("coarse_dirt")).withTags("dirt", "mineable/shovel"));
    public static final Block ROOTED_DIRT = register(new Block(soil("rooted_dirt")).withTags("dirt", "mineable/shovel"));
    public static final Block PODZOL = register(new Block(soil("podzol")).withTags("dirt", "mineable/shovel"));
    public static final Block MYCELIUM = register(new Block(soil("mycelium").strength(0.6f)).withTags("dirt", "mineable/shovel"));
    public static final Block GRASS_BLOCK = register(new Block(soil("grass_block").strength(0.6f).sound(SoundType.GRASS)).withTags("dirt", "mineable/shovel"));
    public static final Block MUD = register(new Block(soil("mud").sound(SoundType.MUD)).withTags("dirt", "mineable/shovel"));
    /**
     * Calcite and polished deepslate keep the default stone sound, whereas the game gives each of
     * them its own sound type.
     */
    public static final Block CALCITE = register(new Block(p("calcite").strength(0.75f)));
    public static final Block POLISHED_DEEPSLATE = register(new Block(p("polished_deepslate").strength(3.5f, 6f)));
    public static final Block BONE_BLOCK = register(new Block(p("bone_block").strength(2f).sound(SoundType.BONE_BLOCK)));
    public static final Block GLASS = register(new Block(p("glass").strength(0.3f).sound(SoundType.GLASS)));
    public static final Block SEA_LANTERN = register(new Block(p("sea_lantern").strength(0.3f).sound(SoundType.GLASS).lightLevel(15)));
    public static final Block SKELETON_SKULL = register(new SkullBlock(p("skeleton_skull").strength(1f)));
    public static final Block FIRE = register(new BaseFireBlock(p("fire").lightLevel(15).sound(SoundType.WOOD)).withTags("fire"));
    public static final Block LIGHT = register(new LightBlock(p("light").strength(-1f, 3_600_000.8f)));
    public static final Block WATER = register(new LiquidBlock(Fluids.WATER, p("water").strength(100f).sound(SoundType.EMPTY)));
    public static final Block LAVA = register(new LiquidBlock(Fluids.LAVA, p("lava").strength(100f).lightLevel(15).sound(SoundType.EMPTY)));
    /**
     * A plain Block with no chest behaviour, menu or block entity, unlike the game's chest, which
     * is a chest block with a block entity.
     */
    public static final Block CHEST = register(new Block(p("chest").strength(2.5f).sound(SoundType.WOOD)));
    public static final ColorSet CONCRETE = new ColorSet("concrete");

    /** The sixteen dyed variants of one block. */
    public static final class ColorSet {
        private final Map<DyeColor, Block> blocks = new EnumMap<>(DyeColor.class);
        ColorSet(String base) { for (DyeColor c : DyeColor.values()) blocks.put(c, register(new Block(p(c.getSerializedName() + "_" + base).strength(1.8f)))); }
        public Block pick(DyeColor color) { return blocks.get(color); }
    }
}
