/*
 * Keeps the latest six-eyes appearance payload for each player, keyed by UUID, and copies it into
 * each avatar's render state when render state is built. While the local player has the appearance
 * screen open, that screen's unsaved preview values replace the stored ones for that player. All
 * stored states are dropped on logout.
 */
package com.valmetra.client;

import com.valmetra.ValmeTra;
import com.valmetra.item.SorcererEquipment;
import com.valmetra.network.SixEyesAppearancePayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Avatar;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientSixEyesAppearance {
    /**
     * Render-state key for the vertical offset. It holds the clamped offset divided by 64, so a
     * stored height of 12 is clamped to 8 and becomes 0.125.
     */
    public static final ContextKey<Float> HEIGHT = new ContextKey<>(ValmeTra.id("six_eyes_height"));
    private static final Map<UUID, SixEyesAppearancePayload> STATES = new HashMap<>();

    public static void handle(SixEyesAppearancePayload payload) {
        // A newer payload for the same player replaces the earlier one.
        STATES.put(payload.playerId(), payload);
    }

    public static boolean visible(UUID player) {
        SixEyesAppearancePayload payload = STATES.get(player);
        // A player with no stored payload counts as not visible.
        return payload != null && payload.visible();
    }

    public static int height(UUID player) {
        SixEyesAppearancePayload payload = STATES.get(player);
        // A player with no stored payload gets an offset of 0.
        return payload == null ? 0 : payload.height();
    }

    @SubscribeEvent
    public static void modifiers(RegisterRenderStateModifiersEvent event) {
        event.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
            @Override
            public <T extends Avatar & ClientAvatarEntity> void accept(
                    T entity, AvatarRenderState state) {
                // Eyes show only when both the six-eyes state and the appearance flag are on for
                // that player.
                boolean show = ClientSixEyes.enabled(entity.getUUID())
                        && ClientSixEyesAppearance.visible(entity.getUUID());
                int offset = ClientSixEyesAppearance.height(entity.getUUID());
                Minecraft mc = Minecraft.getInstance();
                // While the local player edits their appearance, render the unsaved preview.
                if (mc.player != null && entity.getUUID().equals(mc.player.getUUID())
                        && mc.gui.screen() instanceof SixEyesAppearanceScreen editor) {
                    show = editor.previewVisible();
                    offset = editor.previewHeight();
                }
                // A blindfold hides the eyes even if the appearance or preview says they are
                // visible.
                state.setRenderData(ClientSixEyes.EYES, show
                        && !SorcererEquipment.blindfold(entity));
                state.setRenderData(ClientSixEyes.BRIGHTNESS,
                        ClientBisect.sixEyesLight(entity, mc.getDeltaTracker()
                                .getGameTimeDeltaPartialTick(false)));
                state.setRenderData(HEIGHT, Math.clamp(offset, -8, 8) / 64f);
            }
        });
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing here keeps one server's appearances from carrying into the next session.
        STATES.clear();
    }

    private ClientSixEyesAppearance() {}
}
