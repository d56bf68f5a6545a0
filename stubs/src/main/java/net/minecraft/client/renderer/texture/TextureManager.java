// Stand-in for Minecraft's TextureManager: plain, not the game (a map of registered textures).
package net.minecraft.client.renderer.texture;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();
    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }
    public void release(Identifier id) { AbstractTexture t = textures.remove(id); if (t != null) t.close(); }
}
