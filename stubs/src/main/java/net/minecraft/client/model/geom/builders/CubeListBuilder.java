// Stand-in for Minecraft's CubeListBuilder: plain, not the game.
package net.minecraft.client.model.geom.builders;
import java.util.ArrayList;
import java.util.List;
public class CubeListBuilder {
    private final List<CubeDefinition> cubes = new ArrayList<>();
    private int u, v;
    private boolean mirror;
    public static CubeListBuilder create() { return new CubeListBuilder(); }
    public CubeListBuilder texOffs(int u, int v) { this.u = u; this.v = v; return this; }
    public CubeListBuilder mirror() { return mirror(true); }
    public CubeListBuilder mirror(boolean mirror) { this.mirror = mirror; return this; }
    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d) { return addBox(x, y, z, w, h, d, CubeDeformation.NONE); }
    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, boolean mirror) { cubes.add(new CubeDefinition(null, u, v, x, y, z, w, h, d, CubeDeformation.NONE, mirror)); return this; }
    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, CubeDeformation grow) { cubes.add(new CubeDefinition(null, u, v, x, y, z, w, h, d, grow, mirror)); return this; }
    /**
     * The u and v passed here apply to this cube alone and leave the builder's offsets unchanged,
     * whereas the game's builder keeps them as its new texture offsets.
     */
    public CubeListBuilder addBox(String comment, float x, float y, float z, int w, int h, int d, CubeDeformation grow, int u, int v) { cubes.add(new CubeDefinition(comment, u, v, x, y, z, w, h, d, grow, mirror)); return this; }
    public CubeListBuilder addBox(String comment, float x, float y, float z, int w, int h, int d, int u, int v) { return addBox(comment, x, y, z, w, h, d, CubeDeformation.NONE, u, v); }
    public List<CubeDefinition> getCubes() { return List.copyOf(cubes); }
}
