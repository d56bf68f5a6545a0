// Stand-in for Minecraft's ResourceManager: plain, not the game. classpath("assets") reads
// assets/<namespace>/<path> from the classpath (the mod jar and the resources folder).
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import net.minecraft.resources.Identifier;

public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);

    default Resource getResourceOrThrow(Identifier id) throws FileNotFoundException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
    }

    default InputStream open(Identifier id) throws IOException { return getResourceOrThrow(id).open(); }

    default BufferedReader openAsReader(Identifier id) throws IOException { return getResourceOrThrow(id).openAsReader(); }

    static ResourceManager classpath(String root) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader() != null
                ? Thread.currentThread().getContextClassLoader() : ResourceManager.class.getClassLoader();
        return id -> {
            String path = root + "/" + id.getNamespace() + "/" + id.getPath();
            if (loader.getResource(path) == null) return Optional.empty();
            return Optional.of(new Resource("classpath", () -> {
                InputStream in = loader.getResourceAsStream(path);
                if (in == null) throw new FileNotFoundException(path);
                return in;
            }));
        };
    }
}
