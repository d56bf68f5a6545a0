// Stand-in for Minecraft's Items: plain, not the game. A few vanilla items, registered under minecraft ids.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    private Items() {}
    private static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    public static final Item AIR = block(Blocks.AIR, "air");
    public static final Item STONE = block(Blocks.STONE, "stone");
    public static final Item DIRT = block(Blocks.DIRT, "dirt");
    public static final Item GRASS_BLOCK = block(Blocks.GRASS_BLOCK, "grass_block");
    public static final Item GLASS = block(Blocks.GLASS, "glass");
    public static final Item BEDROCK = block(Blocks.BEDROCK, "bedrock");
    public static final Item CHEST = block(Blocks.CHEST, "chest");
    /**
     * The game's shield also has durability and further components; this stub gives it only a
     * stack size of one.
     */
    public static final Item SHIELD = register("shield", ShieldItem::new, new Item.Properties().stacksTo(1));
    public static final Item STICK = register("stick", Item::new, new Item.Properties());
    public static final Item APPLE = register("apple", Item::new, new Item.Properties().food(new FoodProperties.Builder().nutrition(4).saturationModifier(0.3F).build()));
    public static final Item BREAD = register("bread", Item::new, new Item.Properties().food(new FoodProperties.Builder().nutrition(5).saturationModifier(0.6F).build()));
    public static final Item IRON_SWORD = register("iron_sword", Item::new, new Item.Properties().sword(ToolMaterial.IRON, 3.0F, -2.4F));
    public static final Item DIAMOND_SWORD = register("diamond_sword", Item::new, new Item.Properties().sword(ToolMaterial.DIAMOND, 3.0F, -2.4F));

    private static Item block(Block block, String name) {
        Item item = register(name, block.isAir() ? Item::new : p -> new BlockItem(block, p), new Item.Properties());
        BY_BLOCK.put(block, item);
        return item;
    }
    private static Item register(String name, Function<Item.Properties, Item> factory, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties.setId(key)));
    }
    static void bootstrap() {}
    public static Item byBlock(Block block) { return BY_BLOCK.getOrDefault(block, AIR); }
}
