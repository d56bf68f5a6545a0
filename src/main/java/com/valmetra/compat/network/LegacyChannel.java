/*
 * Registers message types on one shared Forge SimpleChannel and sends payloads over it to the
 * server, to one player, or to players tracking an entity. Each registration takes the next id
 * from this instance's counter, encodes and decodes through a StreamCodec, and runs its handler on
 * the main thread with the sender wrapped in a Context.
 */
package com.valmetra.compat.network;

import io.netty.buffer.ByteBuf;

import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class LegacyChannel {
    public static final String VERSION = "131268";
    /**
     * Client and server accept each other only when their version strings are equal.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("valmetra", "techniques"),
            () -> VERSION, VERSION::equals, VERSION::equals);
    /**
     * Starts at zero and increments per registration, so ids depend on call order and both sides
     * must register the same types in the same sequence.
     */
    private int nextId;

    /**
     * For messages handled on the client there is no sending server player, so sender and player()
     * are null there.
     */
    public record Context(ServerPlayer sender) {
        public Player player() {
            return sender;
        }
    }

    public <T extends CustomPacketPayload> void playToServer(Class<T> type, StreamCodec<ByteBuf, T> codec,
            BiConsumer<T, Context> handler) {
        register(type, NetworkDirection.PLAY_TO_SERVER, codec, handler);
    }

    public <T extends CustomPacketPayload> void playToClient(Class<T> type, StreamCodec<ByteBuf, T> codec,
            BiConsumer<T, Context> handler) {
        register(type, NetworkDirection.PLAY_TO_CLIENT, codec, handler);
    }

    private <T extends CustomPacketPayload> void register(Class<T> type, NetworkDirection direction,
            StreamCodec<ByteBuf, T> codec, BiConsumer<T, Context> handler) {
        // The handler runs on the main thread, not the network thread, so it may touch game state.
        CHANNEL.messageBuilder(type, nextId++, direction)
                .encoder((message, buffer) -> codec.encode(buffer, message))
                .decoder(codec::decode)
                .consumerMainThread((message, context) -> handler.accept(message,
                        new Context(context.get().getSender())))
                .add();
    }

    public static void sendToServer(CustomPacketPayload message) {
        CHANNEL.sendToServer(message);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload message) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    /**
     * Reaches players tracking the entity; the AndSelf variant below also includes the entity
     * itself when it is a player.
     */
    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload message) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> entity), message);
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload message) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), message);
    }
}
