// Stand-in for Photon's FXRuntime: one running instance of an FX; ages on ticks, its emitters are extracted each frame; draws nothing.
package com.lowdragmc.photon.client.fx;

import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.emitter.Emitter;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;

import com.lowdragmc.photon.client.render.PhotonFXRenderState;
import com.lowdragmc.photon.client.render.PhotonStage;
import com.lowdragmc.photon.client.render.PhotonWorldRenderState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class FXRuntime {
    private static final List<FXRuntime> LIVE = new ArrayList<>();
    /** The emitters' bakes extracted with the level's render state this frame, or null. */
    private static PhotonFXRenderState extracted;

    public final FX fx;
    public final IFXObject root = new Root();
    private IEffectExecutor executor;
    private int age;
    private int sinceDestroyed;
    private boolean destroyed;
    private boolean immediate;

    public FXRuntime(FX fx) {
        this.fx = fx;
    }

    public IFXObject getRoot() {
        return root;
    }


    /** Starts the effect under an executor, which poses the root from then on. */
    public void emit(IEffectExecutor executor) {
        this.executor = executor;
        for (IFXObject object : fx.getFxData().objects()) {
            if (object instanceof Emitter emitter) emitter.setEffectExecutor(executor);
        }
        if (!LIVE.contains(this)) LIVE.add(this);
    }

    /** Immediate discards the particles at once; otherwise the live particles drain first. */
    public void destroy(boolean immediate) {
        this.destroyed = true;
        this.immediate |= immediate;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public boolean isFinished() {
        if (destroyed) return immediate || sinceDestroyed >= drainTicks();
        int longest = 0;
        for (IFXObject object : fx.getFxData().objects()) {
            if (!(object instanceof ParticleEmitter emitter)) continue;
            if (emitter.config.isLooping()) return false;
            longest = Math.max(longest, emitter.config.getDuration() + Math.round(emitter.config.maxLifetime()));
        }
        return executor != null && age >= longest;
    }

    public int age() {
        return age;
    }

    /** One game tick: the executor poses the root, and the runtime ages. */
    public void tick() {
        if (executor != null && !(destroyed && immediate)) executor.updateFXObjectTick(root);
        age++;
        if (destroyed) sinceDestroyed++;
    }

    /** Ticks every emitted runtime and forgets the finished ones (the host calls this each client tick). */
    public static void tickAll() {
        for (FXRuntime runtime : new ArrayList<>(LIVE)) runtime.tick();
        LIVE.removeIf(FXRuntime::isFinished);
    }

    /** Photon's client hooks on the game bus: the runtimes tick after each client tick; their emitters are extracted with the level's render state, and the frame of their bakes runs after the entities. */
    public static void listen(IEventBus bus) {
        bus.addListener(ClientTickEvent.Post.class, e -> tickAll());
        bus.addListener(ExtractLevelRenderStateEvent.class, e -> {
            float partialTick = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
            PhotonFXRenderState state = new PhotonFXRenderState();
            for (FXRuntime runtime : List.copyOf(LIVE)) {
                if (runtime.executor != null) runtime.executor.updateFXObjectFrame(runtime.root, partialTick);
                for (IFXObject object : runtime.fx.getFxData().objects())
                    if (object instanceof Emitter emitter) emitter.extractBatches(state, e.getCamera(), partialTick);
            }
            extracted = state;
        });
        bus.addListener(RenderLevelStageEvent.AfterEntities.class, e -> {
            if (extracted != null) PhotonWorldRenderState.render(extracted, PhotonStage.AFTER_OPAQUE_FEATURES);
            extracted = null;
        });
    }

    public static List<FXRuntime> live() {
        return List.copyOf(LIVE);
    }

    private int drainTicks() {
        int longest = 0;
        for (IFXObject object : fx.getFxData().objects()) {
            if (object instanceof ParticleEmitter emitter) {
                longest = Math.max(longest, Math.round(emitter.config.maxLifetime()));
            }
        }
        return longest;
    }

    /** The runtime's root: its pose is carried to every object of the effect. */
    private final class Root implements IFXObject {
        @Override
        public void updatePos(Vector3f pos) {
            for (IFXObject object : fx.getFxData().objects()) object.updatePos(pos);
        }

        @Override
        public void updateRotation(Quaternionf rotation) {
            for (IFXObject object : fx.getFxData().objects()) object.updateRotation(rotation);
        }

        @Override
        public void updateScale(Vector3f scale) {
            for (IFXObject object : fx.getFxData().objects()) object.updateScale(scale);
        }
    }
}
