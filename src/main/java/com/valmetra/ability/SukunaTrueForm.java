/*
 * Runs a timed true form for Sukuna characters using two game-time stamps kept in player
 * attachments: when the form ends and when it may be entered again. action takes client requests,
 * where 1 and 2 show or hide the markings and 0 tries to enter the form; entering heals the
 * player, adds cursed energy and sets both stamps. update adds or removes transient speed and
 * unarmed-damage modifiers to match the form's state. The tick handler clears an expired or
 * invalid end stamp and then calls update, and death ends the form and restarts the cooldown.
 */
package com.valmetra.ability;

import com.valmetra.ValmeTra;
import com.valmetra.domain.DomainManager;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.power.ModAttachments;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Sukuna's temporary true form: faster movement and stronger bare fists, entered at low health. */
@EventBusSubscriber(modid="valmetra")
public final class SukunaTrueForm {
    /**
     * Both values are in ticks, so each is two minutes at 20 ticks per second.
     */
    public static final int DURATION = 2_400, COOLDOWN = 2_400;
    /**
     * Fraction of max health the player must be below to enter; at 20 max health that means under
     * 5.
     */
    private static final float HEALTH_THRESHOLD = .25f;
    /**
     * ADD_MULTIPLIED_TOTAL scales the final value by 1 + amount, so speed rises 10% and damage
     * 20%; the fixed ids let apply find and replace them.
     */
    private static final AttributeModifier SPEED = new AttributeModifier(ValmeTra.id("sukuna_true_speed"), .1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL),
            FISTS = new AttributeModifier(ValmeTra.id("sukuna_true_fists"), .2, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

    /**
     * Server players read overworld game time, so stamps compare against one clock in any
     * dimension; client players use their own level's time.
     */
    private static long clock(Player p) { return p instanceof ServerPlayer s ? s.level().getServer().overworld().getGameTime() : p.level().getGameTime(); }
    /**
     * On the server AbilityManager decides; on the client the synced CHARACTER string is compared.
     */
    public static boolean sukuna(Player p) { return p != null && (p instanceof ServerPlayer ? AbilityManager.isSukuna(p) : p.getData(ModAttachments.CHARACTER).equals("sukuna")); }
    public static boolean active(Player p) { return sukuna(p) && p.isAlive() && p.getData(ModAttachments.SUKUNA_TRUE_UNTIL) > clock(p); }
    /**
     * Capped at DURATION, so a stamp more than one duration ahead still reports at most 2400.
     */
    public static int remaining(Player p) { return active(p) ? (int)Math.min(DURATION, p.getData(ModAttachments.SUKUNA_TRUE_UNTIL)-clock(p)) : 0; }
    /**
     * The ready stamp minus now, clamped to 0..COOLDOWN; a zero or past stamp gives 0.
     */
    public static int cooldown(Player p) { return Math.clamp(p.getData(ModAttachments.SUKUNA_TRUE_READY)-clock(p), 0, COOLDOWN); }
    public static double range(Player p) { return active(p) ? 1.1 : 1.0; }
    public static boolean markings(Player p) { return sukuna(p) && p.getData(ModAttachments.SUKUNA_MARKINGS_VISIBLE); }

    public static void action(ServerPlayer p, int action) {
        if (!sukuna(p)) return;
        if (action == 1 || action == 2) { p.setData(ModAttachments.SUKUNA_MARKINGS_VISIBLE, action == 1); return; }
        if (action != 0 || !p.isAlive() || p.isSpectator() || active(p) || !DomainManager.allowModeToggle(p)) return;
        // (ticks+19)/20 rounds up to whole seconds, e.g. 21 ticks shows 2.
        if (cooldown(p) > 0) { p.sendOverlayMessage(Component.translatable("message.valmetra.true_form.cooldown", (cooldown(p)+19)/20)); return; }
        // Health must be strictly below the threshold, so exactly 25% is refused.
        if (p.getHealth() >= p.getMaxHealth()*HEALTH_THRESHOLD) { p.sendOverlayMessage(Component.translatable("message.valmetra.true_form.health")); return; }
        long until = clock(p)+DURATION;
        // Readiness is the end stamp plus COOLDOWN, so the next entry is possible 4800 ticks after
        // this one.
        p.setData(ModAttachments.SUKUNA_TRUE_UNTIL, until); p.setData(ModAttachments.SUKUNA_TRUE_READY, until+COOLDOWN);
        // Heals 30% of max health, capped at max.
        p.setHealth(Math.min(p.getMaxHealth(), p.getHealth()+p.getMaxHealth()*.3f));
        // Calling update here applies the modifiers at once instead of waiting for the next tick.
        CursedEnergy.set(p, CursedEnergy.get(p)+CursedEnergy.max(p)*.2f); CursedEnergy.sync(p); update(p);
        p.level().playSound(null,p.getX(),p.getY(),p.getZ(),SoundEvents.WARDEN_HEARTBEAT,SoundSource.PLAYERS,1.1f,.65f);
        p.sendOverlayMessage(Component.translatable("message.valmetra.true_form.on"));
    }

    public static void update(ServerPlayer p) {
        apply(p, Attributes.MOVEMENT_SPEED, SPEED, active(p));
        // The fist bonus needs an empty main hand, so picking up an item removes it on the next
        // update.
        apply(p, Attributes.ATTACK_DAMAGE, FISTS, active(p) && p.getMainHandItem().isEmpty());
        BodyReinforcement.updateDamage(p);
    }

    private static void apply(ServerPlayer p, Holder<Attribute> type, AttributeModifier modifier, boolean on) {
        AttributeInstance a = p.getAttribute(type);
        if (on) {
            AttributeModifier old = a.getModifier(modifier.id());
            // Re-adding only when the modifier is missing or its amount differs avoids rewriting
            // the attribute every tick.
            if (old == null || old.amount() != modifier.amount()) a.addOrUpdateTransientModifier(modifier);
        } else if (a.hasModifier(modifier.id()))
            a.removeModifier(modifier.id());
    }

    @SubscribeEvent public static void tick(PlayerTickEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        long until = p.getData(ModAttachments.SUKUNA_TRUE_UNTIL);
        // Resetting to 0 lets the death handler's > 0 check see only a form that is still live.
        if (until > 0 && (until <= clock(p) || !sukuna(p) || !p.isAlive()))
            p.setData(ModAttachments.SUKUNA_TRUE_UNTIL, 0L);
        update(p);
    }

    @SubscribeEvent public static void death(LivingDeathEvent e) {
        if (e.getEntity() instanceof ServerPlayer p && p.getData(ModAttachments.SUKUNA_TRUE_UNTIL) > 0) {
            p.setData(ModAttachments.SUKUNA_TRUE_UNTIL, 0L);
            // Death starts a full cooldown from now, replacing the ready stamp set on entry.
            p.setData(ModAttachments.SUKUNA_TRUE_READY, clock(p)+COOLDOWN);
            update(p);
        }
    }

    private SukunaTrueForm() {}
}
