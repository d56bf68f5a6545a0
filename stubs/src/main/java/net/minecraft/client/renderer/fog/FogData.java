// Stand-in for Minecraft's FogData: plain, not the game.
package net.minecraft.client.renderer.fog;
public class FogData {
    public float environmentalStart, renderDistanceStart, environmentalEnd, renderDistanceEnd, skyEnd, cloudEnd;
}
