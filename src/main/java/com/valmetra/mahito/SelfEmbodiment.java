/*
 * Periodically strikes the mobs and players inside a player's domain entity while that domain is
 * fully open. The tick handler stops early if the domain is removed, overtaken, neutralized in a
 * clash or not on its damage schedule. It then looks up the online owner and scans a box around
 * the domain. Each candidate goes to strike, which checks it again before it deals damage. A
 * successful hit sends an impact payload to clients and plays a sound at the victim.
 */
package com.valmetra.mahito;

import com.valmetra.ability.TechniqueDamageSources;
import com.valmetra.ability.TojiRules;
import com.valmetra.domain.DomainClash;
import com.valmetra.domain.DomainRules;
import com.valmetra.entity.UnlimitedVoidEntity;
import com.valmetra.network.SoulImpactPayload;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class SelfEmbodiment {
    public static final int INTERVAL = 80;
    public static final float PLAYER_DAMAGE = 8.0f;

    /**
     * The strict age > INTERVAL skips the first interval, so hits land at ages 160, 240, 320 and
     * so on. For example, age 80 fails and age 160 passes because (160 - 80) % 80 == 0.
     */
    public static boolean damageDue(int age, int closingAt) {
        return DomainRules.fullyOpen(age, closingAt) && age > INTERVAL && (age - INTERVAL) % INTERVAL == 0;
    }

    /**
     * The TojiRules check, allies, the owner, dead entities and spectators are all excluded, and
     * so is anything that is neither a Mob nor a Player. Players must also be out of creative and
     * harmable under owner.canHarmPlayer.
     */
    public static boolean target(LivingEntity e, ServerPlayer owner) {
        return !TojiRules.active(e)
                && e != owner && e.isAlive() && !e.isSpectator()
                && (e instanceof Mob || e instanceof Player)
                && !e.isAlliedTo(owner)
                && (!(e instanceof Player p) || (!p.isCreative() && owner.canHarmPlayer(p)));
    }

    /**
     * Players take a flat 8, or 0 under TojiRules. Anything else takes the larger of 1000 and 100
     * times its current health: 20 health gives 2000, and 5 health gives 500, which is raised to
     * 1000.
     */
    public static float damage(LivingEntity e) {
        return e instanceof Player ? TojiRules.active(e) ? 0.0f : PLAYER_DAMAGE : Math.max(1000.0f, e.getHealth() * 100.0f);
    }

    public static void tick(UnlimitedVoidEntity d, MinecraftServer server) {
        if (d.isRemoved() || d.overtaken() || DomainClash.neutralized(d) || !damageDue(d.age(), d.closingAt())) return;
        ServerPlayer owner = server.getPlayerList().getPlayer(d.ownerUuid());
        if (owner == null) return;
        // The 22.8-block inflation is only a coarse prefilter, and d.contains on the bounding-box
        // centre decides actual membership.
        for (LivingEntity victim : owner.level().getEntitiesOfClass(LivingEntity.class,
                d.getBoundingBox().inflate(22.8), e -> target(e, owner) && d.contains(e.getBoundingBox().getCenter()))) {
            strike(d, owner, victim);
        }
    }

    /**
     * This method repeats the target, level and containment checks so they hold for any caller. It
     * returns false without side effects when a check fails or when hurtServer rejects the damage.
     */
    public static boolean strike(UnlimitedVoidEntity d, ServerPlayer owner, LivingEntity victim) {
        if (!target(victim, owner) || victim.level() != d.level()
                || !d.contains(victim.getBoundingBox().getCenter())) return false;
        if (!victim.hurtServer(owner.level(), TechniqueDamageSources.soulDomain(d, owner), damage(victim))) return false;
        // The direction runs from the domain's position to the victim, lifted by 0.3 before
        // normalizing.
        Vec3 direction = victim.position().subtract(d.position()).add(0.0, 0.3, 0.0).normalize();
        // The death flag is true only for a Mob that the hit just killed. A player victim also
        // receives the packet, through the "AndSelf" target.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(victim, new SoulImpactPayload(
                owner.getId(), victim.getId(), victim.getBoundingBox().getCenter(), direction,
                victim instanceof Mob && !victim.isAlive(), owner.getRandom().nextInt()));
        // A null player argument lets everyone nearby hear the sound, the owner included.
        owner.level().playSound(null, victim.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.7f, 0.55f);
        return true;
    }

    private SelfEmbodiment() {}
}
