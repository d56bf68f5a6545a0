// Stand-in for Blaze3D's VertexFormat: plain, not the game.
package com.mojang.blaze3d.vertex;
import java.util.List;
public final class VertexFormat {
    private final String name;
    private final List<String> elements;
    public VertexFormat(String name, List<String> elements) { this.name = name; this.elements = elements; }
    @Override public String toString() { return name; }
}
