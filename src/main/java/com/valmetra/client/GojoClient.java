/*
 * Connects the mod's client side to NeoForge's event bus, and the annotation limits it to the
 * physical client. Each static method handles one client event. Setup hands client-side callbacks
 * to static hooks on shared classes, so common code can read local state without referring to
 * client classes itself. The other handlers register HUD layers, player render layers, entity
 * renderers, baked model layers and one tooltip line. Shikigami entities use one renderer class
 * with an integer argument, and that integer has to match the value given to the model layer of
 * the same entity.
 */
package com.valmetra.client;

import com.valmetra.ValmeTra;
import com.valmetra.ability.BlackFlash;
import com.valmetra.ability.Knockout;
import com.valmetra.client.anim.BentArmsLayer;
import com.valmetra.client.render.AmplifiedBlueRenderer;
import com.valmetra.client.render.ArmRecoveryLayer;
import com.valmetra.client.render.BisectLayer;
import com.valmetra.client.render.BloodBeamRenderer;
import com.valmetra.client.render.BlueRenderer;
import com.valmetra.client.render.BodyEnergyLayer;
import com.valmetra.client.render.CopyEchoRenderer;
import com.valmetra.client.render.CursedElephantRenderer;
import com.valmetra.client.render.CursedFlyRenderer;
import com.valmetra.client.render.CursedSpiritModel;
import com.valmetra.client.render.CursedSpiritRenderer;
import com.valmetra.client.render.CursedSpitRenderer;
import com.valmetra.client.render.DashKneesLayer;
import com.valmetra.client.render.DomainKatanaRenderer;
import com.valmetra.client.render.FistBlueRenderer;
import com.valmetra.client.render.FlyingSerpentRenderer;
import com.valmetra.client.render.FugaRenderer;
import com.valmetra.client.render.InfinityRippleRenderer;
import com.valmetra.client.render.InventorySpiritLayer;
import com.valmetra.client.render.JogoRenderer;
import com.valmetra.client.render.MahoragaModel;
import com.valmetra.client.render.MahoragaRenderer;
import com.valmetra.client.render.MegumiClothingLayer;
import com.valmetra.client.render.NuclearPurpleRenderer;
import com.valmetra.client.render.PlayerWoundsLayer;
import com.valmetra.client.render.PrisonRealmRenderer;
import com.valmetra.client.render.PunchImpactLayer;
import com.valmetra.client.render.PurpleRenderer;
import com.valmetra.client.render.RainbowDragonRenderer;
import com.valmetra.client.render.RedBurstRenderer;
import com.valmetra.client.render.RedRenderer;
import com.valmetra.client.render.RikaBlockRenderer;
import com.valmetra.client.render.RikaLoveBeamRenderer;
import com.valmetra.client.render.RikaModel;
import com.valmetra.client.render.RikaRenderer;
import com.valmetra.client.render.RobeTrimLayer;
import com.valmetra.client.render.ShadowPoolRenderer;
import com.valmetra.client.render.ShikigamiModel;
import com.valmetra.client.render.ShikigamiRenderer;
import com.valmetra.client.render.ShrineRenderer;
import com.valmetra.client.render.SixEyesLayer;
import com.valmetra.client.render.SlashGridRenderer;
import com.valmetra.client.render.SlashRenderer;
import com.valmetra.client.render.SorcererClothingLayer;
import com.valmetra.client.render.SoulDoubleRenderer;
import com.valmetra.client.render.SukunaFormLayer;
import com.valmetra.client.render.Tier1CursedSpiritModel;
import com.valmetra.client.render.Tier1CursedSpiritRenderer;
import com.valmetra.client.render.Tier2CursedSpiritModel;
import com.valmetra.client.render.Tier2CursedSpiritRenderer;
import com.valmetra.client.render.TojiClothingLayer;
import com.valmetra.client.render.UnlimitedVoidRenderer;
import com.valmetra.client.render.VoidEyeBleedLayer;
import com.valmetra.client.render.WorldSlashRenderer;
import com.valmetra.client.render.YujiClothingLayer;
import com.valmetra.client.render.YutaClothingLayer;
import com.valmetra.entity.AmplifiedBlueEntity;
import com.valmetra.entity.BlueEntity;
import com.valmetra.entity.ModEntities;
import com.valmetra.item.SpiritItems;

import net.minecraft.ChatFormatting;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.ZombieRenderer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerModelType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/** Client-only setup: HUD layers, player render layers, entity renderers and model layers. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class GojoClient {
    /**
     * The private constructor stops instances from being created, because the event bus only calls
     * the static handlers.
     */
    private GojoClient() {}

    /**
     * Runs once during client setup, before any of the installed hooks can be read.
     */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // One LocalBlueControl instance goes to both entity classes, so normal and amplified Blue
        // read and change the same client control state.
        LocalBlueControl blueControl = new LocalBlueControl();
        AmplifiedBlueEntity.clientControl = blueControl;
        BlueEntity.clientControl = blueControl;
        // BlackFlash gets a method reference instead of a value, so every lookup asks
        // ClientBlackFlash for its current state.
        BlackFlash.clientBuffed = ClientBlackFlash::isBuffed;
        // A player counts as knocked out on the client when either the knockout state or the
        // bisect state is active for that UUID. A new state that disables the player would have to
        // be added to this OR.
        Knockout.clientActive = uuid -> ClientKnockout.active(uuid) || ClientBisect.active(uuid);
    }

    /** HUD gauges are stacked above vanilla's food bar; full-screen overlays go below or above everything. */
    @SubscribeEvent
    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        // Starts the gauge chain above vanilla's food bar. Each later registerAbove names an id
        // registered on an earlier line, so a line must stay below the line that registers its
        // anchor.
        event.registerAbove(VanillaGuiLayers.FOOD_LEVEL, ValmeTra.id("cursed_energy"), CursedEnergyHud::render);
        event.registerAbove(ValmeTra.id("cursed_energy"), ValmeTra.id("infinity_overload"), BrainOverloadHud::render);
        event.registerAbove(ValmeTra.id("infinity_overload"), ValmeTra.id("black_flash"), BlackFlashHud::render);
        event.registerAbove(ValmeTra.id("black_flash"), ValmeTra.id("domain_status"), ClientDomain::renderHud);
        // domain_clash and technique_activity both use domain_status as their anchor. Which one is
        // registered first can change how they stack against each other.
        event.registerAbove(ValmeTra.id("domain_status"), ValmeTra.id("domain_clash"), DomainClashHud::render);
        event.registerAbove(ValmeTra.id("domain_status"), ValmeTra.id("technique_activity"), TechniqueActivityHud::render);
        event.registerAbove(ValmeTra.id("technique_activity"), ValmeTra.id("technique_cooldowns"), TechniqueCooldownHud::render);
        // technique_hints and simple_domain_durability both use technique_cooldowns as their
        // anchor. As with the pair above, the order of these two calls can affect their relative
        // stacking.
        event.registerAbove(ValmeTra.id("technique_cooldowns"), ValmeTra.id("technique_hints"), TechniqueHintsHud::render);
        event.registerAbove(ValmeTra.id("technique_cooldowns"), ValmeTra.id("simple_domain_durability"), SimpleDomainDurabilityHud::render);
        // Full-screen effects such as the dodge tint, screen effects, blood and bisect overlays go
        // below every other layer, so the HUD gauges stay readable on top of them.
        event.registerBelowAll(ValmeTra.id("six_eyes_dodge"), SixEyesDodgeOverlay::render);
        event.registerBelowAll(ValmeTra.id("screen_fx"), ScreenFx::render);
        // Only the knockout overlay goes above all layers, so it covers the gauges as well.
        event.registerAboveAll(ValmeTra.id("knockout"), ClientKnockout::renderOverlay);
        event.registerBelowAll(ValmeTra.id("bisect"), ClientBisect::renderOverlay);
        event.registerBelowAll(ValmeTra.id("low_health_blood"), LowHealthBlood::render);
        event.registerBelowAll(ValmeTra.id("void_eye_blood"), ClientVoidEyeBleeding::render);
    }

    /**
     * Attaches the mod's visual layers to the player renderer of every player model type, so they
     * work whichever player model a player uses.
     */
    @SubscribeEvent
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (PlayerModelType skin : event.getSkins()) {
            // This renderer may be null for a model type, and the check below skips it instead of
            // failing.
            AvatarRenderer<AbstractClientPlayer> renderer = event.getPlayerRenderer(skin);
            if (renderer != null) {
                // Layers render in the order they are added. BentArmsLayer draws first and
                // BisectLayer draws last, on top of the others.
                renderer.addLayer(new BentArmsLayer(renderer));
                renderer.addLayer(new DashKneesLayer(renderer));
                renderer.addLayer(new RobeTrimLayer(renderer));
                renderer.addLayer(new SukunaFormLayer(renderer));
                renderer.addLayer(new ArmRecoveryLayer(renderer));
                renderer.addLayer(new PunchImpactLayer(renderer));
                renderer.addLayer(new BodyEnergyLayer(renderer));
                renderer.addLayer(new SixEyesLayer(renderer));
                renderer.addLayer(new VoidEyeBleedLayer(renderer));
                renderer.addLayer(new SorcererClothingLayer(renderer));
                renderer.addLayer(new YujiClothingLayer(renderer));
                renderer.addLayer(new TojiClothingLayer(renderer));
                renderer.addLayer(new YutaClothingLayer(renderer));
                renderer.addLayer(new MegumiClothingLayer(renderer));
                renderer.addLayer(new InventorySpiritLayer(renderer));
                renderer.addLayer(new PlayerWoundsLayer(renderer));
                renderer.addLayer(new BisectLayer(renderer));
            }
        }
    }

    /**
     * Gives each mod entity type its renderer factory. The lambdas receive the renderer context c.
     */
    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // An entity type left out of this method has no renderer on the client.
        event.registerEntityRenderer(ModEntities.JOGO_EFFECT.get(), JogoRenderer::new);
        event.registerEntityRenderer(ModEntities.SOUL_DOUBLE.get(), SoulDoubleRenderer::new);
        // Transfigured bodies reuse the vanilla zombie renderer.
        event.registerEntityRenderer(ModEntities.TRANSFIGURED_BODY.get(), ZombieRenderer::new);
        event.registerEntityRenderer(ModEntities.PRISON_REALM.get(), PrisonRealmRenderer::new);
        event.registerEntityRenderer(ModEntities.BLOOD_BEAM.get(), BloodBeamRenderer::new);
        // Six shikigami types share ShikigamiRenderer, told apart by the integer. That integer
        // must equal the one passed to ShikigamiModel.layer for the same constant in spiritModel,
        // for example NUE uses 2 in both places.
        event.registerEntityRenderer(ModEntities.NUE.get(), c -> new ShikigamiRenderer(c, 2));
        event.registerEntityRenderer(ModEntities.SHADOW_RABBIT.get(), c -> new ShikigamiRenderer(c, 3));
        event.registerEntityRenderer(ModEntities.SHADOW_POOL.get(), ShadowPoolRenderer::new);
        event.registerEntityRenderer(ModEntities.MAX_ELEPHANT.get(), c -> new ShikigamiRenderer(c, 5));
        event.registerEntityRenderer(ModEntities.TIGER_FUNERAL.get(), c -> new ShikigamiRenderer(c, 4));
        event.registerEntityRenderer(ModEntities.DIVINE_DOG.get(), c -> new ShikigamiRenderer(c, 0));
        event.registerEntityRenderer(ModEntities.SHADOW_TOAD.get(), c -> new ShikigamiRenderer(c, 1));
        // Rika has separate renderers for its body, love beam and block entities. Only
        // RikaRenderer needs a baked model layer below.
        event.registerEntityRenderer(ModEntities.RIKA.get(), RikaRenderer::new);
        event.registerEntityRenderer(ModEntities.RIKA_LOVE_BEAM.get(), RikaLoveBeamRenderer::new);
        event.registerEntityRenderer(ModEntities.RIKA_BLOCK.get(), RikaBlockRenderer::new);
        // Mahoraga and the three tiers of cursed spirit also have model layers registered in
        // spiritModel. Those layers must exist before their renderers are built.
        event.registerEntityRenderer(ModEntities.MAHORAGA.get(), MahoragaRenderer::new);
        event.registerEntityRenderer(ModEntities.TIER2_CURSED_SPIRIT.get(), Tier2CursedSpiritRenderer::new);
        event.registerEntityRenderer(ModEntities.RAINBOW_DRAGON.get(), RainbowDragonRenderer::new);
        event.registerEntityRenderer(ModEntities.CURSED_ELEPHANT.get(), CursedElephantRenderer::new);
        event.registerEntityRenderer(ModEntities.CURSED_FLY.get(), CursedFlyRenderer::new);
        event.registerEntityRenderer(ModEntities.FLYING_CURSED_SERPENT.get(), FlyingSerpentRenderer::new);
        event.registerEntityRenderer(ModEntities.TIER1_CURSED_SPIRIT.get(), Tier1CursedSpiritRenderer::new);
        event.registerEntityRenderer(ModEntities.DOMAIN_KATANA.get(), DomainKatanaRenderer::new);
        event.registerEntityRenderer(ModEntities.COPY_ECHO.get(), CopyEchoRenderer::new);
        event.registerEntityRenderer(ModEntities.CURSED_SPIT.get(), CursedSpitRenderer::new);
        event.registerEntityRenderer(ModEntities.CURSED_SPIRIT.get(), CursedSpiritRenderer::new);
        event.registerEntityRenderer(ModEntities.FUGA.get(), FugaRenderer::new);
        event.registerEntityRenderer(ModEntities.SLASH.get(), SlashRenderer::new);
        event.registerEntityRenderer(ModEntities.WORLD_SLASH.get(), WorldSlashRenderer::new);
        event.registerEntityRenderer(ModEntities.SLASH_GRID.get(), SlashGridRenderer::new);
        event.registerEntityRenderer(ModEntities.SHRINE.get(), ShrineRenderer::new);
        // Blue and amplified Blue, whose entity classes receive the shared client control in
        // setup, each have their own renderer.
        event.registerEntityRenderer(ModEntities.BLUE.get(), BlueRenderer::new);
        event.registerEntityRenderer(ModEntities.AMPLIFIED_BLUE.get(), AmplifiedBlueRenderer::new);
        event.registerEntityRenderer(ModEntities.INFINITY_RIPPLE.get(), InfinityRippleRenderer::new);
        event.registerEntityRenderer(ModEntities.RED.get(), RedRenderer::new);
        event.registerEntityRenderer(ModEntities.RED_BURST.get(), RedBurstRenderer::new);
        event.registerEntityRenderer(ModEntities.FIST_BLUE.get(), FistBlueRenderer::new);
        event.registerEntityRenderer(ModEntities.PURPLE.get(), PurpleRenderer::new);
        event.registerEntityRenderer(ModEntities.NUCLEAR_PURPLE.get(), NuclearPurpleRenderer::new);
        event.registerEntityRenderer(ModEntities.UNLIMITED_VOID.get(), UnlimitedVoidRenderer::new);
    }

    /**
     * Registers the layer definitions that the renderers above bake their models from. Each
     * supplier builds the mesh only when the game asks for it.
     */
    @SubscribeEvent
    public static void spiritModel(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // The shikigami layer constants get ShikigamiModel.layer with the same indices that the
        // matching renderer registrations use: dog 0, toad 1, nue 2, rabbit 3, tiger 4, elephant
        // 5.
        event.registerLayerDefinition(ShikigamiRenderer.NUE, () -> ShikigamiModel.layer(2));
        event.registerLayerDefinition(ShikigamiRenderer.RABBIT, () -> ShikigamiModel.layer(3));
        event.registerLayerDefinition(ShikigamiRenderer.ELEPHANT, () -> ShikigamiModel.layer(5));
        event.registerLayerDefinition(ShikigamiRenderer.TIGER, () -> ShikigamiModel.layer(4));
        event.registerLayerDefinition(ShikigamiRenderer.DOG, () -> ShikigamiModel.layer(0));
        event.registerLayerDefinition(ShikigamiRenderer.TOAD, () -> ShikigamiModel.layer(1));
        // Rika's model comes from its own layer factory, not from the shared shikigami model.
        event.registerLayerDefinition(RikaRenderer.LAYER, RikaModel::layer);
        event.registerLayerDefinition(MahoragaRenderer.LAYER, MahoragaModel::createLayer);
        event.registerLayerDefinition(Tier2CursedSpiritRenderer.LAYER, Tier2CursedSpiritModel::createLayer);
        event.registerLayerDefinition(Tier1CursedSpiritRenderer.LAYER, Tier1CursedSpiritModel::createLayer);
        event.registerLayerDefinition(CursedSpiritRenderer.LAYER, CursedSpiritModel::createLayer);
    }

    /** Adds the flavor line to the cursed essence tooltip. */
    @SubscribeEvent
    public static void spiritLootTooltip(ItemTooltipEvent event) {
        // Only stacks of cursed essence are changed. Every other item's tooltip is left as it is.
        if (event.getItemStack().is(SpiritItems.CURSED_ESSENCE.get())) {
            // Adds a gray translated line after the tooltip lines already in the list.
            event.getToolTip().add(Component.translatable("item.valmetra.cursed_essence.description").withStyle(ChatFormatting.GRAY));
        }
    }
}
