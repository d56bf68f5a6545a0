// Stand-in for Photon's EntityEffectExecutor: runs an FX bound to an entity, following its position.
package com.lowdragmc.photon.client.fx;

import com.lowdragmc.photon.client.gameobject.IFXObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class EntityEffectExecutor implements IEffectExecutor {
    public enum AutoRotate { NONE }

    private static final Map<Entity, List<EntityEffectExecutor>> RUNNING = new WeakHashMap<>();

    protected final FX fx;
    protected final Level level;
    public final Entity entity;
    protected final AutoRotate autoRotate;
    private final Vector3f offset = new Vector3f();
    private Quaternionf rotation = new Quaternionf();
    private boolean allowMulti;
    private boolean forcedDeath;
    private FXRuntime runtime;

    public EntityEffectExecutor(FX fx, Level level, Entity entity, AutoRotate autoRotate) {
        this.fx = fx;
        this.level = level;
        this.entity = entity;
        this.autoRotate = autoRotate;
    }

    public FXRuntime getRuntime() {
        return runtime;
    }

    public void setOffset(double x, double y, double z) {
        offset.set((float) x, (float) y, (float) z);
    }

    public void setRotation(Quaternionf rotation) {
        this.rotation = new Quaternionf(rotation);
    }

    public void setAllowMulti(boolean allowMulti) {
        this.allowMulti = allowMulti;
    }

    /** When set, the effect is discarded at once when the entity goes away instead of draining. */
    public void setForcedDeath(boolean forcedDeath) {
        this.forcedDeath = forcedDeath;
    }

    /** Starts the effect at the entity; without allowMulti a second live copy of the same FX is not started. */
    public void start() {
        List<EntityEffectExecutor> list = RUNNING.computeIfAbsent(entity, e -> new ArrayList<>());
        list.removeIf(ex -> ex.runtime == null || ex.runtime.isFinished());
        if (!allowMulti && list.stream().anyMatch(ex -> ex.fx == fx)) return;
        runtime = fx.createRuntime();
        pose(runtime.getRoot(), 1f);
        runtime.getRoot().updateRotation(new Quaternionf(rotation));
        runtime.emit(this);
        list.add(this);
    }

    @Override
    public Level getLevel() {
        return level;
    }

    @Override
    public void updateFXObjectTick(IFXObject object) {
        if (runtime == null || object != runtime.root) return;
        if (entity.isRemoved()) {
            if (!runtime.isDestroyed()) runtime.destroy(forcedDeath);
            return;
        }
        pose(object, 1f);
    }

    @Override
    public void updateFXObjectFrame(IFXObject object, float partialTicks) {
        if (runtime == null || object != runtime.root || entity.isRemoved()) return;
        pose(object, partialTicks);
    }

    private void pose(IFXObject object, float partialTicks) {
        Vec3 at = entity.getPosition(partialTicks);
        object.updatePos(new Vector3f((float) at.x, (float) (at.y + entity.getEyeHeight()), (float) at.z).add(offset));
    }
}
