/*
 * Keeps cut, burn and face-burn marks per living entity in the TECHNIQUE_WOUNDS attachment, and a
 * damage listener decides which hits add them. Each mark stores a strength and an expiry tick.
 * Readers scale the strength by a smoothstep of the time left, so marks fade without per-tick
 * updates. Every write builds a whole new State and carries the untouched fields over. Death
 * resets both this attachment and the beam-wound attachment.
 */
package com.valmetra.ability;

import com.valmetra.entity.FugaEntity;
import com.valmetra.entity.MahoragaEntity;
import com.valmetra.entity.NuclearPurpleEntity;
import com.valmetra.entity.RedEntity;
import com.valmetra.entity.SlashEntity;
import com.valmetra.entity.SlashGridEntity;
import com.valmetra.power.ModAttachments;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.animal.golem.SnowGolem;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/** Technique-inflicted cuts and burns that fade over time and heal gradually. */
@EventBusSubscriber(modid = "valmetra")
public final class TechniqueWounds {
    /**
     * The stored strengths are unfaded; the gt overloads return what is visible now.
     */
    public record State(
            float cuts,
            long cutUntil,
            float burns,
            long burnUntil,
            /** Signed [-1,1]: the sign picks the side of the face. */
            float faceBurn,
            long faceUntil) {
        public static final State EMPTY = new State(0.0f, 0L, 0.0f, 0L, 0.0f, 0L);
        /**
         * The face fields are optional with 0 defaults, so data without them decodes as no face
         * burn; strengths outside the ranges fail to decode.
         */
        public static final Codec<State> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.floatRange(0.0f, 1.0f).fieldOf("cuts").forGetter(State::cuts),
                Codec.LONG.fieldOf("cut_until").forGetter(State::cutUntil),
                Codec.floatRange(0.0f, 1.0f).fieldOf("burns").forGetter(State::burns),
                Codec.LONG.fieldOf("burn_until").forGetter(State::burnUntil),
                Codec.floatRange(-1.0f, 1.0f).optionalFieldOf("face_burn", 0.0f).forGetter(State::faceBurn),
                Codec.LONG.optionalFieldOf("face_until", 0L).forGetter(State::faceUntil)
        ).apply(i, State::new));
        public static final StreamCodec<ByteBuf, State> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.FLOAT, State::cuts,
                ByteBufCodecs.VAR_LONG, State::cutUntil,
                ByteBufCodecs.FLOAT, State::burns,
                ByteBufCodecs.VAR_LONG, State::burnUntil,
                ByteBufCodecs.FLOAT, State::faceBurn,
                ByteBufCodecs.VAR_LONG, State::faceUntil,
                State::new
        );
        /**
         * Each horizon is shorter than its lifetime, so a mark holds full strength at first. Cuts
         * last 1600 ticks and fade over the final 1200; burns last 3600 ticks and fade over the
         * final 2700.
         */
        public float cuts(double gt) { return cuts * fade(cutUntil - gt, 1200f); }
        public float burns(double gt) { return burns * fade(burnUntil - gt, 2700f); }
        public float faceBurn(double gt) { return faceBurn * fade(faceUntil - gt, 2700f); }
    }

    public static final int CUT_TICKS = 1600;
    public static final int BURN_TICKS = 3600;
    public static final float FACE_BURN_CHANCE = 0.02f;

    /**
     * Smoothstep of remaining/horizon gives 1 at or beyond the horizon and 0 once expired. For
     * example, 600 ticks left on a 1200 horizon gives t 0.5 and 0.5*0.5*(3-1)=0.5.
     */
    private static float fade(double remaining, float horizon) {
        float t = (float) Math.clamp(remaining / horizon, 0.0, 1.0);
        return t * t * (3.0f - 2.0f * t);
    }

    public static State state(LivingEntity e) { return e.getData(ModAttachments.TECHNIQUE_WOUNDS); }

    public static boolean present(Player player) {
        State s = state(player);
        long gt = player.level().getGameTime();
        // 0.002 is the visibility threshold also used by tryFaceBurn and healMark.
        return s.cuts(gt) > 0.002f || s.burns(gt) > 0.002f || Math.abs(s.faceBurn(gt)) > 0.002f
                || BeamWounds.present(player);
    }

    /** Adds cut marks from technique slashes. */
    public static void addCuts(LivingEntity entity) {
        if (!entity.isAlive() || entity instanceof IronGolem || entity instanceof SnowGolem) return;
        // Adds 0.18 to the faded value rather than the stored one, then restarts the 1600-tick
        // timer. Starting from zero, six quick hits reach the 1.0 cap (6*0.18=1.08).
        State s = state(entity); long gt = entity.level().getGameTime();
        entity.setData(ModAttachments.TECHNIQUE_WOUNDS,
                new State(Math.min(1.0f, s.cuts(gt) + 0.18f), gt + CUT_TICKS,
                        s.burns, s.burnUntil, s.faceBurn, s.faceUntil));
    }

    /** Full-strength burn. */
    public static void burn(ServerPlayer player) { scorch(player, 1f); }

    private static void scorch(LivingEntity entity, float strength) {
        if (!entity.isAlive() || entity.isSpectator()) return;
        State s = state(entity); long gt = entity.level().getGameTime();
        // Burns take the stronger of the new strength and the current faded burn instead of
        // adding, and they restart the 3600-tick timer.
        float burn = Math.clamp(Math.max(strength, s.burns(gt)), 0.0f, 1.0f);
        entity.setData(ModAttachments.TECHNIQUE_WOUNDS,
                new State(s.cuts, s.cutUntil, burn, gt + BURN_TICKS, s.faceBurn, s.faceUntil));
    }

    /** Applies a cosmetic facial burn when the roll falls under the 2% chance. */
    public static boolean tryFaceBurn(ServerPlayer player, float roll, boolean preferLeft) {
        if (!player.isAlive() || player.isSpectator() || player.getAbilities().invulnerable
                || !(roll >= 0f && roll < FACE_BURN_CHANCE)) return false;
        State s = state(player); long gt = player.level().getGameTime();
        // A visible face burn keeps its side, and otherwise preferLeft picks -1. The magnitude is
        // set to full either way.
        float side = Math.abs(s.faceBurn(gt)) > 0.002f
                ? Math.signum(s.faceBurn)
                : (preferLeft ? -1.0f : 1.0f);
        player.setData(ModAttachments.TECHNIQUE_WOUNDS,
                new State(s.cuts, s.cutUntil, s.burns, s.burnUntil, side, gt + BURN_TICKS));
        return true;
    }

    /** Heals technique and beam wounds by the given amount. */
    public static void heal(ServerPlayer player, float healAmount) {
        BeamWounds.heal(player, healAmount);
        // Beam wounds heal even when no technique marks are present.
        if (!player.hasData(ModAttachments.TECHNIQUE_WOUNDS) || !present(player)) return;
        State s = state(player); long gt = player.level().getGameTime();
        float cuts = healMark(s.cuts, healAmount, fade(s.cutUntil - gt, 1200f));
        float burns = healMark(s.burns, healAmount, fade(s.burnUntil - gt, 2700f));
        float face = healMark(s.faceBurn, healAmount, fade(s.faceUntil - gt, 2700f));
        player.setData(ModAttachments.TECHNIQUE_WOUNDS,
                new State(cuts, s.cutUntil, burns, s.burnUntil, face, s.faceUntil));
    }

    private static float healMark(float strength, float healAmount, float fadeNow) {
        // Dividing by the current fade makes the visible strength drop by exactly healAmount. For
        // example, a stored 0.6 at fade 0.5 (visible 0.3), healed by 0.1, becomes 0.4 (visible
        // 0.2). The 0.01 floor prevents division by zero, and expiry ticks stay unchanged.
        float next = Math.abs(strength) - healAmount / Math.max(0.01f, fadeNow);
        // A mark whose visible strength would fall to 0.002 or below is cleared, and copySign
        // keeps the face side.
        if (next * fadeNow <= 0.002f) return 0f;
        return Math.copySign(next, strength);
    }

    @SubscribeEvent
    public static void damage(LivingDamageEvent.Post event) {
        LivingEntity e = event.getEntity();
        if (e.level().isClientSide() || event.getInflictedDamage() <= 0.0f || !e.isAlive()) return;
        DamageSource source = event.getSource();
        Entity direct = source.getDirectEntity();
        // Cut and scorch marks apply to any living entity; only the later steps are limited to
        // vulnerable server players.
        boolean techniqueCut = source.is(TechniqueDamageSources.SHRINE)
                || direct instanceof SlashEntity || direct instanceof SlashGridEntity
                || source.is(TechniqueDamageSources.SLASH_STORM)
                || source.is(TechniqueDamageSources.WORLD_SLASH);
        if (techniqueCut) addCuts(e);
        if (direct instanceof FugaEntity || source.is(TechniqueDamageSources.JOGO)
                || source.is(TechniqueDamageSources.JOGO_SURE_HIT)) {
            // Strength grows with damage: 10 damage gives 0.75, and 15 or more reaches the 1.0 cap
            // applied in scorch.
            scorch(e, 0.25f + 0.05f * event.getInflictedDamage());
        }
        if (!(e instanceof ServerPlayer player) || player.getAbilities().invulnerable || player.isSpectator()) return;

        // Nuclear Purple applies a full burn, slowness, nausea and bleeding credited to the owner
        // when that is a server player. It then returns before the sever and face rolls.
        if (direct instanceof NuclearPurpleEntity) {
            burn(player);
            player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 80, 0, false, false), direct);
            player.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 65, 0, false, false), direct);
            CursedToolInjuries.startBlastBleeding(player,
                    source.getEntity() instanceof ServerPlayer owner ? owner : null);
            return;
        }

        // Technique slashes and Red may sever a limb; Red may also burn the face.
        boolean red = direct instanceof RedEntity;
        // && binds tighter than ||, so Mahoraga world slashes are excluded even though they count
        // as technique cuts.
        if ((!techniqueCut && !red) || direct instanceof MahoragaEntity && source.is(TechniqueDamageSources.WORLD_SLASH)) return;
        RandomSource random = player.getRandom();
        float severRoll = random.nextFloat();
        // The same roll is passed on, so a sever can only follow a roll below 0.02; the limb type
        // is 1 to 4.
        if (severRoll < FACE_BURN_CHANCE) {
            int type = 1 + random.nextInt(4);
            ArmInjury.trySeverLimb(player, severRoll, type, FACE_BURN_CHANCE);
        }
        // Red draws a fresh roll, separate from the sever roll, so it has its own 2% face-burn
        // chance.
        if (red) tryFaceBurn(player, random.nextFloat(), random.nextBoolean());
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide()) return;
        // Only entities that already hold these attachments are reset, so no attachment is added
        // to others.
        if (entity.hasData(ModAttachments.TECHNIQUE_WOUNDS)) {
            entity.setData(ModAttachments.TECHNIQUE_WOUNDS, State.EMPTY);
        }
        if (entity.hasData(ModAttachments.BEAM_WOUNDS)) {
            entity.setData(ModAttachments.BEAM_WOUNDS, List.of());
        }
    }

    private TechniqueWounds() {}
}
