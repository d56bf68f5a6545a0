// Stand-in for Blaze3D's VertexSorting: plain, not the game.
package com.mojang.blaze3d.vertex;
public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = new VertexSorting() {};
    VertexSorting ORTHOGRAPHIC_Z = new VertexSorting() {};
}
