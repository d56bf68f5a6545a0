/*
 * Loads hand placements for the Self-Embodiment chamber from meshes/soul_chamber.json and caches
 * them on first use. A client resource reload clears the cache, so the next hands() call reads the
 * file again.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;

@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class SoulChamberLayout {
  /**
   * One hand, built directly from one JSON object: position, pitch/yaw/roll, scale, curl, delay,
   * tint, and mirror and detail flags.
   */
  public record Hand(float x, float y, float z, float pitch, float yaw, float roll,
      float scale, float curl, float delay, int tint, boolean mirror, boolean detail) {}
  private static Hand[] hands;
  public static Hand[] hands() {
    if (hands != null) return hands;
    // Each element needs pos and rotation arrays of three numbers plus scale, curl, delay, tint,
    // mirror and detail fields. A missing field or file raises IllegalStateException with the
    // cause attached.
    try (var r = Minecraft.getInstance().getResourceManager().openAsReader(ValmeTra.id("meshes/soul_chamber.json"))) {
      var a = JsonParser.parseReader(r).getAsJsonArray();
      var result = new Hand[a.size()];
      for (int i = 0; i < a.size(); i++) {
        var h = a.get(i).getAsJsonObject();
        var p = h.getAsJsonArray("pos");
        var v = h.getAsJsonArray("rotation");
        result[i] = new Hand(p.get(0).getAsFloat(), p.get(1).getAsFloat(), p.get(2).getAsFloat(),
            v.get(0).getAsFloat(), v.get(1).getAsFloat(), v.get(2).getAsFloat(), h.get("scale").getAsFloat(),
            h.get("curl").getAsFloat(), h.get("delay").getAsFloat(), h.get("tint").getAsInt(),
            h.get("mirror").getAsBoolean(), h.get("detail").getAsBoolean());
      }
      // The result is cached only after the whole array parses, so a failure leaves hands null and
      // the next call retries.
      return hands = result;
    } catch (Exception e) { throw new IllegalStateException("Cannot load Self-Embodiment chamber", e); }
  }
  // drops the cached layout on resource reload so it is read again
  @SubscribeEvent public static void reload(AddClientReloadListenersEvent e) {
    e.addListener(ValmeTra.id("soul_chamber"), (shared, prep, barrier, apply) ->
        barrier.wait(null).thenRunAsync(() -> hands = null, apply));
  }
  private SoulChamberLayout() {}
}
