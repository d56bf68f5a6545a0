// Stand-in for Minecraft's BindGroupLayout: plain, not the game.
package net.minecraft.client.renderer;
import java.util.List;
public record BindGroupLayout(List<String> samplers) {}
