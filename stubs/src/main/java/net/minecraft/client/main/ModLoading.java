// Stand-in for FML's mod loading (the host's part): finds the mod, builds its @Mod classes, registers its subscribers.
package net.minecraft.client.main;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.common.NeoForge;

final class ModLoading {
    static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    /** The mods the stand-in host serves itself, listed as loaded next to the mod it finds (a mixin config's requiredMods are checked against these too). */
    static final List<String> HOST_MODS = List.of("minecraft", "neoforge", "azurelib", "photon");

    final String modId;
    final URL modsToml;
    final IEventBus modBus;
    final ModContainer container;
    final List<Class<?>> classes = new ArrayList<>();
    final List<Object> modInstances = new ArrayList<>();
    int listeners;
    /** The start line's words on the mixins (how many applied). */
    String mixins;
    /** Exceptions thrown by the mod's @SubscribeEvent methods (logged, the host goes on). */
    final List<Throwable> errors = new ArrayList<>();

    private ModLoading(String modId, URL modsToml) {
        this.modId = modId;
        this.modsToml = modsToml;
        this.modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        this.container = new ModContainer(modId, modBus);
        for (String id : HOST_MODS) ModList.get().addMod(new ModContainer(id, BusBuilder.builder().markerType(IModBusEvent.class).build()));
        ModList.get().addMod(container);
    }

    /** Finds the first mod on the classpath (the mods.toml's modId) and the classes next to its mods.toml. */
    static ModLoading find(ClassLoader loader) throws IOException {
        Enumeration<URL> found = loader.getResources(MODS_TOML);
        if (!found.hasMoreElements()) throw new IllegalStateException("No " + MODS_TOML + " on the classpath");
        URL url = found.nextElement();
        String toml;
        try (InputStream in = url.openStream()) { toml = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        Matcher m = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"").matcher(toml);
        if (!m.find()) throw new IllegalStateException("No modId in " + url);
        ModLoading loading = new ModLoading(m.group(1), url);
        loading.mixins = MixinLoading.applyAll();
        for (String name : loading.classNames()) {
            // a mixin class is never loaded as a class: Mixin applies it to its target
            if (MixinLoading.packages().stream().anyMatch(name::startsWith)) continue;
            try {
                loading.classes.add(Class.forName(name, false, loader));
            } catch (LinkageError | ClassNotFoundException e) {
                // a class whose outside types are absent here (kept-out or optional compat): not loadable, skipped
            }
        }
        return loading;
    }

    /** Binary names of every class in the classpath entry (folder or jar) that holds the mods.toml. */
    private List<String> classNames() throws IOException {
        List<String> names = new ArrayList<>();
        for (String n : entries())
            if (n.endsWith(".class") && !n.endsWith("module-info.class")) names.add(n.substring(0, n.length() - 6).replace('/', '.'));
        return names;
    }

    /** Paths ('/'-separated, sorted) of every file in the classpath entry (folder or jar) that holds the mods.toml. */
    List<String> entries() throws IOException {
        List<String> names = new ArrayList<>();
        if (modsToml.getProtocol().equals("jar")) {
            try (JarFile jar = ((JarURLConnection) modsToml.openConnection()).getJarFile()) {
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                    JarEntry entry = e.nextElement();
                    if (!entry.isDirectory()) names.add(entry.getName());
                }
            }
        } else {
            Path root;
            try { root = Paths.get(modsToml.toURI()).getParent().getParent(); }
            catch (Exception e) { throw new IOException("Bad mods.toml location " + modsToml, e); }
            try (Stream<Path> walk = Files.walk(root)) {
                walk.filter(Files::isRegularFile).forEach(p -> names.add(root.relativize(p).toString().replace(File.separatorChar, '/')));
            }
        }
        names.sort(null);
        return names;
    }

    /** Constructs the @Mod classes for this dist: common ones first, then dist-only ones. */
    void constructMods(Dist dist) throws ReflectiveOperationException {
        List<Class<?>> mods = new ArrayList<>();
        for (Class<?> c : classes) {
            Mod mod = c.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId) && Arrays.asList(mod.dist()).contains(dist)) mods.add(c);
        }
        mods.sort((a, b) -> Integer.compare(b.getAnnotation(Mod.class).dist().length, a.getAnnotation(Mod.class).dist().length));
        for (Class<?> c : mods) {
            Constructor<?> ctor = c.getDeclaredConstructors()[0];
            for (Constructor<?> k : c.getDeclaredConstructors()) if (k.getParameterCount() > ctor.getParameterCount()) ctor = k;
            Object[] args = new Object[ctor.getParameterCount()];
            Class<?>[] types = ctor.getParameterTypes();
            for (int i = 0; i < types.length; i++) {
                if (types[i] == IEventBus.class) args[i] = modBus;
                else if (types[i] == ModContainer.class) args[i] = container;
                else if (types[i] == Dist.class) args[i] = dist;
                else throw new IllegalStateException("@Mod constructor of " + c.getName() + " asks for " + types[i].getName());
            }
            ctor.setAccessible(true);
            try {
                modInstances.add(ctor.newInstance(args));
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw new IllegalStateException("Constructing @Mod " + c.getName() + " failed", e.getCause());
            }
        }
    }

    /** Registers the static @SubscribeEvent methods of every @EventBusSubscriber class for this dist. */
    void registerSubscribers(Dist dist) throws IllegalAccessException {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        for (Class<?> c : classes) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub == null || !Arrays.asList(sub.value()).contains(dist)) continue;
            if (!sub.modid().isEmpty() && !sub.modid().equals(modId)) continue;
            for (Method m : c.getDeclaredMethods()) {
                SubscribeEvent se = m.getAnnotation(SubscribeEvent.class);
                if (se == null) continue;
                if (!Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                    throw new IllegalStateException("@SubscribeEvent method must be static with one Event parameter: " + m);
                m.setAccessible(true);
                addListener(c, m, se, lookup.unreflect(m));
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void addListener(Class<?> owner, Method m, SubscribeEvent se, MethodHandle handle) {
        Class type = m.getParameterTypes()[0];
        IEventBus bus = IModBusEvent.class.isAssignableFrom(type) ? modBus : NeoForge.EVENT_BUS;
        String where = owner.getSimpleName() + "." + m.getName();
        Consumer listener = event -> {
            try {
                handle.invoke(event);
            } catch (Throwable t) {
                errors.add(t);
                System.err.println("[host] " + where + "(" + type.getSimpleName() + ") threw " + t);
                StackTraceElement[] st = t.getStackTrace();
                for (int i = 0; i < Math.min(6, st.length); i++) System.err.println("[host]     at " + st[i]);
            }
        };
        bus.addListener(se.priority(), se.receiveCanceled(), type, listener);
        listeners++;
    }
}
