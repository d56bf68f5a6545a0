// Stand-in for Minecraft's EnderDragonRenderer: plain, not the game.
package net.minecraft.client.renderer.entity;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.Mob;
/**
 * Nothing is drawn, unlike the game's dragon renderer, which draws the dragon model.
 */
public class EnderDragonRenderer extends EntityRenderer<Mob, LivingEntityRenderState> {
    public EnderDragonRenderer(EntityRendererProvider.Context context) { super(context); shadowRadius = 0.5F; }
    @Override public LivingEntityRenderState createRenderState() { return new LivingEntityRenderState(); }
}
