// Stand-in for Blaze3D's SamplerCache: plain, not the game.
package com.mojang.blaze3d.systems;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import java.util.EnumMap;
import java.util.Map;
public final class SamplerCache {
    private final Map<FilterMode, GpuSampler> clamp = new EnumMap<>(FilterMode.class), repeat = new EnumMap<>(FilterMode.class);
    public GpuSampler getClampToEdge(FilterMode filter) { return clamp.computeIfAbsent(filter, f -> new GpuSampler(AddressMode.CLAMP_TO_EDGE, f)); }
}
