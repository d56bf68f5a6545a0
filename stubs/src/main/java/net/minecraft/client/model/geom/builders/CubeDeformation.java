// Stand-in for Minecraft's CubeDeformation: plain, not the game.
package net.minecraft.client.model.geom.builders;
public record CubeDeformation(float growX, float growY, float growZ) {
    public static final CubeDeformation NONE = new CubeDeformation(0);
    public CubeDeformation(float grow) { this(grow, grow, grow); }
    public CubeDeformation extend(float grow) { return new CubeDeformation(growX + grow, growY + grow, growZ + grow); }
    public CubeDeformation extend(float x, float y, float z) { return new CubeDeformation(growX + x, growY + y, growZ + z); }
}
