/*
 * Keeps items and falling blocks floating toward a Blue entity on the server. Each pull call aims
 * the target's velocity at the core, turns gravity off and records a short-lived contact in a
 * shared static map keyed by UUID. It also tells players tracking Blue which entity is being
 * pulled. The server tick hook drops contacts whose entity was removed or whose deadline passed,
 * and server shutdown ends every remaining contact; both restore the saved no-gravity flag.
 */
package com.valmetra.ability;

import com.valmetra.entity.BlueEntity;
import com.valmetra.network.BlueObjectPullPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Gravity-free server motion for items and falling blocks pulled by Blue. */
@EventBusSubscriber(modid = "valmetra")
public final class BlueObjectMotion {
  private static final class Contact {
    final Entity entity;
    final boolean gravity;
    long until;
    int source;

    Contact(Entity e) {
      entity = e;
      // Holds the target's no-gravity flag from before the first pull, so it can be put back
      // later.
      gravity = e.isNoGravity();
    }
  }

  private static final Map<UUID, Contact> CONTACTS = new HashMap<>();

  private BlueObjectMotion() {}

  public static boolean supported(Entity e) {
    return e instanceof ItemEntity || e instanceof FallingBlockEntity;
  }

  public static void pull(BlueEntity blue, Entity target, Vec3 core, double strength) {
    // computeIfAbsent reads the flag only once, before setNoGravity(true), so repeated pulls never
    // overwrite it with true.
    Contact c = CONTACTS.computeIfAbsent(target.getUUID(), k -> new Contact(target));
    boolean changed = c.source != blue.getId();
    c.source = blue.getId();
    // The pull must repeat within three ticks: a pull at game time 100 sets 103, and the contact
    // ends on the first tick after 103.
    c.until = target.level().getGameTime() + 3;
    target.setNoGravity(true);
    Vec3 offset = core.subtract(target.getBoundingBox().getCenter());
    target.setDeltaMovement(BluePullMotion.velocity(offset, strength));
    target.hurtMarked = true; target.resetFallDistance();
    // Sends when a different Blue takes over the target, and otherwise only on every third tick of
    // the target.
    if (changed || target.tickCount % 3 == 0) {
      PacketDistributor.sendToPlayersTrackingEntity(blue, new BlueObjectPullPayload(
          target.getId(), target.getUUID(), blue.getId()));
    }
  }

  public static boolean active(Entity e) { return CONTACTS.containsKey(e.getUUID()); }

  @SubscribeEvent
  public static void tick(ServerTickEvent.Post e) {
    for (var it = CONTACTS.values().iterator(); it.hasNext(); ) {
      Contact c = it.next();
      if (c.entity.isRemoved() || c.entity.level().getGameTime() > c.until) {
        // Removed entities are only dropped from the map, while live ones get their original flag
        // back.
        if (!c.entity.isRemoved()) c.entity.setNoGravity(c.gravity);
        it.remove();
      }
    }
  }

  @SubscribeEvent public static void stop(ServerStoppingEvent e) {
    for (Contact c : CONTACTS.values()) if (!c.entity.isRemoved()) c.entity.setNoGravity(c.gravity);
    CONTACTS.clear();
  }
}
