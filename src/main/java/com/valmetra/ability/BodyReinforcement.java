package com.valmetra.ability;

import com.valmetra.ValmeTra;
import com.valmetra.domain.DomainManager;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.network.BodyReinforcementStatePayload;
import com.valmetra.power.ModAttachments;
import com.valmetra.progression.Progression;
import com.valmetra.progression.Technique;
import com.valmetra.yuta.YutaCopy;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Toggled Body Reinforcement. While on it reduces incoming damage, paying cursed energy for
 * each reduced hit, and boosts unarmed attack damage.
 */
@EventBusSubscriber(modid = "valmetra")
public final class BodyReinforcement {

    /**
     * Hits are the only limit while reinforced: turning it on or off never starts a wait.
     */
    public static final int COOLDOWN = 0;
    public static final float COST = 10.0f;
    public static final float GOJO_COST = 8.0f;
    public static final float SUKUNA_DAMAGE_MULTIPLIER = 0.5f;
    public static final float GOJO_DAMAGE_MULTIPLIER = 0.69f;
    public static final double FIST_BONUS = 1.5;

    /** Attack-damage modifier carrying the fist bonus, present while the boost applies. */
    public static final Identifier DAMAGE_ID = ValmeTra.id("reinforced_fist_damage");

    /** Players currently reinforcing. */
    private static final Set<UUID> ACTIVE = new HashSet<>();

    private BodyReinforcement() {}

    /** True when the player is reinforcing and still has the power and the technique. */
    public static boolean active(ServerPlayer p) {
        // Needs all four: the power (own slashes or a Yuta copy), alive and not spectating, the
        // technique unlocked, and the toggle on. Dropping any of these makes it read as off at
        // once, even if the toggle is still set.
        return (AbilityManager.hasSlashes(p) || YutaCopy.has(p, Technique.BODY_REINFORCEMENT))
                && p.isAlive() && !p.isSpectator()
                && Progression.has(p, Technique.BODY_REINFORCEMENT)
                && ACTIVE.contains(p.getUUID());
    }

    private static long clock(ServerPlayer p) {
        return p.level().getServer().overworld().getGameTime();
    }

    public static int cooldown(ServerPlayer p) {
        return 0;
    }

    /** Toggle the state; turning it on needs enough cursed energy for one hit. */
    public static void toggle(ServerPlayer p) {
        if ((!AbilityManager.hasSlashes(p) && !YutaCopy.has(p, Technique.BODY_REINFORCEMENT))
                || !p.isAlive() || p.isSpectator()) return;
        // Read once, before the gates: the progression, domain and energy checks below only block
        // turning it on, so turning it off always goes through.
        boolean on = active(p);
        if (!on && (!Progression.require(p, Technique.BODY_REINFORCEMENT)
                || !DomainManager.allowModeToggle(p))) return;
        // Turning on needs the same amount as one reduced hit, so it can never switch on unable to
        // pay for its first hit.
        if (!on && CursedEnergy.get(p) < YutaCopy.applicationCost(p, Technique.BODY_REINFORCEMENT, COST)) {
            p.sendOverlayMessage(Component.translatable("message.valmetra.energy.not_enough",
                    String.valueOf((int) YutaCopy.applicationCost(p, Technique.BODY_REINFORCEMENT, COST)),
                    String.valueOf((int) CursedEnergy.get(p))));
            return;
        }
        set(p, !on);
        p.setData(ModAttachments.BODY_READY_AT, 0L);
        // Shows the reduction and bonus as percentages: a 0.55 multiplier reads as 45%, a 1.5 fist
        // bonus as 150%.
        p.sendOverlayMessage(Component.translatable(
                on ? "message.valmetra.body_reinforcement.off"
                   : AbilityManager.isYuji(p) ? "message.valmetra.yuji.reinforcement.on"
                   : "message.valmetra.body_reinforcement.on",
                Math.round((1.0f - damageMultiplier(p)) * 100.0f),
                Math.round(fistBonus(p) * 100.0)));
        // on holds the previous state here, so the lower pitch plays when switching off.
        p.level().playSound(null, p.getX(), p.getEyeY(), p.getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 0.04f, on ? 0.85f : 1.10f);
    }

    /** Force the state and notify the player and everyone tracking them. */
    private static void set(ServerPlayer p, boolean on) {
        // The modifier is refreshed after the set changes, so it never lags the state. Clients are
        // told even when nothing changed.
        if (on) ACTIVE.add(p.getUUID());
        else ACTIVE.remove(p.getUUID());
        updateDamage(p);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,
                new com.valmetra.network.BodyReinforcementStatePayload(p.getUUID(), on,
                        AbilityManager.isYuji(p),
                        // Yuta's fists take his blue-fist energy tint; the others use fixed tones.
                        AbilityManager.isYuta(p) ? BlueFists.energyTint(p)
                                : AbilityManager.isMahito(p) ? 0xB561F0
                                : AbilityManager.isYuji(p) ? 0x46B9FF
                                : 0xFF385C));
    }

    /** Drop the state if it is on, otherwise just refresh the damage modifier. */
    public static void disable(ServerPlayer p) {
        if (ACTIVE.contains(p.getUUID())) set(p, false);
        else updateDamage(p);
    }

    /** Fist-damage bonus for {@code p}: Yuji's scales with his fingers; Sukuna's true form is stronger. */
    public static double fistBonus(ServerPlayer p) {
        // The fist multiplier is 1 plus this, so 1.5 means 2.5 times unarmed damage.
        return AbilityManager.isYuji(p) ? YujiRules.fistBonus(YujiVessel.fingers(p))
                : SukunaTrueForm.active(p) ? 1.75 : FIST_BONUS;
    }

    /** Incoming-damage multiplier while reinforced. */
    public static float damageMultiplier(ServerPlayer p) {
        // Sukuna's true form multiplies 0.5 by 0.9, for 0.45 of incoming damage.
        return AbilityManager.isYuji(p) ? YujiRules.damageMultiplier(YujiVessel.fingers(p))
                : AbilityManager.isSukuna(p) ? SUKUNA_DAMAGE_MULTIPLIER * (SukunaTrueForm.active(p) ? 0.90f : 1.0f)
                : 0.55f;
    }

    /**
     * Used only when blue fists reinforce and Body Reinforcement is off.
     */
    public static float blueDamageMultiplier(ServerPlayer p) {
        return AbilityManager.hasGojoPower(p) ? GOJO_DAMAGE_MULTIPLIER
                : AbilityManager.isDabura(p) ? 0.74f : 0.80f;
    }

    /** Attack multiplier for empty-handed (or inverted-spear tool) strikes while reinforced and affordable. */
    public static double fistMultiplier(ServerPlayer p) {
        // Falls back to 1.0 as soon as energy can't cover one hit, or the main hand holds anything
        // other than an inverted-spear tool.
        return active(p) && CursedEnergy.get(p) >= YutaCopy.applicationCost(p, Technique.BODY_REINFORCEMENT, COST)
                && (p.getMainHandItem().isEmpty()
                    || InvertedSpearCombat.tool(p.getMainHandItem()))
                        ? 1.0 + fistBonus(p) : 1.0;
    }

    /** Add/remove the fist-damage modifier to match the current state (idempotent). */
    public static void updateDamage(ServerPlayer p) {
        AttributeInstance a = p.getAttribute(Attributes.ATTACK_DAMAGE);
        if (a == null) return;
        if (fistMultiplier(p) > 1.0) {
            double bonus = fistBonus(p);
            AttributeModifier cur = a.getModifier(DAMAGE_ID);
            // Rewrites only when missing or the bonus changed, such as Yuji's finger count or
            // Sukuna's true form.
            if (cur == null || cur.amount() != bonus) {
                // ADD_MULTIPLIED_TOTAL scales the final attack damage by (1 + bonus).
                a.addOrUpdateTransientModifier(new AttributeModifier(DAMAGE_ID, bonus,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        } else {
            a.removeModifier(DAMAGE_ID);
        }
    }

    /** Reduces incoming damage while reinforced (or with blue fists), paying cursed energy per hit. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent.Pre e) {
        // LOWEST priority, so the reduction applies to damage already adjusted by other listeners.
        if (!(e.getEntity() instanceof ServerPlayer p) || e.getNewDamage() <= 0) return;
        // When both are on, Body Reinforcement's cost and multiplier are used.
        boolean red = active(p);
        boolean blue = BlueFists.reinforces(p);
        if (!red && !blue) return;
        // Piercing techniques, pending Black Flash hits and invulnerability-bypassing damage
        // are not reduced and cost nothing.
        if (TechniqueDamageSources.piercing(e.getSource()) || BlackFlash.pending(p, e.getSource())
                || e.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        float energy = CursedEnergy.get(p);
        float cost = red ? YutaCopy.applicationCost(p, Technique.BODY_REINFORCEMENT, COST)
                : CursedEnergy.cost(
                        p, GOJO_COST, BlueFists.energyTechnique(p));
        // A hit that can't be paid for is taken in full and costs nothing.
        if (energy < cost) {
            // Out of energy: Body Reinforcement switches off; blue fists just don't reduce.
            if (red) {
                set(p, false);
                p.sendOverlayMessage(
                        Component.translatable("message.valmetra.body_reinforcement.empty"));
            }
            return;
        }
        // Paid before the reduction, once per reduced hit.
        CursedEnergy.set(p, energy - cost);
        CursedEnergy.sync(p);
        e.setNewDamage(e.getNewDamage()
                * (red ? damageMultiplier(p) : blueDamageMultiplier(p)));
        // Switches off as soon as the rest can't pay for another hit: 15 energy at cost 10 leaves
        // 5, so it turns off now, not on the next hit.
        if (red && energy - cost < cost) set(p, false);
    }

    /** Drop the state when it lapses or can't be afforded; resync clients every 40 ticks. */
    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // Drops a toggle left on after the power or technique is lost, or when energy falls below
        // one hit's cost.
        if (ACTIVE.contains(p.getUUID()) && (!active(p) || CursedEnergy.get(p)
                < YutaCopy.applicationCost(p, Technique.BODY_REINFORCEMENT, COST))) {
            set(p, false);
        } else if (p.tickCount % 40 == 0) {
            set(p, active(p)); // re-sync clients
        }
        // Runs every tick so the fist modifier follows hand items and energy changes.
        updateDamage(p);
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) disable(p);
    }

    /** Forget one player's state. */
    public static void clear(UUID id) { ACTIVE.remove(id); }

    /** Forget every player's state. */
    public static void clearAll() { ACTIVE.clear(); }
}
