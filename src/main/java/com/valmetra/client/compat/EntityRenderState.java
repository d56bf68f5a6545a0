/*
 * Carries per-frame data copied from an entity: interpolated position, size, age, light,
 * visibility, fire, name, squared camera distance and outline colour. It also holds a map of extra
 * values keyed by ContextKey, which extract wipes each time. Callers extract first, then attach or
 * read keyed data.
 */
package com.valmetra.client.compat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Per-frame entity render data plus keyed extra data. */
public class EntityRenderState {
    private final Map<ContextKey<?>, Object> data = new HashMap<>();
    public float partialTick;
    public float ageInTicks;
    public float boundingBoxHeight;
    public float boundingBoxWidth;
    public double x;
    public double y;
    public double z;
    public double distanceToCameraSq;
    public boolean isInvisible;
    public boolean displayFireAnimation;
    public int outlineColor;
    public int lightCoords;
    public Component nameTag;

    public void extract(Entity entity, float partialTick) {
        // Clearing first stops keyed values attached during an earlier frame or for another entity
        // from carrying over when the state is reused.
        data.clear();
        this.partialTick = partialTick;
        // The age is the whole tick count plus the partial tick, for example 40 ticks at partial
        // 0.25 gives 40.25.
        this.ageInTicks = entity.f_19797_ + partialTick;
        this.lightCoords = Minecraft.m_91087_().m_91290_()
                .m_114394_(entity, partialTick);
        Vec3 pos = entity.m_20318_(partialTick);
        this.x = pos.f_82479_;
        this.y = pos.f_82480_;
        this.z = pos.f_82481_;
        this.boundingBoxWidth = entity.m_20205_();
        this.boundingBoxHeight = entity.m_20206_();
        this.isInvisible = entity.m_20145_();
        this.displayFireAnimation = entity.m_6051_();
        this.nameTag = entity.m_5446_();
        Minecraft minecraft = Minecraft.m_91087_();
        // This is the squared distance from the camera position to the interpolated position, for
        // example an offset of (3, 4, 0) gives 25.
        this.distanceToCameraSq = minecraft.f_91063_.m_109153_().m_90583_().m_82557_(pos);
        // When the entity is outlined, full alpha is OR-ed onto its colour, so 0x00FF00 becomes
        // 0xFF00FF00. When it is not outlined, the value is 0.
        this.outlineColor = minecraft.m_91314_(entity) ? 0xFF000000 | entity.m_19876_() : 0;
    }

    /**
     * Setting null removes the key, so a null value and an unset key look the same to the readers.
     */
    public <T> void setRenderData(ContextKey<T> key, T value) {
        if (value == null) data.remove(key);
        else data.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getRenderData(ContextKey<T> key) {
        // Returns null if the key was never set, was set to null, or was wiped by extract.
        return (T) data.get(key);
    }

    public <T> T getRenderDataOrDefault(ContextKey<T> key, T defaultValue) {
        T value = getRenderData(key);
        return value == null ? defaultValue : value;
    }
}
