/*
 * Tracks per-player body reinforcement on the client and turns it into per-frame aura strengths
 * for the avatar renderer. Server payloads go through handle() into STATES, while tick() fills
 * BLUE_STATES from players whose fists are active. Once per tick, update() fades each entry in
 * both maps up or down and drops it once it is fully faded. The render-state modifier from
 * register() reads the maps through strength(), tint() and blueTint() and writes the results into
 * the context keys. Both maps belong to the level held in world, and they are cleared whenever
 * that level changes.
 */
package com.valmetra.client;

import com.valmetra.ValmeTra;
import com.valmetra.config.ClientConfig;
import com.valmetra.network.BodyReinforcementStatePayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientBodyReinforcement {
    /**
     * Per-player entry shared by both maps. fade is this tick's strength in [0, 1] and previous is
     * last tick's, so frames can interpolate between them. seen is the game time of the last
     * refresh, which expires the entry after 100 ticks without one.
     */
    private static final class State {
        boolean on;
        boolean blue;
        int tint = 0xFF385C;
        float previous;
        float fade;
        long seen;
    }

    /**
     * Reinforcement states reported by the server, keyed by player UUID.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * Blue states built each tick from players with active fists, separate from the server
     * payloads.
     */
    private static final Map<UUID, State> BLUE_STATES = new HashMap<>();
    public static final ContextKey<Float> RED_FADE = new ContextKey<>(ValmeTra.id("red_body_energy"));
    public static final ContextKey<Float> BLUE_FADE = new ContextKey<>(ValmeTra.id("blue_body_energy"));
    public static final ContextKey<Integer> TINT = new ContextKey<>(ValmeTra.id("reinforcement_tint"));
    public static final ContextKey<Integer> BLUE_TINT = new ContextKey<>(ValmeTra.id("blue_reinforcement_tint"));

    /** Blue aura color: the fist state first, then a blue reinforcement, else the default blue. */
    public static int blueTint(UUID id) {
        State b = BLUE_STATES.get(id);
        State s = STATES.get(id);
        return b != null ? b.tint : s != null && s.blue ? s.tint : 0x46B9FF;
    }

    public static int tint(UUID id) {
        var s = STATES.get(id);
        // Falls back to the same red that a fresh State starts with.
        return s == null ? 0xFF385C : s.tint;
    }

    public static final ContextKey<Integer> SEED = new ContextKey<>(ValmeTra.id("body_energy_seed"));
    /**
     * Level the maps were filled for, compared by identity so that a different level clears both
     * maps.
     */
    private static Object world;

    public static boolean active(UUID id) {
        var s = STATES.get(id);
        return s != null && s.on;
    }

    public static void handle(BodyReinforcementStatePayload p) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // A payload that arrives in a new level wipes the stale entries before it is stored.
        if (world != level) {
            reset();
            world = level;
        }
        var s = STATES.computeIfAbsent(p.playerId(), id -> new State());
        s.on = p.enabled();
        s.blue = p.blue();
        // Alpha bits are masked off, so only the RGB color is kept.
        s.tint = p.tint() & 0xFFFFFF;
        // Refreshing seen keeps update() from switching the entry off for staleness.
        s.seen = level.getGameTime();
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // With no level, or a changed one, everything is cleared and this tick is skipped;
        // processing resumes on the next tick once world matches.
        if (mc.level == null || mc.level != world) {
            reset();
            world = mc.level;
            return;
        }
        // Fades freeze while paused, because update() advances them by a fixed step per tick.
        if (mc.isPaused()) return;
        // Keep a blue state fresh for every player with active fists; update() expires the rest.
        for (AbstractClientPlayer p : mc.level.players()) {
            if (ClientFists.isActive(p)) {
                State s = BLUE_STATES.computeIfAbsent(p.getUUID(), id -> new State());
                s.on = true;
                s.tint = ClientFists.tint(p);
                s.seen = mc.level.getGameTime();
            }
        }
        update(STATES, false);
        update(BLUE_STATES, true);
    }

    private static void update(Map<UUID, State> states, boolean blue) {
        Minecraft mc = Minecraft.getInstance();
        states.entrySet().removeIf(entry -> {
            var s = entry.getValue();
            var p = mc.level.getPlayerByUUID(entry.getKey());
            // The entry switches off and starts fading out in any of these cases: the player is
            // missing, dead or spectating, the entry went over 100 ticks without a refresh, or it
            // is a blue entry whose fists are no longer active.
            if (p == null || !p.isAlive() || p.isSpectator()
                    || mc.level.getGameTime() - s.seen > 100 || (blue && !ClientFists.isActive(p)))
                s.on = false;
            s.previous = s.fade;
            // Rises 0.1 per tick while on (10 ticks to full) and falls 0.08 while off (about 13
            // ticks to zero), clamped to [0, 1].
            s.fade = Math.clamp(s.fade + (s.on ? 0.1F : -0.08F), 0F, 1F);
            // Removal waits until previous is also zero, so the last interpolated frame from a
            // small fade down to zero still renders.
            return !s.on && s.fade == 0F && s.previous == 0F;
        });
    }

    private static float fade(Map<UUID, State> states, UUID id, float partial) {
        var s = states.get(id);
        // Linear interpolation across the tick. For example, previous 0.2, fade 0.3 and partial
        // 0.5 give 0.25.
        return s == null ? 0F : s.previous + (s.fade - s.previous) * partial;
    }

    public static boolean showsVisuals(Entity player) {
        // The config decides separately for the local player and for other players.
        return ClientConfig.reinforcementVisuals(player == Minecraft.getInstance().player);
    }

    /** Red and blue are exclusive, so only the current focus is allowed to draw its aura. */
    public static float strength(Player player, float partial, boolean red) {
        // Returns 0 when the config hides visuals for this player.
        return showsVisuals(player) ? strength(player.getUUID(), partial, red) : 0F;
    }

    private static float strength(UUID id, float partial, boolean red) {
        var state = STATES.get(id);
        // A blue server state sends the reinforcement fade to the blue aura instead of the red
        // one.
        boolean blue = state != null && state.blue;
        float reinforcement = fade(STATES, id, partial);
        // Red gets the reinforcement fade unless it is blue. Blue takes the larger of the fist
        // fade and a blue reinforcement fade, so fists at 0.4 with blue reinforcement at 0.7 give
        // 0.7.
        return red ? (blue ? 0F : reinforcement)
                : Math.max(fade(BLUE_STATES, id, partial), blue ? reinforcement : 0F);
    }

    public static void reset() {
        STATES.clear();
        BLUE_STATES.clear();
        world = null;
    }

    @SubscribeEvent
    public static void register(RegisterRenderStateModifiersEvent e) {
        e.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
            @Override
            public <T extends Avatar & ClientAvatarEntity>
                    void accept(T entity, AvatarRenderState state) {
                // Partial tick used to interpolate the per-tick fades for this frame.
                float pt = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
                boolean visible = showsVisuals(entity);
                state.setRenderData(RED_FADE, visible ? strength(entity.getUUID(), pt, true) : 0F);
                state.setRenderData(BLUE_FADE, visible ? strength(entity.getUUID(), pt, false) : 0F);
                // Derived from the entity id, so each avatar gets a stable but distinct seed.
                state.setRenderData(SEED, entity.getId() * 31);
                state.setRenderData(TINT, tint(entity.getUUID()));
                state.setRenderData(BLUE_TINT, blueTint(entity.getUUID()));
            }
        });
    }

    private ClientBodyReinforcement() {}
}
