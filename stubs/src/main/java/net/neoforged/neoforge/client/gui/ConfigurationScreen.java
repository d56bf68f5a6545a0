// Stand-in for NeoForge's ConfigurationScreen: plain, not the game. A screen for a mod's configs: one
// button per value of the mod's registered client configs, labelled with the value's translation and its
// current value (an enum's translated name if it has one); a press toggles a boolean or cycles an enum to its next constant and saves it to the spec.
// Done returns to the screen it was opened from.
package net.neoforged.neoforge.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.TranslatableEnum;

public class ConfigurationScreen extends Screen {
    private final ModContainer mod;
    private final Screen parent;

    public ConfigurationScreen(ModContainer mod, Screen parent) {
        super(Component.translatable("neoforge.configuration.uitext.title", mod.getModId()));
        this.mod = mod;
        this.parent = parent;
    }

    public ModContainer getMod() { return mod; }
    public Screen getParent() { return parent; }

    @Override
    protected void init() {
        List<ModConfigSpec.ConfigValue<?>> values = new ArrayList<>();
        for (ModConfig config : mod.getConfigs())
            if (config.getType() == ModConfig.Type.CLIENT && config.getSpec() instanceof ModConfigSpec spec) values.addAll(spec.values().values());
        for (int i = 0; i < values.size(); i++) {
            ModConfigSpec.ConfigValue<?> value = values.get(i);
            Button b = addRenderableWidget(Button.builder(label(value), button -> {
                cycle(value);
                value.save();
                button.setMessage(label(value));
            }).bounds(width / 2 - 155 + i % 2 * 160, 30 + i / 2 * 24, 150, 20).build());
            b.active = value instanceof ModConfigSpec.BooleanValue || value instanceof ModConfigSpec.EnumValue<?>;
        }
        addRenderableWidget(Button.builder(Component.literal("Done"), button -> onClose()).bounds(width / 2 - 100, height - 27, 200, 20).build());
    }

    private static Component label(ModConfigSpec.ConfigValue<?> value) {
        Component name = value.translationKey() != null ? Component.translatable(value.translationKey())
                : Component.literal(value.getPath().get(value.getPath().size() - 1));
        Object v = value.get();
        String shown = v instanceof Boolean on ? (on ? "ON" : "OFF") : v instanceof TranslatableEnum t ? t.getTranslatedName().getString() : String.valueOf(v);
        return Component.literal(name.getString() + ": " + shown);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void cycle(ModConfigSpec.ConfigValue<?> value) {
        if (value instanceof ModConfigSpec.BooleanValue bool) bool.set(!bool.get());
        else if (value instanceof ModConfigSpec.EnumValue e) {
            Enum<?>[] all = ((Enum<?>) e.get()).getDeclaringClass().getEnumConstants();
            e.set(all[(((Enum<?>) e.get()).ordinal() + 1) % all.length]);
        }
    }

    @Override
    public void onClose() { minecraft.setScreen(parent); }
}
