/*
 * Mirrors which players have Six Eyes enabled and, for the local player, decides which living
 * entities render with a cursed aura. handle updates the enabled set from server packets and, for
 * the local player, clears indicators or shows a toggle toast. perceptionEnabled requires the
 * local player to be enabled and not blindfolded. sees gates entities within 40 blocks, and
 * seesDistantAura covers tracked ones beyond that range. extract runs as a render-state modifier
 * on living entity renderers, writing the aura, shadow and tint keys and overriding invisibility,
 * outline and fire on the state.
 */
package com.valmetra.client;

import com.valmetra.ValmeTra;
import com.valmetra.energy.CursedAuraPalette;
import com.valmetra.item.SorcererEquipment;
import com.valmetra.network.SixEyesStatePayload;
import com.google.common.reflect.TypeToken;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientSixEyes {
    /**
     * Render-data keys written by extract: TINT holds an RGB int or null, while AURA and SHADOW
     * hold booleans.
     */
    public static final ContextKey<Integer> TINT = new ContextKey<>(ValmeTra.id("six_eyes_tint"));
    public static final ContextKey<Boolean> AURA = new ContextKey<>(ValmeTra.id("six_eyes_aura"));
    public static final ContextKey<Boolean> SHADOW = new ContextKey<>(ValmeTra.id("six_eyes_shadow"));
    public static final ContextKey<Boolean> EYES = new ContextKey<>(ValmeTra.id("six_eyes_visible"));
    public static final ContextKey<Float> BRIGHTNESS = new ContextKey<>(ValmeTra.id("six_eyes_brightness"));

    /**
     * UUIDs of the players the latest packets reported as enabled.
     */
    private static final Set<UUID> ENABLED = new HashSet<>();

    private ClientSixEyes() {}

    public static void handle(SixEyesStatePayload payload) {
        // Prior membership is read first so the toast fires only on a real change.
        boolean was = ENABLED.contains(payload.playerId());
        if (payload.enabled()) ENABLED.add(payload.playerId());
        else ENABLED.remove(payload.playerId());
        LocalPlayer self = Minecraft.getInstance().player;
        // Turning off the local player's own state clears its indicators.
        if (!payload.enabled() && self != null && self.getUUID().equals(payload.playerId())) {
            SixEyesIndicators.clear();
        }
        if (self != null && self.getUUID().equals(payload.playerId()) && was != payload.enabled()
                && self.tickCount > 40) { // no toast right after joining
            SixEyesToast.show(payload.enabled());
        }
    }

    public static boolean enabled(UUID id) {
        return ENABLED.contains(id);
    }

    public static boolean perceptionEnabled() {
        LocalPlayer p = Minecraft.getInstance().player;
        // A blindfold turns perception off even while the player is enabled.
        return p != null && enabled(p.getUUID()) && !SorcererEquipment.blindfold(p);
    }

    public static boolean sees(LivingEntity entity) {
        LocalPlayer player = Minecraft.getInstance().player;
        // The squared distance is compared against 1600 (40 squared), which avoids a square root.
        return player != null && player.isAlive() && perceptionEnabled()
                && entity != player && entity.isAlive()
                && !entity.isSpectator() && !(entity instanceof ArmorStand)
                // Within 40 blocks.
                && entity.distanceToSqr(player) <= 1600.0;
    }

    /** Tracked, living entities in the current level beyond the 40-block
     *  range of {@link #sees}, for distant cursed-aura display. */
    public static boolean seesDistantAura(LivingEntity entity) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // The getEntity check confirms the level still tracks this exact instance under its id.
        // Together with the > 1600 test, this never overlaps with sees.
        return player != null && player.isAlive() && perceptionEnabled()
                && entity != null && entity != player && entity.level() == mc.level
                && !entity.isRemoved() && entity.isAlive() && !entity.isSpectator()
                && !(entity instanceof ArmorStand) && mc.level.getEntity(entity.getId()) == entity
                && entity.distanceToSqr(player) > 1600.0;
    }

    public static void extract(LivingEntity entity, LivingEntityRenderState state) {
        // Only the 40-block sees gate drives the aura flag here.
        boolean aura = sees(entity);
        state.setRenderData(AURA, aura);
        if (aura) {
            CursedAuraPalette palette = SixEyesAura.palette(entity);
            state.setRenderData(SHADOW, palette == CursedAuraPalette.TOJI);
            // Toji's palette keeps its own colour and sets the shadow flag;
            // everyone else gets the standard blue tint.
            state.setRenderData(TINT, palette == CursedAuraPalette.TOJI
                    ? palette.rgb : 0x2F86FF);
            // A seen entity is drawn even when invisible, with the aura's
            // outline colour and no fire animation.
            state.isInvisible = false;
            state.isInvisibleToPlayer = false;
            state.outlineColor = SixEyesAura.outlineColor(entity, palette);
            state.displayFireAnimation = false;
        } else {
            // Explicit false and null values mean every extracted state carries both keys, whether
            // or not the entity is seen.
            state.setRenderData(SHADOW, false);
            state.setRenderData(TINT, null);
        }
    }

    @SubscribeEvent
    public static void modifiers(RegisterRenderStateModifiersEvent event) {
        // The anonymous TypeToken subclass captures the wildcard renderer type, so the modifier
        // applies to living entity renderers generally.
        event.registerEntityModifier(new TypeToken<
                LivingEntityRenderer<LivingEntity, LivingEntityRenderState, ?>>() {},
                ClientSixEyes::extract);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing on logout keeps enabled players from carrying over to the next server or world.
        ENABLED.clear();
    }
}
