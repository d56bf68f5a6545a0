/*
 * Client-only renderer for the two prison items, built on AzureLib's item pipeline with a geo
 * model, the BlueSphereLayer.WHITE texture and one custom layer that does all of the visible
 * drawing through PrisonVisualModel. During client setup it registers a renderer factory for both
 * items, and on resource reload it asks PrisonVisualModel to reload its models. Held drawing
 * bypasses the pipeline through held(). The layer times its animation by level game time, while
 * held() times it by the player's tick count.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.prison.PrisonItems;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.UUID;

import mod.azure.azurelib.model.AzBone;
import mod.azure.azurelib.render.AzBufferSource;
import mod.azure.azurelib.render.AzRendererPipelineContext;
import mod.azure.azurelib.render.item.AzItemRenderer;
import mod.azure.azurelib.render.item.AzItemRendererConfig;
import mod.azure.azurelib.render.item.AzItemRendererRegistry;
import mod.azure.azurelib.render.layer.AzRenderLayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;

@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class PrisonItemRenderer extends AzItemRenderer {
    public PrisonItemRenderer() {
        super(AzItemRendererConfig.builder(ValmeTra.id("geo/item/prison_realm.geo.json"),
                        BlueSphereLayer.WHITE)
                .addRenderLayer(new Layer())
                .build());
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            // enqueueWork defers the registration until after parallel mod setup, on the main
            // thread; each item gets its own factory, so every created renderer is a fresh
            // instance.
            AzItemRendererRegistry.register(PrisonItems.FRONT.get(), PrisonItemRenderer::new);
            AzItemRendererRegistry.register(PrisonItems.BACK.get(), PrisonItemRenderer::new);
        });
    }

    @SubscribeEvent
    public static void reload(AddClientReloadListenersEvent event) {
        // Nothing is prepared off-thread: the listener passes the barrier with null, then runs the
        // reload on the apply executor.
        event.addListener(ValmeTra.id("prison_models"), (shared, prep, barrier, apply) ->
                barrier.wait(null).thenRunAsync(PrisonVisualModel::reload, apply));
    }

    private static final class Layer implements AzRenderLayer<UUID, ItemStack> {
        /**
         * Both hooks are empty, so nothing is drawn per bone.
         */
        @Override public void preRender(AzRendererPipelineContext<UUID, ItemStack> c) {}
        @Override public void renderForBone(AzRendererPipelineContext<UUID, ItemStack> c, AzBone bone) {}

        /** Draws the prison model with the context's pose, buffers, light and overlay. */
        @Override public void render(AzRendererPipelineContext<UUID, ItemStack> c) {
            final Minecraft mc = Minecraft.getInstance();
            // Without a loaded level the age is 0, freezing the animation.
            final float age = mc.level == null ? 0f : (float) mc.level.getGameTime()
                    + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            PrisonVisualModel.draw(c.poseStack(), c.multiBufferSource(), c.packedLight(),
                    c.packedOverlay(), PrisonItems.back(c.animatable()), 0f, age);
        }
    }

    /** Draws the held item into a fresh buffer source, then submits it with the given pose. */
    public static void held(ItemStack stack, PoseStack pose, SubmitNodeCollector collector, int light) {
        // The model is drawn into a private buffer source using an identity pose stack; the
        // caller's pose is applied only when everything is submitted on the last line.
        final AzBufferSource buffers = new AzBufferSource();
        final PoseStack local = new PoseStack();
        final Minecraft mc = Minecraft.getInstance();
        // With no player present, the age falls back to 0.
        final float age = mc.player == null ? 0f
                : (float) mc.player.tickCount + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        PrisonVisualModel.draw(local, buffers, light, OverlayTexture.NO_OVERLAY,
                PrisonItems.back(stack), 0f, age);
        buffers.submitAll(collector, pose);
    }
}
