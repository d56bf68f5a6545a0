/*
 * Registers an AzureLib item renderer for the sword during client setup and keeps a static cache
 * of a face mesh read from a JSON resource, which a reload listener clears. Faces are drawn in two
 * ways: per bone through MeshLayer, with the pipeline's light and overlay, or all at once through
 * planted. The cache is filled lazily by geometry(), so each of faceCount, planted and MeshLayer
 * triggers the first load. Animator adds one base controller and sways the "ring" bone from game
 * time. held looks up whatever renderer is registered for a stack and submits its output under the
 * caller's pose.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.item.SpiritItems;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.BufferedReader;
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

@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class MegumiSwordRenderer extends AzItemRenderer {
    public static final Identifier GEO = ValmeTra.id("geo/item/megumi_sword.geo.json");
    /**
     * Cache keyed by part name, where each name is matched against bone names in MeshLayer; null
     * until geometry() first runs, and set back to null after each resource reload so the next
     * access reads the file again.
     */
    private static Map<String, List<Face>> mesh;
    /**
     * Four corners of x, y, z in block units, a normal, and an ARGB color whose alpha is forced
     * opaque while loading.
     */
    private record Face(float[][] vertices, float[] normal, int color) {}

    /**
     * Uses GEO as the model and BlueSphereLayer.WHITE as the texture; MeshLayer adds the JSON mesh
     * on top of the animated model.
     */
    public MegumiSwordRenderer() { super(AzItemRendererConfig.builder(GEO, BlueSphereLayer.WHITE)
            .setAnimatorProvider(Animator::new).addRenderLayer(new MeshLayer()).build()); }

    /**
     * enqueueWork runs the registration on the main thread after setup, mapping the sword item to
     * a constructor reference as its renderer factory.
     */
    @SubscribeEvent public static void setup(FMLClientSetupEvent e) { e.enqueueWork(() ->
            AzItemRendererRegistry.register(SpiritItems.MEGUMI_SWORD.get(), MegumiSwordRenderer::new)); }

    @SubscribeEvent public static void reload(AddClientReloadListenersEvent e) {
        // The listener waits at the reload barrier with no prepared data, then clears the cache on
        // the given executor, so only the first mesh access after the reload sees the new
        // resources.
        e.addListener(ValmeTra.id("megumi_sword_mesh"), (sharedState, resources, section, executor) ->
                section.wait(null).thenRunAsync(() -> mesh = null, executor)); }

    /**
     * Sums the face lists of every part, which loads the mesh if it is not cached yet.
     */
    public static int faceCount() { return geometry().values().stream().mapToInt(List::size).sum(); }

    /**
     * Expects an object whose "parts" maps each name to an array of faces, each face having "v" as
     * four [x,y,z] arrays, "n" as a normal and "c" as an integer color. Any failure, such as a
     * missing resource or a missing key, is rethrown as IllegalStateException and leaves the cache
     * null, so the next call tries again.
     */
    private static Map<String, List<Face>> geometry() {
        if (mesh != null) return mesh;
        try (BufferedReader reader = Minecraft.getInstance().getResourceManager()
                .openAsReader(ValmeTra.id("meshes/megumi_sword.json"))) {
            Map<String, List<Face>> loaded = new HashMap<>();
            JsonObject parts = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("parts");
            for (var part : parts.entrySet()) { ArrayList<Face> faces = new ArrayList<>();
                for (JsonElement value : part.getValue().getAsJsonArray()) {
                    JsonObject face = value.getAsJsonObject(); float[][] vertices = new float[4][3]; float[] normal = new float[3];
                    // Coordinates are divided by 16, so a value of 8 becomes 0.5.
                    for (int i = 0; i < 4; i++) for (int j = 0; j < 3; j++) vertices[i][j] = face.getAsJsonArray("v")
                            .get(i).getAsJsonArray().get(j).getAsFloat() / 16f;
                    for (int j = 0; j < 3; j++) normal[j] = face.getAsJsonArray("n").get(j).getAsFloat();
                    // ORing in 0xff000000 makes every face opaque; for example c = 0x3366ff
                    // becomes 0xff3366ff.
                    faces.add(new Face(vertices, normal, 0xff000000 | face.get("c").getAsInt())); }
                loaded.put(part.getKey(), List.copyOf(faces)); }
            // Both the lists and the map are immutable copies, and the assignment inside the
            // return fills the cache.
            return mesh = Map.copyOf(loaded);
        } catch (Exception e) { throw new IllegalStateException("Cannot load Megumi Sword mesh", e); }
    }

    /** Emits every mesh face at full brightness with no overlay. */
    public static void planted(VertexConsumer vc, PoseStack.Pose pose) {
        // Each face's four corners are emitted in stored order with the same UV of 0.5, 0.5, so
        // the face color comes from the vertex color rather than from the texture.
        for (List<Face> faces : geometry().values()) for (Face face : faces) for (float[] v : face.vertices)
            vc.addVertex(pose, v[0], v[1], v[2]).setColor(face.color).setUv(.5f, .5f).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(0x00F000F0).setNormal(pose, face.normal[0], face.normal[1], face.normal[2]);
    }

    /**
     * preRender and render do nothing; all drawing happens in renderForBone, so the mesh follows
     * each bone's animated pose.
     */
    private static final class MeshLayer implements AzRenderLayer<UUID, ItemStack> {
        @Override public void preRender(AzRendererPipelineContext<UUID, ItemStack> context) {}
        @Override public void render(AzRendererPipelineContext<UUID, ItemStack> context) {}
        @Override public void renderForBone(AzRendererPipelineContext<UUID, ItemStack> context, AzBone bone) {
            // A bone with no part of the same name gets no extra geometry.
            List<Face> faces = geometry().get(bone.getName());
            if (faces == null) return;
            PoseStack.Pose pose = context.poseStack().last();
            // The white texture with a cutout entity type lets the vertex color show; light and
            // overlay come from the pipeline context, unlike in planted.
            VertexConsumer buffer = context.multiBufferSource().getBuffer(RenderTypes.entityCutout(BlueSphereLayer.WHITE));
            for (Face face : faces) for (float[] v : face.vertices)
                buffer.addVertex(pose, v[0], v[1], v[2]).setColor(face.color).setUv(.5f, .5f)
                        .setOverlay(context.packedOverlay()).setLight(context.packedLight())
                        .setNormal(pose, face.normal[0], face.normal[1], face.normal[2]);
        }
    }

    private static final class Animator extends AzItemAnimator {
        @Override public void registerControllers(AzAnimationControllerContainer<ItemStack> controllers) {
            // One controller named "base" with a transition length of 5.
            controllers.add(AzAnimationController.builder(this, "base").setTransitionLength(5).build());
        }
        @Override public Identifier getAnimationLocation(ItemStack animatable) {
            return ValmeTra.id("animations/item/megumi_sword.animation.json"); }

        // Gently sways the ring bone over game time.
        @Override public void setCustomAnimations(ItemStack animatable, float partialTick) {
            Minecraft minecraft = Minecraft.getInstance();
            // Skips when there is no level or the model is not baked yet, since the bone lookup
            // below needs both.
            if (minecraft.level == null || context().boneCache().getBakedModel() == null) return;
            // Adding the partial tick to the game time makes the sway move smoothly between ticks.
            float ticks = minecraft.level.getGameTime() + minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            context().boneCache().getBakedModel().getBone("ring").ifPresent(ring -> {
                // Z sways by up to .055 at .105 per tick, about a 60-tick period, and X sways by
                // .035 at .073, about 86 ticks, so the two axes drift out of step.
                ring.setRotZ((float) Math.sin(ticks * .105) * .055f);
                ring.setRotX((float) Math.sin(ticks * .073) * .035f);
            });
        }
    }

    /** Renders the registered item model into a buffer and submits it to the given collector. */
    public static void held(ItemStack stack, PoseStack pose, SubmitNodeCollector collector, int light) {
        // Does nothing for items that have no registered renderer.
        AzItemRenderer renderer = AzItemRendererRegistry.getOrNull(stack.getItem());
        if (renderer == null) return;
        // A fresh PoseStack builds the model in its own space; the caller's pose is applied only
        // when the buffers are submitted.
        AzBufferSource buffers = new AzBufferSource(); PoseStack local = new PoseStack();
        // Offset to the model's pivot before rendering.
        local.translate(-.5d, -.51d, -.5d);
        renderer.renderSpecial(stack, local, buffers, light, OverlayTexture.NO_OVERLAY);
        // The caller's pose is applied here, on top of the local offset used while rendering.
        buffers.submitAll(collector, pose);
    }
}
