// Stand-in for the loader's mixin part (NeoForge's loader hands each [[mixins]] config of a mods.toml to Mixin and loads
// every game and mod class through Mixin's transformer): plain, not FML. It is the stubs jar's Java agent (Premain-Class),
// so the launcher and the tests start with it the same way (java -javaagent:<stubs jar>).
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.ClassInfo;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinLoading {
    private MixinLoading() {}

    /** Libraries the loader does not transform: Mixin, ASM, MixinExtras and this agent. */
    private static final List<String> NOT_TRANSFORMED = List.of("org/spongepowered/", "org/objectweb/asm/", "com/llamalad7/mixinextras/",
            "net/minecraft/client/main/MixinLoading", "net/minecraft/client/main/MixinHostService");

    private static IMixinTransformer transformer;
    /** The configs handed to Mixin, and the mixin classes each lists for this side. */
    private static final Map<Config, List<String>> configs = new HashMap<>();
    /** The configs' mixin packages (their classes are never loaded as classes). */
    private static final Set<String> packages = new LinkedHashSet<>();
    private static final List<String> skipped = new ArrayList<>();
    /** What went wrong while transforming, once each. */
    private static final Set<String> errors = new LinkedHashSet<>();

    /** The loader's start: Mixin and MixinExtras are bootstrapped, the mods' configs added, then every class loads through Mixin. */
    public static void premain(String args, Instrumentation instrumentation) throws IOException {
        MixinBootstrap.init();
        // the launcher is a client (with an integrated server): the configs' client sections apply too
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        // an injector that finds nothing to inject into is an error, not a silent skip
        MixinEnvironment.getDefaultEnvironment().setOption(MixinEnvironment.Option.DEBUG_INJECTORS, true);
        List<String> modIds = new ArrayList<>(ModLoading.HOST_MODS);
        List<Map<String, String>> entries = new ArrayList<>();
        for (Enumeration<URL> e = MixinHostService.LOADER.getResources(ModLoading.MODS_TOML); e.hasMoreElements();)
            readModsToml(read(e.nextElement().openStream()), modIds, entries);
        for (Map<String, String> entry : entries) {
            String name = unquote(entry.get("config"));
            List<String> missing = new ArrayList<>();
            Matcher m = Pattern.compile("\"([^\"]+)\"").matcher(entry.getOrDefault("requiredMods", ""));
            while (m.find()) if (!modIds.contains(m.group(1))) missing.add(m.group(1));
            if (!missing.isEmpty()) { skipped.add(name + " (needs " + String.join(", ", missing) + ")"); continue; }
            addConfig(name);
        }
        MixinHostService service = (MixinHostService) MixinService.getService();
        service.startGame();
        transformer = service.createTransformer();
        MixinExtrasBootstrap.init();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                return loader == MixinHostService.LOADER && name != null && redefined == null ? MixinLoading.transform(name, bytes) : null;
            }
        });
    }

    private static String read(InputStream stream) throws IOException {
        try (InputStream in = stream) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    private static String unquote(String value) { return value == null ? "" : value.replaceAll("^[\"']|[\"']$", ""); }

    /** The modIds of its [[mods]] tables and the key = value lines of its [[mixins]] tables. */
    private static void readModsToml(String toml, List<String> modIds, List<Map<String, String>> mixins) {
        String table = "";
        Map<String, String> current = new HashMap<>();
        for (String raw : toml.split("\n")) {
            String line = raw.strip();
            if (line.startsWith("[")) {
                table = line;
                current = new HashMap<>();
                if (table.equals("[[mixins]]")) mixins.add(current);
                continue;
            }
            int eq = line.indexOf('=');
            if (eq <= 0 || line.startsWith("#")) continue;
            String key = line.substring(0, eq).strip(), value = line.substring(eq + 1).strip();
            current.put(key, value);
            if (table.equals("[[mods]]") && key.equals("modId")) modIds.add(unquote(value));
        }
    }

    /** Hands one config to Mixin; its package and its mixins for this side (common and client) are kept for the check at start. */
    private static void addConfig(String name) throws IOException {
        InputStream in = MixinHostService.LOADER.getResourceAsStream(name);
        if (in == null) throw new IllegalStateException("Mixin config " + name + " named in " + ModLoading.MODS_TOML + " is missing");
        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        in.close();
        String pkg = json.get("package").getAsString();
        List<String> mixins = new ArrayList<>();
        for (String section : List.of("mixins", "client"))
            if (json.has(section)) for (JsonElement mixin : json.getAsJsonArray(section)) mixins.add(pkg + "." + mixin.getAsString());
        Set<Config> before = new HashSet<>(Mixins.getConfigs());
        Mixins.addConfiguration(name);
        for (Config config : Mixins.getConfigs()) if (!before.contains(config)) configs.put(config, mixins);
        packages.add(pkg + ".");
    }

    private static byte[] transform(String name, byte[] bytes) {
        for (String prefix : NOT_TRANSFORMED) if (name.startsWith(prefix)) return null;
        String className = name.replace('/', '.');
        try {
            byte[] out = transformer.transformClassBytes(className, className, bytes);
            return out == bytes ? null : out;
        } catch (Throwable t) {
            String error = className + ": " + t;
            for (Throwable c = t.getCause(); c != null && c != c.getCause(); c = c.getCause()) error += "\n  caused by " + c;
            synchronized (errors) {
                if (errors.add(error)) System.err.println("[host] mixin transformer failed on " + error);
            }
            return null;
        }
    }

    /** The mixin packages of the applied configs (the mod scan skips them). */
    static Set<String> packages() { return packages; }

    /**
     * Loads every class the configs target (each mixin applies as its target loads, as in the game) and checks that every
     * listed mixin applied: a mixin that cannot apply stops the start. Returns the start line's words on it.
     */
    static String applyAll() {
        if (transformer == null)
            throw new IllegalStateException("Mixins are not applied: start the JVM with -javaagent:<the stubs jar> (README, Start)");
        Set<String> missing = new TreeSet<>();
        int applied = 0;
        for (Map.Entry<Config, List<String>> config : configs.entrySet()) {
            for (String target : config.getKey().getConfig().getTargets()) {
                try {
                    Class.forName(target, false, MixinHostService.LOADER);
                } catch (ClassNotFoundException | LinkageError e) {
                    synchronized (errors) { if (errors.add(target + ": " + e)) System.err.println("[host] mixin target " + target + " failed to load: " + e); }
                }
            }
            // Mixin records each mixin it applied on the mixin's own class info
            for (String mixin : config.getValue()) {
                ClassInfo info = ClassInfo.fromCache(mixin);
                if (info != null && !info.getAppliedMixins().isEmpty()) applied++;
                else missing.add(mixin.substring(mixin.lastIndexOf('.') + 1));
            }
        }
        if (!missing.isEmpty() || !errors.isEmpty())
            throw new IllegalStateException((missing.isEmpty() ? "Mixin transformation failed" : "Mixins not applied: " + missing) + (errors.isEmpty() ? "" : " (the [host] mixin lines above say why)"));
        return applied + " mixins applied" + (skipped.isEmpty() ? "" : " (not applied: " + String.join(", ", skipped) + ")");
    }
}
