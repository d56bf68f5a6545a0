// Stand-in for Blaze3D's PrimitiveTopology: plain, not the game.
package com.mojang.blaze3d;
public enum PrimitiveTopology { LINES, DEBUG_LINES, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN, QUADS, POINTS }
