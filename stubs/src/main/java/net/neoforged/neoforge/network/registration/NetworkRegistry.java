// Stand-in for NeoForge's network registry: plain, not the game. Holds the registered payloads and
// carries sent payloads to the other side: each is encoded through its STREAM_CODEC into a ByteBuf,
// decoded again and queued; the launcher drains the queues on the receiving side's tick
// (flushClientbound / flushServerbound) and provides the contexts and the buffer factory.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    public record Entry<T extends CustomPacketPayload>(boolean serverbound, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version) {}

    private static final Map<Identifier, Entry<?>> SERVERBOUND = new LinkedHashMap<>();
    private static final Map<Identifier, Entry<?>> CLIENTBOUND = new LinkedHashMap<>();
    /** Payloads on their way to a player's client, in order. */
    private record ToClient(java.util.UUID player, Identifier type, Runnable handle) {}
    private static final Deque<ToClient> TO_CLIENT = new ArrayDeque<>();
    /** The last payload of each type that reached each player's client, oldest first: what that client last knew. */
    private static final Map<java.util.UUID, Map<Identifier, Runnable>> LAST_TO_CLIENT = new java.util.HashMap<>();
    private static final Deque<Runnable> TO_SERVER = new ArrayDeque<>();

    /** Wraps a raw buffer for the codecs (set by the launcher, which knows the registry access). */
    public static Function<ByteBuf, RegistryFriendlyByteBuf> bufferFactory;
    /** The client-side context for payloads sent to this server player; null when no client of it runs here. */
    public static Function<ServerPlayer, IPayloadContext> clientContext;
    /** The server-side context for payloads the local client sends; null when not connected. */
    public static java.util.function.Supplier<IPayloadContext> serverContext;
    /** Whether the client of the player with this id runs now; a client that does not run gets only the last payload of each type when it runs again. */
    public static java.util.function.Predicate<java.util.UUID> clientRunning = id -> true;

    private static int sentToClient, sentToServer, dropped;

    private NetworkRegistry() {}

    static <T extends CustomPacketPayload> void register(boolean serverbound, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version) {
        Map<Identifier, Entry<?>> map = serverbound ? SERVERBOUND : CLIENTBOUND;
        if (map.containsKey(type.id()))
            throw new IllegalStateException("Payload " + type.id() + " registered twice for " + (serverbound ? "server" : "client"));
        map.put(type.id(), new Entry<>(serverbound, type, codec, handler, version));
    }

    public static Map<Identifier, Entry<?>> serverbound() { return Collections.unmodifiableMap(SERVERBOUND); }
    public static Map<Identifier, Entry<?>> clientbound() { return Collections.unmodifiableMap(CLIENTBOUND); }

    public static void sendToClient(ServerPlayer player, CustomPacketPayload payload) {
        Entry<?> entry = lookup(CLIENTBOUND, payload, "client");
        IPayloadContext ctx = clientContext == null ? null : clientContext.apply(player);
        if (ctx == null) { dropped++; return; }
        CustomPacketPayload copy = roundTrip(entry, payload);
        sentToClient++;
        TO_CLIENT.add(new ToClient(player.getUUID(), entry.type().id(), () -> handle(entry, copy, ctx)));
    }

    public static void sendToServer(CustomPacketPayload payload) {
        Entry<?> entry = lookup(SERVERBOUND, payload, "server");
        IPayloadContext ctx = serverContext == null ? null : serverContext.get();
        if (ctx == null) { dropped++; return; }
        CustomPacketPayload copy = roundTrip(entry, payload);
        sentToServer++;
        TO_SERVER.add(() -> handle(entry, copy, ctx));
    }

    /** Runs the handlers of every payload that reached the client so far. */
    public static int flushClientbound() {
        List<ToClient> now = new ArrayList<>(TO_CLIENT);
        TO_CLIENT.clear();
        for (ToClient p : now) {
            Map<Identifier, Runnable> last = LAST_TO_CLIENT.computeIfAbsent(p.player(), k -> new LinkedHashMap<>());
            last.remove(p.type());
            last.put(p.type(), p.handle());
            if (clientRunning.test(p.player())) p.handle().run();
        }
        return now.size();
    }

    /** Hands a client that plays this player again the last payload of each type it got, in order, so it knows what it knew. */
    public static void replayClientbound(java.util.UUID player) {
        new ArrayList<>(LAST_TO_CLIENT.getOrDefault(player, Map.of()).values()).forEach(Runnable::run);
    }

    /** Runs the handlers of every payload that reached the server so far. */
    public static int flushServerbound() { return flush(TO_SERVER); }


    private static int flush(Deque<Runnable> queue) {
        List<Runnable> now = new ArrayList<>(queue);
        queue.clear();
        now.forEach(Runnable::run);
        return now.size();
    }

    private static Entry<?> lookup(Map<Identifier, Entry<?>> map, CustomPacketPayload payload, String side) {
        Entry<?> entry = map.get(payload.type().id());
        if (entry == null) throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to go to the " + side);
        return entry;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void handle(Entry<T> entry, CustomPacketPayload payload, IPayloadContext ctx) {
        entry.handler().handle((T) payload, ctx);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T roundTrip(Entry<T> entry, CustomPacketPayload payload) {
        if (bufferFactory == null) throw new IllegalStateException("No buffer factory set: network not started");
        ByteBuf raw = Unpooled.buffer();
        try {
            RegistryFriendlyByteBuf buf = bufferFactory.apply(raw);
            entry.codec().encode(buf, (T) payload);
            T decoded = entry.codec().decode(buf);
            if (buf.readableBytes() > 0)
                throw new IllegalStateException("Payload " + entry.type().id() + " left " + buf.readableBytes() + " bytes unread");
            return decoded;
        } finally {
            raw.release();
        }
    }
}
