/*
 * Keeps at most one shrine entity per player UUID in a static map and drives each one from the
 * server post-tick. toggle either closes the player's own fully open shrine or, after a chain of
 * gating checks, spawns a new shrine (the closed variant spawns its barrier first), registers it
 * and pins the caster in place. Each tick pass sends queued terrain stroke marks to tracking
 * clients and closes shrines whose owner is gone or out of energy. It also charges energy after
 * the cast phase, plays sounds and applies sure-hit damage on the interval ShrineRules sets.
 * onClosed applies burnout and cooldown, and onRemoved and clear are the only places that take
 * entries out of the map.
 */
package com.valmetra.domain;

import com.valmetra.ability.AbilityManager;
import com.valmetra.ability.TechniqueActivity;
import com.valmetra.ability.TechniqueDamageSources;
import com.valmetra.ability.TechniqueHits;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.entity.ModEntities;
import com.valmetra.entity.ShrineEntity;
import com.valmetra.entity.UnlimitedVoidEntity;
import com.valmetra.network.ShrineSlashPayload;
import com.valmetra.power.ModAttachments;
import com.valmetra.progression.Progression;
import com.valmetra.progression.Technique;
import com.valmetra.sound.ModSounds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "valmetra")
public final class ShrineManager {
    /**
     * Entries stay in the map after a shrine starts closing and until onRemoved or clear runs, so
     * every reader checks isRemoved and closing itself.
     */
    private static final Map<UUID, ShrineEntity> SHRINES = new HashMap<>();

    private ShrineManager() {
    }

    /**
     * HashMap.values() is a live view, not a copy; the tick and closeAll iterate a snapshot
     * instead.
     */
    public static Collection<ShrineEntity> shrines() {
        return SHRINES.values();
    }

    /**
     * Overworld game time is used so that ready-at stamps are on one clock whichever dimension the
     * owner stands in.
     */
    private static long clock(ServerPlayer player) {
        return player.level().getServer().overworld().getGameTime();
    }

    /**
     * True from registration until close is called, including the cast phase.
     */
    public static boolean active(ServerPlayer player) {
        ShrineEntity shrine = SHRINES.get(player.getUUID());
        return shrine != null && !shrine.isRemoved() && !shrine.closing();
    }

    /**
     * True only in the cast phase, when the shrine is registered, not closing and not yet fully
     * open; toggle refuses to cancel in this same window.
     */
    public static boolean casting(ServerPlayer player) {
        ShrineEntity shrine = SHRINES.get(player.getUUID());
        return shrine != null && !shrine.isRemoved() && !shrine.closing()
                && !shrine.fullyOpen();
    }

    /** Pin a casting caster in place at the domain center. */
    public static void holdCaster(ServerPlayer player) {
        ShrineEntity shrine = SHRINES.get(player.getUUID());
        // Once the shrine is fully open or closing, the caster is free to move; the dimension
        // check matters because domainCenter is a position in the shrine's level.
        if (shrine == null || shrine.isRemoved() || shrine.closing()
                || shrine.fullyOpen() || shrine.level() != player.level()) {
            return;
        }
        Vec3 at = shrine.domainCenter();
        // The tiny threshold avoids a teleport every tick once the player is in place, while
        // velocity and fall distance are still reset each call so gravity cannot build up.
        if (player.position().distanceToSqr(at) > 1.0e-8) {
            player.teleportTo(at.x, at.y, at.z);
        }
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();
    }

    public static void toggle(ServerPlayer player) {
        toggle(player, false);
    }

    /**
     * The closed flag selects the barrier variant; when the player already has a live shrine, the
     * call acts as a cancel instead of a cast.
     */
    public static void toggle(ServerPlayer player, boolean closed) {
        // Runs before every guard, including the stun and alive checks.
        VoidEyeBleeding.attempt(player);
        if (DomainManager.stunned(player) || player.isSpectator() || !player.isAlive()) {
            return;
        }

        ShrineEntity existing = SHRINES.get(player.getUUID());
        // A closing shrine counts as absent, so a new cast can start while the old one fades; its
        // map entry is then overwritten, which onRemoved's two-argument remove relies on.
        if (existing != null && !existing.closing()) {
            if (!existing.fullyOpen()) {
                player.sendOverlayMessage(Component.translatable(
                        "message.valmetra.domain.cancel_locked"));
                return;
            }
            existing.close();
            return;
        }

        if (!AbilityManager.isSukuna(player)) {
            return;
        }
        if (!Progression.require(player, Technique.MALEVOLENT_SHRINE)) {
            return;
        }
        if (!DomainManager.allowAction(player, true, Technique.MALEVOLENT_SHRINE)
                || DomainManager.voidBlocks(player)) {
            return;
        }
        // Cooldown is in ticks and (remaining + 19) / 20 rounds up to whole seconds: 21 ticks
        // gives 40 / 20 = 2 and 20 ticks gives 1.
        int remaining = DomainManager.cooldown(player);
        if (remaining > 0) {
            player.sendOverlayMessage(Component.translatable(
                    "message.valmetra.shrine.cooldown", (remaining + 19) / 20));
            return;
        }
        // Only one tick's worth of energy is needed to start; the running cost is drawn later by
        // the tick loop once the cast phase ends.
        if (!CursedEnergy.hasEnough(player, ShrineRules.ENERGY_PER_TICK)) {
            player.sendOverlayMessage(Component.translatable("message.valmetra.energy.not_enough",
                    "0.13", "0"));
            return;
        }

        ServerLevel level = player.level();
        ShrineEntity shrine = new ShrineEntity(ModEntities.SHRINE.get(), level);
        shrine.setup(player, closed);

        // The closed variant needs its barrier spawned first; if that fails the cast is dropped.
        UnlimitedVoidEntity barrier = null;
        if (closed) {
            barrier = new UnlimitedVoidEntity(ModEntities.UNLIMITED_VOID.get(), level);
            barrier.setupShrineBarrier(player);
            // If the barrier fails to spawn, the shrine has not been added yet, so there is
            // nothing to undo.
            if (!level.addFreshEntity(barrier)) {
                return;
            }
            shrine.attachBarrier(barrier);
        }

        // If the shrine fails to spawn, the barrier already in the world is discarded so it is not
        // left behind without an owner.
        if (!level.addFreshEntity(shrine)) {
            if (barrier != null) {
                barrier.discard();
            }
            return;
        }
        if (barrier != null) {
            DomainManager.trackShrineBarrier(barrier);
        }
        AbilityManager.interruptForDomainOpening(player);
        // Registration happens only after both spawns succeed, so the map never holds an entity
        // that never entered the world.
        SHRINES.put(player.getUUID(), shrine);
        DomainClash.onOpened(shrine);

        holdCaster(player);
        TechniqueActivity.pulse(player, Technique.MALEVOLENT_SHRINE);
        player.sendOverlayMessage(Component.translatable(
                closed
                        ? "message.valmetra.shrine.cast_barrier"
                        : "message.valmetra.shrine.cast"));
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.SHRINE_OPEN.get(), SoundSource.PLAYERS, 1.6F, 1.0F);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                ModSounds.SHRINE_VOICE.get(), SoundSource.PLAYERS, 0.95F, 1.0F);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Iterates a snapshot so that calls made during the pass can change the map safely.
        for (ShrineEntity shrine : new ArrayList<>(SHRINES.values())) {
            if (shrine.isRemoved()) {
                continue;
            }
            ServerLevel level = (ServerLevel) shrine.level();
            // Send queued stroke marks to clients tracking the shrine.
            List<float[]> strokes = shrine.terrain().drainStrokes();
            if (!strokes.isEmpty()) {
                PacketDistributor.sendToPlayersTrackingEntity(shrine,
                        ShrineSlashPayload.of(shrine.getId(), strokes));
            }
            if (shrine.closing()) {
                continue;
            }
            ServerPlayer owner = server.getPlayerList().getPlayer(shrine.ownerUuid());
            // Closes the shrine when the owner is offline, dead, a spectator, in another dimension
            // or no longer passes isSukuna.
            if (owner == null || !owner.isAlive() || owner.isSpectator()
                    || owner.level() != shrine.level()
                    || !AbilityManager.isSukuna(owner)) {
                shrine.close();
                continue;
            }

            // The charge is applied before the test, so the closing tick still pays. The epsilon
            // also closes the shrine when energy barely covers the cost: with energy 0.13 and cost
            // 0.13, energy is set to 0 and the shrine closes.
            if (shrine.age() >= ShrineRules.CAST_TICKS) {
                float energy = CursedEnergy.get(owner);
                float cost = CursedEnergy.cost(owner, ShrineRules.ENERGY_PER_TICK);
                CursedEnergy.set(owner, energy - cost);
                if (energy <= cost + 1.0e-5F) {
                    shrine.close();
                    continue;
                }
            }

            holdCaster(owner);

            // Runs every third tick after the cast phase; the strict comparison skips age 40, so
            // sounds fall on ages 42, 45, 48 and so on.
            if (shrine.age() > ShrineRules.CAST_TICKS
                    && shrine.age() % 3 == 0) {
                slashSound(shrine, level);
            }
            // Fires once, at age 80, when the shrine becomes fully open.
            if (shrine.age() == ShrineRules.FULLY_OPEN_TICK) {
                level.playSound(null, shrine.getX(), shrine.getY(), shrine.getZ(),
                        ModSounds.SLASH_GRID_AMPLIFIED.get(), SoundSource.PLAYERS,
                        1.4F, 0.7F);
            }

            if (ShrineRules.damageDue(shrine.age(), shrine.closingAt())) {
                // A neutralized shrine deals no sure-hit damage.
                if (!DomainClash.neutralized(shrine)) {
                    damage(shrine, level, owner);
                }
            }
        }
    }

    /** Plays a slash sound from a random spot inside the domain. */
    private static void slashSound(ShrineEntity shrine, ServerLevel level) {
        // The square root of a uniform draw spreads points evenly over the disk area instead of
        // bunching them at the center. The height is 0 to 6 above the shrine, one draw in four is
        // amplified, the volume runs from 0.5 to 0.75 and the pitch from 0.78 to 1.28.
        RandomSource random = shrine.getRandom();
        double r = shrine.terrainRadius() * Math.sqrt(random.nextDouble());
        double a = random.nextDouble() * Math.PI * 2.0;
        double y = shrine.getY() + random.nextDouble() * 6.0;
        level.playSound(null,
                shrine.domainCenter().x + Math.cos(a) * r, y,
                shrine.domainCenter().z + Math.sin(a) * r,
                random.nextInt(4) == 0
                        ? ModSounds.SLASH_AMPLIFIED.get() : ModSounds.SLASH.get(),
                SoundSource.PLAYERS,
                0.5F + random.nextFloat() * 0.25F,
                0.78F + random.nextFloat() * 0.5F);
    }

    private static void damage(ShrineEntity shrine, ServerLevel level, ServerPlayer owner) {
        // The bounds are inflated slightly so entities on the edge are still returned. The closed
        // variant tests the center of the bounding box, and the open one tests the feet position.
        AABB bounds = shrine.domainBounds().inflate(0.001);
        for (LivingEntity victim : level.getEntitiesOfClass(
                LivingEntity.class, bounds,
                e -> e.isAlive() && TechniqueHits.target(e, owner)
                        && shrine.contains(shrine.closedShrine()
                        ? e.getBoundingBox().getCenter() : e.position()))) {
            if (victim instanceof Player other && !owner.canHarmPlayer(other)) {
                continue;
            }
            // Clearing the invulnerability window lets each interval hit land even if the victim
            // was hurt a moment earlier.
            victim.invulnerableTime = 0;
            victim.hurtServer(level, TechniqueDamageSources.shrine(owner), ShrineRules.sureHitDamage(shrine.closedShrine()));
        }
    }

    /** Called when a shrine finishes closing; applies burnout and the
     *  domain cooldown to its owner. */
    public static void onClosed(ShrineEntity shrine) {
        // If the owner is offline, this falls back to the owner captured by the entity; the
        // closing sound plays even when no owner is found.
        ServerPlayer owner = shrine.level().getServer().getPlayerList()
                .getPlayer(shrine.ownerUuid());
        if (owner == null) {
            owner = shrine.originalOwner();
        }
        shrine.level().playSound(null, shrine.getX(), shrine.getY(), shrine.getZ(),
                ModSounds.SLASH_GRID_AMPLIFIED.get(), SoundSource.PLAYERS, 1.0F, 0.55F);
        if (owner == null) {
            return;
        }
        long now = clock(owner);
        // Burnout lasts 600 ticks, and Math.max keeps a later ready-at: with an existing stamp of
        // now + 2000, the new now + 1200 leaves it unchanged.
        DomainManager.startBurnout(owner, 600);
        owner.setData(ModAttachments.DOMAIN_READY_AT, Math.max(
                owner.getData(ModAttachments.DOMAIN_READY_AT), now + 1200L));
        AbilityManager.interruptTechniques(owner, false);
        owner.sendOverlayMessage(Component.translatable("message.valmetra.shrine.closed"));
        CursedEnergy.sync(owner);
    }

    /** Drops the shrine from the registry once it is removed. */
    public static void onRemoved(ShrineEntity shrine) {
        // The two-argument remove only deletes when this entity is still the mapped value, so a
        // newer shrine cast while this one was closing stays registered.
        SHRINES.remove(shrine.ownerUuid(), shrine);
    }

    public static void closeFor(ServerPlayer owner) {
        ShrineEntity shrine = SHRINES.get(owner.getUUID());
        // Does nothing if there is no shrine or it is already closing; removal is not checked
        // here.
        if (shrine != null && !shrine.closing()) {
            shrine.close();
        }
    }

    public static void closeAll() {
        for (ShrineEntity shrine : new ArrayList<>(SHRINES.values())) {
            if (!shrine.isRemoved() && !shrine.closing()) {
                shrine.close();
            }
        }
    }

    /**
     * Drops the entries without closing them, so the entities are left alone and no burnout or
     * cooldown is applied.
     */
    public static void clear() {
        SHRINES.clear();
    }
}
