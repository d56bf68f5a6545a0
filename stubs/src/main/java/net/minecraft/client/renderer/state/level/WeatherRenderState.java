// Stand-in for Minecraft's WeatherRenderState: plain, not the game.
package net.minecraft.client.renderer.state.level;
public class WeatherRenderState {
    public float intensity;
    public int radius;
}
