/*
 * A client-only subscriber on the mod event bus that passes the same RegisterShadersEvent to each
 * renderer class's registration method in a fixed order.
 */
package com.valmetra.client.compat;

import com.valmetra.client.render.DomainShaders;
import com.valmetra.client.render.GojoShaders;
import com.valmetra.client.render.HometownShaders;
import com.valmetra.client.render.RikaRiftLayer;
import com.valmetra.client.render.SixEyesShaders;
import com.valmetra.client.render.SixEyesWorld;
import com.valmetra.client.render.SpearWind;
import com.valmetra.client.render.VoidFloorSplats;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Registers the mod's shader programs when the client reloads shaders. */
@Mod.EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RegisterLegacyShaders {
    /**
     * The calls run one after another, so an exception thrown by any of them, such as the
     * UncheckedIOException from LegacyShader.register, stops the ones after it from registering.
     */
    @SubscribeEvent public static void register(RegisterShadersEvent event) {
        LegacyHud.register(event);
        DomainShaders.register(event);
        GojoShaders.registerPipelines(event);
        HometownShaders.register(event);
        RikaRiftLayer.register(event);
        SixEyesShaders.register(event);
        SixEyesWorld.register(event);
        SpearWind.register(event);
        VoidFloorSplats.register(event);
    }
}
