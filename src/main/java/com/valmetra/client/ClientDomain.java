package com.valmetra.client;

import com.valmetra.domain.DomainRules;
import com.valmetra.domain.ShrineRules;
import com.valmetra.entity.ShrineEntity;
import com.valmetra.entity.UnlimitedVoidEntity;
import com.valmetra.network.DomainStatusPayload;
import com.valmetra.visual.DomainClosingTimeline;
import com.valmetra.visual.SyncedCastTimeline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.WeatherRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.CustomCloudsRenderer;
import net.neoforged.neoforge.client.CustomWeatherEffectRenderer;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.InputEvent;

import org.joml.Matrix4fc;

/** Client-side domain state + input locking. Mirrors the server payload so the HUD and movement
 *  locking can read "stunned/casting" locally. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientDomain {

    /**
     * Default status has every flag false and zero ticks, so stunned, casting and burnout all read
     * false before the first packet arrives and again after reset.
     */
    private static DomainStatusPayload status = new DomainStatusPayload(false, false, 0, 0, false, false);
    /**
     * Game time when the last status payload arrived, or 0 if there was no level then; burnout
     * ticks count down from this point.
     */
    private static long receivedAt;
    private static ClientInput savedInput;
    /** The LocalPlayer whose input we swapped. A world join/leave creates a NEW LocalPlayer; restore by THIS
     *  owner so the freeze cleanly lifts and nothing stale leaks onto the new player. */
    private static LocalPlayer inputOwner;

    /**
     * Last grounded position per entity id inside an open domain, compared on the next tick to
     * tell whether the entity moved.
     */
    private static final java.util.Map<Integer, net.minecraft.world.phys.Vec3> STEPS = new java.util.HashMap<>();

    /** A foot ripple left on a domain floor: game time of the step (for fade-out) + where. */
    public record Ripple(int domainId, net.minecraft.world.phys.Vec3 point, long started) {
    }

    /** Recent foot ripples, paired with a domain by {@code domainId}. */
    private static final java.util.List<Ripple> RIPPLES = new java.util.ArrayList<>();

    /** Per-entity cast timeline used to smooth the hand animation between synced ages. */
    private record HandClock(Entity source, SyncedCastTimeline timeline) {
    }

    private static final Map<Integer, HandClock> HAND_CLOCKS = new HashMap<>();
    /**
     * Keyed by entity instance in a WeakHashMap, so a dropped domain does not keep its closing
     * timeline alive; removed or other-level domains are also swept each tick.
     */
    private static final Map<UnlimitedVoidEntity, DomainClosingTimeline> CLOSING_CLOCKS = new WeakHashMap<>();

    /** Suppresses cloud rendering while the camera is inside an open domain. */
    private static final CustomCloudsRenderer NO_CLOUDS = new CustomCloudsRenderer() {
        public boolean renderClouds(LevelRenderState state, Vec3 camera, CloudStatus mode, int color, float height,
                int range, Matrix4fc view) {
            // Returning true without drawing anything replaces vanilla cloud rendering with
            // nothing.
            return true;
        }
    };

    /** Suppresses rain/snow rendering while the camera is inside an open domain. */
    private static final CustomWeatherEffectRenderer NO_WEATHER = new CustomWeatherEffectRenderer() {
        public boolean renderSnowAndRain(LevelRenderState state, WeatherRenderState weather, Vec3 camera) {
            return true;
        }
    };

    private ClientDomain() {
    }

    public static void handle(DomainStatusPayload payload) {
        status = payload;
        ClientLevel level = Minecraft.getInstance().level;
        // Stamp the arrival time so burnout can be measured from this packet rather than from
        // zero.
        receivedAt = level == null ? 0 : level.getGameTime();
    }

    public static boolean stunned() {
        return status.stunned();
    }

    /** True while the burnout ticks from the last status packet have not yet elapsed. */
    public static boolean burnedOut() {
        ClientLevel level = Minecraft.getInstance().level;
        // Elapsed time is clamped at 0 so a game time lower than receivedAt cannot lengthen the
        // burnout. Example: 100 burnout ticks received at 1000 reads true at 1030 (100 > 30) and
        // false from 1100 on.
        return level != null && status.burnoutTicks() > Math.max(0L, level.getGameTime() - receivedAt);
    }

    /** Movement/attacks locked while stunned or casting. */
    public static boolean movementLocked() {
        return status.stunned() || status.casting();
    }

    public static List<Ripple> ripples() {
        return RIPPLES;
    }

    /** Inside a fully open domain, strip clouds, weather, block entities, outlines and everything outside it. */
    @SubscribeEvent
    public static void extract(ExtractLevelRenderStateEvent event) {
        // Only the first domain that is fully open, in this level and around the camera applies;
        // the break stops after it.
        for (UnlimitedVoidEntity domain : UnlimitedVoidEntity.CLIENT_BY_OWNER.values()) {
            if (!domain.fullyOpen() || domain.isRemoved() || domain.level() != event.getLevel()
                    || !domain.contains(event.getCamera().position())) {
                continue;
            }
            LevelRenderState state = event.getRenderState();
            state.customCloudsRenderer = NO_CLOUDS;
            state.customWeatherEffectRenderer = NO_WEATHER;
            // Entities are kept only if their position lies inside the domain.
            state.entityRenderStates.removeIf(entity -> !domain.contains(new Vec3(entity.x, entity.y, entity.z)));
            state.blockEntityRenderStates.clear();
            state.blockOutlineRenderState = null;
            state.blockBreakingRenderStates.clear();
            break;
        }
    }

    /** Hand-sign blend for the owner's shrine or domain cast, faded by the domain's visibility. */
    public static float hand(Entity owner, float partialTick) {
        // The shrine is checked first, so an owner with both a shrine and a domain gets the
        // shrine's clock and visibility.
        ShrineEntity shrine = ShrineEntity.CLIENT_BY_OWNER.get(owner.getId());
        if (shrine != null && !shrine.isRemoved() && shrine.level() == owner.level()) {
            float age = handClock(shrine, shrine.age()).timeline().sample(partialTick);
            return DomainRules.hand(age) * ShrineRules.visibility(age, shrine.closingAt());
        }
        UnlimitedVoidEntity domain = UnlimitedVoidEntity.CLIENT_BY_OWNER.get(owner.getId());
        if (domain != null && !domain.isRemoved() && domain.level() == owner.level()) {
            float age = handClock(domain, domain.age()).timeline().sample(partialTick);
            return DomainRules.hand(age) * DomainRules.visibility(age, domain.closingAt());
        }
        return 0.0F;
    }

    /**
     * Returns the clock for this entity id, creating one seeded with the current age on first use.
     */
    private static HandClock handClock(Entity source, int age) {
        HandClock clock = HAND_CLOCKS.get(source.getId());
        // A reused id with a different entity instance restarts the clock.
        if (clock == null || clock.source() != source) {
            clock = new HandClock(source, new SyncedCastTimeline(age));
            HAND_CLOCKS.put(source.getId(), clock);
        }
        return clock;
    }

    public static float visualAge(UnlimitedVoidEntity domain, float partialTick) {
        if (domain.closing()) {
            // The closing timeline is created on the first closing frame and captures age,
            // closingAt and game time at that moment; later frames reuse it.
            DomainClosingTimeline clock = CLOSING_CLOCKS.computeIfAbsent(domain,
                    d -> new DomainClosingTimeline(d.age(), d.closingAt(), d.level().getGameTime()));
            return clock.sample(domain.age(), domain.level().getGameTime(), partialTick, 40);
        }
        return handClock(domain, domain.age()).timeline().sample(partialTick);
    }

    private static void updateHandClocks(ClientLevel level) {
        // Sweep closing clocks before ticking, so removed domains or domains from another level
        // stop being sampled.
        CLOSING_CLOCKS.keySet().removeIf(d -> d.isRemoved() || d.level() != level);
        HashSet<Integer> seen = new HashSet<>();
        for (UnlimitedVoidEntity domain : UnlimitedVoidEntity.CLIENT_BY_OWNER.values()) {
            if (!domain.isRemoved() && domain.level() == level) {
                seen.add(domain.getId());
                handClock(domain, domain.age()).timeline().tick(domain.age());
            }
        }
        for (ShrineEntity shrine : ShrineEntity.CLIENT_BY_OWNER.values()) {
            if (!shrine.isRemoved() && shrine.level() == level) {
                seen.add(shrine.getId());
                handClock(shrine, shrine.age()).timeline().tick(shrine.age());
            }
        }
        // Clocks whose entity was not seen this tick are dropped, so an entity that reappears
        // starts a fresh timeline.
        HAND_CLOCKS.keySet().removeIf(id -> !seen.contains(id));
    }

    public static boolean gardenCast(Entity owner) {
        UnlimitedVoidEntity domain = UnlimitedVoidEntity.CLIENT_BY_OWNER.get(owner.getId());
        return domain != null && domain.shadowGarden() && !domain.isRemoved() && domain.level() == owner.level();
    }

    public static boolean soulCast(Entity owner) {
        UnlimitedVoidEntity domain = UnlimitedVoidEntity.CLIENT_BY_OWNER.get(owner.getId());
        return domain != null && domain.selfEmbodiment() && !domain.isRemoved() && domain.level() == owner.level();
    }

    public static boolean shrineCast(Entity owner) {
        UnlimitedVoidEntity town = UnlimitedVoidEntity.CLIENT_BY_OWNER.get(owner.getId());
        if (town != null && town.hometown() && !town.isRemoved() && town.level() == owner.level()) {
            return true;
        }
        ShrineEntity shrine = ShrineEntity.CLIENT_BY_OWNER.get(owner.getId());
        return shrine != null && !shrine.isRemoved() && shrine.level() == owner.level();
    }

    private static int remaining(int ticks) {
        ClientLevel level = Minecraft.getInstance().level;
        return level == null ? 0 : (int) Math.max(0L, ticks - (level.getGameTime() - receivedAt));
    }

    @SubscribeEvent
    public static void tickPre(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // A new LocalPlayer (world join/leave) must not inherit a freeze made on the previous one.
        if (inputOwner != player && savedInput != null) {
            restoreInput();
        }
        if (player != null && movementLocked()) {
            // Swap the real ClientInput for a fresh one that is never fed key state, and zero the velocity.
            if (!(player.input instanceof FrozenInput)) {
                savedInput = player.input;
                inputOwner = player;
                player.input = new FrozenInput();
            }
            // Velocity is zeroed on every locked tick, not only when the input is swapped.
            player.setDeltaMovement(Vec3.ZERO);
        } else {
            restoreInput();
        }
    }

    /** Put back the real ClientInput we swapped out, and clear the saved-owner bookkeeping. */
    private static void restoreInput() {
        // The real input goes back only if the owner still holds the FrozenInput; any other input
        // installed meanwhile is left alone. The bookkeeping is cleared either way.
        if (inputOwner != null && savedInput != null && inputOwner.input instanceof FrozenInput) {
            inputOwner.input = savedInput;
        }
        savedInput = null;
        inputOwner = null;
    }

    /** Marker {@link ClientInput} installed while movement is locked. */
    private static final class FrozenInput extends ClientInput {
    }

    /** Cancel attack/use key presses and their hand swing while movement is locked. */
    @SubscribeEvent
    public static void interaction(InputEvent.InteractionKeyMappingTriggered event) {
        if (movementLocked()) {
            event.setCanceled(true);
            // Also suppress the hand swing that a cancelled press would otherwise still show.
            event.setSwingHand(false);
        }
    }

    /** Advances hand clocks and spawns foot ripples for grounded living entities walking inside open
     *  void or shadow-garden domains. */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused()) return;
        updateHandClocks(mc.level);
        long now = mc.level.getGameTime();
        // Ripples live for 32 ticks of game time.
        RIPPLES.removeIf(r -> now - r.started() > 32L);
        HashSet<Integer> seen = new HashSet<>();
        for (UnlimitedVoidEntity domain : UnlimitedVoidEntity.CLIENT_BY_OWNER.values()) {
            // && binds tighter than ||, so a domain is skipped if it is neither void nor shadow
            // garden, or removed, or in another level, or not fully open.
            if (!domain.voidType() && !domain.shadowGarden() || domain.isRemoved() || domain.level() != mc.level
                    || !domain.fullyOpen()) {
                continue;
            }
            for (Entity entity : mc.level.entitiesForRendering()) {
                if (entity instanceof LivingEntity living
                        && (living.onGround() && domain.contains(entity.position()))) {
                    seen.add(entity.getId());
                    // put returns the previous position; an entity's first tick inside only
                    // records where it stands.
                    Vec3 old = STEPS.put(entity.getId(), entity.position());
                    // At most one ripple every 5 ticks per entity, and only if it moved more than
                    // about 0.03 blocks (squared distance above 0.001) since the last tick.
                    if (old != null && entity.tickCount % 5 == 0 && old.distanceToSqr(entity.position()) > 0.001) {
                        RIPPLES.add(new Ripple(domain.getId(),
                                new Vec3(entity.getX(), domain.getY() + 0.025, entity.getZ()), now));
                        // The list is capped at 48, and the oldest ripple is dropped first because
                        // ripples are appended in order.
                        if (RIPPLES.size() > 48) {
                            RIPPLES.remove(0);
                        }
                    }
                }
            }
        }
        // Entities not standing inside any open domain lose their stored step, so re-entering
        // starts fresh.
        STEPS.keySet().removeIf(id -> !seen.contains(id));
    }

    public static void renderHud(net.minecraft.client.gui.GuiGraphicsExtractor g, net.minecraft.client.DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.gui.hud.isHidden()) return;
        Component text = statusText();
        // Bottom-centered, just above the hotbar (guiHeight-91).
        int color = 0xFFA7CEFF;
        if (text != null) {
            g.text(mc.font, text, (g.guiWidth() - mc.font.width(text)) / 2, g.guiHeight() - 91, color, true);
        }
    }

    public static Component statusText() {
        // While stunned, show that instead of the "casting" line.
        if (stunned()) return Component.translatable("message.valmetra.domain.stunned");
        String prefix;
        // The first matching progression decides the message set; the shrine flag from the status
        // packet sits between the progression checks.
        if (ClientProgression.megumi()) prefix = "message.valmetra.chimera_shadow_garden.";
        else if (ClientProgression.jogo()) prefix = "message.valmetra.iron_mountain.";
        else if (ClientProgression.mahito()) prefix = "message.valmetra.self_embodiment.";
        else if (status.shrine()) prefix = "message.valmetra.shrine.";
        else if (ClientProgression.yuta()) prefix = "message.valmetra.mutual_love.";
        else if (ClientProgression.yuji()) prefix = "message.valmetra.hometown.";
        else prefix = "message.valmetra.domain.";
        if (status.casting()) return Component.translatable(prefix + "casting");
        if (status.active()) return Component.translatable(prefix + "active");
        // null when neither casting nor active, and renderHud then draws nothing.
        return null;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
    }

    /**
     * Restores any frozen input before clearing state, so the player is never left locked after a
     * reset.
     */
    public static void reset() {
        restoreInput();
        status = new DomainStatusPayload(false, false, 0, 0, false, false);
        STEPS.clear();
        RIPPLES.clear();
        HAND_CLOCKS.clear();
        CLOSING_CLOCKS.clear();
        // The client-side domain registry is static; purge it so no stale entry survives into the next world.
        com.valmetra.entity.UnlimitedVoidEntity.CLIENT_BY_OWNER.clear();
    }
}
