/*
 * Registers an AzureLib item renderer for the Rika ring item and supplies its geometry from a JSON
 * mesh instead of geo cubes. The mesh is parsed lazily into a static per-bone cache by geometry(),
 * which the MeshLayer reads while AzureLib walks the model's bones. A reload listener clears that
 * cache so the next draw reads the resource again. The Animator sways the "ring" bone each frame,
 * and held() lets other renderers draw the ring at an arbitrary pose through the registry.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.item.SpiritItems;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mod.azure.azurelib.animation.controller.AzAnimationController;
import mod.azure.azurelib.animation.controller.AzAnimationControllerContainer;
import mod.azure.azurelib.animation.impl.AzItemAnimator;
import mod.azure.azurelib.model.AzBone;
import mod.azure.azurelib.render.AzBufferSource;
import mod.azure.azurelib.render.AzRendererPipelineContext;
import mod.azure.azurelib.render.item.AzItemRenderer;
import mod.azure.azurelib.render.item.AzItemRendererConfig;
import mod.azure.azurelib.render.item.AzItemRendererRegistry;
import mod.azure.azurelib.render.layer.AzRenderLayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;

/**
 * Item renderer for the Rika ring: a flat-shaded mesh loaded from
 * meshes/rika_ring.json, drawn per bone, with a slight idle sway.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class RikaRingRenderer extends AzItemRenderer {
  /**
   * Geo model the AzureLib config loads; its bone names are the keys looked up in the mesh cache.
   */
  public static final Identifier GEO = ValmeTra.id("geo/item/rika_ring.geo.json");
  /**
   * One quad: four vertices already converted from pixels to block units, a face normal, and an
   * ARGB colour with alpha forced opaque.
   */
  private record Face(float[][] vertices, float[] normal, int color) {}
  /**
   * Parsed mesh keyed by part name; null means not loaded, set by geometry() and cleared by the
   * reload listener.
   */
  private static Map<String, List<Face>> mesh;

  /**
   * The base texture is plain white, so the visible colours come from MeshLayer's per-face vertex
   * colours.
   */
  public RikaRingRenderer() {
    super(AzItemRendererConfig.builder(GEO, BlueSphereLayer.WHITE)
        .setAnimatorProvider(Animator::new).addRenderLayer(new MeshLayer()).build());
  }

  @SubscribeEvent
  public static void setup(FMLClientSetupEvent e) {
    // enqueueWork defers the registration to the main thread, since client setup events run in
    // parallel.
    e.enqueueWork(() -> AzItemRendererRegistry.register(SpiritItems.RIKA_RING.get(),
        RikaRingRenderer::new));
  }

  /** Drops the cached mesh on resource reload so it is read again on next use. */
  @SubscribeEvent
  public static void reload(AddClientReloadListenersEvent e) {
    // No preparation work: after the barrier the cache is dropped on the apply executor, and the
    // next geometry() call reloads it.
    e.addListener(ValmeTra.id("rika_ring_mesh"), (shared, prep, barrier, apply) ->
        barrier.wait(null).thenRunAsync(() -> mesh = null, apply));
  }

  public static int faceCount() {
    // Calling this forces the mesh to load if it is not cached, and counts faces over all parts.
    return geometry().values().stream().mapToInt(List::size).sum();
  }

  /**
   * Expected JSON: {"parts": {name: [{"v": four [x,y,z] in pixels, "n": [x,y,z], "c": RGB int},
   * ...]}}; only the first four vertices and three normal components are read.
   */
  private static Map<String, List<Face>> geometry() {
    if (mesh != null) return mesh;
    try (var reader = Minecraft.getInstance().getResourceManager()
        .openAsReader(ValmeTra.id("meshes/rika_ring.json"))) {
      var loaded = new HashMap<String, List<Face>>();
      var parts = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("parts");
      for (var part : parts.entrySet()) {
        var faces = new ArrayList<Face>();
        for (var each : part.getValue().getAsJsonArray()) {
          var face = each.getAsJsonObject();
          var v = new float[4][3]; var n = new float[3];
          // Vertex coordinates are stored in pixels.
          for (int i = 0; i < 4; i++)
            for (int j = 0; j < 3; j++)
              v[i][j] = face.getAsJsonArray("v").get(i).getAsJsonArray().get(j).getAsFloat() / 16f;
          for (int i = 0; i < 3; i++) n[i] = face.getAsJsonArray("n").get(i).getAsFloat();
          // OR-ing in 0xff000000 makes every face opaque, e.g. "c" 0x336699 becomes 0xff336699.
          faces.add(new Face(v, n, 0xff000000 | face.get("c").getAsInt()));
        }
        // Immutable copies mean the cached lists can be shared with every render call.
        loaded.put(part.getKey(), List.copyOf(faces));
      }
      // The cache is assigned only after the whole file parsed; any failure throws before this,
      // leaving mesh null so a later call tries again.
      return mesh = Map.copyOf(loaded);
    } catch (Exception ex) {
      throw new IllegalStateException("Cannot load Split Soul Katana mesh", ex);
    }
  }

  private static final class MeshLayer implements AzRenderLayer<UUID, ItemStack> {
    @Override public void preRender(AzRendererPipelineContext<UUID, ItemStack> context) {}
    @Override public void render(AzRendererPipelineContext<UUID, ItemStack> context) {}
    @Override public void renderForBone(AzRendererPipelineContext<UUID, ItemStack> context, AzBone bone) {
      // Bones with no matching part in the mesh draw nothing here.
      var faces = geometry().get(bone.getName());
      if (faces == null) return;
      var pose = context.poseStack().last();
      // UV is pinned to the texture centre below, so each face shows its own flat colour over the
      // white texture.
      var buffer = context.multiBufferSource().getBuffer(RenderTypes.entityCutout(BlueSphereLayer.WHITE));
      // Each face emits its four vertices in order, forming one quad in the cutout buffer.
      for (var face : faces)
        for (var vertex : face.vertices)
          buffer.addVertex(pose, vertex[0], vertex[1], vertex[2]).setColor(face.color).setUv(.5f, .5f)
              .setOverlay(context.packedOverlay()).setLight(context.packedLight())
              .setNormal(pose, face.normal[0], face.normal[1], face.normal[2]);
    }
  }

  private static final class Animator extends AzItemAnimator {
    @Override public void registerControllers(AzAnimationControllerContainer<ItemStack> container) {
      // A single controller named "base" with a 5-tick blend between animations.
      container.add(AzAnimationController.builder(this, "base").setTransitionLength(5).build());
    }
    @Override public Identifier getAnimationLocation(ItemStack object) {
      return ValmeTra.id("animations/item/rika_ring.animation.json");
    }
    @Override public void setCustomAnimations(ItemStack object, float seekTime) {
      var minecraft = Minecraft.getInstance();
      // Skips the sway outside a world or before the model is baked, when there is no bone to
      // move.
      if (minecraft.level == null || context().boneCache().getBakedModel() == null) return;
      // Adding the partial tick keeps the sway smooth between game ticks.
      var time = minecraft.level.getGameTime() + minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
      context().boneCache().getBakedModel().getBone("ring").ifPresent(bone -> {
        // Two sines with different rates (about 60 and 86 ticks per cycle) give an irregular sway
        // of at most 0.055 and 0.035 radians.
        bone.setRotZ((float) Math.sin(time * .105) * .055f);
        bone.setRotX((float) Math.sin(time * .073) * .035f);
      });
    }
  }

  /** Renders the stack through its registered item renderer at the given pose. */
  public static void held(ItemStack stack, PoseStack pose, SubmitNodeCollector out, int light) {
    // Items without a registered AzureLib renderer are ignored silently.
    var renderer = AzItemRendererRegistry.getOrNull(stack.getItem());
    if (renderer == null) return;
    var buffers = new AzBufferSource();
    var local = new PoseStack();
    // Moves the block-space item model so its centre sits at the origin, set slightly lower.
    local.translate(-.5, -.51, -.5);
    renderer.renderSpecial(stack, local, buffers, light, OverlayTexture.NO_OVERLAY);
    // Geometry is buffered in local space, then submitted under the caller's pose.
    buffers.submitAll(out, pose);
  }
}
