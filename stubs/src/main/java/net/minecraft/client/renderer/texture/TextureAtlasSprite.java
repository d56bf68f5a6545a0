// Stand-in for Minecraft's TextureAtlasSprite: plain, not the game (a name and UV box).
package net.minecraft.client.renderer.texture;
import net.minecraft.resources.Identifier;
public class TextureAtlasSprite {
    private final Identifier name;
    public TextureAtlasSprite(Identifier name) { this.name = name; }
    public Identifier contents() { return name; }
    public Identifier name() { return name; }
}
