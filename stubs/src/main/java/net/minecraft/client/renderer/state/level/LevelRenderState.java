// Stand-in for Minecraft's LevelRenderState: plain, not the game.
package net.minecraft.client.renderer.state.level;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.neoforged.neoforge.client.CustomCloudsRenderer;
import net.neoforged.neoforge.client.CustomWeatherEffectRenderer;
public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
    public final WeatherRenderState weatherRenderState = new WeatherRenderState();
    public final List<EntityRenderState> entityRenderStates = new ArrayList<>();
    public final List<Object> blockEntityRenderStates = new ArrayList<>();
    public final List<Object> blockBreakingRenderStates = new ArrayList<>();
    public Object blockOutlineRenderState;
    public CustomCloudsRenderer customCloudsRenderer;
    public CustomWeatherEffectRenderer customWeatherEffectRenderer;
    public long gameTime;
    public void reset() { entityRenderStates.clear(); blockEntityRenderStates.clear(); blockBreakingRenderStates.clear(); blockOutlineRenderState = null; customCloudsRenderer = null; customWeatherEffectRenderer = null; }
}
