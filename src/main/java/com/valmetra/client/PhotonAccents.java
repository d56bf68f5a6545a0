package com.valmetra.client;

import com.valmetra.ValmeTra;
import com.valmetra.client.render.PhotonFx;
import com.valmetra.config.ClientConfig;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Optional integration with the Photon mod.
 *
 * <p>Every call site reads {@link #active()} first, so with Photon absent (or the option
 * off in options) no Photon effects are driven. After any error the integration switches
 * itself off for the rest of the session.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class PhotonAccents {
    /**
     * Null until first asked; the lookup is then kept for the session, a missing mod list counting
     * as not installed.
     */
    private static Boolean installed;
    private static boolean failed;
    private static boolean running;

    private PhotonAccents() {
    }

    /** True when the Photon mod is loaded. */
    public static boolean installed() {
        if (installed == null)
            installed = ModList.get() != null && ModList.get().isLoaded("photon");
        return installed;
    }

    /** Whether Photon effects should be emitted this frame; the one call sites check. */
    public static boolean active() {
        return !failed && installed() && ClientConfig.photonEffects();
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        if (failed || !installed())
            return;
        Minecraft mc = Minecraft.getInstance();
        try {
            if (mc.level == null || !ClientConfig.photonEffects()) {
                // running makes PhotonFx.clear run once on leaving the world or turning the option
                // off, not every tick.
                if (running) {
                    running = false;
                    PhotonFx.clear();
                }
                return;
            }
            // While paused the effects are held: neither advanced nor cleared.
            if (mc.isPaused())
                return;
            running = true;
            PhotonFx.tick(mc);
        } catch (Throwable t) {
            failed = true;
            ValmeTra.LOGGER.warn("Gojo Jujutsu: Photon accents switched off after an error; "
                    + "the mod's own effects stay on.", t);
        }
    }
}
