/*
 * Renders the black rope item with AzureLib and, before every render, bends its chain of link
 * bones procedurally. Registration happens once during client setup. Each frame `bend` reads the
 * shared static `swingAge` and the level's game time to set every link's rotation. A swing pulse
 * travels from the root link outward, and a small idle sway runs on top of the rest pose.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.item.SpiritItems;

import mod.azure.azurelib.model.AzBakedModel;
import mod.azure.azurelib.model.AzBone;
import mod.azure.azurelib.render.item.AzItemRenderer;
import mod.azure.azurelib.render.item.AzItemRendererConfig;
import mod.azure.azurelib.render.item.AzItemRendererRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class BlackRopeRenderer extends AzItemRenderer {
    /**
     * Swing clock read by `bend` and shared by all instances. At the starting 100, every link's
     * local time is far past 12, so extension is zero and the rope hangs at rest.
     */
    static float swingAge = 100.0F;

    public BlackRopeRenderer() {
        super(AzItemRendererConfig.builder(ValmeTra.id("geo/item/black_rope.geo.json"), ValmeTra.id("textures/item/black_rope.png"))
                .setPrerenderEntry(context -> {
                    // Runs on every render, so the bones are posed from the current swing state
                    // rather than from a baked animation.
                    bend(context.bakedModel());
                    return context;
                })
                .build());
    }

    @SubscribeEvent
    public static void register(FMLClientSetupEvent event) {
        // The renderer is registered through `enqueueWork` because setup events run in parallel
        // and the registry is not touched directly from that thread.
        event.enqueueWork(() -> AzItemRendererRegistry.register((Item) SpiritItems.BLACK_ROPE.get(), BlackRopeRenderer::new));
    }

    private static void bend(AzBakedModel model) {
        Minecraft mc = Minecraft.getInstance();
        if (model == null || mc.level == null) {
            return;
        }
        // Game time wraps at the 24000-tick day, and the partial tick is added so that the sway
        // moves smoothly between ticks.
        float time = (float) (mc.level.getGameTime() % 24000L) + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        for (int i = 0; i < 12; i++) {
            // Bones are looked up as `link_0` to `link_11`; a model with fewer links simply skips
            // the missing ones.
            AzBone part = model.getBone("link_" + i).orElse(null);
            if (part == null) {
                continue;
            }
            // Each link lags the previous one by 0.2, so the pulse ripples down the chain.
            float local = swingAge - i * 0.2F;
            // Extension rises from 0 to 1 over local time 0 to 2.6, then falls back to 0 between 4
            // and 12.
            float extension = OrbMath.smoothstep(0, 2.6F, local) * (1 - OrbMath.smoothstep(4, 12, local));
            float recoil = Mth.sin(local * 0.92F) * extension;
            float rest = i == 0 ? 1.15F : i < 3 ? 0.83F : 0.54F;
            // Blends from the rest angle plus sway to the extended angle, which is -1.07 for the
            // root link. For example, link 2 at rest gets 0.83 plus up to 0.035 of sway.
            part.setRotX(Mth.lerp(extension, rest + 0.035F * Mth.sin(time * 0.12F - i * 0.48F), i == 0 ? -1.07F : 0.05F * recoil));
            part.setRotZ((1 - extension) * 0.16F + 0.3F * recoil);
            part.setRotY(0.2F * (1 - extension));
        }
    }
}
