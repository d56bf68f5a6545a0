/*
 * Server-side switch for the Six Eyes technique. The on/off flag lives in the SIX_EYES attachment
 * and counts only when the technique has also been learned. Toggling and join, respawn or
 * dimension events broadcast the state along with the perception and appearance syncs, while a new
 * observer receives only the state payload. While active, incoming attack-like damage can be
 * cancelled on a random roll; the player then gets a dodge payload carrying a seed, and particles
 * appear at eye height. cooldown passes the active flag to SixEyesRules.
 */
package com.valmetra.ability;

import com.valmetra.domain.DomainManager;
import com.valmetra.network.SixEyesDodgePayload;
import com.valmetra.network.SixEyesStatePayload;
import com.valmetra.power.ModAttachments;
import com.valmetra.progression.Progression;
import com.valmetra.progression.Technique;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

@EventBusSubscriber(modid = "valmetra")
public final class SixEyes {
    private SixEyes() {
    }

    public static boolean active(@Nullable Player player) {
        // A null player is inactive. A stored true flag is ignored unless the technique has been
        // learned.
        return player != null && Progression.has(player, Technique.SIX_EYES)
                && player.getData(ModAttachments.SIX_EYES);
    }

    public static int cooldown(@Nullable Player player, int base) {
        return SixEyesRules.cooldown(base, active(player));
    }

    public static void sync(ServerPlayer player) {
        // Sends the on/off state to the player and trackers first, then runs the perception and
        // appearance syncs.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new SixEyesStatePayload(player.getUUID(), active(player)));
        SixEyesPerception.sync(player);
        SixEyesAppearance.sync(player);
    }

    /**
     * Returns 1 when the flag was written and 0 when refused. Turning the technique off requires
     * only power, while turning it on also requires the learned technique.
     */
    public static int set(ServerPlayer player, boolean enabled) {
        if (!AbilityManager.hasPower(player)) {
            player.sendSystemMessage(Component.translatable("message.valmetra.six_eyes.no_power"));
            return 0;
        }
        if (enabled && !Progression.require(player, Technique.SIX_EYES)) return 0;
        boolean wasActive = active(player);
        player.setData(ModAttachments.SIX_EYES, enabled);
        sync(player);
        // The sound plays only on an off-to-on transition, not when the flag is set again to the
        // same value.
        if (enabled && !wasActive) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.PLAYERS, 0.5F, 1.5F);
        }
        return 1;
    }

    public static void toggle(ServerPlayer player) {
        // Dead or spectating players are ignored, as is any toggle DomainManager does not allow.
        if (!player.isAlive() || player.isSpectator() || !DomainManager.allowAction(player, false)) return;
        set(player, !active(player));
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        // Sends only the on/off state to the new observer; appearance has its own tracking
        // handler.
        if (event.getEntity() instanceof ServerPlayer observer
                && event.getTarget() instanceof ServerPlayer target) {
            PacketDistributor.sendToPlayer(observer,
                    new SixEyesStatePayload(target.getUUID(), active(target)));
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }

    @SubscribeEvent
    public static void deflect(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !active(player)) return;
        DamageSource source = event.getSource();
        // Invulnerability-bypassing damage, technique piercing damage and fall damage are never
        // deflected.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || TechniqueDamageSources.piercing(source) || source.is(DamageTypeTags.IS_FALL)) return;

        // Only attacks with a source entity, explosions or projectiles can be deflected.
        boolean attackLike = source.getEntity() != null || source.getDirectEntity() != null
                || source.is(DamageTypeTags.IS_EXPLOSION) || source.is(DamageTypeTags.IS_PROJECTILE);
        // The random roll is decided by SixEyesRules.deflect; a failed roll lets the damage
        // through normally.
        if (!attackLike || !SixEyesRules.deflect(player.getRandom().nextFloat())) return;

        // Cancelling the incoming event stops the damage from being applied.
        event.setCanceled(true);
        // The seed is tickCount × 977 XOR entity id × 7919, sent only to the dodging player
        // together with their entity id.
        int seed = player.tickCount * 977 ^ player.getId() * 7919;
        PacketDistributor.sendToPlayer(player, new SixEyesDodgePayload(player.getId(), seed));
        // 12 soul-fire flame particles are spawned at the player's eye height through the server
        // level.
        player.level().sendParticles(ParticleTypes.SOUL_FIRE_FLAME, player.getX(), player.getEyeY(),
                player.getZ(), 12, 0.25, 0.15, 0.25, 0.015);
    }
}
