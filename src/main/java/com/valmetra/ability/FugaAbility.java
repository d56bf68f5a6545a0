/*
 * Handles a Sukuna player's request to cast Fuga or its amplified form on the server. It checks
 * the gates, the cooldown and the energy, spawns a FugaEntity configured from FugaStats, and then
 * applies the cast slow, stores the cooldown and gives feedback. updateCastSlow halves movement
 * speed while a casting Fuga owned by the player is nearby, and it lifts the slow only when it is
 * called again and finds none.
 */
package com.valmetra.ability;

import com.valmetra.ValmeTra;
import com.valmetra.domain.DomainManager;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.entity.FugaEntity;
import com.valmetra.entity.ModEntities;
import com.valmetra.power.ModAttachments;
import com.valmetra.progression.Progression;
import com.valmetra.progression.Technique;
import com.valmetra.sound.ModSounds;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Server-authoritative Fuga activation, energy spend, cooldown, and cast commitment. */
public final class FugaAbility {
    private FugaAbility() {
    }

    public static final Identifier CAST_SLOW_ID = ValmeTra.id("amplified_fuga_cast_slow");
    /**
     * ADD_MULTIPLIED_TOTAL with -0.5 multiplies the final speed by 0.5; the fixed id lets the
     * modifier be found and removed.
     */
    private static final AttributeModifier CAST_SLOW = new AttributeModifier(
            CAST_SLOW_ID, -0.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

    /** 50% slow while the owner is charging a Fuga. */
    public static void updateCastSlow(ServerPlayer player) {
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) {
            return;
        }
        // Looks for a casting FugaEntity that is not removed and is owned by this player, matched
        // by entity id, within 4 blocks of the player's bounding box.
        boolean casting = player.isAlive()
                && AbilityManager.isSukuna(player)
                && !player.level().getEntitiesOfClass(FugaEntity.class,
                        player.getBoundingBox().inflate(4.0),
                        fuga -> !fuga.isRemoved() && fuga.isCasting()
                                && fuga.ownerEntityId() == player.getId()).isEmpty();
        if (casting) {
            speed.addOrUpdateTransientModifier(CAST_SLOW);
        } else {
            speed.removeModifier(CAST_SLOW_ID);
        }
    }

    public static boolean cast(ServerPlayer player, boolean amplified) {
        if (!AbilityManager.isSukuna(player) || !player.isAlive()
                || player.isSpectator() || !DomainManager.allowAction(player, true)
                || DomainManager.voidBlocks(player)) {
            return false;
        }
        Technique technique = amplified ? Technique.AMPLIFIED_FUGA : Technique.FUGA;
        if (!Progression.require(player, technique)) {
            return false;
        }
        // The cooldown is stored as an absolute game time of this level; for example, a readyAt 50
        // ticks ahead shows as 2.5 seconds.
        long now = player.level().getGameTime();
        long readyAt = player.getData(ModAttachments.FUGA_READY_AT);
        if (now < readyAt) {
            player.sendOverlayMessage(Component.translatable("message.valmetra.fuga.cooldown",
                    String.format(Locale.ROOT, "%.1f", (readyAt - now) / 20.0)));
            return false;
        }

        FugaStats stats = FugaStats.of(amplified);
        // Energy is spent only after every gate has passed; if the world refuses the entity, the
        // same amount is refunded and no cooldown is set.
        if (!CursedEnergy.tryConsume(player, stats.energy())) {
            return false;
        }
        FugaEntity fuga = new FugaEntity(ModEntities.FUGA.get(), player.level());
        fuga.setup(player, amplified);
        if (!player.level().addFreshEntity(fuga)) {
            CursedEnergy.refund(player, stats.energy());
            return false;
        }

        // Runs after the spawn so the new entity can already be found; the cooldown then counts
        // from the cast tick, 400 ticks for the normal cast and 600 for the amplified one.
        updateCastSlow(player);
        player.setData(ModAttachments.FUGA_READY_AT, now + stats.cooldownTicks());
        TechniqueActivity.pulse(player, technique);
        player.sendOverlayMessage(Component.translatable(amplified
                ? "message.valmetra.fuga.amplified_cast" : "message.valmetra.fuga.cast"));
        // A pitch of 100/castTicks gives 1.0 for the 100-tick cast and about 0.83 for the 120-tick
        // amplified cast.
        player.level().playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                ModSounds.FUGA_DRAW.get(), SoundSource.PLAYERS, 0.9f,
                100.0f / stats.castTicks());
        return true;
    }
}
