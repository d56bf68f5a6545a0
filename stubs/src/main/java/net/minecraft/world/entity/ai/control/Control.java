// Stand-in for Minecraft's Control: plain, not the game.
package net.minecraft.world.entity.ai.control;

public interface Control {
    default float rotateTowards(float current, float wanted, float max) {
        float d = wrapDegrees(wanted - current);
        return current + Math.max(-max, Math.min(max, d));
    }
    static float wrapDegrees(float v) { float f = v % 360.0F; if (f >= 180.0F) f -= 360.0F; if (f < -180.0F) f += 360.0F; return f; }
}
