// Stand-in for Minecraft's EntityRenderState (with NeoForge's render data): plain, not the game.
package net.minecraft.client.renderer.entity.state;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.EntityType;
public class EntityRenderState {
    public static final int NO_OUTLINE = 0;
    public EntityType<?> entityType;
    public double x, y, z;
    public float ageInTicks, partialTick, boundingBoxWidth, boundingBoxHeight, eyeHeight, shadowRadius;
    public double distanceToCameraSq;
    public boolean isInvisible, isDiscrete, displayFireAnimation;
    public int outlineColor = NO_OUTLINE, lightCoords = 0xF000F0;
    public net.minecraft.network.chat.Component nameTag;
    private final Map<ContextKey<?>, Object> renderData = new HashMap<>();
    public boolean appearsGlowing() { return outlineColor != NO_OUTLINE; }
    @SuppressWarnings("unchecked")
    public <T> T getRenderData(ContextKey<T> key) { return (T) renderData.get(key); }
    @SuppressWarnings("unchecked")
    public <T> T getRenderDataOrDefault(ContextKey<T> key, T fallback) { return (T) renderData.getOrDefault(key, fallback); }
    public <T> void setRenderData(ContextKey<T> key, T value) { if (value == null) renderData.remove(key); else renderData.put(key, value); }
}
