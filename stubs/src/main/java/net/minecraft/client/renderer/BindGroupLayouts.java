// Stand-in for Minecraft's BindGroupLayouts: plain, not the game.
package net.minecraft.client.renderer;
import java.util.List;
public final class BindGroupLayouts {
    public static final BindGroupLayout SAMPLER0 = new BindGroupLayout(List.of("Sampler0"));
    public static final BindGroupLayout SAMPLER0_SAMPLER1 = new BindGroupLayout(List.of("Sampler0", "Sampler1"));
    public static final BindGroupLayout SAMPLER0_SAMPLER2 = new BindGroupLayout(List.of("Sampler0", "Sampler2"));
    private BindGroupLayouts() {}
}
