/*
 * Holds a pending target pose for one entity and moves the entity toward it in steps over a fixed
 * number of interpolate calls. moveTo records the target and restarts the countdown, and
 * interpolate uses up one step. While steps remain, the position, yaw and pitch getters report the
 * target; after that they report the entity's own values.
 */
package com.valmetra.compat;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class EffectInterpolation {
   private final Entity entity;
   private final int duration;
   private int remaining;
   /**
    * Starts as Vec3.f_82478_ but is read only while remaining is positive, and only moveTo makes
    * it positive, after it sets a real target.
    */
   private Vec3 target = Vec3.f_82478_;
   private float yaw;
   private float pitch;

   public EffectInterpolation(Entity entity, int duration) {
      this.entity = entity;
      this.duration = duration;
   }

   public void moveTo(double x, double y, double z, float yaw, float pitch) {
      this.target = new Vec3(x, y, z);
      this.yaw = yaw;
      this.pitch = pitch;
      this.remaining = this.duration;
   }

   public void cancel() {
      this.remaining = 0;
   }

   public boolean hasActiveInterpolation() {
      return this.remaining > 0;
   }

   public Vec3 position() {
      return this.remaining > 0 ? this.target : this.entity.m_20182_();
   }

   public float yaw() {
      return this.remaining > 0 ? this.yaw : this.entity.m_146908_();
   }

   public float pitch() {
      return this.remaining > 0 ? this.pitch : this.entity.m_146909_();
   }

   public void interpolate() {
      if (this.remaining != 0) {
         // fraction is 1 over the steps left before the decrement, so with duration 3 the calls
         // use 1/3, then 1/2, then 1, and the last step passes the target values with a full
         // fraction.
         float fraction = 1.0F / (float)(this.remaining--);
         this.entity.m_146884_(this.entity.m_20182_().m_165921_(this.target, fraction));
         this.entity.m_146922_(Mth.m_14189_(fraction, this.entity.m_146908_(), this.yaw));
         this.entity.m_146926_(Mth.m_14189_(fraction, this.entity.m_146909_(), this.pitch));
      }
   }
}
