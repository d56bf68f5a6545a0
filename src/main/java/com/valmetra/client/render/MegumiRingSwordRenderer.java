/*
 * Renders the ring sword item through AzureLib. The geo model supplies bones and animation, but
 * the visible geometry comes from a separate JSON mesh of quads grouped by bone name, which
 * MeshLayer draws for each bone that has an entry. The mesh is parsed on first use and cached in a
 * static map, and a client reload listener clears that map so the next access reparses it from the
 * current resources. The animator sways the "ring" bone from game time. Static helpers use the
 * same mesh to count faces and to draw it whole at one pose, and they draw the item through its
 * registered renderer into a submit collector.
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
public final class MegumiRingSwordRenderer extends AzItemRenderer {
    /**
     * Model location; BlueSphereLayer.WHITE serves as the texture both here and in MeshLayer,
     * where every vertex samples UV .5,.5 and takes its tint from the face color.
     */
    public static final Identifier GEO = ValmeTra.id("geo/item/megumi_ring_sword.geo.json");
    /**
     * One quad: four vertices in block units, a normal, and an opaque ARGB color.
     */
    private record Face(float[][] vertices, float[] normal, int color) {}
    /**
     * Null until geometry first runs and again after each resource reload.
     */
    private static Map<String, List<Face>> mesh;

    public MegumiRingSwordRenderer() {
        super(AzItemRendererConfig.builder(GEO, BlueSphereLayer.WHITE)
                .setAnimatorProvider(Animator::new)
                .addRenderLayer(new MeshLayer())
                .build());
    }
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork defers the registration to the main thread once setup runs.
        event.enqueueWork(() -> AzItemRendererRegistry.register(
                SpiritItems.MEGUMI_RING_SWORD.get(), MegumiRingSwordRenderer::new));
    }
    @SubscribeEvent
    public static void reload(AddClientReloadListenersEvent event) {
        // Prepares nothing; after the barrier it clears the cache on the apply executor so the
        // next geometry call parses the reloaded file.
        event.addListener(ValmeTra.id("megumi_ring_sword_mesh"),
                (shared, prep, barrier, apply) -> barrier.wait(null)
                        .thenRunAsync(() -> mesh = null, apply));
    }
    /**
     * Sums the faces across all parts, loading the mesh first if it is not cached.
     */
    public static int faceCount() {
        return geometry().values().stream().mapToInt(List::size).sum();
    }
    /**
     * Expects an object "parts" mapping each bone name to an array of faces. Each face has "v"
     * (four points of three numbers in pixels), "n" (three numbers) and "c" (an int color). Any
     * failure, such as a missing file or a wrong JSON shape, is rethrown as IllegalStateException
     * with the cause kept.
     */
    private static Map<String, List<Face>> geometry() {
        if (mesh != null) return mesh;
        try (BufferedReader reader = Minecraft.getInstance().getResourceManager()
                .openAsReader(ValmeTra.id("meshes/megumi_ring_sword.json"))) {
            Map<String, List<Face>> loaded = new HashMap<>();
            JsonObject obj = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("parts");
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                ArrayList<Face> faces = new ArrayList<>();
                for (JsonElement element : entry.getValue().getAsJsonArray()) {
                    JsonObject face = element.getAsJsonObject();
                    float[][] v = new float[4][3];
                    float[] n = new float[3];
                    for (int i = 0; i < 4; i++)
                        for (int j = 0; j < 3; j++)
                            v[i][j] = face.getAsJsonArray("v").get(i)
                                    .getAsJsonArray().get(j).getAsFloat() / 16f;
                    for (int j = 0; j < 3; j++) n[j] = face.getAsJsonArray("n").get(j).getAsFloat();
                    // ORing in 0xFF000000 makes the color opaque, so c 0x3366CC becomes
                    // 0xFF3366CC.
                    faces.add(new Face(v, n, 0xFF000000 | face.get("c").getAsInt()));
                }
                loaded.put(entry.getKey(), List.copyOf(faces));
            }
            // Stores the immutable map in the cache and returns it in one step.
            return mesh = Map.copyOf(loaded);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load Megumi Sword mesh", e);
        }
    }

    /**
     * Emits every face of every part under the single given pose, so bone animation plays no part.
     * Light 15728880 is full block and sky brightness, and no overlay is applied.
     */
    public static void planted(VertexConsumer vc, PoseStack.Pose pose) {
        for (List<Face> faces : geometry().values())
            for (Face f : faces)
                for (float[] v : f.vertices)
                    vc.addVertex(pose, v[0], v[1], v[2]).setColor(f.color).setUv(.5f, .5f)
                            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880)
                            .setNormal(pose, f.normal[0], f.normal[1], f.normal[2]);
    }

    /**
     * preRender and render do nothing; all drawing happens per bone.
     */
    private static final class MeshLayer implements AzRenderLayer<UUID, ItemStack> {
        @Override
        public void preRender(AzRendererPipelineContext<UUID, ItemStack> c) {}
        @Override
        public void render(AzRendererPipelineContext<UUID, ItemStack> c) {}
        @Override
        public void renderForBone(AzRendererPipelineContext<UUID, ItemStack> c, AzBone bone) {
            // Bones with no entry in the mesh draw nothing. The pose is the top of the pipeline's
            // stack as it stands for this bone.
            List<Face> faces = geometry().get(bone.getName());
            if (faces == null) return;
            PoseStack.Pose pose = c.poseStack().last();
            VertexConsumer buffer = c.multiBufferSource()
                    .getBuffer(RenderTypes.entityCutout(BlueSphereLayer.WHITE));
            // Unlike planted, this path takes light and overlay from the pipeline.
            for (Face f : faces) for (float[] v : f.vertices)
                buffer.addVertex(pose, v[0], v[1], v[2]).setColor(f.color).setUv(.5f, .5f)
                        .setOverlay(c.packedOverlay()).setLight(c.packedLight())
                        .setNormal(pose, f.normal[0], f.normal[1], f.normal[2]);
        }
    }

    private static final class Animator extends AzItemAnimator {
        @Override
        public void registerControllers(AzAnimationControllerContainer<ItemStack> c) {
            // A single controller, "base", with a 5-tick transition between animations.
            c.add(AzAnimationController.builder(this, "base").setTransitionLength(5).build());
        }
        @Override
        public Identifier getAnimationLocation(ItemStack stack) {
            return ValmeTra.id("animations/item/megumi_ring_sword.animation.json");
        }
        @Override
        public void setCustomAnimations(ItemStack stack, float ignored) {
            Minecraft mc = Minecraft.getInstance();
            // Skipped while no world is loaded or before the model is baked.
            if (mc.level == null || context().boneCache().getBakedModel() == null) return;
            // Game ticks plus the partial tick, so the sway moves smoothly between ticks.
            float t = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            context().boneCache().getBakedModel().getBone("ring").ifPresent(b -> {
                // Z swings ±.055 rad with a period of 2π/.105 ≈ 60 ticks, and X swings ±.035 rad
                // with a period of about 86 ticks, so the two rarely line up.
                b.setRotZ((float) Math.sin(t * .105) * .055f);
                b.setRotX((float) Math.sin(t * .073) * .035f);
            });
        }
    }

    public static void held(ItemStack stack, PoseStack pose,
                            SubmitNodeCollector collector, int light) {
        // Returns without drawing when no renderer is registered for the stack's item.
        AzItemRenderer renderer = AzItemRendererRegistry.getOrNull(stack.getItem());
        if (renderer == null) return;
        AzBufferSource buffers = new AzBufferSource();
        PoseStack local = new PoseStack();
        // The item is drawn into a fresh stack shifted by -0.5 on x and z and -0.51 on y. The
        // buffered output is then submitted under the caller's pose.
        local.translate(-.5, -.51, -.5);
        renderer.renderSpecial(stack, local, buffers, light, OverlayTexture.NO_OVERLAY);
        buffers.submitAll(collector, pose);
    }
}
