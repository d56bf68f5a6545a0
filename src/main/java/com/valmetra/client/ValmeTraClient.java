/*
 * Loaded only on the client side, the constructor gives its mod container a config screen factory,
 * so the mod list can open a NeoForge-generated settings screen.
 */
package com.valmetra.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/** Client-only mod constructor. Registers the in-game config screen. */
@Mod(value = "valmetra", dist = Dist.CLIENT)
public final class ValmeTraClient {

    public ValmeTraClient(ModContainer container) {
        // ConfigurationScreen::new fits the factory's container-and-parent-screen signature, so
        // each request builds a new screen.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
    }
}
