/*
 * Registers the per-entity data attachments that hold transfiguration state. Each holder chooses
 * whether its value is saved to disk, synced to clients and kept across death. Calling the empty
 * init method loads the class, so these static register calls run.
 */
package com.valmetra.mahito;

import com.valmetra.power.ModAttachments;
import com.mojang.serialization.Codec;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class TransfiguredData {
    /**
     * STOCK defaults to an immutable empty map, so writers must store a new map rather than mutate
     * it. It is saved under "stock" and kept across death, but it is not synced.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Map<String, CompoundTag>>> STOCK =
            ModAttachments.ATTACHMENTS.register("transfigured_stock", () -> AttachmentType.<Map<String, CompoundTag>>builder(Map::of)
                    .serialize(Codec.unboundedMap(Codec.STRING, CompoundTag.CODEC).fieldOf("stock")).copyOnDeath().build());
    /**
     * This long defaults to 0. It is saved under "until" and copied on death, but clients never
     * see it.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> READY =
            ModAttachments.ATTACHMENTS.register("transfigured_ready", () -> AttachmentType.<Long>builder(() -> 0L)
                    .serialize(Codec.LONG.fieldOf("until")).copyOnDeath().build());
    /**
     * OWNER defaults to the empty string and is saved and synced, but it is not copied on death.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<String>> OWNER =
            ModAttachments.ATTACHMENTS.register("transfigured_owner", () -> AttachmentType.<String>builder(() -> "")
                    .serialize(Codec.STRING.fieldOf("owner")).sync(ByteBufCodecs.STRING_UTF8).build());
    /**
     * PHASE, START and CASTER are synced but never serialized, so they fall back to their defaults
     * after a reload. CASTER's default is -1.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> PHASE =
            ModAttachments.ATTACHMENTS.register("transfigured_phase", () -> AttachmentType.<Integer>builder(() -> 0)
                    .sync(ByteBufCodecs.VAR_INT).build());
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> START =
            ModAttachments.ATTACHMENTS.register("transfigured_start", () -> AttachmentType.<Long>builder(() -> 0L)
                    .sync(ByteBufCodecs.VAR_LONG).build());
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> CASTER =
            ModAttachments.ATTACHMENTS.register("transfigured_caster", () -> AttachmentType.<Integer>builder(() -> -1)
                    .sync(ByteBufCodecs.VAR_INT).build());
    /**
     * This value defaults to -1. It is saved under "no_ai" but neither synced nor copied on death.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> ORIGINAL_AI =
            ModAttachments.ATTACHMENTS.register("transfigured_original_ai", () -> AttachmentType.<Integer>builder(() -> -1)
                    .serialize(Codec.INT.fieldOf("no_ai")).build());
    /**
     * FORM is the only integer that is both saved (under "seed") and synced to clients.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> FORM =
            ModAttachments.ATTACHMENTS.register("transfigured_form", () -> AttachmentType.<Integer>builder(() -> 0)
                    .serialize(Codec.INT.fieldOf("seed")).sync(ByteBufCodecs.VAR_INT).build());

    public static void init() {}
    private TransfiguredData() {}
}
