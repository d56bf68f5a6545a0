package com.valmetra.client.render;

import com.valmetra.ability.PurpleStats;
import com.valmetra.entity.PurpleEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

public final class PurpleView {
    private PurpleView() {}

    public static float growth(int variant) {
        // Variant 2 gives 1.2, variant 0 gives 1.1, and every other value gives 1.0.
        return variant == 2 ? 1.2f : variant == 0 ? 1.1f : 1.0f;
    }

    /** Visual scale of the variant multiplied by its growth factor. */
    public static float effectScale(int variant) { return PurpleStats.of(variant).visualScale() * growth(variant); }

    /** True when the local player owns the sphere and is viewing it in first person from their own camera. */
    public static boolean firstPerson(PurpleEntity purple) {
        Minecraft mc = Minecraft.getInstance();
        // This is false while the camera is attached to any entity other than the local player.
        return mc.player != null && mc.getCameraEntity() == mc.player && mc.options.getCameraType().isFirstPerson()
                && purple.getOwnerEntityId() == mc.player.getId();
    }

    /** Held-core scale per variant. */
    public static float heldScale(int variant) {
        // Any variant other than 1 or 2 gives 0.8.
        return variant == 2 ? 2.4f : variant == 1 ? 1f : 0.8f;
    }

    /** Hides particles close to the camera or in front of the sphere in the owner's first-person view. */
    public static boolean particleVisible(PurpleEntity purple, double x, double y, double z) {
        if (!firstPerson(purple)) return true;
        // While casting, every particle is hidden in the owner's first-person view.
        if (purple.isCasting()) return false;
        Vec3 eye = Minecraft.getInstance().gameRenderer.mainCamera().position();
        Vec3 away = new Vec3(x, y, z).subtract(eye);
        // 64 is 8 squared, so particles within 8 blocks of the eye are hidden.
        if (away.lengthSqr() < 64.0D) return false;
        Vec3 center = purple.getCenter().subtract(eye);
        // A particle stays visible when it is at least as far as the sphere centre, or outside a
        // cone of about 20° (cos 0.94) toward it.
        return away.lengthSqr() >= center.lengthSqr() || away.normalize().dot(center.normalize()) < 0.94D;
    }
}
