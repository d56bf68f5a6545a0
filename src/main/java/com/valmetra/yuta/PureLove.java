/*
 * Checks whether a Yuta player may fire Rika's Pure Love beam and launches it on the server. start
 * runs the checks in order (caster state, technique progression, domain rules, Rika's state,
 * cooldown, cursed energy), then spawns a RikaLoveBeamEntity bound to the player and Rika. The
 * cooldown is kept as an absolute ready time in the BEAM_READY attachment, measured on
 * YutaRika.clock. active and cooldown read that value together with whichever beam Rika currently
 * holds.
 */
package com.valmetra.yuta;

import com.valmetra.ability.AbilityManager;
import com.valmetra.ability.Knockout;
import com.valmetra.ability.PurpleStats;
import com.valmetra.ability.TechniqueActivity;
import com.valmetra.domain.DomainBarriers;
import com.valmetra.domain.DomainManager;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.entity.ModEntities;
import com.valmetra.entity.RikaEntity;
import com.valmetra.entity.RikaLoveBeamEntity;
import com.valmetra.progression.Progression;
import com.valmetra.progression.Technique;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;

/** Shared Pure Love casting rules. */
public final class PureLove {
    public static final float DAMAGE = 2.736f;
    public static final float ENERGY_COST = 300f;
    /**
     * start adds the cast, fire and cooldown lengths together to set the next ready time: 140 + 80
     * + 220 = 440 clock units after launch.
     */
    public static final int CAST = 140;
    public static final int FIRE = 80;
    public static final int FADE = 16;
    public static final int COOLDOWN = 220;
    public static final double RANGE = 28.080000000000002d;
    public static final double ERASE_RADIUS = PurpleStats.NORMAL.eraseRadius() * 0.7d;
    public static final double RADIUS = 0.8d;

    private PureLove() {}

    /**
     * Returns null when the player has no current Rika; otherwise it returns whatever beam Rika
     * reports.
     */
    public static RikaLoveBeamEntity current(ServerPlayer player) {
        RikaEntity rika = YutaRika.current(player);
        return rika == null ? null : rika.beam();
    }

    /**
     * A beam that is closing no longer counts, so the cooldown becomes visible while the beam
     * fades out.
     */
    public static boolean active(ServerPlayer player) {
        RikaLoveBeamEntity beam = current(player);
        return beam != null && !beam.closing();
    }

    /**
     * Reads 0 during an active beam; otherwise it is BEAM_READY minus the clock, floored at 0. For
     * example, ready at 1440 with the clock at 1000 gives 440.
     */
    public static int cooldown(ServerPlayer player) {
        return active(player) ? 0 : Math.clamp(player.getData(YutaData.BEAM_READY) - YutaRika.clock(player), 0, Integer.MAX_VALUE);
    }

    public static boolean start(ServerPlayer player) {
        if (!AbilityManager.isYuta(player) || !player.isAlive() || player.isSpectator()) return false;
        if (!Progression.require(player, Technique.PURE_LOVE)
                || !DomainManager.allowAction(player, false, Technique.PURE_LOVE)) return false;
        RikaEntity rika = YutaRika.current(player);
        if (rika == null) {
            player.sendOverlayMessage(Component.translatable("message.valmetra.pure_love.rika_required"));
            return false;
        }
        if (rika.age() < 32 || rika.beaming() || rika.throwTicks() > 0
                || Knockout.active(rika) || DomainManager.stunned(rika)) return false;
        // The remaining time is divided by 20 and shown with one decimal, so 440 is shown as
        // "22.0".
        if (cooldown(player) > 0) {
            player.sendOverlayMessage(Component.translatable("message.valmetra.pure_love.cooldown",
                    String.format(Locale.ROOT, "%.1f", cooldown(player) / 20f)));
            return false;
        }
        // Energy is taken before the entity exists, so a failed spawn must give it back.
        if (!CursedEnergy.tryConsume(player, ENERGY_COST)) return false;
        RikaLoveBeamEntity beam = new RikaLoveBeamEntity(ModEntities.RIKA_LOVE_BEAM.get(), player.level());
        beam.setup(player, rika);
        if (!player.level().addFreshEntity(beam)) {
            CursedEnergy.refund(player, ENERGY_COST);
            return false;
        }
        rika.beginBeam(beam);
        DomainBarriers.registerTechnique(beam);
        // The ready time is written only after every step has succeeded, so a rejected cast leaves
        // the cooldown untouched.
        player.setData(YutaData.BEAM_READY, YutaRika.clock(player) + CAST + FIRE + COOLDOWN);
        TechniqueActivity.pulse(player, Technique.PURE_LOVE);
        return true;
    }
}
