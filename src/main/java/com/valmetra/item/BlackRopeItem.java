/*
 * Marks each entity hit with this item as disrupted for a fixed window, and if the target is a
 * server player with powers, it also shuts down that player's active techniques. hurtEnemy stores
 * an end game time for each entity in a weak map, and disrupted compares the current game time
 * against it, so other code can ask whether a target is still inside the window. Client-side hits
 * and prison realm entities are ignored.
 */
package com.valmetra.item;

import com.valmetra.ability.AbilityManager;
import com.valmetra.ability.SukunaAbilities;
import com.valmetra.domain.DomainManager;
import com.valmetra.entity.PrisonRealmEntity;
import com.valmetra.entity.RikaLoveBeamEntity;
import com.valmetra.jogo.JogoAbilities;
import com.valmetra.mahito.IdleTransfiguration;
import com.valmetra.todo.BoogieWoogie;
import com.valmetra.yuta.PureLove;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class BlackRopeItem extends Item {
    private static final int DISRUPT_TICKS = 60;
    /**
     * Weak keys let an entry disappear once its entity is no longer referenced; the value is the
     * game time at which disruption ends.
     */
    private static final Map<LivingEntity, Long> DISRUPTED = new WeakHashMap<>();

    public BlackRopeItem(Properties properties) {
        super(properties);
    }

    /**
     * A missing entry defaults to 0, so an entity that was never hit reads as not disrupted; the
     * client side always reads false.
     */
    public static boolean disrupted(LivingEntity entity) {
        return !entity.level().isClientSide()
                && entity.level().getGameTime() < DISRUPTED.getOrDefault(entity, 0L);
    }

    @Override
    public void hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        if (!target.level().isClientSide() && !(target instanceof PrisonRealmEntity)) {
            if (target instanceof ServerPlayer victim && AbilityManager.hasPower(victim)) {
                // Only a domain that is being cast is closed; burnout then runs for the same tick
                // count as the disruption window.
                if (DomainManager.casting(victim)) DomainManager.closeFor(victim);
                DomainManager.startBurnout(victim, DISRUPT_TICKS);
                AbilityManager.interruptTechniques(victim, true);
                AbilityManager.cancelCastEntities(victim);
                SukunaAbilities.onAction(victim, (byte) 1);
                if (JogoAbilities.casting(victim)) JogoAbilities.clear(victim);
                BoogieWoogie.cancel(victim);
                IdleTransfiguration.disable(victim);
                RikaLoveBeamEntity beam = PureLove.current(victim);
                if (beam != null) beam.close();
            }
            // Every non-prison target gets an entry, powered or not, and a repeat hit restarts the
            // window: a hit at tick 1000 lasts until tick 1060.
            DISRUPTED.put(target, target.level().getGameTime() + DISRUPT_TICKS);
        }
    }
}
