/*
 * Renders the inventory spirit item through AzureLib: the constructor's config supplies the geo
 * model and texture, and the added Layer draws the JSON mesh from InventorySpiritModel. The
 * renderer is registered during client setup. A resource reload listener clears the cached mesh so
 * that it is read again after resources reload.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.item.SpiritItems;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.UUID;

import mod.azure.azurelib.model.AzBone;
import mod.azure.azurelib.render.AzRendererPipelineContext;
import mod.azure.azurelib.render.item.AzItemRenderer;
import mod.azure.azurelib.render.item.AzItemRendererConfig;
import mod.azure.azurelib.render.item.AzItemRendererRegistry;
import mod.azure.azurelib.render.layer.AzRenderLayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;

/** Item renderer that draws the inventory spirit mesh through an extra render layer. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class InventorySpiritItemRenderer extends AzItemRenderer {
    public InventorySpiritItemRenderer() {
        super(AzItemRendererConfig.builder(ValmeTra.id("geo/item/prison_realm.geo.json"),
                BlueSphereLayer.WHITE).addRenderLayer(new Layer()).build());
    }

    @SubscribeEvent public static void setup(FMLClientSetupEvent event) {
        // enqueueWork moves the registration onto the main thread after parallel setup; a factory
        // is registered, not a single instance.
        event.enqueueWork(() -> AzItemRendererRegistry.register(SpiritItems.INVENTORY_SPIRIT.get(),
                InventorySpiritItemRenderer::new));
    }
    @SubscribeEvent public static void reload(AddClientReloadListenersEvent event) {
        // Waits at the reload barrier, then clears the mesh cache on the execution executor; the
        // next draw loads the JSON again on demand.
        event.addListener(ValmeTra.id("inventory_spirit_model"),
                (shared, preparation, barrier, execution) -> barrier.wait((Void) null).thenRunAsync(
                        InventorySpiritModel::reload, execution));
    }

    static final class Layer implements AzRenderLayer<UUID, ItemStack> {
        /**
         * Only render draws anything; the pre-render and per-bone hooks do nothing.
         */
        @Override public void preRender(AzRendererPipelineContext<UUID, ItemStack> context) {}
        @Override public void renderForBone(AzRendererPipelineContext<UUID, ItemStack> context,
                AzBone bone) {}
        @Override public void render(AzRendererPipelineContext<UUID, ItemStack> context) {
            Minecraft mc = Minecraft.getInstance();
            // Age is game time plus the partial tick, or 0 when no level is loaded.
            float age = mc.level == null ? 0 : mc.level.getGameTime()
                    + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            PoseStack pose = context.poseStack();
            pose.pushPose();
            // Flips Y and Z before drawing; the matching popPose keeps the flip out of the rest of
            // the item render.
            pose.scale(1f, -1f, -1f);
            // asEquipment false applies the mesh's own 0.66 item scale and offset, and pass 1
            // draws only faces with material 1.
            InventorySpiritModel.draw(context.multiBufferSource().getBuffer(
                            RenderTypes.entityCutout(BlueSphereLayer.WHITE)), pose,
                    context.packedLight(), age, false, 1);
            pose.popPose();
        }
    }
}
