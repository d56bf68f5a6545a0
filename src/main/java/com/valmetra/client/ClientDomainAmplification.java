package com.valmetra.client;

import com.valmetra.ValmeTra;
import com.valmetra.network.DomainAmplificationStatePayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

/**
 * The mist riding a caster who has domain amplification up. State arrives by
 * payload and a per-caster fade eases it in and out.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientDomainAmplification {

    /**
     * on mirrors the last payload, previous and fade are the fade at the last two ticks for
     * interpolation, and seen is the game time of the last payload.
     */
    private static final class State {
        boolean on;
        float previous;
        float fade;
        long seen;
    }

    private static final Map<UUID, State> STATES = new HashMap<>();

    /** The mist intensity riding each avatar's render state. */
    public static final ContextKey<Float> FADE =
            new ContextKey<>(ValmeTra.id("domain_amplification_mist"));

    /** The level the states were gathered in, to tell a level swap. */
    private static Object world;

    private ClientDomainAmplification() {
    }

    /** Whether amplification is on for the player with this id. */
    public static boolean active(UUID id) {
        State s = STATES.get(id);
        return s != null && s.on;
    }

    /** Client receive for {@link DomainAmplificationStatePayload}. */
    public static void handle(DomainAmplificationStatePayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // A payload from a new level drops the old level's states first, so ids from the old level
        // never carry over.
        if (world != level) {
            reset();
            world = level;
        }
        // A state is made even for a disabled payload; the tick removes it once it has fully
        // faded.
        State state = STATES.computeIfAbsent(payload.playerId(), id -> new State());
        state.on = payload.enabled();
        state.seen = level.getGameTime();
    }

    /** How hard the mist shows on {@code p} this frame. */
    public static float strength(Player p, float partial) {
        return fade(p.getUUID(), partial);
    }

    /** The fade interpolated between the last two ticks. */
    private static float fade(UUID id, float partial) {
        State s = STATES.get(id);
        // An unknown id gives 0, so every avatar can be queried.
        return s == null ? 0f : s.previous + (s.fade - s.previous) * partial;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // Whichever of this and handle sees a new level first clears the states; the other then
        // finds world already matching.
        if (mc.level == null || mc.level != world) {
            reset();
            world = mc.level;
            return;
        }
        // Nothing fades while paused.
        if (mc.isPaused()) return;
        // A caster that is gone, dead, spectating or silent for 100 ticks is switched off.
        STATES.entrySet().removeIf(entry -> {
            State s = entry.getValue();
            Player p = mc.level.getPlayerByUUID(entry.getKey());
            if (p == null || !p.isAlive() || p.isSpectator()
                    || mc.level.getGameTime() - s.seen > 100) {
                s.on = false;
            }
            // Step the fade; the state goes once it has fully faded out.
            s.previous = s.fade;
            // Fades in over 10 ticks and out over 13 (12 × 0.08 = 0.96, then the clamp reaches 0).
            s.fade = Math.clamp(s.fade + (s.on ? 0.10f : -0.08f), 0f, 1f);
            // Needing previous at 0 as well keeps the state one more tick, so frames between the
            // last nonzero fade and 0 still interpolate.
            return !s.on && s.fade == 0f && s.previous == 0f;
        });
    }

    @SubscribeEvent
    public static void register(RegisterRenderStateModifiersEvent e) {
        e.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
            @Override
            public <T extends Avatar & ClientAvatarEntity> void accept(T entity, AvatarRenderState state) {
                // Runs for every avatar, not only players; ids with no state get 0.
                state.setRenderData(FADE, fade(entity.getUUID(),
                        Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false)));
            }
        });
    }

    /** Drop all states (called when leaving a world). */
    public static void reset() {
        STATES.clear();
        world = null;
    }
}
