// Stand-in for NeoForge's CustomWeatherEffectRenderer: plain, not the game.
package net.neoforged.neoforge.client;

import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.WeatherRenderState;
import net.minecraft.world.phys.Vec3;

public interface CustomWeatherEffectRenderer {
    /** Returns true when it replaced the game's rain and snow drawing. */
    boolean renderSnowAndRain(LevelRenderState state, WeatherRenderState weather, Vec3 camera);
}
