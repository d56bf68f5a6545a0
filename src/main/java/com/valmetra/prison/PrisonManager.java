/*
 * Runs the prison-realm feature on the server: it binds realm items to persisted PrisonData
 * entries, lets the holder pick a target through a client menu, places vessel entities, seals the
 * target into a cell in the prison dimension and later returns them. PrisonRealmEntity drives
 * vesselTick, which moves a vessel through numbered phases (1 and 2 lock the target, 4 cools down
 * back to 0, 5 is a short-lived release gate) and refreshes per-player Lock records. The server
 * tick handler then prunes those maps, expires sentences, keeps prisoners inside their cells and
 * sends status packets. Static maps hold transient state keyed by player UUID or target string,
 * while PrisonData holds what persists, so most entry points re-read the entry by id before
 * acting. Event handlers cancel damage, death and interaction for protected or imprisoned players.
 */
package com.valmetra.prison;

import com.valmetra.ValmeTra;
import com.valmetra.ability.AbilityManager;
import com.valmetra.ability.AutoRct;
import com.valmetra.ability.BodyReinforcement;
import com.valmetra.ability.CombatMode;
import com.valmetra.ability.DomainAmplification;
import com.valmetra.ability.MahoragaSummoning;
import com.valmetra.ability.SixEyes;
import com.valmetra.domain.DomainManager;
import com.valmetra.domain.ShrineManager;
import com.valmetra.domain.SimpleDomain;
import com.valmetra.entity.ModEntities;
import com.valmetra.entity.PrisonRealmEntity;
import com.valmetra.jogo.JogoAbilities;
import com.valmetra.mahito.IdleTransfiguration;
import com.valmetra.network.PrisonMenuPayload;
import com.valmetra.network.PrisonSealTimerPayload;
import com.valmetra.network.PrisonStatusPayload;
import com.valmetra.power.ModAttachments;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "valmetra")
public final class PrisonManager {
    /**
     * Being in this dimension is all imprisoned() checks, so any player standing in it counts as a
     * prisoner.
     */
    public static final ResourceKey<Level> DIMENSION = ResourceKey.create(Registries.DIMENSION, ValmeTra.id("prison_realm"));
    /**
     * Player UUID to the vessel holding them; a lock counts only while its seen time is at most 2
     * ticks old, so vesselTick must refresh it every tick or it lapses.
     */
    private static final Map<UUID, Lock> LOCKS = new HashMap<>();
    /**
     * Target UUID string to the vessel currently capturing that player; open() refuses a second
     * capture while this vessel is in phase 1 or 2, and tick drops it once it leaves those phases.
     */
    private static final Map<String, PrisonRealmEntity> RESERVED = new HashMap<>();
    /**
     * Ticks left before an in-cell prisoner's status switches from the entry display (phase 3) to
     * the sentence countdown; enter sets 90 and tick counts down by one.
     */
    private static final Map<UUID, Integer> WAKE = new HashMap<>();
    /**
     * realm is the holding vessel, at the position the player is pinned to, and seen the game time
     * of the last refresh.
     */
    private record Lock(PrisonRealmEntity realm, Vec3 at, long seen) {}
    /**
     * gate is the phase-5 entity spawned on return, at the safe spot the player is pinned to, and
     * until the game time the hold ends.
     */
    private record Release(PrisonRealmEntity gate, Vec3 at, long until) {}
    private static final Map<UUID, Release> RELEASES = new HashMap<>();
    /**
     * Players suppressed on the previous tick, kept so a single clearing status (phase 0) is sent
     * on the tick they stop being suppressed.
     */
    private static final Set<UUID> PREVIOUS = new HashSet<>();
    /**
     * Players inside a vessel field on the previous tick, so interrupt fires only on the tick a
     * player enters a field.
     */
    private static final Set<UUID> FIELD_PLAYERS = new HashSet<>();
    private PrisonManager() {}

    /**
     * Main hand wins when both hands hold a realm item; EMPTY means neither does.
     */
    private static ItemStack held(ServerPlayer p) {
        return PrisonItems.realm(p.getMainHandItem()) ? p.getMainHandItem()
                : PrisonItems.realm(p.getOffhandItem()) ? p.getOffhandItem() : ItemStack.EMPTY;
    }
    public static boolean imprisoned(Player p) { return p.level().dimension().equals(DIMENSION); }
    public static boolean releasing(Player p) {
        // The same-level check is needed because until is compared against the player's level
        // time, which matches the gate's only in the same level.
        Release r = RELEASES.get(p.getUUID()); return r != null && p.level() == r.gate.level() && p.level().getGameTime() < r.until;
    }
    /**
     * Ticks left in the release hold, never negative; for example until 1060 at game time 1000
     * gives 60.
     */
    public static int releaseRemaining(Player p) {
        Release r = RELEASES.get(p.getUUID()); return r != null && p.level() == r.gate.level() ? (int)Math.max(0, r.until - p.level().getGameTime()) : 0;
    }
    /**
     * Only a phase-2 lock pins the player; one refreshed at time T counts at T, T+1 and T+2, so a
     * vessel that stops refreshing frees the player within three ticks.
     */
    public static boolean immobilized(Player p) {
        if (releasing(p)) return true;
        Lock l = LOCKS.get(p.getUUID());
        return l != null && !l.realm.isRemoved() && l.realm.phase() == 2 && p.level() == l.realm.level()
                && p.level().getGameTime() - l.seen < 3;
    }
    public static void hold(ServerPlayer p) {
        if (!immobilized(p)) return;
        // When both apply, the release position takes precedence over the lock position.
        Vec3 at = releasing(p) ? RELEASES.get(p.getUUID()).at : LOCKS.get(p.getUUID()).at;
        p.stopRiding(); p.stopUsingItem(); p.setSprinting(false); p.setDeltaMovement(Vec3.ZERO);
        p.fallDistance = 0;
        // Teleports only after drift beyond 0.0001 blocks (squared distance 1e-8), so a still
        // player is not sent a teleport packet every tick.
        if (p.position().distanceToSqr(at) > 1.0E-8) p.connection.teleport(at.x, at.y, at.z,
                p.getYRot(), p.getXRot());
    }
    /**
     * Unlike immobilized, a fresh lock in any phase counts, so a target in the phase-1 countdown
     * is already confined.
     */
    private static boolean confined(Player p) {
        Lock l = LOCKS.get(p.getUUID());
        return imprisoned(p) || releasing(p) || (l != null && !l.realm.isRemoved()
                && p.level() == l.realm.level() && p.level().getGameTime() - l.seen < 3);
    }
    /**
     * Only vessels within the 12-block inflated box are tested; vessels for back items and phase-5
     * gates create no field, and PrisonRules.inside decides the radius from squared distance.
     */
    public static boolean inField(Player p) {
        return !p.level().getEntitiesOfClass(PrisonRealmEntity.class, p.getBoundingBox().inflate(12),
                v -> v.isAlive() && !v.isRemoved() && !v.back() && v.phase() != 5
                        && PrisonRules.inside(v.position().distanceToSqr(p.position()))).isEmpty();
    }
    public static boolean suppressed(Player p) { return confined(p) || inField(p); }
    /**
     * Unlike immobilized this ignores the lock's age, so a stale phase-2 lock still protects until
     * tick prunes it.
     */
    public static boolean protectedFromDamage(Player p) {
        Lock l = LOCKS.get(p.getUUID());
        return imprisoned(p) || releasing(p) || (l != null && !l.realm.isRemoved()
                && l.realm.phase() == 2 && p.level() == l.realm.level());
    }

    public static void say(ServerPlayer p, String key) {
        p.sendOverlayMessage(Component.translatable("message.valmetra.prison." + key));
    }

    /**
     * Reads the creator UUID string written by claim or pickup; an item without one yields an
     * empty string.
     */
    private static String creator(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getStringOr("prison_creator", "");
    }

    /**
     * The first player to claim an unmarked item is stamped as its creator. Back items only look
     * up their bound entry, which may be null. An unbound front item gets a fresh UUID and a new
     * entry at the player's position with the next free cell.
     */
    public static PrisonData.Entry claim(ServerPlayer p, ItemStack stack) {
        if (!PrisonItems.realm(stack)) return null;
        if (creator(stack).isEmpty()) CustomData.update(DataComponents.CUSTOM_DATA, stack,
                t -> t.putString("prison_creator", p.getUUID().toString()));
        if (PrisonItems.back(stack)) return PrisonData.get(p.level().getServer()).entries.get(PrisonItems.id(stack));
        PrisonData data = PrisonData.get(p.level().getServer());
        PrisonData.Entry e = data.entries.get(PrisonItems.id(stack));
        // A front item whose bound id is no longer in data returns null rather than getting a
        // replacement entry.
        if (e == null && PrisonItems.id(stack).isEmpty()) {
            String id = UUID.randomUUID().toString();
            PrisonItems.bind(stack, id);
            // creator(stack) is non-empty here because it was stamped above.
            e = new PrisonData.Entry(id, creator(stack), "", "", p.level().dimension().identifier().toString(),
                    p.getX(), p.getY(), p.getZ(), 0, data.nextCell(), false, false, false, "");
            data.put(e);
        }
        return e;
    }

    /**
     * Called for a stack a player carries: items whose entry is gone or broken are deleted by
     * setting the count to 0, and a sealed front item not placed as a vessel records the carrier's
     * position as the prison's location.
     */
    public static void carried(ServerPlayer p, ItemStack stack) {
        String id = PrisonItems.id(stack);
        if (id.isEmpty()) return;
        PrisonData data = PrisonData.get(p.level().getServer());
        PrisonData.Entry e = data.entries.get(id);
        if (e == null || e.broken()) { stack.setCount(0); return; }
        decorate(stack, e);
        if (PrisonItems.back(stack)) return;
        if (e.sealed() && !e.placed()) locate(data, e, p.level(), p.position(), false, "");
    }
    /**
     * Writes the entry only when dimension, placement flag, vessel id or position changed; the
     * 0.0001 squared threshold means moves under 0.01 blocks are ignored, which avoids rewriting
     * data on every call.
     */
    private static void locate(PrisonData data, PrisonData.Entry e, ServerLevel level, Vec3 pos,
            boolean placed, String vessel) {
        if (!e.dimension().equals(level.dimension().identifier().toString())
                || new Vec3(e.x(), e.y(), e.z()).distanceToSqr(pos) > 0.0001
                || e.placed() != placed || !e.vessel().equals(vessel)) {
            data.put(e.location(level.dimension().identifier().toString(), pos.x, pos.y, pos.z, placed, vessel));
        }
    }
    /**
     * Mirrors the entry's name and sealed flag into the item tag that tooltip reads, writing only
     * when either differs.
     */
    private static void decorate(ItemStack stack, PrisonData.Entry e) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA,
                CustomData.EMPTY).copyTag();
        if (!tag.getStringOr("prison_target", "").equals(e.name())
                || tag.getBooleanOr("prison_occupied", false) != e.sealed()) {
            CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> {
                t.putString("prison_target", e.name());
                t.putBoolean("prison_occupied", e.sealed());
            });
        }
    }

    /**
     * Action 1 is a selection from the menu and action 0 the use key; with a realm item in hand
     * the menu opens, otherwise the player's own front vessels hit by an 8-block ray from the eye
     * are candidates and the nearest one is opened.
     */
    public static void action(ServerPlayer p, int action, String selected) {
        if (confined(p) || !p.isAlive() || p.isSpectator()) return;
        if (action == 1) { select(p, selected); return; }
        if (action != 0) return;
        if (!held(p).isEmpty()) { menu(p); return; }
        Vec3 eye = p.getEyePosition(), look = eye.add(p.getLookAngle().scale(8));
        List<PrisonRealmEntity> candidates = p.level().getEntitiesOfClass(PrisonRealmEntity.class,
                p.getBoundingBox().inflate(8), e -> !e.back() && e.creator != null
                        && e.creator.equals(p.getUUID())
                        && e.getBoundingBox().inflate(0.7).clip(p.getEyePosition(), look).isPresent());
        if (candidates.isEmpty()) { say(p, "look"); return; }
        candidates.sort(Comparator.comparingDouble(p::distanceToSqr));
        open(p, candidates.getFirst());
    }

    /**
     * Refuses non-creators, spent entries and sealed front items. A back item lists every sealed,
     * unbroken entry by target id; a front item lists online players other than the holder who are
     * neither spectators nor imprisoned.
     */
    public static void menu(ServerPlayer p) {
        if (confined(p)) return;
        ItemStack stack = held(p);
        if (stack.isEmpty()) return;
        PrisonData.Entry e = claim(p, stack);
        if (!creator(stack).equals(p.getUUID().toString())) { say(p, "owner"); return; }
        // Back items skip the sealed check because choosing a sealed entry is how they pick a
        // prisoner.
        if (e != null && (e.broken() || (!PrisonItems.back(stack) && e.sealed()))) {
            say(p, e.broken() ? "spent" : "occupied"); return;
        }
        JsonArray list = new JsonArray();
        boolean back = PrisonItems.back(stack);
        if (back) { for (PrisonData.Entry r : PrisonData.get(p.level().getServer()).entries.values()) {
            if (r.sealed() && !r.broken()) candidate(list, r.target(), r.name());
        } } else {
            for (ServerPlayer c : p.level().getServer().getPlayerList().getPlayers()) {
                if (c != p && !c.isSpectator() && !imprisoned(c))
                    candidate(list, c.getUUID().toString(), c.getGameProfile().name());
            }
        }
        PacketDistributor.sendToPlayer(p, new PrisonMenuPayload(back, list.toString()));
    }
    /**
     * Caps the list at 128 rows; later candidates are dropped silently.
     */
    private static void candidate(JsonArray list, String id, String name) {
        if (list.size() >= 128) return;
        JsonObject row = new JsonObject(); row.addProperty("id", id); row.addProperty("name", name);
        list.add(row);
    }
    /**
     * A back item rebinds to the first sealed, unbroken entry whose target matches; a front item
     * sets the target on its own unsealed, unplaced entry. Strings that are not valid UUIDs are
     * ignored.
     */
    private static void select(ServerPlayer p, String selected) {
        ItemStack stack = held(p); if (stack.isEmpty()) return;
        PrisonData.Entry entry = claim(p, stack);
        if (!creator(stack).equals(p.getUUID().toString())) return;
        PrisonData data = PrisonData.get(p.level().getServer());
        if (PrisonItems.back(stack)) {
            for (PrisonData.Entry e : data.entries.values())
                if (e.target().equals(selected) && e.sealed() && !e.broken()) {
                    PrisonItems.bind(stack, e.id()); decorate(stack, e); say(p, "selected"); return;
                }
        } else if (entry != null && !entry.sealed() && !entry.broken() && !entry.placed()) {
            UUID id; try { id = UUID.fromString(selected); } catch (IllegalArgumentException ex) { return; }
            ServerPlayer target = p.level().getServer().getPlayerList().getPlayer(id);
            if (target == null || target == p || imprisoned(target) || target.isSpectator()) return;
            PrisonData.Entry updated = entry.target(selected, target.getGameProfile().name());
            data.put(updated); decorate(stack, updated); say(p, "selected");
        }
    }

    /**
     * Checks run in order: a chosen target, a front item not already placed, ownership of an
     * unsealed front entry, creatorship for back items, then a free 0.7 by 0.68 block box at the
     * spot. The stack shrinks only after the vessel is added to the level.
     */
    public static boolean place(ServerPlayer p, ItemStack stack, Vec3 at) {
        if (confined(p) || p.isSpectator() || !p.isAlive()) return false;
        PrisonData.Entry e = claim(p, stack);
        boolean back = PrisonItems.back(stack);
        if (e == null || e.broken() || e.target().isEmpty()) { say(p, "choose"); return false; }
        if (!back && e.placed()) { say(p, "placed"); return false; }
        if (!back && !e.sealed() && !e.owner().equals(p.getUUID().toString())) { say(p, "owner"); return false; }
        if (back && !creator(stack).equals(p.getUUID().toString())) return false;
        if (!p.level().noCollision(new AABB(at.x - .35, at.y + .02, at.z - .35, at.x + .35, at.y + .7, at.z + .35))) {
            say(p, "space"); return false;
        }
        PrisonRealmEntity vessel = ModEntities.PRISON_REALM.get().create(p.level(), EntitySpawnReason.TRIGGERED);
        // UUID.fromString needs the creator string, which claim above has stamped.
        vessel.setup(e.id(), UUID.fromString(creator(stack)), back, at, p.getYRot());
        if (!p.level().addFreshEntity(vessel)) return false;
        // vesselTick discards any front vessel whose UUID differs from the entry's recorded
        // vessel, so this record must be written for the vessel to survive.
        if (!back) locate(PrisonData.get(p.level().getServer()), e, p.level(), at, true, vessel.getUUID().toString());
        stack.shrink(1); sound(vessel, SoundEvents.END_PORTAL_FRAME_FILL, 0.60F);
        return true;
    }

    /**
     * Only within 4 blocks (16 squared) and only while the vessel is idle in phase 0. The rebuilt
     * item is added to the inventory before the vessel is discarded, so a full inventory leaves
     * the vessel in place.
     */
    public static void pickup(ServerPlayer p, PrisonRealmEntity vessel) {
        if (confined(p) || p.distanceToSqr(vessel) > 16 || vessel.phase() != 0) return;
        PrisonData data = PrisonData.get(p.level().getServer());
        PrisonData.Entry e = data.entries.get(vessel.realmId());
        if (e == null || e.broken()) return;
        ItemStack stack = (vessel.back() ? PrisonItems.BACK : PrisonItems.FRONT).toStack();
        PrisonItems.bind(stack, e.id());
        // A vessel with no creator falls back to the entry owner as the item's creator.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> t.putString("prison_creator", vessel.creator == null ? e.owner() : vessel.creator.toString()));
        decorate(stack, e);
        if (!p.getInventory().add(stack)) { say(p, "full"); return; }
        // Moving the location back to the player with placed false detaches the front entry from
        // this vessel.
        if (!vessel.back()) locate(data, e, p.level(), p.position(), false, "");
        vessel.discard(); sound(p, SoundEvents.ITEM_PICKUP, 0.7F);
    }

    /**
     * Starts a capture: the entry must be unsealed and unspent, the vessel idle, and the caller
     * the entry's owner, and the target must be online, not a spectator and not already
     * imprisoned.
     */
    public static void open(ServerPlayer owner, PrisonRealmEntity vessel) {
        PrisonData data = PrisonData.get(owner.level().getServer());
        PrisonData.Entry e = data.entries.get(vessel.realmId());
        if (e == null || e.broken() || e.sealed() || vessel.phase() != 0
                || !e.owner().equals(owner.getUUID().toString())) { say(owner, "occupied"); return; }
        ServerPlayer target = player(owner.level().getServer(), e.target());
        if (target == null || target.isSpectator() || imprisoned(target)) { say(owner, "offline"); return; }
        PrisonRealmEntity reserved = RESERVED.get(e.target());
        // Refused while another vessel for the same target is in phase 1 or 2 or any sealed entry
        // already holds that target.
        if ((reserved != null && !reserved.isRemoved() && (reserved.phase() == 1 || reserved.phase() == 2))
                || data.entries.values().stream().anyMatch(r -> r.sealed() && r.target().equals(e.target()))) {
            say(owner, "occupied"); return;
        }
        // A leftover reservation is replaced, and its owner's seal timer is cleared first.
        if (reserved != null) sendSealTimer(reserved, 0, false);
        RESERVED.put(e.target(), vessel); vessel.phase(1, target.getId());
        sound(vessel, SoundEvents.BEACON_ACTIVATE, 0.65F);
        updateSealTimer(vessel, inCaptureRadius(vessel, target));
    }
    /**
     * True only for a living, non-spectator, free target in the vessel's level within the radius
     * PrisonRules.inside accepts.
     */
    private static boolean inCaptureRadius(PrisonRealmEntity vessel, ServerPlayer target) {
        return target != null && target.isAlive() && !target.isSpectator()
                && !imprisoned(target) && target.level() == vessel.level()
                && PrisonRules.inside(vessel.position().distanceToSqr(target.position()));
    }
    /**
     * Timer packets go only to the vessel's creator, and only while they are online.
     */
    private static void sendSealTimer(PrisonRealmEntity vessel, int ticks, boolean inRange) {
        if (vessel.creator == null) return;
        ServerPlayer owner = ((ServerLevel) vessel.level()).getServer()
                .getPlayerList().getPlayer(vessel.creator);
        if (owner != null) PacketDistributor.sendToPlayer(owner,
                new PrisonSealTimerPayload(vessel.getId(), ticks, inRange));
    }
    private static void updateSealTimer(PrisonRealmEntity vessel, boolean inside) {
        // In phase 1 an in-range target also faces phase 2's 80 ticks, so the timer shows time to
        // sealing; for example age 40 with the target inside sends 112 - 40 + 80 = 152.
        if (vessel.phase() == 1) sendSealTimer(vessel, 112 - vessel.age() + (inside ? 80 : 0), inside);
        else if (vessel.phase() == 2) sendSealTimer(vessel, 80 - vessel.age(), true);
    }

    /**
     * Phase-5 gates only face their victim and vanish at age 60. Other vessels die with a missing
     * or broken entry; front vessels also die unless they are the entry's recorded placed vessel.
     * Phase 4 returns to idle at age 30, phase 1 pins and slows a target in range until age 112,
     * and phase 2 holds them until age 80, then seals the entry.
     */
    public static void vesselTick(PrisonRealmEntity vessel) {
        ServerLevel level = (ServerLevel) vessel.level();
        if (vessel.phase() == 5) {
            if (vessel.age() >= 60) vessel.discard();
            else if (level.getEntity(vessel.victim()) instanceof LivingEntity target) vessel.face(target);
            return;
        }
        PrisonData data = PrisonData.get(level.getServer());
        PrisonData.Entry e = data.entries.get(vessel.realmId());
        if (e == null || e.broken()) { vessel.discard(); return; }
        // This keeps at most one live front vessel per entry: pickup or a new placement leaves the
        // old one unmatched.
        if (!vessel.back() && (!e.placed() || !e.vessel().equals(vessel.getUUID().toString()))) {
            vessel.discard();
            return;
        }
        ServerPlayer target = player(level.getServer(), e.target());
        if (!vessel.back() && target != null && target.isAlive() && target.level() == level && !imprisoned(target)) vessel.face(target);
        if (vessel.phase() == 4) {
            if (vessel.age() >= 30) vessel.phase(0, -1);
            return;
        }
        // Back vessels and idle front vessels do no capture work.
        if (vessel.back() || vessel.phase() == 0) return;
        boolean inside = inCaptureRadius(vessel, target);
        if (vessel.phase() == 1) {
            if (inside) {
                lock(target, vessel, target.position());
                // Slowness amplifier 3 lasting 8 ticks, reapplied each tick so it holds only while
                // the target stays in range.
                target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 8, 3, false, false, true));
                status(target, 1, 112 - vessel.age(), vessel.position());
            }
            if (vessel.age() >= 112) {
                // A target out of range at age 112 sends the vessel to cooldown and drops every
                // lock it holds.
                if (inside && !imprisoned(target)) {
                    vessel.phase(2, target.getId());
                    lock(target, vessel, target.position());
                    hold(target); PacketDistributor.sendToPlayer(target, new PrisonStatusPayload(2, 80, target.position()));
                    sound(vessel, SoundEvents.WARDEN_TENDRIL_CLICKS, 1.0F);
                } else {
                    vessel.phase(4, -1); LOCKS.values().removeIf(l -> l.realm == vessel);
                }
            }
        } else if (vessel.phase() == 2) {
            // The lock is refreshed whatever the target's distance, so leaving the radius in phase
            // 2 does not free them.
            if (target != null) {
                Lock old = LOCKS.get(target.getUUID());
                // Keeps the position frozen when phase 2 began; only without a lock from this
                // vessel does the current position become the anchor.
                Vec3 at = old != null && old.realm == vessel ? old.at : target.position();
                lock(target, vessel, at); hold(target);
                status(target, 2, 80 - vessel.age(), at);
            }
            if (vessel.age() >= 80) {
                // Without a loaded prison dimension, sealing is abandoned and the vessel cools
                // down.
                if (level.getServer().getLevel(DIMENSION) == null) { vessel.phase(4, -1); return; }
                // The deadline is 2,400,000 ticks ahead, a hundred 24,000-tick days.
                data.put(e.seal(level.getGameTime() + 24_000 * 100));
                // After sealing, confinement comes from being in the prison dimension rather than
                // from a lock.
                LOCKS.remove(UUID.fromString(e.target()));
                // Re-reads the entry because e is still the record from before seal() was stored.
                if (target != null) enter(target, data.entries.get(e.id()));
                vessel.phase(4, -1); sound(vessel, SoundEvents.RESPAWN_ANCHOR_CHARGE, 1.0F);
            }
        }
        // Timer updates are throttled to every fifth tick of vessel age.
        if (vessel.age() % 5 == 0) updateSealTimer(vessel, inside);
    }
    /**
     * Interrupts only when the lock is new or moves to another vessel, not on each per-tick
     * refresh.
     */
    private static void lock(ServerPlayer p, PrisonRealmEntity v, Vec3 at) {
        Lock previous = LOCKS.put(p.getUUID(), new Lock(v, at, p.level().getGameTime()));
        if (previous == null || previous.realm != v) interrupt(p);
    }
    /**
     * Shuts down every active technique, domain, summon, combat mode and the Six Eyes flag,
     * syncing the last to the client.
     */
    private static void interrupt(ServerPlayer p) {
        JogoAbilities.clear(p); IdleTransfiguration.disable(p);
        AbilityManager.interruptTechniques(p, true); BodyReinforcement.disable(p); AutoRct.disable(p);
        DomainAmplification.disable(p); SimpleDomain.stop(p); DomainManager.closeFor(p); ShrineManager.closeFor(p);
        MahoragaSummoning.withdraw(p); CombatMode.set(p, false);
        AbilityManager.cancelCastEntities(p);
        p.setData(ModAttachments.SIX_EYES, false); SixEyes.sync(p);
    }
    /**
     * A sealed entry is released and its vessel removed; a back vessel is just removed; false
     * leaves a front vessel of an unsealed entry in place.
     */
    public static boolean spear(PrisonRealmEntity v) {
        PrisonData d = PrisonData.get(((ServerLevel) v.level()).getServer());
        PrisonData.Entry e = d.entries.get(v.realmId());
        if (e != null && e.sealed()) { release(((ServerLevel) v.level()).getServer(), e); v.discard(); return true; }
        if (v.back()) { v.discard(); return true; }
        return false;
    }
    /**
     * For a front vessel, a sealed entry is released and an unsealed one has its target cleared
     * before release() is applied; either way all locks held by this vessel are dropped.
     */
    public static void destroy(PrisonRealmEntity v) {
        MinecraftServer server = ((ServerLevel) v.level()).getServer();
        PrisonData d = PrisonData.get(server); PrisonData.Entry e = d.entries.get(v.realmId());
        if (e != null && !v.back()) {
            if (e.sealed()) release(server, e);
            else d.put(e.target("", "").release());
        }
        LOCKS.values().removeIf(l -> l.realm == v);
    }
    public static void release(MinecraftServer server, PrisonData.Entry e) {
        // Unsealed or spent entries are ignored, so repeated calls do nothing.
        if (!e.sealed() || e.broken()) return;
        PrisonLocations.refresh(server);
        PrisonData data = PrisonData.get(server);
        // Works on the stored copy, since the passed entry may be stale.
        e = data.entries.get(e.id()); data.put(e.release());
        // Every vessel bound to this realm id in every level is discarded, not just the one that
        // triggered the release.
        for (ServerLevel level : server.getAllLevels())
            for (Entity entity : level.getAllEntities())
                if (entity instanceof PrisonRealmEntity v && v.realmId().equals(e.id())) v.discard();
        PrisonLocations.invalidate(server, e.id());
        ServerPlayer target = player(server, e.target());
        // Only an online target is returned here; the tick loop handles a later login if the entry
        // still targets them.
        if (target != null) returnPlayer(target, e.release());
    }

    /**
     * Returns null for ids that are empty or not valid UUIDs, as well as for offline players.
     */
    private static ServerPlayer player(MinecraftServer s, String id) {
        try { return s.getPlayerList().getPlayer(UUID.fromString(id)); } catch (IllegalArgumentException e) { return null; }
    }
    /**
     * Builds the cell if needed, then drops the player at its centre at y 66 facing yaw 180 and
     * starts the 90-tick wake period with a phase-3 status, which status always sends.
     */
    private static void enter(ServerPlayer p, PrisonData.Entry e) {
        ServerLevel level = p.level().getServer().getLevel(DIMENSION); if (level == null) return;
        interrupt(p); p.stopRiding(); p.closeContainer(); buildCell(level, e.cell());
        int x = PrisonRules.cellX(e.cell()), z = PrisonRules.cellZ(e.cell());
        p.teleportTo(level, x + .5, 66, z + .5, Set.of(), 180, 0, true);
        p.setDeltaMovement(Vec3.ZERO); p.fallDistance = 0; WAKE.put(p.getUUID(), 90);
        status(p, 3, 90, p.position());
    }
    /**
     * Resolves the saved dimension, falling back to the overworld when the id cannot be parsed or
     * the level does not exist. The player goes to a safe spot while the gate spawns at the exact
     * saved position; if the gate cannot be added, no hold starts and the client status is cleared
     * instead.
     */
    private static void returnPlayer(ServerPlayer p, PrisonData.Entry e) {
        MinecraftServer server = p.level().getServer(); ServerLevel level;
        try { level = server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(e.dimension()))); }
        catch (Exception ex) { level = null; }
        if (level == null) level = server.overworld();
        Vec3 at = safe(level, new Vec3(e.x(), e.y(), e.z()));
        p.teleportTo(level, at.x, at.y, at.z, Set.of(), p.getYRot(), p.getXRot(), true);
        p.setDeltaMovement(Vec3.ZERO); p.fallDistance = 0; LOCKS.remove(p.getUUID()); WAKE.remove(p.getUUID()); interrupt(p);
        PrisonRealmEntity gate = ModEntities.PRISON_REALM.get().create(level, EntitySpawnReason.TRIGGERED);
        gate.setup(e.id(), null, false, new Vec3(e.x(), e.y(), e.z()), p.getYRot());
        gate.phase(5, p.getId()); gate.face(p);
        if (level.addFreshEntity(gate)) {
            RELEASES.put(p.getUUID(), new Release(gate, at, level.getGameTime() + 60));
            PacketDistributor.sendToPlayer(p, new PrisonStatusPayload(5, 60, gate.position()));
        } else status(p, 0, 0, at);
        // The target id is cleared while the name is kept, so this entry no longer matches the
        // player in tick or login.
        PrisonData.get(server).put(e.target("", e.name()));
        say(p, "free"); sound(p, SoundEvents.GLASS_BREAK, 0.8F);
    }
    /**
     * Loads the chunk first, then scans 12 layers upward from the saved block, each as a 5 by 5
     * grid, returning the bottom centre of the first block with a clear 0.6 by 1.8 box; lower
     * layers win. With no clear spot it returns the point two blocks up.
     */
    private static Vec3 safe(ServerLevel level, Vec3 at) {
        BlockPos first = BlockPos.containing(at); level.getChunkAt(first);
        for (int dy = 0; dy < 12; dy++) for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
            BlockPos p = first.offset(x, dy, z);
            if (level.noCollision(new AABB(p.getX() + .2, p.getY(), p.getZ() + .2,
                    p.getX() + .8, p.getY() + 1.8, p.getZ() + .8))) return Vec3.atBottomCenterOf(p);
        }
        return at.add(0, 2, 0);
    }
    public static void buildCell(ServerLevel level, int index) {
        int x = PrisonRules.cellX(index), z = PrisonRules.cellZ(index);
        // Bedrock under the cell centre means this cell has already been built.
        if (level.getBlockState(new BlockPos(x, 63, z)).is(Blocks.BEDROCK)) return;
        // A 21 by 21 by 16 block volume from y 63 to 78: bedrock on the outer ring, floor and
        // ceiling, polished deepslate at y 64, black concrete on the ring at distance 9 and at y
        // 77, and air elsewhere. That leaves open space at distance 8 or less for y 65 to 76, the
        // bounds tick enforces.
        for (int dx = -10; dx <= 10; dx++) for (int dz = -10; dz <= 10; dz++) for (int y = 63; y <= 78; y++) {
            boolean shell = y == 63 || y == 78 || Math.abs(dx) == 10 || Math.abs(dz) == 10;
            Block b = shell ? Blocks.BEDROCK : y == 64 ? Blocks.POLISHED_DEEPSLATE : Blocks.AIR;
            if (!shell && (y == 77 || Math.abs(dx) == 9 || Math.abs(dz) == 9)) b = Blocks.CONCRETE.pick(DyeColor.BLACK);
            // Wall blocks at distance 8 become bone above y 65 where dx + dz is a multiple of 7,
            // for example dx 8, dz -1.
            if (!shell && y > 65 && (Math.abs(dx) == 8 || Math.abs(dz) == 8) && Math.floorMod(dx + dz, 7) == 0) b = Blocks.BONE_BLOCK;
            // Floor tiles where dx² + dz² is a multiple of 11 become calcite; the centre (0, 0) is
            // one.
            if (y == 64 && (dx * dx + dz * dz) % 11 == 0) b = Blocks.CALCITE;
            // Flag 2 sends each change to clients without neighbour block updates.
            level.setBlock(new BlockPos(x + dx, y, z + dz), b.defaultBlockState(), 2);
        }
        // Bone pillars at offsets -8, -4, 0, 4 and 8 along all four inner walls, from y 65 to 75.
        for (int i = -8; i <= 8; i += 4) for (int y = 65; y < 76; y++) {
            for (int s : new int[]{-8, 8}) {
                level.setBlock(new BlockPos(x + i, y, z + s), Blocks.BONE_BLOCK.defaultBlockState(), 2);
                level.setBlock(new BlockPos(x + s, y, z + i), Blocks.BONE_BLOCK.defaultBlockState(), 2);
            }
        }
        for (int i = -7; i <= 7; i += 3) { // skulls along two walls
            level.setBlock(new BlockPos(x + i, 65, z - 7), Blocks.SKELETON_SKULL.defaultBlockState(), 2);
            level.setBlock(new BlockPos(x - 7, 66, z + i), Blocks.SKELETON_SKULL.defaultBlockState(), 2);
        }
        // A light in the centre of the ceiling layer.
        level.setBlock(new BlockPos(x, 77, z), Blocks.SEA_LANTERN.defaultBlockState(), 2);
    }
    /**
     * Sent only on every fifth player tick, except phases 0 and 3, which are one-off messages and
     * must not be skipped.
     */
    private static void status(ServerPlayer p, int phase, int ticks, Vec3 at) {
        if (p.tickCount % 5 == 0 || phase == 0 || phase == 3)
            PacketDistributor.sendToPlayer(p, new PrisonStatusPayload(phase, ticks, at));
    }
    /**
     * A null player makes the sound audible to everyone nearby, including the triggering player.
     */
    private static void sound(Entity e, SoundEvent sound, float pitch) {
        e.level().playSound(null, e.getX(), e.getY(), e.getZ(), sound, SoundSource.BLOCKS, 0.7F, pitch);
    }

    /**
     * Order matters: expired release holds, stale locks and idle reservations are pruned first,
     * due sentences expire, then each player is handled for field entry, suppression changes,
     * release holds and cell keeping.
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer(); PrisonData data = PrisonData.get(server);
        long now = server.overworld().getGameTime();
        RELEASES.entrySet().removeIf(entry -> {
            Release r = entry.getValue(); ServerPlayer p = server.getPlayerList().getPlayer(entry.getKey());
            // A gate is discarded when its player logs out, changes level or the hold ends.
            if (p == null || p.level() != r.gate.level() || r.gate.level().getGameTime() >= r.until) {
                r.gate.discard(); return true;
            }
            return false;
        });
        // Dropping locks older than 2 ticks matches the under-3-tick freshness test in immobilized
        // and confined.
        LOCKS.entrySet().removeIf(k -> k.getValue().realm.isRemoved()
                || k.getValue().realm.level().getGameTime() - k.getValue().seen > 2);
        RESERVED.values().removeIf(v -> {
            if (!v.isRemoved() && (v.phase() == 1 || v.phase() == 2)) return false;
            sendSealTimer(v, 0, false); return true;
        });
        // Copied because release rewrites entries during the loop.
        for (PrisonData.Entry e : List.copyOf(data.entries.values()))
            if (e.sealed() && PrisonRules.expires(now, e.deadline())) release(server, e);
        Set<UUID> current = new HashSet<>(); Set<UUID> fields = new HashSet<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (inField(p)) {
                fields.add(p.getUUID());
                if (!FIELD_PLAYERS.contains(p.getUUID())) interrupt(p);
                // Phase 6 shows the field effect only to players not otherwise confined.
                if (!confined(p)) status(p, 6, 0, p.position());
            }
            if (suppressed(p)) current.add(p.getUUID());
            else if (PREVIOUS.contains(p.getUUID())) status(p, 0, 0, p.position());
            // Players in a release hold skip the cell logic for this tick.
            if (releasing(p)) {
                Release r = RELEASES.get(p.getUUID());
                hold(p);
                status(p, 5, releaseRemaining(p), r.gate.position());
                continue;
            }
            // Only the first entry targeting this player is acted on, because every branch that
            // handles one breaks.
            for (PrisonData.Entry e : List.copyOf(data.entries.values())) {
                if (!e.target().equals(p.getUUID().toString())) continue;
                // A broken, unsealed entry still naming the player returns them; returnPlayer
                // clears the target id, so it triggers once.
                if (e.broken() && !e.sealed()) { returnPlayer(p, e); break; }
                if (!e.sealed()) continue;
                // A sealed prisoner found outside the prison dimension is sent back in.
                if (!imprisoned(p)) { enter(p, e); break; }
                int x = PrisonRules.cellX(e.cell()), z = PrisonRules.cellZ(e.cell());
                // Bounds of 8.5 around the cell centre and y 65 to 76 match the open space
                // buildCell leaves.
                if (Math.abs(p.getX() - x) > 8.5 || Math.abs(p.getZ() - z) > 8.5
                        || p.getY() < 65 || p.getY() > 76)
                    p.connection.teleport(x + .5, 66, z + .5, p.getYRot(), p.getXRot());
                p.fallDistance = 0;
                int wake = WAKE.getOrDefault(p.getUUID(), 0);
                // During the wake period the countdown status is withheld so the entry display
                // stays.
                if (wake > 0) { WAKE.put(p.getUUID(), wake - 1); break; }
                // Clamped because the remaining tick count is a long.
                status(p, 4, (int) Math.min(Integer.MAX_VALUE, e.deadline() - now), p.position());
                break;
            }
        }
        PREVIOUS.clear(); PREVIOUS.addAll(current);
        FIELD_PLAYERS.clear(); FIELD_PLAYERS.addAll(fields);
        // Once per 20 ticks of overworld time, every dropped front realm item in every level is
        // checked.
        if (now % 20 == 0) {
            for (ServerLevel level : server.getAllLevels()) for (Entity entity : level.getAllEntities()) {
                if (entity instanceof ItemEntity drop && PrisonItems.realm(drop.getItem()) && !PrisonItems.back(drop.getItem())) {
                    PrisonData.Entry e = data.entries.get(PrisonItems.id(drop.getItem()));
                    if (e != null && e.sealed() && !e.broken() && !e.placed()) {
                        // Dropped sealed prisons never despawn or break, and their location is tracked.
                        drop.setInvulnerable(true); drop.setUnlimitedLifetime();
                        locate(data, e, level, drop.position(), false, "");
                    } else if (e != null && e.broken()) drop.discard();
                }
            }
        }
    }

    /**
     * Highest priority cancels the damage before lower-priority listeners see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void damage(LivingIncomingDamageEvent e) {
        if (e.getEntity() instanceof ServerPlayer p && protectedFromDamage(p)) e.setCanceled(true);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void death(LivingDeathEvent e) {
        // Cancelling death alone could leave the player at 0 health, so health is raised to at
        // least 1.
        if (e.getEntity() instanceof ServerPlayer p && protectedFromDamage(p)) { e.setCanceled(true); p.setHealth(Math.max(1, p.getHealth())); }
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(AttackEntityEvent e) { if (protectedFromDamage(e.getEntity())) e.setCanceled(true); }
    /**
     * Imprisoned players cannot break or place blocks, use items, or interact with blocks or
     * entities.
     */
    @SubscribeEvent public static void breaking(BreakBlockEvent e) { if (e.getPlayer() != null && imprisoned(e.getPlayer())) e.setCanceled(true); }
    @SubscribeEvent public static void placing(BlockEvent.EntityPlaceEvent e) { if (e.getEntity() instanceof Player p && imprisoned(p)) e.setCanceled(true); }
    @SubscribeEvent public static void use(PlayerInteractEvent.RightClickItem e) { if (imprisoned(e.getEntity())) e.setCanceled(true); }
    @SubscribeEvent public static void block(PlayerInteractEvent.RightClickBlock e) { if (imprisoned(e.getEntity())) e.setCanceled(true); }
    @SubscribeEvent public static void interact(PlayerInteractEvent.EntityInteract e) { if (imprisoned(e.getEntity())) e.setCanceled(true); }
    /**
     * A sealed prisoner logging back in is put straight into their cell.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p)
            for (PrisonData.Entry r : PrisonData.get(p.level().getServer()).entries.values())
                if (r.sealed() && r.target().equals(p.getUUID().toString())) { enter(p, r); return; }
    }
    /**
     * Drops all transient state for the leaving player and discards any release gate.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        LOCKS.remove(e.getEntity().getUUID()); PREVIOUS.remove(e.getEntity().getUUID());
        FIELD_PLAYERS.remove(e.getEntity().getUUID());
        WAKE.remove(e.getEntity().getUUID()); Release r = RELEASES.remove(e.getEntity().getUUID());
        if (r != null) r.gate.discard();
    }
    /**
     * Shows the target name from the tag written by decorate, labelled as prisoner when the
     * occupied flag is set.
     */
    @SubscribeEvent public static void tooltip(ItemTooltipEvent e) {
        ItemStack stack = e.getItemStack(); if (!PrisonItems.realm(stack)) return;
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA,
                CustomData.EMPTY).copyTag();
        String name = tag.getStringOr("prison_target", "");
        if (!name.isEmpty()) e.getToolTip().add(Component.translatable(
                tag.getBooleanOr("prison_occupied", false) ? "screen.valmetra.prison.prisoner"
                        : "screen.valmetra.prison.target", name));
        e.getToolTip().add(Component.translatable("screen.valmetra.prison.item_hint"));
    }
    @SubscribeEvent
    public static void stop(ServerStoppedEvent e) {
        LOCKS.clear(); RESERVED.clear(); PREVIOUS.clear(); FIELD_PLAYERS.clear();
        WAKE.clear(); RELEASES.clear();
    }
}
