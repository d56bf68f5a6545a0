// Stand-in for Blaze3D's DefaultVertexFormat: plain, not the game.
package com.mojang.blaze3d.vertex;
import java.util.List;
public final class DefaultVertexFormat {
    /**
     * Elements here are bare names, unlike the game's typed and sized vertex elements.
     */
    public static final VertexFormat ENTITY = new VertexFormat("entity", List.of("Position", "Color", "UV0", "UV1", "UV2", "Normal"));
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("position_tex_color", List.of("Position", "UV0", "Color"));
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color", List.of("Position", "Color"));
    public static final VertexFormat POSITION_TEX = new VertexFormat("position_tex", List.of("Position", "UV0"));
    public static final VertexFormat POSITION = new VertexFormat("position", List.of("Position"));
    private DefaultVertexFormat() {}
}
