// Stand-in for Minecraft's SpriteSet: plain, not the game.
package net.minecraft.client.particle;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;
public interface SpriteSet {
    TextureAtlasSprite get(int age, int lifetime);
    TextureAtlasSprite get(RandomSource random);
    TextureAtlasSprite first();
    /** One frame named after the particle (the host has no atlas). */
    static SpriteSet single(net.minecraft.resources.Identifier id) { return of(java.util.List.of(new TextureAtlasSprite(id))); }
    /** A set of named frames (the host's particle definition). */
    static SpriteSet of(java.util.List<TextureAtlasSprite> frames) {
        return new SpriteSet() {
            public TextureAtlasSprite get(int age, int lifetime) { return frames.isEmpty() ? null : frames.get(Math.min(frames.size() - 1, lifetime <= 0 ? 0 : age * (frames.size() - 1) / lifetime)); }
            public TextureAtlasSprite get(RandomSource random) { return frames.isEmpty() ? null : frames.get(random.nextInt(frames.size())); }
            public TextureAtlasSprite first() { return frames.isEmpty() ? null : frames.get(0); }
        };
    }
}
