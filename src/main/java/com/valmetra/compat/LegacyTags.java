/*
 * Reads typed values from a CompoundTag with a fallback supplied by the caller, checking the entry
 * with m_128425_ and a type code before each read.
 */
package com.valmetra.compat;

import net.minecraft.nbt.CompoundTag;

/**
 * Lenient tag readers: a value stored under a different tag type yields the
 * fallback instead of being read.
 */
public final class LegacyTags {

    private LegacyTags() {
    }

    public static boolean getBoolean(CompoundTag tag, String key, boolean fallback) {
        return tag.m_128425_(key, 1) ? tag.m_128471_(key) : fallback;
    }

    public static int getInt(CompoundTag tag, String key, int fallback) {
        // getInt, getFloat, getLong and getDouble all pass the same type code 99, so any entry
        // accepted by one of them is accepted by all four.
        return tag.m_128425_(key, 99) ? tag.m_128451_(key) : fallback;
    }

    public static float getFloat(CompoundTag tag, String key, float fallback) {
        return tag.m_128425_(key, 99) ? tag.m_128457_(key) : fallback;
    }

    public static String getString(CompoundTag tag, String key, String fallback) {
        return tag.m_128425_(key, 8) ? tag.m_128461_(key) : fallback;
    }

    public static long getLong(CompoundTag tag, String key, long fallback) {
        return tag.m_128425_(key, 99) ? tag.m_128454_(key) : fallback;
    }

    public static double getDouble(CompoundTag tag, String key, double fallback) {
        return tag.m_128425_(key, 99) ? tag.m_128459_(key) : fallback;
    }
}
