/*
 * Renders the katana item through AzureLib from a geo model, with an animator that sways the
 * "ring" bone and a render layer that adds quads from a JSON mesh. The layer draws only on bones
 * whose names match part keys in that mesh. The mesh is parsed on first use and cached in a static
 * field. A client reload listener clears the cache, so the next access re-reads the changed
 * resources. setup registers the renderer for the item, and held looks up that registered renderer
 * and submits it into a caller's pose.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.item.SpiritItems;
import com.google.gson.JsonElement;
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

/** Item renderer for the Split Soul Katana, with a JSON face mesh and an idle ring sway. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class SplitSoulKatanaRenderer extends AzItemRenderer {

    public static final Identifier GEO = ValmeTra.id("geo/item/split_soul_katana.geo.json");
    /**
     * Face lists keyed by mesh part name. The field is null until the first geometry() call and
     * becomes null again after each resource reload.
     */
    private static Map<String, List<Face>> mesh;

    /**
     * Each face holds four vertices already converted to block units, one normal shared by all
     * four, and a colour whose alpha is forced opaque.
     */
    private record Face(float[][] v, float[] n, int color) {}

    public SplitSoulKatanaRenderer() {
        // MeshLayer uses the same texture but samples only the fixed UV .5,.5, so mesh faces take
        // their visible colour from each face's vertex colour.
        super(AzItemRendererConfig.builder(GEO, BlueSphereLayer.WHITE)
                .setAnimatorProvider(Animator::new)
                .addRenderLayer(new MeshLayer())
                .build());
    }

    @SubscribeEvent
    public static void setup(final FMLClientSetupEvent event) {
        // enqueueWork runs the registration on the main thread after parallel setup instead of on
        // a setup worker thread.
        event.enqueueWork(() -> AzItemRendererRegistry.register(
                SpiritItems.SOUL_KATANA.get(), SplitSoulKatanaRenderer::new));
    }

    @SubscribeEvent
    public static void reload(final AddClientReloadListenersEvent event) {
        // The listener prepares nothing. After the barrier it clears the cache on the apply
        // executor, so the next geometry() call parses the freshly loaded mesh file.
        event.addListener(ValmeTra.id("katana_mesh"), (shared, prep, barrier, apply) ->
                barrier.wait(null).thenRunAsync(() -> mesh = null, apply));
    }

    /**
     * Calling this loads the mesh if it is not cached yet, so a bad mesh makes it throw the same
     * IllegalStateException as rendering would.
     */
    public static int faceCount() { return geometry().values().stream().mapToInt(List::size).sum(); }

    /**
     * Expects a top-level object with a "parts" object that maps part names to arrays of faces.
     * Each face has "v" (four triples), "n" (one triple) and "c" (an int colour).
     */
    private static Map<String, List<Face>> geometry() {
        if (mesh != null) return mesh;
        try (var reader = Minecraft.getInstance().getResourceManager()
                .openAsReader(ValmeTra.id("meshes/split_soul_katana.json"))) {
            Map<String, List<Face>> loaded = new HashMap<>();
            var obj = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("parts");
            for (Map.Entry<String, JsonElement> part : obj.entrySet()) {
                var faces = new ArrayList<Face>();
                for (JsonElement element : part.getValue().getAsJsonArray()) {
                    var face = element.getAsJsonObject();
                    float[][] v = new float[4][3];
                    float[] n = new float[3];
                    for (int i = 0; i < 4; ++i)
                        for (int j = 0; j < 3; ++j)
                            v[i][j] = face.getAsJsonArray("v").get(i).getAsJsonArray().get(j).getAsFloat() / 16f;
                    for (int j = 0; j < 3; ++j) n[j] = face.getAsJsonArray("n").get(j).getAsFloat();
                    // OR-ing in 0xff000000 sets alpha to 255, so c = 0x336699 becomes 0xff336699.
                    // Any alpha bits already in c are overwritten.
                    faces.add(new Face(v, n, 0xff000000 | face.get("c").getAsInt()));
                }
                loaded.put(part.getKey(), List.copyOf(faces));
            }
            // The cache is assigned only after the whole file parses. A missing resource or
            // malformed JSON leaves it null, so each later call retries the load and throws again.
            return mesh = Map.copyOf(loaded);
        } catch (Exception e) { throw new IllegalStateException("Cannot load Split Soul Katana mesh", e); }
    }

    private static final class MeshLayer implements AzRenderLayer<UUID, ItemStack> {
        @Override public void preRender(AzRendererPipelineContext<UUID, ItemStack> c) {}
        @Override public void render(AzRendererPipelineContext<UUID, ItemStack> c) {}
        /**
         * Called once per bone with the pose stack already placed at that bone, so mesh faces
         * follow its animation. Bones without a matching part draw nothing.
         */
        @Override public void renderForBone(AzRendererPipelineContext<UUID, ItemStack> c, AzBone bone) {
            List<Face> faces = geometry().get(bone.getName());
            if (faces == null) return;
            var pose = c.poseStack().last();
            var buffer = c.multiBufferSource().getBuffer(RenderTypes.entityCutout(BlueSphereLayer.WHITE));
            // Each face emits its four vertices in file order, so the JSON vertex order decides
            // quad winding.
            for (Face f : faces) for (float[] v : f.v) {
                buffer.addVertex(pose, v[0], v[1], v[2]).setColor(f.color).setUv(.5f, .5f)
                        .setOverlay(c.packedOverlay()).setLight(c.packedLight())
                        .setNormal(pose, f.n[0], f.n[1], f.n[2]);
            }
        }
    }

    private static final class Animator extends AzItemAnimator {
        @Override public void registerControllers(AzAnimationControllerContainer<ItemStack> c) {
            c.add(AzAnimationController.builder(this, "base").setTransitionLength(5).build());
        }
        @Override public Identifier getAnimationLocation(ItemStack item) {
            return ValmeTra.id("animations/item/split_soul_katana.animation.json");
        }
        @Override public void setCustomAnimations(ItemStack item, float partialTick) {
            var minecraft = Minecraft.getInstance();
            // Skips while no level is loaded or before the model is baked, since both the game
            // time and the bone lookup need them.
            if (minecraft.level == null || context().boneCache().getBakedModel() == null) return;
            // Adding the partial tick gives a continuous time value, so the sway moves smoothly
            // between game ticks.
            float t = minecraft.level.getGameTime() + minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            context().boneCache().getBakedModel().getBone("ring").ifPresent(b -> {
                // The Z sway repeats about every 60 ticks (2π/0.105) with amplitude 0.055 rad, and
                // the X sway about every 86 ticks with 0.035 rad. The unequal periods keep the two
                // axes out of step.
                b.setRotZ((float) Math.sin(t * .105) * .055f);
                b.setRotX((float) Math.sin(t * .073) * .035f);
            });
        }
    }

    /** Submits the registered renderer for the stack into the given pose. */
    public static void held(ItemStack stack, PoseStack pose, SubmitNodeCollector collector, int light) {
        var renderer = AzItemRendererRegistry.getOrNull(stack.getItem());
        // Stacks whose item has no registered renderer draw nothing.
        if (renderer == null) return;
        var buffers = new AzBufferSource();
        // Shift the block-sized model so its centre sits at the origin.
        var local = new PoseStack();
        local.translate(-0.5, -0.51, -0.5);
        // The model renders into a private buffer source under a local stack. submitAll then
        // replays the collected geometry under the caller's pose.
        renderer.renderSpecial(stack, local, buffers, light, OverlayTexture.NO_OVERLAY);
        buffers.submitAll(collector, pose);
    }
}
