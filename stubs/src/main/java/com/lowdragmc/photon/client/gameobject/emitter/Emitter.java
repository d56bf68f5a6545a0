// Stand-in for Photon's Emitter: an effect object with a pose and an executor; its extraction defers a bake, which draws nothing.
package com.lowdragmc.photon.client.gameobject.emitter;

import com.lowdragmc.photon.client.fx.IEffectExecutor;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.render.PhotonFXRenderState;
import com.lowdragmc.photon.client.render.PhotonViewSettings;
import com.lowdragmc.photon.client.render.PhotonWorldRenderState;

import java.util.List;

import net.minecraft.client.Camera;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public abstract class Emitter implements IFXObject {
    protected final Vector3f position = new Vector3f();
    protected final Quaternionf rotation = new Quaternionf();
    protected final Vector3f scale = new Vector3f(1f, 1f, 1f);
    private IEffectExecutor effectExecutor;

    public IEffectExecutor getEffectExecutor() {
        return effectExecutor;
    }

    public void setEffectExecutor(IEffectExecutor effectExecutor) {
        this.effectExecutor = effectExecutor;
    }

    public Vector3f position() {
        return new Vector3f(position);
    }

    @Override
    public void updatePos(Vector3f pos) {
        position.set(pos);
    }

    @Override
    public void updateRotation(Quaternionf rotation) {
        this.rotation.set(rotation);
    }

    @Override
    public void updateScale(Vector3f scale) {
        this.scale.set(scale);
    }

    /** Render extraction: the bake for this frame's camera is deferred to the frame. */
    public void extractBatches(PhotonFXRenderState state, Camera camera, float partialTick) {
        state.defer((settings, jobs) -> bakeBatches(settings, jobs, camera, partialTick));
    }

    /** Bakes draw jobs for a view: drawing, so nothing here. */
    protected void bakeBatches(PhotonViewSettings settings, List<PhotonWorldRenderState.DrawJob> jobs,
                               Camera camera, float partialTick) {}
}
