/*
 * Declares the per-player attachments that Yuta's abilities read and write, all registered through
 * the shared ModAttachments register. Each one is saved under a named field and kept across death
 * by copyOnDeath. They hold the equipped ring stack, three absolute ready-time clocks built by the
 * clock helper, and the copy-technique records: a bitmask, an ordered int list, the last copied
 * id, a damage map keyed by string, a library of string entries and the current selection. init
 * has an empty body; calling it loads the class so these static registrations run.
 */
package com.valmetra.yuta;

import com.valmetra.power.ModAttachments;
import com.mojang.serialization.Codec;

import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class YutaData {
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<ItemStack>> RING =
            ModAttachments.ATTACHMENTS.register("rika_ring", () -> AttachmentType.builder(() -> ItemStack.EMPTY)
                    .serialize(ItemStack.OPTIONAL_CODEC.fieldOf("item")).copyOnDeath().build());
    /**
     * Pure Love's next ready time on YutaRika.clock; PureLove.start sets it to the clock plus 440.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> BEAM_READY = clock("rika_love_beam_ready");
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> READY = clock("rika_ready");
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> ENERGY_READY = clock("rika_energy_ready");
    /**
     * Builds a Long attachment that defaults to 0 and is stored under "until". With the default,
     * PureLove.cooldown reads 0 whenever the clock is at least 0.
     */
    private static DeferredHolder<AttachmentType<?>, AttachmentType<Long>> clock(String name) {
        return ModAttachments.ATTACHMENTS.register(name, () -> AttachmentType.builder(() -> 0L)
                .serialize(Codec.LONG.fieldOf("until")).copyOnDeath().build());
    }
    /**
     * Defaults to 0, meaning no bits set.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> COPY_HISTORY =
            ModAttachments.ATTACHMENTS.register("yuta_copy_history", () -> AttachmentType.builder(() -> 0L)
                    .serialize(Codec.LONG.fieldOf("mask")).copyOnDeath().build());
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<List<Integer>>> COPY_ORDER =
            ModAttachments.ATTACHMENTS.register("yuta_copy_order", () -> AttachmentType.builder(() -> List.<Integer>of())
                    .serialize(Codec.INT.listOf().fieldOf("techniques")).copyOnDeath().build());
    /**
     * Defaults to -1, which is outside the range of non-negative int ids.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> LAST_COPY =
            ModAttachments.ATTACHMENTS.register("yuta_last_copy", () -> AttachmentType.builder(() -> -1)
                    .serialize(Codec.INT.fieldOf("technique")).copyOnDeath().build());
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Map<String, Float>>> COPY_DAMAGE =
            ModAttachments.ATTACHMENTS.register("yuta_copy_damage", () -> AttachmentType.builder(() -> Map.<String, Float>of())
                    .serialize(Codec.unboundedMap(Codec.STRING, Codec.FLOAT).fieldOf("damage")).copyOnDeath().build());
    /**
     * The codec accepts only lists of 0 to 30 entries; a longer list fails to save or load.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<List<String>>> COPY_LIBRARY =
            ModAttachments.ATTACHMENTS.register("yuta_copy_library", () -> AttachmentType.builder(() -> List.<String>of())
                    .serialize(Codec.STRING.listOf(0, 30).fieldOf("entries"))
                    .copyOnDeath().build());
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<String>> COPY_SELECTION =
            ModAttachments.ATTACHMENTS.register("yuta_copy_selection", () -> AttachmentType.builder(() -> "")
                    .serialize(Codec.STRING.fieldOf("entry")).copyOnDeath().build());
    /**
     * Has no body; calling it forces the class to load so the registrations above take place.
     */
    public static void init() {}
    private YutaData() {}
}
