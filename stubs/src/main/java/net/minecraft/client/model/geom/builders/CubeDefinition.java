// Stand-in for Minecraft's CubeDefinition: plain, not the game.
package net.minecraft.client.model.geom.builders;
import java.util.EnumSet;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;
public record CubeDefinition(String comment, int texU, int texV, float x, float y, float z, float w, float h, float d, CubeDeformation grow, boolean mirror) {
    public ModelPart.Cube bake(int texWidth, int texHeight) {
        // Always bakes all six faces; in the game each cube carries its own face set.
        return new ModelPart.Cube(texU, texV, x, y, z, w, h, d, grow.growX(), grow.growY(), grow.growZ(), mirror, texWidth, texHeight, EnumSet.allOf(Direction.class));
    }
}
