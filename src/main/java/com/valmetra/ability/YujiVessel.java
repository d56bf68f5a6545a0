/*
 * Handles eating a finger. The stored count is always read through YujiRules.fingers, so it stays
 * within 0 to 20. consume is refused when canEat fails, raises the count by one, carries the
 * change in maximum energy into current energy, refreshes body reinforcement and syncs energy and
 * progression to the client.
 */
package com.valmetra.ability;

import com.valmetra.energy.CursedEnergy;
import com.valmetra.network.YujiAwakeningPayload;
import com.valmetra.power.ModAttachments;
import com.valmetra.progression.Progression;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

public final class YujiVessel {
    private YujiVessel() {}

    public static int fingers(Player p) {
        return YujiRules.fingers(p.getData(ModAttachments.SUKUNA_FINGERS));
    }

    public static boolean canEat(Player p) {
        return AbilityManager.isYuji(p) && p.isAlive() && !p.isSpectator()
                && fingers(p) < 20;
    }

    public static boolean consume(ServerPlayer p) {
        if (!canEat(p)) return false;
        int count = fingers(p) + 1;
        // The maximum is read before the count changes, so the gap can be added afterwards: if it
        // rises from 500 to 800, energy 200 becomes 500.
        float oldMax = CursedEnergy.max(p);
        p.setData(ModAttachments.SUKUNA_FINGERS, count);
        CursedEnergy.set(p, CursedEnergy.get(p) + CursedEnergy.max(p) - oldMax);
        BodyReinforcement.updateDamage(p);
        CursedEnergy.sync(p);
        Progression.sync(p);
        p.sendOverlayMessage(Component.translatable("message.valmetra.yuji.finger", count));
        // Milestone messages come at every fifth finger, but the awakening payload is sent only at
        // 10, 15 and 20.
        if (count == 5 || count == 10 || count == 15 || count == 20)
            p.sendSystemMessage(Component.translatable("message.valmetra.yuji.milestone." + count));
        if (count == 10 || count == 15 || count == 20) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,
                    new YujiAwakeningPayload(p.getUUID(), p.getId(), count));
        }
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.65F, 0.70F + count * 0.025F);
        return true;
    }
}
