// Stand-in for the game's client with its integrated server (the host's part, once and short): plain, not the game.
package net.minecraft.client.main;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.arguments.StringArgumentType;
import io.netty.buffer.Unpooled;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.OptionalInt;
import java.util.function.Consumer;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import com.mojang.blaze3d.vertex.PoseStack;
import org.joml.Matrix4f;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.event.RenderBlockScreenEffectEvent;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.commands.FillCommand;
import net.minecraft.server.commands.GameRuleCommand;
import net.minecraft.server.commands.TimeCommand;
import net.minecraft.core.Registry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.commands.LootCommand;
import net.minecraft.server.commands.TeleportCommand;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityHooks;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.network.IContainerFactory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.flag.FeatureFlags;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.GameShuttingDownEvent;
import net.neoforged.neoforge.event.LootTableLoadEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.client.renderstate.RenderStateExtensions;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.common.world.BiomeModifiers;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** One running game: the mod loaded, an integrated server with one level and the local player, and its client. */
public final class Host {
    /**
     * Every tick event here gets a supplier that always answers true, unlike the game's server,
     * whose supplier turns false once the tick has used up its time budget. Listeners that check
     * it to spread work over several ticks will always do their full share in one tick here.
     */
    private static final BooleanSupplier HAVE_TIME = () -> true;
    private static final double MOUSE_SENSITIVITY = 0.5;
    private static final int GLFW_PRESS = 1, GLFW_RELEASE = 0, GLFW_MOD_SHIFT = 1, KEY_LSHIFT = 340;

    final ModLoading mod;
    private final StringBuilder out = new StringBuilder();
    private final MinecraftServer server;
    private final ServerLevel level;
    private ServerPlayer player;
    private final Minecraft mc = Minecraft.getInstance();
    private ClientLevel clientLevel;
    private LocalPlayer localPlayer;
    /** Client copies of the server's entities, by entity id. */
    private final Map<Integer, Entity> copies = new HashMap<>();
    /** The server entities the player tracks (those with a client copy), by entity id. */
    private final Map<Integer, Entity> tracked = new HashMap<>();
    /**
     * Chunks load in a fixed seven-by-seven square around the player's chunk, three chunks on each
     * side. In the game, the server's view distance sets how far chunks load.
     */
    private static final int LOAD_RADIUS = 3;
    private final Map<ServerLevel, Set<Long>> loadedChunks = new HashMap<>();
    /** The client's actions the server handles on its next tick (what the game sends as packets). */
    private final List<Runnable> toServer = new ArrayList<>();
    /** The server's packets the client handles on its part of the tick (screens opening and closing). */
    private final List<Runnable> toClient = new ArrayList<>();
    /** The id of the server menu the client has open, or -1. */
    private int clientMenuId = -1;
    private RegisterMenuScreensEvent menuScreens;
    private RegisterGuiLayersEvent guiLayers;
    private boolean renderEachTick;
    private Screen shownScreen;
    private int chatShown;
    private String lastOverlay;
    private Component lastOverlayMessage;
    private int lastOverlayTick;
    /** The last action-bar text each other player was sent, and when. */
    private final Map<UUID, Map.Entry<String, Integer>> overlaysTo = new HashMap<>();
    private double reportedX, reportedY, reportedZ;
    /** The server refused part of the client's last move: its position goes back to the client. */
    private boolean correctClient;
    private boolean quit;
    private LevelRenderState lastFrame;
    private SubmitNodeStorage lastSubmits;
    private GuiGraphicsExtractor lastGui;

    private Host(ModLoading mod) throws Exception {
        this.mod = mod;
        running = this;
        commonSetup();
        clientSetup();
        server = new MinecraftServer();
        ServerLifecycleHooks.setCurrentServer(server);
        level = new ServerLevel(server, Level.OVERWORLD);
        server.addLevel(level);
        loadData();
        registerOwnCommands();
        post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        post(new ServerStartingEvent(server));
        post(new ServerStartedEvent(server));

        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
        player = new ConnectedPlayer(server, level, profile);
        // The player always starts on the floor of the column at 0.5, 0.5 in the overworld. The
        // game instead places a joining player at the world's spawn point or at its saved
        // position.
        player.setPos(0.5, level.getFloorY(), 0.5);
        server.getPlayerList().op(profile.id());
        server.getPlayerList().addPlayer(player);
        level.addFreshEntity(player);

        clientLevel = new ClientLevel(Level.OVERWORLD, level.registryAccess());
        localPlayer = new LocalPlayer(clientLevel, profile);
        localPlayer.setId(player.getId());
        localPlayer.setPos(player.getX(), player.getY(), player.getZ());
        clientLevel.addFreshEntity(localPlayer);
        copies.put(player.getId(), localPlayer);
        mc.level = clientLevel;
        mc.player = localPlayer;
        ClientPacketListener connection = new ClientPacketListener(NetworkRegistry::sendToServer);
        connection.addPlayer(profile);
        mc.setConnection(connection);
        noteClientPosition();
        mc.mouseHandler.setPosition(mc.getWindow().getScreenWidth() / 2.0, mc.getWindow().getScreenHeight() / 2.0);
        installRuntimeHooks();

        updateChunks();
        post(new PlayerEvent.PlayerLoggedInEvent(player));
        post(new ClientPlayerNetworkEvent.LoggingIn(localPlayer));
        buildCreativeTabs();
        collectOutput();
    }

    private static Host instance;
    /** The host being built or run (the block-update seam reaches it). */
    private static Host running;
    /** Every block the server changed, per level (what a client gets when it joins that level). */
    private final Map<ServerLevel, Map<BlockPos, BlockState>> changedBlocks = new HashMap<>();
    private String startOutput = "";

    /** Loads the mod found on the classpath and starts the game, once per JVM (the game is one process); start-up output is printed to stdout. */
    public static synchronized Host boot() {
        if (instance != null) return instance;
        try {
            FMLEnvironment.dist = Dist.CLIENT;
            // the game's bootstrap: vanilla registry entries exist before mods load
            net.minecraft.world.entity.EntityTypes.all();
            Object touch = net.minecraft.world.effect.MobEffects.SPEED;
            touch = net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH;
            ModLoading mod = ModLoading.find(Host.class.getClassLoader());
            loadLanguage(mod.modId);
            installHooks();
            mod.constructMods(Dist.CLIENT);
            mod.registerSubscribers(Dist.CLIENT);
            Host host = new Host(mod);
            String start = host.takeOutput();
            host.startOutput = start;
            instance = host;
            System.out.print("[host] " + mod.modId + ": " + mod.classes.size() + " classes, " + mod.modInstances.size()
                    + " @Mod, " + mod.listeners + " listeners, " + NetworkRegistry.serverbound().size() + "+"
                    + NetworkRegistry.clientbound().size() + " payloads, " + KeyMapping.all().size() + " key mappings, " + mod.mixins + "\n" + start);
            return host;
        } catch (Exception e) {
            throw new IllegalStateException("Host failed to start", e);
        }
    }

    // ---- start-up ----

    private static void loadLanguage(String modId) throws java.io.IOException {
        Map<String, String> entries = new LinkedHashMap<>();
        for (String ns : List.of("minecraft", modId)) {
            try (InputStream in = Host.class.getClassLoader().getResourceAsStream("assets/" + ns + "/lang/en_us.json")) {
                if (in == null) continue;
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                json.entrySet().forEach(e -> entries.put(e.getKey(), e.getValue().getAsString()));
            }
        }
        Language.inject(new Language(entries));
    }

    private void postMod(Event event) { mod.modBus.post(event); }

    private static <E extends Event> E post(E event) { return NeoForge.EVENT_BUS.post(event); }

    private static boolean cancelled(Event event) { return event instanceof ICancellableEvent c && c.isCanceled(); }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void commonSetup() {
        // registries in the game's order first, then the rest in the order the mod attached them
        List<ResourceKey<? extends Registry<?>>> order = new ArrayList<>(List.of(Registries.SOUND_EVENT, Registries.MOB_EFFECT,
                Registries.BLOCK, Registries.ENTITY_TYPE, Registries.ITEM, Registries.PARTICLE_TYPE, Registries.MENU));
        order.retainAll(DeferredRegister.attachedRegistryKeys());
        for (ResourceKey<? extends Registry<?>> k : DeferredRegister.attachedRegistryKeys()) if (!order.contains(k)) order.add(k);
        for (ResourceKey<? extends Registry<?>> key : order) {
            Registry<?> registry = BuiltInRegistries.REGISTRY.getValue(key.identifier());
            if (registry == null && key.equals(NeoForgeRegistries.Keys.ATTACHMENT_TYPES)) registry = NeoForgeRegistries.ATTACHMENT_TYPES;
            if (registry == null && key.equals(NeoForgeRegistries.Keys.BIOME_MODIFIER_SERIALIZERS)) registry = NeoForgeRegistries.BIOME_MODIFIER_SERIALIZERS;
            postMod(new RegisterEvent(key, registry));
        }
        EntityAttributeCreationEvent attributes = new EntityAttributeCreationEvent();
        postMod(attributes);
        attributes.getAttributes().forEach((type, supplier) -> DefaultAttributes.put((EntityType) type, supplier));
        postMod(new RegisterSpawnPlacementsEvent());
        postMod(new RegisterPayloadHandlersEvent());
        postMod(new FMLCommonSetupEvent(mod.container));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void clientSetup() {
        RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
        postMod(keys);
        keys.getMappings().forEach(mc.options::addKeyMapping);
        postMod(new RegisterClientExtensionsEvent());
        EntityRenderersEvent.RegisterLayerDefinitions layers = new EntityRenderersEvent.RegisterLayerDefinitions();
        postMod(layers);
        EntityModelSet models = new EntityModelSet();
        layers.getLayers().forEach(models::register);
        EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
        postMod(renderers);
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(mc.getEntityRenderDispatcher(), models, mc.font);
        net.minecraft.client.renderer.entity.EntityRenderers.providers().forEach((type, provider) -> {
            try {
                mc.getEntityRenderDispatcher().register(type, ((EntityRendererProvider) provider).create(context));
            } catch (RuntimeException | LinkageError e) {
                mod.errors.add(e);
                System.err.println("[host] renderer for " + type + " failed: " + e);
            }
        });
        for (PlayerModelType t : PlayerModelType.values())
            mc.getEntityRenderDispatcher().registerPlayer(t, new AvatarRenderer<>(context, t == PlayerModelType.SLIM));
        postMod(new EntityRenderersEvent.AddLayers(mc.getEntityRenderDispatcher().renderers(), mc.getEntityRenderDispatcher().playerRenderers()));
        RegisterRenderStateModifiersEvent modifiers = new RegisterRenderStateModifiersEvent();
        postMod(modifiers);
        RenderStateExtensions.keep(modifiers);
        guiLayers = new RegisterGuiLayersEvent();
        postMod(guiLayers);
        RegisterParticleProvidersEvent particles = new RegisterParticleProvidersEvent();
        postMod(particles);
        particles.getProviders().forEach((type, provider) -> mc.particleEngine.register((ParticleType) type, (ParticleProvider) provider));
        particles.getSpriteSets().forEach((type, reg) -> mc.particleEngine.register((ParticleType) type, reg.create(sprites(BuiltInRegistries.PARTICLE_TYPE.getKey(type)))));
        menuScreens = new RegisterMenuScreensEvent();
        postMod(menuScreens);
        RegisterRenderPipelinesEvent pipelines = new RegisterRenderPipelinesEvent();
        postMod(pipelines);
        // the device compiles each pipeline with its vertex inputs (nothing reaches a GPU)
        for (com.mojang.blaze3d.pipeline.RenderPipeline p : pipelines.getPipelines()) p.getVertexFormatBindings();
        AddClientReloadListenersEvent reload = new AddClientReloadListenersEvent();
        postMod(reload);
        ResourceManager resources = ResourceManager.classpath("assets");
        mc.setResourceManager(resources);
        PreparableReloadListener.PreparationBarrier barrier = CompletableFuture::completedFuture;
        reload.getListeners().forEach((id, listener) -> {
            try {
                // Each listener runs to completion in turn on the calling thread: both executors
                // run their tasks inline and the barrier passes at once. The game prepares
                // listeners on worker threads and holds each one at the barrier until all have
                // prepared, before any of them applies.
                listener.reload(new PreparableReloadListener.SharedState(resources), Runnable::run, barrier, Runnable::run).join();
            } catch (RuntimeException e) {
                mod.errors.add(e);
                System.err.println("[host] reload listener " + id + " failed: " + e);
            }
        });
        postMod(new FMLClientSetupEvent(mod.container));
        com.lowdragmc.photon.client.fx.FXRuntime.listen(NeoForge.EVENT_BUS); // Photon's client hooks
    }

    /** The server's data pack: the mod's damage types, then its tags; a level for each of its dimensions, with its biome; its biome modifiers. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void loadData() throws java.io.IOException {
        List<String> files = mod.entries();
        Registry<DamageType> damageTypes = RegistryAccess.global().lookupOrThrow(Registries.DAMAGE_TYPE);
        DamageTypes.bootstrap(damageTypes);
        Registry<Biome> biomes = RegistryAccess.global().lookupOrThrow(Registries.BIOME);
        Biomes.bootstrap(biomes);
        level.setBiome(biomes.get(Biomes.PLAINS).orElseThrow());
        List<BiomeModifier> biomeModifiers = new ArrayList<>();
        for (String path : files) {
            String[] p = dataPath(path);
            if (p == null) continue;
            Identifier id = Identifier.fromNamespaceAndPath(p[0], p[2]);
            if (p[1].equals("damage_type") && !damageTypes.containsKey(id)) {
                JsonObject json = readJson(path);
                // Only message_id and exhaustion are read from a damage type file, and exhaustion
                // is 0 when absent. Its scaling, effects and death message type, which the game's
                // data loading also reads, are ignored in this stub.
                float exhaustion = json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0.0F;
                Registry.register(damageTypes, id, new DamageType(json.get("message_id").getAsString(), exhaustion));
            } else if (p[1].equals("dimension")) {
                ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
                if (server.getLevel(key) == null) server.addLevel(new ServerLevel(server, key));
                JsonObject settings = readJson(path).getAsJsonObject("generator").getAsJsonObject("settings");
                if (settings != null && settings.has("biome")) biomes.get(Identifier.parse(settings.get("biome").getAsString())).ifPresent(server.getLevel(key)::setBiome);
            } else if (p[1].equals("neoforge") && p[2].startsWith("biome_modifier/")) {
                biomeModifiers.add(BiomeModifiers.read(new com.google.gson.Gson().fromJson(readJson(path), Map.class)));
            }
        }
        for (String path : files) {
            String[] p = dataPath(path);
            if (p == null || !p[1].startsWith("tags/")) continue;
            ResourceKey<Registry<Object>> registryKey = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace(p[1].substring(5)));
            Registry<Object> registry = RegistryAccess.global().lookup(registryKey).orElse(null);
            if (!(registry instanceof MappedRegistry mapped)) continue;
            TagKey tag = TagKey.create(registryKey, Identifier.fromNamespaceAndPath(p[0], p[2]));
            for (var v : readJson(path).getAsJsonArray("values")) {
                // Entries that name another tag (starting with #) are dropped rather than expanded
                // as the game does. An object entry is passed to addToTag whatever its required
                // flag says, so an optional entry is treated like a required one.
                String value = v.isJsonObject() ? v.getAsJsonObject().get("id").getAsString() : v.getAsString();
                if (!value.startsWith("#")) mapped.addToTag(tag, Identifier.parse(value));
            }
        }
        // loot tables, each offered to LootTableLoadEvent: a vanilla chest table (empty: the stand-in has no vanilla data pack)
        // and the mod's (their files list no pools)
        List<Identifier> tables = new ArrayList<>(List.of(Identifier.withDefaultNamespace("chests/simple_dungeon")));
        for (String path : files) {
            String[] p = dataPath(path);
            if (p != null && p[1].equals("loot_table")) tables.add(Identifier.fromNamespaceAndPath(p[0], p[2]));
        }
        for (Identifier id : tables) {
            LootTableLoadEvent event = post(new LootTableLoadEvent(id, new LootTable()));
            server.lootTables().put(id, cancelled(event) ? LootTable.EMPTY : event.getTable());
        }
        // the server's biome modifiers, over every biome, phase by phase
        biomes.listElements().forEach(b -> b.value().modifiableBiomeInfo().applyBiomeModifiers(b, biomeModifiers));
    }

    /** data/<ns>/<kind>/<path>.json as {ns, kind, path}; kind is "tags/<registry>" for tags; null for other files. */
    private static String[] dataPath(String path) {
        if (!path.startsWith("data/") || !path.endsWith(".json")) return null;
        String[] parts = path.substring(5, path.length() - 5).split("/", 3);
        if (parts.length < 3) return null;
        if (parts[1].equals("tags")) {
            String[] rest = parts[2].split("/", 2);
            if (rest.length < 2) return null;
            return new String[] { parts[0], "tags/" + rest[0], rest[1] };
        }
        return parts;
    }

    private static JsonObject readJson(String path) throws java.io.IOException {
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new java.io.FileNotFoundException(path);
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** The particle's sprites, named by its assets/<ns>/particles/<name>.json (the game stitches them into an atlas). */
    private static SpriteSet sprites(Identifier id) {
        if (id == null) return SpriteSet.of(List.of());
        try {
            List<TextureAtlasSprite> frames = new ArrayList<>();
            for (var t : readJson("assets/" + id.getNamespace() + "/particles/" + id.getPath() + ".json").getAsJsonArray("textures"))
                frames.add(new TextureAtlasSprite(Identifier.parse(t.getAsString())));
            return SpriteSet.of(frames);
        } catch (java.io.IOException | RuntimeException e) {
            return SpriteSet.single(id);
        }
    }

    /** Each creative tab's contents, by tab, in the order they were built. */
    private final Map<ResourceKey<CreativeModeTab>, List<ItemStack>> creativeTabs = new LinkedHashMap<>();

    /** The creative inventory's tab contents, built once the player is in (vanilla tab keys and the registered tabs). */
    @SuppressWarnings("unchecked")
    private void buildCreativeTabs() {
        List<ResourceKey<CreativeModeTab>> keys = new ArrayList<>();
        for (java.lang.reflect.Field f : CreativeModeTabs.class.getFields())
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == ResourceKey.class) {
                try { keys.add((ResourceKey<CreativeModeTab>) f.get(null)); } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
            }
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB)
            BuiltInRegistries.CREATIVE_MODE_TAB.getResourceKey(tab).filter(k -> !keys.contains(k)).ifPresent(keys::add);
        CreativeModeTab.ItemDisplayParameters params = new CreativeModeTab.ItemDisplayParameters(FeatureFlags.VANILLA_SET, true);
        for (ResourceKey<CreativeModeTab> key : keys) {
            CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(key);
            if (tab != null) tab.buildContents(params);
            BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(tab, key);
            postMod(event);
            // the tab's own display items, then the event's entries in order
            List<ItemStack> contents = new ArrayList<>(tab != null ? tab.getDisplayItems() : List.of());
            contents.addAll(event.getEntries());
            creativeTabs.put(key, contents);
        }
    }

    /** creative: each creative tab's title (its id for a vanilla tab, which the stand-in only names) and its items. */
    private void creative() {
        creativeTabs.forEach((key, items) -> {
            CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(key);
            StringBuilder sb = new StringBuilder("[creative] " + (tab != null ? tab.getDisplayName().getString() + " (" + key.identifier() + ")" : key.identifier()) + ", " + items.size() + " items");
            for (int i = 0; i < items.size(); i++) sb.append(i == 0 ? ": " : ", ").append(BuiltInRegistries.ITEM.getKey(items.get(i).getItem()));
            print(sb.toString());
        });
    }

    /** Chunks load around the player as it moves (ChunkEvent.Load / Unload on the server level). */
    private void updateChunks() {
        ServerLevel l = player.level();
        Set<Long> loaded = loadedChunks.computeIfAbsent(l, k -> new java.util.HashSet<>());
        int cx = player.blockPosition().getX() >> 4, cz = player.blockPosition().getZ() >> 4;
        for (int x = cx - LOAD_RADIUS; x <= cx + LOAD_RADIUS; x++)
            for (int z = cz - LOAD_RADIUS; z <= cz + LOAD_RADIUS; z++)
                if (loaded.add(chunkKey(x, z))) post(new ChunkEvent.Load(l.getChunk(x, z), l, false));
        for (Long key : new ArrayList<>(loaded)) {
            int x = (int) (key >> 32), z = (int) (long) key;
            // A chunk unloads only once it is more than LOAD_RADIUS + 2 chunks away on either
            // axis. With a radius of 3, a chunk loaded at distance 3 stays loaded until the
            // player's chunk is 6 away, so walking back and forth across the edge does not reload
            // it. The game unloads chunks by ticket levels instead.
            if (Math.abs(x - cx) > LOAD_RADIUS + 2 || Math.abs(z - cz) > LOAD_RADIUS + 2) {
                loaded.remove(key);
                post(new ChunkEvent.Unload(l.getChunk(x, z), l));
            }
        }
    }

    /**
     * x goes in the high 32 bits and z in the low 32, the reverse of the game's ChunkPos packing,
     * so these keys cannot be mixed with ChunkPos longs. For x = -1 and z = 2 the key is
     * 0xFFFFFFFF00000002. Decoding with key >> 32 gives back -1, and casting the long to int keeps
     * the low half, 2.
     */
    private static long chunkKey(int x, int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }

    private void registerOwnCommands() {
        server.getCommands().getDispatcher().register(Commands.literal("summon").requires(Commands.hasPermission(2))
                .then(Commands.argument("args", StringArgumentType.greedyString()).executes(c -> summon(c.getSource(), StringArgumentType.getString(c, "args")))));
        server.getCommands().getDispatcher().register(Commands.literal("kill").requires(Commands.hasPermission(2))
                .executes(c -> kill(c.getSource(), ""))
                .then(Commands.argument("id", StringArgumentType.greedyString()).executes(c -> kill(c.getSource(), StringArgumentType.getString(c, "id")))));
        server.getCommands().getDispatcher().register(Commands.literal("give").requires(Commands.hasPermission(2))
                .then(Commands.argument("args", StringArgumentType.greedyString()).executes(c -> give(c.getSource(), StringArgumentType.getString(c, "args")))));
        LootCommand.register(server.getCommands().getDispatcher());
        TeleportCommand.register(server.getCommands().getDispatcher());
        FillCommand.register(server.getCommands().getDispatcher());
        GameRuleCommand.register(server.getCommands().getDispatcher());
        TimeCommand.register(server.getCommands().getDispatcher());
        server.getCommands().getDispatcher().register(Commands.literal("deop").requires(Commands.hasPermission(3))
                .then(Commands.argument("name", StringArgumentType.greedyString()).executes(c -> deop(c.getSource(), StringArgumentType.getString(c, "name").trim()))));
    }

    /** /deop <name>: the player is no longer an operator. */
    private int deop(CommandSourceStack source, String name) {
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        if (p == null || !server.getPlayerList().isOp(p.getGameProfile())) { source.sendFailure(Component.literal("Nothing changed. The player is not an operator")); return 0; }
        server.getPlayerList().deop(p.getUUID());
        source.sendSuccess(() -> Component.literal("Made " + name + " no longer a server operator"), true);
        return 1;
    }

    /** /kill [entity id]: the player, or the entity with that id, takes a generic kill. */
    private int kill(CommandSourceStack source, String args) {
        Entity e = args.isBlank() ? player : player.level().getEntity(Integer.parseInt(args.trim()));
        if (e == null) { source.sendFailure(Component.literal("No entity was found")); return 0; }
        e.hurtServer(player.level(), player.level().damageSources().genericKill(), Float.MAX_VALUE);
        if (!(e instanceof LivingEntity)) e.discard();
        source.sendSuccess(() -> Component.literal("Killed " + e.getName().getString()), true);
        return 1;
    }

    private <T> T lookup(Registry<T> registry, String name) {
        Identifier id = Identifier.parse(name);
        T value = registry.getValue(id);
        // A bare name that matches no minecraft entry is tried again in the mod's namespace, which
        // the game's commands do not do. For example, summon foo looks up minecraft:foo, then
        // <modid>:foo.
        if (value == null && !name.contains(":")) value = registry.getValue(Identifier.fromNamespaceAndPath(mod.modId, name));
        return value;
    }

    private int summon(CommandSourceStack source, String args) {
        String[] a = args.trim().split("\\s+");
        EntityType<?> type = lookup(BuiltInRegistries.ENTITY_TYPE, a[0]);
        if (type == null) { source.sendFailure(Component.literal("Unknown entity type: " + a[0])); return 0; }
        ServerLevel level = player.level();
        Entity e = type.create(level, EntitySpawnReason.COMMAND);
        if (e == null) { source.sendFailure(Component.literal("Unable to summon " + a[0])); return 0; }
        if (a.length >= 4) e.setPos(TeleportCommand.coord(a[1], player.getX()), TeleportCommand.coord(a[2], player.getY()), TeleportCommand.coord(a[3], player.getZ()));
        else e.setPos(player.getX(), player.getY(), player.getZ());
        // a summoned mob is finalized as a spawn (a slime takes its random size)
        if (e instanceof Mob mob) mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()), EntitySpawnReason.COMMAND, null);
        if (!level.addFreshEntity(e)) { source.sendFailure(Component.literal("Unable to summon " + a[0])); return 0; }
        source.sendSuccess(() -> Component.literal("Summoned new " + e.getName().getString() + " (id " + e.getId() + ")"), true);
        return 1;
    }

    private int give(CommandSourceStack source, String args) {
        String[] a = args.trim().split("\\s+");
        Item item = lookup(BuiltInRegistries.ITEM, a[0]);
        if (item == null) { source.sendFailure(Component.literal("Unknown item: " + a[0])); return 0; }
        int count = a.length > 1 ? Integer.parseInt(a[1]) : 1;
        ItemStack stack = new ItemStack(item, count);
        String name = stack.getHoverName().getString();
        if (!player.getInventory().add(stack)) { source.sendFailure(Component.literal("No room for " + name)); return 0; }
        source.sendSuccess(() -> Component.literal("Gave " + count + " [" + name + "] to " + player.getGameProfile().name()), true);
        return count;
    }

    /** The host's seams in the stand-in, set once: they post NeoForge's events where the game does. */
    private static void installHooks() {
        EntityHooks.set(new EntityHooks() {
            private final Map<LivingEntity, DamageContainer> current = new HashMap<>();

            @Override public float incoming(LivingEntity entity, DamageSource source, float amount) {
                DamageContainer container = new DamageContainer(source, amount);
                current.put(entity, container);
                if (cancelled(post(new LivingIncomingDamageEvent(entity, container)))) { current.remove(entity); return -1.0F; }
                return container.getNewDamage();
            }

            @Override public float shieldBlock(LivingEntity entity, DamageSource source, float amount) {
                DamageContainer container = current.computeIfAbsent(entity, e -> new DamageContainer(source, amount));
                LivingShieldBlockEvent event = post(new LivingShieldBlockEvent(entity, container, true));
                return event.getBlocked() ? event.getBlockedDamage() : 0.0F;
            }

            @Override public float damage(LivingEntity entity, DamageSource source, float amount) {
                DamageContainer container = current.computeIfAbsent(entity, e -> new DamageContainer(source, amount));
                container.setNewDamage(amount);
                post(new LivingDamageEvent.Pre(entity, container));
                return container.getNewDamage();
            }

            @Override public void afterDamage(LivingEntity entity, DamageSource source, float amount) {
                DamageContainer container = current.remove(entity);
                if (container == null) container = new DamageContainer(source, amount);
                post(new LivingDamageEvent.Post(entity, container, container.getNewDamage(), amount));
            }

            @Override public boolean death(LivingEntity entity, DamageSource source) {
                current.remove(entity);
                return !cancelled(post(new LivingDeathEvent(entity, source)));
            }

            @Override public float heal(LivingEntity entity, float amount) {
                LivingHealEvent event = post(new LivingHealEvent(entity, amount));
                return cancelled(event) ? 0.0F : event.getAmount();
            }

            @Override public double[] knockback(LivingEntity entity, double strength, double x, double z) {
                LivingKnockBackEvent event = post(new LivingKnockBackEvent(entity, (float) strength, x, z));
                return cancelled(event) ? null : new double[] { event.getStrength(), event.getRatioX(), event.getRatioZ() };
            }

            @Override public float fall(LivingEntity entity, double distance, float multiplier) {
                LivingFallEvent event = post(new LivingFallEvent(entity, distance, multiplier));
                return cancelled(event) ? -1.0F : event.getDamageMultiplier();
            }

            @Override public int startUsingItem(LivingEntity entity, ItemStack stack, int duration) {
                LivingEntityUseItemEvent.Start event = post(new LivingEntityUseItemEvent.Start(entity, stack, duration));
                return cancelled(event) ? 0 : event.getDuration();
            }

            @Override public ItemStack finishUsingItem(LivingEntity entity, ItemStack used, ItemStack result) {
                return post(new LivingEntityUseItemEvent.Finish(entity, used, 0, result)).getResultStack();
            }

            @Override public int experience(LivingEntity entity, Player attacker, int points) {
                LivingExperienceDropEvent event = post(new LivingExperienceDropEvent(entity, attacker, points));
                return cancelled(event) ? 0 : event.getDroppedExperience();
            }

            @Override public boolean changeDimension(Entity entity, ResourceKey<Level> dimension) {
                return !cancelled(post(new EntityTravelToDimensionEvent(entity, dimension)));
            }

            @Override public LivingEntity changeTarget(Mob mob, LivingEntity target) {
                LivingChangeTargetEvent event = post(new LivingChangeTargetEvent(mob, target));
                return cancelled(event) ? mob.getTarget() : event.getNewAboutToBeSetTarget();
            }

            @Override public void drops(LivingEntity entity, DamageSource source) {
                // The event starts with an empty drop list, so only items that listeners add are
                // spawned. In the game the event arrives carrying the drops the entity's loot
                // table and equipment produced.
                LivingDropsEvent event = post(new LivingDropsEvent(entity, source, new ArrayList<>(), entity.getLastHurtByMob() instanceof Player));
                if (!cancelled(event)) for (ItemEntity drop : event.getDrops()) entity.level().addFreshEntity(drop);
            }
        });
        Level.EVENTS = new Level.Events() {
            @Override public boolean entityJoin(Level level, Entity entity) {
                return !cancelled(post(new EntityJoinLevelEvent(entity, level)));
            }

            @Override public void blockChanged(Level level, BlockPos pos, BlockState oldState, BlockState newState) {
                if (running != null && level instanceof ServerLevel server) running.blockChanged(server, pos, newState);
            }
        };
    }

    private void installRuntimeHooks() {
        NetworkRegistry.bufferFactory = raw -> new RegistryFriendlyByteBuf(raw, level.registryAccess());
        IPayloadContext toClient = context(() -> localPlayer, false);
        // each joined player has a client; only the one the launcher plays runs, the others catch up when played (replayClientbound)
        NetworkRegistry.clientContext = p -> server.getPlayerList().getPlayer(p.getUUID()) != null ? toClient : null;
        NetworkRegistry.clientRunning = id -> id.equals(player.getUUID());
        NetworkRegistry.serverContext = () -> { ServerPlayer sender = player; return context(() -> sender, true); };
        // server -> client chat, like the system-chat packet; the client prints it in its chat
        Player.messageSink = (p, message, overlay) -> {
            if (p == player || p == localPlayer) localPlayer.displayClientMessage(message, overlay);
            else if (!overlay && p instanceof ServerPlayer other) print("[chat to " + other.getGameProfile().name() + "] " + message.getString());
            else if (p instanceof ServerPlayer other) {
                // as the launcher's own action bar: the same text sent again every tick prints once a second
                String text = message.getString();
                Map.Entry<String, Integer> last = overlaysTo.get(other.getUUID());
                if (last == null || !last.getKey().equals(text) || server.getTickCount() - last.getValue() >= 20) {
                    print("[actionbar to " + other.getGameProfile().name() + "] " + text);
                    overlaysTo.put(other.getUUID(), Map.entry(text, server.getTickCount()));
                }
            }
        };
    }

    private static IPayloadContext context(java.util.function.Supplier<Player> receiver, boolean serverbound) {
        return new IPayloadContext() {
            @Override public Player player() { return receiver.get(); }
            @Override public void reply(CustomPacketPayload payload) {
                if (serverbound) NetworkRegistry.sendToClient((ServerPlayer) receiver.get(), payload); else NetworkRegistry.sendToServer(payload);
            }
            @Override public boolean serverbound() { return serverbound; }
        };
    }

    // ---- ticks ----

    /** One game tick: the server's, then the client's. */
    public void tick() {
        // The server and client parts run one after the other on the calling thread. The game's
        // integrated server ticks on its own thread instead. Here the two never overlap, and an
        // action the client queues in toServer always runs at the start of the next tick.
        clientToServer();
        NetworkRegistry.flushServerbound();
        List<Runnable> actions = new ArrayList<>(toServer);
        toServer.clear();
        actions.forEach(Runnable::run);
        server.advanceTick();
        post(new ServerTickEvent.Pre(HAVE_TIME, server));
        for (ServerLevel l : server.getAllLevels()) {
            post(new LevelTickEvent.Pre(HAVE_TIME, l));
            l.tick(this::tickEntity);
            post(new LevelTickEvent.Post(HAVE_TIME, l));
        }
        post(new ServerTickEvent.Post(HAVE_TIME, server));
        // The dead player comes back by itself once its death time reaches 20 ticks. The game
        // waits for the respawn button on the death screen.
        if (player.isDeadOrDying() && player.deathTime >= 20) respawn();
        updateChunks();

        NetworkRegistry.flushClientbound();
        List<Runnable> packets = new ArrayList<>(toClient);
        toClient.clear();
        packets.forEach(Runnable::run);
        serverToClient();
        pick();
        post(new ClientTickEvent.Pre());
        mc.tick();
        handleInteractionKeys();
        post(new LevelTickEvent.Pre(HAVE_TIME, clientLevel));
        clientLevel.tick(this::tickEntity);
        post(new LevelTickEvent.Post(HAVE_TIME, clientLevel));
        post(new ClientTickEvent.Post());
        if (renderEachTick) frame();
        collectOutput();
    }

    private void tickEntity(Entity e) {
        if (cancelled(post(new EntityTickEvent.Pre(e)))) return;
        if (e instanceof Player p) {
            post(new PlayerTickEvent.Pre(p));
            e.tick();
            post(new PlayerTickEvent.Post(p));
        } else {
            e.tick();
        }
        post(new EntityTickEvent.Post(e));
    }

    /** The death screen's respawn button and the server's answer: a new player (same id) at the spawn, and a new local player. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void respawn() {
        ServerPlayer old = player;
        old.level().removeEntity(old);
        server.getPlayerList().removePlayer(old);
        ServerLevel spawn = server.overworld();
        ServerPlayer fresh = new ConnectedPlayer(server, spawn, old.getGameProfile());
        fresh.setId(old.getId());
        for (Map.Entry<AttachmentType<?>, Object> a : old.attachmentMap().entrySet())
            if (a.getKey().copyOnDeath()) fresh.setData((AttachmentType) a.getKey(), a.getValue());
        // The respawn point is always the overworld's 0.5, 0.5 column, on its floor. No bed,
        // respawn anchor or world spawn is looked up as the game does.
        fresh.setPos(0.5, spawn.getFloorY(), 0.5);
        post(new PlayerEvent.Clone(fresh, old, true));
        player = fresh;
        server.getPlayerList().addPlayer(fresh);
        spawn.addFreshEntity(fresh);
        post(new PlayerEvent.PlayerRespawnEvent(fresh, false));

        LocalPlayer oldLocal = localPlayer;
        clientLevel.removeEntity(oldLocal);
        copies.remove(oldLocal.getId());
        for (Entity copy : new ArrayList<>(copies.values())) { copies.remove(copy.getId()); tracked.remove(copy.getId()); copy.discard(); copy.onClientRemoval(); clientLevel.removeEntity(copy); }
        if (!spawn.dimension().equals(clientLevel.dimension())) {
            clientLevel = new ClientLevel(spawn.dimension(), spawn.registryAccess());
            sendBlocks(spawn);
            mc.level = clientLevel;
        }
        localPlayer = new LocalPlayer(clientLevel, fresh.getGameProfile());
        localPlayer.setId(fresh.getId());
        localPlayer.setPos(fresh.getX(), fresh.getY(), fresh.getZ());
        clientLevel.addFreshEntity(localPlayer);
        copies.put(fresh.getId(), localPlayer);
        mc.player = localPlayer;
        noteClientPosition();
        post(new ClientPlayerNetworkEvent.Clone(oldLocal, localPlayer));
        print("[host] " + fresh.getGameProfile().name() + " died and respawned");
    }

    /** What the move and input packets carry: the client moves its own player. */
    private void clientToServer() {
        // a server-side move since the last report (a teleport) wins; the client takes it after the server tick
        boolean serverMoved = player.getX() != reportedX || player.getY() != reportedY || player.getZ() != reportedZ;
        if (!serverMoved) {
            // the server moves its player by the client's step, under its own rules, as the game checks a move packet
            Vec3 step = localPlayer.position().subtract(player.position());
            boolean wasOnGround = player.onGround();
            Vec3 from = player.position();
            if (step.lengthSqr() > 0.0) player.move(net.minecraft.world.entity.MoverType.PLAYER, step);
            if (wasOnGround && !localPlayer.onGround() && step.y > 0.0) player.jumpFromGround();
            // a landing clears the vertical motion the server keeps of a push
            if (!wasOnGround && localPlayer.onGround()) player.setDeltaMovement(player.getDeltaMovement().multiply(1.0, 0.0, 1.0));
            player.setOnGround(localPlayer.onGround());
            Vec3 moved = player.position().subtract(from);
            player.doCheckFallDamage(moved.x, moved.y, moved.z, localPlayer.onGround());
            correctClient = player.position().distanceToSqr(localPlayer.position()) > 1.0E-6;
        }
        // the abilities packet: the client starts or stops flying when the server allows it
        if (localPlayer.takeAbilitiesChange()) player.getAbilities().flying = localPlayer.getAbilities().flying && player.mayFly();
        player.setYRot(localPlayer.getYRot());
        player.setXRot(localPlayer.getXRot());
        player.setYHeadRot(localPlayer.getYHeadRot());
        player.setShiftKeyDown(localPlayer.isShiftKeyDown());
        player.setSprinting(localPlayer.isSprinting());
        player.getInventory().setSelectedSlot(localPlayer.getInventory().getSelectedSlot());
        if (clientMenuId >= 0 && localPlayer.containerMenu == localPlayer.inventoryMenu) {
            // the container-close packet
            if (player.containerMenu.containerId == clientMenuId) player.closeContainer();
            clientMenuId = -1;
        }
        if (!serverMoved) noteClientPosition();
    }

    private void noteClientPosition() { reportedX = player.getX(); reportedY = player.getY(); reportedZ = player.getZ(); }

    /** What the entity packets carry: the client's copy of every server entity in range follows it. */
    private void serverToClient() {
        ServerLevel current = player.level();
        if (!current.dimension().equals(clientLevel.dimension())) changeDimension(current);
        for (Entity e : current.getAllEntities()) {
            Entity copy = copies.get(e.getId());
            double range = Math.max(1, e.getType().clientTrackingRange()) * 16.0;
            if (e != player && e.distanceToSqr(player) > range * range) {
                if (copy != null) untrack(copy);
                continue;
            }
            boolean created = copy == null;
            if (copy == null) {
                copy = e instanceof Player p ? new RemotePlayer(clientLevel, p.getGameProfile()) : e.getType().create(clientLevel, EntitySpawnReason.LOAD);
                if (copy == null) continue;
                copy.setId(e.getId());
                copy.setUUID(e.getUUID());
                copy.setPos(e.getX(), e.getY(), e.getZ());
                copy.setYRot(e.getYRot());
                copy.setXRot(e.getXRot());
                copies.put(e.getId(), copy);
                tracked.put(e.getId(), e);
                clientLevel.addFreshEntity(copy);
                post(new PlayerEvent.StartTracking(player, e));
            }
            if (copy != localPlayer) {
                copy.setPos(e.getX(), e.getY(), e.getZ());
                copy.setYRot(e.getYRot());
                copy.setXRot(e.getXRot());
                copy.setYHeadRot(e.getYHeadRot());
                copy.setDeltaMovement(e.getDeltaMovement());
                copy.setOnGround(e.onGround());
            } else {
                // the server moved or pushed the player: the position and motion packets
                if (correctClient || player.getX() != reportedX || player.getY() != reportedY || player.getZ() != reportedZ) {
                    correctClient = false;
                    localPlayer.setPos(player.getX(), player.getY(), player.getZ());
                    noteClientPosition();
                }
                if (player.hurtMarked) {
                    localPlayer.setDeltaMovement(player.getDeltaMovement());
                    player.hurtMarked = false;
                }
            }
            List<SynchedEntityData.DataValue<?>> data = created ? e.getEntityData().getAllValues() : e.getEntityData().packDirty();
            if (data != null && !data.isEmpty()) copy.getEntityData().assignValues(data);
            copyItems(e, copy);
            copyAttributes(e, copy);
            copySyncedAttachments(e, copy);
        }
        for (Entity copy : new ArrayList<>(copies.values()))
            if (copy != localPlayer && current.getEntity(copy.getId()) == null) untrack(copy);
        // the container content packets: the open menu's slots and the carried stack
        AbstractContainerMenu sm = player.containerMenu, cm = localPlayer.containerMenu;
        if (sm.containerId == cm.containerId && sm.getClass() == cm.getClass()) {
            for (int i = 0; i < Math.min(sm.slots.size(), cm.slots.size()); i++)
                if (!ItemStack.matches(sm.getSlot(i).getItem(), cm.getSlot(i).getItem())) cm.getSlot(i).set(sm.getSlot(i).getItem().copy());
            if (!ItemStack.matches(sm.getCarried(), cm.getCarried())) cm.setCarried(sm.getCarried().copy());
        }
    }

    private void untrack(Entity copy) {
        copies.remove(copy.getId());
        Entity e = tracked.remove(copy.getId());
        if (e != null) post(new PlayerEvent.StopTracking(player, e));
        copy.discard();
        copy.onClientRemoval();
        clientLevel.removeEntity(copy);
    }

    /** The respawn packet: the client drops its level and makes one for the player's new dimension. */
    private void changeDimension(ServerLevel to) {
        ResourceKey<Level> from = clientLevel.dimension();
        for (Entity copy : new ArrayList<>(copies.values())) if (copy != localPlayer) untrack(copy);
        clientLevel.removeEntity(localPlayer);
        clientLevel = new ClientLevel(to.dimension(), to.registryAccess());
        sendBlocks(to);
        localPlayer.setLevel(clientLevel);
        localPlayer.setPos(player.getX(), player.getY(), player.getZ());
        noteClientPosition();
        clientLevel.addFreshEntity(localPlayer);
        mc.level = clientLevel;
        post(new PlayerEvent.PlayerChangedDimensionEvent(player, from, to.dimension()));
    }

    /** The attribute packet: the client-syncable attributes' base values and modifiers. */
    private static void copyAttributes(Entity from, Entity to) {
        if (!(from instanceof LivingEntity a) || !(to instanceof LivingEntity b)) return;
        for (AttributeInstance o : a.getAttributes().getSyncableAttributes()) {
            if (!o.getAttribute().value().isClientSyncable()) continue;
            AttributeInstance i = b.getAttributes().getInstance(o.getAttribute());
            if (i != null && (i.getBaseValue() != o.getBaseValue() || !i.getModifiers().equals(o.getModifiers()))) i.replaceFrom(o);
        }
    }

    /** The inventory and equipment packets. */
    private static void copyItems(Entity from, Entity to) {
        if (from instanceof Player a && to instanceof Player b) {
            for (int i = 0; i < a.getInventory().getContainerSize(); i++)
                if (!ItemStack.matches(a.getInventory().getItem(i), b.getInventory().getItem(i))) b.getInventory().setItem(i, a.getInventory().getItem(i).copy());
        } else if (from instanceof LivingEntity a && to instanceof LivingEntity b) {
            for (EquipmentSlot slot : EquipmentSlot.values())
                if (!ItemStack.matches(a.getItemBySlot(slot), b.getItemBySlot(slot))) b.setItemSlot(slot, a.getItemBySlot(slot).copy());
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void copySyncedAttachments(Entity from, Entity to) {
        for (Map.Entry<AttachmentType<?>, Object> a : from.attachmentMap().entrySet()) {
            AttachmentType type = a.getKey();
            if (!type.isSynced()) continue;
            // Every synced attachment goes through its stream codec on each call, changed or not,
            // and serverToClient makes that call for every tracked entity each tick. NeoForge
            // sends an attachment's data only when a sync of it is requested.
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
            try {
                type.syncCodec().encode(buf, a.getValue());
                to.setData(type, type.syncCodec().decode(buf));
            } finally {
                buf.release();
            }
        }
    }

    /** The block-update packet: the client's level takes the server's change on its part of the tick. */
    private void blockChanged(ServerLevel server, BlockPos pos, BlockState state) {
        changedBlocks.computeIfAbsent(server, k -> new LinkedHashMap<>()).put(pos, state);
        toClient.add(() -> { if (clientLevel.dimension().equals(server.dimension())) clientLevel.setBlock(pos, state, 3); });
    }

    /** The chunk packets of a client level just made: the server's changed blocks. */
    private void sendBlocks(ServerLevel server) {
        changedBlocks.getOrDefault(server, Map.of()).forEach((pos, state) -> clientLevel.setBlock(pos, state, 3));
    }

    // ---- menus ----

    /** The local player's server side: its menus open and close the client's screens, as the game's packets do. */
    private final class ConnectedPlayer extends ServerPlayer {
        ConnectedPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
            super(server, level, profile);
            // the particles packet to the client the launcher plays; the rest of the game's packets the host copies each tick
            connection = new net.minecraft.server.network.ServerGamePacketListenerImpl(this) {
                @Override public void send(net.minecraft.network.protocol.Packet<?> packet) {
                    if (packet instanceof net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket particles && ConnectedPlayer.this == player)
                        toClient.add(() -> mc.getConnection().handleParticleEvent(particles));
                }
            };
        }

        @Override public OptionalInt openMenu(MenuProvider provider) { return openMenu(provider, null); }

        @Override public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
            OptionalInt id = super.openMenu(provider);
            if (id.isPresent() && this == player) {
                RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess());
                if (extraData != null) extraData.accept(buf);
                AbstractContainerMenu menu = containerMenu;
                Component title = provider.getDisplayName();
                toClient.add(() -> openScreen(menu.containerId, menu.getType(), title, buf));
            }
            return id;
        }

        /** The abilities packet to the client. */
        @Override public void onUpdateAbilities() {
            net.minecraft.world.entity.player.Abilities a = getAbilities();
            toClient.add(() -> {
                net.minecraft.world.entity.player.Abilities c = localPlayer.getAbilities();
                c.flying = a.flying; c.mayfly = a.mayfly; c.instabuild = a.instabuild; c.invulnerable = a.invulnerable; c.setFlyingSpeed(a.getFlyingSpeed());
            });
        }

        @Override public void closeContainer() {
            boolean open = containerMenu != inventoryMenu;
            super.closeContainer();
            if (open && this == player) toClient.add(Host.this::closeScreen);
        }
    }

    /** The open-screen packet: the client builds its menu from the type (with the server's extra data) and the screen registered for it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void openScreen(int id, MenuType<?> type, Component title, RegistryFriendlyByteBuf extraData) {
        try {
            AbstractContainerMenu menu = type.constructor() instanceof IContainerFactory factory
                    ? factory.create(id, localPlayer.getInventory(), extraData) : type.create(id, localPlayer.getInventory());
            Screen screen = menuScreens.create(type, menu, localPlayer.getInventory(), title);
            if (screen == null) { print("[host] no screen registered for menu " + BuiltInRegistries.MENU.getKey(type)); return; }
            localPlayer.containerMenu = menu;
            clientMenuId = id;
            mc.setScreen(screen);
        } finally {
            extraData.release();
        }
    }

    /** The container-close packet from the server. */
    private void closeScreen() {
        if (clientMenuId < 0) return;
        clientMenuId = -1;
        localPlayer.containerMenu = localPlayer.inventoryMenu;
        if (mc.screen instanceof net.minecraft.client.gui.screens.inventory.MenuAccess<?>) mc.setScreen(null);
    }

    // ---- a frame ----

    /** One frame of the game's render loop: the level's entities and stages, the hand, the HUD layers and the screen (drawing does nothing). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void frame() {
        // The partial tick is fixed at 1, so every render state is built at the entity's
        // end-of-tick position. The game passes a value between 0 and 1 that depends on how far
        // into the tick the frame falls.
        float pt = 1.0F;
        DeltaTracker dt = mc.getDeltaTracker();
        post(new RenderFrameEvent.Pre(dt));
        safely("view", () -> mc.gameRenderer.setupView(pt));
        LevelRenderState state = new LevelRenderState();
        state.gameTime = clientLevel.getGameTime();
        Map<EntityRenderState, EntityRenderer> renderers = new IdentityHashMap<>();
        for (Entity e : clientLevel.entitiesForRendering()) {
            if (e == localPlayer && mc.options.getCameraType().isFirstPerson()) continue;
            EntityRenderer r = mc.getEntityRenderDispatcher().getRenderer(e);
            if (r == null) continue;
            safely("renderer of " + e.getType(), () -> {
                EntityRenderState s = r.createRenderState(e, pt);
                state.entityRenderStates.add(s);
                renderers.put(s, r);
            });
        }
        safely("extract", () -> post(new ExtractLevelRenderStateEvent(clientLevel, mc.gameRenderer.getMainCamera(), state)));
        SubmitNodeStorage nodes = new SubmitNodeStorage();
        PoseStack poses = new PoseStack();
        for (EntityRenderState s : List.copyOf(state.entityRenderStates)) {
            EntityRenderer r = renderers.get(s);
            if (r == null) continue;
            safely("renderer of " + s.entityType, () -> {
                if (r instanceof LivingEntityRenderer lr && s instanceof LivingEntityRenderState ls) {
                    if (cancelled(post(new RenderLivingEvent.Pre(ls, lr, pt, poses, nodes)))) return;
                    r.submit(s, poses, nodes, state.cameraRenderState);
                    post(new RenderLivingEvent.Post(ls, lr, pt, poses, nodes));
                } else {
                    r.submit(s, poses, nodes, state.cameraRenderState);
                }
            });
        }
        Matrix4f m = new Matrix4f();
        safely("level stages", () -> {
            post(new SubmitCustomGeometryEvent(state, nodes, poses));
            post(new RenderLevelStageEvent.AfterSky(state, poses, m));
            post(new RenderLevelStageEvent.AfterOpaqueBlocks(state, poses, m));
            post(new RenderLevelStageEvent.AfterEntities(state, poses, m));
            post(new RenderLevelStageEvent.AfterTranslucentBlocks(state, poses, m));
            post(new RenderLevelStageEvent.AfterTranslucentFeatures(state, poses, m));
            post(new RenderLevelStageEvent.AfterParticles(state, poses, m));
            post(new RenderLevelStageEvent.AfterWeather(state, poses, m));
            post(new RenderLevelStageEvent.AfterLevel(state, poses, m));
        });
        if (mc.options.getCameraType().isFirstPerson()) {
            for (InteractionHand hand : InteractionHand.values())
                safely("hand", () -> {
                    ItemStack stack = localPlayer.getItemInHand(hand);
                    // The hand gets a fixed light value and an equip progress of 0, and only the
                    // main hand swings. The game passes the light at the player and each hand's
                    // current equip and swing progress.
                    if (cancelled(post(new RenderHandEvent(hand, poses, nodes, 0xF000F0, pt, localPlayer.getXRot(),
                            hand == InteractionHand.MAIN_HAND ? localPlayer.getAttackAnim(pt) : 0.0F, 0.0F, stack)))) return;
                    if (hand == InteractionHand.MAIN_HAND && stack.isEmpty() && !localPlayer.isInvisible()) arm(localPlayer.getMainArm(), poses, nodes, pt);
                    else if (!stack.isEmpty()) { ItemStackRenderState item = new ItemStackRenderState(); item.update(stack); item.submit(poses, nodes, 0xF000F0, OverlayTexture.NO_OVERLAY, 0); }
                });
            safely("screen effects", () -> screenEffects(poses));
        }
        safely("submit", () -> new net.minecraft.client.renderer.feature.FeatureRenderDispatcher(nodes).renderAllFeatures());
        lastFrame = state;
        lastSubmits = nodes;
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(mc);
        lastGui = g;
        safely("hud", () -> {
            if (cancelled(post(new RenderGuiEvent.Pre(g, dt)))) return;
            for (RegisterGuiLayersEvent.Layer layer : guiLayers.getLayers()) safely("hud layer " + layer.id(), () -> layer.layer().render(g, dt));
            post(new RenderGuiEvent.Post(g, dt));
        });
        Screen screen = mc.screen;
        if (screen != null) safely("screen", () -> {
            int mx = (int) mc.mouseHandler.getScaledXPos(mc.getWindow()), my = (int) mc.mouseHandler.getScaledYPos(mc.getWindow());
            if (cancelled(post(new ScreenEvent.Render.Pre(screen, g, mx, my, pt)))) return;
            screen.extractRenderState(g, mx, my, pt);
            post(new ScreenEvent.Render.Post(screen, g, mx, my, pt));
        });
        safely("cursor", () -> g.applyCursor(mc.getWindow()));
        post(new RenderFrameEvent.Post(dt));
    }

    /** The first-person arm of an empty main hand: NeoForge's RenderArmEvent, then the player model's arm unless cancelled. */
    @SuppressWarnings("rawtypes")
    private void arm(HumanoidArm side, PoseStack poses, SubmitNodeStorage nodes, float pt) {
        if (!(mc.getEntityRenderDispatcher().getRenderer(localPlayer) instanceof AvatarRenderer r)) return;
        AvatarRenderState s = (AvatarRenderState) r.createRenderState(localPlayer, pt);
        PlayerModel model = (PlayerModel) r.getModel();
        ModelPart part = side == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
        Identifier skin = r.getTextureLocation(s);
        boolean sleeve = side == HumanoidArm.RIGHT ? s.showRightSleeve : s.showLeftSleeve;
        if (cancelled(post(new RenderArmEvent<>(poses, nodes, 0xF000F0, localPlayer, side, part, skin, sleeve)))) return;
        nodes.submitModelPart(part, poses, RenderTypes.entityTranslucent(skin), 0xF000F0, OverlayTexture.NO_OVERLAY, null);
    }

    /** The overlays of the block the eye is in and of burning; each is drawn (nothing) unless its event is cancelled. */
    private void screenEffects(PoseStack poses) {
        BlockPos eye = BlockPos.containing(localPlayer.getEyePosition());
        BlockState in = clientLevel.getBlockState(eye);
        if (!localPlayer.noPhysics && in.isCollisionShapeFullBlock(clientLevel, eye))
            post(new RenderBlockScreenEffectEvent(localPlayer, poses, RenderBlockScreenEffectEvent.OverlayType.BLOCK, in, eye));
        // Only the block and fire overlay events are posted. The game also posts one for water
        // when the eye is under water.
        if (!localPlayer.isSpectator() && localPlayer.isOnFire())
            post(new RenderBlockScreenEffectEvent(localPlayer, poses, RenderBlockScreenEffectEvent.OverlayType.FIRE, Blocks.FIRE.defaultBlockState(), eye));
    }

    private void safely(String what, Runnable r) {
        try {
            r.run();
        } catch (RuntimeException | LinkageError e) {
            mod.errors.add(e);
            System.err.println("[host] " + what + " threw " + e);
            StackTraceElement[] st = e.getStackTrace();
            for (int i = 0; i < Math.min(6, st.length); i++) System.err.println("[host]     at " + st[i]);
        }
    }

    // ---- input ----

    private KeyMapping mapping(String name) {
        return switch (name) {
            case "attack" -> mc.options.keyAttack;
            case "use" -> mc.options.keyUse;
            case "jump" -> mc.options.keyJump;
            case "sneak", "shift" -> mc.options.keyShift;
            case "perspective" -> mc.options.keyTogglePerspective;
            default -> {
                KeyMapping m = KeyMapping.byName("key." + mod.modId + "." + name);
                if (m == null) m = KeyMapping.byName("key." + name);
                yield m != null ? m : KeyMapping.byName(name);
            }
        };
    }

    private void press(KeyMapping m, boolean down, int modifiers) {
        InputConstants.Key key = m.getKey();
        int action = down ? GLFW_PRESS : GLFW_RELEASE;
        if (key.getType() == InputConstants.Type.MOUSE) {
            if (cancelled(post(new InputEvent.MouseButton.Pre(key.getValue(), action, modifiers)))) return;
            if (mc.screen == null) { KeyMapping.set(key, down); if (down) KeyMapping.click(key); }
            post(new InputEvent.MouseButton.Post(key.getValue(), action, modifiers));
        } else {
            InputConstants.setKeyDown(key.getValue(), down);
            // Key events carry scancode 0, and a screen gets only keyPressed and keyReleased,
            // never a typed character. A handler that matches on scancodes or waits for typed text
            // sees nothing here, unlike in the game.
            KeyEvent event = new KeyEvent(key.getValue(), 0, modifiers);
            if (mc.screen != null) {
                if (down) mc.screen.keyPressed(event); else mc.screen.keyReleased(event);
            } else {
                KeyMapping.set(key, down);
                if (down) KeyMapping.click(key);
            }
            post(new InputEvent.Key(event, action));
        }
    }

    /** The vanilla interaction keys, as the client's keybind handling does; the server's part runs on its next tick. */
    private void handleInteractionKeys() {
        if (mc.screen != null) return;
        for (int i = 0; i < 9; i++) while (mc.options.keyHotbarSlots[i].consumeClick()) localPlayer.getInventory().setSelectedSlot(i);
        while (mc.options.keyTogglePerspective.consumeClick()) {
            mc.options.setCameraType(mc.options.getCameraType().cycle());
            print("[camera] " + mc.options.getCameraType().name().toLowerCase(Locale.ROOT));
        }
        while (mc.options.keyAttack.consumeClick()) {
            InputEvent.InteractionKeyMappingTriggered event = post(new InputEvent.InteractionKeyMappingTriggered(0, mc.options.keyAttack, InteractionHand.MAIN_HAND));
            if (cancelled(event)) continue;
            if (event.shouldSwingHand()) localPlayer.swing(InteractionHand.MAIN_HAND);
            Entity target = lookedAt(clientLevel, localPlayer);
            if (target != null) {
                int id = target.getId();
                toServer.add(() -> {
                    player.swing(InteractionHand.MAIN_HAND);
                    Entity t = player.level().getEntity(id);
                    if (t != null && !cancelled(post(new AttackEntityEvent(player, t)))) player.attack(t);
                });
            } else {
                BlockHitResult hit = blockLookedAt(clientLevel, localPlayer);
                if (hit.getType() == HitResult.Type.BLOCK) {
                    if (cancelled(post(new PlayerInteractEvent.LeftClickBlock(localPlayer, hit.getBlockPos(), hit.getDirection(), PlayerInteractEvent.LeftClickBlock.Action.START)))) continue;
                    destroying = hit.getBlockPos();
                    destroyProgress = 0.0F;
                    toServer.add(() -> startDestroy(hit));
                } else {
                    toServer.add(() -> player.swing(InteractionHand.MAIN_HAND));
                }
            }
        }
        if (destroying != null) continueDestroy();
        while (mc.options.keyUse.consumeClick()) {
            for (InteractionHand hand : InteractionHand.values()) {
                InputEvent.InteractionKeyMappingTriggered event = post(new InputEvent.InteractionKeyMappingTriggered(1, mc.options.keyUse, hand));
                if (cancelled(event)) break;
                toServer.add(() -> use(player, player.level(), hand));
                InteractionResult result = use(localPlayer, clientLevel, hand);
                if (result.consumesAction() && event.shouldSwingHand()) localPlayer.swing(hand);
                if (!(result instanceof InteractionResult.Pass)) break;
            }
        }
        if (!mc.options.keyUse.isDown() && localPlayer.isUsingItem()) {
            localPlayer.releaseUsingItem();
            toServer.add(() -> { if (player.isUsingItem()) player.releaseUsingItem(); });
        }
    }

    /** The block the client is breaking (attack held on it) and how far, 0 to 1; the block the server was told of. */
    private BlockPos destroying, serverDestroying;
    private float destroyProgress;

    /** Attack still held on the same block: the break goes on, 1/(30 x hardness) a tick (bare hands, no tool speeds); done, the server destroys it. */
    private void continueDestroy() {
        BlockPos pos = destroying;
        BlockHitResult hit = blockLookedAt(clientLevel, localPlayer);
        if (!mc.options.keyAttack.isDown() || lookedAt(clientLevel, localPlayer) != null || hit.getType() != HitResult.Type.BLOCK || !hit.getBlockPos().equals(pos)
                || cancelled(post(new PlayerInteractEvent.LeftClickBlock(localPlayer, pos, hit.getDirection(), PlayerInteractEvent.LeftClickBlock.Action.CLIENT_HOLD)))) {
            destroying = null;
            toServer.add(() -> { if (pos.equals(serverDestroying)) { serverDestroying = null; post(new PlayerInteractEvent.LeftClickBlock(player, pos, hit.getDirection(), PlayerInteractEvent.LeftClickBlock.Action.ABORT)); } });
            return;
        }
        float hardness = clientLevel.getBlockState(pos).getDestroySpeed(clientLevel, pos);
        if (hardness < 0.0F) return;
        // The 1/30 rate applies even to a block that needs a tool, where the game drops to 1/100
        // when the player cannot harvest it. Stone, with hardness 1.5, gains 1/45 a tick and
        // breaks after about 45 held ticks. A hardness of 0 breaks on the tick of the click
        // itself, since this runs right after the click is handled. A negative hardness never
        // progresses.
        destroyProgress += hardness == 0.0F ? 1.0F : 1.0F / (hardness * 30.0F);
        if (destroyProgress < 1.0F) return;
        destroying = null;
        toServer.add(() -> { if (pos.equals(serverDestroying)) { serverDestroying = null; destroyBlock(pos); } });
    }

    /** The server's start of a break: refused when LeftClickBlock is cancelled; a creative player breaks the block at once. */
    private void startDestroy(BlockHitResult hit) {
        serverDestroying = null;
        if (cancelled(post(new PlayerInteractEvent.LeftClickBlock(player, hit.getBlockPos(), hit.getDirection(), PlayerInteractEvent.LeftClickBlock.Action.START)))) return;
        if (player.isCreative()) destroyBlock(hit.getBlockPos()); else serverDestroying = hit.getBlockPos();
    }

    /** The server destroys a block the player broke, unless BreakBlockEvent is cancelled. */
    private void destroyBlock(BlockPos pos) {
        ServerLevel l = player.level();
        BlockState state = l.getBlockState(pos);
        if (state.isAir() || cancelled(post(new BreakBlockEvent(l, pos, state, player)))) return;
        l.destroyBlock(pos, !player.isCreative(), player);
    }

    /** The game renderer's pick: what the crosshair is on. */
    private void pick() {
        EntityHitResult target = entityHit(clientLevel, localPlayer);
        mc.hitResult = target != null ? target : blockLookedAt(clientLevel, localPlayer);
    }

    /** One side's use click: the entity looked at, else the block, then the item itself; PASS when nothing took it (the other hand tries). */
    private static InteractionResult use(Player p, Level l, InteractionHand hand) {
        EntityHitResult entityHit = entityHit(l, p);
        if (entityHit != null) {
            Entity target = entityHit.getEntity();
            if (cancelled(post(new PlayerInteractEvent.EntityInteract(p, hand, target)))) return InteractionResult.SUCCESS;
            InteractionResult result = target.interact(p, hand, entityHit.getLocation().subtract(target.position()));
            if (result.consumesAction()) return result;
        } else {
            BlockHitResult hit = blockLookedAt(l, p);
            if (hit.getType() == HitResult.Type.BLOCK) {
                if (cancelled(post(new PlayerInteractEvent.RightClickBlock(p, hand, hit.getBlockPos(), hit)))) return InteractionResult.SUCCESS;
                ItemStack stack = p.getItemInHand(hand);
                // a use on the block that is not PASS (a success or a failure) ends the use
                InteractionResult result = stack.isEmpty() ? InteractionResult.PASS : stack.useOn(new UseOnContext(p, hand, hit));
                if (!(result instanceof InteractionResult.Pass)) return result;
            }
        }
        if (p.getItemInHand(hand).isEmpty()) return InteractionResult.PASS;
        if (cancelled(post(new PlayerInteractEvent.RightClickItem(p, hand)))) return InteractionResult.SUCCESS;
        InteractionResult result = p.getItemInHand(hand).use(l, p, hand);
        // the hand takes what the use turned the held stack into (an equipped item's remainder)
        if (result instanceof InteractionResult.Success s && s.heldItemTransformedTo() != null) p.setItemInHand(hand, s.heldItemTransformedTo());
        return result.consumesAction() ? result : InteractionResult.PASS;
    }

    private static BlockHitResult blockLookedAt(Level l, Player p) {
        Vec3 eye = p.getEyePosition();
        // Reach is fixed at 4.5 blocks here and at 3 for entities in entityHit. These are the
        // defaults of the game's block and entity interaction range attributes, but the attributes
        // are never read, so changing them alters nothing.
        return l.clip(new ClipContext(eye, eye.add(p.getLookAngle().scale(4.5)), ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p));
    }

    /** The entity the player looks at within reach (the crosshair's entity hit), or null. */
    private static Entity lookedAt(Level l, Player p) {
        EntityHitResult hit = entityHit(l, p);
        return hit == null ? null : hit.getEntity();
    }

    private static EntityHitResult entityHit(Level l, Player p) {
        Vec3 eye = p.getEyePosition(), end = eye.add(p.getLookAngle().scale(3.0));
        EntityHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (Entity e : l.getAllEntities()) {
            if (e == p || e.getId() == p.getId() || !e.isPickable() || e.isSpectator()) continue;
            AABB box = e.getBoundingBox().inflate(e.getPickRadius());
            Vec3 at = box.contains(eye) ? eye : box.clip(eye, end).orElse(null);
            if (at == null) continue;
            double d = eye.distanceToSqr(at);
            if (d < bestDist) { bestDist = d; best = new EntityHitResult(e, at); }
        }
        return best;
    }

    // ---- lines ----

    /** Runs one typed line and returns what the game printed meanwhile. */
    public String run(String line) {
        line = line.trim();
        try {
            if (line.isEmpty() || line.startsWith("#")) return "";
            String[] w = line.split("\\s+");
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "key", "hold", "release" -> key(w);
                case "scroll" -> scroll(num(w, 1, null));
                case "frame" -> { int n = (int) num(w, 1, 1.0); for (int i = 0; i < n; i++) frame(); }
                case "render" -> { renderEachTick = w.length < 2 || !w[1].equals("off"); print("render each tick: " + (renderEachTick ? "on" : "off")); }
                case "look" -> { look((float) num(w, 1, null), (float) num(w, 2, null)); tick(); }
                case "tooltip" -> tooltip(w.length > 1 ? w[1].toLowerCase(Locale.ROOT) : "");
                case "tick" -> { int n = (int) num(w, 1, 1.0); for (int i = 0; i < n; i++) tick(); }
                case "click" -> { if (w.length > 2) clickAt(num(w, 1, null), num(w, 2, null), w.length > 3 && w[3].equalsIgnoreCase("right") ? 1 : 0); else click((int) num(w, 1, null)); }
                case "mouse" -> mouse(num(w, 1, null), num(w, 2, null));
                case "join" -> join(w);
                case "as" -> as(w);
                case "slot" -> slot((int) num(w, 1, null), w.length > 2 ? w[2].toLowerCase(Locale.ROOT) : "");
                case "close" -> { if (mc.screen != null) mc.screen.onClose(); else print("no screen open"); tick(); }
                case "status" -> status();
                case "config" -> config();
                case "creative" -> creative();
                case "quit" -> quit();
                default -> {
                    if (!line.startsWith("/")) { print("unknown input: " + line + " (try /<command>, key, hold, release, scroll, look, tooltip, tick, click, mouse, slot, close, config, creative, status, join, as, frame, render on|off, quit)"); break; }
                    // the chat-command packet: the server runs it before its next tick
                    String command = line;
                    toServer.add(() -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command));
                    tick();
                }
            }
        } catch (BadInput e) {
            print(e.getMessage());
        } catch (RuntimeException | LinkageError e) {
            print("error: " + e);
            mod.errors.add(e);
            StackTraceElement[] st = e.getStackTrace();
            for (int i = 0; i < Math.min(8, st.length); i++) System.err.println("[host]     at " + st[i]);
        }
        collectOutput();
        return takeOutput();
    }

    private static final class BadInput extends RuntimeException {
        BadInput(String message) { super(message); }
    }

    /** The i-th word as a number, or the default when absent (null: required). */
    private static double num(String[] w, int i, Double fallback) {
        if (i >= w.length) {
            if (fallback == null) throw new BadInput("missing number after " + String.join(" ", w));
            return fallback;
        }
        try { return Double.parseDouble(w[i]); } catch (NumberFormatException e) { throw new BadInput("not a number: " + w[i]); }
    }

    /** key / hold / release [shift+]<name> [ticks]: a press held for some ticks then released; a press kept down; a release. */
    private void key(String[] w) {
        String verb = w[0].toLowerCase(Locale.ROOT);
        if (w.length < 2) { print("usage: " + verb + " [shift+]<name>" + (verb.equals("key") ? " [ticks]" : "")); return; }
        String name = w[1];
        boolean shift = name.startsWith("shift+");
        if (shift) name = name.substring(6);
        KeyMapping m = mapping(name);
        if (m == null) {
            StringBuilder known = new StringBuilder();
            for (KeyMapping k : KeyMapping.all()) known.append(' ').append(k.getName().replace("key." + mod.modId + ".", "").replace("key.", ""));
            print("no key mapping " + name + "; known:" + known);
            return;
        }
        int mods = shift ? GLFW_MOD_SHIFT : 0;
        if (!verb.equals("release")) {
            if (shift) press(mc.options.keyShift, true, GLFW_MOD_SHIFT);
            press(m, true, mods);
            if (verb.equals("hold")) { tick(); return; }
            int ticks = (int) num(w, 2, 1.0);
            for (int i = 0; i < ticks; i++) tick();
        }
        press(m, false, mods);
        if (shift) press(mc.options.keyShift, false, 0);
        tick();
    }

    /** The mouse turning the player to yaw and pitch at the configured sensitivity, as NeoForge's turn event leaves it (a sensitivity of -1/3 turns nothing). */
    private void look(float yaw, float pitch) {
        CalculatePlayerTurnEvent turn = post(new CalculatePlayerTurnEvent(MOUSE_SENSITIVITY, false));
        double f = turn.getMouseSensitivity() * 0.6 + 0.2, base = MOUSE_SENSITIVITY * 0.6 + 0.2;
        double scale = f * f * f / (base * base * base);
        float y = (float) (localPlayer.getYRot() + (yaw - (double) localPlayer.getYRot()) * scale);
        float x = (float) Math.clamp(localPlayer.getXRot() + (pitch - (double) localPlayer.getXRot()) * scale, -90.0, 90.0);
        localPlayer.setYRot(y);
        localPlayer.setYHeadRot(y);
        localPlayer.setXRot(x);
    }

    /** tooltip [slot n|head|chest|legs|feet|offhand]: the lines the client shows for the held item, a slot of the open menu or a worn item. */
    private void tooltip(String which) {
        ItemStack stack;
        if (which.isEmpty()) stack = localPlayer.getMainHandItem();
        else if (which.matches("\\d+")) {
            int n = Integer.parseInt(which);
            if (n >= localPlayer.containerMenu.slots.size()) { print("no slot " + n + " (" + localPlayer.containerMenu.slots.size() + " slots)"); return; }
            stack = localPlayer.containerMenu.getSlot(n).getItem();
        } else {
            EquipmentSlot slot = null;
            for (EquipmentSlot s : EquipmentSlot.values()) if (s.getName().equals(which)) slot = s;
            if (slot == null) { print("usage: tooltip [<slot>|head|chest|legs|feet|offhand]"); return; }
            stack = localPlayer.getItemBySlot(slot);
        }
        if (stack.isEmpty()) { print("[tooltip] nothing"); return; }
        // the item's own lines, then NeoForge's tooltip event
        List<Component> lines = new ArrayList<>();
        lines.add(stack.getHoverName());
        Item.TooltipContext context = Item.TooltipContext.of(clientLevel);
        // Only the hover name and the item's own appendHoverText lines are gathered, with the
        // advanced flag always off. The game's full tooltip also lists data components such as
        // enchantments, attribute modifiers and lore, so ItemTooltipEvent listeners see this
        // shorter list.
        stack.getItem().appendHoverText(stack, context, TooltipDisplay.DEFAULT, lines::add, TooltipFlag.NORMAL);
        post(new ItemTooltipEvent(stack, localPlayer, lines, TooltipFlag.NORMAL, context));
        for (Component line : lines) print("[tooltip] " + line.getString());
    }

    /** The mouse wheel: the screen scrolls, or else the hotbar selection moves. */
    private void scroll(double dy) {
        double x = mc.mouseHandler.getScaledXPos(mc.getWindow()), y = mc.mouseHandler.getScaledYPos(mc.getWindow());
        if (!cancelled(post(new InputEvent.MouseScrollingEvent(0, dy, x, y)))) {
            if (mc.screen != null) mc.screen.mouseScrolled(x, y, 0, dy);
            else if (dy != 0) {
                int slot = Math.floorMod(localPlayer.getInventory().getSelectedSlot() - (int) Math.signum(dy), 9);
                localPlayer.getInventory().setSelectedSlot(slot);
            }
        }
        tick();
    }

    private List<AbstractWidget> buttons(Screen screen) {
        List<AbstractWidget> list = new ArrayList<>();
        for (Object o : screen.children()) if (o instanceof AbstractWidget b) list.add(b);
        return list;
    }

    private void click(int n) {
        if (mc.screen == null) { print("no screen open"); return; }
        List<AbstractWidget> buttons = buttons(mc.screen);
        if (n < 0 || n >= buttons.size()) { print("no button " + n + " (" + buttons.size() + " buttons)"); return; }
        AbstractWidget b = buttons.get(n);
        double x = b.getX() + b.getWidth() / 2.0, y = b.getY() + b.getHeight() / 2.0;
        mc.screen.mouseClicked(new net.minecraft.client.input.MouseButtonEvent(x, y, 0), false);
        if (mc.screen != null) mc.screen.mouseReleased(new net.minecraft.client.input.MouseButtonEvent(x, y, 0));
        tick();
    }

    /** mouse <x> <y>: the pointer moves to that point (GUI coordinates, as the screen gets them). */
    private void mouse(double x, double y) {
        var window = mc.getWindow();
        mc.mouseHandler.setPosition(x * window.getScreenWidth() / window.getGuiScaledWidth(), y * window.getScreenHeight() / window.getGuiScaledHeight());
    }

    /** click <x> <y> [right]: the left (or right) button pressed and released at that point, passed to the open screen as the mouse handler does. */
    private void clickAt(double x, double y, int button) {
        if (mc.screen == null) { print("no screen open"); return; }
        mouse(x, y);
        for (int action : new int[] { GLFW_PRESS, GLFW_RELEASE }) {
            if (cancelled(post(new InputEvent.MouseButton.Pre(button, action, 0)))) continue;
            MouseButtonEvent event = new MouseButtonEvent(x, y, button);
            if (mc.screen != null && action == GLFW_PRESS) mc.screen.mouseClicked(event, false);
            else if (mc.screen != null) mc.screen.mouseReleased(event);
            post(new InputEvent.MouseButton.Post(button, action, 0));
        }
        tick();
    }

    /** join <name> [x z]: another player logs in on the integrated server (an operator: the game is open with commands allowed). */
    private void join(String[] w) {
        if (w.length < 2) { print("usage: join <name> [x z]"); return; }
        String name = w[1];
        if (server.getPlayerList().getPlayerByName(name) != null) { print(name + " is already in the game"); return; }
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerLevel spawn = server.overworld();
        ServerPlayer joined = new ConnectedPlayer(server, spawn, profile);
        joined.setPos(num(w, 2, 0.5), spawn.getFloorY(), num(w, 3, 0.5));
        server.getPlayerList().op(profile);
        server.getPlayerList().addPlayer(joined);
        spawn.addFreshEntity(joined);
        mc.getConnection().addPlayer(profile);
        post(new PlayerEvent.PlayerLoggedInEvent(joined));
        print("[host] " + name + " joined the game (id " + joined.getId() + ")");
        tick();
    }

    /** as <name>: from now on the launcher's client plays that player; the one it played stays in the world. */
    private void as(String[] w) {
        ServerPlayer next = w.length < 2 ? null : server.getPlayerList().getPlayerByName(w[1]);
        if (next == null) { print(w.length < 2 ? "usage: as <name>" : "no player " + w[1] + " (join <name> first)"); return; }
        if (next == player) { print("already playing " + w[1]); return; }
        if (mc.screen != null) { mc.screen.onClose(); tick(); }
        for (KeyMapping m : KeyMapping.all()) if (m.isDown()) press(m, false, 0);
        // the client's entities were its player's view: they go, and come back as the new player tracks them
        for (Entity copy : new ArrayList<>(copies.values())) if (copy != localPlayer) untrack(copy);
        clientLevel.removeEntity(localPlayer);
        copies.remove(localPlayer.getId());
        player = next;
        if (next.containerMenu != next.inventoryMenu) next.closeContainer();
        clientMenuId = -1;
        ServerLevel l = next.level();
        if (!l.dimension().equals(clientLevel.dimension())) {
            clientLevel = new ClientLevel(l.dimension(), l.registryAccess());
            sendBlocks(l);
            mc.level = clientLevel;
        }
        localPlayer = new LocalPlayer(clientLevel, next.getGameProfile());
        localPlayer.setId(next.getId());
        localPlayer.setPos(next.getX(), next.getY(), next.getZ());
        localPlayer.setYRot(next.getYRot());
        localPlayer.setYHeadRot(next.getYHeadRot());
        localPlayer.setXRot(next.getXRot());
        localPlayer.getInventory().setSelectedSlot(next.getInventory().getSelectedSlot());
        localPlayer.getEntityData().assignValues(next.getEntityData().getAllValues());
        copyItems(next, localPlayer);
        copyAttributes(next, localPlayer);
        copySyncedAttachments(next, localPlayer);
        clientLevel.addFreshEntity(localPlayer);
        copies.put(next.getId(), localPlayer);
        mc.player = localPlayer;
        noteClientPosition();
        serverToClient();
        // one process runs the one client: it takes up what this player's client last knew, without reopening its screens
        NetworkRegistry.replayClientbound(next.getUUID());
        if (mc.screen != null) mc.setScreen(null);
        print("[host] playing " + next.getGameProfile().name());
        tick();
    }

    /** The mod list's Config button: the screen the mod's config screen factory makes, over the open one. */
    private void config() {
        var factory = mod.container.getCustomExtension(IConfigScreenFactory.class);
        if (factory.isEmpty()) { print("no config screen"); return; }
        mc.setScreen(factory.get().createScreen(mod.container, mc.screen));
        tick();
    }

    /** slot <n> [right|shift|<hotbar 1-9>]: a click on the n-th slot of the open menu (the player's inventory menu when none), on both sides. */
    private void slot(int n, String how) {
        AbstractContainerMenu menu = localPlayer.containerMenu;
        if (n != AbstractContainerMenu.SLOT_CLICKED_OUTSIDE && (n < 0 || n >= menu.slots.size())) { print("no slot " + n + " (" + menu.slots.size() + " slots)"); return; }
        ContainerInput input = how.equals("shift") ? ContainerInput.QUICK_MOVE : how.matches("[1-9]") ? ContainerInput.SWAP : ContainerInput.PICKUP;
        int button = how.equals("right") ? 1 : input == ContainerInput.SWAP ? Integer.parseInt(how) - 1 : 0;
        menu.clicked(n, button, input, localPlayer);
        int id = menu.containerId;
        toServer.add(() -> { if (player.containerMenu.containerId == id) player.containerMenu.clicked(n, button, input, player); });
        tick();
        ItemStack carried = localPlayer.containerMenu.getCarried();
        print("slot " + n + ": " + describe(n >= 0 && n < localPlayer.containerMenu.slots.size() ? localPlayer.containerMenu.getSlot(n).getItem() : ItemStack.EMPTY)
                + (carried.isEmpty() ? "" : ", carrying " + describe(carried)));
    }

    private void status() {
        print(String.format(Locale.ROOT, "player %s health %.1f/%.1f in %s at %.2f %.2f %.2f yaw %.1f pitch %.1f holding %s%s%s",
                player.getGameProfile().name(), player.getHealth(), player.getMaxHealth(), player.level().dimension().identifier(), player.getX(), player.getY(), player.getZ(),
                player.getYRot(), player.getXRot(), describe(player.getMainHandItem()), player.getAbilities().flying ? " flying" : "", player.isSprinting() ? " sprinting" : ""));
        attachments(player, "  ");
        for (ServerPlayer other : server.getPlayerList().getPlayers()) {
            if (other == player) continue;
            print(String.format(Locale.ROOT, "  player %s (id %d) health %.1f/%.1f in %s at %.2f %.2f %.2f", other.getGameProfile().name(), other.getId(),
                    other.getHealth(), other.getMaxHealth(), other.level().dimension().identifier(), other.getX(), other.getY(), other.getZ()));
            attachments(other, "    ");
        }
        for (Entity e : player.level().getAllEntities()) {
            if (e instanceof ServerPlayer || e.distanceToSqr(player) > 32 * 32) continue;
            String health = e instanceof LivingEntity l ? String.format(Locale.ROOT, " health %.1f/%.1f", l.getHealth(), l.getMaxHealth()) : "";
            print(String.format(Locale.ROOT, "  entity %d %s at %.2f %.2f %.2f%s", e.getId(), BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()),
                    e.getX(), e.getY(), e.getZ(), health));
            attachments(e, "    ");
        }
        AbstractContainerMenu menu = player.containerMenu;
        if (menu != player.inventoryMenu) print("  menu " + menu.getClass().getSimpleName() + " (" + menu.slots.size() + " slots)" + slotList(menu));
    }

    /** The entity's energy attachments, one a line under its own. */
    private void attachments(Entity e, String indent) {
        for (Map.Entry<AttachmentType<?>, Object> a : e.attachmentMap().entrySet()) {
            Identifier id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(a.getKey());
            if (id != null && id.getPath().contains("energy")) print(indent + id + " = " + a.getValue());
        }
    }

    private static String slotList(AbstractContainerMenu menu) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < menu.slots.size(); i++)
            if (!menu.getSlot(i).getItem().isEmpty()) sb.append(sb.length() == 0 ? ": " : ", ").append(i).append('=').append(describe(menu.getSlot(i).getItem()));
        if (!menu.getCarried().isEmpty()) sb.append("; carrying ").append(describe(menu.getCarried()));
        return sb.toString();
    }

    private static String describe(ItemStack stack) {
        if (stack.isEmpty()) return "nothing";
        return stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    private void quit() {
        if (quit) return;
        quit = true;
        post(new ClientPlayerNetworkEvent.LoggingOut(localPlayer));
        for (ServerPlayer p : new ArrayList<>(server.getPlayerList().getPlayers())) post(new PlayerEvent.PlayerLoggedOutEvent(p));
        post(new ServerStoppingEvent(server));
        post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
        post(new GameShuttingDownEvent());
        collectOutput();
        print("bye");
    }

    /** What the game printed while starting (chat on login and the like). */
    public String startOutput() { return startOutput; }
    public MinecraftServer server() { return server; }
    public ServerPlayer player() { return player; }
    public LocalPlayer localPlayer() { return localPlayer; }
    public ClientLevel clientLevel() { return clientLevel; }
    public Minecraft minecraft() { return mc; }
    public String modId() { return mod.modId; }
    /** The last frame's level render state and what it submitted. */
    public LevelRenderState lastFrame() { return lastFrame; }
    public SubmitNodeStorage lastSubmits() { return lastSubmits; }
    public GuiGraphicsExtractor lastGui() { return lastGui; }

    public boolean hasQuit() { return quit; }

    /** Exceptions the mod's listeners threw so far. */
    public List<Throwable> errors() { return mod.errors; }

    // ---- output ----

    private void print(String s) { out.append(s).append('\n'); }

    private String takeOutput() { String s = out.toString(); out.setLength(0); return s; }

    /** Chat and action-bar lines the client shows, and screens opened or closed. */
    private void collectOutput() {
        List<Component> chat = mc.gui.chat();
        for (; chatShown < chat.size(); chatShown++) print("[chat] " + chat.get(chatShown).getString());
        // a new action-bar message; the same text sent again every tick (a HUD line) prints once a second
        Component overlay = mc.gui.overlayMessage();
        if (overlay != null && overlay != lastOverlayMessage) {
            String text = overlay.getString();
            if (!text.equals(lastOverlay) || server.getTickCount() - lastOverlayTick >= 20) {
                print("[actionbar] " + text);
                lastOverlay = text;
                lastOverlayTick = server.getTickCount();
            }
        }
        lastOverlayMessage = overlay;
        Screen screen = mc.screen;
        if (screen != shownScreen) {
            shownScreen = screen;
            if (screen == null) print("[screen] closed");
            else {
                StringBuilder sb = new StringBuilder("[screen] " + screen.getClass().getName() + " \"" + screen.getTitle().getString() + "\" " + screen.width + "x" + screen.height);
                List<AbstractWidget> buttons = buttons(screen);
                for (int i = 0; i < buttons.size(); i++) sb.append(i == 0 ? " buttons:" : "").append(" [").append(i).append("] ").append(buttons.get(i).getMessage().getString());
                print(sb.toString());
            }
        }
    }

}
