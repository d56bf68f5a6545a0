// Stand-in for Minecraft's RenderType: plain, not the game (a named render setup).
package net.minecraft.client.renderer.rendertype;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexFormat;
public class RenderType {
    private final String name;
    private final RenderSetup setup;
    protected RenderType(String name, RenderSetup setup) { this.name = name; this.setup = setup; }
    public static RenderType create(String name, RenderSetup setup) { return new RenderType(name, setup); }
    public String name() { return name; }
    public RenderSetup setup() { return setup; }
    public RenderPipeline pipeline() { return setup.pipeline; }
    public VertexFormat format() { return setup.pipeline.getVertexFormat(); }
    public PrimitiveTopology primitiveTopology() { return setup.pipeline.getPrimitiveTopology(); }
    public boolean sortOnUpload() { return setup.sortOnUpload; }
    public boolean useLightmap() { return setup.useLightmap; }
    public boolean useOverlay() { return setup.useOverlay; }
    private PreparedRenderType prepared;
    /** The type ready to draw; one per type, so its draws add up. */
    public PreparedRenderType prepare() { if (prepared == null) prepared = new PreparedRenderType(this); return prepared; }
    @Override public String toString() { return "RenderType[" + name + "]"; }
}
