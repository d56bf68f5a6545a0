// Stand-in for Minecraft's TextureAtlasSprite: plain, not the game (a name and UV box).
package net.minecraft.client.renderer.texture;
import net.minecraft.resources.Identifier;
public class TextureAtlasSprite {
    private final Identifier name;
    public TextureAtlasSprite(Identifier name) { this.name = name; }
    public Identifier contents() { return name; }
    public Identifier name() { return name; }
    public float getU0() { return 0; }
    public float getU1() { return 1; }
    public float getV0() { return 0; }
    public float getV1() { return 1; }
    public float getU(float f) { return f; }
    public float getV(float f) { return f; }
}
