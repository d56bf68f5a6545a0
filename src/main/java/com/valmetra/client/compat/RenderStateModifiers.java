package com.valmetra.client.compat;

import com.valmetra.client.ClientArmInjury;
import com.valmetra.client.ClientBlueCompression;
import com.valmetra.client.ClientBodyReinforcement;
import com.valmetra.client.ClientDomainAmplification;
import com.valmetra.client.ClientKnockout;
import com.valmetra.client.ClientPlayerWounds;
import com.valmetra.client.ClientPrisonRelease;
import com.valmetra.client.ClientSixEyes;
import com.valmetra.client.ClientSixEyesAppearance;
import com.valmetra.client.ClientSukunaForm;
import com.valmetra.client.ClientVoidEyeBleeding;
import com.valmetra.client.ClientYujiAwakening;
import com.valmetra.client.CutRemains;
import com.valmetra.client.JogoEffects;
import com.valmetra.client.TornRemains;
import com.valmetra.client.anim.CastAnimations;
import com.valmetra.client.anim.CombatMovement;
import com.valmetra.client.anim.FlightAnimations;
import com.valmetra.client.anim.InvertedSpearAnimations;
import com.valmetra.client.anim.TojiDashAnimations;
import com.valmetra.client.anim.TransfiguredAnimations;
import com.valmetra.client.render.GetoVisuals;
import com.valmetra.client.render.InventorySpiritLayer;
import com.valmetra.client.render.MegumiClothingLayer;
import com.valmetra.client.render.SorcererClothingLayer;
import com.valmetra.client.render.TechniqueWoundsLayer;
import com.valmetra.client.render.TojiClothingLayer;
import com.valmetra.client.render.TransfiguredVisuals;
import com.valmetra.client.render.YutaClothingLayer;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Per-frame cache of entity render states for valmetra's effect layers.
 *
 * <p>Each entity's state is extracted once, cached by entity identity, and has
 * every registered modifier applied right after extraction, before any layer
 * sees it. A cached state is reused while the partial tick is unchanged.
 * {@link #beginFrame()} discards all cached states.
 */
public final class RenderStateModifiers {

    /**
     * Holder class, so the instance and every registration in the constructor run on the first
     * call to apply, not when this class loads.
     */
    private static final class Registry {
        static final RenderStateModifiers INSTANCE = new RenderStateModifiers();
    }

    /**
     * Keyed by identity, so entity equals and hashCode are never consulted. Entries leave only
     * through beginFrame.
     */
    private static final Map<LivingEntity, LivingEntityRenderState> cache = new IdentityHashMap<>();
    /** Modifiers applied to every extracted living-entity state, in registration order. */
    private final List<BiConsumer<LivingEntity, LivingEntityRenderState>> living = new ArrayList<>();
    /**
     * Player modifiers run after every living modifier has run on the same state.
     */
    private final List<AvatarRenderStateModifier> players = new ArrayList<>();

    /**
     * The order of these calls sets the order modifiers run in. Moving one changes which modifiers
     * see its edits.
     */
    private RenderStateModifiers() {
        ClientArmInjury.register(this);
        ClientBlueCompression.register(this);
        ClientBodyReinforcement.register(this);
        ClientDomainAmplification.register(this);
        ClientKnockout.modifiers(this);
        ClientPlayerWounds.modifiers(this);
        ClientPrisonRelease.register(this);
        ClientSixEyes.modifiers(this);
        ClientSixEyesAppearance.modifiers(this);
        ClientSukunaForm.modifiers(this);
        ClientVoidEyeBleeding.modifiers(this);
        ClientYujiAwakening.modifiers(this);
        CutRemains.register(this);
        JogoEffects.modifiers(this);
        TornRemains.register(this);
        CastAnimations.onRegisterRenderStateModifiers(this);
        CombatMovement.register(this);
        FlightAnimations.register(this);
        InvertedSpearAnimations.modifiers(this);
        TojiDashAnimations.register(this);
        TransfiguredAnimations.modifier(this);
        GetoVisuals.modifiers(this);
        InventorySpiritLayer.modifier(this);
        MegumiClothingLayer.modifier(this);
        SorcererClothingLayer.modifiers(this);
        TechniqueWoundsLayer.states(this);
        TojiClothingLayer.modifier(this);
        TransfiguredVisuals.modifiers(this);
        YutaClothingLayer.modifier(this);
    }

    /** Enlist a modifier for every living-entity state (see {@link #living}). */
    public void registerLiving(final BiConsumer<LivingEntity, LivingEntityRenderState> fn) {
        this.living.add(fn);
    }

    /** Enlist a modifier that runs only for player states. */
    public void registerAvatarEntityModifier(final AvatarRenderStateModifier modifier) {
        this.players.add(modifier);
    }

    /**
     * Start a new frame: discard every cached state so the next lookups
     * re-extract fresh ones.
     */
    public static void beginFrame() {
        RenderStateModifiers.cache.clear();
    }

    /**
     * Return the cached render state for {@code entity}, extracting a fresh one
     * (with modifiers applied) when none is cached or the partial tick changed.
     */
    public static LivingEntityRenderState of(final LivingEntity entity, final float partialTick) {
        LivingEntityRenderState state = RenderStateModifiers.cache.get(entity);
        // Exact float comparison. Any other partial tick, even for the same entity in the same
        // frame, re-extracts and re-runs every modifier.
        if (state != null && state.partialTick == partialTick) {
            return state;
        }
        // Players always get an avatar state, whatever renderer draws them.
        if (entity instanceof AbstractClientPlayer) {
            state = new AvatarRenderState();
        } else {
            // Entities drawn with a humanoid model get a humanoid state, others the base type.
            final var renderDispatcher = Minecraft.m_91087_().m_91290_();
            final EntityRenderer<? super LivingEntity> renderer = renderDispatcher.m_114382_(entity);
            state = renderer instanceof LivingEntityRenderer<?, ?> livingRenderer
                    && livingRenderer.m_7200_() instanceof HumanoidModel
                            ? new HumanoidRenderState()
                            : new LivingEntityRenderState();
        }
        state.extract(entity, partialTick);
        // Stored before modifiers run. If extract records this partial tick, a lookup made from
        // inside a modifier returns this same state instead of extracting again.
        RenderStateModifiers.cache.put(entity, state);
        apply(entity, state);
        return state;
    }

    /**
     * Run every registered modifier against {@code state} in registration order;
     * player modifiers run only for player states.
     */
    public static void apply(final LivingEntity entity, final LivingEntityRenderState state) {
        final RenderStateModifiers map = Registry.INSTANCE;
        for (final var modifier : map.living) {
            modifier.accept(entity, state);
        }
        // Both checks are needed because apply is public. An avatar state paired with a non-player
        // entity, or a player with another state type, skips player modifiers.
        if (state instanceof AvatarRenderState avatarState && entity instanceof AbstractClientPlayer player) {
            for (final var modifier : map.players) {
                modifier.accept(player, avatarState);
            }
        }
    }
}
