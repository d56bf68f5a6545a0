/*
 * Runs one channelled blood beam per player on the server. start checks eligibility, cooldown and
 * energy, spawns a BloodBeamEntity, records it in ACTIVE and halves the player's speed. stop,
 * clear and removed drop that mapping, write a cooldown deadline into a player attachment and lift
 * the slow. Death, logout and dimension change end the player's beam, and server shutdown closes
 * every beam still recorded.
 */
package com.valmetra.ability;

import com.valmetra.ValmeTra;
import com.valmetra.domain.DomainManager;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.entity.BloodBeamEntity;
import com.valmetra.entity.ModEntities;
import com.valmetra.power.ModAttachments;
import com.valmetra.progression.Progression;
import com.valmetra.progression.Technique;
import com.valmetra.sound.ModSounds;
import com.valmetra.yuta.YutaCopy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/** Server-side channelled blood beam. */
@EventBusSubscriber(modid = "valmetra")
public final class BloodBeam {
    public static final float DAMAGE = 3.888f;
    /** Cursed energy drained per tick; Choso drains 0.35. */
    public static final float ENERGY_PER_TICK = 0.25f;

    public static float energyPerTick(ServerPlayer player) {
        return AbilityManager.isChoso(player) ? 0.35F : ENERGY_PER_TICK;
    }
    public static final double RANGE = 20.7, RADIUS = 0.5;
    public static final int COMPRESS_TICKS = 20, MAX_CHANNEL_TICKS = 20 * 7;
    /**
     * COOLDOWN_TICKS of 132 is 6.6 seconds at 20 ticks per second, the same conversion the
     * cooldown message uses.
     */
    public static final int FADE_TICKS = 8, COOLDOWN_TICKS = 132, HIT_INTERVAL = 2;

    /** Ticks needed to break a block of the given hardness, between 4 and 16. */
    public static int blockBreakTicks(float hardness) {
        // Negative hardness counts as zero. For example, hardness 1.5 gives ceil(4 + 3) = 7 ticks,
        // and hardness 8 gives 20, which is clamped to 16.
        return Math.clamp((int) Math.ceil(4f + Math.max(0f, hardness) * 2f), 4, 16);
    }

    private static final Map<UUID, BloodBeamEntity> ACTIVE = new HashMap<>();
    private static final Identifier SLOW = ValmeTra.id("blood_beam_slow");

    public static boolean active(ServerPlayer p) {
        BloodBeamEntity b = ACTIVE.get(p.getUUID());
        // A beam that is removed or closing counts as inactive even while it is still mapped, so
        // start may replace it.
        return b != null && !b.isRemoved() && !b.closing();
    }
    public static BloodBeamEntity current(ServerPlayer p) { return active(p) ? ACTIVE.get(p.getUUID()) : null; }
    /**
     * Every player is measured against the overworld's game time, whatever dimension they are in,
     * so a deadline written in one dimension is read against the same clock in another.
     */
    private static long clock(ServerPlayer p) { return p.level().getServer().overworld().getGameTime(); }
    public static int cooldown(ServerPlayer p) {
        // The attachment holds an absolute deadline, not a countdown. A deadline of 1000 at time
        // 900 gives 100 ticks, shown as "5.0" seconds. A past deadline clamps to 0, and the cap
        // keeps the int cast from overflowing.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, p.getData(ModAttachments.BLOOD_BEAM_READY_AT) - clock(p)));
    }

    public static boolean start(ServerPlayer p) {
        if (active(p) || !(AbilityManager.isYuji(p) || AbilityManager.isChoso(p)
                || YutaCopy.has(p, Technique.BLOOD_BEAM))
                || !p.isAlive() || p.isSpectator()
                || !Progression.require(p, Technique.BLOOD_BEAM)
                || !DomainManager.allowAction(p, true, Technique.BLOOD_BEAM)) return false;
        if (cooldown(p) > 0) {
            p.sendOverlayMessage(Component.translatable("message.valmetra.blood_beam.cooldown",
                    String.format(Locale.ROOT, "%.1f", cooldown(p) / 20D)));
            return false;
        }
        // Only one tick's drain must be affordable to start.
        if (!CursedEnergy.hasEnough(p, energyPerTick(p), Technique.BLOOD_BEAM)) return false;
        BloodBeamEntity beam = new BloodBeamEntity(ModEntities.BLOOD_BEAM.get(), p.level());
        beam.setup(p);
        // If the level refuses the entity, nothing is recorded and no slow is applied.
        if (!p.level().addFreshEntity(beam)) return false;
        ACTIVE.put(p.getUUID(), beam);
        AttributeInstance speed = p.getAttribute(Attributes.MOVEMENT_SPEED);
        // ADD_MULTIPLIED_TOTAL with -0.5 halves the final movement speed. The fixed SLOW id makes
        // a repeat replace the modifier rather than stack, and removeSlow removes it by the same
        // id.
        if (speed != null) speed.addOrUpdateTransientModifier(new AttributeModifier(SLOW, -0.5,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        p.level().playSound(null, p.blockPosition(), ModSounds.BLOOD_COMPRESS.get(),
                SoundSource.PLAYERS, 0.65F, 1.0F);
        return true;
    }

    public static boolean valid(ServerPlayer p, BloodBeamEntity beam) {
        // The identity check fails for any beam whose mapping was replaced or removed, so a stale
        // beam is no longer valid even if its owner still qualifies.
        return ACTIVE.get(p.getUUID()) == beam && p.level() == beam.level() && p.isAlive()
                && !p.isSpectator()
                && (AbilityManager.isYuji(p) || AbilityManager.isChoso(p)
                || YutaCopy.has(p, Technique.BLOOD_BEAM))
                && Progression.has(p, Technique.BLOOD_BEAM) && !DomainManager.stunned(p)
                && !DomainManager.casting(p) && !Knockout.active(p) && !WorldSlash.bisected(p);
    }

    private static void finish(ServerPlayer p, BloodBeamEntity beam) {
        beam.close();
        p.setData(ModAttachments.BLOOD_BEAM_READY_AT, clock(p) + COOLDOWN_TICKS);
        removeSlow(p);
    }

    public static void stop(ServerPlayer p) {
        BloodBeamEntity beam = ACTIVE.remove(p.getUUID());
        // Without a recorded beam the slow is still removed, so a leftover modifier cannot linger.
        if (beam != null) finish(p, beam);
        else removeSlow(p);
    }

    public static void clear(UUID id) {
        BloodBeamEntity beam = ACTIVE.remove(id);
        if (beam == null) return;
        ServerPlayer p = beam.owner();
        // If the owner cannot be resolved, the beam is closed without setting a cooldown or
        // removing the slow.
        if (p != null) finish(p, beam); else beam.close();
    }
    /**
     * The keys are copied first because clear removes entries from ACTIVE while looping.
     */
    public static void clearAll() { for (UUID id : new ArrayList<>(ACTIVE.keySet())) clear(id); }
    private static void removeSlow(ServerPlayer p) {
        AttributeInstance speed = p.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) speed.removeModifier(SLOW);
    }

    /** Only the live mapping for this exact beam starts the cooldown. */
    public static void removed(BloodBeamEntity beam) {
        // The two-argument remove only succeeds while the mapping still points at this exact beam.
        // A beam already taken out by stop or clear therefore does not set the cooldown a second
        // time.
        if (beam.ownerUuid() == null || !ACTIVE.remove(beam.ownerUuid(), beam)) return;
        ServerPlayer p = beam.owner();
        if (p != null) {
            p.setData(ModAttachments.BLOOD_BEAM_READY_AT, clock(p) + COOLDOWN_TICKS);
            removeSlow(p);
        }
    }

    @SubscribeEvent public static void death(LivingDeathEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) stop(p);
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) stop(p);
    }
    @SubscribeEvent public static void changed(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) stop(p);
    }
    /**
     * Stopping closes the beams through clearAll, and stopped then empties anything left in the
     * map.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent e) { ACTIVE.clear(); }
    @SubscribeEvent public static void stopping(ServerStoppingEvent e) { clearAll(); }

    private BloodBeam() { }
}
