/*
 * Runs the server side of Jogo's three techniques and his fire handling. A cast request passes
 * through `action`, which checks the caster's state, bare hands, cooldown, target and energy
 * before it spawns a `JogoEntity`. Flame and meteor entities are tracked per player in `CASTS`
 * until the entity reports back through `ended` or the player is cleared. Cooldowns are stored as
 * absolute ready times on player attachments, measured against the overworld clock. Event handlers
 * cancel ordinary fire damage to Jogo players, keep them extinguished, give reinforced melee hits
 * a chance to ignite, and empty the tracking map on logout and server stop.
 */
package com.valmetra.jogo;

import com.valmetra.ability.AbilityManager;
import com.valmetra.ability.ArmInjury;
import com.valmetra.ability.BlueFists;
import com.valmetra.ability.CombatBlock;
import com.valmetra.ability.Knockout;
import com.valmetra.ability.TechniqueActivity;
import com.valmetra.ability.TechniqueCooldowns;
import com.valmetra.ability.TechniqueHits;
import com.valmetra.ability.WorldSlash;
import com.valmetra.domain.DomainBarriers;
import com.valmetra.domain.DomainManager;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.entity.ModEntities;
import com.valmetra.power.ModAttachments;
import com.valmetra.prison.PrisonManager;
import com.valmetra.progression.Progression;
import com.valmetra.progression.Technique;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "valmetra")
public final class JogoAbilities {
    public static final int INSECT_COOLDOWN = 160;
    public static final int FLAME_COOLDOWN = 200;
    public static final int METEOR_COOLDOWN = 500;
    public static final int FLAME_TICKS = 120;
    public static final int METEOR_CAST = 96;
    public static final int FLAME_INTERVAL = 6;
    public static final float INSECT_COST = 30.0F;
    public static final float FLAME_COST_PER_TICK = 0.5F;
    public static final float METEOR_COST = 150.0F;
    public static final double INSECT_RANGE = 13.0;
    public static final double FLAME_RANGE = 16.0;
    public static final double METEOR_RANGE = 20.0;
    /**
     * Only flame and meteor casts are stored, keyed by owner UUID, so a player has at most one
     * tracked cast. Insect entities are never entered here.
     */
    private static final Map<UUID, JogoEntity> CASTS = new HashMap<>();

    /**
     * Every ready time is compared against the overworld's game time, so a cooldown counts down
     * the same way in any dimension.
     */
    public static long clock(ServerPlayer p) { return p.level().getServer().overworld().getGameTime(); }

    public static int cooldown(ServerPlayer p, Technique t) {
        long ready = switch (t) {
            case EMBER_INSECTS -> p.getData(ModAttachments.JOGO_INSECTS_READY);
            case DISASTER_FLAMES -> p.getData(ModAttachments.JOGO_FLAMES_READY);
            case MAXIMUM_METEOR -> p.getData(ModAttachments.JOGO_METEOR_READY);
            default -> 0L;
        };
        // Remaining ticks are the ready time minus now, clamped at zero. For example, ready 1000
        // at time 940 gives 60. A technique outside the switch yields 0 minus the clock, which
        // clamps to 0.
        return Math.clamp(ready - clock(p), 0, Integer.MAX_VALUE);
    }

    public static JogoEntity current(ServerPlayer p) {
        JogoEntity e = CASTS.get(p.getUUID());
        // An entry that was removed or sits in another level is treated as absent, but it stays in
        // the map.
        return e == null || e.isRemoved() || e.level() != p.level() ? null : e;
    }

    public static boolean casting(ServerPlayer p) {
        JogoEntity e = current(p);
        // True only while a flame (kind 1) or meteor (kind 2) entity is still in phase 0.
        return e != null && e.phase() == 0 && (e.kind() == 1 || e.kind() == 2);
    }

    public static boolean valid(ServerPlayer p) {
        return p.isAlive() && !p.isSpectator() && AbilityManager.isJogo(p) && !Knockout.active(p)
            && !WorldSlash.bisected(p) && !DomainManager.stunned(p) && !PrisonManager.suppressed(p);
    }

    // Actions: 0 = ember insects, 1 = disaster flames, 2 = stop flames, 3 = maximum meteor.
    public static void action(ServerPlayer p, int action) {
        // Stopping skips all validity checks, so an active flame channel can be ended even while
        // the player is stunned or suppressed. Meteors cannot be stopped this way.
        if (action == 2) {
            JogoEntity e = current(p);
            if (e != null && e.kind() == 1) e.finish();
            return;
        }
        if (action != 0 && action != 1 && action != 3) return;
        Technique t = action == 0 ? Technique.EMBER_INSECTS
            : action == 1 ? Technique.DISASTER_FLAMES : Technique.MAXIMUM_METEOR;
        if (!valid(p) || !Progression.require(p, t) || !DomainManager.allowAction(p, true, t)) return;
        // Both arms must be present and both hands empty.
        if (ArmInjury.missing(p, HumanoidArm.LEFT) || ArmInjury.missing(p, HumanoidArm.RIGHT)
                || !p.getMainHandItem().isEmpty() || !p.getOffhandItem().isEmpty()) {
            p.sendOverlayMessage(Component.translatable("message.valmetra.jogo.hands"));
            return;
        }

        int cd = cooldown(p, t);
        if (cd > 0) {
            // Ticks are rounded up to whole seconds: 21 ticks gives (21 + 19) / 20 = 2.
            p.sendOverlayMessage(Component.translatable("message.valmetra.jogo.cooldown", (cd + 19) / 20));
            return;
        }
        LivingEntity target = null;
        // Only ember insects need a target up front, and a miss aborts before any energy is
        // checked.
        if (action == 0) {
            target = target(p);
            if (target == null) { p.sendOverlayMessage(Component.translatable("message.valmetra.jogo.target")); return; }
        }

        // Flames are paid per tick by the entity, so only the first tick's cost is checked here.
        float cost = action == 0 ? INSECT_COST : action == 3 ? METEOR_COST : FLAME_COST_PER_TICK;
        // On a shortfall, `tryConsume` is still called with the same cost and the cast stops.
        if (!CursedEnergy.hasEnough(p, cost)) { CursedEnergy.tryConsume(p, cost); return; }

        JogoEntity e = new JogoEntity(ModEntities.JOGO_EFFECT.get(), p.level());
        // Actions map to entity kinds: 0 to 0, 1 to 1, and 3 to 2.
        e.setup(p, action == 0 ? 0 : action == 1 ? 1 : 2, target);
        // If the level rejects the entity, nothing is charged and no cooldown starts.
        if (!p.level().addFreshEntity(e)) return;
        // Flames are not charged here because the entity pays per tick.
        if (action != 1) CursedEnergy.tryConsume(p, cost);
        if (action == 0) p.setData(ModAttachments.JOGO_INSECTS_READY, clock(p) + INSECT_COOLDOWN);
        else {
            // The flame cooldown is not set here. It is set in `ended`, so it begins only when the
            // channel stops. The meteor cooldown starts at cast time.
            CASTS.put(p.getUUID(), e);
            if (action == 3) p.setData(ModAttachments.JOGO_METEOR_READY, clock(p) + METEOR_COOLDOWN);
        }
        CombatBlock.release(p);
        DomainBarriers.registerTechnique(e);
        TechniqueActivity.pulse(p, t);
        TechniqueCooldowns.used(p, t);
        TechniqueCooldowns.sync(p);
        CursedEnergy.sync(p);
    }

    public static LivingEntity target(ServerPlayer p) {
        Vec3 start = p.getEyePosition();
        Vec3 end = start.add(p.getLookAngle().scale(INSECT_RANGE));
        // The ray is cut at the first colliding block, so living entities behind walls cannot be
        // picked.
        BlockHitResult block = p.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        end = block.getLocation();
        EntityHitResult hit = TechniqueHits.first(p, start, end, 0.12,
            e -> e instanceof LivingEntity l && enemy(p, l) && p.distanceToSqr(l) <= INSECT_RANGE * INSECT_RANGE);
        return hit == null ? null : (LivingEntity) hit.getEntity();
    }

    public static boolean enemy(ServerPlayer p, LivingEntity e) {
        // Creative players, allies and players the caster may not harm are excluded.
        return e.isAlive() && TechniqueHits.target(e, p) && !e.isAlliedTo(p)
            && (!(e instanceof Player v) || (!v.isCreative() && p.canHarmPlayer(v)));
    }

    public static void ended(JogoEntity e) {
        ServerPlayer p = e.owner();
        if (p == null) return;
        // The two-argument remove only drops the entry if it still maps to this entity, so an
        // older cast ending cannot evict a newer one.
        CASTS.remove(p.getUUID(), e);
        if (e.kind() == 1) {
            p.setData(ModAttachments.JOGO_FLAMES_READY, clock(p) + FLAME_COOLDOWN);
            TechniqueCooldowns.sync(p);
        }
        CursedEnergy.sync(p);
    }

    /**
     * The entity is discarded, not finished.
     */
    public static void clear(ServerPlayer p) { JogoEntity e = CASTS.remove(p.getUUID()); if (e != null) e.discard(); }

    public static boolean vanillaFire(DamageSource s) {
        return s.is(DamageTypes.IN_FIRE) || s.is(DamageTypes.ON_FIRE) || s.is(DamageTypes.LAVA)
            || s.is(DamageTypes.HOT_FLOOR) || s.is(DamageTypes.CAMPFIRE);
    }

    /**
     * Highest priority lets the cancel happen before lower-priority listeners see the damage.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void fire(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && AbilityManager.isJogo(p) && vanillaFire(event.getSource())) {
            event.setCanceled(true);
            p.clearFire();
        }
    }

    public static final float REINFORCED_IGNITE_CHANCE = 0.10F;

    public static boolean reinforcedIgnite(ServerPlayer attacker, LivingEntity victim, float roll) {
        if (!AbilityManager.isJogo(attacker) || !BlueFists.reinforces(attacker) || !victim.isAlive()
                || victim.fireImmune() || roll < 0.0F || roll >= REINFORCED_IGNITE_CHANCE) return false;
        victim.igniteForSeconds(1.0F);
        return true;
    }

    @SubscribeEvent
    public static void reinforcedHit(LivingDamageEvent.Post e) {
        DamageSource s = e.getSource();
        // Requiring the direct entity to be the attacker limits this to hits the player deals
        // directly, such as melee, and leaves out damage delivered through another entity.
        if (e.getInflictedDamage() <= 0.0F || !s.is(DamageTypes.PLAYER_ATTACK)
                || !(s.getEntity() instanceof ServerPlayer attacker) || s.getDirectEntity() != attacker
                || !AbilityManager.isJogo(attacker)) return;
        reinforcedIgnite(attacker, e.getEntity(), attacker.getRandom().nextFloat());
    }

    @SubscribeEvent
    public static void fireTick(PlayerTickEvent.Post e) {
        if (e.getEntity() instanceof ServerPlayer p && AbilityManager.isJogo(p)) {
            // Fire is cleared every tick, so Jogo never stays burning even when a fire source is
            // ignored rather than cancelled.
            p.clearFire();
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) clear(p);
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent e) { CASTS.clear(); }

    private JogoAbilities() {}
}
