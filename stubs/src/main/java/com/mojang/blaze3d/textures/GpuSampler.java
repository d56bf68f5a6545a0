// Stand-in for Blaze3D's GpuSampler: plain, not the game.
package com.mojang.blaze3d.textures;
public record GpuSampler(AddressMode address, FilterMode filter) {}
