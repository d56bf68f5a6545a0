/*
 * Holds limb injury state per player UUID from server payloads, eases regrowth each client tick,
 * and copies it into avatar render state through a registered modifier. apply() then hides arms
 * and hides or shrinks legs on the model, while the arm and hand event handlers cancel rendering
 * of a missing arm. A limb code of 0 means no injury and removes the entry.
 */
package com.valmetra.client;

import com.valmetra.ValmeTra;
import com.valmetra.ability.ArmInjury;
import com.valmetra.client.render.ArmRecoveryEffects;
import com.valmetra.client.render.ClothingSleeves;
import com.valmetra.network.ArmInjuryPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

/**
 * Tracks each player's missing limb and regrowth on the client and exposes them as render data.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientArmInjury {
    /**
     * Render-state keys filled by the avatar modifier and read back while the model is posed.
     */
    public static final ContextKey<Integer> MISSING = new ContextKey<>(ValmeTra.id("missing_arm"));
    public static final ContextKey<Float> GROWTH = new ContextKey<>(ValmeTra.id("arm_regrowth"));
    public static final ContextKey<Boolean> RECOVERING = new ContextKey<>(ValmeTra.id("arm_recovering"));
    public static final ContextKey<Integer> CLOTH = new ContextKey<>(ValmeTra.id("arm_recovery_clothes"));
    /**
     * previous and progress are the last two eased regrowth values used for interpolation, target
     * is the server value, and severedAt stays at Long.MIN_VALUE until a fresh severing is seen.
     */
    private static final class State {
        int limb; float previous; float progress; float target; boolean recovering;
        long severedAt = Long.MIN_VALUE;
    }
    private static final Map<UUID, State> STATES = new HashMap<>();

    public static void handle(ArmInjuryPayload payload) {
        // Removing the entry means the next injury payload is treated as a first update again.
        if (payload.missingArm() == 0) { STATES.remove(payload.playerId()); return; }
        // Ignore codes that are neither an arm nor a leg.
        if (!ArmInjury.isArm(payload.missingArm()) && !ArmInjury.isLeg(payload.missingArm())) return;
        // Read before computeIfAbsent so a newly created entry can be told apart from an existing
        // one.
        State old = STATES.get(payload.playerId());
        State current = STATES.computeIfAbsent(payload.playerId(), id -> new State());
        current.limb = payload.missingArm();
        current.target = Math.clamp(payload.regrowth(), 0F, 1F);
        current.recovering = payload.recovering();
        // A first update that is not a fresh severing starts at its target instead of animating from zero.
        if (old == null && !payload.severed()) current.previous = current.progress = current.target;
        // The detach effect and timestamp only fire when a severing arrives for a player with no
        // entry; a severing flag on an existing entry just updates its fields.
        if (payload.severed() && old == null) {
            ClientLevel level = Minecraft.getInstance().level;
            if (level != null) current.severedAt = level.getGameTime();
            ArmRecoveryEffects.detach(payload.playerId(), current.limb);
        }
    }

    public static void reset() { STATES.clear(); ArmRecoveryEffects.clear(); }
    public static int missingLimb(Entity entity) { State s = STATES.get(entity.getUUID()); return s == null ? 0 : s.limb; }
    /**
     * Only the arm codes 1 and 2 can match, so a missing leg never counts as a missing arm here.
     */
    public static boolean missing(Entity entity, HumanoidArm arm) { return missingLimb(entity) == code(arm); }
    /**
     * True for 60 game ticks after a seen severing; a negative age, with game time behind the
     * stamp, gives false.
     */
    public static boolean fresh(Entity entity) {
        State s = STATES.get(entity.getUUID());
        if (s == null || s.severedAt == Long.MIN_VALUE) return false;
        long age = entity.level().getGameTime() - s.severedAt;
        return age >= 0 && age < 60;
    }
    /**
     * Interpolates the two eased values with the current partial tick so regrowth moves smoothly
     * between ticks.
     */
    public static float growth(Entity entity) {
        State s = STATES.get(entity.getUUID());
        if (s == null) return 0F;
        float pt = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        return Mth.lerp(pt, s.previous, s.progress);
    }
    public static boolean recovering(Entity entity) { var s = STATES.get(entity.getUUID()); return s != null && s.recovering; }
    public static boolean missing(HumanoidRenderState state, HumanoidArm model) {
        return state.getRenderDataOrDefault(MISSING, 0) == code(model);
    }
    // Limb code of each arm: 1 for left, 2 for right.
    private static int code(HumanoidArm arm) { return arm == HumanoidArm.LEFT ? 1 : 2; }

    /**
     * Reads only render data, so it relies on the modifier having filled MISSING and GROWTH for
     * this state.
     */
    public static void apply(HumanoidModel<?> model, HumanoidRenderState state) {
        if (missing(state, HumanoidArm.LEFT)) model.leftArm.visible = false;
        if (missing(state, HumanoidArm.RIGHT)) model.rightArm.visible = false;
        int limb = state.getRenderDataOrDefault(MISSING, 0);
        if (!ArmInjury.isLeg(limb)) return;
        // A missing leg is hidden until it has barely started to regrow.
        ModelPart leg = ArmInjury.isLeft(limb) ? model.leftLeg : model.rightLeg;
        float growth = state.getRenderDataOrDefault(GROWTH, 0F);
        // A growth of 0.003 keeps the leg hidden; at 0.5 it is shown at no more than half height,
        // and the scale never drops below 0.008.
        leg.visible &= growth > 0.006F;
        // While regrowing, the leg is scaled down vertically by the regrowth fraction.
        leg.yScale = Math.min(leg.yScale, Math.max(0.008F, growth));
    }

    @SubscribeEvent
    public static void register(RegisterRenderStateModifiersEvent event) {
        // Runs when an avatar's render state is built, so injury data reaches the model without
        // touching the entity.
        event.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
            @Override
            public <T extends Avatar & ClientAvatarEntity> void accept(T entity, AvatarRenderState state) {
                State injury = STATES.get(entity.getUUID());
                state.setRenderData(MISSING, injury == null ? 0 : injury.limb);
                state.setRenderData(GROWTH, injury == null ? 0F : growth(entity));
                state.setRenderData(RECOVERING, injury != null && injury.recovering);
                // Clothing style is set for every avatar, injured or not.
                state.setRenderData(CLOTH, ClothingSleeves.style(entity.getItemBySlot(EquipmentSlot.CHEST)));
            }
        });
    }

    @SubscribeEvent
    public static void arm(RenderArmEvent<?> event) {
        // Cancels drawing of the missing arm in the arm render event.
        if (missing(event.getAvatar(), event.getArm())) event.setCanceled(true);
    }

    /**
     * Lowest priority with canceled events received, so it runs last even if another handler
     * cancelled the hand, then draws the recovery effects in first person.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void hand(RenderHandEvent event) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        // The off hand maps to the arm opposite the player's main arm.
        HumanoidArm arm = event.getHand() == InteractionHand.MAIN_HAND
                ? player.getMainArm() : player.getMainArm().getOpposite();
        if (!missing(player, arm)) return;
        event.setCanceled(true);
        ArmRecoveryEffects.firstPerson(event, player, arm);
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Easing stops while paused, so regrowth freezes.
        if (mc.level == null || mc.isPaused()) return;
        for (State state : STATES.values()) {
            state.previous = state.progress;
            // Eases 45 percent of the gap per tick; from 0 toward 1 it goes 0.45, then 0.6975.
            state.progress += (state.target - state.progress) * 0.45F;
        }
    }

    private ClientArmInjury() {}
}
