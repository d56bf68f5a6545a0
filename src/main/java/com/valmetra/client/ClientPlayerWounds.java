/*
 * Tracks each player's wound and bruise levels on the client and feeds them to avatar rendering.
 * handle turns percentage payloads into 0..1 targets in a shared UUID-keyed map. Each client tick
 * moves the current values toward those targets at capped rates and drops entries that are back at
 * zero. level and minor blend the previous and current tick values by partial tick, and the
 * registered modifier writes them into each avatar's render state. The map is cleared on logout or
 * whenever no level is loaded.
 */
package com.valmetra.client;

import com.valmetra.ValmeTra;
import com.valmetra.network.PlayerWoundsPayload;

import java.util.HashMap;
import java.util.Iterator;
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
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientPlayerWounds {

    /** Render-state keys carrying each player's interpolated wound levels. */
    public static final ContextKey<Float> LEVEL = new ContextKey<>(ValmeTra.id("player_wounds"));
    /**
     * Render-state key carrying the interpolated bruise level, filled alongside LEVEL.
     */
    public static final ContextKey<Float> MINOR = new ContextKey<>(ValmeTra.id("player_minor_bruises"));

    private static final class Shown {
        float target;    // latest synced wound level, 0..1
        float previous;  // value at the previous client tick
        /**
         * Smoothed wound level, stepped toward target once per tick.
         */
        float current;
        /**
         * Bruise counterparts of target, previous and current, stepped at their own rates.
         */
        float minorTarget;
        float minorPrevious;
        float minor;
    }

    /**
     * Entries exist only while some wound or bruise value is above zero.
     */
    private static final Map<UUID, Shown> STATES = new HashMap<>();

    private ClientPlayerWounds() {
    }

    public static void handle(final PlayerWoundsPayload payload) {
        // Payload values are percentages: 40 becomes 0.4, 150 clamps to 1.0, and -5 clamps to 0.
        final float level = Math.clamp(payload.level() / 100.0F, 0.0F, 1.0F);
        final float minor = Math.clamp(payload.minor() / 100.0F, 0.0F, 1.0F);
        Shown shown = STATES.get(payload.playerId());
        if (shown == null) {
            // An all-zero update for an unknown player creates no entry, since an absent player
            // already reads as 0.
            if (level <= 0.0F && minor <= 0.0F) return;
            shown = new Shown();
            STATES.put(payload.playerId(), shown);
        }
        shown.target = level;
        shown.minorTarget = minor;
    }

    /**
     * Linear blend between the last two ticks, e.g. previous 0.2, current 0.25, partialTick 0.5
     * gives 0.225.
     */
    public static float level(final UUID player, final float partialTick) {
        final Shown shown = STATES.get(player);
        return shown == null ? 0.0F
                : shown.previous + (shown.current - shown.previous) * partialTick;
    }

    public static float minor(final UUID player, final float partialTick) {
        final Shown shown = STATES.get(player);
        return shown == null ? 0.0F
                : shown.minorPrevious + (shown.minor - shown.minorPrevious) * partialTick;
    }

    @SubscribeEvent
    public static void tick(final ClientTickEvent.Post event) {
        final Minecraft mc = Minecraft.getInstance();
        // Leaving the world discards all state, so entries do not carry over to the next level.
        if (mc.level == null) {
            STATES.clear();
            return;
        }
        // While paused the values are not stepped, so previous and current stay as they were.
        if (mc.isPaused()) return;
        final Iterator<Shown> iterator = STATES.values().iterator();
        while (iterator.hasNext()) {
            final Shown shown = iterator.next();
            // previous is snapshotted before stepping so the render blend spans exactly this
            // tick's change.
            shown.previous = shown.current;
            // Wounds spread faster than they fade.
            final float maxRate = shown.target > shown.current ? 1.0F / 24.0F : 1.0F / 30.0F;
            final float delta = shown.target - shown.current;
            // Rising from 0 to 1 takes 24 ticks at 1/24 per tick, and falling back takes 30 ticks.
            shown.current += Math.clamp(delta, -maxRate, maxRate);
            shown.minorPrevious = shown.minor;
            // Bruises appear quickly and fade slowly.
            final float minorRate = shown.minorTarget > shown.minor ? 1.0F / 8.0F : 1.0F / 30.0F;
            final float minorDelta = shown.minorTarget - shown.minor;
            // Bruises climb at 1/8 per tick, reaching 1 from 0 in 8 ticks.
            shown.minor += Math.clamp(minorDelta, -minorRate, minorRate);
            // Removal waits until the previous values are zero as well, so the last interpolated
            // frames also reach zero before the entry goes.
            if (shown.target <= 0.0F && shown.current <= 0.0F && shown.previous <= 0.0F
                    && shown.minorTarget <= 0.0F && shown.minor <= 0.0F && shown.minorPrevious <= 0.0F) {
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void logout(final ClientPlayerNetworkEvent.LoggingOut event) {
        STATES.clear();
    }

    @SubscribeEvent
    public static void modifiers(final RegisterRenderStateModifiersEvent event) {
        event.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
            public <T extends Avatar & ClientAvatarEntity> void accept(
                    final T entity,
                    final AvatarRenderState state
            ) {
                final float partialTick = Minecraft.getInstance()
                        .getDeltaTracker()
                        .getGameTimeDeltaPartialTick(false);
                // An empty map means every player reads 0, so the lookups are skipped.
                state.setRenderData(LEVEL, STATES.isEmpty()
                        ? 0.0F : level(entity.getUUID(), partialTick));
                state.setRenderData(MINOR, STATES.isEmpty()
                        ? 0.0F : minor(entity.getUUID(), partialTick));
            }
        });
    }
}
