/*
 * Mahito players capture aimed mobs into five numbered soul slots, store them as saved snapshots,
 * and bring them back as companions that fight for their owner and drain cursed energy while out.
 * A capture freezes the mob for a fixed time, then turns it into a stored row in the player's
 * STOCK attachment and removes it. Summoning rebuilds a mob from that row, tags it with the
 * owner's UUID, and tracks it in ACTIVE. The player tick advances captures, companion phases,
 * upkeep and periodic resaves. Event handlers keep owned mobs friendly, drop strays, and call
 * clear whenever the owner dies, leaves, changes dimension or the server stops.
 */
package com.valmetra.mahito;

import com.valmetra.ValmeTra;
import com.valmetra.ability.AbilityManager;
import com.valmetra.ability.DomainAmplification;
import com.valmetra.ability.Knockout;
import com.valmetra.ability.TechniqueActivity;
import com.valmetra.ability.TechniqueCooldowns;
import com.valmetra.ability.TechniqueHits;
import com.valmetra.domain.DomainBarriers;
import com.valmetra.domain.DomainManager;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.entity.MahoragaEntity;
import com.valmetra.entity.ModEntities;
import com.valmetra.entity.NueEntity;
import com.valmetra.entity.RikaEntity;
import com.valmetra.entity.SoulDoubleEntity;
import com.valmetra.entity.TransfiguredBodyEntity;
import com.valmetra.entity.UnlimitedVoidEntity;
import com.valmetra.geto.CursedSpiritManipulation;
import com.valmetra.megumi.ShadowSummon;
import com.valmetra.mixin.TransfiguredGoalsAccessor;
import com.valmetra.network.TransfiguredStatusPayload;
import com.valmetra.prison.PrisonManager;
import com.valmetra.progression.Progression;
import com.valmetra.progression.Technique;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobSplitEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Mahito's transfigured souls: capture, stored snapshots, and companion control. */
@EventBusSubscriber(modid = "valmetra")
public final class TransfiguredHumans {
    /**
     * Number of soul slots; stored rows use the string keys "0" to "4", and companion actions
     * accept slot indexes below this.
     */
    public static final int LIMIT = 5;
    /**
     * Capture cooldown in ticks, so 300 ticks or 15 seconds, measured on the overworld clock.
     */
    public static final int COOLDOWN = 15 * 20;
    /**
     * Ticks a target must stay frozen and in reach before the capture completes.
     */
    public static final int CAPTURE_TICKS = 32;
    /**
     * Ticks a summoned companion spends in the emerge phase before its AI is switched back on.
     */
    public static final int EMERGE_TICKS = 24;
    /**
     * Ticks a recalled companion stays frozen before it is saved back to its slot and removed.
     */
    public static final int RECALL_TICKS = 24;
    /**
     * Aim distance in blocks for picking a capture target.
     */
    public static final double REACH = 6.0;
    /**
     * Id of the transient scale modifier that gives each companion its per-form size; snapshot
     * strips it so it is never saved.
     */
    private static final Identifier SIZE_MODIFIER = ValmeTra.id("transfigured_size");
    public static final Technique TECHNIQUE = Technique.TRANSFIGURED_HUMANS;
    /**
     * In-progress capture: the frozen mob, the overworld tick it began, the position it is pinned
     * to, and the slot it will fill.
     */
    private record Capture(Mob mob, long started, Vec3 at, int slot) {}
    /**
     * At most one capture in progress per player UUID; it lives only in memory.
     */
    private static final Map<UUID, Capture> CAPTURES = new HashMap<>();
    /**
     * Live companions per player UUID, keyed by slot; recover discards any owned mob that is not
     * found here.
     */
    private static final Map<UUID, Map<Integer, Mob>> ACTIVE = new HashMap<>();
    /**
     * Earliest overworld tick at which the next action from a player is accepted, giving a
     * four-tick throttle.
     */
    private static final Map<UUID, Long> ACTIONS = new HashMap<>();

    /**
     * Uses overworld time so cooldowns and throttles keep one clock while the player moves between
     * dimensions.
     */
    private static long clock(ServerPlayer p) { return p.level().getServer().overworld().getGameTime(); }
    public static boolean casting(ServerPlayer p) { return CAPTURES.containsKey(p.getUUID()); }
    /**
     * Remaining cooldown ticks, never negative; for example READY 1000 at time 950 gives 50.
     */
    public static int cooldown(ServerPlayer p) { return Math.clamp(p.getData(TransfiguredData.READY) - clock(p), 0, Integer.MAX_VALUE); }
    /**
     * An entity counts as owned only when its OWNER attachment holds a non-empty string.
     */
    public static boolean transformed(Entity e) { return e.hasData(TransfiguredData.OWNER) && !e.getData(TransfiguredData.OWNER).isEmpty(); }
    public static Mob current(ServerPlayer p, int slot) { return ACTIVE.getOrDefault(p.getUUID(), Map.of()).get(slot); }
    /**
     * Stored rows keyed by slot string; put always replaces this map rather than changing it in
     * place.
     */
    public static Map<String, CompoundTag> stock(ServerPlayer p) { return p.getData(TransfiguredData.STOCK); }

    /** Whether a mob can be captured: alive, free, not already owned or frozen, and not a boss. */
    public static boolean eligible(Mob m) {
        // ORIGINAL_AI is non-negative only while a capture freeze is recorded, so a mob already
        // frozen by a capture fails here.
        return !(m instanceof SoulDoubleEntity)
                && !CursedSpiritManipulation.transformed(m)
                && m.isAlive()
                && !m.isRemoved()
                && !m.isInvulnerable()
                && !m.isPassenger()
                && !m.isVehicle()
                && !transformed(m)
                && m.getType() != EntityTypes.WARDEN
                && m.getType() != EntityTypes.WITHER
                && m.getType() != EntityTypes.ENDER_DRAGON
                && m.getData(TransfiguredData.ORIGINAL_AI) < 0;
    }

    /**
     * Peaceful mobs are treated as having 4 attack for upkeep and deal a flat 4 damage per hit in
     * CompanionGoal.
     */
    public static boolean peaceful(Mob m) {
        return m.getAttribute(Attributes.ATTACK_DAMAGE) == null
                || m.getType() == EntityTypes.FROG
                || m.getType() == EntityTypes.FOX
                || m.getType() == EntityTypes.AXOLOTL
                || m.getType() == EntityTypes.RABBIT
                || m.getType() == EntityTypes.LLAMA
                || m.getType() == EntityTypes.TRADER_LLAMA;
    }

    /**
     * Upkeep in energy per second is the larger of max health / 20 and attack / 4, rounded up and
     * held to 1..6. For example, 40 health and 6 attack give max(2, 1.5) = 2; 100 health gives 5.
     */
    public static float upkeep(Mob m) {
        double attack = peaceful(m) ? 4.0 : m.getAttributeValue(Attributes.ATTACK_DAMAGE);
        return (float) Math.clamp(Math.ceil(Math.max(m.getMaxHealth() / 20.0, attack / 4.0)), 1.0, 6.0);
    }

    /**
     * Squared distance from the point to the nearest point of the entity's box, so it is 0 when
     * the point lies inside the box.
     */
    private static double distance(Entity e, Vec3 p) {
        AABB b = e.getBoundingBox();
        return p.distanceToSqr(new Vec3(Math.clamp(p.x, b.minX, b.maxX), Math.clamp(p.y, b.minY, b.maxY), Math.clamp(p.z, b.minZ, b.maxZ)));
    }

    /**
     * Picks the mob whose slightly inflated box the look ray hits first within REACH, but not
     * beyond the first block the ray meets. If the eye is inside a box, that hit counts at
     * distance 0. Each accepted hit shrinks the limit, so the nearest mob wins.
     */
    public static Mob aimed(ServerPlayer p) {
        Vec3 start = p.getEyePosition();
        Vec3 end = start.add(p.getLookAngle().scale(REACH));
        BlockHitResult wall = p.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // On a miss, the clip result's location is the ray end, so the limit becomes the full
        // reach squared.
        double limit = start.distanceToSqr(wall.getLocation());
        Mob picked = null;
        for (Mob m : p.level().getEntitiesOfClass(Mob.class, p.getBoundingBox().expandTowards(p.getLookAngle().scale(REACH)).inflate(1.0), m -> m.isAlive() && !m.isSpectator())) {
            AABB b = m.getBoundingBox().inflate(0.12);
            Optional<Vec3> hit = b.contains(start) ? Optional.of(start) : b.clip(start, end);
            if (hit.isPresent() && start.distanceToSqr(hit.get()) <= limit) {
                limit = start.distanceToSqr(hit.get());
                picked = m;
            }
        }
        return picked;
    }

    /**
     * Messages go to the action bar under the "message.valmetra.transfigured." key prefix.
     */
    private static void message(ServerPlayer p, String key, Object...args) {
        p.sendOverlayMessage(Component.translatable("message.valmetra.transfigured." + key, args));
    }

    /**
     * Dispatches a client action code: -1 asks for a status sync, -2 starts a capture, and
     * 0..LIMIT-1 toggles that slot between summon and recall. Any other code is ignored. Every
     * accepted action, sync included, pushes the throttle four ticks ahead.
     */
    public static void action(ServerPlayer p, int action) {
        if (!AbilityManager.isMahito(p)) return;
        if (action == -1) {
            if (clock(p) >= ACTIONS.getOrDefault(p.getUUID(), 0L)) { sync(p); ACTIONS.put(p.getUUID(), clock(p) + 4); }
            return;
        }
        // Codes below -2 or at LIMIT and above are dropped before the throttle is touched.
        if (action < -2 || action >= LIMIT || clock(p) < ACTIONS.getOrDefault(p.getUUID(), 0L)) return;
        ACTIONS.put(p.getUUID(), clock(p) + 4);
        if (action == -2) {
            capture(p);
            return;
        }
        Mob m = current(p, action);
        if (m != null) recall(p, action);
        else summon(p, action);
    }

    /**
     * Starts a capture into the lowest free slot. It freezes the target and pins it in place, and
     * the player tick finishes the capture after CAPTURE_TICKS. The cooldown starts here, so a
     * cancelled capture still spends it.
     */
    public static boolean capture(ServerPlayer p) {
        if (!AbilityManager.isMahito(p) || !p.isAlive() || p.isSpectator() || !Progression.require(p, TECHNIQUE) || !DomainManager.allowAction(p, true, TECHNIQUE)) return false;
        // The message shows seconds rounded up; for example 21 ticks left gives (21 + 19) / 20 =
        // 2.
        if (cooldown(p) > 0) { message(p, "cooldown", (cooldown(p) + 19) / 20); return false; }
        if (casting(p)) return false;
        int slot = 0;
        while (slot < LIMIT && stock(p).containsKey(Integer.toString(slot))) slot++;
        if (slot == LIMIT) { message(p, "full"); return false; }
        Mob m = aimed(p);
        if (m == null) { message(p, "aim"); return false; }
        if (!eligible(m)) { message(p, "immune"); return false; }
        // Records whether the mob already had no AI (1) or had AI (0), so unfreeze can restore the
        // exact earlier state.
        m.setData(TransfiguredData.ORIGINAL_AI, m.isNoAi() ? 1 : 0);
        m.setNoAi(true);
        m.getNavigation().stop();
        m.setTarget(null);
        m.setDeltaMovement(Vec3.ZERO);
        // A random form value fixes the companion's later appearance, and entry copies it into the
        // row.
        m.setData(TransfiguredData.FORM, m.getRandom().nextInt());
        // Phase 1 marks the captured mob; the player gets phase 4 while casting. Both record the
        // start tick and the caster id.
        phase(m, 1, p);
        phase(p, 4, p);
        CAPTURES.put(p.getUUID(), new Capture(m, clock(p), m.position(), slot));
        p.setData(TransfiguredData.READY, clock(p) + COOLDOWN);
        p.swing(InteractionHand.MAIN_HAND);
        TechniqueActivity.pulse(p, TECHNIQUE);
        TechniqueCooldowns.used(p, TECHNIQUE);
        TechniqueCooldowns.sync(p);
        p.level().playSound(null, m.blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 0.65f, 0.65f);
        return true;
    }

    /**
     * Writes the phase together with its start tick, from the entity's own level, and the caster's
     * network id.
     */
    private static void phase(Entity e, int phase, ServerPlayer p) {
        e.setData(TransfiguredData.START, e.level().getGameTime());
        e.setData(TransfiguredData.CASTER, p.getId());
        e.setData(TransfiguredData.PHASE, phase);
    }

    /**
     * Restores the saved no-AI flag when one was recorded, then clears the record and the phase.
     */
    private static void unfreeze(Mob m) {
        int old = m.getData(TransfiguredData.ORIGINAL_AI);
        if (old >= 0) m.setNoAi(old == 1);
        m.removeData(TransfiguredData.ORIGINAL_AI);
        m.setData(TransfiguredData.PHASE, 0);
    }

    /**
     * Abandons a capture: the mob is released where it stands and nothing is stored.
     */
    private static void cancel(ServerPlayer p) {
        Capture c = CAPTURES.remove(p.getUUID());
        if (c != null) unfreeze(c.mob);
        p.setData(TransfiguredData.PHASE, 0);
    }

    /**
     * Saves the mob's full data without its type id. The finally block puts the size modifier back
     * even if saving fails. The owner and freeze attachments are removed and NoAI is forced false,
     * so a loaded copy starts unowned and with AI.
     */
    private static CompoundTag snapshot(Mob m) {
        // Strip the temporary size modifier so it is not saved into the snapshot.
        var size = m.getAttribute(Attributes.SCALE);
        var modifier = size == null ? null : size.getModifier(SIZE_MODIFIER);
        if (modifier != null) size.removeModifier(SIZE_MODIFIER);
        CompoundTag nbt;
        try {
            TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, m.registryAccess());
            m.saveWithoutId(out);
            nbt = out.buildResult();
        } finally {
            if (modifier != null) size.addTransientModifier(modifier);
        }
        CompoundTag attachments = nbt.getCompoundOrEmpty("neoforge:attachments");
        for (String key : List.of("transfigured_owner", "transfigured_original_ai")) attachments.remove("valmetra:" + key);
        nbt.putBoolean("NoAI", false);
        return nbt;
    }

    /**
     * Builds a stored row: summary values used for display, upkeep and rebuilding conjured bodies,
     * plus the full entity snapshot.
     */
    private static CompoundTag entry(Mob m) {
        CompoundTag row = new CompoundTag();
        row.putInt("form", m.hasData(TransfiguredData.FORM) ? m.getData(TransfiguredData.FORM) : m.getRandom().nextInt());
        row.putDouble("speed", m.getAttributeValue(Attributes.MOVEMENT_SPEED));
        row.putDouble("armor", m.getAttributeValue(Attributes.ARMOR));
        row.putDouble("toughness", m.getAttributeValue(Attributes.ARMOR_TOUGHNESS));
        row.putDouble("knockback", m.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        // Mobs without a flying-speed attribute store their movement speed here instead.
        row.putDouble("flight_speed", m.getAttribute(Attributes.FLYING_SPEED) == null ? m.getAttributeValue(Attributes.MOVEMENT_SPEED) : m.getAttributeValue(Attributes.FLYING_SPEED));
        // Conjured types, shadow summons, Rika and Mahoraga, are not recreated as themselves;
        // summon builds a TransfiguredBodyEntity from the stored size and stats.
        row.putBoolean("conjured", m instanceof ShadowSummon || m instanceof RikaEntity || m instanceof MahoragaEntity);
        row.putFloat("width", m.getBbWidth());
        row.putFloat("height", m.getBbHeight());
        row.putBoolean("flying", m instanceof RikaEntity || m instanceof NueEntity);
        // A missing attack attribute is stored as 4, matching the peaceful upkeep rule.
        row.putDouble("attack", m.getAttribute(Attributes.ATTACK_DAMAGE) == null ? 4.0 : m.getAttributeValue(Attributes.ATTACK_DAMAGE));
        row.putString("type", BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()).toString());
        // The display name is cut to at most 128 characters.
        row.putString("name", m.getName().getString().substring(0, Math.min(128, m.getName().getString().length())));
        row.putFloat("upkeep", upkeep(m));
        row.putFloat("maximum", m.getMaxHealth());
        row.putFloat("health", m.getHealth());
        row.put("entity", snapshot(m));
        return row;
    }

    /**
     * Drops every modifier and sets the base value, so the stored value, which already included
     * modifiers, becomes the final value. Mobs without the attribute are left alone.
     */
    private static void exact(Mob m, Holder<Attribute> type, double value) {
        var attr = m.getAttribute(type);
        if (attr == null) return;
        for (var mod : List.copyOf(attr.getModifiers())) attr.removeModifier(mod.id());
        attr.setBaseValue(value);
    }

    /**
     * Copies the map, applies the change (a null row removes the slot), and stores an immutable
     * copy back with setData.
     */
    private static void put(ServerPlayer p, int slot, CompoundTag row) {
        HashMap<String, CompoundTag> map = new HashMap<>(stock(p));
        if (row == null) map.remove(Integer.toString(slot)); else map.put(Integer.toString(slot), row);
        p.setData(TransfiguredData.STOCK, Map.copyOf(map));
    }

    /**
     * Resaves a live companion's current state into its existing row. A dead mob empties the slot,
     * and a slot with no row is left empty rather than recreated.
     */
    private static void store(ServerPlayer p, int slot, Mob m) {
        if (!m.isAlive()) { put(p, slot, null); return; }
        CompoundTag row = stock(p).get(Integer.toString(slot));
        if (row == null) return;
        row = row.copy();
        row.put("entity", snapshot(m));
        row.putFloat("health", m.getHealth());
        row.putFloat("maximum", m.getMaxHealth());
        put(p, slot, row);
    }

    /** Recreates the mob stored in the slot next to the player as a companion. */
    public static boolean summon(ServerPlayer p, int slot) {
        // Refuses when the slot is out of range, already has a live companion, or the player
        // cannot use the technique right now.
        if (slot < 0 || slot >= LIMIT || current(p, slot) != null || !AbilityManager.isMahito(p) || !p.isAlive() || p.isSpectator() || !Progression.require(p, TECHNIQUE) || !DomainManager.allowAction(p, true, TECHNIQUE)) return false;
        CompoundTag row = stock(p).get(Integer.toString(slot));
        if (row == null) return false;
        // A row saved with no health is treated as a dead soul, so the slot is emptied.
        if (row.getFloatOr("health", 0f) <= 0f) { put(p, slot, null); sync(p); return false; }
        // Only checks that one second of upkeep is affordable; the actual drain happens per tick
        // in the player tick.
        float cost = Math.clamp(row.getFloatOr("upkeep", 1f), 1f, 6f);
        if (!CursedEnergy.hasEnough(p, cost)) { message(p, "energy"); return false; }
        // An unknown or unparsable type id gives up without changing the stored row.
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.tryParse(row.getStringOr("type", "")));
        if (type == null) return false;
        Entity created = (row.getBooleanOr("conjured", false) ? ModEntities.TRANSFIGURED_BODY.get() : type).create(p.level(), EntitySpawnReason.LOAD);
        if (!(created instanceof Mob m)) return false;
        m.load(TagValueInput.create(ProblemReporter.DISCARDING, p.registryAccess(), row.getCompoundOrEmpty("entity").copy()));
        // A fresh UUID keeps each summoned copy distinct from the identity saved in the snapshot.
        m.setUUID(UUID.randomUUID());
        // Conjured rows become a generic body shaped and statted from the stored summary values
        // rather than from the snapshot alone.
        if (m instanceof TransfiguredBodyEntity body) {
            body.shape(row.getFloatOr("width", 0.6f), row.getFloatOr("height", 1.95f), row.getBooleanOr("flying", false));
            exact(body, Attributes.MAX_HEALTH, row.getFloatOr("maximum", 20f));
            exact(body, Attributes.ATTACK_DAMAGE, row.getDoubleOr("attack", 4.0));
            exact(body, Attributes.MOVEMENT_SPEED, row.getDoubleOr("speed", 0.23));
            exact(body, Attributes.FLYING_SPEED, row.getDoubleOr("flight_speed", 0.3));
            exact(body, Attributes.ARMOR, row.getDoubleOr("armor", 0.0));
            exact(body, Attributes.ARMOR_TOUGHNESS, row.getDoubleOr("toughness", 0.0));
            exact(body, Attributes.KNOCKBACK_RESISTANCE, row.getDoubleOr("knockback", 0.0));
            body.setHealth(row.getFloatOr("health", 20f));
            body.setCustomName(Component.literal(row.getStringOr("name", "")));
        }
        // Clears ownership and freeze data that may have come through the load, before the
        // eligible check below.
        m.removeData(TransfiguredData.OWNER);
        m.removeData(TransfiguredData.ORIGINAL_AI);
        m.setNoAi(false);
        m.setPersistenceRequired();
        m.setTarget(null);
        // Tameable mobs become tamed to the summoner and stand up.
        if (m instanceof TamableAnimal pet) { pet.setTame(true, false); pet.setOwner(p); pet.setOrderedToSit(false); pet.setInSittingPose(false); }
        // Recreated mobs that fail the capture rules, such as bosses, are removed and not
        // summoned.
        if (!eligible(m)) { m.discard(); return false; }
        // Rows without a form get one from the snapshot's hash, written back so every later summon
        // uses the same value.
        int form = row.contains("form") ? row.getIntOr("form", 0) : row.getCompoundOrEmpty("entity").hashCode();
        if (!row.contains("form")) { row = row.copy(); row.putInt("form", form); put(p, slot, row); }
        m.setData(TransfiguredData.FORM, form);
        var size = m.getAttribute(Attributes.SCALE);
        if (size != null) {
            size.removeModifier(SIZE_MODIFIER);
            // The form's size becomes a total multiplier; for example a size of 1.2 adds 0.2,
            // giving 1.2 times scale.
            size.addTransientModifier(new AttributeModifier(SIZE_MODIFIER, TransfiguredAppearance.of(form).size() - 1f, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            m.refreshDimensions();
        }
        boolean found = false;
        // Tries up to 32 spots: eight directions 45 degrees apart, starting at the player's
        // facing, on rings of 2.5, 3.8, 5.1 and 6.4 blocks (integer i / 8 picks the ring). Each
        // spot casts down from 2 blocks above the player for 7 blocks onto an upward block face.
        for (int i = 0; i < 32 && !found; i++) {
            double angle = Math.toRadians(p.getYRot()) + i * Math.PI / 4, d = 2.5 + i / 8 * 1.3;
            Vec3 at = p.position().add(Math.cos(angle) * d, 2, Math.sin(angle) * d);
            BlockHitResult floor = p.level().clip(new ClipContext(at, at.add(0, -7, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, m));
            if (floor.getType() != HitResult.Type.BLOCK || floor.getDirection() != Direction.UP) continue;
            m.setPos(at.x, floor.getLocation().y + 0.02, at.z);
            // A spot counts only if its chunk is loaded, the box is inside the world border and
            // nothing collides.
            found = p.level().hasChunkAt(m.blockPosition()) && p.level().getWorldBorder().isWithinBounds(m.getBoundingBox()) && p.level().noCollision(m, m.getBoundingBox());
        }
        if (!found) { message(p, "space"); return false; }
        m.setDeltaMovement(Vec3.ZERO);
        m.fallDistance = 0;
        m.setYRot(p.getYRot());
        m.yHeadRotO = m.yHeadRot = m.yBodyRotO = m.yBodyRot = m.yRotO = p.getYRot();
        m.setData(TransfiguredData.OWNER, p.getUUID().toString());
        // Phase 2 is the emerge phase; AI stays off until the player tick ends it after
        // EMERGE_TICKS.
        phase(m, 2, p);
        m.setNoAi(true);
        ((TransfiguredGoalsAccessor) m).valmetra$soulTargets().removeAllGoals(g -> true);
        ((TransfiguredGoalsAccessor) m).valmetra$soulGoals().addGoal(-5, new CompanionGoal(m, p));
        // The mob is registered before it is added to the level because recover discards any owned
        // mob missing from ACTIVE; registration is undone if adding fails.
        ACTIVE.computeIfAbsent(p.getUUID(), id -> new HashMap<>()).put(slot, m);
        if (!p.level().addFreshEntity(m)) { ACTIVE.get(p.getUUID()).remove(slot); return false; }
        // Each existing domain is told about the new companion.
        for (UnlimitedVoidEntity d : DomainManager.domains()) DomainBarriers.registerCompanion(d, m);
        p.level().playSound(null, m.blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 0.6f, 0.8f);
        sync(p);
        return true;
    }

    /**
     * Starts phase 3 and freezes the companion; the player tick saves and removes it after
     * RECALL_TICKS. Repeated recalls during phase 3 do not restart the timer.
     */
    public static void recall(ServerPlayer p, int slot) {
        Mob m = current(p, slot);
        if (m == null || m.getData(TransfiguredData.PHASE) == 3) return;
        phase(m, 3, p);
        m.setTarget(null);
        m.setNoAi(true);
        m.getNavigation().stop();
        m.setDeltaMovement(Vec3.ZERO);
        sync(p);
    }

    /**
     * Saves the companion back into its slot, or empties the slot if it died, then removes it and
     * drops the player's ACTIVE entry once no companions remain.
     */
    private static void finish(ServerPlayer p, int slot) {
        Map<Integer, Mob> map = ACTIVE.get(p.getUUID());
        if (map == null) return;
        Mob m = map.remove(slot);
        if (m != null) { store(p, slot, m); m.discard(); }
        if (map.isEmpty()) ACTIVE.remove(p.getUUID());
    }

    /**
     * Cancels any capture and puts every live companion back into storage. It is used on death,
     * logout, dimension change, server stop, loss of the technique and lack of energy.
     */
    public static void clear(ServerPlayer p) {
        cancel(p);
        for (int i = 0; i < LIMIT; i++) finish(p, i);
        sync(p);
    }

    /**
     * Resolves the OWNER attachment to an online player; a malformed UUID or an offline owner
     * gives null.
     */
    private static ServerPlayer owner(Mob m) {
        if (!(m.level() instanceof ServerLevel)) return null;
        try { return ((ServerLevel) m.level()).getServer().getPlayerList().getPlayer(UUID.fromString(m.getData(TransfiguredData.OWNER))); }
        catch (IllegalArgumentException e) { return null; }
    }

    /**
     * Decides who companions may fight and hurt. The owner, the owner's allies, creative players,
     * players the owner may not harm, the owner's own companions, tamed pets, Rika and Mahoraga
     * are excluded, as is anything TechniqueHits.target rejects.
     */
    public static boolean enemy(ServerPlayer p, LivingEntity e) {
        return e != null
                && e != p
                && e.isAlive()
                && !e.isSpectator()
                && !p.isAlliedTo(e)
                && TechniqueHits.target(e, p)
                && (!(e instanceof Player v) || (!v.isCreative() && p.canHarmPlayer(v)))
                && (!transformed(e) || !e.getData(TransfiguredData.OWNER).equals(p.getUUID().toString()))
                && (!(e instanceof TamableAnimal a) || !a.isOwnedBy(p))
                && (!(e instanceof RikaEntity r) || !p.getUUID().equals(r.ownerUuid()))
                && (!(e instanceof MahoragaEntity m) || !p.getUUID().equals(m.ownerUuid()));
    }

    /** Mobs whose companion goal keeps running while they have a target, so it drives their melee. */
    public static boolean soulMelee(Mob m) {
        // For these mobs the companion goal stays usable while they hold a target, so its own
        // melee step does the attacking. Other mobs yield to their native combat goals once
        // targeted.
        return peaceful(m)
                || m instanceof NeutralMob
                || m.getType() == EntityTypes.PIGLIN
                || m.getType() == EntityTypes.PIGLIN_BRUTE
                || m.getType() == EntityTypes.HOGLIN
                || m.getType() == EntityTypes.ZOGLIN;
    }

    /**
     * Picks a target in order: the current target if it is still an enemy within 40 blocks (1600
     * squared), then whatever hurt the owner in the last 200 ticks, then whatever the owner hit in
     * the last 200 ticks. Otherwise it takes the nearest visible enemy within 14 blocks of the
     * owner that is a player, a hostile mob, or a mob targeting the owner.
     */
    private static LivingEntity threat(ServerPlayer p, Mob m) {
        LivingEntity old = m.getTarget();
        if (enemy(p, old) && m.distanceToSqr(old) < 1600) return old;
        if (enemy(p, p.getLastHurtByMob()) && p.tickCount - p.getLastHurtByMobTimestamp() < 200) return p.getLastHurtByMob();
        if (enemy(p, p.getLastHurtMob()) && p.tickCount - p.getLastHurtMobTimestamp() < 200) return p.getLastHurtMob();
        return p.level().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(14), e -> enemy(p, e) && (e instanceof Player || e instanceof Mob source && (source.getTarget() == p || source instanceof Enemy)) && m.hasLineOfSight(e))
                .stream().min(Comparator.comparingDouble(m::distanceToSqr)).orElse(null);
    }

    /**
     * Companion behaviour: follow the owner when idle, search for threats, and for peaceful or
     * soulMelee mobs walk up and strike.
     */
    private static final class CompanionGoal extends Goal {
        private final Mob mob;
        private final ServerPlayer owner;
        private final boolean peaceful, melee;
        private int nextHit, nextSearch;
        /**
         * Claims movement, look and jump control so lower-priority goals using them do not run
         * alongside it.
         */
        CompanionGoal(Mob m, ServerPlayer p) { mob = m; owner = p; peaceful = TransfiguredHumans.peaceful(m); melee = TransfiguredHumans.soulMelee(m); setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP)); }
        @Override public boolean canUse() { return mob.getTarget() == null || melee; }
        @Override public boolean requiresUpdateEveryTick() { return true; }
        @Override public void tick() {
            LivingEntity t = mob.getTarget();
            // Searches again at most every 10 ticks, and only when there is no valid enemy target.
            if ((t == null || !enemy(owner, t)) && mob.tickCount >= nextSearch) {
                nextSearch = mob.tickCount + 10;
                t = threat(owner, mob);
                mob.setTarget(t);
            }
            if (t == null) {
                // Idle companions only move when more than 3 blocks (9 squared) from the owner.
                if (mob.distanceToSqr(owner) > 9) { mob.getNavigation().moveTo(owner, 1); mob.getLookControl().setLookAt(owner, 25, 25); }
                return;
            }
            // No chasing or hitting while emerging, recalling or otherwise not in phase 0.
            if (!enemy(owner, t) || mob.getData(TransfiguredData.PHASE) != 0) return;
            mob.getNavigation().moveTo(t, 1);
            mob.getLookControl().setLookAt(t, 30, 30);
            // Reach is the two half-widths plus 0.65; two 0.6-wide mobs give 0.3 + 0.3 + 0.65 =
            // 1.25 blocks.
            double reach = mob.getBbWidth() * 0.5 + t.getBbWidth() * 0.5 + 0.65;
            if (mob.tickCount >= nextHit && mob.distanceToSqr(t) < reach * reach && mob.hasLineOfSight(t)) {
                // At most one hit per 20 ticks.
                nextHit = mob.tickCount + 20;
                mob.swing(InteractionHand.MAIN_HAND);
                // Peaceful mobs lack a usable attack, so they deal a flat 4 damage as a mob
                // attack.
                if (peaceful) t.hurtServer(((ServerLevel) mob.level()), mob.damageSources().mobAttack(mob), 4);
                else mob.doHurtTarget(((ServerLevel) mob.level()), t);
            }
        }
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        // Runs after each server player tick. It advances or cancels a capture, manages live
        // companions and their upkeep, and sends a status sync every 20 ticks.
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Capture capture = CAPTURES.get(p.getUUID());
        if (capture != null) {
            Mob m = capture.mob;
            // Any loss of ability, a stun, burnout, knockout, amplification, suppression, the
            // target dying or changing level, leaving 7 blocks of the eye (49 squared) or breaking
            // line of sight cancels the capture.
            if (!AbilityManager.isMahito(p) || !p.isAlive() || p.isSpectator() || !Progression.has(p, TECHNIQUE) || DomainManager.burnout(p) > 0 || DomainManager.stunned(p) || Knockout.active(p) || DomainAmplification.active(p) || PrisonManager.suppressed(p) || !m.isAlive() || m.isRemoved() || m.level() != p.level() || distance(m, p.getEyePosition()) > 49 || !p.hasLineOfSight(m)) cancel(p);
            else if (clock(p) - capture.started >= CAPTURE_TICKS) {
                // Unfreeze runs before entry so the saved snapshot keeps no capture freeze data.
                unfreeze(m);
                put(p, capture.slot, entry(m));
                m.discard();
                CAPTURES.remove(p.getUUID());
                p.setData(TransfiguredData.PHASE, 0);
                message(p, "captured", stock(p).size(), LIMIT);
                sync(p);
            } else {
                // Holds the frozen mob at its capture position every tick until completion.
                m.setPos(capture.at);
                m.setDeltaMovement(Vec3.ZERO);
                m.fallDistance = 0;
            }
        }
        if (ACTIVE.containsKey(p.getUUID())) {
            // Losing Mahito, dying, spectating, losing the technique or being suppressed sends
            // every companion back to storage.
            if (!AbilityManager.isMahito(p) || !p.isAlive() || p.isSpectator() || !Progression.has(p, TECHNIQUE) || PrisonManager.suppressed(p)) { clear(p); return; }
            float drain = 0f;
            for (int i = 0; i < LIMIT; i++) {
                Mob m = current(p, i);
                if (m == null) continue;
                // Companions that died, left the level or strayed over 96 blocks are returned to
                // storage.
                if (!m.isAlive() || m.isRemoved() || m.level() != p.level() || m.distanceToSqr(p) > 96 * 96) { finish(p, i); continue; }
                int phase = m.getData(TransfiguredData.PHASE);
                long age = m.level().getGameTime() - m.getData(TransfiguredData.START);
                if (phase == 3 && age >= RECALL_TICKS) { finish(p, i); continue; }
                // Ending the emerge phase turns AI on; retargeting starts next tick because phase
                // still holds the old value here.
                if (phase == 2 && age >= EMERGE_TICKS) { m.setData(TransfiguredData.PHASE, 0); m.setNoAi(false); }
                // Every 10 owner ticks the target is refreshed and mirrored into the brain's
                // attack-target memory, so brain-driven mobs follow it too.
                if (phase == 0 && p.tickCount % 10 == 0) {
                    LivingEntity target = threat(p, m);
                    m.setTarget(target);
                    if (target != null) m.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, target);
                    else m.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
                }
                CompoundTag row = stock(p).get(Integer.toString(i));
                // Upkeep is per second, so a twentieth is drained per tick; an upkeep of 3 costs
                // 0.15 per tick.
                if (row != null) drain += Math.clamp(row.getFloatOr("upkeep", 1f), 1f, 6f) / 20f;
                // Once a second the live state is saved, so stored health stays current if the
                // companion is lost without finish.
                if (p.tickCount % 20 == 0) store(p, i, m);
            }
            // If the whole tick's drain cannot be paid, every companion is sent back.
            if (!CursedEnergy.hasEnough(p, drain)) { clear(p); message(p, "energy"); }
            else CursedEnergy.drain(p, drain);
        }
        if (AbilityManager.isMahito(p) && p.tickCount % 20 == 0) sync(p);
    }

    /** Discards companions their owner no longer tracks and unfreezes mobs left over from an interrupted capture. */
    @SubscribeEvent
    public static void recover(EntityTickEvent.Pre e) {
        // Runs before each server mob tick.
        if (!(e.getEntity() instanceof Mob m) || m.level().isClientSide()) return;
        if (transformed(m) && m.isAlive()) {
            ServerPlayer p = owner(m);
            // Cancelling the tick stops the discarded mob from acting this tick.
            if (p == null || ACTIVE.getOrDefault(p.getUUID(), Map.of()).values().stream().noneMatch(v -> v == m)) { m.discard(); e.setCanceled(true); }
        } else if (m.hasData(TransfiguredData.ORIGINAL_AI) && m.getData(TransfiguredData.ORIGINAL_AI) >= 0 && CAPTURES.values().stream().noneMatch(c -> c.mob == m)) unfreeze(m);
    }

    @SubscribeEvent
    public static void target(LivingChangeTargetEvent e) {
        if (e.getEntity() instanceof Mob m && transformed(m)) {
            ServerPlayer p = owner(m);
            if (p == null || !enemy(p, e.getNewAboutToBeSetTarget())) e.setNewAboutToBeSetTarget(null);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void friendly(LivingIncomingDamageEvent e) {
        if (e.getSource().getEntity() instanceof Mob m && transformed(m)) {
            ServerPlayer p = owner(m);
            if (p == null || !enemy(p, e.getEntity())) e.setCanceled(true);
        }
        if (e.getEntity() instanceof Mob m && transformed(m) && e.getSource().getEntity() instanceof LivingEntity attacker) {
            ServerPlayer p = owner(m);
            if (p != null && !enemy(p, attacker)) e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void conversion(LivingConversionEvent.Pre e) { if (transformed(e.getEntity())) e.setCanceled(true); }

    @SubscribeEvent
    public static void split(MobSplitEvent e) { if (transformed(e.getParent())) e.setCanceled(true); }

    @SubscribeEvent
    public static void drops(LivingDropsEvent e) { if (transformed(e.getEntity())) e.getDrops().clear(); }

    @SubscribeEvent
    public static void xp(LivingExperienceDropEvent e) { if (transformed(e.getEntity())) e.setDroppedExperience(0); }

    @SubscribeEvent
    public static void death(LivingDeathEvent e) {
        if (e.getEntity().level().isClientSide()) return;
        if (e.getEntity() instanceof ServerPlayer p) clear(p);
        else if (e.getEntity() instanceof Mob m && transformed(m)) {
            ServerPlayer p = owner(m);
            if (p != null) {
                Map<Integer, Mob> map = ACTIVE.get(p.getUUID());
                if (map != null) for (var row : List.copyOf(map.entrySet())) if (row.getValue() == m) { put(p, row.getKey(), null); map.remove(row.getKey()); sync(p); }
            }
        }
    }

    /**
     * Logout also forgets the throttle entry, since ACTIONS is otherwise never trimmed.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p) { clear(p); ACTIONS.remove(p.getUUID()); } }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p); }
    /**
     * While stopping, every online player's companions are saved into storage before the world
     * goes away.
     */
    @SubscribeEvent public static void stopping(ServerStoppingEvent e) { for (ServerPlayer p : e.getServer().getPlayerList().getPlayers()) clear(p); }
    /**
     * After shutdown the in-memory maps are emptied so nothing carries over to a later server in
     * the same process.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent e) { CAPTURES.clear(); ACTIVE.clear(); ACTIONS.clear(); }

    /**
     * Sends one entry per stored slot: the name, the health (live when the companion is out), the
     * max, the upkeep, and a state of 0 stored, 1 out or 2 recalling.
     */
    public static void sync(ServerPlayer p) {
        if (!AbilityManager.isMahito(p)) return;
        ArrayList<TransfiguredStatusPayload.Entry> rows = new ArrayList<>();
        for (int i = 0; i < LIMIT; i++) {
            CompoundTag row = stock(p).get(Integer.toString(i));
            if (row == null) continue;
            Mob m = current(p, i);
            rows.add(new TransfiguredStatusPayload.Entry(i, row.getStringOr("name", "?"), m == null ? row.getFloatOr("health", 1f) : m.getHealth(), row.getFloatOr("maximum", 1f), row.getFloatOr("upkeep", 1f), m == null ? 0 : m.getData(TransfiguredData.PHASE) == 3 ? 2 : 1));
        }
        PacketDistributor.sendToPlayer(p, new TransfiguredStatusPayload(rows));
    }

    private TransfiguredHumans() {}
}
