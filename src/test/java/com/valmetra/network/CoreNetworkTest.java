/*
 * Checks the mod's network registration: exact payload counts in each direction and the protocol
 * version of every entry. The round-trip test maps each registered payload type to its class by
 * reading the static TYPE field of every class in the network package. Each record payload is then
 * built from sample values, encoded and decoded with its registered codec, and must come back
 * equal with no bytes left over. Payloads whose components have no sample are skipped, and at
 * least 81 must actually be checked.
 */
package com.valmetra.network;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import io.netty.buffer.Unpooled;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class CoreNetworkTest extends Play {
    @Test void protocol132RegistersEveryPayloadBothWays() {
        // The counts are exact, so adding or removing a payload in either direction changes these
        // numbers.
        assertEquals(34, NetworkRegistry.serverbound().size());
        assertEquals(65, NetworkRegistry.clientbound().size());
        for (var e : NetworkRegistry.serverbound().values()) assertEquals(ModNetwork.PROTOCOL_VERSION, e.version());
        // Clientbound entries are compared with the literal "132", serverbound ones with
        // PROTOCOL_VERSION.
        for (var e : NetworkRegistry.clientbound().values()) assertEquals("132", e.version());
    }

    /** Distinct, non-default values per component, so a codec that swaps or drops a field is caught. */
    static Object sample(Class<?> t, int i) {
        // Each value is offset by the component index, so two fields of one type get different
        // values, and swapping them breaks equality.
        if (t == int.class) return 3 + i;
        if (t == long.class) return 1000L + i;
        if (t == boolean.class) return i % 2 == 0;
        if (t == byte.class) return (byte) (1 + i);
        if (t == short.class) return (short) (2 + i);
        if (t == float.class) return 1.5f + i;
        if (t == double.class) return 2.25 + i;
        if (t == String.class) return "s" + i;
        if (t == UUID.class) return new UUID(i, 42);
        if (t == Vec3.class) return new Vec3(i + 0.5, 64.25, -i - 1.75);
        if (t == org.joml.Vector3f.class) return new org.joml.Vector3f(i + 0.5f, 2.25f, -i);
        // The last enum constant is used, so it differs from the first one a default would give.
        if (t.isEnum()) return t.getEnumConstants()[t.getEnumConstants().length - 1];
        if (t == List.class) return List.of();
        // null marks a type with no sample, and the caller then skips the record.
        return null;
    }

    @Test void everyRecordPayloadCodecRoundTrips() throws Exception {
        List<String> failures = new ArrayList<>();
        int checked = 0;
        List<NetworkRegistry.Entry<?>> all = new ArrayList<>(NetworkRegistry.serverbound().values());
        all.addAll(NetworkRegistry.clientbound().values());
        java.util.Map<Object, Class<?>> byType = new java.util.HashMap<>();
        // Lists the directory holding ModNetwork's class file to find every class in the package.
        var dir = java.nio.file.Path.of(ModNetwork.class.getResource("ModNetwork.class").toURI()).getParent();
        try (var files = java.nio.file.Files.list(dir)) {
            for (var f : files.map(x -> x.getFileName().toString()).filter(n -> n.endsWith(".class")).toList()) {
                try {
                    // Cutting off the 6 characters of ".class" gives the simple class name.
                    Class<?> c = Class.forName("com.valmetra.network." + f.substring(0, f.length() - 6));
                    // Classes without a public static TYPE field throw and are ignored; the rest
                    // are keyed by their TYPE value to match registry entries.
                    byType.put(c.getField("TYPE").get(null), c);
                } catch (ReflectiveOperationException | LinkageError ignored) {}
            }
        }
        outer:
        for (NetworkRegistry.Entry<?> e : all) {
            Class<?> type = byType.get(e.type());
            if (type == null || !type.isRecord()) continue;
            RecordComponent[] comps = type.getRecordComponents();
            Object[] args = new Object[comps.length];
            Class<?>[] types = new Class<?>[comps.length];
            for (int i = 0; i < comps.length; i++) {
                types[i] = comps[i].getType();
                args[i] = sample(types[i], i);
                // Skips the whole payload when any component has no sample value.
                if (args[i] == null) continue outer;
            }
            // The constructor whose parameters match the component types is the record's canonical
            // one.
            var ctor = type.getDeclaredConstructor(types);
            ctor.setAccessible(true);
            Object payload;
            // A payload whose constructor throws on the sample values is skipped rather than
            // reported.
            try { payload = ctor.newInstance(args); } catch (ReflectiveOperationException ex) { continue; }
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), host.server().overworld().registryAccess());
            @SuppressWarnings("unchecked") StreamCodec<RegistryFriendlyByteBuf, Object> codec = (StreamCodec<RegistryFriendlyByteBuf, Object>) (StreamCodec<?, ?>) e.codec();
            codec.encode(buf, payload);
            Object back = codec.decode(buf);
            checked++;
            // A mismatch is recorded when the decoded payload differs or bytes remain unread,
            // which shows an encode and decode out of step.
            if (!payload.equals(back) || buf.readableBytes() != 0) failures.add(e.type().id() + ": " + payload + " -> " + back);
        }
        // Requires more than 80 checked payloads, so skipping cannot let the test pass while
        // checking almost nothing.
        assertTrue(checked > 80, "only " + checked + " payloads checked");
        assertTrue(failures.isEmpty(), String.join("\n", failures));
    }
}
