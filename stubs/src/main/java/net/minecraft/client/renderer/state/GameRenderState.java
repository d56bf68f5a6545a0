// Stand-in for Minecraft's GameRenderState: plain, not the game.
package net.minecraft.client.renderer.state;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
public class GameRenderState {
    public final GuiRenderState guiRenderState = new GuiRenderState();
    public final LevelRenderState levelRenderState = new LevelRenderState();
}
