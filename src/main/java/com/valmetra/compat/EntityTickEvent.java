/*
 * Wraps one entity tick in a cancelable Pre event and a Post event on the Forge bus. tick posts
 * Pre, then runs either m_6083_ or m_8119_ depending on the passenger flag, then posts Post.
 */
package com.valmetra.compat;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.eventbus.api.Cancelable;

public abstract class EntityTickEvent extends EntityEvent {
   private EntityTickEvent(Entity entity) {
      super(entity);
   }

   @Cancelable
   public static final class Pre extends EntityTickEvent {
      public Pre(Entity entity) {
         super(entity);
      }
   }

   public static final class Post extends EntityTickEvent {
      public Post(Entity entity) {
         super(entity);
      }
   }

   public static void tick(Entity entity, boolean passenger) {
      // post returns true when a listener canceled Pre, and in that case neither the tick nor Post
      // happens.
      if (!MinecraftForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity))) {
         if (passenger) {
            entity.m_6083_();
         } else {
            entity.m_8119_();
         }

         MinecraftForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
      }
   }
}
