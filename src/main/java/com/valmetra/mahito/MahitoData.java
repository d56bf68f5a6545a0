/*
 * Registers three attachments: READY, CONTACTS and BODY_POSE. READY holds a saved cooldown
 * deadline that is copied on death. CONTACTS holds a saved per-attacker touch map with values 0 to
 * 3. BODY_POSE is a client-synced pose value that is not saved.
 */
package com.valmetra.mahito;

import com.valmetra.power.ModAttachments;
import com.mojang.serialization.Codec;

import java.util.Map;

import net.minecraft.network.codec.ByteBufCodecs;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class MahitoData {
    private MahitoData() {}
    /**
     * Calling this only loads the class, which runs the static registrations.
     */
    public static void init() {}

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> READY =
            ModAttachments.ATTACHMENTS.register("idle_transfiguration_ready",
                    () -> AttachmentType.builder(() -> 0L).serialize(Codec.LONG.fieldOf("until")).copyOnDeath().build());
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Map<String, Integer>>> CONTACTS =
            ModAttachments.ATTACHMENTS.register("soul_contacts",
                    () -> AttachmentType.<Map<String, Integer>>builder(Map::of)
                            .serialize(Codec.unboundedMap(Codec.STRING, Codec.intRange(0, 3))
                                    .fieldOf("contacts")).build());
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> BODY_POSE =
            ModAttachments.ATTACHMENTS.register("soul_body_pose",
                    () -> AttachmentType.builder(() -> 0L).sync(ByteBufCodecs.VAR_LONG).build());
}
