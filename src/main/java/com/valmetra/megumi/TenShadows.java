/*
 * Keeps server-side, per-player records of summoned shadow creatures and runs their whole life:
 * summoning with spawn placement, timed recall, cooldowns, stored health, per-tick energy upkeep,
 * and damage filtering. Player actions enter through action, which throttles input and then
 * summons or recalls one kind, or mass-summons inside the shadow garden. Static maps keyed by
 * player UUID hold the live groups, pending recall deadlines, action throttles and cached threats,
 * while cooldowns and saved health live in player data. Event handlers tick upkeep and recall
 * deadlines and tear everything down through clear on death, logout, dimension change and server
 * stop, and most state changes end with sync pushing a status payload to the client.
 */
package com.valmetra.megumi;

import com.valmetra.ability.AbilityManager;
import com.valmetra.ability.MahoragaSummoning;
import com.valmetra.domain.DomainBarriers;
import com.valmetra.domain.DomainManager;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.entity.DivineDogEntity;
import com.valmetra.entity.MahoragaEntity;
import com.valmetra.entity.MaxElephantEntity;
import com.valmetra.entity.ModEntities;
import com.valmetra.entity.NueEntity;
import com.valmetra.entity.RikaEntity;
import com.valmetra.entity.ShadowCompanionEntity;
import com.valmetra.entity.ShadowRabbitEntity;
import com.valmetra.entity.ShadowToadEntity;
import com.valmetra.entity.TigerFuneralEntity;
import com.valmetra.entity.UnlimitedVoidEntity;
import com.valmetra.network.TenShadowsStatusPayload;
import com.valmetra.prison.PrisonManager;
import com.valmetra.progression.Progression;
import com.valmetra.yuta.YutaCopy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-side tracking of summoned ten-shadows shikigami: summoning, recall,
 *  cooldowns, upkeep and combat safety. */
@EventBusSubscriber(modid = "valmetra")
public final class TenShadows {
    /**
     * Number of distinct kinds that may be out at once outside the shadow garden; limit raises it
     * to every kind inside the garden.
     */
    public static final int LIMIT = 2;
    /**
     * At 20 ticks per second, 2400 ticks is two minutes.
     */
    public static final int DEATH_COOLDOWN = 2400;        // 2 min regardless of body kind
    /**
     * Recall delay in ticks between starting a recall and discarding the bodies; retreat also caps
     * its per-entity counter at one more than this.
     */
    public static final int RECALL_TICKS = 60;
    public static final int RECALL_COOLDOWN = 400;

    /**
     * Live entities per player and kind; a kind that spawns several bodies keeps them in index
     * order, and that index also keys saved health. Mahoraga is never stored here because summon
     * hands it off before this map is touched.
     */
    private static final Map<UUID, EnumMap<Shikigami, List<TamableAnimal>>> ACTIVE = new HashMap<>();
    /**
     * Game tick at which each pending recall finishes, checked every player tick.
     */
    private static final Map<UUID, EnumMap<Shikigami, Long>> RECALLS = new HashMap<>();
    /**
     * Earliest game tick at which the next action is accepted, giving a 4 tick throttle.
     */
    private static final Map<UUID, Long> ACTION_READY = new HashMap<>();

    /**
     * Uses overworld game time so deadlines stay comparable when the player is in another
     * dimension.
     */
    public static long clock(ServerPlayer p) { return p.level().getServer().overworld().getGameTime(); }
    /**
     * Returns an immutable copy, empty when the player or kind has nothing out, so callers cannot
     * change the stored list.
     */
    public static List<TamableAnimal> current(ServerPlayer p, Shikigami kind) { return List.copyOf(ACTIVE.getOrDefault(p.getUUID(), new EnumMap<>(Shikigami.class)).getOrDefault(kind, List.of())); }
    public static boolean recalling(ServerPlayer p, Shikigami kind) { return kind == Shikigami.MAHORAGA ? MahoragaSummoning.shadowRecalling(p) : RECALLS.getOrDefault(p.getUUID(), new EnumMap<>(Shikigami.class)).containsKey(kind); }
    public static boolean isSummon(Entity entity) { return entity instanceof ShadowSummon || entity instanceof MahoragaEntity m && m.shadowSummon(); }
    public static Shikigami kind(TamableAnimal animal) {
        // Any tame animal that is neither a divine dog nor a shadow companion is reported as TOAD.
        return animal instanceof DivineDogEntity d ? d.kind() : animal instanceof ShadowCompanionEntity shadow ? shadow.kind() : Shikigami.TOAD;
    }
    public static int limit(ServerPlayer player) {
        return DomainManager.shadowGarden(player) != null ? Shikigami.values().length : LIMIT;
    }
    public static int activeMask(ServerPlayer player) {
        int mask = 0;
        for (Shikigami kind : Shikigami.values()) {
            // Sets bit ordinal for every kind with live bodies; Mahoraga, having no list here,
            // counts when ShadowMahoraga reports it active or it is recalling.
            if (!current(player, kind).isEmpty() || kind == Shikigami.MAHORAGA && (ShadowMahoraga.active(player) || recalling(player, kind))) mask |= 1 << kind.ordinal();
        }
        return mask;
    }
    public static int cooldown(ServerPlayer player, Shikigami kind) {
        long ready = player.getData(TenShadowsData.READY).getOrDefault(kind.name(), 0L);
        // Remaining cooldown in ticks, never negative; for example ready at tick 1000 with the
        // clock at 900 gives 100.
        return Math.clamp(ready - clock(player), 0, Integer.MAX_VALUE);
    }

    /**
     * Cached threat lookup; next is the tick when it expires, and a null target is cached too so
     * failed searches are not repeated every tick.
     */
    private record Threat(LivingEntity target, long next) {}
    private static final Map<UUID, Threat> THREATS = new HashMap<>();

    public static LivingEntity threat(ServerPlayer player) {
        Threat cached = THREATS.get(player.getUUID());
        // A cached result is reused for 10 ticks unless its target has died.
        if (cached != null && clock(player) < cached.next && (cached.target == null || cached.target.isAlive())) return cached.target;
        EnumMap<Shikigami, List<TamableAnimal>> pets = ACTIVE.get(player.getUUID());
        // The first living shadow serves as the viewpoint for enemy checks; with no living shadow
        // nothing is found and the cache is left unchanged.
        TamableAnimal scout = pets == null ? null
                : pets.values().stream().flatMap(Collection::stream).filter(Entity::isAlive).findFirst().orElse(null);
        if (scout == null) return null;
        // Candidates must pass enemy, share the player's level, and lie within 24 blocks.
        Predicate<LivingEntity> valid = entity -> entity != null && enemy(scout, entity)
                && entity.level() == player.level() && player.distanceToSqr(entity) < 24D * 24D;
        LivingEntity best = null;
        // Priority order: whoever hurt the player in the last 200 ticks, then whoever the player
        // hurt in that window, then the nearest hostile or player-targeting mob within a box
        // inflated by 14 blocks.
        if (valid.test(player.getLastHurtByMob()) && player.tickCount - player.getLastHurtByMobTimestamp() < 200) best = player.getLastHurtByMob();
        else if (valid.test(player.getLastHurtMob()) && player.tickCount - player.getLastHurtMobTimestamp() < 200) best = player.getLastHurtMob();
        if (best == null) best = player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(14D),
                mob -> valid.test(mob) && (mob instanceof Monster || mob.getTarget() == player)).stream()
                .min(Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
        THREATS.put(player.getUUID(), new Threat(best, clock(player) + 10L));
        return best;
    }

    /** Safety predicate shared by every auto-shadow movement, target, and effect. */
    public static boolean enemy(TamableAnimal shikigami, LivingEntity candidate) {
        LivingEntity caster = shikigami.getOwner();
        // Excludes the shikigami itself, its owner, dead or spectating entities, allies, creative
        // players, players the owner may not harm, tame animals of the same owner, and Rika or
        // Mahoraga entities whose owner UUID matches the caster.
        return candidate != null && candidate != shikigami && candidate != caster && candidate.isAlive()
                && !candidate.isSpectator() && !shikigami.isAlliedTo(candidate)
                && !(candidate instanceof Player player && (player.isCreative()
                || caster instanceof ServerPlayer owner && !owner.canHarmPlayer(player)))
                && !(candidate instanceof TamableAnimal tame && caster != null && tame.isOwnedBy(caster))
                && !(candidate instanceof RikaEntity rika && caster != null && caster.getUUID().equals(rika.ownerUuid()))
                && !(candidate instanceof MahoragaEntity mahoraga && caster != null && caster.getUUID().equals(mahoraga.ownerUuid()));
    }

    /**
     * True only when the animal's owner is a server player and the animal sits in one of that
     * player's active lists.
     */
    public static boolean owned(TamableAnimal animal) {
        return animal.getOwner() instanceof ServerPlayer player && ACTIVE.getOrDefault(player.getUUID(), new EnumMap<>(Shikigami.class)).values().stream().anyMatch(list -> list.contains(animal));
    }

    /**
     * Action ids: -2 toggles storage, -1 only resyncs, -3 mass-summons in the garden, and any
     * other id must map to a kind, which is toggled.
     */
    public static void action(ServerPlayer player, int actionId) {
        if (!AbilityManager.isMegumi(player)) return;
        if (actionId == -2) { ShadowStorage.toggle(player); return; }
        if (actionId == -1) { sync(player); return; }
        Shikigami kind = Shikigami.byId(actionId);
        // Id -3 skips the kind lookup; every accepted action starts a 4 tick throttle before it
        // runs.
        if ((actionId != -3 && kind == null) || clock(player) < ACTION_READY.getOrDefault(player.getUUID(), 0L)) return;
        ACTION_READY.put(player.getUUID(), clock(player) + 4L);
        if (actionId == -3) {
            // Goes through a fixed priority order; activeMask is recomputed each pass so earlier
            // summons count, and summon enforces the limit, technique and energy checks.
            if (DomainManager.shadowGarden(player) != null) for (Shikigami each : List.of(Shikigami.MAHORAGA, Shikigami.MAX_ELEPHANT, Shikigami.NUE, Shikigami.TIGER_FUNERAL, Shikigami.BLACK_DOG, Shikigami.WHITE_DOG, Shikigami.TOAD, Shikigami.RABBIT_ESCAPE))
                if ((activeMask(player)&1<<each.ordinal())==0 && Progression.has(player,each.technique) && cooldown(player,each)==0) summon(player,each);
            sync(player); return;
        }
        toggle(player, kind);
    }

    private static void toggle(ServerPlayer player, Shikigami kind) {
        // Mahoraga counts as out when ShadowMahoraga reports it active or it is recalling, not by
        // a list here.
        if (current(player, kind).isEmpty() && (kind != Shikigami.MAHORAGA || (!ShadowMahoraga.active(player) && !recalling(player,kind)))) summon(player,kind); else recall(player,kind);
        sync(player);
    }

    public static boolean summon(ServerPlayer player, Shikigami kind) {
        // Refuses unless the player is Megumi or has the copied technique, is alive and not
        // spectating, passes the progression requirement, and the domain rules permit the action,
        // with a separate check for Mahoraga.
        if ((!AbilityManager.isMegumi(player) && !YutaCopy.has(player,kind.technique)) || !player.isAlive() || player.isSpectator() || !Progression.require(player,kind.technique)
                || (kind==Shikigami.MAHORAGA?!DomainManager.allowMahoragaAction(player,true,kind.technique):!DomainManager.allowAction(player,true,kind.technique))) return false;
        if (!current(player,kind).isEmpty()) return false;
        // Counts distinct kinds out via the mask bits, so a group of several dogs uses one slot.
        if (Integer.bitCount(activeMask(player)) >= limit(player)) { player.sendOverlayMessage(Component.translatable("message.valmetra.shadows.limit")); return false; }
        // Shown in seconds rounded up: 21 ticks gives (21+19)/20 = 2.
        if (cooldown(player,kind) > 0) { player.sendOverlayMessage(Component.translatable("message.valmetra.shadows.cooldown", (cooldown(player,kind)+19)/20)); return false; }
        // Mahoraga spawning is delegated entirely and skips the energy check and placement below.
        if (kind == Shikigami.MAHORAGA) return MahoragaSummoning.summonShadow(player);
        if (!CursedEnergy.hasEnough(player, kind.upkeep, kind.technique)) { player.sendOverlayMessage(Component.translatable("message.valmetra.shadows.energy")); return false; }
        UnlimitedVoidEntity garden = DomainManager.shadowGarden(player);
        List<TamableAnimal> created = new ArrayList<>();
        for (int number = 0; number < kind.count; number++) {
            TamableAnimal shadow = kind==Shikigami.MAX_ELEPHANT?new MaxElephantEntity(ModEntities.MAX_ELEPHANT.get(), player.level()):
                    kind==Shikigami.TIGER_FUNERAL?new TigerFuneralEntity(ModEntities.TIGER_FUNERAL.get(), player.level()):
                    kind==Shikigami.NUE?new NueEntity(ModEntities.NUE.get(), player.level()):
                    kind==Shikigami.RABBIT_ESCAPE?new ShadowRabbitEntity(ModEntities.SHADOW_RABBIT.get(), player.level()):
                    kind==Shikigami.TOAD?new ShadowToadEntity(ModEntities.SHADOW_TOAD.get(), player.level()):
                    new DivineDogEntity(ModEntities.DIVINE_DOG.get(), player.level());
            if (shadow instanceof MaxElephantEntity elephant) elephant.bind(player);
            else if (shadow instanceof TigerFuneralEntity tiger) tiger.bind(player);
            else if (shadow instanceof NueEntity nue) nue.bind(player);
            else if (shadow instanceof ShadowRabbitEntity rabbit) rabbit.bind(player);
            else if (shadow instanceof ShadowToadEntity toad) toad.bind(player);
            else ((DivineDogEntity)shadow).bind(player, kind==Shikigami.WHITE_DOG);
            // Upgrades are applied before placement so the bounding box used for collision checks
            // is the final one.
            ShikigamiUpgrades.apply(shadow, player, kind, true); boolean placed = false;
            // Attempts form rings of 12 points: 12 rings in the garden, 2 rings normally, and 96
            // tries for the rabbit escape.
            int attempts = garden != null ? 12*12 : kind==Shikigami.RABBIT_ESCAPE ? 96 : 24;
            for (int attempt = 0; attempt < attempts; attempt++) {
                // Each attempt steps 30 degrees from the player's facing, and each body index adds
                // a fixed offset so siblings start at different bearings.
                double radians = Math.toRadians(player.getYRot()) + attempt * Math.PI / 6D + number * 2.399963D;
                // Radius grows each ring, e.g. outside the garden attempt 12 moves from 2.3 to
                // 3.8; rabbits cycle five radii from 1.2 to 3.8.
                double radius = garden != null ? 2.6D + (attempt/12) * .65D : kind==Shikigami.RABBIT_ESCAPE?1.2D+((number+attempt)%5)*.65D:2.3D+(attempt/12)*1.5D;
                // The probe starts 1.5 blocks above the player's feet at the ring point.
                Vec3 gardenPosition = player.position().add(Math.cos(radians) * radius, 1.5D, Math.sin(radians) * radius);
                double feet;
                if (garden != null) feet = ShadowGarden.floor(garden);
                else {
                    // Outside the garden a ray is cast 6 blocks straight down; only an
                    // upward-facing block face counts as floor, otherwise the attempt is skipped.
                    BlockHitResult floor = player.level().clip(new ClipContext(gardenPosition,
                            gardenPosition.add(0D, -6D, 0D), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shadow));
                    if (floor.getType() != HitResult.Type.BLOCK || floor.getDirection() != Direction.UP) continue;
                    feet = floor.getLocation().y;
                }
                // Nue hovers 2.2 blocks above the floor and is not marked on ground.
                shadow.setPos(gardenPosition.x, feet+(kind==Shikigami.NUE?2.2D:0D), gardenPosition.z);
                shadow.setOnGround(kind!=Shikigami.NUE);
                // A spot is accepted only inside the garden barrier when one exists, in a loaded
                // chunk, inside the world border, free of block collision, and not overlapping a
                // sibling placed earlier.
                if ((garden==null||DomainBarriers.fits(garden,shadow.getBoundingBox())) && player.level().hasChunkAt(shadow.blockPosition())
                        && player.level().getWorldBorder().isWithinBounds(shadow.getBoundingBox())
                        && player.level().noCollision(shadow,shadow.getBoundingBox())
                        && created.stream().noneMatch(other -> other.getBoundingBox().intersects(shadow.getBoundingBox()))) { placed=true; break; }
            }
            // One unplaceable body aborts the whole summon; nothing has been added to the world
            // yet.
            if (!placed) { player.sendOverlayMessage(Component.translatable("message.valmetra.shadows.space")); return false; }
            Map<String,Float> health = player.getData(TenShadowsData.HEALTH);
            // Saved health is stored divided by the inheritance multiplier and scaled back here;
            // with no entry the default works out to full max health. For example saved 10 with
            // multiplier 2 gives 20, capped at max.
            float stored = health.getOrDefault(kind.name()+number,shadow.getMaxHealth()/ShikigamiInheritance.multiplier(shadow))
                    * ShikigamiInheritance.multiplier(shadow);
            // A zero or negative value falls back to full health.
            shadow.setHealth(stored>0?Math.min(shadow.getMaxHealth(), stored):shadow.getMaxHealth());
            shadow.setYRot(player.getYRot()); shadow.yHeadRotO=shadow.yHeadRot=shadow.yBodyRotO=shadow.yBodyRot=shadow.yRotO=player.getYRot(); created.add(shadow);
        }
        // The group is registered before spawning so owned and other lookups already see it.
        var groups = ACTIVE.computeIfAbsent(player.getUUID(), ignored -> new EnumMap<>(Shikigami.class));
        groups.put(kind, created);
        for (TamableAnimal shadow : created) {
            if (!player.level().addFreshEntity(shadow)) {
                // If any body fails to enter the world, every created body is discarded and the
                // group removed, so no partial group stays.
                for (TamableAnimal spawned : created) spawned.discard(); groups.remove(kind); return false;
            }
            // Each body is registered as a companion with every active domain.
            for (var active : DomainManager.domains()) DomainBarriers.registerCompanion(active, shadow);
        }
        player.level().playSound(null, player.blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, .65F, .75F);
        sync(player); return true;
    }

    /** Summons or recalls a shikigami copied by Yuta; a successful summon drains
     *  its upkeep once. */
    public static void copiedAction(ServerPlayer player, Shikigami kind) {
        if (kind == null || !YutaCopy.has(player, kind.technique)) return;
        // Mahoraga goes through toggle because it has no list here; other kinds recall if out,
        // otherwise summon.
        if (kind == Shikigami.MAHORAGA) { toggle(player, kind); return; }
        if (!current(player, kind).isEmpty()) { recall(player, kind); return; }
        if (summon(player, kind)) CursedEnergy.drain(player, kind.upkeep, kind.technique);
    }

    public static void recall(ServerPlayer player, Shikigami kind) {
        // Mahoraga recall is fully delegated and uses none of the recall timers below.
        if (kind == Shikigami.MAHORAGA) { MahoragaSummoning.withdrawShadow(player); return; }
        if (current(player,kind).isEmpty() || recalling(player,kind)) return;
        // Ignored when nothing is out or a recall is pending; stores the finish tick that tick
        // compares against.
        RECALLS.computeIfAbsent(player.getUUID(), ignored -> new EnumMap<>(Shikigami.class)).put(kind,clock(player)+RECALL_TICKS);
        Map<String,Long> ready=new HashMap<>(player.getData(TenShadowsData.READY));
        // Cooldown is merged with max so a longer existing cooldown is never shortened; it covers
        // the recall delay plus the upgrade-dependent recall cooldown.
        ready.merge(kind.name(),clock(player)+RECALL_TICKS+ShikigamiUpgrades.recallCooldown(player,kind),Math::max);
        player.setData(TenShadowsData.READY,Map.copyOf(ready));
        for (TamableAnimal shadow : current(player,kind)) {
            // Starting recallTicks at 1 lets retreat count it up each tick.
            if (shadow instanceof ShadowSummon summon) summon.recallTicks(1);
            if (shadow instanceof ShadowToadEntity toad) toad.releaseTongue();
            // Bodies are frozen in place until finishRecall discards them.
            shadow.setNoAi(true); shadow.setTarget(null); shadow.getNavigation().stop(); shadow.setDeltaMovement(Vec3.ZERO);
        }
        sync(player);
    }

    private static void finishRecall(ServerPlayer player, Shikigami kind) {
        // Clears the pending recall, then drops the whole group and saves health for living bodies
        // under kind name plus index so the next summon restores it.
        var recalls=RECALLS.get(player.getUUID()); if (recalls!=null){recalls.remove(kind);if(recalls.isEmpty())RECALLS.remove(player.getUUID());}
        var groups=ACTIVE.get(player.getUUID()); if(groups==null)return; var list=groups.remove(kind); if(list==null)return;
        Map<String,Float> health=new HashMap<>(player.getData(TenShadowsData.HEALTH));
        for(int number=0; number<list.size(); number++){TamableAnimal shadow=list.get(number);if(shadow.isAlive())health.put(kind.name()+number,ShikigamiInheritance.storedHealth(shadow));
            if(shadow instanceof ShadowToadEntity toad) toad.releaseTongue(); shadow.discard();}
        player.setData(TenShadowsData.HEALTH,Map.copyOf(health)); if(groups.isEmpty())ACTIVE.remove(player.getUUID()); sync(player);
    }

    public static void died(TamableAnimal shadow) {
        // Only acts for shadows currently tracked for a server player, so the group lookups below
        // find the list.
        if (!(shadow.getOwner() instanceof ServerPlayer player) || !owned(shadow)) return;
        Shikigami kind=kind(shadow);
        Map<String,Long> ready=new HashMap<>(player.getData(TenShadowsData.READY));
        // Death starts DEATH_COOLDOWN, merged with max against any longer cooldown.
        ready.merge(kind.name(),clock(player)+DEATH_COOLDOWN,Math::max);
        player.setData(TenShadowsData.READY,Map.copyOf(ready));
        Map<String,Float> health=new HashMap<>(player.getData(TenShadowsData.HEALTH));
        // All saved health for the kind is wiped, so the next summon starts at full health.
        for(int number=0; number<kind.count; number++) health.remove(kind.name()+number);
        player.setData(TenShadowsData.HEALTH,Map.copyOf(health));
        var list=ACTIVE.get(player.getUUID()).get(kind); list.remove(shadow);
        // When the last body of the group dies, the group is removed and the inheritance defeat is
        // recorded.
        if(list.isEmpty()){ACTIVE.get(player.getUUID()).remove(kind); ShikigamiInheritance.defeated(player,kind);}
        sync(player); }

    public static void clear(ServerPlayer player) {
        // Only a Mahoraga summoned as a shadow is dismissed here.
        MahoragaEntity mahoraga=MahoragaSummoning.pet(player); if(mahoraga!=null&&mahoraga.shadowSummon()){mahoraga.vanish();MahoragaSummoning.withdraw(player);}
        // Every kind goes through finishRecall, so living bodies keep their health for the next
        // summon.
        for(Shikigami kind:Shikigami.values())finishRecall(player,kind);
        ACTION_READY.remove(player.getUUID()); THREATS.remove(player.getUUID());
        ShadowStorage.close(player);
    }

    private static void gardenTick(ServerPlayer player) {
        UnlimitedVoidEntity garden=DomainManager.shadowGarden(player);
        // Garden updates run every tick for Megumi even when no garden exists, passing a null
        // garden.
        MahoragaEntity mahoraga=MahoragaSummoning.pet(player); if(mahoraga!=null&&!mahoraga.shadowSummon())mahoraga=null; if(mahoraga!=null)ShadowGarden.update(garden,mahoraga);
        EnumMap<Shikigami,List<TamableAnimal>> groups=ACTIVE.get(player.getUUID()); if(groups==null)return;
        for(List<TamableAnimal> list:groups.values())for(TamableAnimal shadow:list)ShadowGarden.update(garden,shadow);
        // Inside the garden, or within LIMIT counting Mahoraga, nothing is trimmed.
        if(garden!=null||groups.size()+(mahoraga==null?0:1)<=LIMIT)return;
        // Outside the garden, recall every group beyond the limit, keeping the oldest summons.
        EnumMap<Shikigami,Integer> order=new EnumMap<>(Shikigami.class); for(var entry:groups.entrySet()) if(!entry.getValue().isEmpty()&&!recalling(player,entry.getKey()))order.put(entry.getKey(),entry.getValue().getFirst().getId()); if(mahoraga!=null)order.put(Shikigami.MAHORAGA,mahoraga.getId());
        // Entity ids rise as entities are created, so sorting ascending and skipping LIMIT leaves
        // the newest groups to be recalled.
        order.entrySet().stream().sorted(Map.Entry.comparingByValue()).skip(LIMIT).forEach(entry->{if(entry.getKey()==Shikigami.MAHORAGA)MahoragaSummoning.withdraw(player);else recall(player,entry.getKey());});
    }

    @SubscribeEvent public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return; ShikigamiInheritance.tick(player);
        if(AbilityManager.isMegumi(player))gardenTick(player);
        if (ACTIVE.containsKey(player.getUUID())) {
            // Everything is torn down when the player is neither Megumi nor Yuta, is dead or
            // spectating, or is suppressed by the prison.
            if((!AbilityManager.isMegumi(player)&&!AbilityManager.isYuta(player))||!player.isAlive()||player.isSpectator()||PrisonManager.suppressed(player)){clear(player);return;}
            // For Yuta, a kind whose copied technique is gone is recalled.
            if(AbilityManager.isYuta(player)) for(Shikigami kind:Shikigami.values())if(!current(player,kind).isEmpty()&&!YutaCopy.has(player,kind.technique))recall(player,kind);
            // RECALLS holds an entry whenever recalling is true for a non-Mahoraga kind, so the
            // lookup is present.
            for (Shikigami kind : Shikigami.values()) if (kind!=Shikigami.MAHORAGA&&recalling(player,kind)&&clock(player)>=RECALLS.get(player.getUUID()).get(kind)) finishRecall(player,kind);
            // A group with any removed body or a body in another level is finished immediately.
            for (Shikigami kind : Shikigami.values()) if (current(player, kind).stream().anyMatch(shadow -> shadow.isRemoved() || shadow.level() != player.level())) finishRecall(player, kind);
            // Upkeep is charged per tick as upkeep/20 for each active non-Mahoraga kind, adjusted
            // by YutaCopy; groups still recalling keep their bit and are still charged.
            float total=0; int mask=activeMask(player); for(Shikigami kind:Shikigami.values()) if(kind!=Shikigami.MAHORAGA&&(mask&1<<kind.ordinal())!=0) total += YutaCopy.applicationCost(player,kind.technique,kind.upkeep/20F);
            // If the total cannot be paid, every shadow is cleared rather than charging part of
            // it.
            if (!CursedEnergy.hasEnough(player, total)) { clear(player); player.sendOverlayMessage(Component.translatable("message.valmetra.shadows.energy")); }
            else CursedEnergy.drain(player, total);
        }
        // A periodic resync every 10 ticks keeps the client's cooldown display current between
        // events.
        if(AbilityManager.isMegumi(player)&&player.tickCount%10==0) sync(player);
    }

    @SubscribeEvent(priority = EventPriority.HIGH) public static void friendly(LivingIncomingDamageEvent event) {
        // Runs at high priority and cancels damage to a summon from any living source that enemy
        // rejects, such as its owner or allies.
        if (event.getEntity() instanceof TamableAnimal shadow && isSummon(shadow) && event.getSource().getEntity() instanceof LivingEntity attacker && !enemy(shadow, attacker)) event.setCanceled(true);
    }

    @SubscribeEvent public static void drops(LivingDropsEvent event) { if (isSummon(event.getEntity())) event.getDrops().clear(); }
    @SubscribeEvent public static void xp(LivingExperienceDropEvent event) { if (isSummon(event.getEntity())) event.setDroppedExperience(0); }
    /**
     * Player death, logout and dimension change all go through clear, which also saves health.
     */
    @SubscribeEvent public static void death(LivingDeathEvent event) { if (event.getEntity() instanceof ServerPlayer player) clear(player); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) clear(player); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer player) clear(player); }
    @SubscribeEvent public static void stopping(ServerStoppingEvent event) { for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) clear(player); }
    /**
     * After stop only the static maps remain to empty; player data holds cooldowns and health
     * separately.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { ACTIVE.clear(); ACTION_READY.clear(); RECALLS.clear(); THREATS.clear(); }

    /** Holds shadows still while they arrive and while they are being recalled. */
    @SubscribeEvent public static void retreat(EntityTickEvent.Pre event) {
        // Server only, and only for entities that are both tame animals and ShadowSummon.
        if (event.getEntity().level().isClientSide() || !(event.getEntity() instanceof TamableAnimal animal) || !(animal instanceof ShadowSummon summon)) return;
        if (summon.arriving()) {
            animal.setDeltaMovement(Vec3.ZERO);
            animal.getNavigation().stop();
            animal.setJumping(false);
            animal.fallDistance = 0D;
        }
        if (summon.recallTicks()>0) {
            // Counts up each tick and stops at RECALL_TICKS+1.
            summon.recallTicks(Math.min(RECALL_TICKS+1, summon.recallTicks()+1));
            animal.setDeltaMovement(Vec3.ZERO);
            // Gravity is switched off so a body being recalled does not fall while frozen.
            animal.setNoGravity(true);
            animal.fallDistance = 0D;
        }
    }

    public static void resetCooldown(ServerPlayer player) {
        ShikigamiInheritance.reset(player);
        // Replaces all cooldowns with an empty map, making every kind ready at once.
        player.setData(TenShadowsData.READY, Map.of()); sync(player);
    }

    public static void sync(ServerPlayer player) {
        // Payload carries the active mask, a mask of recalling kinds, cooldown ticks and
        // inheritance stacks listed in kind order, and the current limit.
        PacketDistributor.sendToPlayer(player, new TenShadowsStatusPayload(activeMask(player), Arrays.stream(Shikigami.values()).filter(k->recalling(player,k)).mapToInt(k->1<<k.ordinal()).reduce(0,(a,b)->a|b), Arrays.stream(Shikigami.values()).map(kind -> cooldown(player, kind)).toList(), Arrays.stream(Shikigami.values()).map(kind->ShikigamiInheritance.stacks(player,kind)).toList(),limit(player)));
    }

    private TenShadows() {}
}
