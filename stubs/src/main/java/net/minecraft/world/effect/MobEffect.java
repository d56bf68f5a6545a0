// Stand-in for Minecraft's MobEffect: plain, not the game.
package net.minecraft.world.effect;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {
    public record AttributeTemplate(Holder<Attribute> attribute, Identifier id, double amount, AttributeModifier.Operation operation) {
        public AttributeModifier create(int amplifier) { return new AttributeModifier(id, amount * (amplifier + 1), operation); }
    }

    private final MobEffectCategory category;
    private final int color;
    /**
     * Modifiers are kept in a list, so a second one for the same attribute sits beside the first.
     * The game keys them by attribute, so there the later one replaces the earlier.
     */
    private final List<AttributeTemplate> modifiers = new ArrayList<>();
    private String descriptionId;

    protected MobEffect(MobEffectCategory category, int color) { this.category = category; this.color = color; }

    public MobEffectCategory getCategory() { return category; }
    public int getColor() { return color; }
    /**
     * With no id set, this falls back to a fixed "effect.unknown", while the game derives the id
     * from the effect's registry key.
     */
    public String getDescriptionId() { return descriptionId == null ? "effect.unknown" : descriptionId; }
    public MobEffect setDescriptionId(String id) { this.descriptionId = id; return this; }

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, Identifier id, double amount, AttributeModifier.Operation operation) {
        modifiers.add(new AttributeTemplate(attribute, id, amount, operation));
        return this;
    }
    public List<AttributeTemplate> attributeModifiers() { return modifiers; }

    /** Runs the effect's periodic action; false removes the effect. */
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) { return true; }
    public boolean shouldApplyEffectTickThisTick(int remainingDuration, int amplifier) { return false; }
    public void onEffectAdded(LivingEntity entity, int amplifier) {}

    public void addAttributeModifiers(AttributeMap map, int amplifier) {
        for (AttributeTemplate t : modifiers) {
            AttributeInstance i = map.getInstance(t.attribute());
            if (i != null) { i.removeModifier(t.id()); i.addTransientModifier(t.create(amplifier)); }
        }
    }
    public void removeAttributeModifiers(AttributeMap map) {
        for (AttributeTemplate t : modifiers) {
            AttributeInstance i = map.getInstance(t.attribute());
            if (i != null) i.removeModifier(t.id());
        }
    }
}
