// Stand-in for Minecraft's Camera: plain, not the game (follows its entity's eye, keeps yaw/pitch and a JOML rotation).
package net.minecraft.client;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;
public class Camera {
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private float eyeHeight, eyeHeightOld, xRot, yRot, fov = 70.0F, hudFov = 70.0F;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0, 0, -1), up = new Vector3f(0, 1, 0), left = new Vector3f(-1, 0, 0);
    private final Frustum frustum = new Frustum();
    public void setEntity(Entity entity) { this.entity = entity; if (entity != null) eyeHeight = eyeHeightOld = entity.getEyeHeight(); }
    public Entity entity() { return entity; }
    public Entity getEntity() { return entity; }
    public void tick() { if (entity != null) { eyeHeightOld = eyeHeight; eyeHeight += (entity.getEyeHeight() - eyeHeight) * 0.5F; } }
    /**
     * Always puts the camera at the interpolated eye point, whatever the camera type; the game's
     * camera in third person is pulled back from the eye, which this stub does not do.
     */
    public void alignWithEntity(float partialTick) {
        if (entity == null) return;
        setRotation(entity.getViewYRot(partialTick), entity.getViewXRot(partialTick));
        setPosition(new Vec3(entity.xo + (entity.getX() - entity.xo) * partialTick,
                entity.yo + (entity.getY() - entity.yo) * partialTick + (eyeHeightOld + (eyeHeight - eyeHeightOld) * partialTick),
                entity.zo + (entity.getZ() - entity.zo) * partialTick));
        frustum.prepare(position);
    }
    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot; this.yRot = yRot;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), 0.0F);
        new Vector3f(0, 0, -1).rotate(rotation, forwards);
        new Vector3f(0, 1, 0).rotate(rotation, up);
        new Vector3f(-1, 0, 0).rotate(rotation, left);
    }
    /** The frame's view after NeoForge's viewport events: yaw, pitch and roll in degrees, and the field of view. */
    public void setViewport(float yRot, float xRot, float roll, float fov) {
        setRotation(yRot, xRot);
        rotation.rotateZ(-roll * ((float) Math.PI / 180F));
        new Vector3f(0, 0, -1).rotate(rotation, forwards);
        new Vector3f(0, 1, 0).rotate(rotation, up);
        new Vector3f(-1, 0, 0).rotate(rotation, left);
        this.fov = fov;
    }
    protected void setPosition(Vec3 position) { this.position = position; }
    public Vec3 position() { return position; }
    public Vec3 getPosition() { return position; }
    public Quaternionf rotation() { return rotation; }
    public Vector3f forwardVector() { return forwards; }
    public Vector3f upVector() { return up; }
    public Vector3f leftVector() { return left; }
    public float xRot() { return xRot; }
    public float yRot() { return yRot; }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public float getFov() { return fov; }
    public float hudFov() { return hudFov; }
    public Frustum getCullFrustum() { return frustum; }
}
