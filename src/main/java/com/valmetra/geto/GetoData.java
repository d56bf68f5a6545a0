package com.valmetra.geto;

import com.valmetra.power.ModAttachments;
import com.mojang.serialization.Codec;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Attachment types for the Geto technique. STOCK's default is an immutable Map.of(), so writers
 * must store a new map rather than change the one returned. PHASE, START and CASTER have no codec,
 * so they are not saved and return to their defaults after a reload. ORIGINAL_AI is saved but
 * never synced. Only STOCK and READY are carried over on death.
 */
public final class GetoData {

    /** Stocked mobs as serialized tags, keyed by string id. Kept through death. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Map<String, CompoundTag>>> STOCK =
            ModAttachments.ATTACHMENTS.register("geto_stock", () -> AttachmentType
                    .<Map<String, CompoundTag>>builder(() -> Map.<String, CompoundTag>of())
                    .serialize(Codec.unboundedMap(Codec.STRING, CompoundTag.CODEC).fieldOf("stock"))
                    .copyOnDeath()
                    .build());

    /** Game time until which the technique is unavailable. 0 = ready. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> READY =
            ModAttachments.ATTACHMENTS.register("geto_ready", () -> AttachmentType
                    .builder(() -> 0L)
                    .serialize(Codec.LONG.fieldOf("until"))
                    .copyOnDeath()
                    .build());

    /** Owner id string of a summoned mob — empty for everything else. Saved and synced. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<String>> OWNER =
            ModAttachments.ATTACHMENTS.register("geto_owner", () -> AttachmentType
                    .builder(() -> "")
                    .serialize(Codec.STRING.fieldOf("owner"))
                    .sync(ByteBufCodecs.STRING_UTF8)
                    .build());

    /** The mob's current phase, synced to clients for rendering. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> PHASE =
            ModAttachments.ATTACHMENTS.register("geto_phase", () -> AttachmentType
                    .builder(() -> 0)
                    .sync(ByteBufCodecs.VAR_INT)
                    .build());

    /** Game time the manifestation began; synced to clients. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> START =
            ModAttachments.ATTACHMENTS.register("geto_start", () -> AttachmentType
                    .builder(() -> 0L)
                    .sync(ByteBufCodecs.VAR_LONG)
                    .build());

    /** Entity id of the summoner, synced to clients. -1 when there is none. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> CASTER =
            ModAttachments.ATTACHMENTS.register("geto_caster", () -> AttachmentType
                    .builder(() -> -1)
                    .sync(ByteBufCodecs.VAR_INT)
                    .build());

    /** No-AI flag of a mob as it was found, so it can be restored later.
     *  -1 for mobs the technique did not touch. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> ORIGINAL_AI =
            ModAttachments.ATTACHMENTS.register("geto_original_ai", () -> AttachmentType
                    .builder(() -> -1)
                    .serialize(Codec.INT.fieldOf("no_ai"))
                    .build());

    /** Variant seed that fixes this mob's form; saved and synced. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Integer>> FORM =
            ModAttachments.ATTACHMENTS.register("geto_form", () -> AttachmentType
                    .builder(() -> 0)
                    .serialize(Codec.INT.fieldOf("seed"))
                    .sync(ByteBufCodecs.VAR_INT)
                    .build());

    /**
     * Empty on purpose. Calling it loads this class, and the static initializers then register
     * every type above with ModAttachments.ATTACHMENTS. It must be called before that register
     * fires, or none of these types exist.
     */
    public static void init() {}

    private GetoData() {}
}
