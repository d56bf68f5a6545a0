/*
 * Lets Mahito players resize their body and split into three soul doubles. Per-player state sits
 * in the in-memory bodies map, keyed by UUID. action reads key presses: key -5 either divides or
 * rejoins, and sneaking with any other key moves the size step up or down. The tick handler eases
 * the applied scale toward its target and charges 4 energy every 20 ticks while split. It rejoins
 * the doubles on disruption, on losing the technique, or when none are alive. Logout, dimension
 * change and death all call clear, which rejoins the doubles and removes the scale modifier.
 */
package com.valmetra.mahito;

import com.valmetra.ValmeTra;
import com.valmetra.ability.AbilityManager;
import com.valmetra.ability.DomainAmplification;
import com.valmetra.domain.DomainManager;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.entity.ModEntities;
import com.valmetra.entity.SoulDoubleEntity;
import com.valmetra.item.BlackRopeItem;
import com.valmetra.prison.PrisonManager;
import com.valmetra.progression.Progression;
import com.valmetra.progression.Technique;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Soul shaping (body resizing) and soul division into doubles for Mahito players. */
@EventBusSubscriber(modid = "valmetra")
public final class MahitoBody {
    /**
     * Modifier ids let factor replace its own modifier each time rather than stacking a new one.
     */
    private static final Identifier SIZE = ValmeTra.id("soul_body_scale");
    private static final Identifier HEALTH = ValmeTra.id("divided_health");
    private static final Map<UUID, Body> bodies = new HashMap<>();
    private static final class Body {
        /**
         * steps runs from -4 to 2, and each step changes size by 12.5%. lastInput starts at -100
         * so the first press is never debounced. nextPayment is the tick of the next upkeep
         * charge.
         */
        int steps; int lastInput = -100; int nextPayment;
        /**
         * scale is the multiplier currently applied; doubles is empty whenever the body is whole.
         */
        double scale = 1; List<SoulDoubleEntity> doubles = List.of();
        boolean split() { return !doubles.isEmpty(); }
    }
    public static boolean owns(ServerPlayer player, SoulDoubleEntity entity) {
        var body = bodies.get(player.getUUID()); return body != null && body.doubles.contains(entity);
    }

    /**
     * Removes the old modifier, then adds scale-1 as ADD_MULTIPLIED_TOTAL, so the final value ends
     * up multiplied by scale. For example, 0.25 becomes -0.75, a quarter of the value, and a scale
     * of 1 leaves no modifier at all.
     */
    private static void factor(LivingEntity entity, Holder<Attribute> holder, Identifier id, double scale) {
        AttributeInstance attr = entity.getAttribute(holder); if (attr == null) return; attr.removeModifier(id);
        if (Math.abs(scale - 1) > 0.0001) attr.addTransientModifier(new AttributeModifier(id, scale - 1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }
    public static void action(ServerPlayer player, int key) {
        if (!AbilityManager.isMahito(player) || !player.isAlive() || player.isSpectator()) return;
        // -5 is division; -3 grows the body and any other key shrinks it.
        Technique tech = key == -5 ? Technique.SOUL_DIVISION : Technique.SOUL_SHAPING;
        if (!Progression.require(player, tech)) return;
        Body body = bodies.computeIfAbsent(player.getUUID(), id -> new Body());
        // Debounce of 5 ticks for division and 1 for shaping. A -5 press at tick 103 after one at
        // 100 is ignored.
        if (player.tickCount - body.lastInput < (key == -5 ? 5 : 1)) return; body.lastInput = player.tickCount;
        // Rejoining skips the domain check, so a split player can always merge back.
        if (key == -5 && body.split()) { rejoin(player, body); return; }
        if (!DomainManager.allowAction(player, true, tech)) return;
        if (key == -5) divide(player, body);
        else if (player.isShiftKeyDown()) body.steps = Math.clamp(body.steps + (key == -3 ? 1 : -1), -4, 2);
    }
    private static void divide(ServerPlayer player, Body body) {
        if (!CursedEnergy.hasEnough(player, 4.0F)) return;
        // With 20 max and 16 current health, each double gets 5 max health and 4 current health,
        // and the player keeps 4 of a max of 5.
        float share = player.getMaxHealth() / 4.0F; float parts = player.getHealth() / 4.0F;
        var list = new ArrayList<SoulDoubleEntity>(3);
        for (int i = 0; i < 3; i++) {
            // The doubles spread at 60, 180 and 300 degrees from the player's yaw, 0.7 blocks out.
            double angle = Math.toRadians(player.getYRot() + i * 120 + 60F);
            var copy = new SoulDoubleEntity(ModEntities.SOUL_DOUBLE.get(), player.level()); copy.bind(player);
            copy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(share); copy.getAttribute(Attributes.ATTACK_DAMAGE)
                    .setBaseValue(player.getAttributeValue(Attributes.ATTACK_DAMAGE)); copy.setHealth(parts);
            copy.getAttribute(Attributes.SCALE).setBaseValue(player.getScale() * 0.62D);
            Vec3 out = new Vec3(Math.cos(angle), 0, Math.sin(angle)).scale(0.7D); copy.setPos(player.position().add(out));
            // Falls back to the player's own position when the offset spot is blocked.
            if (!player.level().noCollision(copy, copy.getBoundingBox())) copy.setPos(player.position());
            // The copy is listed before spawning, so a failed spawn discards it along with the
            // earlier copies; no energy is spent.
            copy.setYRot(player.getYRot()); list.add(copy); if (!player.level().addFreshEntity(copy)) { list.forEach(Entity::discard); return; }
            copy.setDeltaMovement(out.scale(0.16D).add(0, 0.08D, 0));
            thread(player, copy);
        }
        // Energy is taken only after all three doubles exist; if that fails, they are removed.
        if (!CursedEnergy.tryConsume(player, 4.0F)) { list.forEach(Entity::discard); return; }
        // The first upkeep charge falls due 20 ticks later. BODY_POSE stores a positive game time
        // when dividing, and rejoin stores a negative one.
        body.nextPayment = player.tickCount + 20; body.doubles = list; player.setData(MahitoData.BODY_POSE, player.level().getGameTime() + 1);
        factor(player, Attributes.MAX_HEALTH, HEALTH, 0.25D); player.setHealth(parts); sound(player, 1.16F);
    }
    private static void sound(ServerPlayer player, float pitch) {
        player.level().playSound(null, player.blockPosition(), SoundEvents.SLIME_BLOCK_BREAK, SoundSource.PLAYERS, 0.55F, pitch);
    }
    /**
     * Places 10 dust points along the line between the two body centres, arched up to 0.24 blocks
     * at the middle; every third point uses the other colour.
     */
    private static void thread(ServerPlayer player, SoulDoubleEntity copy) {
        Vec3 start = player.getBoundingBox().getCenter();
        Vec3 delta = copy.getBoundingBox().getCenter().subtract(start);
        for (int i = 0; i < 10; i++) {
            double t = i / 9.0D;
            Vec3 point = start.add(delta.scale(t)).add(0, 0.24D * Math.sin(Math.PI * t), 0);
            player.level().sendParticles(new DustParticleOptions(i % 3 == 0 ? 0xECC4F6 : 0xAB5AC8, 0.65F),
                    point.x, point.y, point.z, 2, 0.07D, 0.08D, 0.07D, 0.01D);
        }
    }
    /**
     * Adds the health of every living double back to the player. Doubles dissolve only while the
     * player is alive, they share a level and the body is still in the map; otherwise they are
     * discarded.
     */
    private static void rejoin(ServerPlayer player, Body body) {
        if (!body.split()) return; float healthTotal = player.getHealth();
        for (var copy : body.doubles) {
            if (copy.isAlive() && !copy.isRemoved()) { healthTotal += copy.getHealth(); if (copy.level() == player.level()) thread(player, copy); }
            if (player.isAlive() && copy.isAlive() && copy.level() == player.level() && bodies.containsKey(player.getUUID())) copy.dissolve(); else copy.discard();
        }
        if (player.isAlive()) player.setData(MahitoData.BODY_POSE, -(player.level().getGameTime() + 1));
        // The max-health modifier is removed before health is set, so the cap uses the full
        // maximum.
        body.doubles = List.of(); factor(player, Attributes.MAX_HEALTH, HEALTH, 1D);
        // The sound plays even when the player is dead.
        if (player.isAlive()) player.setHealth(Math.min(healthTotal, player.getMaxHealth())); sound(player, 0.82F);
    }
    @SubscribeEvent public static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return; Body body = bodies.get(player.getUUID());
        // The player is reset fully once they stop being Mahito or die.
        if (body == null) return; if (!AbilityManager.isMahito(player) || !player.isAlive()) { clear(player); return; }
        // Any of these disruptions forces the player back to normal size and ends a split.
        boolean disrupted = BlackRopeItem.disrupted(player) || DomainManager.burnout(player) > 0 || DomainAmplification.active(player) || PrisonManager.suppressed(player);
        if (disrupted || !Progression.has(player, Technique.SOUL_SHAPING)) body.steps = 0;
        if (body.split()) {
            // A split ends once no double is alive, or when the 4-energy payment every 20 ticks
            // cannot be made.
            if (disrupted || !Progression.has(player, Technique.SOUL_DIVISION) || body.doubles.stream().noneMatch(Entity::isAlive)) rejoin(player, body);
            else if (player.tickCount >= body.nextPayment) { if (!CursedEnergy.tryConsume(player, 4.0F)) rejoin(player, body); else body.nextPayment = player.tickCount + 20; }
        }
        // The target size; for example, steps at -4 while split gives 0.5 * 0.62 = 0.31.
        double combined = (1 + body.steps * 0.125D) * (body.split() ? 0.62D : 1);
        if (Math.abs(body.scale - combined) < 0.0001) return;
        // Moves 32% of the remaining gap each tick and snaps once within 0.003. Going from 1 to
        // 0.62, the first tick reaches 0.8784.
        double next = body.scale + (combined - body.scale) * 0.32D; if (Math.abs(next - combined) < 0.003) next = combined;
        double ratio = next / body.scale; var old = player.getBoundingBox();
        var probe = AABB.ofSize(player.position().add(0, old.getYsize() * ratio * 0.5D, 0), old.getXsize() * ratio, old.getYsize() * ratio, old.getZsize() * ratio);
        // Growth waits while the enlarged box would hit blocks; shrinking always goes ahead.
        if (ratio > 1 && player.level().getBlockCollisions(player, probe.deflate(0.001D)).iterator().hasNext()) return;
        body.scale = next; factor(player, Attributes.SCALE, SIZE, next); player.refreshDimensions();
        // Dividing by body.scale removes this modifier's share of player.getScale(), so the
        // doubles follow the target size times 0.62.
        for (var copy : body.doubles) if (copy.isAlive()) copy.getAttribute(Attributes.SCALE).setBaseValue((1 + body.steps * 0.125D) * 0.62D * player.getScale() / body.scale);
    }
    /**
     * Removing the body first makes rejoin discard the doubles instead of dissolving them.
     */
    public static void clear(ServerPlayer player) {
        Body body = bodies.remove(player.getUUID()); if (body == null) return; rejoin(player, body);
        factor(player, Attributes.SCALE, SIZE, 1D); player.refreshDimensions();
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer p) clear(p); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer p) clear(p); }
    @SubscribeEvent public static void death(LivingDeathEvent event) { if (event.getEntity() instanceof ServerPlayer p) clear(p); }
}
