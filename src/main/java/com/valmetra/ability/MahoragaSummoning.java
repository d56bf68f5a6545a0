/*
 * Keeps at most one summoned Mahoraga per owner in static maps and serves two modes: the Wheel
 * summon, toggled while a wheel is worn, and the shadow shikigami lane used by Ten Shadows or a
 * copied technique. summonShadow and toggle check their own gates and then call summon, which
 * searches for standing room, spawns and binds the entity, and records it in ACTIVE. Each server
 * tick charges upkeep, runs adaptation and hides any pet whose owner no longer qualifies; hide and
 * killed remove the entry and set the matching cooldown or recall delay. The same tick also clears
 * stale wheel flags and can start an automatic rescue summon inside a hostile Unlimited Void.
 * Server stop empties every static store.
 */
package com.valmetra.ability;

import com.valmetra.domain.DomainBarriers;
import com.valmetra.domain.DomainClash;
import com.valmetra.domain.DomainManager;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.entity.MahoragaEntity;
import com.valmetra.entity.ModEntities;
import com.valmetra.entity.UnlimitedVoidEntity;
import com.valmetra.item.SorcererEquipment;
import com.valmetra.megumi.ShadowGarden;
import com.valmetra.megumi.ShadowMahoraga;
import com.valmetra.megumi.Shikigami;
import com.valmetra.megumi.ShikigamiInheritance;
import com.valmetra.megumi.TenShadows;
import com.valmetra.megumi.TenShadowsData;
import com.valmetra.network.MahoragaAdaptationPayload;
import com.valmetra.power.ModAttachments;
import com.valmetra.prison.PrisonManager;
import com.valmetra.progression.Progression;
import com.valmetra.sound.ModSounds;
import com.valmetra.yuta.YutaCopy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Summoning, upkeep and withdrawal of Mahoraga, both as the Wheel summon and as a Ten Shadows shikigami. */
@EventBusSubscriber(modid = "valmetra")
public final class MahoragaSummoning {
    /** Cursed energy paid once when a copied technique summons the shadow Mahoraga. */
    private static final float COPIED_SUMMON_COST = 250f;
    /** Owner upkeep per tick while a copied summon persists. */
    private static final float COPIED_UPKEEP_PER_TICK = 1.5f;

    /**
     * Maps the owner UUID to the current pet. Entries are removed with remove(key, value), so a
     * stale pet can never evict a newer pet of the same owner. A dead or vanishing pet can stay
     * here until the next tick, which is why readers go through active() instead of reading the
     * map directly.
     */
    private static final Map<UUID, MahoragaEntity> ACTIVE = new HashMap<>();
    /**
     * Maps the owner UUID to the TenShadows.clock value before which the shadow Mahoraga cannot be
     * summoned again. hide sets it to the clock plus 36, a successful shadow summon clears it, and
     * tick prunes it.
     */
    private static final Map<UUID, Long> SHADOW_RECALLS = new HashMap<>();

    /**
     * A missing entry counts as 0, so an owner with no recent hide is treated as not recalling.
     */
    public static boolean shadowRecalling(ServerPlayer owner) {
        return SHADOW_RECALLS.getOrDefault(owner.getUUID(), 0L) > TenShadows.clock(owner);
    }

    /**
     * The checks run in order and fail silently; only a shortage of energy sends a message.
     * Megumi's cost is lane.upkeep, which is only checked here and not drained. A borrowed
     * technique pays COPIED_SUMMON_COST after summon succeeds, so a failed placement costs
     * nothing. For example, an owner with 300 energy passes the check for 250, summons, and keeps
     * 50.
     */
    public static boolean summonShadow(ServerPlayer owner) {
        Shikigami lane = Shikigami.MAHORAGA;
        boolean borrowed = YutaCopy.has(owner, lane.technique);
        // The bit count of the active mask is the number of shikigami already out, so at the limit
        // the call is refused.
        if (!owner.isAlive() || owner.isSpectator()
                || (!AbilityManager.isMegumi(owner) && !borrowed)
                || Integer.bitCount(TenShadows.activeMask(owner)) >= TenShadows.limit(owner)
                || shadowRecalling(owner) || !Progression.require(owner, lane.technique)
                || !DomainManager.allowMahoragaAction(owner, true, lane.technique)
                || active(owner) || TenShadows.cooldown(owner, lane) > 0) return false;
        float cost = borrowed ? COPIED_SUMMON_COST : lane.upkeep;
        if (!CursedEnergy.hasEnough(owner, cost)) {
            owner.sendOverlayMessage(borrowed
                    ? Component.translatable("message.valmetra.yuta.mahoraga_energy", (int)COPIED_SUMMON_COST)
                    : Component.translatable("message.valmetra.shadows.energy"));
            return false;
        }
        if (!summon(owner, null, true)) return false;
        if (borrowed) {
            CursedEnergy.drain(owner, COPIED_SUMMON_COST);
            CursedEnergy.sync(owner);
        }
        return true;
    }

    /**
     * Only a shadow summon that has finished emerging is hidden here; a Wheel summon is left
     * alone.
     */
    public static void withdrawShadow(ServerPlayer owner) {
        MahoragaEntity pet = pet(owner);
        if (pet != null && pet.shadowSummon() && !pet.emerging()) hide(owner, pet);
    }

    /**
     * A pet that is still mapped but already vanishing counts as inactive, so a new summon can
     * start during the vanish.
     */
    public static boolean active(ServerPlayer owner) {
        MahoragaEntity pet = ACTIVE.get(owner.getUUID());
        return pet != null && pet.isAlive() && !pet.isRemoved() && !pet.vanishing();
    }
    /** True while the active summon is still emerging. */
    public static boolean casting(ServerPlayer owner) { return active(owner) && ACTIVE.get(owner.getUUID()).emerging(); }
    /**
     * Returns null whenever active() is false, so callers must handle null.
     */
    public static MahoragaEntity pet(ServerPlayer owner) {
        return active(owner) ? ACTIVE.get(owner.getUUID()) : null;
    }
    /** Remaining ticks before Mahoraga can be summoned again (cast cooldown or post-death lockout). */
    public static long remainingTicks(ServerPlayer owner) {
        // The later of the two ready times wins, so the death lockout overrides a shorter cast
        // cooldown. Example: ready at 1000, death ready at 3000 and game time 2000 give 1000
        // ticks.
        long end = Math.max(owner.getData(ModAttachments.MAHORAGA_READY_AT), owner.getData(ModAttachments.MAHORAGA_DEATH_READY_AT));
        return Math.max(0, end - owner.level().getGameTime());
    }

    /**
     * The new ready time comes from MahoragaRules.readyAfter, which is given the stored ready
     * time, the current game time and the tick count.
     */
    private static void cooldown(ServerPlayer owner, int ticks) {
        owner.setData(ModAttachments.MAHORAGA_READY_AT, MahoragaRules.readyAfter(
                owner.getData(ModAttachments.MAHORAGA_READY_AT), owner.level().getGameTime(), ticks));
    }

    /**
     * owner may be null when tick hides the pet of an offline owner; then only the entity and its
     * map entry are cleaned up. A shadow pet sets a 36-unit recall delay and notifies
     * ShadowMahoraga. A Wheel pet instead starts a 360-tick cooldown and clears the summoned flag
     * on the worn wheel.
     */
    private static void hide(ServerPlayer owner, MahoragaEntity pet) {
        if (pet.shadowSummon()) {
            pet.vanish();
            ACTIVE.remove(pet.ownerUuid(), pet);
            if (owner != null) {
                SHADOW_RECALLS.put(owner.getUUID(), TenShadows.clock(owner) + 36L);
                ShadowMahoraga.hidden(owner, pet);
            }
            return;
        }
        pet.vanish();
        ACTIVE.remove(pet.ownerUuid(), pet);
        if (owner != null) {
            // Hidden starts the cooldown and releases the item lock; it does not delete wheel progress.
            cooldown(owner, 360);
            if (SorcererEquipment.wheel(owner)) {
                WheelMemory.summoned(owner.getItemBySlot(EquipmentSlot.HEAD), false);
            }
        }
    }

    /**
     * Unlike withdrawShadow, this hides whatever is mapped to the owner, including a Wheel summon
     * or a pet that is still emerging.
     */
    public static void withdraw(ServerPlayer owner) {
        MahoragaEntity pet = ACTIVE.get(owner.getUUID());
        if (pet != null) hide(owner, pet);
    }

    /**
     * A single key press hides an active summon, or else casts one once the cooldown, domain,
     * wheel and energy checks pass.
     */
    public static void toggle(ServerPlayer owner) {
        if (!owner.isAlive() || owner.isSpectator() || !AbilityManager.hasPower(owner) || AbilityManager.isToji(owner)) return;
        // Mid first-deployment - another press must not hide it before the wheel has emerged.
        if (casting(owner)) return;
        long ready = remainingTicks(owner);
        if (ready > 0) {
            // Adding 19 before dividing by 20 rounds the ticks up to whole seconds; 21 ticks show
            // as 2.
            owner.sendOverlayMessage(Component.translatable("message.valmetra.mahoraga.cooldown", (ready + 19) / 20));
            return;
        }
        if (active(owner)) {
            if (casting(owner)) return;
            hide(owner, pet(owner));
            owner.sendOverlayMessage(Component.translatable("message.valmetra.mahoraga.hidden"));
            return;
        }
        // The domain check comes before the wheel check, so a blocked action in a domain shows no
        // wheel message.
        if (!DomainManager.allowMahoragaAction(owner, false, null)) return;
        if (!SorcererEquipment.wheel(owner)) {
            owner.sendOverlayMessage(Component.translatable("message.valmetra.mahoraga.wheel_required"));
            return;
        }
        // A small reserve is sufficient to cast it.
        if (!CursedEnergy.hasEnough(owner, 0.025f)) return;
        summon(owner, null, false);
    }

    /** Finds a fully open hostile Unlimited Void that contains the player. */
    private static UnlimitedVoidEntity hostileVoid(ServerPlayer owner) {
        for (UnlimitedVoidEntity domain : DomainManager.domains()) {
            if (!domain.voidType() || domain.level() != owner.level() || !domain.fullyOpen()
                    || domain.isRemoved() || DomainClash.neutralized(domain)
                    || owner.getUUID().equals(domain.ownerUuid())
                    || !domain.contains(owner.getBoundingBox().getCenter())) continue;
            return domain;
        }
        return null;
    }

    /** Searches the domain floor in rings around the desired position for room to place a rescue summon. */
    private static Vec3 findRescuePosition(ServerPlayer owner, UnlimitedVoidEntity domain, Vec3 desired) {
        ServerLevel level = owner.level();
        // The 0.012 offset matches the floor height that summon snaps to, so both searches place
        // the pet at the same floor level.
        double floor = domain.getY() + 0.012;
        double ring = DomainBarriers.floorRadius(domain) - 2.7f;
        Vec3 offset = desired.subtract(domain.position()).multiply(1, 0, 1);
        Vec3 center = domain.position().add(offset.length() <= ring ? offset : offset.normalize().scale(ring));
        for (int distance = 0; distance <= 7; distance++) {
            var slots = distance == 0 ? 1 : 12;
            for (int slot = 0; slot < slots; slot++) {
                double angle = slot * (Math.PI / 6.0);
                Vec3 candidate = new Vec3(center.x + distance * Math.cos(angle), floor,
                        center.z + distance * Math.sin(angle));
                BlockPos feet = BlockPos.containing(candidate);
                if (!level.hasChunkAt(feet) || !level.getWorldBorder().isWithinBounds(feet)) continue;
                double radius = 0.55f;
                // The box has the same size as the one in summon: 1.1 wide and 3.24 plus a 0.05
                // margin high.
                AABB box = new AABB(candidate.x - radius, floor, candidate.z - radius,
                        candidate.x + radius, floor + 3.2400002479553223 + 0.05,
                        candidate.z + radius);
                if (domain.contains(box.getCenter())
                        && DomainBarriers.rescueSpace(owner, box)
                        && DomainBarriers.supportsCompanion(level, candidate, 1.1f)
                        && level.noCollision(box)) return candidate;
            }
        }
        return null;
    }

    /**
     * Anchors are tried in order: 3 blocks behind the look direction, then 3 blocks along +x, -x,
     * +z and -z. Each anchor is shifted 0 to 2 blocks along +x and by the vertical offsets listed,
     * so up to 90 candidates are tried, and the first that passes wins. Only when void_ is given
     * and none pass does the ring search run. A failed rescue sends no message.
     */
    private static boolean summon(ServerPlayer owner, UnlimitedVoidEntity void_, boolean shadow) {
        if (active(owner)) return false;
        boolean rescue = void_ != null;
        UnlimitedVoidEntity garden = shadow ? DomainManager.shadowGarden(owner) : null;
        Vec3 position = null;
        Vec3 forward = owner.getLookAngle().multiply(1, 0, 1).normalize();
        Vec3 desired = owner.position().subtract(forward.scale(3));
        for (Vec3 around : List.of(desired, owner.position().add(3, 0, 0), owner.position().add(-3, 0, 0),
                owner.position().add(0, 0, 3), owner.position().add(0, 0, -3))) {
            for (int out = 0; out < 3; out++) {
                for (int drop : new int[]{0, 1, -1, -2, -3, -4}) {
                    BlockPos feet = BlockPos.containing(around.add(out, drop, 0));
                    Vec3 candidate = new Vec3(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5);
                    // Inside the owner's shadow garden the height is forced to the garden floor,
                    // and the snapping to an enemy domain's floor is skipped.
                    if (garden != null) candidate = new Vec3(candidate.x, ShadowGarden.floor(garden), candidate.z);
                    if (garden == null && DomainBarriers.supportsCompanion(owner.level(), candidate, 1.1f)) {
                        // Snap onto the floor of a domain the candidate is already standing on.
                        for (UnlimitedVoidEntity enemy : DomainManager.domains()) {
                            // A candidate within 0.06 of a domain's floor is moved onto it
                            // exactly, so a pet standing on a barrier floor does not float or
                            // sink.
                            if (enemy.level() == owner.level() && enemy.contains(candidate) && Math.abs(candidate.y - enemy.getY() - 0.012) < 0.06) {
                                candidate = new Vec3(candidate.x, enemy.getY() + 0.012, candidate.z);
                                break;
                            }
                        }
                    }
                    double horizontal = 0.55f;
                    AABB box = new AABB(candidate.x - horizontal, candidate.y, candidate.z - horizontal,
                            candidate.x + horizontal, candidate.y + 3.2400002479553223 + 0.05,
                            candidate.z + horizontal);
                    // Rescue placements also need rescueSpace, garden placements need to fit
                    // inside the garden, and other placements need a sturdy top face below or
                    // companion support. Every candidate also needs a clear box and a position
                    // inside the world border.
                    if ((!rescue || DomainBarriers.rescueSpace(owner, box))
                            && (garden == null || DomainBarriers.fits(garden, box))
                            && (garden != null || owner.level().getBlockState(feet.below()).isFaceSturdy(owner.level(), feet.below(), Direction.UP)
                            || DomainBarriers.supportsCompanion(owner.level(), candidate, 1.1f))
                            && owner.level().noCollision(box)
                            && owner.level().getWorldBorder().isWithinBounds(feet)) {
                        position = candidate;
                        break;
                    }
                }
                if (position != null) break;
            }
            if (position != null) break;
        }
        if (position == null && void_ != null) position = findRescuePosition(owner, void_, desired);
        if (position == null) {
            if (!rescue) owner.sendOverlayMessage(Component.translatable("message.valmetra.mahoraga.no_space"));
            return false;
        }
        MahoragaEntity pet = new MahoragaEntity(ModEntities.MAHORAGA.get(), owner.level());
        if (shadow) pet.bindShadow(owner);
        else pet.bind(owner);
        pet.setPos(position);
        pet.setYRot(owner.getYRot());
        pet.setHealth(pet.getMaxHealth());
        if (shadow) {
            // The stored health under "MAHORAGA0" is scaled by the inheritance multiplier and
            // capped at max health. The default is max divided by the multiplier, so an unstored
            // value gives full health. Example: max 400, multiplier 2 and stored 150 give 300.
            float promised = owner.getData(TenShadowsData.HEALTH).getOrDefault("MAHORAGA0",
                    pet.getMaxHealth() / ShikigamiInheritance.multiplier(owner, Shikigami.MAHORAGA));
            pet.setHealth(Math.min(pet.getMaxHealth(), promised * ShikigamiInheritance.multiplier(owner, Shikigami.MAHORAGA)));
        }
        if (shadow) ShadowGarden.update(garden, pet);
        // The pet is registered as a companion with each domain the owner owns or currently stands
        // in.
        for (UnlimitedVoidEntity domain : DomainManager.domains()) {
            if (!owner.getUUID().equals(domain.ownerUuid()) && !domain.contains(owner.getBoundingBox().getCenter())) continue;
            DomainBarriers.registerCompanion(domain, pet);
        }
        // The map, the cooldown and the wheel flag change only if the level accepts the entity;
        // otherwise false is returned and no state changes.
        if (owner.level().addFreshEntity(pet)) {
            ACTIVE.put(owner.getUUID(), pet);
            if (shadow) {
                SHADOW_RECALLS.remove(owner.getUUID());
                TenShadows.sync(owner);
            } else {
                // Casting starts a 270-tick cooldown; hiding later extends it through readyAfter.
                cooldown(owner, 270);
                // Mark the worn wheel as summoned.
                WheelMemory.summoned(owner.getItemBySlot(EquipmentSlot.HEAD), true);
            }
            owner.sendOverlayMessage(Component.translatable(rescue ? "message.valmetra.mahoraga.void_rescue" : "message.valmetra.mahoraga.cast"));
            owner.level().playSound(null, pet.blockPosition(), SoundEvents.WARDEN_EMERGE,
                    SoundSource.PLAYERS, 0.8f, 0.8f);
            return true;
        }
        return false;
    }

    /**
     * Shadow deaths report to ShadowMahoraga and set no wheel lockout. Wheel deaths set a
     * 2400-tick cooldown and death lockout and reset every matching wheel copy. Both paths send an
     * empty adaptation payload with -1 to the owner and play the same burst and sound.
     */
    public static void killed(MahoragaEntity pet) {
        if (pet.shadowSummon()) {
            ACTIVE.remove(pet.ownerUuid(), pet);
            ShadowMahoraga.killed(pet.owner());
            if (pet.owner() != null) PacketDistributor.sendToPlayer(pet.owner(), new MahoragaAdaptationPayload("", -1));
            ((ServerLevel) pet.level()).sendParticles(ParticleTypes.CRIT, pet.getX(), pet.getEyeY() + 0.3, pet.getZ(), 40, 0.8, 0.35, 0.8, 0.18);
            pet.level().playSound(null, pet.blockPosition(), ModSounds.ADAPTATION_WHEEL_TURN.get(),
                    SoundSource.PLAYERS, 0.8f, 0.8f);
            return;
        }
        ACTIVE.remove(pet.ownerUuid(), pet);
        ServerPlayer owner = pet.owner();
        if (owner != null) {
            // Death imposes a much longer lockout, forcibly starts that global lockout,
            // and resets wheel progress to all-unknown for the next summon attempt.
            cooldown(owner, 2400);
            // The death lockout is written directly rather than through readyAfter, so it always
            // ends 2400 ticks from now.
            owner.setData(ModAttachments.MAHORAGA_DEATH_READY_AT,
                    owner.level().getGameTime() + 2400L);
            // The summoned wheel may be in the owner's normal storage, not only the head slot.
            // Clear every copy so adaptation cannot be retained by moving it to an unchecked slot.
            for (int slot = 0; slot < owner.getInventory().getContainerSize(); slot++) {
                ItemStack stack = owner.getInventory().getItem(slot);
                if (stack.is(SorcererEquipment.WHEEL.get()) && WheelMemory.knownId(stack).equals(pet.wheelId())) {
                    WheelMemory.resetAfterDeath(stack);
                }
            }
            PacketDistributor.sendToPlayer(owner, new MahoragaAdaptationPayload("", -1));
            // The head slot is checked through the equipment accessor as well, using the same
            // wheelId match.
            ItemStack head = owner.getItemBySlot(EquipmentSlot.HEAD);
            if (head.is(SorcererEquipment.WHEEL.get()) && WheelMemory.knownId(head).equals(pet.wheelId())) {
                WheelMemory.resetAfterDeath(head);
            }
            owner.sendOverlayMessage(Component.translatable("message.valmetra.mahoraga.wheel_returned"));
        }
        // The cast assumes this runs on the server side, where the entity's level is a
        // ServerLevel.
        ServerLevel level = (ServerLevel) pet.level();
        level.sendParticles(ParticleTypes.CRIT, pet.getX(), pet.getEyeY() + 0.3, pet.getZ(), 40, 0.8, 0.35, 0.8, 0.18);
        pet.level().playSound(null, pet.blockPosition(), ModSounds.ADAPTATION_WHEEL_TURN.get(),
                SoundSource.PLAYERS, 0.8f, 0.8f);
    }

    /**
     * Three passes run in order: the expired or offline recall entries are pruned, each mapped pet
     * is upkept or hidden, and then the wheel flags and the automatic rescue are handled for each
     * player.
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        SHADOW_RECALLS.entrySet().removeIf(entry -> entry.getValue() <= event.getServer().overworld().getGameTime()
                || event.getServer().getPlayerList().getPlayer(entry.getKey()) == null);
        // The loop iterates over a copy, because hide and remove change ACTIVE during it.
        for (MahoragaEntity pet : new ArrayList<>(ACTIVE.values())) {
            ServerPlayer owner = pet.owner();
            if (pet.shadowSummon()) {
                if (pet.isRemoved() || !pet.isAlive()) { ACTIVE.remove(pet.ownerUuid(), pet); continue; }
                Shikigami lane = Shikigami.MAHORAGA;
                if (owner == null || !owner.isAlive() || owner.isSpectator() || owner.level() != pet.level()
                        || (!AbilityManager.isMegumi(owner) && !YutaCopy.has(owner, lane.technique))
                        || !Progression.has(owner, lane.technique)
                        || PrisonManager.suppressed(owner)) { hide(owner, pet); continue; }
                // An owner who counts as Yuta pays a fixed 1.5 per tick; anyone else pays
                // lane.upkeep spread over 20 ticks, so an upkeep of 20 costs 1 per tick.
                float upkeep = AbilityManager.isYuta(owner) ? COPIED_UPKEEP_PER_TICK : lane.upkeep / 20f;
                // Running out of energy hides the pet on the same tick.
                if (!CursedEnergy.tryConsume(owner, upkeep)) { hide(owner, pet); continue; }
                MahoragaAdaptation.nearbyInfinity(pet);
                MahoragaDomainAdaptation.tick(pet, MahoragaAdaptation.wheel(pet));
                pet.syncWheel();
                continue;
            }
            if (pet.isRemoved() || !pet.isAlive()) {
                ACTIVE.remove(pet.ownerUuid(), pet);
                continue;
            }
            // Swapping to a different wheel also withdraws the pet, because the worn wheel's id
            // must equal the pet's wheelId.
            if (owner == null || !owner.isAlive() || owner.isSpectator() || owner.level() != pet.level()
                    || !AbilityManager.hasPower(owner) || AbilityManager.isToji(owner)
                    || !SorcererEquipment.wheel(owner)
                    || !WheelMemory.knownId(owner.getItemBySlot(EquipmentSlot.HEAD)).equals(pet.wheelId())
                    || !CursedEnergy.tryConsume(owner, MahoragaRules.ENERGY_PER_TICK)) {
                // Disconnect, death, dimension travel, spectator state, and cursed energy exhaustion are
                // all treated as an immediate withdrawal.
                hide(owner, pet);
                continue;
            }
            MahoragaAdaptation.nearbyInfinity(pet);
            MahoragaDomainAdaptation.tick(pet, MahoragaAdaptation.wheel(pet));
            pet.syncWheel();
        }
        for (ServerPlayer owner : event.getServer().getPlayerList().getPlayers()) {
            if (!SorcererEquipment.wheel(owner)) continue;
            ItemStack wheel = owner.getItemBySlot(EquipmentSlot.HEAD);
            WheelMemory.id(wheel);
            // A vanished or unloaded shikigami is no longer consuming the wheel, even if the
            // entity's best-effort death callback could not run during a crash or forced unload.
            if (!active(owner) && WheelMemory.summoned(wheel)) WheelMemory.summoned(wheel, false);
            // When no pet is active, domain adaptation ticks on the owner and the worn wheel.
            if (active(owner) || !owner.isAlive() || owner.isSpectator()
                    || !AbilityManager.hasPower(owner)
                    || AbilityManager.isToji(owner)) continue;
            MahoragaDomainAdaptation.tick(owner, wheel);
            UnlimitedVoidEntity hostile = hostileVoid(owner);
            if (hostile == null) continue;
            long now = owner.level().getGameTime();
            // Automatic rescue needs full void adaptation, no death lockout and a nearly elapsed cooldown.
            if (WheelMemory.resistance(wheel, "gojo_void") < 0.9999f
                    || owner.getData(ModAttachments.MAHORAGA_DEATH_READY_AT) > now
                    || owner.getData(ModAttachments.MAHORAGA_READY_AT) - now > 360
                    || !CursedEnergy.hasEnough(owner, 0.025f)) continue;
            // Passing the hostile void lets summon fall back to the ring search and keeps a failed
            // rescue silent.
            summon(owner, hostile, false);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // The static stores would otherwise keep entities and owners from a stopped server, since
        // they outlive any one server in the same JVM.
        ACTIVE.clear();
        SHADOW_RECALLS.clear();
        MahoragaAdaptation.clear();
    }

    private MahoragaSummoning() {}
}
