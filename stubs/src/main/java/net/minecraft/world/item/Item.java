// Stand-in for Minecraft's Item: plain, not the game.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.component.Weapon;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public class Item implements ItemLike {
    public static final Identifier BASE_ATTACK_DAMAGE_ID = Identifier.withDefaultNamespace("base_attack_damage");
    public static final Identifier BASE_ATTACK_SPEED_ID = Identifier.withDefaultNamespace("base_attack_speed");
    public static final int DEFAULT_MAX_STACK_SIZE = 64;
    static { Items.bootstrap(); } // the vanilla items join the item registry with the first item class use

    private final Map<DataComponentType<?>, Object> components;
    private final ResourceKey<Item> id;
    private final Rarity rarity;
    private final boolean fireResistant;
    private final ItemAttributeModifiers attributeModifiers;
    private final EntityType<?> spawnEggType;
    private final TagKey<Item> repairable;

    public Item(Properties properties) {
        this.components = new LinkedHashMap<>(properties.components);
        this.id = properties.id;
        this.rarity = properties.rarity;
        this.fireResistant = properties.fireResistant;
        this.attributeModifiers = properties.attributes;
        this.spawnEggType = properties.spawnEgg;
        this.repairable = properties.repairable;
    }

    public Map<DataComponentType<?>, Object> components() { return components; }
    @Override public Item asItem() { return this; }
    public Rarity rarity() { return rarity; }
    public ItemAttributeModifiers attributeModifiers() { return attributeModifiers; }
    public EntityType<?> spawnEggType() { return spawnEggType; }
    public TagKey<Item> repairable() { return repairable; }
    public Holder<Item> builtInRegistryHolder() { return BuiltInRegistries.ITEM.wrapAsHolder(this); }

    public Identifier key() {
        if (id != null) return id.identifier();
        Identifier k = BuiltInRegistries.ITEM.getKey(this);
        return k != null ? k : Identifier.withDefaultNamespace("air");
    }
    public String getDescriptionId() { Identifier k = key(); return "item." + k.getNamespace() + "." + k.getPath().replace('/', '.'); }
    public Component getName() { return Component.translatable(getDescriptionId()); }
    public Component getName(ItemStack stack) { return getName(); }

    /** Food is eaten, equippable items swap into their slot; anything else passes. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Eating starts off the food component alone in this stub; Minecraft's Item.use goes by
        // the consumable component, which Properties.food also sets.
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food != null) {
            if (player.canEat(food.canAlwaysEat())) { player.startUsingItem(hand); return InteractionResult.CONSUME; }
            return InteractionResult.FAIL;
        }
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        // Minecraft swaps only when the equippable is marked swappable; this stub swaps for any
        // equippable.
        if (equippable != null) return equippable.swapWithEquipmentSlot(stack, player);
        return InteractionResult.PASS;
    }
    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food != null) {
            if (entity instanceof Player player) player.getFoodData().eat(food);
            stack.consume(1, entity);
        }
        return stack;
    }
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {}
    public ItemUseAnimation getUseAnimation(ItemStack stack) { return stack.has(DataComponents.FOOD) ? ItemUseAnimation.EAT : ItemUseAnimation.NONE; }
    /**
     * Every food takes 32 ticks here, where Minecraft reads each item's own consume time from its
     * consumable component.
     */
    public int getUseDuration(ItemStack stack, LivingEntity user) { return stack.has(DataComponents.FOOD) ? 32 : 0; }
    public float getAttackDamageBonus(Entity target, float damage, net.minecraft.world.damagesource.DamageSource source) { return 0.0F; }
    public void hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {}
    /** Weapons lose durability per hit. */
    public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        Weapon weapon = stack.get(DataComponents.WEAPON);
        if (weapon != null) stack.hurtAndBreak(weapon.itemDamagePerAttack(), attacker, EquipmentSlot.MAINHAND);
    }
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity owner, EquipmentSlot slot) {}
    public void onCraftedBy(ItemStack stack, Player player) {}
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> text, TooltipFlag flag) {}
    public boolean canFitInsideContainerItems(ItemStack stack) { return true; }

    @Override public String toString() { return key().toString(); }

    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};
        default Level level() { return null; }
        static TooltipContext of(Level level) { return level == null ? EMPTY : new TooltipContext() { @Override public Level level() { return level; } }; }
    }

    public static class Properties {
        final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        ResourceKey<Item> id;
        /**
         * Rarity, fire resistance, attribute modifiers and the repair tag stay plain fields in
         * this stub; Minecraft's Properties stores each as an item data component, so stacks here
         * never carry them as components.
         */
        Rarity rarity = Rarity.COMMON;
        boolean fireResistant;
        ItemAttributeModifiers attributes = ItemAttributeModifiers.EMPTY;
        EntityType<?> spawnEgg;
        TagKey<Item> repairable;

        public Properties() { components.put(DataComponents.MAX_STACK_SIZE, DEFAULT_MAX_STACK_SIZE); }
        public <T> Properties component(DataComponentType<T> type, T value) { if (value == null) components.remove(type); else components.put(type, value); return this; }
        public Properties setId(ResourceKey<Item> id) { this.id = id; return this; }
        public Properties stacksTo(int max) { return component(DataComponents.MAX_STACK_SIZE, max); }
        public Properties durability(int max) { component(DataComponents.MAX_DAMAGE, max); component(DataComponents.MAX_STACK_SIZE, 1); return component(DataComponents.DAMAGE, 0); }
        public Properties rarity(Rarity r) { rarity = r; return this; }
        public Properties fireResistant() { fireResistant = true; return this; }
        public Properties food(FoodProperties food) { return component(DataComponents.FOOD, food); }
        public Properties attributes(ItemAttributeModifiers modifiers) { attributes = modifiers; return this; }
        public Properties repairable(TagKey<Item> tag) { repairable = tag; return this; }
        public Properties spawnEgg(EntityType<?> type) { spawnEgg = type; return this; }
        public Properties equippable(EquipmentSlot slot) { return component(DataComponents.EQUIPPABLE, Equippable.builder(slot).build()); }
        /** A sword of the material: its durability, a weapon component, and attack damage/speed over the hand base. */
        public Properties sword(ToolMaterial material, float attackDamage, float attackSpeed) {
            // Minecraft's sword setup also adds a tool component, the material's repair tag and
            // enchantability, which this stub leaves out.
            durability(material.durability());
            component(DataComponents.WEAPON, new Weapon(1));
            return attributes(ItemAttributeModifiers.builder()
                    .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(BASE_ATTACK_DAMAGE_ID, attackDamage + material.attackDamageBonus(), AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                    .add(Attributes.ATTACK_SPEED, new AttributeModifier(BASE_ATTACK_SPEED_ID, attackSpeed, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                    .build());
        }
    }
}
