/*
 * Applies a domain's sure-hit effect on each server tick. Once the domain is fully open and not
 * contested, it damages the owner's enemies whose center lies inside the domain every 20 ticks.
 * Every 80 ticks it also drops a rock near up to 12 of them. Damage to players first passes
 * through simple-domain absorption, and a scorch packet is sent only for hits that land. The owner
 * must be online, because their player supplies the level, the damage source and the enemy test.
 */
package com.valmetra.jogo;

import com.valmetra.ability.TechniqueDamageSources;
import com.valmetra.ability.TojiRules;
import com.valmetra.domain.DomainBarriers;
import com.valmetra.domain.DomainClash;
import com.valmetra.domain.SimpleDomain;
import com.valmetra.entity.ModEntities;
import com.valmetra.entity.UnlimitedVoidEntity;
import com.valmetra.network.JogoScorchPayload;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/// Periodic sure-hit damage and rock strikes against enemies inside an open domain.
public final class IronMountain {
    public static final int INTERVAL = 20;
    public static final int ROCK_INTERVAL = 80;
    public static final float DAMAGE = 2.6F;

    public static void tick(UnlimitedVoidEntity d, MinecraftServer server) {
        // Any of these states skips the effect for this tick, and nothing is queued to run later.
        if (d.isRemoved() || d.closing() || !d.fullyOpen() || d.overtaken()
                || DomainClash.neutralized(d)) return;
        // Effects start 80 ticks into the domain's life.
        int age = d.age() - 80;
        // Because of the 80-tick offset, damage pulses fall at domain ages 100, 120, 140 and so
        // on, and rock strikes at ages 160, 240 and so on. At age 80 the offset age is 0, so that
        // tick is skipped.
        if (age <= 0 || age % INTERVAL != 0) return;
        ServerPlayer p = server.getPlayerList().getPlayer(d.ownerUuid());
        if (p == null) return;
        int rocks = 0;
        // The 22.8-block inflation only narrows the search. The d.contains check on each entity's
        // center decides who is inside. Entities for which TojiRules.active holds are skipped.
        for (LivingEntity v : p.level().getEntitiesOfClass(LivingEntity.class,
                d.getBoundingBox().inflate(22.8),
                e -> !TojiRules.active(e) && JogoAbilities.enemy(p, e)
                        && d.contains(e.getBoundingBox().getCenter()))) {
            // Absorption can reduce the damage to zero, and in that case no hit and no scorch
            // packet occur.
            float damage = v instanceof ServerPlayer sp
                    ? SimpleDomain.absorbSureHit(sp, DAMAGE) : DAMAGE;
            if (damage > 0.0F && v.hurtServer(p.level(), TechniqueDamageSources.jogoSureHit(d, p), damage))
                PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                        v, new JogoScorchPayload(v.getId(), 28));
            // The post-increment lets counts 0 through 11 pass, so each pulse drops at most 12
            // rocks. Later victims still take damage.
            if (age % ROCK_INTERVAL == 0 && rocks++ < 12) {
                // The angle depends on both the age and the entity id, so each victim gets a
                // different 5-block horizontal offset at the domain's floor height.
                double angle = age * 0.13 + v.getId() * 1.7;
                Vec3 at = new Vec3(v.getX() + Math.cos(angle) * 5.0, d.getY() + 0.05,
                        v.getZ() + Math.sin(angle) * 5.0);
                // If the first point is outside the domain, the fallback is 18.8 blocks along the
                // 3D direction from the domain to the victim, flattened and set to floor height. A
                // victim above the center therefore lands closer horizontally. A victim exactly at
                // the center gives a zero vector, so the rock lands at the center itself.
                if (!d.contains(at)) at = d.position().add(
                        v.position().subtract(d.position()).normalize().scale(
                                18.8)).multiply(1.0, 0.0, 1.0)
                        .add(0.0, d.getY() + 0.05, 0.0);
                JogoEntity rock = new JogoEntity(ModEntities.JOGO_EFFECT.get(), p.level());
                rock.rock(p, at, v.getBoundingBox().getCenter());
                // The rock is registered with the barriers only after the level has accepted it.
                if (p.level().addFreshEntity(rock)) DomainBarriers.registerTechnique(rock);
            }
        }
    }

    private IronMountain() {}
}
