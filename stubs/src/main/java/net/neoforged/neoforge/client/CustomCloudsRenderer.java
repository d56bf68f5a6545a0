// Stand-in for NeoForge's CustomCloudsRenderer: plain, not the game.
package net.neoforged.neoforge.client;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4fc;

public interface CustomCloudsRenderer {
    /** Returns true when it replaced the game's cloud drawing. */
    boolean renderClouds(LevelRenderState state, Vec3 camera, CloudStatus mode, int color, float height, int range, Matrix4fc view);
}
