// Stand-in for Minecraft's client class: plain, not the game (one instance; the host's launcher fills player/level and runs ticks).
package net.minecraft.client;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
public class Minecraft {
    private static Minecraft instance;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui;
    public final GameRenderer gameRenderer = new GameRenderer();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final ParticleEngine particleEngine = new ParticleEngine();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public HitResult hitResult;
    private Entity cameraEntity;
    private final Window window = new Window();
    private final DeltaTracker.Timer deltaTracker = new DeltaTracker.Timer();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();
    private final TextureManager textureManager = new TextureManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private ClientPacketListener connection;
    private ResourceManager resourceManager;
    private boolean paused, windowActive = true;
    private long clientTicks;

    protected Minecraft() {
        gui = new Gui(this);
        net.minecraft.network.chat.contents.KeybindContents.nameResolver = name -> {
            KeyMapping mapping = KeyMapping.byName(name);
            return mapping == null ? name : mapping.getTranslatedKeyMessage().getString();
        };
    }
    public static Minecraft getInstance() {
        // Created on first call here; the game builds its single instance once at startup, and
        // getInstance only returns it.
        if (instance == null) instance = new Minecraft();
        return instance;
    }
    public Window getWindow() { return window; }
    public DeltaTracker getDeltaTracker() { return deltaTracker; }
    public DeltaTracker.Timer timer() { return deltaTracker; }
    public SoundManager getSoundManager() { return soundManager; }
    public MusicManager getMusicManager() { return musicManager; }
    public TextureManager getTextureManager() { return textureManager; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public ClientPacketListener getConnection() { return connection; }
    public void setConnection(ClientPacketListener connection) { this.connection = connection; }
    public ResourceManager getResourceManager() { if (resourceManager == null) resourceManager = ResourceManager.classpath("assets"); return resourceManager; }
    public void setResourceManager(ResourceManager manager) { resourceManager = manager; }
    public Entity getCameraEntity() { return cameraEntity != null ? cameraEntity : player; }
    public void setScreen(Screen screen) { gui.setScreen(screen); }
    public boolean isPaused() { return paused; }
    public void setPaused(boolean paused) { this.paused = paused; deltaTracker.setPaused(paused); }
    /**
     * Always true in this stub; the game reports whether its window has focus.
     */
    public boolean isWindowActive() { return windowActive; }
    public long clientTicks() { return clientTicks; }
    /** What the crosshair points at: the nearest pickable entity within reach, else the block ray hit (the game's GameRenderer.pick). */
    public void pick() {
        if (player == null || level == null) { hitResult = null; return; }
        net.minecraft.world.phys.Vec3 eye = player.getEyePosition(1.0F), look = player.getViewVector(1.0F);
        double blockRange = player.blockInteractionRange(), entityRange = player.entityInteractionRange();
        HitResult block = level.clip(new net.minecraft.world.level.ClipContext(eye, eye.add(look.scale(blockRange)),
                net.minecraft.world.level.ClipContext.Block.OUTLINE, net.minecraft.world.level.ClipContext.Fluid.NONE, player));
        double best = block.getType() == HitResult.Type.MISS ? entityRange * entityRange : Math.min(entityRange * entityRange, block.getLocation().distanceToSqr(eye));
        net.minecraft.world.phys.Vec3 end = eye.add(look.scale(entityRange));
        HitResult result = block;
        for (Entity e : level.getEntities(player, player.getBoundingBox().expandTowards(look.scale(entityRange)).inflate(1.0), e -> !e.isSpectator() && e.isPickable())) {
            var hit = e.getBoundingBox().inflate(e.getPickRadius()).clip(eye, end);
            if (hit.isPresent() && hit.get().distanceToSqr(eye) < best) { best = hit.get().distanceToSqr(eye); result = new net.minecraft.world.phys.EntityHitResult(e, hit.get()); }
        }
        hitResult = result;
    }
    /** One client tick of the stand-in: open screen, camera, particles, sounds (events are posted by the host). */
    public void tick() {
        clientTicks++;
        if (gui.screen() != null) gui.screen().tick();
        Camera camera = gameRenderer.mainCamera();
        // The camera takes an entity only while it has none, so a later change of camera entity is
        // not followed; the game hands the current camera entity to its camera every frame.
        if (camera.entity() == null && getCameraEntity() != null) camera.setEntity(getCameraEntity());
        camera.tick();
        camera.alignWithEntity(1.0F);
        pick();
        if (!paused) particleEngine.tick();
        soundManager.tick(paused);
    }
}
