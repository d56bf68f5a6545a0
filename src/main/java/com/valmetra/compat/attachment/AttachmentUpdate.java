/*
 * Network payload carrying one entity's changed attachment entries, addressed by numeric id, UUID
 * and dimension. CODEC writes the four fields in record order and reads them back in the same
 * order, so any new field must go in the same position on both sides. A missing tag makes decoding
 * fail with a DecoderException.
 */
package com.valmetra.compat.attachment;

import com.valmetra.compat.network.CustomPacketPayload;
import com.valmetra.compat.network.StreamCodec;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** Server to client: the synced attachments of one entity. */
public record AttachmentUpdate(int entityId, UUID uuid, ResourceLocation dimension, CompoundTag changes)
        implements CustomPacketPayload {

    public AttachmentUpdate(Entity entity, CompoundTag changes) {
        // Takes the id, UUID and dimension from the entity when the packet is built, so the client
        // can check all three before applying it.
        this(entity.m_19879_(), entity.m_20148_(), entity.m_9236_().m_46472_().m_135782_(), changes);
    }

    private static final Type<AttachmentUpdate> TYPE = new Type<>(new ResourceLocation("valmetra", "attachments"));

    public static final StreamCodec<ByteBuf, AttachmentUpdate> CODEC = StreamCodec.of(
            (buf, packet) -> {
                FriendlyByteBuf out = new FriendlyByteBuf(buf);
                out.m_130130_(packet.entityId);
                out.m_130077_(packet.uuid);
                out.m_130085_(packet.dimension);
                out.m_130079_(packet.changes);
            },
            buf -> {
                FriendlyByteBuf in = new FriendlyByteBuf(buf);
                int id = in.m_130242_();
                UUID uuid = in.m_130259_();
                ResourceLocation dimension = in.m_130281_();
                CompoundTag tag = in.m_130260_();
                if (tag == null) {
                    throw new DecoderException("Empty attachment update");
                }
                return new AttachmentUpdate(id, uuid, dimension, tag);
            }
    );

    @Override
    public Type<AttachmentUpdate> type() {
        return TYPE;
    }
}
