// Stand-in for Blaze3D's ProjectionType: plain, not the game.
package com.mojang.blaze3d;
import com.mojang.blaze3d.vertex.VertexSorting;
public enum ProjectionType {
    PERSPECTIVE, ORTHOGRAPHIC;
    public VertexSorting vertexSorting() { return this == PERSPECTIVE ? VertexSorting.DISTANCE_TO_ORIGIN : VertexSorting.ORTHOGRAPHIC_Z; }
}
