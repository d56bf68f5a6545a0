/*
 * Tracks short void-eye bleeding episodes that the server announces per player, and turns them and
 * each player's BRAIN_BLEED strain stage into blood. handle stores a timed State per entity id,
 * and amount turns that State into a faded 0–1 intensity. The client tick prunes stale States and
 * spawns drops. render and the avatar render-state modifier read the same amount for screen
 * splashes and models. The map is tied to the current level object and is cleared whenever the
 * level changes or the client logs out.
 */
package com.valmetra.client;

import com.valmetra.ValmeTra;
import com.valmetra.client.render.ClientBlood;
import com.valmetra.client.render.OrbMath;
import com.valmetra.config.ClientConfig;
import com.valmetra.network.VoidEyeBleedPayload;
import com.valmetra.power.ModAttachments;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientVoidEyeBleeding {
    public static final ContextKey<Float> AMOUNT = new ContextKey<>(ValmeTra.id("void_eye_bleeding"));

    public static final ContextKey<Integer> STRAIN_STAGE = new ContextKey<>(ValmeTra.id("strain_bleed"));

    /**
     * Nose share of a strain stage is stage/8 clamped to 0–1, so stage 4 gives 0.5 and stage 8 or
     * more gives 1.
     */
    public static float nose(int stage) {
        return Math.clamp(stage / 8f, 0f, 1f);
    }

    /**
     * Eye share is 0 up to stage 15, then rises by 1/9 per stage to 1 at stage 24; stage 20 gives
     * 5/9, about 0.56.
     */
    public static float eyes(int stage) {
        return Math.clamp((stage - 15) / 9f, 0f, 1f);
    }

    /**
     * A player without the BRAIN_BLEED attachment counts as stage 0, which the drip loop skips.
     */
    private static int strainStage(net.minecraft.world.entity.Entity player) {
        return player.hasData(ModAttachments.BRAIN_BLEED)
                ? player.getData(ModAttachments.BRAIN_BLEED) : 0;
    }

    /**
     * The weak reference keeps a State from holding a departed entity alive and lets amount reject
     * an id reused by another entity; start and until are level game times.
     */
    private record State(WeakReference<Entity> entity, long start, long until) {
    }

    private static final Map<Integer, State> STATES = new HashMap<>();
    /**
     * Last level seen by sync, compared by identity only.
     */
    private static Object world;

    private ClientVoidEyeBleeding() {
    }

    /**
     * Clears every State when the client's level object changes, so ids from the old level cannot
     * match entities in the new one.
     */
    private static void sync() {
        var current = Minecraft.getInstance().level;
        if (world != current) {
            reset();
            world = current;
        }
    }

    public static void reset() {
        STATES.clear();
        world = null;
    }

    public static void handle(VoidEyeBleedPayload packet) {
        sync();
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        var target = mc.level.getEntity(packet.entityId());
        // A non-positive tick count is a stop signal and removes the entry even when the entity is
        // not loaded.
        if (packet.ticks() <= 0) {
            STATES.remove(packet.entityId());
            return;
        }
        if (!(target instanceof Player)) return;
        // Durations are capped at 80 ticks, the full episode length; for example, ticks 60 gives
        // start now-20 and until now+60.
        int ticks = Math.clamp(packet.ticks(), 1, 80);
        long now = mc.level.getGameTime();
        // This is checked against the old State before the put, so a burst plays for a new episode
        // or one that had faded to almost nothing, not for a refresh of a visible one.
        boolean starting = !STATES.containsKey(target.getId()) || amount(target, 0f) < 0.01f;
        // The start is back-dated by the ticks already elapsed, so a late packet skips the fade-in.
        STATES.put(target.getId(), new State(
                new WeakReference<>(target),
                now - (80 - ticks),
                now + ticks));
        // Two bursts, one per eye, aimed along the view with a downward tilt.
        if (starting) {
            for (int side : new int[]{-1, 1}) {
                ClientBlood.burst(eye(target, side), target.getViewVector(1f).add(0, -0.35, 0),
                        14, 0.10, 0.45);
            }
        }
    }

    /**
     * Multiplies a 5-tick fade-in after start by a fade-out over the last 22 ticks before until,
     * with partialTick for smooth frames. It returns 0 with no level, no State, or a State holding
     * a different entity object with the same id.
     */
    public static float amount(Entity entity, float partialTick) {
        if (entity == null || Minecraft.getInstance().level == null) return 0f;
        var state = STATES.get(entity.getId());
        if (state == null || state.entity.get() != entity) return 0f;
        long time = Minecraft.getInstance().level.getGameTime();
        // With ticks 80 the start is now, so this ramps over the first 5 ticks; a start back-dated
        // by 20 ticks is already past the ramp.
        var fadeIn = OrbMath.smoothstep(0f, 5f, (time - state.start) + partialTick);
        var fadeOut = 1f - OrbMath.smoothstep(0f, 22f,
                (time - (state.until - 22L)) + partialTick);
        return fadeIn * fadeOut;
    }

    /**
     * Point just in front of one eye: 0.23 forward, 0.125 to the side for side -1 or 1 (0 gives
     * the centre used for nose drips), and slightly down.
     */
    private static Vec3 eye(Entity entity, int side) {
        var view = entity.getViewVector(1f);
        var right = view.cross(new Vec3(0, 1, 0));
        // Looking straight up or down makes the cross product nearly zero, so the x axis is used
        // as the side direction.
        if (right.lengthSqr() < 1e-6) right = new Vec3(1, 0, 0);
        else right = right.normalize();
        return entity.getEyePosition()
                .add(view.scale(0.23))
                .add(right.scale(0.125 * side))
                .add(0, -0.035, 0);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        sync();
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused()) return;
        long now = mc.level.getGameTime();
        // Drops States whose entity is gone, dead, in another level or past its until time.
        STATES.values().removeIf(state -> {
            var entity = state.entity.get();
            return entity == null || entity.isRemoved() || !entity.isAlive()
                    || entity.level() != mc.level || now >= state.until;
        });
        // BRAIN_BLEED blood: one drop per nearby player every 13 ticks, from the nose or,
        // once the stage is high enough, mostly from the eyes.
        if (ClientConfig.bloodEffects()) {
            for (var player : mc.level.players()) {
                int strain = strainStage(player);
                if (strain == 0 || !player.isAlive() || player.isSpectator()
                        || player.isInvisible()
                        || mc.player == null
                        || player.distanceToSqr(mc.player) > 2304) continue;
                // Adding the entity id staggers players so they do not all drip on the same tick.
                long slot = now + player.getId();
                if (slot % 13 != 0) continue;
                float eyes = eyes(strain);
                // When the eyes bleed at all, two of every three drop slots come from an eye and
                // the rest from the nose.
                boolean weep = eyes > 0f && slot % 3 != 0;
                // Drop slots are 13 apart, so their parity alternates and the weeping eye switches
                // each drop.
                int side = weep ? ((slot & 1L) == 0 ? -1 : 1) : 0;
                // Nose drops start lower than eye drops.
                var origin = eye(player, side).add(0, weep ? -0.02 : -0.085, 0);
                ClientBlood.drop(origin, new Vec3(0, -0.042, 0), weep ? 0.024f : 0.031f);
            }
        }

        var random = mc.level.getRandom();
        // Each tracked State gives each eye two chances per tick, each taken with probability
        // amount, so a full-strength bleed averages four drops a tick.
        for (var state : STATES.values()) {
            var entity = state.entity.get();
            float amount = amount(entity, 0f);
            // Very faint bleeding below 0.05 spawns nothing.
            if (entity == null || amount < 0.05f) continue;
            for (int side : new int[]{-1, 1}) {
                for (int i = 0; i < 2; i++) {
                    if (random.nextFloat() < amount) {
                        var origin = eye(entity, side);
                        var velocity = entity.getViewVector(1f).scale(0.015 + random.nextDouble() * 0.045)
                                .add((random.nextDouble() - 0.5) * 0.04,
                                        -0.045 - random.nextDouble() * 0.065,
                                        (random.nextDouble() - 0.5) * 0.04);
                        ClientBlood.drop(origin, velocity, 0.026f + random.nextFloat() * 0.022f);
                    }
                }
            }
        }
    }

    /**
     * Draws HUD blood splashes from the larger of the void-eye amount and, in first person, the
     * strain's eye share scaled to at most 0.42.
     */
    public static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.gui.hud.isHidden()) return;
        float amount = amount(mc.player, delta.getGameTimeDeltaPartialTick(false));
        if (mc.options.getCameraType().isFirstPerson()
                && mc.player.isAlive() && !mc.player.isSpectator()) {
            amount = Math.max(amount, eyes(strainStage(mc.player)) * 0.42f);
        }
        if (amount > 0.002f) LowHealthBlood.renderSplashes(graphics, amount * 0.70f, 0.90f, 0.15f);
    }

    /**
     * Puts the strain stage and bleeding amount into each avatar's render state.
     */
    @SubscribeEvent
    public static void modifiers(RegisterRenderStateModifiersEvent event) {
        event.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
            public <T extends Avatar & ClientAvatarEntity>
            void accept(T entity, AvatarRenderState state) {
                state.setRenderData(STRAIN_STAGE, strainStage(entity));
                state.setRenderData(AMOUNT, amount(entity, Minecraft.getInstance().getDeltaTracker()
                        .getGameTimeDeltaPartialTick(false)));
            }
        });
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
    }

    @SubscribeEvent
    public static void clone(ClientPlayerNetworkEvent.Clone event) {
        // Clears any State under the new player's id when the client's player entity is replaced.
        STATES.remove(event.getNewPlayer().getId());
    }
}
