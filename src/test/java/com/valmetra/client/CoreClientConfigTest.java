package com.valmetra.client;

import static org.junit.jupiter.api.Assertions.*;

import com.valmetra.Play;
import com.valmetra.config.ClientConfig;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import org.junit.jupiter.api.Test;

class CoreClientConfigTest extends Play {
    @Test void modListButtonOpensConfigScreenOverClientSpec() {
        ModContainer container = ModList.get().getModContainerById("valmetra").orElseThrow();
        IConfigScreenFactory factory = container.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        var screen = factory.createScreen(container, null);
        host.minecraft().setScreen(screen);
        assertSame(screen, host.minecraft().screen);
        assertSame(container, assertInstanceOf(ConfigurationScreen.class, screen).getMod());
        assertTrue(container.getConfigs().stream().anyMatch(c -> c.getType() == ModConfig.Type.CLIENT && c.getSpec() == ClientConfig.SPEC));
        assertFalse(ClientConfig.TECHNIQUE_HINTS.get(), "technique_hints defaults to off");
        assertTrue(ClientConfig.BLOOD_EFFECTS.get());
        run("close");
    }
}
