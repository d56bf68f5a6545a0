// Stand-in for Blaze3D's GpuBufferSlice: plain, not the game.
package com.mojang.blaze3d.buffers;
public record GpuBufferSlice(long offset, long length) {}
