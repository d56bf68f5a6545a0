/*
 * Lets a player seize an eligible spirit mob, store it as a saved-data row in one of twenty stock
 * slots, and later respawn it as a companion that follows, fights for the player and drains cursed
 * energy. A capture freezes the target for a fixed delay, then snapshots and discards it.
 * Summoning rebuilds the mob from that snapshot and places it near the player. Per-player state
 * lives in three in-memory maps, while stock rows and phase markers are entity data attachments.
 * Player ticks advance captures, upkeep and companion phases, and event handlers keep companions
 * from hurting allies, dropping loot or outliving their tracking.
 */
package com.valmetra.geto;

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
import com.valmetra.entity.CursedElephantEntity;
import com.valmetra.entity.CursedFlyEntity;
import com.valmetra.entity.CursedSpiritEntity;
import com.valmetra.entity.FlyingCursedSerpentEntity;
import com.valmetra.entity.MahoragaEntity;
import com.valmetra.entity.RikaEntity;
import com.valmetra.entity.UnlimitedVoidEntity;
import com.valmetra.mahito.TransfiguredData;
import com.valmetra.mahito.TransfiguredHumans;
import com.valmetra.megumi.ShadowSummon;
import com.valmetra.mixin.TransfiguredGoalsAccessor;
import com.valmetra.network.TransfiguredStatusPayload;
import com.valmetra.prison.PrisonManager;
import com.valmetra.progression.Progression;
import com.valmetra.progression.Technique;
import com.valmetra.sound.ModSounds;
import com.valmetra.yuta.YutaCopy;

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
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.Monster;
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

@EventBusSubscriber(modid = "valmetra")
public final class CursedSpiritManipulation {
    /**
     * Number of stock slots; slot keys run from 0 to 19 and are stored as decimal strings.
     */
    public static final int LIMIT = 20;
    /**
     * Ticks added to the overworld clock when a capture starts; the cooldown runs from the start,
     * not from completion.
     */
    public static final int COOLDOWN = 300;
    public static final int CAPTURE_TICKS = 32;
    public static final int CONSUME_TICKS = 24;
    public static final int EMERGE_TICKS = 24;
    public static final int RECALL_TICKS = 24;
    /**
     * Key in the active-companion map for the copied spirit; it never has a stock row, so it is
     * skipped when saving back and in status sync.
     */
    private static final int COPY_SLOT = -1;
    /**
     * Blocks of ray length used when picking the aimed mob.
     */
    public static final double REACH = 6;
    private static final Identifier SIZE_MODIFIER = ValmeTra.id("geto_size");
    public static final Technique TECHNIQUE = Technique.CURSED_SPIRIT_MANIPULATION;

    /**
     * One in-progress capture: the frozen mob, the overworld tick it began, the position it is
     * pinned to and the stock slot it will fill.
     */
    private record Capture(Mob mob, long started, Vec3 at, int slot) {}
    /**
     * At most one capture per player UUID; an entry exists from capture start until it completes
     * or is cancelled.
     */
    private static final Map<UUID, Capture> CAPTURES = new HashMap<>();
    /**
     * Per player, slot to live companion; an entry is added before the mob enters the world and
     * removed by finish or death, and empty inner maps are dropped.
     */
    private static final Map<UUID, Map<Integer, Mob>> ACTIVE = new HashMap<>();
    /**
     * Per player, the overworld tick before which further actions are ignored, giving a four-tick
     * throttle.
     */
    private static final Map<UUID, Long> ACTIONS = new HashMap<>();

    private CursedSpiritManipulation() {}

    /**
     * Always reads the overworld clock, so cooldowns and throttles keep counting when the player
     * is in another dimension.
     */
    private static long clock(ServerPlayer p) { return p.level().getServer().overworld().getGameTime(); }
    public static boolean hasActive(ServerPlayer p) { return !ACTIVE.getOrDefault(p.getUUID(), Map.of()).isEmpty(); }
    public static boolean casting(ServerPlayer p) { return CAPTURES.containsKey(p.getUUID()); }
    /**
     * Remaining cooldown in ticks, never negative.
     */
    public static int cooldown(ServerPlayer p) { return Math.clamp(p.getData(GetoData.READY) - clock(p), 0, Integer.MAX_VALUE); }
    /**
     * A non-empty owner string is what marks a mob as a companion throughout this class.
     */
    public static boolean transformed(Entity e) { return e.hasData(GetoData.OWNER) && !e.getData(GetoData.OWNER).isEmpty(); }
    public static Mob current(ServerPlayer p, int slot) { return ACTIVE.getOrDefault(p.getUUID(), Map.of()).get(slot); }
    public static Map<String, CompoundTag> stock(ServerPlayer p) { return p.getData(GetoData.STOCK); }

    /**
     * True for the mod's own spirit class or for any entity type in the cursed_spirits tag.
     */
    public static boolean spirit(Entity m) {
        return m instanceof CursedSpiritEntity || m.getType().builtInRegistryHolder()
                .is(TagKey.create(Registries.ENTITY_TYPE, ValmeTra.id("cursed_spirits")));
    }

    /**
     * Rejects mobs held by another capture (a non-negative stored AI flag), existing companions,
     * transfigured mobs, mounted or ridden mobs and three boss types.
     */
    public static boolean eligible(Mob m) {
        return spirit(m) && !TransfiguredHumans.transformed(m) && m.isAlive() && !m.isRemoved() && !m.isInvulnerable()
                && !m.isPassenger() && !m.isVehicle() && !transformed(m)
                && m.getType() != EntityTypes.WARDEN && m.getType() != EntityTypes.WITHER
                && m.getType() != EntityTypes.ENDER_DRAGON && m.getData(GetoData.ORIGINAL_AI) < 0;
    }

    /**
     * Mobs without an attack attribute, or of the listed types, are treated as harmless: upkeep
     * uses a fixed attack of 4 and the companion goal keeps running while they have a target.
     */
    public static boolean peaceful(Mob m) {
        return m.getAttribute(Attributes.ATTACK_DAMAGE) == null || m.getType() == EntityTypes.FROG
                || m.getType() == EntityTypes.FOX || m.getType() == EntityTypes.AXOLOTL
                || m.getType() == EntityTypes.RABBIT || m.getType() == EntityTypes.LLAMA
                || m.getType() == EntityTypes.TRADER_LLAMA;
    }

    /**
     * Cost tier from 1 to 6, the larger of health/20 and attack/4 rounded up; a mob with 40 max
     * health and attack 6 gives max(2, 1.5) = 2.
     */
    private static float baseUpkeep(Mob m) {
        double health = m.getMaxHealth();
        double attack = peaceful(m) ? 4 : m.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // Elephants whose base max health matches this exact value have their health divided by
        // 1.4 before the formula.
        if (m instanceof CursedElephantEntity && Math.abs(m.getAttributeBaseValue(Attributes.MAX_HEALTH) - 67.6676) < 0.0001)
            health /= 1.4;
        return (float) Math.clamp(Math.ceil(Math.max(health / 20, attack / 4)), 1, 6);
    }

    /**
     * Half the tier, so live upkeep ranges from 0.5 to 3.
     */
    public static float upkeep(Mob m) { return baseUpkeep(m) * 0.5F; }
    /**
     * Same scale for a stored row; a missing value counts as tier 1, giving 0.5. The tick loop
     * charges this amount once per second, spread over 20 ticks.
     */
    public static float storedUpkeep(CompoundTag row) { return Math.clamp(row.getFloatOr("upkeep", 1), 1, 6) * 0.5F; }

    /**
     * Squared distance from the point to the closest point of the entity's box, zero when the
     * point is inside.
     */
    private static double distance(Entity e, Vec3 p) {
        AABB b = e.getBoundingBox();
        return p.distanceToSqr(new Vec3(Math.clamp(p.x, b.minX, b.maxX), Math.clamp(p.y, b.minY, b.maxY), Math.clamp(p.z, b.minZ, b.maxZ)));
    }

    /**
     * Casts a block ray to find how far the view is clear, then returns the mob whose slightly
     * inflated box the view ray meets first within that distance; a box around the eye counts as a
     * hit at distance zero.
     */
    public static Mob aimed(ServerPlayer p) {
        Vec3 start = p.getEyePosition(), end = start.add(p.getLookAngle().scale(REACH));
        BlockHitResult wall = p.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        double limit = start.distanceToSqr(wall.getLocation());
        Mob picked = null;
        // Candidates come from the player's box swept along the look vector and grown by one
        // block.
        for (Mob m : p.level().getEntitiesOfClass(Mob.class, p.getBoundingBox().expandTowards(p.getLookAngle().scale(REACH)).inflate(1),
                m -> m.isAlive() && !m.isSpectator())) {
            AABB b = m.getBoundingBox().inflate(0.12);
            Optional<Vec3> hit = b.contains(start) ? Optional.of(start) : b.clip(start, end);
            // Using less-or-equal lets a later mob at the same hit distance replace an earlier
            // one.
            if (hit.isPresent() && start.distanceToSqr(hit.get()) <= limit) { limit = start.distanceToSqr(hit.get()); picked = m; }
        }
        return picked;
    }

    private static void message(ServerPlayer p, String key, Object... args) {
        p.sendOverlayMessage(Component.translatable("message.valmetra.geto." + key, args));
    }

    // -1 requests a status sync, -2 starts a capture, any other value toggles that stock slot
    public static void action(ServerPlayer p, int action) {
        // A throttled -1 only syncs; the rest share the throttle, so two presses within four ticks
        // result in one action.
        if (!AbilityManager.isGeto(p)) return;
        if (action == COPY_SLOT) {
            if (clock(p) >= ACTIONS.getOrDefault(p.getUUID(), 0L)) { sync(p); ACTIONS.put(p.getUUID(), clock(p) + 4); }
            return;
        }
        // Accepted values run from -2 to 19; anything outside is ignored without updating the
        // throttle.
        if (action < -2 || action >= LIMIT || clock(p) < ACTIONS.getOrDefault(p.getUUID(), 0L)) return;
        ACTIONS.put(p.getUUID(), clock(p) + 4);
        if (action == -2) { capture(p); return; }
        Mob m = current(p, action);
        // Pressing a slot key with a live companion recalls it, otherwise summons from stock.
        if (m != null) recall(p, action); else summon(p, action);
    }

    public static boolean capture(ServerPlayer p) {
        if (!AbilityManager.isGeto(p) || !p.isAlive() || p.isSpectator() || !Progression.require(p, TECHNIQUE)
                || !DomainManager.allowAction(p, true, TECHNIQUE)) return false;
        // Seconds are rounded up: 21 ticks left shows 2.
        if (cooldown(p) > 0) { message(p, "cooldown", (cooldown(p) + 19) / 20); return false; }
        if (casting(p)) return false;
        int slot;
        // Takes the lowest free slot; with slots 0 and 1 stocked, the new capture goes into slot
        // 2.
        for (slot = 0; slot < LIMIT && stock(p).containsKey("" + slot); slot++) {}
        if (slot == LIMIT) { message(p, "full"); return false; }
        Mob m = aimed(p);
        if (m == null) { message(p, "aim"); return false; }
        if (!eligible(m)) { message(p, "immune"); return false; }
        // Stores the mob's own no-AI flag as 1 or 0 so unfreeze can restore it; this non-negative
        // value also makes the mob ineligible for a second capture.
        m.setData(GetoData.ORIGINAL_AI, m.isNoAi() ? 1 : 0);
        m.setNoAi(true); m.getNavigation().stop(); m.setTarget(null); m.setDeltaMovement(Vec3.ZERO);
        // Random form value kept with the mob and later copied into its stock row.
        m.setData(GetoData.FORM, m.getRandom().nextInt());
        // Phase 1 marks the frozen target and phase 4 the casting player; both record the start
        // tick and caster id.
        phase(m, 1, p); phase(p, 4, p);
        CAPTURES.put(p.getUUID(), new Capture(m, clock(p), m.position(), slot));
        // The cooldown is set at capture start and is not refunded if the capture is cancelled.
        p.setData(GetoData.READY, clock(p) + COOLDOWN);
        p.swing(InteractionHand.MAIN_HAND); TechniqueActivity.pulse(p, TECHNIQUE);
        TechniqueCooldowns.used(p, TECHNIQUE); TechniqueCooldowns.sync(p);
        p.level().playSound(null, m.blockPosition(), ModSounds.GETO_ABSORB.get(), SoundSource.PLAYERS, 0.65F, 1);
        return true;
    }

    /**
     * Start time comes from the entity's own level clock, which is what tickCompanion later
     * compares against.
     */
    private static void phase(Entity e, int phase, ServerPlayer p) { e.setData(GetoData.START, e.level().getGameTime()); e.setData(GetoData.CASTER, p.getId()); e.setData(GetoData.PHASE, phase); }
    /**
     * Restores the saved no-AI flag only when one was stored, then clears the marker and resets
     * the phase to 0.
     */
    private static void unfreeze(Mob m) { int old = m.getData(GetoData.ORIGINAL_AI); if (old >= 0) m.setNoAi(old == 1); m.removeData(GetoData.ORIGINAL_AI); m.setData(GetoData.PHASE, 0); }
    /**
     * Drops the player's capture, releases its mob and clears the player's casting phase.
     */
    private static void cancel(ServerPlayer p) { Capture c = CAPTURES.remove(p.getUUID()); if (c != null) unfreeze(c.mob); p.setData(GetoData.PHASE, 0); }

    /**
     * Serializes the mob without its type id for later reloading.
     */
    private static CompoundTag snapshot(Mob m) {
        // the size modifier is left out of the saved data and put back afterwards
        AttributeInstance attribute = m.getAttribute(Attributes.SCALE);
        AttributeModifier size = attribute == null ? null : attribute.getModifier(SIZE_MODIFIER);
        // The finally block puts the modifier back as transient even if saving throws.
        if (size != null) attribute.removeModifier(SIZE_MODIFIER);
        CompoundTag nbt;
        try {
            TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, m.registryAccess());
            m.saveWithoutId(out);
            nbt = out.buildResult();
        }
        finally { if (size != null) attribute.addTransientModifier(size); }
        CompoundTag attachments = nbt.getCompoundOrEmpty("neoforge:attachments");
        // Owner and frozen-AI attachments are stripped so a reloaded mob is neither treated as a
        // companion nor as captured until summoning sets them again.
        for (String key : List.of("geto_owner", "geto_original_ai")) attachments.remove("valmetra:" + key);
        // Forces AI on in the saved data whatever the mob's state when saved.
        nbt.putBoolean("NoAI", false);
        return nbt;
    }

    /**
     * Builds a stock row: display and stat fields, the tier, health values, the type id and the
     * full entity snapshot.
     */
    private static CompoundTag entry(Mob m) {
        CompoundTag row = new CompoundTag();
        row.putInt("form", m.hasData(GetoData.FORM) ? m.getData(GetoData.FORM) : m.getRandom().nextInt());
        row.putDouble("speed", m.getAttributeValue(Attributes.MOVEMENT_SPEED));
        row.putDouble("armor", m.getAttributeValue(Attributes.ARMOR));
        row.putDouble("toughness", m.getAttributeValue(Attributes.ARMOR_TOUGHNESS));
        row.putDouble("knockback", m.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        // Mobs without a flying speed attribute record their walking speed instead.
        row.putDouble("flight_speed", m.getAttribute(Attributes.FLYING_SPEED) == null ? m.getAttributeValue(Attributes.MOVEMENT_SPEED) : m.getAttributeValue(Attributes.FLYING_SPEED));
        row.putBoolean("conjured", m instanceof ShadowSummon || m instanceof RikaEntity || m instanceof MahoragaEntity);
        row.putFloat("width", m.getBbWidth()); row.putFloat("height", m.getBbHeight());
        row.putBoolean("flying", m instanceof FlyingCursedSerpentEntity || m instanceof CursedElephantEntity || m instanceof CursedFlyEntity);
        row.putDouble("attack", m.getAttribute(Attributes.ATTACK_DAMAGE) == null ? 4 : m.getAttributeValue(Attributes.ATTACK_DAMAGE));
        row.putString("type", BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()).toString());
        // Display name is cut to at most 128 characters.
        row.putString("name", m.getName().getString().substring(0, Math.min(128, m.getName().getString().length())));
        row.putFloat("upkeep", baseUpkeep(m)); row.putFloat("maximum", m.getMaxHealth()); row.putFloat("health", m.getHealth());
        row.put("entity", snapshot(m));
        return row;
    }

    private static void exact(Mob m, Holder<Attribute> type, double value) {
        AttributeInstance attr = m.getAttribute(type); if (attr == null) return;
        for (AttributeModifier mod : List.copyOf(attr.getModifiers())) attr.removeModifier(mod.id());
        attr.setBaseValue(value);
    }

    /**
     * Writes an immutable copy of the stock map with the slot's row replaced, or removed when the
     * row is null.
     */
    private static void put(ServerPlayer p, int slot, CompoundTag row) {
        var map = new HashMap<>(stock(p));
        if (row == null) map.remove("" + slot); else map.put("" + slot, row);
        p.setData(GetoData.STOCK, Map.copyOf(map));
    }

    /**
     * A dead companion loses its slot; a live one keeps every row field but gets a fresh snapshot,
     * health and maximum. Nothing happens if the slot has no row.
     */
    private static void store(ServerPlayer p, int slot, Mob m) {
        if (!m.isAlive()) { put(p, slot, null); return; }
        CompoundTag row = stock(p).get("" + slot); if (row == null) return;
        row = row.copy(); row.put("entity", snapshot(m)); row.putFloat("health", m.getHealth()); row.putFloat("maximum", m.getMaxHealth());
        put(p, slot, row);
    }

    public static boolean summon(ServerPlayer p, int slot) {
        // Fails on a bad slot, an already live slot or a player not allowed to act right now.
        if (slot < 0 || slot >= LIMIT || current(p, slot) != null || !AbilityManager.isGeto(p) || !p.isAlive()
                || p.isSpectator() || !Progression.require(p, TECHNIQUE) || !DomainManager.allowAction(p, true, TECHNIQUE)) return false;
        CompoundTag row = stock(p).get("" + slot); if (row == null) return false;
        // A row with no health left is deleted instead of summoned.
        if (row.getFloatOr("health", 0) <= 0) { put(p, slot, null); sync(p); return false; }
        float cost = storedUpkeep(row);
        // Only checks that one second's upkeep is available; nothing is charged here, as upkeep is
        // drained per tick.
        if (!CursedEnergy.hasEnough(p, cost)) { message(p, "energy"); return false; }
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.tryParse(row.getStringOr("type", "")));
        // An unknown or unparsable type id makes the summon fail while the row stays in stock.
        if (type == null) return false; Entity created = type.create(p.level(), EntitySpawnReason.LOAD);
        if (!(created instanceof Mob m)) return false;
        m.load(TagValueInput.create(ProblemReporter.DISCARDING, p.registryAccess(), row.getCompoundOrEmpty("entity").copy()));
        // A fresh UUID keeps the respawned mob from clashing with the one saved earlier; owner and
        // frozen markers are cleared before the eligibility check.
        m.setUUID(UUID.randomUUID()); m.removeData(GetoData.OWNER); m.removeData(GetoData.ORIGINAL_AI); m.setNoAi(false); m.setPersistenceRequired(); m.setTarget(null);
        // Tamable mobs are made tame to the summoner and set to stand.
        if (m instanceof TamableAnimal pet) { pet.setTame(true, false); pet.setOwner(p); pet.setOrderedToSit(false); pet.setInSittingPose(false); }
        if (!eligible(m)) { m.discard(); return false; }
        // Rows saved without a form fall back to the snapshot's hash, which is then written back
        // so later summons use the same value.
        int form = row.contains("form") ? row.getIntOr("form", 0) : row.getCompoundOrEmpty("entity").hashCode();
        if (!row.contains("form")) { row = row.copy(); row.putInt("form", form); put(p, slot, row); }
        // If a loaded elephant's max health differs from the stored maximum by more than 0.001,
        // the row is refreshed from the loaded mob.
        if (m instanceof CursedElephantEntity && Math.abs(row.getFloatOr("maximum", m.getMaxHealth()) - m.getMaxHealth()) > 0.001) {
            store(p, slot, m);
            row = stock(p).get("" + slot);
        }
        m.setData(GetoData.FORM, form);
        return spawnCompanion(p, slot, m);
    }

    public static void toggleCopy(ServerPlayer p, Identifier species) {
        // The species must match the player's copied spirit; a second call while the copy is out
        // recalls it.
        if (!species.equals(YutaCopy.copiedSpirit(p)) || !DomainManager.allowAction(p, true, TECHNIQUE)) return;
        if (current(p, COPY_SLOT) != null) { recallCopy(p); return; }
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(species);
        // The copy is a brand-new mob of that type, not a stock snapshot, and must also pass
        // eligibility.
        if (type == null || !(type.create(p.level(), EntitySpawnReason.LOAD) instanceof Mob m) || !eligible(m)) return;
        if (!CursedEnergy.hasEnough(p, copiedUpkeep(m))) { message(p, "energy"); return; }
        m.setData(GetoData.FORM, m.getRandom().nextInt());
        m.setPersistenceRequired();
        if (m instanceof TamableAnimal pet) { pet.setTame(true, false); pet.setOwner(p); pet.setOrderedToSit(false); }
        spawnCompanion(p, COPY_SLOT, m);
    }

    /**
     * A copy costs twice a stocked companion's upkeep.
     */
    private static float copiedUpkeep(Mob m) { return upkeep(m) * 2; }
    public static void recallCopy(ServerPlayer p) { recall(p, COPY_SLOT); }

    /**
     * Finds a floor spot near the player, marks the mob as an owned companion in its emerging
     * phase and adds it to the world. Returns false, leaving stock untouched, if no spot is found
     * or the world refuses the entity.
     */
    private static boolean spawnCompanion(ServerPlayer p, int slot, Mob m) {
        boolean found = false;
        // search rings of eight spots around the player for free floor space
        for (int i = 0; i < 32; i++) {
            // Each try turns another 45 degrees from the player's yaw.
            double angle = Math.toRadians(p.getYRot()) + i * Math.PI / 4;
            // Integer division makes four rings of eight spots at 2.5, 3.8, 5.1 and 6.4 blocks;
            // try 9 lands at 3.8 blocks, 45 degrees round.
            double d = 2.5 + i / 8 * 1.3;
            Vec3 at = p.position().add(Math.cos(angle) * d, 2, Math.sin(angle) * d);
            // Rays down 7 blocks from 2 above the player's feet; only an upward-facing block top
            // counts as floor.
            BlockHitResult floor = p.level().clip(new ClipContext(at, at.add(0, -7, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, m));
            if (floor.getType() != HitResult.Type.BLOCK || floor.getDirection() != Direction.UP) continue;
            // Elephants sit 0.18 above the floor, the two small fliers 1.5 and others 0.02.
            m.setPos(at.x, floor.getLocation().y + (m instanceof CursedElephantEntity ? 0.18 : m instanceof FlyingCursedSerpentEntity || m instanceof CursedFlyEntity ? 1.5 : 0.02), at.z);
            // A spot is accepted only in a loaded chunk, inside the world border and without
            // collision.
            if (p.level().hasChunkAt(m.blockPosition()) && p.level().getWorldBorder().isWithinBounds(m.getBoundingBox())
                    && p.level().noCollision(m, m.getBoundingBox())) { found = true; break; }
        }
        if (!found) { message(p, "space"); return false; }
        m.setDeltaMovement(Vec3.ZERO); m.fallDistance = 0; m.setYRot(p.getYRot());
        m.yHeadRotO = m.yHeadRot = m.yBodyRotO = m.yBodyRot = m.yRotO = p.getYRot();
        m.setData(GetoData.OWNER, p.getUUID().toString()); m.clearFire();
        // Phase 2 with AI off holds the mob still until tickCompanion releases it after the emerge
        // delay.
        phase(m, 2, p); m.setNoAi(true);
        ((TransfiguredGoalsAccessor) m).valmetra$soulTargets().removeAllGoals(g -> true);
        ((TransfiguredGoalsAccessor) m).valmetra$soulGoals().addGoal(-5, new CompanionGoal(m, p));
        // The tracking entry exists before the mob is added, so recover never sees it untracked
        // and discards it.
        ACTIVE.computeIfAbsent(p.getUUID(), id -> new HashMap<>()).put(slot, m);
        if (!p.level().addFreshEntity(m)) { ACTIVE.get(p.getUUID()).remove(slot); return false; }
        // Each active domain is told about the new companion.
        for (UnlimitedVoidEntity d : DomainManager.domains()) DomainBarriers.registerCompanion(d, m);
        p.level().playSound(null, m.blockPosition(), ModSounds.GETO_SUMMON.get(), SoundSource.PLAYERS, 0.55F, 1);
        sync(p); return true;
    }

    /**
     * Starts the recall animation phase; tickCompanion removes and saves the mob once it has run
     * its course. A second recall during the animation is ignored.
     */
    public static void recall(ServerPlayer p, int slot) {
        Mob m = current(p, slot); if (m == null || (int) m.getData(GetoData.PHASE) == 3) return;
        phase(m, 3, p); p.level().playSound(null, m.blockPosition(), ModSounds.GETO_RECALL.get(), SoundSource.PLAYERS, 0.5F, 1);
        m.setTarget(null); m.setNoAi(true); m.getNavigation().stop(); m.setDeltaMovement(Vec3.ZERO); sync(p);
    }

    /**
     * Removes a live companion from tracking, saves its state to stock unless it is the copy, and
     * removes it from the world.
     */
    private static void finish(ServerPlayer p, int slot) {
        var map = ACTIVE.get(p.getUUID()); if (map == null) return;
        Mob m = map.remove(slot);
        if (m != null) { if (slot != COPY_SLOT) store(p, slot, m); m.discard(); }
        if (map.isEmpty()) ACTIVE.remove(p.getUUID());
    }

    /**
     * Cancels any capture and sends back every companion, saving their current state to stock.
     */
    public static void clear(ServerPlayer p) { cancel(p); finish(p, COPY_SLOT); for (int i = 0; i < LIMIT; i++) finish(p, i); sync(p); }

    /**
     * Resolves the owner string to an online player; an offline owner or a malformed UUID gives
     * null.
     */
    private static ServerPlayer owner(Mob m) {
        if (!(m.level() instanceof ServerLevel)) return null;
        try { return ((ServerLevel) m.level()).getServer().getPlayerList().getPlayer(UUID.fromString(m.getData(GetoData.OWNER))); }
        catch (IllegalArgumentException e) { return null; }
    }

    /**
     * A valid target for the player's companions: alive, not the player, not an ally, accepted by
     * the hit filter, harmable if a player, and not one of the player's own companions,
     * transfigured humans, pets, or summons of the two listed kinds.
     */
    public static boolean enemy(ServerPlayer p, LivingEntity e) {
        return e != null && e != p && e.isAlive() && !e.isSpectator() && !p.isAlliedTo(e) && TechniqueHits.target(e, p)
                && (!(e instanceof Player v) || (!v.isCreative() && p.canHarmPlayer(v)))
                && (!transformed(e) || !e.getData(GetoData.OWNER).equals(p.getUUID().toString()))
                && (!TransfiguredHumans.transformed(e) || !e.getData(TransfiguredData.OWNER).equals(p.getUUID().toString()))
                && !(e instanceof TamableAnimal a && a.isOwnedBy(p))
                && !(e instanceof RikaEntity r && p.getUUID().equals(r.ownerUuid()))
                && !(e instanceof MahoragaEntity m && p.getUUID().equals(m.ownerUuid()));
    }

    /**
     * Picks a target in order: the current one if still an enemy within 40 blocks, whoever hurt
     * the player in the last 200 ticks, whoever the player hurt in that window, then the closest
     * hostile or player-targeting mob within 14 blocks that the companion can see.
     */
    private static LivingEntity threat(ServerPlayer p, Mob m) {
        LivingEntity old = m.getTarget(); if (enemy(p, old) && m.distanceToSqr(old) < 1600) return old;
        if (enemy(p, p.getLastHurtByMob()) && p.tickCount - p.getLastHurtByMobTimestamp() < 200) return p.getLastHurtByMob();
        if (enemy(p, p.getLastHurtMob()) && p.tickCount - p.getLastHurtMobTimestamp() < 200) return p.getLastHurtMob();
        return p.level().getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(14),
                e -> enemy(p, e) && (e.getTarget() == p || e instanceof Monster) && m.hasLineOfSight(e))
                .stream().min(Comparator.comparingDouble(m::distanceToSqr)).orElse(null);
    }

    /**
     * Top-priority goal that keeps a companion near its owner and lets harmless mobs deal hits.
     */
    private static final class CompanionGoal extends Goal {
        private final Mob mob; private final ServerPlayer owner; private final boolean peaceful; private int nextHit;
        CompanionGoal(Mob m, ServerPlayer p) { mob = m; owner = p; peaceful = CursedSpiritManipulation.peaceful(m); setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP)); }
        /**
         * Mobs with an attack run this only while they have no target; harmless ones keep running
         * it so they can still reach and hit.
         */
        public boolean canUse() { return mob.getTarget() == null || peaceful; }
        public boolean requiresUpdateEveryTick() { return true; }
        public void tick() {
            LivingEntity t = mob.getTarget();
            if (t == null) {
                // Moves toward the owner only when more than 3 blocks away; fliers aim for a point
                // above the owner.
                if (mob.distanceToSqr(owner) > 9) {
                    if (mob instanceof FlyingCursedSerpentEntity || mob instanceof CursedElephantEntity || mob instanceof CursedFlyEntity)
                        mob.getNavigation().moveTo(owner.getX(), owner.getY() + (mob instanceof CursedElephantEntity ? 0.18 : 2), owner.getZ(), 1);
                    else mob.getNavigation().moveTo(owner, 1);
                    mob.getLookControl().setLookAt(owner, 25, 25);
                }
                return;
            }
            mob.getNavigation().moveTo(t, 1); mob.getLookControl().setLookAt(t, 30, 30);
            // Contact reach is half of both widths plus 0.65; two 0.6-wide mobs give 1.25 blocks,
            // compared as a square.
            double reach = mob.getBbWidth() * 0.5 + t.getBbWidth() * 0.5 + 0.65;
            if (mob.tickCount >= nextHit && mob.distanceToSqr(t) < reach * reach && mob.hasLineOfSight(t)) {
                // At most one hit per 20 ticks, always 4 damage whatever the mob's attack value.
                nextHit = mob.tickCount + 20; mob.swing(InteractionHand.MAIN_HAND);
                t.hurtServer((ServerLevel) mob.level(), mob.damageSources().mobAttack(mob), 4);
            }
        }
    }

    @SubscribeEvent public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Clears the player's post-capture phase once its display time has passed.
        if (p.getData(GetoData.PHASE) == 5 && p.level().getGameTime() - p.getData(GetoData.START) >= CONSUME_TICKS) p.setData(GetoData.PHASE, 0);
        Capture capture = CAPTURES.get(p.getUUID());
        if (capture != null) {
            Mob m = capture.mob;
            // Any of these conditions, or the target moving beyond 7 blocks (49 squared) from the
            // eye or out of sight, cancels the capture.
            if (!AbilityManager.isGeto(p) || !p.isAlive() || p.isSpectator() || !Progression.has(p, TECHNIQUE)
                    || DomainManager.burnout(p) > 0 || DomainManager.stunned(p) || Knockout.active(p)
                    || DomainAmplification.active(p) || PrisonManager.suppressed(p) || !m.isAlive()
                    || m.isRemoved() || m.level() != p.level() || distance(m, p.getEyePosition()) > 49.0 || !p.hasLineOfSight(m)) cancel(p);
            else if (clock(p) - capture.started >= CAPTURE_TICKS) {
                // The target is released before the snapshot so its saved state holds phase 0 and
                // no capture marker; the mob is then removed and stored in its reserved slot.
                unfreeze(m); put(p, capture.slot, entry(m)); m.discard(); CAPTURES.remove(p.getUUID());
                phase(p, 5, p); p.level().playSound(null, p.blockPosition(), ModSounds.GETO_SEAL.get(), SoundSource.PLAYERS, 0.45F, 1);
                message(p, "captured", stock(p).size(), LIMIT); sync(p);
            } else { m.setPos(capture.at); m.setDeltaMovement(Vec3.ZERO); m.fallDistance = 0; }
        }
        Mob copy = current(p, COPY_SLOT); if (copy != null) tickCopy(p, copy);
        // Stocked companions are ticked and charged only while no copy is out.
        if (!ACTIVE.getOrDefault(p.getUUID(), Map.of()).isEmpty() && current(p, COPY_SLOT) == null) {
            if (!AbilityManager.isGeto(p) || !p.isAlive() || p.isSpectator() || !Progression.has(p, TECHNIQUE) || PrisonManager.suppressed(p)) { clear(p); return; }
            float drain = 0;
            // Per-tick drain is the sum of each companion's stored upkeep over 20; companions at
            // 1.0 and 2.5 cost 0.175 per tick, 3.5 per second.
            for (int i = 0; i < LIMIT; i++) {
                Mob m = current(p, i); if (m != null && tickCompanion(p, i, m)) {
                    // Every 20 ticks each live companion's state is written back to its stock row.
                    CompoundTag row = stock(p).get("" + i); if (row != null) drain += storedUpkeep(row) / 20; if (p.tickCount % 20 == 0) store(p, i, m);
                }
            }
            // If the total can't be paid, every companion is sent back at once.
            if (!CursedEnergy.hasEnough(p, drain)) { clear(p); message(p, "energy"); }
            else CursedEnergy.drain(p, drain);
        }
        // Refreshes the client's stock display once per second.
        if (AbilityManager.isGeto(p) && p.tickCount % 20 == 0) sync(p);
    }

    /**
     * Keeps the copied spirit alive for an eligible player, charging twice the usual upkeep each
     * tick and recalling it if the copied species changes or energy runs out.
     */
    private static void tickCopy(ServerPlayer p, Mob m) {
        if (!AbilityManager.isYuta(p) || !p.isAlive() || p.isSpectator() || PrisonManager.suppressed(p)) { finish(p, COPY_SLOT); return; }
        if (!BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()).equals(YutaCopy.copiedSpirit(p))) recallCopy(p);
        if (tickCompanion(p, COPY_SLOT, m) && (int) m.getData(GetoData.PHASE) != 3 && !CursedEnergy.tryConsume(p, copiedUpkeep(m) / 20)) {
            recallCopy(p); message(p, "energy");
        }
    }

    /**
     * Advances one companion's phases and targeting; returns false after removing it for death,
     * another level, more than 96 blocks distance or a finished recall.
     */
    private static boolean tickCompanion(ServerPlayer p, int slot, Mob m) {
        if (!m.isAlive() || m.isRemoved() || m.level() != p.level() || m.distanceToSqr(p) > 9216) { finish(p, slot); return false; }
        int phase = m.getData(GetoData.PHASE); long age = m.level().getGameTime() - m.getData(GetoData.START);
        if (phase == 3 && age >= RECALL_TICKS) { finish(p, slot); return false; }
        // After the emerge delay the companion gets its AI back and enters phase 0.
        if (phase == 2 && age >= EMERGE_TICKS) { m.setData(GetoData.PHASE, 0); m.setNoAi(false); }
        // Every 10 ticks the target is reselected and mirrored into brain memory so brain-driven
        // mobs follow it too.
        if (phase == 0 && p.tickCount % 10 == 0) {
            LivingEntity target = threat(p, m); m.setTarget(target);
            if (target != null) m.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, target); else m.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
        }
        return true;
    }

    /**
     * Runs before each server-side mob tick.
     */
    @SubscribeEvent public static void recover(EntityTickEvent.Pre e) {
        if (!(e.getEntity() instanceof Mob m) || m.level().isClientSide()) return;
        // companions no longer tracked by their owner are removed
        if (transformed(m) && m.isAlive()) {
            ServerPlayer p = owner(m);
            if (p == null || ACTIVE.getOrDefault(p.getUUID(), Map.of()).values().stream().noneMatch(v -> v == m)) { m.discard(); e.setCanceled(true); }
        }
        // Any mob in a nonzero phase skips its whole tick; the player tick handles movement and
        // phase changes for it.
        if (m.hasData(GetoData.PHASE) && m.getData(GetoData.PHASE) > 0 && !m.isRemoved()) e.setCanceled(true);
        else if (m.hasData(GetoData.ORIGINAL_AI) && m.getData(GetoData.ORIGINAL_AI) >= 0 && CAPTURES.values().stream().noneMatch(c -> c.mob == m)) unfreeze(m);
    }

    @SubscribeEvent public static void target(LivingChangeTargetEvent e) {
        // Companions may only take targets their owner's enemy check accepts; a companion with no
        // online owner cannot target anything.
        if (e.getEntity() instanceof Mob m && transformed(m)) { ServerPlayer p = owner(m); if (p == null || !enemy(p, e.getNewAboutToBeSetTarget())) e.setNewAboutToBeSetTarget(null); }
    }

    /**
     * High priority so cancellation happens before normal-priority handlers see the damage.
     */
    @SubscribeEvent(priority = EventPriority.HIGH) public static void friendly(LivingIncomingDamageEvent e) {
        if (e.getSource().getEntity() instanceof Mob m && transformed(m)) {
            // Blocks damage a companion deals to non-enemies, and all its damage if the owner is
            // offline.
            ServerPlayer p = owner(m); if (p == null || !enemy(p, e.getEntity())) e.setCanceled(true);
        }
        if (e.getEntity() instanceof Mob m && transformed(m) && e.getSource().getEntity() instanceof LivingEntity attacker) {
            // Blocks damage to a companion from its owner and the owner's allies.
            ServerPlayer p = owner(m); if (p != null && !enemy(p, attacker)) e.setCanceled(true);
        }
    }

    /**
     * Companions never convert into another mob, split, drop items or give experience.
     */
    @SubscribeEvent public static void conversion(LivingConversionEvent.Pre e) { if (transformed(e.getEntity())) e.setCanceled(true); }
    @SubscribeEvent public static void split(MobSplitEvent e) { if (transformed(e.getParent())) e.setCanceled(true); }
    @SubscribeEvent public static void drops(LivingDropsEvent e) { if (transformed(e.getEntity())) e.getDrops().clear(); }
    @SubscribeEvent public static void xp(LivingExperienceDropEvent e) { if (transformed(e.getEntity())) e.setDroppedExperience(0); }

    /**
     * A dying player loses all companions and any capture; a dying companion is erased from stock,
     * so it is gone for good, while the copy is only untracked.
     */
    @SubscribeEvent public static void death(LivingDeathEvent e) {
        if (e.getEntity().level().isClientSide()) return;
        if (e.getEntity() instanceof ServerPlayer p) clear(p);
        else if (e.getEntity() instanceof Mob m && transformed(m)) {
            ServerPlayer p = owner(m); if (p == null) return;
            var map = ACTIVE.get(p.getUUID()); if (map == null) return;
            for (var row : List.copyOf(map.entrySet())) if (row.getValue() == m) {
                if (row.getKey() != COPY_SLOT) put(p, row.getKey(), null);
                map.remove(row.getKey()); if (map.isEmpty()) ACTIVE.remove(p.getUUID()); sync(p);
            }
        }
    }

    /**
     * Logging out also forgets the player's throttle entry.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p) { clear(p); ACTIONS.remove(p.getUUID()); } }
    /**
     * Changing dimension sends every companion back to stock.
     */
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p); }
    /**
     * Companions are saved back to stock while players are still present at shutdown.
     */
    @SubscribeEvent public static void stopping(ServerStoppingEvent e) { for (ServerPlayer p : e.getServer().getPlayerList().getPlayers()) clear(p); }
    /**
     * Drops all in-memory state once the server has fully stopped.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent e) { CAPTURES.clear(); ACTIVE.clear(); ACTIONS.clear(); }

    /**
     * Sends one entry per stocked slot: name, health (live if summoned), maximum and upkeep, plus
     * a state of 0 stored, 1 out or 2 recalling.
     */
    public static void sync(ServerPlayer p) {
        if (!AbilityManager.isGeto(p)) return;
        var rows = new ArrayList<TransfiguredStatusPayload.Entry>();
        for (int i = 0; i < LIMIT; i++) {
            CompoundTag row = stock(p).get("" + i); if (row == null) continue;
            Mob m = current(p, i);
            rows.add(new TransfiguredStatusPayload.Entry(i, row.getStringOr("name", "?"), m == null ? row.getFloatOr("health", 1) : m.getHealth(),
                    row.getFloatOr("maximum", 1), storedUpkeep(row), m == null ? 0 : (int) m.getData(GetoData.PHASE) == 3 ? 2 : 1));
        }
        PacketDistributor.sendToPlayer(p, new TransfiguredStatusPayload(rows));
    }

}
