/*
 * Listens on the client mod event bus for the reload-listener registration event and passes that
 * one event, unchanged, to the static reload method of nineteen model, mesh, layout and renderer
 * classes. No state is kept here; whatever each class does with the event is up to that class.
 */
package com.valmetra.client;

import com.valmetra.client.render.BlockbenchModel;
import com.valmetra.client.render.CursedElephantRenderer;
import com.valmetra.client.render.CursedFlyRenderer;
import com.valmetra.client.render.FlyingSerpentRenderer;
import com.valmetra.client.render.InventorySpiritItemRenderer;
import com.valmetra.client.render.InvertedSpearRenderer;
import com.valmetra.client.render.JogoMesh;
import com.valmetra.client.render.MahoragaBlockbench;
import com.valmetra.client.render.MegumiRingSwordRenderer;
import com.valmetra.client.render.MegumiSwordRenderer;
import com.valmetra.client.render.PrisonItemRenderer;
import com.valmetra.client.render.RainbowDragonRenderer;
import com.valmetra.client.render.RikaRenderer;
import com.valmetra.client.render.RikaRingRenderer;
import com.valmetra.client.render.ShikigamiRenderer;
import com.valmetra.client.render.SoulChamberLayout;
import com.valmetra.client.render.SoulHandMesh;
import com.valmetra.client.render.SplitSoulKatanaRenderer;
import com.valmetra.client.render.YutaKatanaRenderer;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Dist.CLIENT stops Forge from loading this subscriber on a dedicated server, where the client
 * render classes it references cannot load; Bus.MOD is needed because this registration event is
 * posted on the mod bus, not the game bus.
 */
@Mod.EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class LegacyReloadListeners {
    /**
     * A class with a reload method that is not called from here never receives the event, so any
     * new class of this kind has to be added to this list.
     */
    @SubscribeEvent
    public static void register(RegisterClientReloadListenersEvent event) {
        BlockbenchModel.reload(event); CursedElephantRenderer.reload(event);
        CursedFlyRenderer.reload(event); FlyingSerpentRenderer.reload(event);
        InventorySpiritItemRenderer.reload(event); InvertedSpearRenderer.reload(event);
        JogoMesh.reload(event); MahoragaBlockbench.reload(event);
        MegumiRingSwordRenderer.reload(event); MegumiSwordRenderer.reload(event);
        PrisonItemRenderer.reload(event); RainbowDragonRenderer.reload(event);
        RikaRenderer.reload(event); RikaRingRenderer.reload(event);
        ShikigamiRenderer.reload(event); SoulChamberLayout.reload(event);
        SoulHandMesh.reload(event); SplitSoulKatanaRenderer.reload(event);
        YutaKatanaRenderer.reload(event);
    }
}
