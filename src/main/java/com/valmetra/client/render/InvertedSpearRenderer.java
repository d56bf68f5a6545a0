/*
 * Registers an AzureLib item renderer for the Inverted Spear during client setup, built from the
 * GEO model, a custom animator and a layer that draws extra quads on named bones. Those quads come
 * from a JSON resource that is parsed lazily into a static map keyed by bone name, and a reload
 * listener nulls that map so the next draw reads it again. The animator sways a "ring" bone from
 * world game time. The static held() helper renders whatever AzureLib renderer is registered for a
 * stack into its own buffer source, then submits it with the caller's pose.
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
 * Renders the Inverted Spear item, drawing a quad mesh loaded from resources onto the bones of its AzureLib model.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class InvertedSpearRenderer extends AzItemRenderer {
    /**
     * Model location given as the first argument of the renderer config.
     */
    public static final Identifier GEO =
            ValmeTra.id("geo/item/inverted_spear.geo.json");

    /**
     * Vertex positions are already scaled by 1/16, the one normal is shared by all four vertices,
     * and the color always carries opaque alpha.
     */
    private record Face(float[][] vertices, float[] normal, int color) {}

    public InvertedSpearRenderer() {
        super(AzItemRendererConfig.builder(GEO, BlueSphereLayer.WHITE)
                .setAnimatorProvider(Animator::new)
                .addRenderLayer(new MeshLayer())
                .build());
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Registration runs as enqueued work instead of directly in the handler, and the registry
        // receives a constructor reference rather than an instance.
        event.enqueueWork(() ->
                AzItemRendererRegistry.register(SpiritItems.INVERTED_SPEAR.get(), InvertedSpearRenderer::new));
    }

    /**
     * Null means the mesh is not loaded. geometry() fills it, and the reload listener clears it,
     * so render code and reload code share this field.
     */
    private static Map<String, List<Face>> mesh;

    @SubscribeEvent
    public static void reload(AddClientReloadListenersEvent event) {
        // The listener does no preparation work. After the barrier it only clears the cache on the
        // apply executor, so the next geometry() call reads the mesh from the reloaded resources.
        event.addListener(ValmeTra.id("spear_mesh"), (shared, prep, barrier, apply) ->
                barrier.wait(null).thenRunAsync(() -> mesh = null, apply));
    }

    /** Number of quad faces in the loaded mesh. */
    public static int faceCount() {
        // Forces a load if nothing is cached, then sums the face lists of every bone.
        return geometry().values().stream().mapToInt(List::size).sum();
    }

    /**
     * Expects an object whose "parts" object maps bone names to face arrays, where each face has
     * "v" (four xyz arrays), "n" (a normal) and "c" (an integer color). A read or parse failure is
     * rethrown as IllegalStateException and leaves mesh null, so every later call tries again.
     */
    private static Map<String, List<Face>> geometry() {
        if (mesh != null) return mesh;
        try (var reader = Minecraft.getInstance().getResourceManager()
                .openAsReader(ValmeTra.id("meshes/inverted_spear.json"))) {
            var loaded = new HashMap<String, List<Face>>();
            var root = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("parts");
            for (var part : root.entrySet()) {
                var faces = new ArrayList<Face>();
                for (var element : part.getValue().getAsJsonArray()) {
                    var face = element.getAsJsonObject();
                    var vertices = new float[4][3];
                    var normal = new float[3];
                    for (int v = 0; v < 4; v++) for (int axis = 0; axis < 3; axis++) {
                        // Only the first four vertices and three axes are read, and fewer entries
                        // make the get call throw. Dividing by 16 turns 8 into 0.5.
                        vertices[v][axis] = face.getAsJsonArray("v").get(v).getAsJsonArray().get(axis).getAsFloat() / 16.0F;
                    }
                    for (int axis = 0; axis < 3; axis++) normal[axis] = face.getAsJsonArray("n").get(axis).getAsFloat();
                    // OR-ing with 0xff000000 forces opaque alpha, so c = 0x336699 becomes
                    // 0xff336699.
                    faces.add(new Face(vertices, normal, 0xff000000 | face.get("c").getAsInt()));
                }
                // Each list is made unmodifiable before it is stored.
                loaded.put(part.getKey(), List.copyOf(faces));
            }
            // Assigned only after every part has parsed, so a failure partway through never
            // publishes a partial map.
            mesh = Map.copyOf(loaded);
            return mesh;
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot load Inverted Spear mesh", exception);
        }
    }

    private static final class MeshLayer implements AzRenderLayer<UUID, ItemStack> {
        /**
         * Both hooks are empty, so this layer draws only through renderForBone.
         */
        public void preRender(AzRendererPipelineContext<UUID, ItemStack> context) {}

        public void render(AzRendererPipelineContext<UUID, ItemStack> context) {}

        /**
         * Bones without an entry in the mesh draw nothing. Every vertex samples the centre (0.5,
         * 0.5) of the WHITE texture, so the visible color comes from the face color, and positions
         * use whatever pose is on top of the context stack at call time.
         */
        public void renderForBone(AzRendererPipelineContext<UUID, ItemStack> context, AzBone bone) {
            var faces = geometry().get(bone.getName());
            if (faces == null) return;
            var pose = context.poseStack().last();
            var buffer = context.multiBufferSource().getBuffer(RenderTypes.entityCutout(BlueSphereLayer.WHITE));
            for (var face : faces) {
                for (var vertex : face.vertices()) {
                    buffer.addVertex(pose, vertex[0], vertex[1], vertex[2]).setColor(face.color()).setUv(0.5F, 0.5F)
                            .setOverlay(context.packedOverlay()).setLight(context.packedLight())
                            .setNormal(pose, face.normal()[0], face.normal()[1], face.normal()[2]);
                }
            }
        }
    }

    private static final class Animator extends AzItemAnimator {
        public void registerControllers(AzAnimationControllerContainer<ItemStack> controllers) {
            // A single controller named "base" with a transition length of 5.
            controllers.add(AzAnimationController.builder(this, "base")
                    .setTransitionLength(5)
                    .build());
        }

        @Override
        public Identifier getAnimationLocation(ItemStack stack) {
            return ValmeTra.id("animations/item/inverted_spear.animation.json");
        }

        @Override
        public void setCustomAnimations(ItemStack stack, float partialTick) {
            var client = Minecraft.getInstance();
            // Skips the sway until a world exists and the model has been baked, since both are
            // dereferenced below.
            if (client.level == null || context().boneCache().getBakedModel() == null) return;
            // Game ticks plus the partial tick, so the sway moves smoothly between ticks.
            float time = client.level.getGameTime()
                    + client.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            context().boneCache().getBakedModel().getBone("ring").ifPresent(ring -> {
                // Two sines with periods of about 60 ticks (2π/0.105) and 86 ticks (2π/0.073) and
                // amplitudes of 0.055 and 0.035, so the motion does not repeat on a short cycle.
                ring.setRotZ((float) Math.sin(time * 0.105D) * 0.055F);
                ring.setRotX((float) Math.sin(time * 0.073D) * 0.035F);
            });
        }
    }

    /** Render the registered AzureLib model in a held-item transform. */
    public static void held(ItemStack stack, PoseStack pose, SubmitNodeCollector submit, int light, float age) {
        // Stacks without a registered AzureLib renderer draw nothing.
        var renderer = AzItemRendererRegistry.getOrNull(stack.getItem());
        if (renderer == null) return;
        var buffers = new AzBufferSource();
        // The model is rendered into a fresh PoseStack with its own offset, and the caller's pose
        // is applied only when the buffers are submitted.
        var model = new PoseStack();
        model.translate(-0.5D, -0.51D, -0.5D);
        boolean rope = stack.is(SpiritItems.BLACK_ROPE.get());
        // For Black Rope stacks the caller's age is placed in the shared static swingAge only for
        // the duration of this render call.
        if (rope) BlackRopeRenderer.swingAge = age;
        try {
            renderer.renderSpecial(stack, model, buffers, light, OverlayTexture.NO_OVERLAY);
        } finally {
            // Runs in finally, so swingAge returns to 100 even when rendering throws.
            if (rope) BlackRopeRenderer.swingAge = 100.0F;
        }
        buffers.submitAll(submit, pose);
    }
}
