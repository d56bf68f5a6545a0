package com.valmetra.entity;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/** Tells whether a block position lies under the caster's feet. */
public final class CasterSupport {
    private static final double MARGIN = 0.2; // horizontal tolerance around the caster's box
    private CasterSupport() {
    }

    public static boolean isSupport(@Nullable AABB caster, int x, int y, int z) {
        if (caster == null) {
            return false;
        }
        // The block directly under the feet and the one below it both count.
        int under = Mth.floor(caster.minY - 1.0E-3);
        if (y > under || y < under - 1) {
            return false;
        }
        // The block column must overlap the caster's box widened by MARGIN on each side.
        return x + 1 > caster.minX - MARGIN && x < caster.maxX + MARGIN
                && z + 1 > caster.minZ - MARGIN && z < caster.maxZ + MARGIN;
    }
}
