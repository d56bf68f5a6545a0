// Stand-in for Minecraft's ItemStack: plain, not the game. An item, a count and its data components.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);
    /** Item id, count and custom data; an empty stack is an empty map. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = Codec.of(ItemStack::encode, ItemStack::decode);
    /**
     * Minecraft's non-optional CODEC rejects empty stacks; here it is the same codec as
     * OPTIONAL_CODEC, so an empty stack encodes as an empty map.
     */
    public static final Codec<ItemStack> CODEC = OPTIONAL_CODEC;

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    private ItemStack(Void empty) { item = null; count = 0; components = new LinkedHashMap<>(); }
    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(Holder<Item> item) { this(item.value(), 1); }
    public ItemStack(Holder<Item> item, int count) { this(item.value(), count); }
    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        this.components = this.item == null ? new LinkedHashMap<>() : new LinkedHashMap<>(this.item.components());
    }
    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item; this.count = count; this.components = new LinkedHashMap<>(components);
    }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public Holder<Item> getItemHolder() { return getItem().builtInRegistryHolder(); }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { if (this != EMPTY) this.count = count; }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { grow(-n); }
    public ItemStack split(int n) {
        int take = Math.min(n, getCount());
        ItemStack out = copyWithCount(take);
        shrink(take);
        return out;
    }
    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count, components); }
    public ItemStack copyWithCount(int n) { if (isEmpty()) return EMPTY; ItemStack c = copy(); c.setCount(n); return c; }
    public ItemStack copyAndClear() { if (isEmpty()) return EMPTY; ItemStack c = copy(); setCount(0); return c; }

    public boolean is(Item other) { return getItem() == other; }
    public boolean is(ItemLike other) { return getItem() == other.asItem(); }
    public boolean is(Holder<Item> other) { return getItem() == other.value(); }
    public boolean is(TagKey<Item> tag) { return getItemHolder().is(tag); }

    // ---- components ----
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }
    @SuppressWarnings("unchecked")
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) { Object v = components.get(type); return v == null ? fallback : (T) v; }
    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        if (this == EMPTY) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }
    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) { return this == EMPTY ? null : (T) components.remove(type); }
    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> f) { T v = f.apply(getOrDefault(type, fallback)); set(type, v); return v; }

    // ---- size and damage ----
    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }
    public boolean isStackable() { return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged()); }
    /**
     * Minecraft also treats a stack with the unbreakable component as not damageable; this stub
     * ignores that component.
     */
    public boolean isDamageableItem() { return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE); }
    public boolean isDamaged() { return isDamageableItem() && getDamageValue() > 0; }
    public int getDamageValue() { return Math.clamp(getOrDefault(DataComponents.DAMAGE, 0), 0, getMaxDamage()); }
    public void setDamageValue(int d) { set(DataComponents.DAMAGE, Math.clamp(d, 0, getMaxDamage())); }
    public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, 0); }
    /** Adds wear; a creative player's items do not wear. At full wear the stack breaks (shrinks by one). */
    public void hurtAndBreak(int amount, LivingEntity owner, EquipmentSlot slot) {
        if (!isDamageableItem() || amount <= 0) return;
        if (owner instanceof Player p && p.hasInfiniteMaterials()) return;
        int next = getDamageValue() + amount;
        setDamageValue(next);
        if (next >= getMaxDamage()) { shrink(1); setDamageValue(0); }
    }
    public void hurtAndBreak(int amount, ServerLevel level, LivingEntity owner, Consumer<Item> onBreak) {
        // Unlike the overload above and Minecraft's version, this one wears the item even for a
        // player with infinite materials, and neither overload applies enchantments such as
        // Unbreaking.
        if (!isDamageableItem() || amount <= 0) return;
        int next = getDamageValue() + amount;
        setDamageValue(next);
        if (next >= getMaxDamage()) { Item it = getItem(); shrink(1); setDamageValue(0); onBreak.accept(it); }
    }
    /** Uses up n items unless the user has infinite materials. */
    public void consume(int n, LivingEntity user) { if (user == null || !(user instanceof Player p && p.hasInfiniteMaterials())) shrink(n); }

    // ---- behaviour delegated to the item ----
    public InteractionResult use(Level level, Player player, InteractionHand hand) { return getItem().use(level, player, hand); }
    public InteractionResult useOn(UseOnContext context) { return getItem().useOn(context); }
    public ItemStack finishUsingItem(Level level, LivingEntity entity) { return getItem().finishUsingItem(this, level, entity); }
    public int getUseDuration(LivingEntity user) { return getItem().getUseDuration(this, user); }
    public ItemUseAnimation getUseAnimation() { return getItem().getUseAnimation(this); }
    public void releaseUsing(Level level, LivingEntity entity, int timeLeft) { getItem().releaseUsing(this, level, entity, timeLeft); }
    public boolean hurtEnemy(LivingEntity target, LivingEntity attacker) { getItem().hurtEnemy(this, target, attacker); return has(DataComponents.WEAPON); }
    public void postHurtEnemy(LivingEntity target, LivingEntity attacker) { getItem().postHurtEnemy(this, target, attacker); }
    public void inventoryTick(Level level, Entity owner, EquipmentSlot slot) { if (level instanceof ServerLevel sl) getItem().inventoryTick(this, sl, owner, slot); }
    public void onCraftedBy(Player player, int amount) { getItem().onCraftedBy(this, player); }
    public boolean canFitInsideContainerItems() { return getItem().canFitInsideContainerItems(this); }
    /**
     * This stub reads the item's field, not the stack: Minecraft takes the attribute-modifiers
     * component of the stack itself, so per-stack modifiers do not exist here.
     */
    public ItemAttributeModifiers getAttributeModifiers() { return getItem().attributeModifiers(); }

    public Component getHoverName() { Component n = get(DataComponents.CUSTOM_NAME); return n != null ? n : getItem().getName(this); }
    public Component getDisplayName() { return getHoverName(); }
    public String getDescriptionId() { return getItem().getDescriptionId(); }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!isSameItem(a, b)) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return Objects.equals(a.components, b.components);
    }
    public static boolean matches(ItemStack a, ItemStack b) { return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b); }

    private static Object encode(ItemStack s) {
        // Only id, count, damage, custom data, container and bundle contents are written;
        // Minecraft's codec writes every changed component, so names, enchantments and the like
        // are lost in this stub.
        Map<String, Object> out = new LinkedHashMap<>();
        if (s.isEmpty()) return out;
        out.put("id", s.getItem().key().toString());
        out.put("count", s.getCount());
        if (s.isDamageableItem() && s.getDamageValue() > 0) out.put("damage", s.getDamageValue());
        CustomData custom = s.get(DataComponents.CUSTOM_DATA);
        if (custom != null && !custom.isEmpty()) out.put("custom_data", CustomData.CODEC.encode(custom));
        ItemContainerContents box = s.get(DataComponents.CONTAINER);
        if (box != null && box.getSlots() > 0) out.put("container", ItemContainerContents.CODEC.encode(box));
        BundleContents bundle = s.get(DataComponents.BUNDLE_CONTENTS);
        if (bundle != null && !bundle.isEmpty()) out.put("bundle_contents", OPTIONAL_CODEC.listOf().encode(bundle.itemCopyStream().toList()));
        return out;
    }
    private static ItemStack decode(Object data) {
        if (!(data instanceof Map<?, ?> m) || !m.containsKey("id")) return EMPTY;
        // An unknown id decodes to EMPTY here, while Minecraft's codec reports an error for it.
        Item it = BuiltInRegistries.ITEM.getValue(Identifier.parse(String.valueOf(m.get("id"))));
        if (it == null || it == Items.AIR) return EMPTY;
        ItemStack s = new ItemStack(it, m.get("count") instanceof Number n ? n.intValue() : 1);
        if (m.get("damage") instanceof Number d) s.setDamageValue(d.intValue());
        if (m.containsKey("custom_data")) s.set(DataComponents.CUSTOM_DATA, CustomData.CODEC.decode(m.get("custom_data")));
        if (m.containsKey("container")) s.set(DataComponents.CONTAINER, ItemContainerContents.CODEC.decode(m.get("container")));
        if (m.containsKey("bundle_contents")) s.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(OPTIONAL_CODEC.listOf().decode(m.get("bundle_contents"))));
        return s;
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
