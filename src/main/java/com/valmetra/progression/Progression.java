/*
 * Applies server-side changes to the per-player Progress stored in the PROGRESSION attachment and
 * mirrors it to the owning client. Each mutating path reads the record with get, checks its
 * conditions, and writes a new record with setData. Only after that write does it refresh
 * dependent state, such as Gojo passives, combat damage, Rika or shikigami upgrades, and then
 * calls sync. Kills grant experience and levels, buy spends experience, and RCT can also unlock
 * from a random roll. Login, respawn and dimension changes resend the state.
 */
package com.valmetra.progression;

import com.valmetra.ability.AbilityManager;
import com.valmetra.ability.CombatMode;
import com.valmetra.ability.GojoPassives;
import com.valmetra.ability.SixEyes;
import com.valmetra.ability.TojiRules;
import com.valmetra.ability.YujiRules;
import com.valmetra.ability.YujiVessel;
import com.valmetra.domain.DomainManager;
import com.valmetra.entity.CursedSpiritEntity;
import com.valmetra.entity.RikaEntity;
import com.valmetra.megumi.Shikigami;
import com.valmetra.megumi.ShikigamiUpgrades;
import com.valmetra.megumi.TenShadows;
import com.valmetra.network.ProgressionPayload;
import com.valmetra.power.ModAttachments;
import com.valmetra.yuta.YutaCopy;
import com.valmetra.yuta.YutaRika;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/** The shared power-counter API driven by kills, purchases and natural RCT awakening. */
@EventBusSubscriber(modid = "valmetra")
public final class Progression {
    /**
     * Purchase ids for buy: 100 selects armor, 101 selects strength, and any id from 200 up
     * upgrades the technique whose id is the value minus 200.
     */
    public static final int UPGRADE_ARMOR = 100;
    public static final int UPGRADE_STRENGTH = 101;
    public static final int UPGRADE_TECHNIQUE = 200;
    private Progression() {}

    public static Progress get(Player player) {
        return player.getData(ModAttachments.PROGRESSION);
    }

    /**
     * Checks run in order. A technique copied through YutaCopy counts for any character; otherwise
     * the character must support it. For Yuji, a technique with a positive threshold depends only
     * on finger count, e.g. threshold 5 is met at 5 or more fingers. Every other case reads the
     * unlocked masks.
     */
    public static boolean has(Player player, Technique technique) {
        if (YutaCopy.has(player, technique)) return true;
        if (!technique.availableFor(AbilityManager.character(player))) return false;
        if (!AbilityManager.isYuji(player) || YujiRules.threshold(technique) <= 0) {
            return ProgressionRules.unlocked(get(player).unlocked(), get(player).unlockedExtra(), technique);
        }
        return YujiVessel.fingers(player) >= YujiRules.threshold(technique);
    }

    /**
     * Shows the locked message as an overlay on failure, so callers can simply return on false.
     */
    public static boolean require(ServerPlayer player, Technique technique) {
        if (has(player, technique)) return true;
        player.sendOverlayMessage(Component.translatable("message.valmetra.technique.locked",
                Component.translatable(technique.key())));
        return false;
    }

    /**
     * Sends the whole record plus the power flag, character and finger count; players without
     * power get an empty character string.
     */
    public static void sync(ServerPlayer player) {
        Progress progress = get(player);
        PacketDistributor.sendToPlayer(player, new ProgressionPayload(
                AbilityManager.hasPower(player), progress.experience(), progress.levels(),
                progress.unlocked(), progress.armor(), progress.strength(),
                AbilityManager.hasPower(player) ? player.getData(ModAttachments.CHARACTER) : "",
                progress.techniqueRanks(), YujiVessel.fingers(player),
                progress.unlockedExtra(), progress.extraTechniqueRanks()
        ));
    }

    /**
     * Armor caps at 5 for the three listed characters and at 4 for everyone else; strength caps at
     * 7 for Toji and at 6 otherwise. Both sit within the Progress codec ranges.
     */
    public static int maxArmor(Player player) {
        return AbilityManager.isDabura(player) || AbilityManager.isYuji(player)
                || AbilityManager.isToji(player) ? 5 : 4;
    }

    public static int maxStrength(Player player) {
        return AbilityManager.isToji(player) ? 7 : 6;
    }

    /**
     * Returns 0 for a null player or technique, for techniques the character cannot upgrade, and
     * for copied techniques, so damage falls back to the tier-0 multiplier.
     */
    public static int techniqueTier(@Nullable Player player, Technique technique) {
        // Copied techniques never use the player's own ranks.
        if (player == null || technique == null
                || !technique.upgradeable(AbilityManager.character(player))
                || YutaCopy.has(player, technique)) return 0;
        Progress progress = get(player);
        return ProgressionRules.techniqueTier(progress.techniqueRanks(), progress.extraTechniqueRanks(), technique);
    }

    /**
     * A null player passes tier 0 and a null character to the multiplier.
     */
    public static float damage(@Nullable Player player, Technique technique, float base) {
        return base * ProgressionRules.techniqueMultiplier(
                techniqueTier(player, technique), technique,
                player == null ? null : AbilityManager.character(player)
        );
    }

    /** Server-authoritative spend: armor (100), strength (101), technique upgrade (200 + id), otherwise learning a technique by id. */
    public static boolean buy(ServerPlayer player, int id) {
        // A player who cannot spend is resynced so the client shows the unchanged state; a refusal
        // from DomainManager returns without a sync.
        if (!AbilityManager.hasPower(player) || !player.isAlive() || player.isSpectator()) {
            sync(player);
            return false;
        }
        if (!DomainManager.allowAction(player, false)) return false;
        // Armor and strength ids are tested before the 200 range. For example, id 203 upgrades
        // Technique.byId(3), while any other id below 200 is treated as a technique to learn.
        if (id == UPGRADE_ARMOR || id == UPGRADE_STRENGTH) {
            return upgrade(player, id == UPGRADE_ARMOR);
        }
        if (id >= UPGRADE_TECHNIQUE) return upgradeTechnique(player, Technique.byId(id - UPGRADE_TECHNIQUE));
        Technique technique = Technique.byId(id);
        Progress progress = get(player);
        // Yuji's finger-gated techniques can't be bought, because has grants them from the finger
        // count. The cost is subtracted below only after canBuy has accepted the current masks and
        // experience.
        if (technique == null || AbilityManager.isYuji(player) && YujiRules.threshold(technique) > 0
                || !technique.availableFor(AbilityManager.character(player))
                || !ProgressionRules.canBuy(progress.unlocked(), progress.unlockedExtra(),
                progress.experience(), technique)) {
            player.sendOverlayMessage(Component.translatable("message.valmetra.progression.unavailable"));
            sync(player);
            return false;
        }
        // Deducts the cost and sets both mask bits in a single write.
        player.setData(ModAttachments.PROGRESSION,
                progress.withExperience(progress.experience() - technique.cost).unlock(technique));
        if (technique == Technique.SIX_EYES) {
            // Freshly learned Six Eyes starts switched off.
            player.setData(ModAttachments.SIX_EYES, false);
            SixEyes.sync(player);
        }
        sync(player);
        player.sendSystemMessage(Component.translatable("message.valmetra.technique.learned",
                Component.translatable(technique.key())));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.PLAYERS, 0.6f, 1.25f);
        return true;
    }

    /**
     * The technique must already pass has, and its bit is ORed into the primary mask given to
     * canUpgradeTechnique. A technique reachable through has without a stored bit is therefore
     * judged as unlocked.
     */
    private static boolean upgradeTechnique(ServerPlayer player, Technique technique) {
        Progress progress = get(player);
        if (technique == null || !has(player, technique) || !technique.availableFor(AbilityManager.character(player))
                || !technique.upgradeable(AbilityManager.character(player))
                || !ProgressionRules.canUpgradeTechnique(progress.unlocked() | technique.bit(), progress.unlockedExtra(),
                progress.experience(), progress.techniqueRanks(), progress.extraTechniqueRanks(), technique)) {
            player.sendOverlayMessage(Component.translatable("message.valmetra.progression.unavailable"));
            sync(player);
            return false;
        }
        // The new tier is one above the stored rank, and the cost is taken at the old tier: at
        // rank 2 the player pays techniqueUpgradeCost(2) and is stored at rank 3.
        int tier = ProgressionRules.techniqueTier(progress.techniqueRanks(), progress.extraTechniqueRanks(), technique) + 1;
        player.setData(ModAttachments.PROGRESSION, progress
                .withExperience(progress.experience()
                        - ProgressionRules.techniqueUpgradeCost(tier - 1, technique))
                .withTechniqueTier(technique, tier));
        // A summoned Rika reapplies its upgrades from the rank just stored; with no Rika present
        // nothing else happens.
        if (technique == Technique.RIKA) {
            RikaEntity rika = YutaRika.current(player);
            if (rika != null) rika.applyUpgrades(player, false);
        }
        Shikigami shikigami = Shikigami.forTechnique(technique);
        if (shikigami != null) {
            ShikigamiUpgrades.purchased(player, shikigami, tier - 1, tier);
        }
        sync(player);
        // Picks one message: shikigami stat bonuses, Rika with tier times 10 and times 5 (tier 3
        // gives 30 and 15), the red scale melee bonus, or the generic technique bonus. Fractional
        // bonuses are shown as rounded percentages.
        player.sendSystemMessage(shikigami != null
                ? Component.translatable("message.valmetra.upgrade.shikigami",
                        Component.translatable(technique.key()), tier,
                        ProgressionRules.shikigamiHealthBonus(tier, technique),
                        ProgressionRules.shikigamiDamageBonus(tier),
                        ProgressionRules.shikigamiRecallBonus(tier))
                : technique == Technique.RIKA
                ? Component.translatable("message.valmetra.upgrade.rika",
                        tier, tier * 10, tier * 5)
                : technique == Technique.FLOWING_RED_SCALE
                ? Component.translatable("message.valmetra.upgrade.red_scale",
                        tier, Math.round(ProgressionRules.redScaleMeleeBonus(tier) * 100))
                : Component.translatable("message.valmetra.upgrade.technique",
                        Component.translatable(technique.key()), tier,
                        Math.round(ProgressionRules.techniqueBonus(
                                tier, technique, AbilityManager.character(player)) * 100)));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.PLAYERS, 0.6f, 1.25f);
        return true;
    }

    /**
     * Raises armor or strength by one tier for a flat 10 experience; canUpgrade judges the current
     * tier against the character's cap and the experience held.
     */
    private static boolean upgrade(ServerPlayer player, boolean armor) {
        Progress progress = get(player);
        int tier = armor ? progress.armor() : progress.strength();
        int max = armor ? maxArmor(player) : maxStrength(player);
        if (!ProgressionRules.canUpgrade(tier, max, progress.experience())) {
            player.sendOverlayMessage(Component.translatable("message.valmetra.progression.unavailable"));
            sync(player);
            return false;
        }
        var paid = progress.withExperience(progress.experience() - 10);
        // Store the new tier before reapplying passives and syncing.
        player.setData(ModAttachments.PROGRESSION, armor
                ? paid.withArmor(tier + 1) : paid.withStrength(tier + 1));
        GojoPassives.update(player);
        CombatMode.updateDamage(player);
        sync(player);
        // The armor message names the translation key for the new tier; strength shows the new
        // tier's bonus as a rounded percent, e.g. a bonus of 0.25 shows as 25.
        player.sendSystemMessage(armor
                    ? Component.translatable("message.valmetra.upgrade.armor",
                    Component.translatable("upgrade.valmetra.armor." + (tier + 1)))
                    : Component.translatable("message.valmetra.upgrade.strength",
                    // Toji reports his own strength bonus table.
                    Math.round((AbilityManager.isToji(player)
                            ? TojiRules.strengthBonus(tier + 1)
                            : ProgressionRules.strengthBonus(tier + 1)) * 100.0)));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                armor ? SoundEvents.ARMOR_EQUIP_NETHERITE.value() : SoundEvents.ANVIL_USE,
                SoundSource.PLAYERS, armor ? 0.8f : 0.45f, armor ? 1f : 1.4f);
        return true;
    }

    /** Gives a powered player without RCT a random chance to awaken it. */
    public static void naturalRegeneration(ServerPlayer player) {
        // Skips Toji, players who already pass has for RCT, and dead or spectating players.
        // ProgressionRules.awaken turns one float from [0, 1) into the yes/no roll.
        if (!AbilityManager.hasPower(player) || AbilityManager.isToji(player)
                || has(player, Technique.RCT) || !player.isAlive() || player.isSpectator()) return;
        if (ProgressionRules.awaken(player.getRandom().nextFloat())) awakenRct(player);
    }

    /**
     * Being public, it repeats the power and availability checks itself. It looks only at the
     * primary mask and ORs in RCT's primary bit, leaving unlockedExtra as it is.
     */
    public static void awakenRct(ServerPlayer player) {
        Progress progress = get(player);
        if (!AbilityManager.hasPower(player) || !Technique.RCT.availableFor(AbilityManager.character(player))
                || ProgressionRules.unlocked(progress.unlocked(), Technique.RCT)) return;
        player.setData(ModAttachments.PROGRESSION, progress.withUnlocked(progress.unlocked() | Technique.RCT.bit()));
        sync(player);
        player.sendSystemMessage(Component.translatable("message.valmetra.rct.awakened"));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.65f, 1.3f);
    }

    /**
     * LOWEST priority runs this after other listeners; because it does not receive canceled
     * events, a death canceled earlier grants nothing.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void killed(LivingDeathEvent event) {
        // Ten Shadows summons give no reward. Credit goes to a player who is the damage source's
        // entity, and otherwise to the mob's kill credit.
        if (!(event.getEntity() instanceof Mob mob) || TenShadows.isSummon(mob)) return;
        var credit = event.getSource().getEntity() instanceof ServerPlayer direct
                ? direct : mob.getKillCredit();
        if (!(credit instanceof ServerPlayer player) || !AbilityManager.hasPower(player)
                || player.isSpectator()) return;
        Progress progress = get(player);
        boolean spirit = mob instanceof CursedSpiritEntity;
        // A cursed spirit gives 0 experience and its healthLevels as levels, an Enemy or
        // MONSTER-category mob gives 2 experience and 1 level, and any other mob gives 1 and 1.
        int experience = spirit ? 0 : mob instanceof Enemy || mob.getType().getCategory() == MobCategory.MONSTER ? 2 : 1;
        int levels = spirit ? ((CursedSpiritEntity) mob).healthLevels() : 1;
        var updated = progress.withExperience(ProgressionRules.add(progress.experience(), experience))
                .withLevels(ProgressionRules.add(progress.levels(), levels));
        player.setData(ModAttachments.PROGRESSION, updated);
        GojoPassives.update(player);
        sync(player);
        // The heart message appears only when the bonus-heart count computed from levels rises
        // with this kill.
        if (ProgressionRules.bonusHearts(updated.levels()) > ProgressionRules.bonusHearts(progress.levels())) {
            player.sendOverlayMessage(Component.translatable("message.valmetra.progression.heart",
                    ProgressionRules.bonusHearts(updated.levels())));
        }
    }

    /**
     * Used by the login, respawn and dimension-change listeners so passives and the client copy
     * match the stored record.
     */
    private static void refresh(ServerPlayer player) {
        GojoPassives.update(player);
        sync(player);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) refresh(player);
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) refresh(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) refresh(player);
    }
}
