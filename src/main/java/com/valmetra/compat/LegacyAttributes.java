/*
 * Registers a scale attribute, adds it to every living entity type, and resizes living entities by
 * its value when their size is recomputed. It also builds attribute modifiers whose UUID comes
 * from a ResourceLocation, so one key always names the same modifier and can be replaced or tested
 * by key.
 */
package com.valmetra.compat;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod.EventBusSubscriber(modid = "valmetra")
public final class LegacyAttributes {

    public static final DeferredRegister<Attribute> REGISTRY = DeferredRegister.create(ForgeRegistries.ATTRIBUTES, "valmetra");

    public static final RegistryObject<Attribute> SCALE = REGISTRY.register("scale",
            () -> new RangedAttribute("attribute.name.generic.scale", 1.0, 0.0625, 16.0).m_22084_(true));

    public static void register(EntityAttributeModificationEvent e) {
        for (EntityType<? extends LivingEntity> t : e.getTypes()) {
            e.add(t, SCALE.get());
        }
    }

    public static UUID id(ResourceLocation key) {
        // Builds a name-based UUID from the key's UTF-8 text, so a given key gives the same id on
        // every call and every run; make, update and has depend on that to find the modifier
        // again.
        return UUID.nameUUIDFromBytes(key.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static UUID id(UUID key) {
        return key;
    }

    public static AttributeModifier make(ResourceLocation key, double amount, AttributeModifier.Operation op) {
        return new AttributeModifier(id(key), key.toString(), amount, op);
    }

    /** Add-or-replace by id. */
    public static void update(AttributeInstance instance, AttributeModifier mod) {
        // Removing by id before adding means that two updates under one key, with amount 2 and
        // then 5, leave only the modifier with 5.
        instance.m_22120_(mod.m_22209_());
        instance.m_22118_(mod);
    }

    public static boolean has(AttributeInstance instance, UUID key) {
        return instance.m_22111_(key) != null;
    }

    public static boolean has(AttributeInstance instance, ResourceLocation key) {
        return has(instance, id(key));
    }

    /** Current scale attribute value, or 1 when unavailable. */
    public static float scale(LivingEntity entity) {
        // Also covers an entity whose attribute map is still null; such an entity reads as scale
        // 1, the attribute's own default.
        if (SCALE.isPresent() && entity.m_21204_() != null) {
            AttributeInstance attr = entity.m_21051_(SCALE.get());
            return attr == null ? 1f : (float) attr.m_22135_();
        }
        return 1f;
    }

    @SubscribeEvent
    public static void dimensions(EntityEvent.Size e) {
        if (e.getEntity() instanceof LivingEntity entity) {
            float scale = scale(entity);
            // At exactly 1 the event's size is left unchanged. Any other value, such as 0.5, is
            // passed to m_20388_ on the current new size.
            if (scale != 1f) {
                e.setNewSize(e.getNewSize().m_20388_(scale), true);
            }
        }
    }

    private LegacyAttributes() {
    }
}
