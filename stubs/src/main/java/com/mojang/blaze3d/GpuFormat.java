// Stand-in for Blaze3D's GpuFormat: plain, not the game.
package com.mojang.blaze3d;
public enum GpuFormat { RGBA8, RED8, RED16, DEPTH24, DEPTH32 }
