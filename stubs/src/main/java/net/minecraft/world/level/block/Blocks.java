// Stand-in for Minecraft's Blocks: plain, not the game.
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    private Blocks() {}
    private static Properties p(String id) { return Properties.of().setId(id); }
    private static Properties stone(String id) { return p(id).strength(1.5f, 6f); }
    private static Properties soil(String id) { return p(id).strength(0.5f).sound(SoundType.GRAVEL); }

    public static final Block AIR = new Block(p("air").air());
    public static final Block STONE = new Block(stone("stone")).withTags("mineable/pickaxe", "base_stone_overworld");
    public static final Block BEDROCK = new Block(p("bedrock").strength(-1f, 3_600_000f)).withTags("dragon_immune", "wither_immune");
    public static final Block DIRT = new Block(soil("dirt")).withTags("dirt", "mineable/shovel");
    public static final Block COARSE_DIRT = new Block(soil("coarse_dirt")).withTags("dirt", "mineable/shovel");
    public static final Block ROOTED_DIRT = new Block(soil("rooted_dirt")).withTags("dirt", "mineable/shovel");
    public static final Block PODZOL = new Block(soil("podzol")).withTags("dirt", "mineable/shovel");
    public static final Block MYCELIUM = new Block(soil("mycelium").strength(0.6f)).withTags("dirt", "mineable/shovel");
    public static final Block GRASS_BLOCK = new Block(soil("grass_block").strength(0.6f).sound(SoundType.GRASS)).withTags("dirt", "mineable/shovel");
    public static final Block MUD = new Block(soil("mud").sound(SoundType.MUD)).withTags("dirt", "mineable/shovel");
    public static final Block CALCITE = new Block(p("calcite").strength(0.75f));
    public static final Block POLISHED_DEEPSLATE = new Block(p("polished_deepslate").strength(3.5f, 6f));
    public static final Block BONE_BLOCK = new Block(p("bone_block").strength(2f).sound(SoundType.BONE_BLOCK));
    public static final Block GLASS = new Block(p("glass").strength(0.3f).sound(SoundType.GLASS));
    public static final Block SEA_LANTERN = new Block(p("sea_lantern").strength(0.3f).sound(SoundType.GLASS).lightLevel(15));
    public static final Block SKELETON_SKULL = new SkullBlock(p("skeleton_skull").strength(1f));
    public static final Block FIRE = new BaseFireBlock(p("fire").lightLevel(15).sound(SoundType.WOOD)).withTags("fire");
    public static final Block LIGHT = new LightBlock(p("light").strength(-1f, 3_600_000.8f));
    public static final Block WATER = new LiquidBlock(Fluids.WATER, p("water").strength(100f).sound(SoundType.EMPTY));
    public static final Block LAVA = new LiquidBlock(Fluids.LAVA, p("lava").strength(100f).lightLevel(15).sound(SoundType.EMPTY));
    public static final Block CHEST = new Block(p("chest").strength(2.5f).sound(SoundType.WOOD));
    public static final ColorSet CONCRETE = new ColorSet("concrete");

    /** The sixteen dyed variants of one block. */
    public static final class ColorSet {
        private final Map<DyeColor, Block> blocks = new EnumMap<>(DyeColor.class);
        ColorSet(String base) { for (DyeColor c : DyeColor.values()) blocks.put(c, new Block(p(c.getSerializedName() + "_" + base).strength(1.8f))); }
        public Block pick(DyeColor color) { return blocks.get(color); }
    }
}
