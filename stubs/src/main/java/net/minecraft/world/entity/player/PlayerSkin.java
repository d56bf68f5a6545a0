// Stand-in for Minecraft's PlayerSkin: plain, not the game.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.resources.Identifier;

public record PlayerSkin(Texture body, Texture cape, Texture elytra, PlayerModelType model, boolean secure) {
    /** A skin texture: its id and the path of the texture file. */
    public record Texture(Identifier id, Identifier texturePath) {
        public static Texture of(Identifier id) { return new Texture(id, id.withPath(p -> "textures/" + p + ".png")); }
    }
    public static PlayerSkin insecure(Texture body, Texture cape, Texture elytra, PlayerModelType model) { return new PlayerSkin(body, cape, elytra, model, false); }
    /** The built-in skin a profile falls back to: wide or slim by the id's hash, as the game picks it. */
    public static PlayerSkin defaultSkin(UUID id) {
        boolean slim = (id.hashCode() & 1) == 1;
        Texture body = Texture.of(Identifier.withDefaultNamespace(slim ? "entity/player/slim/alex" : "entity/player/wide/steve"));
        return insecure(body, null, null, slim ? PlayerModelType.SLIM : PlayerModelType.WIDE);
    }
}
