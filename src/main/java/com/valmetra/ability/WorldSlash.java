/*
 * Server-side handling of a cast technique and the delayed execution it inflicts on players.
 * checkUnlock grants the technique, and cast spends energy, spawns a WorldSlashEntity and starts a
 * per-player cooldown. hit deals damage; an eligible player target is instead kept above zero
 * health and recorded in CUTS. While a player is recorded, each post-tick freezes their horizontal
 * motion, and once the stored game time is reached finish kills them. Event handlers cancel
 * healing for recorded players, drop entries on death, respawn and server stop, run finish on
 * logout, and replay the remaining time to new observers through BisectPayload.
 */
package com.valmetra.ability;

import com.valmetra.domain.DomainManager;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.entity.ModEntities;
import com.valmetra.entity.WorldSlashEntity;
import com.valmetra.item.SorcererEquipment;
import com.valmetra.network.BisectPayload;
import com.valmetra.power.ModAttachments;
import com.valmetra.prison.PrisonManager;
import com.valmetra.progression.Progression;
import com.valmetra.progression.Technique;
import com.valmetra.sound.ModSounds;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "valmetra")
public final class WorldSlash {
    public static final float ENERGY = 400.0F, DAMAGE = 60.0F;
    /**
     * Durations are in ticks at 20 per second, matching the divide by 20.0 in cast: COOLDOWN_TICKS
     * is 42 seconds and BLEED_TICKS is 6.5 seconds.
     */
    public static final int CAST_TICKS = 54, COOLDOWN_TICKS = 840, BLEED_TICKS = 130;
    public static final float SIZE_SCALE = 2.7039998F;
    public static final float LENGTH_SCALE = 1.6899998F;
    /**
     * LENGTH and HIT_LENGTH use the same base and factors, except that HIT_LENGTH adds 1.3, so the
     * damaging length is 1.3 times the drawn one (about 36.9 against 48.0).
     */
    public static final float LENGTH = originalBladeLength() * 1.8F * SIZE_SCALE * 1.2F * LENGTH_SCALE;
    public static final float THICKNESS = SlashStats.AMPLIFIED.thickness() * 1.1F * SIZE_SCALE;
    public static final double HIT_LENGTH = originalBladeLength() * 1.3 * 1.8 * SIZE_SCALE * 1.2 * LENGTH_SCALE;
    public static final double HIT_RADIUS = SlashStats.AMPLIFIED.targetRadius() * 1.1 * SIZE_SCALE;
    public static final double RANGE = 71.0341632;
    public static final double SPEED = 2.1450000000000005;
    private static float originalBladeLength() { return 3.74F; }
    /**
     * until is the absolute game time at which finish runs, attacker may be null when the slash
     * had no owner, and fallYaw is forwarded to clients.
     */
    private record Cut(long until, UUID attacker, float fallYaw) {}
    /**
     * Keyed by the victim's UUID and static, so entries outlive a single level until death,
     * respawn, logout or server stop removes them.
     */
    private static final Map<UUID, Cut> CUTS = new ConcurrentHashMap<>();

    private WorldSlash() {}

    /**
     * Polled from tick once per second. The bit is OR-ed into the unlocked mask, so other unlocked
     * techniques are kept, and sync pushes the new mask to the client.
     */
    public static void checkUnlock(ServerPlayer p) {
        if (!AbilityManager.hasPower(p) || !AbilityManager.isSukuna(p)
                || Progression.has(p, Technique.WORLD_SLASH)) return;
        if (!SorcererEquipment.wheel(p)
                || WheelMemory.resistance(p.getItemBySlot(EquipmentSlot.HEAD), "gojo_infinity") < 0.9999F) return;
        var state = Progression.get(p);
        p.setData(ModAttachments.PROGRESSION, state.withUnlocked(state.unlocked() | Technique.WORLD_SLASH.bit()));
        Progression.sync(p);
        p.sendSystemMessage(Component.translatable("message.valmetra.world_slash.unlocked",
                Component.keybind("key.valmetra.world_slash")));
        p.level().playSound(null, p.getX(), p.getEyeY(), p.getZ(), SoundEvents.END_PORTAL_SPAWN,
                SoundSource.PLAYERS, 0.55F, 1.6F);
        p.level().playSound(null, p.getX(), p.getEyeY(), p.getZ(), ModSounds.ADAPTATION_WHEEL_TURN.get(),
                SoundSource.PLAYERS, 1.2F, 0.7F);
    }

    /**
     * Every gate runs before energy is spent, and the cooldown is written only after the entity is
     * in the world, so a refused cast costs nothing.
     */
    public static boolean cast(ServerPlayer p) {
        if (!AbilityManager.isSukuna(p) || !p.isAlive() || p.isSpectator()) return false;
        if (!Progression.has(p, Technique.WORLD_SLASH)) {
            p.sendOverlayMessage(Component.translatable("message.valmetra.world_slash.locked"));
            return false;
        }
        if (!DomainManager.allowAction(p, true, Technique.WORLD_SLASH)
                || DomainManager.voidBlocks(p)) return false;
        long now = p.level().getGameTime();
        long readyAt = p.getData(ModAttachments.WORLD_SLASH_READY_AT);
        if (now < readyAt) {
            p.sendOverlayMessage(Component.translatable("message.valmetra.world_slash.cooldown",
                    String.format(Locale.ROOT, "%.1f", (readyAt - now) / 20.0)));
            return false;
        }
        if (!CursedEnergy.tryConsume(p, ENERGY)) return false;
        WorldSlashEntity slash = new WorldSlashEntity(ModEntities.WORLD_SLASH.get(), p.level());
        slash.setup(p);
        // Energy was already taken, so it is given back when the world rejects the entity.
        if (!p.level().addFreshEntity(slash)) {
            CursedEnergy.refund(p, ENERGY);
            return false;
        }
        p.setData(ModAttachments.WORLD_SLASH_READY_AT, now + COOLDOWN_TICKS);
        TechniqueActivity.pulse(p, Technique.WORLD_SLASH);
        p.sendOverlayMessage(Component.translatable("message.valmetra.world_slash.cast"));
        p.level().playSound(null, p.getX(), p.getEyeY(), p.getZ(), SoundEvents.WARDEN_SONIC_CHARGE,
                SoundSource.PLAYERS, 1.3F, 0.55F);
        p.level().playSound(null, p.getX(), p.getEyeY(), p.getZ(), SoundEvents.BEACON_POWER_SELECT,
                SoundSource.PLAYERS, 0.80F, 0.5F);
        return true;
    }

    /**
     * Matches on the owner's numeric entity id, only within 6 blocks of the player's bounding box,
     * counting slashes that are not removed and still casting.
     */
    public static boolean charging(ServerPlayer p) {
        return !p.level().getEntitiesOfClass(WorldSlashEntity.class, p.getBoundingBox().inflate(6.0),
                e -> !e.isRemoved() && e.casting() && e.ownerId() == p.getId()).isEmpty();
    }

    public static void hit(ServerLevel level, LivingEntity target, ServerPlayer owner, Entity slash, Vec3 direction) {
        if (target instanceof Player p && PrisonManager.protectedFromDamage(p)) return;
        DamageSource source = TechniqueDamageSources.worldSlash(slash, owner);
        // Clearing invulnerability lets this hit land even right after other damage.
        target.invulnerableTime = 0;
        if (target instanceof ServerPlayer victim && eligible(victim)) {
            // The cap keeps the victim at one health or more: at 20 health they take 19, at 80
            // they take 60, and at 1 they take nothing but are still bisected.
            float amount = Math.min(DAMAGE, Math.max(0.0F, victim.getHealth() - 1.0F));
            if (amount > 0.0F) victim.hurtServer(level, source, amount);
            // The bisected check stops a second hit from restarting the timer; non-players and
            // creative or spectator players take the full DAMAGE in the else branch.
            if (victim.isAlive() && !bisected(victim)) bisect(victim, owner, direction);
        } else target.hurtServer(level, source, DAMAGE);
    }

    private static boolean eligible(ServerPlayer p) { return p.isAlive() && !p.isSpectator() && !p.isCreative(); }
    private static void bisect(ServerPlayer victim, ServerPlayer owner, Vec3 direction) {
        // Converts the slash direction to a yaw in degrees: travel along +z gives 0 and along +x
        // gives -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
        CUTS.put(victim.getUUID(), new Cut(victim.level().getGameTime() + BLEED_TICKS,
                owner == null ? null : owner.getUUID(), yaw));
        AbilityManager.interruptTechniques(victim, true);
        victim.setSprinting(false);
        if (victim.isUsingItem()) victim.stopUsingItem();
        victim.setDeltaMovement(Vec3.ZERO);
        // Setting hurtMarked makes the zeroed velocity reach the victim's client.
        victim.hurtMarked = true;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(victim, new BisectPayload(victim.getId(), BLEED_TICKS, yaw));
        victim.sendOverlayMessage(Component.translatable("message.valmetra.world_slash.victim"));
        if (owner != null) owner.sendOverlayMessage(Component.translatable("message.valmetra.world_slash.attacker", victim.getDisplayName()));
        victim.level().playSound(null, victim.getX(), victim.getY() + 1.0, victim.getZ(), SoundEvents.PLAYER_HURT, SoundSource.PLAYERS, 1.2F, 0.7F);
        victim.level().playSound(null, victim.getX(), victim.getY() + 1.0, victim.getZ(), SoundEvents.SLIME_BLOCK_BREAK, SoundSource.PLAYERS, 1.4F, 0.6F);
    }

    /**
     * Only server players can ever be recorded, so any other entity returns false.
     */
    public static boolean bisected(Entity entity) { return !CUTS.isEmpty() && entity instanceof ServerPlayer && CUTS.containsKey(entity.getUUID()); }

    @SubscribeEvent public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // The offset of 7 spreads unlock checks across ticks rather than running them on multiples
        // of 20.
        if (p.tickCount % 20 == 7) checkUnlock(p);
        Cut cut = CUTS.get(p.getUUID());
        if (cut == null) return;
        // Leaving the playable state cancels the cut and tells clients with a zero duration.
        if (!p.isAlive() || p.isSpectator() || p.isCreative()) { clear(p, true); return; }
        var motion = p.getDeltaMovement();
        // Any horizontal speed above 0.001 blocks per tick is removed; vertical motion is kept, so
        // the player can still fall.
        if (motion.x * motion.x + motion.z * motion.z > 1.0E-6) { p.setDeltaMovement(0.0, motion.y, 0.0); p.hurtMarked = true; }
        // Otherwise a heartbeat plays every 10 ticks, and its pitch falls with the time left: 0.80
        // at 130 ticks, 0.675 at 65 and 0.55 at the end.
        if (p.level().getGameTime() >= cut.until()) finish(p, cut);
        else if (p.tickCount % 10 == 0) p.level().playSound(null, p.getX(), p.getY() + 0.4, p.getZ(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 0.55F, 0.55F + 0.25F * (cut.until() - p.level().getGameTime()) / BLEED_TICKS);
    }

    private static void finish(ServerPlayer p, Cut cut) {
        // The entry is removed before the damage, so the player is no longer recorded when the
        // death event fires.
        CUTS.remove(p.getUUID());
        // Credits the kill to the stored attacker.
        if (cut.attacker() != null) p.setLastHurtByPlayer(cut.attacker(), 100);
        DamageSource source = TechniqueDamageSources.bisected(p);
        p.invulnerableTime = 0;
        // The amount is at least 1000 and always beats health plus absorption by 100: at 2000
        // health and 0 absorption it is 2100.
        p.hurtServer(p.level(), source, Math.max(1000.0F, p.getHealth() + p.getAbsorptionAmount() + 100.0F));
        if (p.isAlive()) {
            // If damage prevention left the player alive, force the death anyway.
            p.setHealth(0.0F);
            p.die(source);
        }
    }
    /**
     * Clients are told only if an entry existed and notify is set.
     */
    private static void clear(ServerPlayer p, boolean notify) { if (CUTS.remove(p.getUUID()) != null && notify) PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, new BisectPayload(p.getId(), 0, 0.0F)); }

    /**
     * Highest priority cancels healing for recorded players before lower-priority listeners act on
     * it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void heal(LivingHealEvent event) { if (bisected(event.getEntity())) event.setCanceled(true); }
    @SubscribeEvent public static void death(LivingDeathEvent e) { if (e.getEntity() instanceof ServerPlayer p) CUTS.remove(p.getUUID()); }
    /**
     * Unlike death, respawn also sends a zero-duration payload so clients stop showing the cut.
     */
    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent e) { if (e.getEntity() instanceof ServerPlayer p) { CUTS.remove(p.getUUID()); PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, new BisectPayload(p.getId(), 0, 0.0F)); } }
    /**
     * Logging out while cut runs finish at once, so the player dies instead of keeping the entry.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p && CUTS.get(p.getUUID()) instanceof Cut cut) finish(p, cut); }
    /**
     * CUTS is static, so it is emptied when the server stops.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent e) { CUTS.clear(); }
    /**
     * Sends the observer the ticks still left on the target's cut, and only when some time
     * remains.
     */
    @SubscribeEvent public static void tracking(PlayerEvent.StartTracking e) { if (!(e.getEntity() instanceof ServerPlayer observer) || !(e.getTarget() instanceof ServerPlayer target) || CUTS.isEmpty()) return; Cut cut = CUTS.get(target.getUUID()); if (cut == null) return; int left = (int) (cut.until() - target.level().getGameTime()); if (left > 0) PacketDistributor.sendToPlayer(observer, new BisectPayload(target.getId(), left, cut.fallYaw())); }
}
