// Stand-in for Minecraft's GameRenderer: plain, not the game (a camera, a main target and render state; draws nothing).
package net.minecraft.client.renderer;
import com.mojang.blaze3d.pipeline.RenderTarget;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.state.GameRenderState;
public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final RenderTarget mainRenderTarget = new RenderTarget("main", 854, 480);
    private final GameRenderState state = new GameRenderState();
    public Camera mainCamera() { return mainCamera; }
    public Camera getMainCamera() { return mainCamera; }
    public RenderTarget mainRenderTarget() { return mainRenderTarget; }
    public GameRenderState gameRenderState() { return state; }
}
