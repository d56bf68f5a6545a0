/*
 * Entry point the mod loader constructs with the mod event bus and the mod container. The
 * constructor first runs the static init of five per-character data classes. It then loads the
 * menu holders and attaches every deferred register to the mod bus, so entries are created later
 * when the bus fires registry events. Finally it hooks network payload registration and registers
 * a client-side config spec. The static id helper builds identifiers in the mod's namespace and is
 * used across the mod, for example for attribute modifier ids.
 */
package com.valmetra;

import com.valmetra.ability.CursedToolInjuries;
import com.valmetra.config.ClientConfig;
import com.valmetra.domain.ModEffects;
import com.valmetra.entity.ModEntities;
import com.valmetra.geto.GetoData;
import com.valmetra.guide.ModBooks;
import com.valmetra.item.InventorySpiritMenu;
import com.valmetra.item.ModCreativeTabs;
import com.valmetra.item.SorcererEquipment;
import com.valmetra.item.SpiritItems;
import com.valmetra.mahito.MahitoData;
import com.valmetra.mahito.TransfiguredData;
import com.valmetra.megumi.ShadowStorageMenu;
import com.valmetra.megumi.TenShadowsData;
import com.valmetra.mob.JjkMobRules;
import com.valmetra.mob.SpiritSpawnBoost;
import com.valmetra.network.ModNetwork;
import com.valmetra.particle.ModParticles;
import com.valmetra.power.ModAttachments;
import com.valmetra.prison.PrisonItems;
import com.valmetra.sound.ModSounds;
import com.valmetra.yuta.RikaRingMenu;
import com.valmetra.yuta.YutaData;
import com.mojang.logging.LogUtils;

import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.slf4j.Logger;

@Mod(ValmeTra.MODID)
public final class ValmeTra {
    public static final String MODID = "valmetra";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Called once by the loader during mod construction; registration must happen here because
     * deferred registers only take effect if attached to the mod bus before its registry events
     * fire.
     */
    public ValmeTra(IEventBus modBus, ModContainer container) {
        // The data init calls run before any register call, so anything they set up already exists
        // when the registers below are attached.
        TenShadowsData.init();
        YutaData.init();
        MahitoData.init();
        TransfiguredData.init();
        GetoData.init();
        // Touch the menu holders so their classes load before registration.
        DeferredHolder<MenuType<?>, MenuType<RikaRingMenu>> yutaMenu = RikaRingMenu.TYPE;
        DeferredHolder<MenuType<?>, MenuType<ShadowStorageMenu>> shadowMenu = ShadowStorageMenu.TYPE;
        // Each register call only subscribes the deferred register to the mod bus; nothing is
        // created yet, so order among these lines does not decide creation order.
        ModEntities.ENTITIES.register(modBus);
        InventorySpiritMenu.MENUS.register(modBus);
        PrisonItems.ITEMS.register(modBus);
        SpiritItems.ITEMS.register(modBus);
        SorcererEquipment.ITEMS.register(modBus);
        JjkMobRules.RULES.register(modBus);
        SpiritSpawnBoost.SERIALIZERS.register(modBus);
        ModAttachments.ATTACHMENTS.register(modBus);
        CursedToolInjuries.DATA.register(modBus);
        ModParticles.PARTICLES.register(modBus);
        ModSounds.SOUNDS.register(modBus);
        ModEffects.EFFECTS.register(modBus);
        ModBooks.ITEMS.register(modBus);
        ModCreativeTabs.TABS.register(modBus);
        // The event type is taken from ModNetwork.register's parameter, so payload registration
        // happens when the mod bus fires that event, after construction.
        modBus.addListener(ModNetwork::register);
        // CLIENT type means the values are per-client and not synced from a server.
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);
        LOGGER.info("Gojo Limitless загружен — Синий и Бесконечность готовы.");
    }

    /**
     * Builds an identifier in this mod's namespace, for example id("blue") gives "valmetra:blue".
     */
    public static Identifier id(String path) {
        // Path is used as given; it must be a valid identifier path or the call fails.
        return Identifier.fromNamespaceAndPath(MODID, path);
    }
}
