/*
 * Slows enemies that a shadow rabbit touches, for a short time after each contact. The touch
 * method applies or refreshes a movement-speed modifier and records an expiry in a weak map. A
 * per-entity tick handler removes the modifier once that expiry passes, the target dies or the
 * target changes level. Server shutdown empties the map.
 */
package com.valmetra.megumi;

import com.valmetra.ValmeTra;
import com.valmetra.ability.MahoragaAdaptation;
import com.valmetra.entity.ShadowRabbitEntity;
import com.valmetra.yuta.YutaCopy;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "valmetra")
public final class RabbitSwarm {
    /**
     * This record holds the level the slow was applied in, the game time it expires and the slow
     * fraction currently applied.
     */
    private record Contact(Level level, long until, double amount) {}
    public static final double SLOW = 0.20;
    public static final int LINGER = 12;
    public static final Identifier ID = ValmeTra.id("rabbit_swarm");
    /**
     * Weak keys let entities that are no longer referenced drop out of the map even if tick never
     * cleans them up.
     */
    private static final Map<LivingEntity, Contact> CONTACTS = new WeakHashMap<>();

    public static void touch(ShadowRabbitEntity rabbit, LivingEntity target) {
        // 2.6 is a squared distance, so the reach is about 1.61 blocks.
        if (rabbit.level().isClientSide() || rabbit.arriving() || rabbit.recallTicks() > 0 || !rabbit.isAlive()
                || !TenShadows.enemy(rabbit, target) || rabbit.distanceToSqr(target) > 2.6) return;
        AttributeInstance speed = target.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        // The amount is scaled by the Mahoraga adaptation multiplier. If the result is about zero,
        // the slow is lifted entirely instead of being applied.
        double amount = SLOW * MahoragaAdaptation.rabbitMultiplier(target);
        long now = target.level().getGameTime();
        Contact old = CONTACTS.get(target);
        if (amount < 0.0001) {
            speed.removeModifier(ID);
            CONTACTS.remove(target);
            return;
        }
        // The modifier is rebuilt only when the amount changes or something else has removed it;
        // otherwise only the expiry moves. At multiplier 1, the modifier is -0.2 with
        // ADD_MULTIPLIED_TOTAL, so speed becomes 0.8 of its total.
        if (old == null || Math.abs(old.amount() - amount) > 0.0001 || !speed.hasModifier(ID)) {
            speed.removeModifier(ID);
            speed.addTransientModifier(new AttributeModifier(ID, -amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        // Each touch pushes the expiry to 12 ticks after now, so the slow lasts as long as contact
        // keeps recurring.
        CONTACTS.put(target, new Contact(target.level(), now + LINGER, amount));
        // Only the first contact of a streak reports the technique to YutaCopy.
        if (old == null && target instanceof ServerPlayer player) YutaCopy.observe(player, Shikigami.RABBIT_ESCAPE.technique);
    }

    @SubscribeEvent public static void tick(EntityTickEvent.Pre e) {
        if (!(e.getEntity() instanceof LivingEntity target) || target.level().isClientSide()) return;
        Contact c = CONTACTS.get(target);
        if (c != null && (c.level() != target.level() || !target.isAlive() || target.level().getGameTime() >= c.until())) {
            AttributeInstance speed = target.getAttribute(Attributes.MOVEMENT_SPEED);
            if (speed != null) speed.removeModifier(ID);
            CONTACTS.remove(target);
        }
    }

    @SubscribeEvent public static void stop(ServerStoppedEvent e) { CONTACTS.clear(); }
    private RabbitSwarm() {}
}
