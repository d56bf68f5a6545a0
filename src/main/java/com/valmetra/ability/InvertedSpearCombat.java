/*
 * Identifies the mod's cursed tools and lets a player who is using one block half of a hit, at the
 * price of a guard cooldown that all guarding weapons share. It also marks spear or black-rope
 * melee hits so that bypass checks can let them through Infinity. strike puts the target in a
 * thread-local, and bypasses, tojiDamage and fracture read it, so they only see damage dealt
 * inside that call on the same thread. The cooldown is kept in a player attachment as an absolute
 * overworld tick: guard writes it, canGuard reads it, and restore copies it into the item
 * cooldowns.
 */
package com.valmetra.ability;

import com.valmetra.domain.DomainManager;
import com.valmetra.item.SpiritItems;
import com.valmetra.network.InfinityFracturePayload;
import com.valmetra.network.SpearImpactPayload;
import com.valmetra.power.ModAttachments;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Cursed tool guarding, Infinity-piercing spear strikes and their hit effects. */
@EventBusSubscriber(modid = "valmetra")
public final class InvertedSpearCombat {
    /**
     * Guard cooldown in ticks, written both to the ready-at attachment and to the item cooldowns
     * of the six guarding weapons; at 20 ticks per second this is ten seconds.
     */
    public static final int GUARD_COOLDOWN = 200;
    /**
     * Factor applied in tojiDamage; for example, a 10-damage spear hit becomes 11.
     */
    public static final float TOJI_DAMAGE_MULTIPLIER = 1.1f;
    /**
     * Entity being struck by the attack running inside strike on this thread, or unset when no
     * strike is running; nested strikes save and restore the outer value.
     */
    private static final ThreadLocal<Entity> STRIKE_TARGET = new ThreadLocal<>();

    /**
     * Uses overworld game time, so the stored ready-at tick compares the same way in any dimension
     * the player is in.
     */
    private static long clock(ServerPlayer player) { return player.level().getServer().overworld().getGameTime(); }
    public static boolean spear(ItemStack stack) { return stack.is(SpiritItems.INVERTED_SPEAR.get()); }
    public static boolean katana(ItemStack stack) { return stack.is(SpiritItems.SOUL_KATANA.get()); }
    public static boolean yutaKatana(ItemStack stack) { return stack.is(SpiritItems.YUTA_KATANA.get()) || stack.is(SpiritItems.DOMAIN_KATANA.get()); }
    public static boolean megumiSword(ItemStack stack) {
        return stack.is(SpiritItems.MEGUMI_SWORD.get()) || stack.is(SpiritItems.MEGUMI_RING_SWORD.get());
    }
    public static boolean blade(ItemStack stack) { return katana(stack) || yutaKatana(stack) || megumiSword(stack); }
    /**
     * Items that can be used to guard; the black rope guards but is not a blade, so toolHit
     * ignores it.
     */
    public static boolean tool(ItemStack stack) { return spear(stack) || blade(stack) || stack.is(SpiritItems.BLACK_ROPE.get()); }
    /**
     * Matches only a hit the player dealt in person, because the direct and the causing entity
     * must be the same, with a spear or blade in the main hand when the damage is checked.
     */
    public static boolean toolHit(DamageSource source) {
        return source.is(DamageTypes.PLAYER_ATTACK) && source.getDirectEntity() == source.getEntity()
            && source.getEntity() instanceof ServerPlayer player
            && (spear(player.getMainHandItem()) || blade(player.getMainHandItem()));
    }
    public static boolean holding(Player player) { return spear(player.getMainHandItem()); }

    /**
     * Ticks left before the player may guard again: ready-at minus now, clamped at zero. With
     * ready-at 5200 and clock 5100 this gives 100; with clock 5300 it gives 0.
     */
    public static int cooldown(ServerPlayer player) {
        return Math.clamp(player.getData(ModAttachments.INVERTED_SPEAR_READY_AT) - clock(player), 0, Integer.MAX_VALUE);
    }

    /**
     * A non-server player passes once the basic state checks succeed, because the cooldown, stun,
     * casting, knockout, bisection and arm-injury checks only run for ServerPlayer.
     */
    public static boolean canGuard(Player player) {
        if (!player.isAlive() || player.isSpectator() || player.isSleeping() || player.isFallFlying()) return false;
        if (!(player instanceof ServerPlayer server)) return true;
        return cooldown(server) == 0 && !DomainManager.stunned(server) && !DomainManager.casting(server)
            && !TechniqueCasting.busy(server) && !Knockout.active(server)
            && !WorldSlash.bisected(server) && !ArmInjury.injured(server);
    }

    /**
     * Requires an active use of a tool, so just holding one does not guard.
     */
    public static boolean guarding(Player player) {
        return player.isUsingItem() && tool(player.getUseItem()) && canGuard(player);
    }

    /**
     * Marks the target only when the main hand holds the spear or the black rope; otherwise the
     * attack runs unmarked and bypasses stays false. The finally block restores the outer value,
     * or removes it, even if the attack throws, so a later unrelated hit never inherits a stale
     * target.
     */
    public static void strike(ServerPlayer player, Entity target, Runnable attack) {
        if (!holding(player) && !player.getMainHandItem().is(SpiritItems.BLACK_ROPE.get())) { attack.run(); return; }
        Entity previous = STRIKE_TARGET.get();
        STRIKE_TARGET.set(target);
        try { attack.run(); } finally {
            if (previous == null) STRIKE_TARGET.remove();
            else STRIKE_TARGET.set(previous);
        }
    }

    /** True only for the direct melee hit on the current strike target by a player holding the spear or black rope. */
    public static boolean bypasses(Entity target, DamageSource source) {
        return STRIKE_TARGET.get() == target
            && source.is(DamageTypes.PLAYER_ATTACK) && source.getDirectEntity() == source.getEntity()
            && source.getEntity() instanceof ServerPlayer attacker
            && (holding(attacker) || attacker.getMainHandItem().is(SpiritItems.BLACK_ROPE.get()));
    }
    public static boolean allowsKnockback(Entity target) { return STRIKE_TARGET.get() == target; }

    /**
     * HIGH priority puts the 10% bonus into the amount before lower-priority handlers read it. It
     * needs the bypass conditions plus a held spear (the rope does not count) and the Toji
     * ability.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void tojiDamage(LivingIncomingDamageEvent event) {
        if (!bypasses(event.getEntity(), event.getSource())) return;
        if (event.getSource().getEntity() instanceof ServerPlayer player
            && holding(player) && AbilityManager.isToji(player))
            event.setAmount(event.getAmount() * TOJI_DAMAGE_MULTIPLIER);
    }

    /** Performs a full melee hit on the target with the spear, or Yuta's katana for Yuta; returns whether it landed. */
    public static boolean dashStrike(ServerPlayer player, LivingEntity target) {
        // Anyone not holding the spear is refused, except Yuta holding a Yuta or domain katana;
        // strike only marks spear or rope hits, so a katana dash runs without the bypass mark.
        if (!holding(player) && !(AbilityManager.isYuta(player) && yutaKatana(player.getMainHandItem()))) return false;
        // These run before ATTACK_DAMAGE is read below, so whatever they change is reflected in
        // base.
        BodyReinforcement.updateDamage(player);
        CombatMode.updateDamage(player);
        BlueFists.prepareAttack(player, target, true);
        ItemStack weapon = player.getMainHandItem();
        var source = player.damageSources().playerAttack(player);
        float base = (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // Damage is the enchantment-modified base plus the item's bonus, times 1.1 for Yuta; for
        // example, base 8 with no enchantments and no bonus gives 8, or 8.8 for Yuta.
        float damage = (EnchantmentHelper.modifyDamage(player.level(), weapon, target, source, base)
            + weapon.getItem().getAttackDamageBonus(target, base, source))
            * (AbilityManager.isYuta(player) ? 1.1f : 1f);
        // An array, so the lambda can report whether hurtServer accepted the hit.
        boolean[] landed = {false};
        strike(player, target, () -> landed[0] = target.hurtServer(player.level(), source, damage));
        // Last-hurt-mob tracking, post-attack enchantment effects and item durability use happen
        // only when the hit landed.
        if (landed[0]) {
            player.setLastHurtMob(target);
            EnchantmentHelper.doPostAttackEffectsWithItemSource(player.level(), target, source, weapon);
            if (weapon.hurtEnemy(target, player)) weapon.postHurtEnemy(target, player);
        }
        return landed[0];
    }

    /**
     * LOWEST priority makes the halving apply to the amount that other Pre handlers have already
     * set.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void guard(LivingDamageEvent.Pre event) {
        // Skips players who are not guarding, zero damage, and sources a guard cannot block:
        // bleed, soul-domain, soul and world-slash damage, and anything that bypasses
        // invulnerability.
        if (!(event.getEntity() instanceof ServerPlayer player) || !guarding(player)
                || event.getNewDamage() <= 0f || event.getSource().is(CursedToolInjuries.BLEED)
                || event.getSource().is(TechniqueDamageSources.SOUL_DOMAIN)
                || event.getSource().is(TechniqueDamageSources.SOUL)
                || event.getSource().is(TechniqueDamageSources.WORLD_SLASH)
                || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        DamageSource source = event.getSource();
        // Damage with neither a causing nor a direct entity is not guarded, except explosions.
        if (source.getEntity() == null && source.getDirectEntity() == null
                && !source.is(DamageTypeTags.IS_EXPLOSION)) return;
        // For example, 12 incoming damage becomes 6.
        event.setNewDamage(event.getNewDamage() * 0.5f);
        // The stack and hand are captured before stopUsingItem below ends the use.
        ItemStack stack = player.getUseItem();
        InteractionHand hand = player.getUsedItemHand();
        // Any successful guard starts the shared cooldown, so switching to another blade gives no
        // second guard. The black rope gets no item cooldown here, but canGuard still refuses it
        // through the attachment.
        player.setData(ModAttachments.INVERTED_SPEAR_READY_AT, clock(player) + GUARD_COOLDOWN);
        player.getCooldowns().addCooldown(SpiritItems.INVERTED_SPEAR.toStack(), GUARD_COOLDOWN);
        player.getCooldowns().addCooldown(SpiritItems.SOUL_KATANA.toStack(), GUARD_COOLDOWN);
        player.getCooldowns().addCooldown(SpiritItems.YUTA_KATANA.toStack(), GUARD_COOLDOWN);
        player.getCooldowns().addCooldown(SpiritItems.DOMAIN_KATANA.toStack(), GUARD_COOLDOWN);
        player.getCooldowns().addCooldown(SpiritItems.MEGUMI_SWORD.toStack(), GUARD_COOLDOWN);
        player.getCooldowns().addCooldown(SpiritItems.MEGUMI_RING_SWORD.toStack(), GUARD_COOLDOWN);
        // Ends the guard, so one guard absorbs at most one hit.
        player.stopUsingItem();
        stack.hurtAndBreak(1, player,
            hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
        player.level().playSound(null, player.getX(), player.getEyeY(), player.getZ(),
            SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 0.6f, 0.85f);
    }

    /** Shows an Infinity fracture on the side facing the attacker when a strike breaks through Infinity. */
    @SubscribeEvent
    public static void fracture(LivingDamageEvent.Post event) {
        // Only players with Infinity show this, and only for a marked strike, so the event must
        // fire while strike's attack is still running on this thread.
        if (event.getInflictedDamage() <= 0f || !(event.getEntity() instanceof ServerPlayer target)) return;
        if (!(AbilityManager.hasInfinity(target) && bypasses(target, event.getSource()))) return;
        var source = event.getSource().getEntity();
        // Unit vector from the target's centre toward the attacker; the mark sits 0.7 blocks along
        // it, on the side that faces the attacker.
        Vec3 inward = source.getBoundingBox().getCenter().subtract(target.getBoundingBox().getCenter()).normalize();
        Vec3 at = target.getBoundingBox().getCenter().add(inward.scale(0.7));
        // The last field is a per-hit seed made from the entity id and tick count; for example, id
        // 5 at tick 40 gives 4925.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(target,
            new InfinityFracturePayload(at, inward, target.getId() * 977 + target.tickCount));
        target.level().playSound(null, at.x, at.y, at.z, SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.55f, 1.45f);
    }

    @SubscribeEvent
    public static void impact(LivingDamageEvent.Post event) {
        LivingEntity target = event.getEntity();
        // Any damaging spear or blade hit qualifies, marked or not, unless CombatTrauma.sparks
        // returns true for the target.
        if (event.getInflictedDamage() <= 0f || !toolHit(event.getSource()) || CombatTrauma.sparks(target)) return;
        var source = event.getSource().getEntity();
        Vec3 normal = source.position().subtract(target.position()).multiply(1, 0, 1);
        // When the two are under 0.01 blocks apart horizontally, the attacker's reversed look
        // direction replaces the near-zero vector, which has no usable direction.
        if (normal.lengthSqr() < 1e-4) normal = source.getLookAngle().scale(-1);
        normal = normal.normalize();
        // The point is at 60% of the target's height, pushed 0.48 of its width toward the
        // attacker; a target 0.6 wide and 1.8 tall gives 1.08 up and 0.288 out.
        Vec3 at = target.position().add(0, target.getBbHeight() * 0.6, 0)
            .add(normal.scale(target.getBbWidth() * 0.48));
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(target,
            new SpearImpactPayload(at, normal, target.getId() * 977 + target.tickCount));
    }

    @SubscribeEvent
    public static void attacking(AttackEntityEvent event) {
        // A guarding player cannot also swing.
        if (guarding(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        // Drops an active guard as soon as canGuard fails, for example when the cooldown starts or
        // the player is knocked out.
        if (event.getEntity() instanceof ServerPlayer player && player.isUsingItem()
                && tool(player.getUseItem()) && !canGuard(player)) player.stopUsingItem();
    }

    @SubscribeEvent
    public static void tooltip(ItemTooltipEvent event) {
        if (event.getItemStack().is(SpiritItems.BLACK_ROPE.get())) {
            event.getToolTip().add(Component.translatable("item.valmetra.black_rope.description"));
            return;
        }
        if (!tool(event.getItemStack())) return;
        // The description is chosen in this order: Megumi sword, Yuta or domain katana, soul
        // katana, and then the spear text as the fallback.
        event.getToolTip().add(Component.translatable(megumiSword(event.getItemStack())
            ? "item.valmetra.megumi_sword.description" : yutaKatana(event.getItemStack())
            ? "item.valmetra.yuta_katana.description" : katana(event.getItemStack())
            ? "item.valmetra.split_soul_katana.description" : "item.valmetra.inverted_spear_of_heaven.description"));
        // Every tool except the black rope gets the guard and severance lines; only the spear gets
        // the critical line.
        event.getToolTip().add(Component.translatable("item.valmetra.inverted_spear_of_heaven.guard"));
        event.getToolTip().add(Component.translatable("item.valmetra.cursed_tool.severance"));
        if (spear(event.getItemStack()))
            event.getToolTip().add(Component.translatable("item.valmetra.inverted_spear_of_heaven.critical"));
    }

    /**
     * Puts the remaining attachment cooldown back onto the item cooldowns; for example, ready-at
     * 1000 at clock 880 sets 120 ticks. Nothing happens once the cooldown has run out.
     */
    private static void restore(ServerPlayer player) {
        int remaining = cooldown(player);
        if (remaining <= 0) return;
        player.getCooldowns().addCooldown(SpiritItems.INVERTED_SPEAR.toStack(), remaining);
        player.getCooldowns().addCooldown(SpiritItems.SOUL_KATANA.toStack(), remaining);
        player.getCooldowns().addCooldown(SpiritItems.YUTA_KATANA.toStack(), remaining);
        player.getCooldowns().addCooldown(SpiritItems.DOMAIN_KATANA.toStack(), remaining);
        player.getCooldowns().addCooldown(SpiritItems.MEGUMI_SWORD.toStack(), remaining);
        player.getCooldowns().addCooldown(SpiritItems.MEGUMI_RING_SWORD.toStack(), remaining);
    }
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) restore(player); }
    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) restore(player); }

    private InvertedSpearCombat() {}
}
