/*
 * Central router from game events to the ability classes. Player ticks fan out on the server to a
 * fixed chain of per-player updates. Incoming damage passes through two handlers: the
 * highest-priority one scales by technique, lets Simple Domain soak sure-hit damage and cancels
 * hits that Infinity blocks. The normal-priority one then adjusts Black Flash damage and strips
 * every reduction for piercing hits, and shield blocks are undone for the same hits. Infinity also
 * cancels fall damage, knockback and explosion push, while attacks are gated by casting state.
 * Logout and server stop clear per-player state held by AbilityManager.
 */
package com.valmetra.ability;

import com.valmetra.ValmeTra;
import com.valmetra.domain.DomainManager;
import com.valmetra.domain.SimpleDomain;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.mahito.IdleTransfiguration;
import com.valmetra.power.PowerCommand;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ExplosionKnockbackEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = ValmeTra.MODID)
public final class AbilityEvents {
    private AbilityEvents() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        PowerCommand.register(event.getDispatcher());
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        // Fires for every entity, not only players, so applyInfinity must handle any entity type.
        AbilityManager.applyInfinity(event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Client-side player ticks are ignored, so everything below is server-only.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // These run in this fixed order every tick; a later call sees state an earlier one changed
        // in the same tick, so reordering can change results.
        AbilityManager.tickBurnout(player);
        GojoPassives.update(player);
        SukunaTrueForm.update(player);
        QuickDomainBoost.update(player);
        SpatialMovement.tick(player);
        CursedEnergy.tick(player);
        SlashStorm.tick(player);
        DomainAmplification.tick(player);
        AbilityManager.tickRct(player);
        AutoRct.tick(player);
        BrainOverload.tick(player);
        CombatBlock.tick(player);
        AbilityManager.tickSlow(player);
        BlueFists.tick(player);
        CombatMode.tick(player);
        BlackFlash.tick(player);
        SimpleDomain.tick(player);
        InfinityWaterWalking.tick(player);
    }

    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Applied to any living entity before the player check, and skipped when exactly 1.
        // Example: 10 damage with a multiplier of 1.5 becomes 15 before the sure-hit absorption
        // below sees it.
        float technique = BlackFlash.techniqueMultiplier(event.getSource());
        if (technique != 1F) event.setAmount(event.getAmount() * technique);
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Only shrine and Yuta sure-hit sources go through Simple Domain. If absorption leaves
        // nothing the whole hit is cancelled; otherwise the reduced amount continues, e.g. 8
        // damage with 5 absorbed leaves 3 for the Infinity check.
        if (event.getSource().is(TechniqueDamageSources.SHRINE)
                || event.getSource().is(TechniqueDamageSources.YUTA_SURE_HIT)) {
            float remaining = SimpleDomain.absorbSureHit(player, event.getAmount());
            if (remaining <= 0F) {
                event.setCanceled(true);
                return;
            }
            event.setAmount(remaining);
        }
        // Checked after absorption, and onDamageBlocked runs only when the hit is actually
        // cancelled.
        if (AbilityManager.blocksDamage(player, event.getSource())) {
            event.setCanceled(true);
            AbilityManager.onDamageBlocked(player, event.getSource());
        }
    }

    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGHEST)
    public static void onFall(LivingFallEvent event) {
        // Players without Infinity and non-players take normal fall damage.
        if (!(event.getEntity() instanceof ServerPlayer player) || !AbilityManager.hasInfinity(player)) return;
        // Receives the real distance before it is zeroed below, so this call must stay first.
        AbilityManager.onFallBlocked(player, event.getDistance());
        event.setDistance(0);
        event.setDamageMultiplier(0F);
        event.setCanceled(true);
        // Clears the stored fall distance too, so it does not carry into a later landing.
        player.resetFallDistance();
    }

    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGHEST)
    public static void onKnockBack(LivingKnockBackEvent event) {
        // && binds tighter than ||, so BlueFists.cancelsKnockback cancels knockback for any entity
        // on its own. The Infinity branch cancels only when none of the three allowsKnockback
        // checks passes.
        if (event.getEntity() instanceof ServerPlayer player
                && AbilityManager.hasInfinity(player)
                && !MahoragaAdaptation.allowsKnockback(player)
                && !DomainAmplification.allowsKnockback(player)
                && !InvertedSpearCombat.allowsKnockback(player)
                || BlueFists.cancelsKnockback(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // While a domain is being cast, the player is stunned, a technique is busy or the player
        // is blocking, the swing is cancelled before any damage update runs.
        if (DomainManager.casting(player) || DomainManager.stunned(player)
            || TechniqueCasting.busy(player) || CombatBlock.active(player)) {
            event.setCanceled(true);
            return;
        }
        // Re-runs damage-affecting updates right before the hit, so the attack uses values for
        // this moment rather than those left from the last tick.
        SukunaTrueForm.update(player);
        QuickDomainBoost.update(player);
        BodyReinforcement.updateDamage(player);
        CombatMode.updateDamage(player);
        // When transfiguration consumes the attack, the vanilla hit is cancelled and BlueFists and
        // BlackFlash do not run.
        if (IdleTransfiguration.attack(player, event.getTarget())) {
            event.setCanceled(true);
            return;
        }
        BlueFists.onAttack(player, event.getTarget());
        BlackFlash.onAttack(player, event.getTarget());
    }

    @SubscribeEvent
    public static void onBlackFlashIncoming(LivingIncomingDamageEvent event) {
        float adjusted = BlackFlash.adjustDamage(event.getEntity(), event.getSource(), event.getAmount());
        if (adjusted != event.getAmount()) event.setAmount(adjusted);
        if (BlackFlash.pending(event.getEntity(), event.getSource())
                || TechniqueDamageSources.piercing(event.getSource())) {
            // Every reduction type is replaced with a function returning zero, so armor,
            // enchantments and similar reductions remove nothing and the full amount lands.
            for (DamageContainer.Reduction reduction : DamageContainer.Reduction.values())
                event.addReductionModifier(reduction, (modifierContainer, value) -> 0F);
        }
    }

    @SubscribeEvent
    public static void onPiercingShieldBlock(LivingShieldBlockEvent event) {
        // Same condition as above; a shield does not stop these hits and reports no blocked
        // damage.
        if (BlackFlash.pending(event.getEntity(), event.getDamageSource())
                || TechniqueDamageSources.piercing(event.getDamageSource())) {
            event.setBlocked(false);
            event.setBlockedDamage(0F);
        }
    }

    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        // Post handlers receive the amount actually inflicted after all reductions.
        DivergentFist.damaged(event);
        CombatImpact.onDamaged(event.getEntity(), event.getSource(), event.getInflictedDamage());
        BlueFists.onDamaged(event.getEntity(), event.getSource(), event.getInflictedDamage());
        BlackFlash.onDamaged(event.getEntity(), event.getSource(), event.getInflictedDamage());
    }

    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGHEST)
    public static void onExplosionKnockback(ExplosionKnockbackEvent event) {
        if (event.getAffectedEntity() instanceof ServerPlayer player && AbilityManager.hasInfinity(player)) {
            // Only the knockback velocity is zeroed; the explosion's damage is still handled by
            // the damage handlers.
            event.setKnockbackVelocity(Vec3.ZERO);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // BodyReinforcement is turned off only for server players, while AbilityManager state is
        // cleared by UUID for any player.
        if (event.getEntity() instanceof ServerPlayer p) BodyReinforcement.disable(p);
        AbilityManager.clear(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Drops all per-player state, so a later server started in the same process begins empty.
        AbilityManager.clearAll();
    }
}
