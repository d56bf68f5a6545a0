// Stand-in for Minecraft's SingleQuadParticle: plain, not the game (colour, size and sprite stored; no drawing).
package net.minecraft.client.particle;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
public abstract class SingleQuadParticle extends Particle {
    protected float quadSize, rCol = 1, gCol = 1, bCol = 1, alpha = 1, roll, oRoll;
    protected TextureAtlasSprite sprite;
    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
        super(level, x, y, z); this.sprite = sprite; quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;
    }
    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, TextureAtlasSprite sprite) {
        super(level, x, y, z, xd, yd, zd); this.sprite = sprite; quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;
    }
    protected abstract Layer getLayer();
    @Override public Particle scale(float scale) { quadSize *= scale; return super.scale(scale); }
    public void setColor(float r, float g, float b) { rCol = r; gCol = g; bCol = b; }
    protected void setSprite(TextureAtlasSprite sprite) { this.sprite = sprite; }
    public void setSpriteFromAge(SpriteSet sprites) { if (!removed) setSprite(sprites.get(age, lifetime)); }
    public TextureAtlasSprite sprite() { return sprite; }
    public record Layer(boolean translucent, String name) {
        public static final Layer OPAQUE = new Layer(false, "opaque");
        public static final Layer TRANSLUCENT = new Layer(true, "translucent");
    }
}
