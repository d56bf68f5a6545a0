/*
 * Produces the Hometown's ambience and damage. sound plays one slash sound every third tick after
 * age 40, at a random point up to 16 blocks horizontally from the domain. damage hits every living
 * target whose centre lies inside the domain for 2.64, using the owner's shrine damage source.
 */
package com.valmetra.domain;

import com.valmetra.ability.TechniqueDamageSources;
import com.valmetra.ability.TechniqueHits;
import com.valmetra.entity.UnlimitedVoidEntity;
import com.valmetra.sound.ModSounds;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Hometown sound and damage. Sound is scattered around the caster; damage is bounded to the domain. */
public final class HometownCombat {
    private HometownCombat() {}

    public static void sound(UnlimitedVoidEntity domain) {
        if (domain.age() <= 40 || domain.age() % 3 != 0) return;
        RandomSource random = domain.getRandom();
        // Taking the square root of a uniform value spreads the sound points evenly over the disc,
        // rather than bunching them near the centre.
        double r = 16.0 * Math.sqrt(random.nextDouble());
        double a = random.nextDouble() * Math.PI * 2.0;
        domain.level().playSound(null, domain.getX() + Math.cos(a) * r,
                domain.getY() + 0.6 + random.nextDouble() * 5.0, domain.getZ() + Math.sin(a) * r,
                random.nextInt(4) == 0 ? ModSounds.SLASH_AMPLIFIED.get() : ModSounds.SLASH.get(),
                SoundSource.PLAYERS, 0.4f + random.nextFloat() * 0.2f, 0.78f + random.nextFloat() * 0.5f);
    }

    public static void damage(UnlimitedVoidEntity domain, MinecraftServer server) {
        ServerPlayer owner = server.getPlayerList().getPlayer(domain.ownerUuid());
        // No damage is dealt while the owner is offline, because the damage source and target
        // rules both need the owner.
        if (owner == null) return;
        ServerLevel level = (ServerLevel) domain.level();
        // The inflated bounding box is only a coarse prefilter; domain.contains on the victim's
        // box centre decides whether it is hit.
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, domain.getBoundingBox()
                .inflate(22.8), e -> e.isAlive() && TechniqueHits.target(e, owner)
                && domain.contains(e.getBoundingBox().getCenter()))) {
            if (victim instanceof Player other && !owner.canHarmPlayer(other)) continue;
            // Clearing the hurt cooldown lets consecutive calls land instead of being absorbed.
            victim.invulnerableTime = 0;
            victim.hurtServer(level, TechniqueDamageSources.shrine(owner), 2.64f);
        }
    }
}
