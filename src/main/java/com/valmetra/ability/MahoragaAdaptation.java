/*
 * Turns incoming damage into named adaptation kinds, scales the damage a Mahoraga takes by how far
 * its wheel has learned each kind, and feeds learning back into the worn wheel item. attack
 * classifies a DamageSource as a kind string, or as null when the hit is never adapted to. immune
 * and damage pair that kind with wheel to read resistance, then cancel or scale the hit. advance
 * then learns, and turn syncs the wheel, tells the owner and plays the wheel sound. Blue casts,
 * Blue pulls and rabbit contact keep static per-target caches keyed by wheel id and game time, so
 * learning is paced per cast or per contact span rather than per damage call.
 */
package com.valmetra.ability;

import com.valmetra.domain.DomainManager;
import com.valmetra.entity.BloodBeamEntity;
import com.valmetra.entity.BlueEntity;
import com.valmetra.entity.CopyEchoEntity;
import com.valmetra.entity.DivineDogEntity;
import com.valmetra.entity.FugaEntity;
import com.valmetra.entity.MahoragaEntity;
import com.valmetra.entity.MaxElephantEntity;
import com.valmetra.entity.NuclearPurpleEntity;
import com.valmetra.entity.NueEntity;
import com.valmetra.entity.PurpleEntity;
import com.valmetra.entity.RedEntity;
import com.valmetra.entity.RikaBlockEntity;
import com.valmetra.entity.RikaEntity;
import com.valmetra.entity.RikaLoveBeamEntity;
import com.valmetra.entity.ShadowToadEntity;
import com.valmetra.entity.SlashEntity;
import com.valmetra.entity.SlashGridEntity;
import com.valmetra.entity.TigerFuneralEntity;
import com.valmetra.entity.UnlimitedVoidEntity;
import com.valmetra.item.SorcererEquipment;
import com.valmetra.megumi.ShadowMahoraga;
import com.valmetra.network.MahoragaAdaptationPayload;
import com.valmetra.progression.Technique;
import com.valmetra.sound.ModSounds;
import com.valmetra.yuta.CopyEchoRules;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "valmetra")
public final class MahoragaAdaptation {
    /**
     * Kind strings used as keys into WheelMemory and sent in MahoragaAdaptationPayload; attack and
     * copiedAttack also return other literals such as "red" or "slash", so a kind need not be
     * declared here.
     */
    public static final String VOID = "gojo_void", INFINITY = "gojo_infinity", BLUE_PULL = "blue_pull",
            DOG_BLACK = "divine_dog_black", DOG_WHITE = "divine_dog_white", TOAD = "toad_tongue",
            TOAD_BIND = "toad_bind", NUE = "nue_lightning", RABBITS = "rabbit_swarm", RIKA = "rika_strike",
            RIKA_BLOCK = "rika_block", PURE_LOVE = "pure_love";

    /**
     * Rabbit contact is keyed by target UUID, wheel id and kind, so the same target wearing
     * another wheel starts fresh.
     */
    private record ControlKey(java.util.UUID target, String wheel, String kind) {}
    /**
     * tick is the last game tick handled, lastLearn the tick of the last step or contact restart,
     * until the tick after which contact counts as broken, and multiplier the value cached for
     * tick.
     */
    private static final class ControlContact { long tick = Long.MIN_VALUE, lastLearn, until; float multiplier = 1f; }
    /**
     * Shared across every level and pruned only lazily inside rabbitMultiplier or wholesale by
     * clear.
     */
    private static final Map<ControlKey, ControlContact> CONTROLS = new HashMap<>();
    /**
     * One entry per Blue source entity hitting a target while it wears a given wheel, so each cast
     * teaches once.
     */
    private record BlueCast(java.util.UUID target, java.util.UUID source, String wheel) {}
    /**
     * resistance is the wheel's Blue resistance captured at first contact; expires is the game
     * tick after which the entry is dropped.
     */
    private record Contact(float resistance, long expires) {}
    private static final Map<BlueCast, Contact> BLUE = new HashMap<>();
    private record PullKey(java.util.UUID target, String wheel) {}
    /**
     * tick stops one game tick from counting twice, ticks counts distinct contact ticks toward the
     * next step, and expires is pushed forward on every call.
     */
    private static final class PullContact { long tick = Long.MIN_VALUE, expires; int ticks; }
    private static final Map<PullKey, PullContact> PULL = new HashMap<>();
    /**
     * Holds the target of the strike running on this thread so allowsKnockback can tell an adapted
     * strike from any other hit.
     */
    private static final ThreadLocal<LivingEntity> INFINITY_STRIKE = new ThreadLocal<>();

    /**
     * Marks target while strike runs and restores the earlier mark afterwards, even if strike
     * throws, so nested calls unwind; when nothing was marked before, the ThreadLocal is removed
     * instead of being set to null.
     */
    public static boolean adaptedStrike(LivingEntity target, BooleanSupplier strike) {
        LivingEntity previous = INFINITY_STRIKE.get();
        INFINITY_STRIKE.set(target);
        try { return strike.getAsBoolean(); }
        finally { if (previous == null) INFINITY_STRIKE.remove(); else INFINITY_STRIKE.set(previous); }
    }

    /**
     * True only while adaptedStrike is running on this thread for this exact entity; the check is
     * by identity, not equals.
     */
    public static boolean allowsKnockback(LivingEntity target) {
        return INFINITY_STRIKE.get() == target;
    }

    /**
     * Returns the wheel whose memory applies to target, or ItemStack.EMPTY, which every caller
     * treats as no adaptation at all.
     */
    public static ItemStack wheel(LivingEntity target) {
        if (target instanceof MahoragaEntity pet) {
            var owner = pet.owner();
            if (pet.shadowSummon())
                return owner == null ? ItemStack.EMPTY : ShadowMahoraga.wheel(owner);
            // A non-shadow Mahoraga borrows the owner's head item only if it is a wheel whose
            // known id matches the pet's wheelId, so a swapped wheel does not lend its memory.
            var wheel = owner != null && SorcererEquipment.wheel(owner)
                    ? owner.getItemBySlot(EquipmentSlot.HEAD) : ItemStack.EMPTY;
            return !wheel.isEmpty() && WheelMemory.knownId(wheel).equals(pet.wheelId())
                    ? wheel : ItemStack.EMPTY;
        }
        // A player learns through their own worn wheel only while MahoragaSummoning reports no
        // active Mahoraga for them.
        return target instanceof ServerPlayer p && SorcererEquipment.wheel(p)
                && !MahoragaSummoning.active(p) ? p.getItemBySlot(EquipmentSlot.HEAD) : ItemStack.EMPTY;
    }

    /**
     * Classifies a hit. The first match wins: domain kinds, then sources never adapted to, then
     * copy echoes, then specific entities and tagged sources, then bare-handed player melee, and
     * finally the damage type's registry id.
     */
    public static String attack(LivingEntity target, DamageSource source) {
        String domainAttack = MahoragaDomainAdaptation.attack(source);
        if (domainAttack != null) return domainAttack;
        // Hollow Purple variants, Fuga and Purple-tagged damage give null, so they are never
        // scaled or learned whatever the wheel holds.
        if (source.getDirectEntity() instanceof PurpleEntity
                || source.getDirectEntity() instanceof NuclearPurpleEntity
                || source.getDirectEntity() instanceof FugaEntity || source.is(TechniqueDamageSources.PURPLE))
            return null;
        // Lightning, a pending Black Flash, void and kill damage, and the soul-domain, world-slash
        // and bisect sources give null as well.
        if (source.is(DamageTypes.LIGHTNING_BOLT) || BlackFlash.pending(target, source)
                || source.is(DamageTypes.FELL_OUT_OF_WORLD) || source.is(DamageTypes.GENERIC_KILL)
                || source.is(TechniqueDamageSources.SOUL_DOMAIN) || source.is(TechniqueDamageSources.WORLD_SLASH)
                || source.is(TechniqueDamageSources.BISECTED)) return null;
        Entity direct = source.getDirectEntity();
        // An echo takes the kind of the technique it copies, so copied Blue and real Blue share
        // learning; an unmapped technique gives null.
        if (direct instanceof CopyEchoEntity echo) return copiedAttack(echo.technique());
        if (direct instanceof RikaLoveBeamEntity || source.is(TechniqueDamageSources.PURE_LOVE))
            return PURE_LOVE;
        if (direct instanceof RikaBlockEntity) return RIKA_BLOCK;
        if (direct instanceof RikaEntity) return RIKA;
        if (direct instanceof MaxElephantEntity) return "max_elephant_water";
        if (direct instanceof TigerFuneralEntity) return "tiger_funeral";
        if (direct instanceof DivineDogEntity dog) return dog.white() ? DOG_WHITE : DOG_BLACK;
        if (direct instanceof ShadowToadEntity) return TOAD;
        if (direct instanceof NueEntity) return NUE;
        if (source.is(TechniqueDamageSources.SHRINE)) return "sukuna_shrine";
        if (source.is(TechniqueDamageSources.JOGO) || source.is(TechniqueDamageSources.JOGO_SURE_HIT))
            return "jogo_flames";
        if (source.getDirectEntity() instanceof UnlimitedVoidEntity) return VOID;
        if (source.getDirectEntity() instanceof BloodBeamEntity) return "blood_beam";
        if (source.is(TechniqueDamageSources.LIGHT_BARRAGE)) return "light_barrage";
        if (source.is(TechniqueDamageSources.SLASH_STORM)) return "slash";
        if (source.getDirectEntity() instanceof RedEntity) return "red";
        if (source.getDirectEntity() instanceof BlueEntity) return "blue";
        if (source.getDirectEntity() instanceof SlashEntity) return "slash";
        if (source.getDirectEntity() instanceof SlashGridEntity) return "slash_grid";
        // Magic damage counts as the Unlimited Void only while DomainManager reports the target
        // stunned; otherwise it falls through to the registry id.
        if (source.is(DamageTypes.MAGIC) && DomainManager.stunned(target)) return VOID;
        // Yuta's katana gives "yuta_dash" while TojiDash.spearActive holds and "yuta_katana"
        // otherwise; bare-handed Yuta and Megumi get their own fist kinds.
        if (source.is(DamageTypes.PLAYER_ATTACK) && direct instanceof ServerPlayer p) {
            if (AbilityManager.isYuta(p)) {
                if (InvertedSpearCombat.yutaKatana(p.getMainHandItem()))
                    return TojiDash.spearActive(p) ? "yuta_dash" : "yuta_katana";
                if (p.getMainHandItem().isEmpty()) return "yuta_fists";
            }
            if (AbilityManager.isMegumi(p) && p.getMainHandItem().isEmpty())
                return "megumi_fists";
        }
        // Any other source falls back to its damage type id, such as "minecraft:arrow"; advance
        // treats ids beginning with "minecraft:" as vanilla kinds when choosing a step.
        return source.typeHolder().unwrapKey()
                .map(k -> k.identifier().toString()).orElse("minecraft:generic");
    }

    /**
     * Maps a copied technique to the kind the original attack produces, so copies and originals
     * share learning; null and unlisted techniques give null.
     */
    public static String copiedAttack(Technique t) {
        if (t == null) return null;
        return switch (t) {
            case BLUE, AMPLIFIED_BLUE -> "blue";
            case RED, AMPLIFIED_RED -> "red";
            case DISMANTLE, AMPLIFIED_DISMANTLE, SLASH_STORM -> "slash";
            case SLASH_GRID, AMPLIFIED_SLASH_GRID -> "slash_grid";
            case BLOOD_BEAM -> "blood_beam";
            case DIVERGENT_FIST -> "valmetra:divergent";
            case MAX_ELEPHANT -> "max_elephant_water";
            case TIGER_FUNERAL -> "tiger_funeral";
            case DIVINE_DOG_BLACK -> DOG_BLACK;
            case DIVINE_DOG_WHITE -> DOG_WHITE;
            case TOAD -> TOAD;
            case NUE -> NUE;
            case BLUE_FISTS -> "blue_fists";
            case BODY_REINFORCEMENT -> "yuta_fists";
            default -> null;
        };
    }

    /**
     * Blue projectiles and Blue-type echoes take the per-cast blueMultiplier path instead of
     * per-hit learning.
     */
    private static boolean blueSource(Entity entity) {
        return entity instanceof BlueEntity
                || entity instanceof CopyEchoEntity echo && CopyEchoRules.blue(echo.technique());
    }

    /**
     * Learns Toad binding on every call with no throttle; the multiplier comes from resistance
     * read before learning, so the bind that teaches gains nothing from it. Non-Mahoraga wearers
     * learn but always get 1.
     */
    public static float toadBindMultiplier(LivingEntity target) {
        var wheel = wheel(target);
        if (wheel.isEmpty()) return 1f;
        float before = WheelMemory.resistance(wheel, TOAD_BIND);
        advance(target, wheel, TOAD_BIND, false);
        return target instanceof MahoragaEntity ? MahoragaRules.multiplier(before) : 1f;
    }

    /**
     * Learns one step per 20 ticks of unbroken contact and computes the multiplier at most once
     * per game tick; a call more than 12 ticks after the previous one counts as new contact.
     */
    public static float rabbitMultiplier(LivingEntity target) {
        var wheel = wheel(target);
        if (wheel.isEmpty()) return 1f;
        long now = target.level().getGameTime();
        // Drops contacts left idle more than 600 ticks past their until.
        CONTROLS.entrySet().removeIf(e -> e.getValue().until + 600L < now);
        var key = new ControlKey(target.getUUID(), WheelMemory.id(wheel), RABBITS);
        var c = CONTROLS.computeIfAbsent(key, ignored -> new ControlContact());
        if (c.tick != now) {
            float before = WheelMemory.resistance(wheel, RABBITS);
            // After a gap, lastLearn restarts at now. Example: contact from tick 100 with a call
            // every tick learns at 120; if calls stop at 130 (until 142) and resume at 150,
            // lastLearn becomes 150 and the next step is at 170.
            if (now > c.until) c.lastLearn = now;
            if (now - c.lastLearn >= 20) {
                advance(target, wheel, RABBITS, false);
                c.lastLearn = now;
            }
            c.multiplier = target instanceof MahoragaEntity ? MahoragaRules.multiplier(before) : 1f;
            c.tick = now;
        }
        // Pushed forward on every call, including repeat calls in one tick that reuse the cached
        // multiplier.
        c.until = now + 12L;
        return c.multiplier;
    }

    /**
     * These checks and ignoresRed treat a resistance of 0.9999 or more as complete; fullInfinity
     * accepts any entity and is false for all but a Mahoraga.
     */
    public static boolean fullVoid(MahoragaEntity pet) {
        return WheelMemory.resistance(wheel(pet), VOID) >= 0.9999f;
    }

    public static boolean fullBluePull(MahoragaEntity pet) {
        return WheelMemory.resistance(wheel(pet), BLUE_PULL) >= 0.9999f;
    }

    public static boolean fullInfinity(Entity entity) {
        return entity instanceof MahoragaEntity pet
                && WheelMemory.resistance(wheel(pet), INFINITY) >= 0.9999f;
    }

    /**
     * Learns Infinity when a Mahoraga's own strike is stopped: the pet must be both direct and
     * causing entity, alive, and neither emerging nor vanishing. Each block adds a fixed step, and
     * turn runs only when learnBy returns true.
     */
    public static void infinityBlocked(DamageSource source) {
        if (!(source.getDirectEntity() instanceof MahoragaEntity pet)) return;
        if (source.getEntity() != pet || !pet.isAlive() || pet.emerging() || pet.vanishing()) return;
        if (WheelMemory.learnBy(wheel(pet), INFINITY, 0.07017852F)) turn(pet, INFINITY);
    }

    public static void nearbyInfinity(MahoragaEntity pet) {
        // Checks once every 20 pet ticks and stops for good once Infinity is fully learned.
        if (pet.emerging() || pet.vanishing() || pet.tickCount % 20 != 0 || fullInfinity(pet)) return;
        // The box grown by 10 only gathers candidates; the squared-distance test against 100 keeps
        // enemy players with Infinity inside a 10-block sphere.
        boolean nearby = !pet.level().getEntitiesOfClass(ServerPlayer.class,
                pet.getBoundingBox().inflate(10.0), p -> pet.enemy(p)
                && pet.distanceToSqr(p) <= 100.0 && AbilityManager.hasInfinity(p)).isEmpty();
        // Proximity learning uses a smaller step than a blocked strike and, unlike turn, syncs and
        // notifies the owner without the flash or the sound.
        if (nearby && WheelMemory.learnBy(wheel(pet), INFINITY, 0.020999998F)) {
            pet.syncWheel();
            var owner = pet.owner();
            if (owner != null) { WorldSlash.checkUnlock(owner);
                PacketDistributor.sendToPlayer(owner,
                        new MahoragaAdaptationPayload(INFINITY,
                                Math.round(WheelMemory.resistance(wheel(pet), INFINITY) * 10000f)));
            }
        }
    }

    /**
     * Domain kinds are skipped here. The step depends on whether the wearer is something other
     * than a Mahoraga, whether the kind is a vanilla damage id, and whether the hit was
     * bare-handed.
     */
    private static void advance(LivingEntity target, ItemStack wheel, String kind, boolean fists) {
        if (MahoragaDomainAdaptation.domain(kind)) return;
        boolean passive = !(target instanceof MahoragaEntity);
        if (WheelMemory.learnBy(wheel, kind, MahoragaRules.learningStep(passive, kind.startsWith("minecraft:"), fists)))
            turn(target, kind);
    }

    /**
     * Cancels the whole event when a Mahoraga's multiplier is 0.0001 or less; partial reduction is
     * left to damage. It never calls advance itself, but blueMultiplier learns on a cast's first
     * contact, so that cast's snapshot may be created here.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void immune(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof MahoragaEntity pet) || pet.level().isClientSide()) return;
        String kind = attack(pet, event.getSource());
        if (kind == null) return;
        float multiplier = MahoragaDomainAdaptation.domain(kind) ? MahoragaRules.multiplier(WheelMemory.resistance(wheel(pet), kind))
                : blueSource(event.getSource().getDirectEntity())
                ? blueMultiplier(pet, event.getSource().getDirectEntity())
                : MahoragaRules.multiplier(WheelMemory.resistance(wheel(pet), kind));
        if (multiplier <= 0.0001f) event.setCanceled(true);
    }

    public static void turn(LivingEntity target) { turn(target, ""); }

    /**
     * A Mahoraga resyncs and flashes its wheel; the owner is the pet's owner or the wearing
     * player. An empty kind, as from turn(target), sends no payload but still plays the sound.
     */
    public static void turn(LivingEntity target, String kind) {
        ServerPlayer owner = null;
        if (target instanceof MahoragaEntity pet) {
            pet.syncWheel();
            pet.adaptationFlash();
            owner = pet.owner();
        } else if (target instanceof ServerPlayer p)
            owner = p;
        // Each Infinity step asks WorldSlash to re-check its unlock for the owner.
        if (owner != null && INFINITY.equals(kind)) WorldSlash.checkUnlock(owner);
        if (owner != null && !kind.isEmpty()) {
            // Resistance travels as whole ten-thousandths, so 0.4321 becomes 4321.
            PacketDistributor.sendToPlayer(owner,
                    new MahoragaAdaptationPayload(kind,
                            Math.round(WheelMemory.resistance(wheel(target), kind) * 10000f)));
        }
        target.level().playSound(null, target.getX(), target.getEyeY() + 0.5, target.getZ(),
                ModSounds.ADAPTATION_WHEEL_TURN.get(), SoundSource.PLAYERS, 1.1f, 1f);
    }

    /**
     * Scales a Mahoraga's damage and teaches the wheel on every positive hit; wheel-wearing
     * players learn too but take full damage. The multiplier uses resistance read before advance,
     * so the hit that raises resistance still lands at the old rate.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void damage(LivingDamageEvent.Pre event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide() || event.getNewDamage() <= 0f) return;
        var wheel = wheel(target);
        if (wheel.isEmpty()) return;
        DamageSource source = event.getSource();
        String kind = attack(target, source);
        if (kind == null) return;
        // Blue hits only scale damage here; their learning already ran once per cast inside
        // blueMultiplier, and the early return keeps each Blue hit from teaching again.
        if (!MahoragaDomainAdaptation.domain(kind) && blueSource(source.getDirectEntity())) {
            if (target instanceof MahoragaEntity)
                event.setNewDamage(event.getNewDamage()
                        * blueMultiplier(target, source.getDirectEntity()));
            return;
        }
        float before = WheelMemory.resistance(wheel, kind);
        if (target instanceof MahoragaEntity)
            event.setNewDamage(event.getNewDamage() * MahoragaRules.multiplier(before));
        // A bare-handed hit is player melee whose direct entity is a player with an empty main
        // hand; it changes the learning step.
        boolean fists = source.is(DamageTypes.PLAYER_ATTACK)
                && source.getDirectEntity() instanceof Player attacker && attacker.getMainHandItem().isEmpty();
        advance(target, wheel, kind, fists);
    }

    /**
     * Widens a BlueEntity to Entity and delegates.
     */
    public static float blueMultiplier(LivingEntity target, BlueEntity source) {
        return blueMultiplier(target, (Entity) source);
    }

    /**
     * Gives one Blue cast's multiplier. The first hit from a source entity captures Blue
     * resistance and learns once; that value is reused for 600 ticks. Example: resistance 0.3 at
     * the first hit stays 0.3 for every later hit from that projectile, even after learning raised
     * the wheel's value.
     */
    public static float blueMultiplier(LivingEntity target, Entity source) {
        var wheel = wheel(target);
        if (wheel.isEmpty()) return 1f;
        long now = target.level().getGameTime();
        // Pruned on every call, so a source seen again after its entry expires counts as a new
        // cast.
        BLUE.entrySet().removeIf(e -> e.getValue().expires() < now);
        var key = new BlueCast(target.getUUID(), source.getUUID(), WheelMemory.id(wheel));
        var contact = BLUE.get(key);
        if (contact == null) {
            float resistance = WheelMemory.resistance(wheel, "blue");
            contact = new Contact(resistance, now + 600L);
            BLUE.put(key, contact);
            advance(target, wheel, "blue", false);
        }
        return target instanceof MahoragaEntity ? MahoragaRules.multiplier(contact.resistance()) : 1f;
    }

    /** Learns the pull once per 20 ticks of contact, at half rate for non-Mahoraga targets. */
    public static float bluePullMultiplier(LivingEntity target) {
        var wheel = wheel(target);
        if (wheel.isEmpty()) return 1f;
        // An emerging or vanishing Mahoraga neither learns nor gets any reduction.
        if (target instanceof MahoragaEntity pet && (pet.emerging() || pet.vanishing())) return 1f;
        long now = target.level().getGameTime();
        PULL.entrySet().removeIf(e -> e.getValue().expires < now);
        float before = WheelMemory.resistance(wheel, BLUE_PULL);
        var key = new PullKey(target.getUUID(), WheelMemory.id(wheel));
        var contact = PULL.computeIfAbsent(key, ignored -> new PullContact());
        // Refreshed on every call, so ticks keeps adding up across pauses under 600 ticks: 15
        // ticks of pull, a pause, then 5 more reaches the next step.
        contact.expires = now + 600L;
        if (contact.tick != now) {
            contact.tick = now;
            // Counts distinct game ticks only; several pulls within one tick count once.
            if (++contact.ticks >= 20) {
                contact.ticks = 0;
                float step = 0.06488999F
                        * (target instanceof MahoragaEntity ? 1f : 0.5f);
                if (WheelMemory.learnBy(wheel, BLUE_PULL, step)) turn(target, BLUE_PULL);
            }
        }
        // As on the other paths, the multiplier reflects resistance from before this call learned.
        return target instanceof MahoragaEntity ? MahoragaRules.multiplier(before) : 1f;
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        // Only the server reports a dying Mahoraga to MahoragaSummoning.
        if (!(event.getEntity() instanceof MahoragaEntity pet) || pet.level().isClientSide()) return;
        MahoragaSummoning.killed(pet);
    }

    /**
     * Empties every cached contact, domain adaptation included; the memory stored on wheel items
     * is not touched.
     */
    public static void clear() {
        BLUE.clear();
        PULL.clear();
        CONTROLS.clear();
        MahoragaDomainAdaptation.clear();
    }

    /**
     * Only a Mahoraga whose wheel has fully learned Red ignores it; a player wearing the wheel
     * never does.
     */
    public static boolean ignoresRed(LivingEntity target) {
        return target instanceof MahoragaEntity
                && WheelMemory.resistance(wheel(target), "red") >= 0.9999f;
    }

    private MahoragaAdaptation() {}
}
