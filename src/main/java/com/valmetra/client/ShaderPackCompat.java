/*
 * Finds the Iris API by reflection on first use and caches method handles for "shader pack in use"
 * and "rendering shadow pass". When Iris is not loaded or the lookup fails, both queries return
 * false.
 */
package com.valmetra.client;

import com.valmetra.ValmeTra;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

import net.neoforged.fml.ModList;

/** Optional Iris bridge. Its absence is a normal runtime state. */
public final class ShaderPackCompat {
    private static boolean resolved;
    private static MethodHandle enabled;
    private static MethodHandle shadow;

    private ShaderPackCompat() {
    }

    private static void resolve() {
        if (resolved) return;
        // Before the mod list exists, it returns without marking the lookup resolved, so a later
        // call tries again.
        if (ModList.get() == null) return;
        // Marked before the lookup, so a failed lookup is not retried.
        resolved = true;
        if (!ModList.get().isLoaded("iris")) return;
        try {
            Class<?> type = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object api = type.getMethod("getInstance").invoke(null);
            MethodHandle shaderState = MethodHandles.publicLookup().unreflect(type.getMethod("isShaderPackInUse")).bindTo(api);
            MethodHandle shadowState = MethodHandles.publicLookup().unreflect(type.getMethod("isRenderingShadowPass")).bindTo(api);
            // Both handles are assigned only after both lookups succeed. So shadow is set whenever
            // enabled is, which shadowPass relies on through active().
            enabled = shaderState;
            shadow = shadowState;
        } catch (ReflectiveOperationException | LinkageError e) {
            ValmeTra.LOGGER.warn("Iris API unavailable; using normal effect rendering", e);
        }
    }

    public static boolean active() {
        resolve();
        if (enabled == null) return false;
        try {
            // invokeExact needs the exact call type, which the (boolean) cast provides.
            return (boolean) enabled.invokeExact();
        } catch (Throwable e) {
            throw new IllegalStateException("Iris shader state", e);
        }
    }

    public static boolean shadowPass() {
        if (!active()) return false;
        try {
            return (boolean) shadow.invokeExact();
        } catch (Throwable e) {
            throw new IllegalStateException("Iris shadow state", e);
        }
    }
}
