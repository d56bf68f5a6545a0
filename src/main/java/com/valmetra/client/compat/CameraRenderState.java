/*
 * Takes a per-frame camera snapshot for submit calls. The constructor copies the rotation
 * quaternion and both matrices into new objects, so later changes to the camera or to
 * RenderSystem's matrices do not alter a snapshot that is already taken.
 */
package com.valmetra.client.compat;

import com.valmetra.mixin.CameraFovAccessor;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Immutable per-frame camera snapshot passed to submit. */
public final class CameraRenderState {
    public final Vec3 pos;
    public final Quaternionf orientation;
    public final Matrix4f viewRotationMatrix;
    public final Matrix4f projectionMatrix;

    /**
     * Reads the field of view through a mixin accessor on the game renderer, passing the client's
     * current partial tick. testEffect is forwarded unchanged.
     */
    public static float fov(Camera camera, boolean testEffect) {
        Minecraft minecraft = Minecraft.m_91087_();
        return (float) ((CameraFovAccessor) minecraft.f_91063_)
                .gojo$readFov(camera, minecraft.m_91296_(), testEffect);
    }

    public CameraRenderState(Camera camera, Matrix4f view, Matrix4f projection) {
        // Vec3 is immutable, so sharing the camera's instance is enough and no copy is needed.
        this.pos = camera.m_90583_();
        this.orientation = new Quaternionf(camera.m_253121_());
        this.viewRotationMatrix = new Matrix4f(view);
        this.projectionMatrix = new Matrix4f(projection);
    }
}
