package com.valmetra.client.anim;

import com.valmetra.client.ClientArmInjury;
import com.valmetra.client.ClientPunchImpact;
import com.valmetra.client.render.ArmMesh;
import com.valmetra.client.render.BodyEnergyParticles;
import com.valmetra.client.render.ClothingSleeves;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.entity.player.PlayerModelType;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * First-person arm pose math: rest poses, aimed and reaching solves, blending,
 * and arm drawing.
 *
 * <p>A {@link Frame} is the shoulder position plus the upper-arm rotation and the
 * elbow bend angle.
 */
public final class FirstPersonArms {
    /**
     * One skin pixel is 1/16 block; the upper arm is 6 px (0.375) and the forearm 4.5 px
     * (0.28125).
     */
    private static final float PX = 0.0625f;
    private static final float UPPER = 0.375f;
    private static final float FORE = 0.28125f;

    /** An arm pose: shoulder point in pose-stack space, upper-arm rotation and elbow bend. */
    public record Frame(Vector3f shoulder, Quaternionf rotation, float bend) {}

    private FirstPersonArms() {}

    public static boolean slim(AbstractClientPlayer player) {
        return player.getSkin().model() == PlayerModelType.SLIM;
    }

    private static float side(HumanoidArm arm) {
        return arm == HumanoidArm.RIGHT ? 1.0f : -1.0f;
    }

    /** Shoulder joint position in upper-arm space. */
    private static Vector3f shoulderLocal(HumanoidArm arm, boolean slim) {
        // The joint sits 2 px above the part origin, at the arm's centre column.
        return new Vector3f(ArmMesh.centerX(arm, slim) * PX, -2.0f * PX, 0.0f);
    }

    // ── Pose solving ─────────────────────────────────────────────────────────

    /**
     * Rest pose of the first-person arm chain at the given equip and swing progress;
     * {@code fromBelow} lowers it by 0.75.
     */
    public static Frame rest(HumanoidArm arm, boolean slim, float equip, float swing,
                             boolean fromBelow) {
        float f = side(arm);
        Matrix4f m = restChain(f, equip, swing);
        // Pre-multiplied, so the 0.75 drop is in pose-stack space, not rotated with the arm.
        if (fromBelow) m = new Matrix4f().translation(0.0f, -0.75f, 0.0f).mul(m);
        m.mul(partMatrix(f));
        return new Frame(
            m.transformPosition(shoulderLocal(arm, slim)),
            m.getNormalizedRotation(new Quaternionf()), 0.0f);
    }

    /** Pointing pose: the rest rotation turned so its shaft axis lies along {@code dir}. */
    public static Frame aimed(HumanoidArm arm, boolean slim, Vector3f shoulder, Vector3f dir,
                              float bend) {
        float f = side(arm);
        // Always starts from the equip-0, swing-0 rest rotation, then turns the local +Y shaft
        // axis onto dir.
        Quaternionf q = restChain(f, 0.0f, 0.0f).mul(partMatrix(f)).getNormalizedRotation(new Quaternionf());
        Vector3f cur = q.transform(new Vector3f(0.0f, 1.0f, 0.0f));
        return new Frame(new Vector3f(shoulder), new Quaternionf().rotationTo(cur, dir).mul(q), bend);
    }

    /**
     * Two-bone IK: the frame whose rotation and elbow bend put the fist at
     * {@code target} (clamped to the arm's reach), with the elbow on the
     * {@code pole} side.
     */
    public static Frame reach(Vector3f shoulder, Vector3f target, Vector3f pole) {
        Vector3f t = new Vector3f(target).sub(shoulder);
        // Clamped to just inside |UPPER - FORE| and UPPER + FORE (at most 0.65615) so the bone
        // triangle always exists and along and height stay finite.
        float reach = Mth.clamp(t.length(), Math.abs(UPPER - FORE) + 0.001f, UPPER + FORE - 1.0e-4f);
        // A target at the shoulder falls back to facing -Z.
        Vector3f dir = t.lengthSquared() < 1.0e-8f ? new Vector3f(0, 0, -1) : new Vector3f(t).normalize();
        // Elbow distance along the shaft and off it, from the two bone lengths.
        float along = (UPPER * UPPER - FORE * FORE + reach * reach) / (2.0f * reach);
        float height = (float) Math.sqrt(Math.max(0.0f, UPPER * UPPER - along * along));

        // Elbow on the requested side: perpendicular to the shaft, closest to pole.
        Vector3f perp = new Vector3f(pole).sub(new Vector3f(dir).mul(pole.dot(dir)));
        // A pole parallel to the shaft gives no side, so the cross product with world up supplies
        // one.
        if (perp.lengthSquared() < 1.0e-8f) perp = new Vector3f(dir).cross(0, 1, 0);
        perp.normalize();

        Vector3f elbow = new Vector3f(shoulder)
            .add(new Vector3f(dir).mul(along))
            .add(new Vector3f(perp).mul(height));
        // The fist point is the target pulled onto the clamped reach along dir.
        Vector3f reached = new Vector3f(shoulder).add(new Vector3f(dir).mul(reach));

        // Orthonormal basis: y along the upper arm, z against the forearm's direction
        // perpendicular to it.
        Vector3f y = new Vector3f(elbow).sub(shoulder).normalize();
        Vector3f fwd = new Vector3f(reached).sub(elbow).normalize();
        Vector3f z = new Vector3f(fwd).sub(new Vector3f(y).mul(fwd.dot(y)));
        // Near a straight arm the forearm has no component off the upper arm, so the elbow side
        // (opposite perp) or world X supplies z.
        if (z.lengthSquared() < 1.0e-8f) {
            z = new Vector3f(perp).negate().sub(new Vector3f(y).mul(-perp.dot(y)));
            if (z.lengthSquared() < 1.0e-8f) z = new Vector3f(y).cross(1, 0, 0);
        }
        z.normalize().negate();
        Vector3f x = new Vector3f(y).cross(z).normalize();
        // The bend is the angle between the upper-arm and forearm directions: 0 for a straight
        // arm, growing as the elbow folds.
        float bend = (float) Math.acos(Mth.clamp(y.dot(fwd), -1.0f, 1.0f));
        // x, y and z become the matrix columns, mapping upper-arm axes to pose-stack space.
        return new Frame(new Vector3f(shoulder), new Matrix3f(x, y, z).getNormalizedRotation(new Quaternionf()), bend);
    }

    /** Reach solve from packed shoulder, fist and pole positions, x mirrored to the arm side. */
    public static Frame reach(HumanoidArm arm, float[] p) {
        float f = side(arm);
        // Nine floats, shoulder then fist then pole, laid out like the CombatStance first-person
        // keys.
        return reach(new Vector3f(p[0] * f, p[1], p[2]), new Vector3f(p[3] * f, p[4], p[5]),
            new Vector3f(p[6] * f, p[7], p[8]));
    }

    /** Pose interpolation: lerp the shoulder, slerp the rotation, blend the bend. */
    public static Frame mix(Frame a, Frame b, float w) {
        // Outside the open interval the endpoint frame itself is returned, not a copy.
        if (w <= 0.0f) return a;
        if (w >= 1.0f) return b;
        return new Frame(
            new Vector3f(a.shoulder()).lerp(b.shoulder(), w),
            new Quaternionf(a.rotation()).slerp(b.rotation(), w),
            Mth.lerp(w, a.bend(), b.bend()));
    }

    // ── Geometry ─────────────────────────────────────────────────────────────

    /** Matrix taking upper-arm space to pose-stack space (forearm excluded). */
    public static Matrix4f upperMatrix(Frame f, HumanoidArm arm, boolean slim) {
        // The translation is chosen so that shoulderLocal, once rotated and translated, lands
        // exactly on f.shoulder().
        Vector3f t = new Vector3f(f.shoulder()).sub(f.rotation().transform(shoulderLocal(arm, slim)));
        return new Matrix4f().translation(t).rotate(f.rotation());
    }

    /** A point on the arm {@code yPx} pixels along it, following the elbow bend. */
    public static Vector3f point(Frame frame, HumanoidArm arm, boolean slim, float yPx) {
        return ArmMesh.point(upperMatrix(frame, arm, slim), frame.bend(),
            ArmMesh.centerX(arm, slim), yPx, 0.0f);
    }

    /** The fist. */
    public static Vector3f fist(Frame f, HumanoidArm arm, boolean slim) {
        // Fist at 8.5 px along the arm, fingertip at 10.5 px.
        return point(f, arm, slim, ArmMesh.FIST_Y);
    }

    /** The fingertip end of the arm. */
    public static Vector3f tip(Frame f, HumanoidArm arm, boolean slim) {
        return point(f, arm, slim, ArmMesh.TIP_Y);
    }

    // ── Drawing ──────────────────────────────────────────────────────────────

    /** Draws one arm at the given frame, wearing the player's skin and chestpiece. */
    public static void draw(AbstractClientPlayer player, PoseStack pose,
                            SubmitNodeCollector collector, int light, HumanoidArm arm, Frame frame) {
        // A missing arm draws nothing, energy particles included.
        if (ClientArmInjury.missing(player, arm)) return;
        boolean slim = slim(player);
        // Captured before the arm matrix is applied, so the impact effect gets the un-armed pose
        // alongside the arm's.
        var baseline = pose.last().copy();
        pose.pushPose();
        pose.mulPose(upperMatrix(frame, arm, slim));
        boolean sleeve = player.isModelPartShown(arm == HumanoidArm.RIGHT
            ? PlayerModelPart.RIGHT_SLEEVE : PlayerModelPart.LEFT_SLEEVE);
        ArmMesh.submit(collector, pose, player.getSkin().body().texturePath(), arm, slim,
            sleeve, frame.bend(), light, OverlayTexture.NO_OVERLAY);
        ClothingSleeves.submit(ClothingSleeves.style(player.getItemBySlot(EquipmentSlot.CHEST)),
            collector, pose, arm, slim, frame.bend(), light, OverlayTexture.NO_OVERLAY);
        ClientPunchImpact.arm(player.getId(), arm, slim, frame.bend(), baseline, true,
            pose, collector, Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false));
        pose.popPose();
        // Runs after popPose, so particles work in pose-stack space from the frame instead of the
        // arm matrix.
        BodyEnergyParticles.firstPerson(player, frame, arm, slim, pose, collector,
            player.tickCount + Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false));
    }

    // ── Chain internals ──────────────────────────────────────────────────────

    /** The part-local offset translation and z-tilt that open the chain at the shoulder. */
    private static Matrix4f partMatrix(float f) {
        // The offset and tilt are mirrored by f, so the same chain serves both arms.
        return new Matrix4f().translation(f * (-5.0f) * PX, 2.0f * PX, 0.0f).rotateZ(f * 0.1f);
    }

    /** The first-person arm transform chain for the given equip and swing progress. */
    public static Matrix4f restChain(float f, float equip, float swing) {
        // Every swing term is 0 at swing 0; the square root makes the early part of the swing move
        // faster.
        float sm = Mth.sqrt(swing);
        float swingX = -0.3f * Mth.sin(sm * Mth.PI);
        float swingY = 0.4f * Mth.sin(sm * (Mth.PI * 2));
        float swingZ = -0.4f * Mth.sin(swing * Mth.PI);
        float c7 = Mth.sin(swing * swing * Mth.PI);
        float c6 = Mth.sin(sm * Mth.PI);
        return new Matrix4f()
            .translation(f * (swingX + 0.64000005f),
                swingY - 0.6f + equip * (-0.6f),
                swingZ - 0.71999997f)
            .rotateY(rad(f * 45.0f))
            .rotateY(rad(f * c6 * 70.0f))
            .rotateZ(rad(f * c7 * -20.0f))
            .translate(f * -1.0f, 3.6f, 3.5f)
            .rotateZ(rad(f * 120.0f))
            .rotateX(rad(200.0f))
            .rotateY(rad(f * -135.0f))
            .translate(f * 5.6f, 0.0f, 0.0f);
    }

    private static float rad(float degrees) {
        return degrees * (Mth.PI / 180.0f);
    }
}
