/*
 * Runs the Mutual Love domain. tick() scatters swords around an open domain once its owner has
 * copied techniques, each tied to a technique through a random token kept in the static SWORDS
 * map, and also casts echoes at every target inside at a fixed interval. Picking a sword up gives
 * an item carrying its token, and attacking with it consumes the entry and casts that technique's
 * echo at reduced damage. The static maps are shared by all domains; close() clears one domain's
 * entries and clean() deletes katana stacks whose token has no entry.
 */
package com.valmetra.yuta;

import com.valmetra.ability.AbilityManager;
import com.valmetra.ability.CombatBlock;
import com.valmetra.ability.TechniqueHits;
import com.valmetra.ability.TojiRules;
import com.valmetra.domain.DomainClash;
import com.valmetra.domain.DomainManager;
import com.valmetra.entity.CopyEchoEntity;
import com.valmetra.entity.DomainKatanaEntity;
import com.valmetra.entity.ModEntities;
import com.valmetra.entity.RikaEntity;
import com.valmetra.entity.UnlimitedVoidEntity;
import com.valmetra.item.SpiritItems;
import com.valmetra.progression.Technique;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "valmetra")
public final class MutualLove {
    /**
     * Domain is compared by reference; collected marks a sword already taken into an inventory.
     */
    private record Sword(UnlimitedVoidEntity domain, UUID owner, Technique technique, float damage,
            boolean collected) {
    }

    /**
     * Keyed by the random token stored both on the sword entity and on the picked-up item.
     */
    private static final Map<String, Sword> SWORDS = new HashMap<>();
    /**
     * Domains already dealt swords; POOLS holds the technique set each domain was last dealt from.
     */
    private static final Set<UUID> SPAWNED = new HashSet<>();
    private static final Map<UUID, Set<Technique>> POOLS = new HashMap<>();

    /**
     * Rejects entities where TojiRules.active holds, dead or allied entities, creative players or
     * players the owner may not harm, and the owner's own Rika.
     */
    public static boolean target(LivingEntity e, ServerPlayer owner) {
        return !TojiRules.active(e)
                && TechniqueHits.target(e, owner)
                && e.isAlive()
                && !e.isAlliedTo(owner)
                && (!(e instanceof Player p) || !p.isCreative() && owner.canHarmPlayer(p))
                && (!(e instanceof RikaEntity r) || !Objects.equals(r.ownerUuid(), owner.getUUID()));
    }

    /**
     * Does nothing while the domain is removed, closing, not fully open, overtaken or neutralized
     * by DomainClash, or while its owner is offline.
     */
    public static void tick(UnlimitedVoidEntity domain, MinecraftServer server) {
        if (domain.isRemoved() || domain.closing() || !domain.fullyOpen()
                || domain.overtaken() || DomainClash.neutralized(domain)) return;
        ServerPlayer owner = server.getPlayerList().getPlayer(domain.ownerUuid());
        if (owner == null) return;
        List<Technique> pool = YutaCopy.history(owner);
        // SPAWNED.add is true only once per domain, so an empty history defers dealing until the
        // first copy arrives.
        if (!pool.isEmpty() && SPAWNED.add(domain.getUUID())) {
            ArrayList<Technique> deal = new ArrayList<>(pool);
            Collections.shuffle(deal);
            for (int i = 0; i < CopyEchoRules.MAX_SWORDS; i++) {
                // Places swords at 18-degree steps with up to 0.32 radians of jitter, at 4.8 to
                // 16.8 from the domain center.
                double angle = i * Math.PI * 2 / CopyEchoRules.MAX_SWORDS + domain.getRandom().nextDouble() * 0.32;
                double radius = (4.0 + domain.getRandom().nextDouble() * 10.0)
                        * 1.2f;
                // The shuffled history is cycled, so three techniques give 7, 7 and 6 swords.
                Technique t = deal.get(i % deal.size());
                String token = UUID.randomUUID().toString();
                DomainKatanaEntity sword = new DomainKatanaEntity(
                        ModEntities.DOMAIN_KATANA.get(), domain.level());
                sword.setup(domain, token);
                sword.setPos(domain.position().add(Math.cos(angle) * radius, 0.012,
                        Math.sin(angle) * radius));
                // Only swords the level accepted get an entry, so a rejected spawn leaves no token
                // behind.
                if (domain.level().addFreshEntity(sword)) {
                    SWORDS.put(token, new Sword(domain, owner.getUUID(), t,
                            YutaCopy.originalDamage(owner, t), false));
                }
            }
            // Recording the pool now keeps the check below from redealing on the same tick.
            POOLS.put(domain.getUUID(), Set.copyOf(pool));
        }
        // Compares as sets, so reordering or repeating history entries causes no redeal;
        // uncollected swords of this domain get new techniques, collected ones keep theirs.
        if (!pool.isEmpty() && !Set.copyOf(pool).equals(POOLS.get(domain.getUUID()))) {
            ArrayList<Technique> deal = new ArrayList<>(pool);
            Collections.shuffle(deal);
            int index = 0;
            for (Map.Entry<String, Sword> entry : SWORDS.entrySet()) {
                Sword s = entry.getValue();
                if (s.domain == domain && !s.collected) {
                    Technique t = deal.get(index++ % deal.size());
                    entry.setValue(new Sword(domain, s.owner, t,
                            YutaCopy.originalDamage(owner, t), false));
                }
            }
            POOLS.put(domain.getUUID(), Set.copyOf(pool));
        }
        // Fires at ages 180, 280 and so on, casting the owner's last copy at each target inside;
        // age 80 is excluded although it passes the modulo.
        if ((domain.age() - 80) % CopyEchoRules.INTERVAL == 0 && domain.age() != 80) {
            Technique t = YutaCopy.lastCopy(owner);
            if (t == null) return;
            // The inflated box only narrows the search; domain.contains on each entity's center
            // does the real filtering.
            for (LivingEntity victim : domain.level().getEntitiesOfClass(LivingEntity.class,
                    domain.getBoundingBox().inflate(22.8),
                    e -> target(e, owner) && domain.contains(e.getBoundingBox().getCenter())))
                CopyEchoEntity.cast(domain, owner, victim, t,
                        YutaCopy.originalDamage(owner, t), true);
        }
    }

    /**
     * Requires that p owns d, counts as Yuta for AbilityManager, shares its level and stands
     * inside it while it is fully open with mutual love enabled.
     */
    public static boolean usable(UnlimitedVoidEntity d, ServerPlayer p) {
        return d != null && d.mutualLove() && d.fullyOpen() && !d.closing() && !d.isRemoved()
                && !d.overtaken() && !DomainClash.neutralized(d)
                && d.level() == p.level()
                && Objects.equals(d.ownerUuid(), p.getUUID())
                && AbilityManager.isYuta(p)
                && d.contains(p.getBoundingBox().getCenter());
    }

    /**
     * Fails on a removed entity, an unknown or already collected token, an unusable domain or a
     * distance over 4 blocks (16 squared).
     */
    public static boolean pickup(ServerPlayer p, DomainKatanaEntity entity) {
        Sword sword = SWORDS.get(entity.token());
        if (entity.isRemoved() || sword == null || sword.collected
                || !usable(sword.domain, p) || p.distanceToSqr(entity) > 16.0) return false;
        ItemStack stack = SpiritItems.DOMAIN_KATANA.toStack();
        CustomData.update(DataComponents.CUSTOM_DATA, stack,
                t -> t.putString("love_token", entity.token()));
        // An empty main hand takes the item directly; otherwise a full inventory aborts and the
        // sword stays in the world.
        if (p.getMainHandItem().isEmpty()) p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        else if (!p.getInventory().add(stack)) {
            p.sendOverlayMessage(Component.translatable(
                    "message.valmetra.mutual_love.inventory_full"));
            return false;
        }
        // The entry is replaced rather than removed, so the item's token keeps resolving and
        // clean() leaves it alone.
        SWORDS.put(entity.token(), new Sword(sword.domain, sword.owner, sword.technique,
                sword.damage, true));
        entity.discard();
        p.level().playSound(null, p.blockPosition(), SoundEvents.ITEM_PICKUP,
                SoundSource.PLAYERS, .6f, .8f);
        return true;
    }

    private static String token(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getStringOr("love_token", "");
    }

    /**
     * Resolves a held stack to its sword only if p collected it and can still use its domain.
     */
    private static Sword sword(ServerPlayer p, ItemStack stack) {
        Sword s = SWORDS.get(token(stack));
        return s != null && s.collected && Objects.equals(s.owner, p.getUUID())
                && usable(s.domain, p) ? s : null;
    }

    /**
     * Runs last and cancels every attack made with a katana in the main hand, even when no echo
     * follows.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void attack(AttackEntityEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)
                || !p.getMainHandItem().is(SpiritItems.DOMAIN_KATANA.get())) return;
        e.setCanceled(true);
        ItemStack stack = p.getMainHandItem();
        Sword s = sword(p, stack);
        if (s == null || !(e.getTarget() instanceof LivingEntity victim) || !target(victim, p)
                || !DomainManager.allowAction(p, true) || CombatBlock.active(p)) return;
        Vec3 eye = p.getEyePosition();
        AABB b = victim.getBoundingBox();
        // Reach is measured from the eye to the nearest point of the victim's box; a range of 3.0
        // allows 3.15, or 9.9225 squared.
        Vec3 closest = new Vec3(Math.clamp(eye.x, b.minX, b.maxX),
                Math.clamp(eye.y, b.minY, b.maxY),
                Math.clamp(eye.z, b.minZ, b.maxZ));
        double reach = p.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE) + .15;
        if (eye.distanceToSqr(closest) > reach * reach || !p.hasLineOfSight(victim)) return;
        // Dropping the token first makes clean() zero any other stack still carrying it.
        SWORDS.remove(token(stack));
        stack.shrink(1);
        p.level().playSound(null, p.blockPosition(), SoundEvents.ITEM_BREAK.value(),
                SoundSource.PLAYERS, .7f, 1.2f);
        p.resetAttackStrengthTicker();
        p.setLastHurtMob(victim);
        CopyEchoEntity.cast(s.domain, p, victim, s.technique,
                s.damage * CopyEchoRules.SWORD_MULTIPLIER, true);
    }

    /**
     * Drops this domain's static state, discards its swords and echoes within 64 blocks of its
     * box, then strips orphaned katanas from every online player.
     */
    public static void close(UnlimitedVoidEntity domain) {
        SPAWNED.remove(domain.getUUID());
        POOLS.remove(domain.getUUID());
        SWORDS.entrySet().removeIf(e -> e.getValue().domain == domain);
        for (Entity e : domain.level().getEntities(domain, domain.getBoundingBox().inflate(64.0)))
            if (e instanceof DomainKatanaEntity sword && sword.domainId() == domain.getId()
                    || e instanceof CopyEchoEntity echo && echo.domainId() == domain.getId())
                e.discard();
        for (ServerPlayer p : domain.level().getServer().getPlayerList().getPlayers())
            clean(p);
    }

    /**
     * Zeroes each katana stack whose token has no entry in SWORDS.
     */
    private static void clean(ServerPlayer p) {
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack stack = p.getInventory().getItem(i);
            if (stack.is(SpiritItems.DOMAIN_KATANA.get()) && !SWORDS.containsKey(token(stack)))
                stack.setCount(0);
        }
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post e) {
        // Sweeps each server player every 10 ticks, catching katanas whose sword entry was used or
        // removed.
        if (e.getEntity() instanceof ServerPlayer p && p.tickCount % 10 == 0) clean(p);
    }

    @SubscribeEvent
    public static void tooltip(ItemTooltipEvent e) {
        if (e.getItemStack().is(SpiritItems.DOMAIN_KATANA.get()))
            e.getToolTip().add(Component.translatable(
                    "item.valmetra.domain_katana.description"));
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent e) {
        // Static maps outlive a stopped server, so they are emptied here.
        SWORDS.clear();
        SPAWNED.clear();
        POOLS.clear();
    }

    /**
     * Counts collected and uncollected swords alike.
     */
    public static int swordCount(UnlimitedVoidEntity d) {
        return (int) SWORDS.values().stream().filter(s -> s.domain == d).count();
    }

    private MutualLove() {
    }
}
