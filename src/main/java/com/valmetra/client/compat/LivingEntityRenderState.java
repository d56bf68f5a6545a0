/*
 * Snapshot of a living entity for one draw: extract() runs the parent extraction first, then
 * overwrites its fields with values at the partial tick and keeps the entity in source.
 */
package com.valmetra.client.compat;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float yRot;
    public float xRot;
    public float deathTime;
    public float walkAnimationSpeed;
    public float walkAnimationPos;
    public boolean isInvisibleToPlayer;
    public boolean isDead;
    private net.minecraft.world.entity.LivingEntity source;

    public net.minecraft.world.entity.LivingEntity source() { return source; }

    public void extract(net.minecraft.world.entity.LivingEntity entity, float partial) {
        super.extract(entity, partial);
        source = entity;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        partialTick = partial;
        ageInTicks = entity.f_19797_ + partial;
        bodyRot = net.minecraft.util.Mth.m_14189_(partial, entity.f_20884_, entity.f_20883_);
        // Stored relative to bodyRot, computed just above, and passed through Mth.m_14177_.
        yRot = net.minecraft.util.Mth.m_14177_(net.minecraft.util.Mth.m_14189_(partial, entity.f_20886_, entity.f_20885_) - bodyRot);
        xRot = entity.m_5686_(partial);
        walkAnimationSpeed = entity.f_267362_.m_267711_(partial);
        walkAnimationPos = entity.f_267362_.m_267590_(partial);
        // Zero unless f_20919_ is positive; 5 at partial 0.25 gives 5.25.
        deathTime = entity.f_20919_ > 0 ? entity.f_20919_ + partial : 0;
        isDead = !entity.m_6084_();
        isInvisible = entity.m_20145_();
        isInvisibleToPlayer = mc.f_91074_ != null && entity.m_20177_(mc.f_91074_);
        distanceToCameraSq = mc.f_91063_.m_109153_().m_90583_().m_82557_(entity.m_20318_(partial));
        // OR-ing 0xFF000000 makes the value nonzero whenever this branch runs, even for a colour
        // of 0 (0x00FF00 gives 0xFF00FF00), so appearsGlowing right after extract matches
        // mc.m_91314_(entity).
        outlineColor = mc.m_91314_(entity) ? 0xFF000000 | entity.m_19876_() : 0;
    }

    public boolean appearsGlowing() { return outlineColor != 0; }
}
