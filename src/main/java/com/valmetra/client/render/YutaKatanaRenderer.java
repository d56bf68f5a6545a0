/*
 * Renders two katana items through an AzureLib item renderer whose visible faces come from a
 * separate JSON quad mesh. The mesh is parsed on first use and cached in the static `mesh`. A
 * resource-reload listener clears that cache, so the next lookup reads the file again. `MeshLayer`
 * draws the faces whose part name matches each bone, and the animator gently rocks the "ring"
 * bone. `planted` and `held` are static entry points that reuse the same mesh or the registered
 * renderer outside the normal item pipeline.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.item.SpiritItems;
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

/**
 * Item renderer for the katana: a per-bone flat-coloured quad mesh loaded from a JSON resource.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class YutaKatanaRenderer extends AzItemRenderer {
    public static final Identifier GEO = ValmeTra.id("geo/item/yuta_katana.geo.json");
    /**
     * One quad: four vertices in block units, a shared normal and an opaque ARGB colour.
     */
    private record Face(float[][] vertices, float[] normal, int color) {}
    /**
     * Null means not loaded; filled by `geometry()` and reset by the reload listener.
     */
    private static Map<String, List<Face>> mesh;

    public YutaKatanaRenderer() {
        super(AzItemRendererConfig.builder(GEO, BlueSphereLayer.WHITE)
                .setAnimatorProvider(Animator::new).addRenderLayer(new MeshLayer()).build());
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Deferred with `enqueueWork` so registration runs on the main thread after parallel
        // setup.
        event.enqueueWork(() -> {
            AzItemRendererRegistry.register(SpiritItems.YUTA_KATANA.get(), YutaKatanaRenderer::new);
            AzItemRendererRegistry.register(SpiritItems.DOMAIN_KATANA.get(), YutaKatanaRenderer::new);
        });
    }

    @SubscribeEvent
    public static void reload(AddClientReloadListenersEvent event) {
        // Nothing is prepared before the barrier. After it, only the cache is dropped on the apply
        // executor, and parsing is left to the next `geometry()` call.
        event.addListener(ValmeTra.id("yuta_katana_mesh"),
                (shared, prep, barrier, apply) -> barrier.wait(null)
                        .thenRunAsync(() -> mesh = null, apply));
    }

    /**
     * Calling this forces the mesh to load if it is not cached yet.
     */
    public static int faceCount() {
        return geometry().values().stream().mapToInt(List::size).sum();
    }

    /**
     * The expected shape is {"parts": {name: [{"v": 4×[x,y,z], "n": [x,y,z], "c": rgb}]}}. Only
     * the first four entries of "v" are read.
     */
    private static Map<String, List<Face>> geometry() {
        if (mesh != null) return mesh;
        try (BufferedReader reader = Minecraft.getInstance().getResourceManager()
                .openAsReader(ValmeTra.id("meshes/yuta_katana.json"))) {
            Map<String, List<Face>> loaded = new HashMap<>();
            JsonObject obj = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("parts");
            for (var entry : obj.entrySet()) {
                ArrayList<Face> faces = new ArrayList<>();
                for (var element : entry.getValue().getAsJsonArray()) {
                    JsonObject face = element.getAsJsonObject();
                    float[][] v = new float[4][3]; float[] n = new float[3];
                    for (int i = 0; i < 4; i++) for (int j = 0; j < 3; j++)
                        v[i][j] = face.getAsJsonArray("v").get(i).getAsJsonArray().get(j).getAsFloat() / 16f;
                    for (int j = 0; j < 3; j++) n[j] = face.getAsJsonArray("n").get(j).getAsFloat();
                    // Forces full alpha. For example, c=0x336699 becomes 0xFF336699.
                    faces.add(new Face(v, n, 0xFF000000 | face.get("c").getAsInt()));
                }
                loaded.put(entry.getKey(), List.copyOf(faces));
            }
            // Stored only after the whole file parses. On failure `mesh` stays null, so the next
            // call tries again.
            return mesh = Map.copyOf(loaded);
        } catch (Exception e) {
            // Any missing key, wrong type or unreadable resource ends up here.
            throw new IllegalStateException("Cannot load Yuta Katana mesh", e);
        }
    }

    /** Emits every face of the mesh at full brightness into the given consumer. */
    public static void planted(VertexConsumer vc, PoseStack.Pose pose) {
        for (List<Face> faces : geometry().values()) for (Face f : faces) for (float[] v : f.vertices) {
            // Every vertex samples the centre of the texture, so the face colour alone sets the
            // shade.
            vc.addVertex(pose, v[0], v[1], v[2]).setColor(f.color).setUv(0.5f, 0.5f)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880)
                    .setNormal(pose, f.normal[0], f.normal[1], f.normal[2]);
        }
    }

    private static final class MeshLayer implements AzRenderLayer<UUID, ItemStack> {
        /**
         * Both hooks are empty; all drawing happens per bone in `renderForBone`.
         */
        @Override public void preRender(AzRendererPipelineContext<UUID, ItemStack> c) { }
        @Override public void render(AzRendererPipelineContext<UUID, ItemStack> c) { }
        @Override public void renderForBone(AzRendererPipelineContext<UUID, ItemStack> c, AzBone bone) {
            // Bones with no part of the same name in the mesh draw nothing. Unlike `planted`, this
            // uses the pipeline's light and overlay.
            List<Face> faces = geometry().get(bone.getName());
            if (faces == null) return;
            PoseStack.Pose pose = c.poseStack().last();
            VertexConsumer buffer = c.multiBufferSource().getBuffer(RenderTypes.entityCutout(BlueSphereLayer.WHITE));
            for (Face f : faces) for (float[] v : f.vertices) {
                buffer.addVertex(pose, v[0], v[1], v[2]).setColor(f.color).setUv(0.5f, 0.5f)
                        .setOverlay(c.packedOverlay()).setLight(c.packedLight())
                        .setNormal(pose, f.normal[0], f.normal[1], f.normal[2]);
            }
        }
    }

    /** Gently sways the "ring" bone over game time. */
    private static final class Animator extends AzItemAnimator {
        @Override public void registerControllers(AzAnimationControllerContainer<ItemStack> c) {
            // A single controller with a 5-tick transition between animations.
            c.add(AzAnimationController.builder(this, "base").setTransitionLength(5).build());
        }
        @Override public Identifier getAnimationLocation(ItemStack stack) { return ValmeTra.id("animations/item/yuta_katana.animation.json"); }
        @Override public void setCustomAnimations(ItemStack stack, float ignored) {
            Minecraft mc = Minecraft.getInstance();
            // Returns early when no world is loaded or the model is not baked yet.
            if (mc.level == null || context().boneCache().getBakedModel() == null) return;
            float t = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            context().boneCache().getBakedModel().getBone("ring").ifPresent(b -> {
                // Z swings by ±0.055 with a period of about 2π/0.105 ≈ 60 ticks. X swings by
                // ±0.035 over about 86 ticks, so the two axes drift in and out of step.
                b.setRotZ((float) Math.sin(t * 0.105) * 0.055f);
                b.setRotX((float) Math.sin(t * 0.073) * 0.035f);
            });
        }
    }

    /** Renders the stack's registered item renderer and submits the result at the given pose. */
    public static void held(ItemStack stack, PoseStack pose,
            SubmitNodeCollector collector, int light) {
        AzItemRenderer renderer = AzItemRendererRegistry.getOrNull(stack.getItem());
        if (renderer == null) return;
        AzBufferSource buffers = new AzBufferSource();
        PoseStack local = new PoseStack();
        // Shifts the renderer's unit-cube model so it is centred on the origin before it is placed
        // at the caller's pose.
        local.translate(-0.5, -0.51, -0.5);
        renderer.renderSpecial(stack, local, buffers, light, OverlayTexture.NO_OVERLAY);
        // The buffered geometry is submitted at the caller's pose, separate from the local offset
        // stack.
        buffers.submitAll(collector, pose);
    }
}
