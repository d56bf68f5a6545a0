/*
 * Eases a per-player true-form value each client tick and copies it, with other per-player flags,
 * onto avatar render states under four ContextKeys. tick steps each present player's value toward
 * 1 while SukunaTrueForm.active is true and toward 0 otherwise, keeping the previous value. blend
 * interpolates between the two by partial tick and smooths the result, and the registered modifier
 * reads it and also scales the avatar up. Entries are removed for players no longer in the level,
 * and the map is cleared when there is no level or on logout.
 */
package com.valmetra.client;

import com.valmetra.ValmeTra;
import com.valmetra.ability.SukunaTrueForm;
import com.valmetra.power.ModAttachments;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

/** Client render-state carrier and interpolation for Sukuna's true form. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientSukunaForm {
    public static final ContextKey<Boolean> HORNS = new ContextKey<>(ValmeTra.id("dabura_horns"));
    public static final ContextKey<Float> FORM = new ContextKey<>(ValmeTra.id("sukuna_true_form"));
    public static final ContextKey<Boolean> EMPTY_HANDS = new ContextKey<>(ValmeTra.id("sukuna_empty_hands"));
    public static final ContextKey<Boolean> MARKS = new ContextKey<>(ValmeTra.id("sukuna_markings"));
    /**
     * previous and value both stay within 0 to 1: value is clamped, and previous is always an
     * earlier value.
     */
    private static final class Blend { float previous, value; }
    private static final Map<UUID, Blend> BLENDS = new HashMap<>();

    /**
     * Returns 0 for unknown ids. Otherwise it lerps from previous to value by pt and applies
     * t²(3−2t). For example, previous 0.4, value 0.6 and pt 0.5 give t = 0.5, which maps to 0.5.
     */
    public static float blend(UUID id, float pt) {
        Blend b = BLENDS.get(id);
        if (b == null) return 0f;
        float t = b.previous + (b.value - b.previous) * pt;
        return t * t * (3f - 2f * t);
    }

    @SubscribeEvent public static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) { BLENDS.clear(); return; }
        // While paused, values are held, so the interpolation does not drift.
        if (mc.isPaused()) return;
        HashSet<UUID> present = new HashSet<>();
        for (AbstractClientPlayer p : mc.level.players()) {
            UUID id = p.getUUID(); present.add(id);
            Blend b = BLENDS.computeIfAbsent(id, k -> new Blend());
            b.previous = b.value;
            // Rises by 0.2/6 per tick, taking 30 ticks from 0 to 1, and falls by 0.05 per tick,
            // taking 20 ticks back.
            b.value = Math.clamp(b.value + (SukunaTrueForm.active(p) ? .2f / 6f : -.05f), 0f, 1f);
        }
        // Drops blends for players no longer in the level's player list.
        BLENDS.keySet().removeIf(id -> !present.contains(id));
    }

    @SubscribeEvent public static void modifiers(RegisterRenderStateModifiersEvent e) {
        e.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
            @Override public <T extends Avatar & ClientAvatarEntity> void accept(T entity,
                    AvatarRenderState state) {
                // Non-player avatars get none of these keys, and their scale is unchanged.
                if (!(entity instanceof Player p)) return;
                float f = blend(entity.getUUID(), Minecraft.getInstance().getDeltaTracker()
                        .getGameTimeDeltaPartialTick(false));
                // HORNS is true only when the CHARACTER attachment equals "dabura".
                state.setRenderData(HORNS, "dabura".equals(p.getData(ModAttachments.CHARACTER)));
                state.setRenderData(FORM, f);
                state.setRenderData(EMPTY_HANDS, p.getMainHandItem().isEmpty()
                        && p.getOffhandItem().isEmpty());
                state.setRenderData(MARKS, SukunaTrueForm.markings(p));
                // Multiplies the existing scale, reaching 1.25× at full form; for example, a blend
                // of 0.5 gives 1.125×.
                state.scale *= 1f + .25f * f;
            }
        });
    }

    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        BLENDS.clear();
    }

    private ClientSukunaForm() {}
}
