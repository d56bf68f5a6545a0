// Stand-in for Minecraft's FeatureRenderDispatcher: plain, not the game (hands the stored submits to no-op consumers).
package net.minecraft.client.renderer.feature;
import net.minecraft.client.renderer.SubmitNodeStorage;
public class FeatureRenderDispatcher {
    private final SubmitNodeStorage storage;
    public FeatureRenderDispatcher(SubmitNodeStorage storage) { this.storage = storage; }
    public void renderAllFeatures() { storage.flush(); }
}
