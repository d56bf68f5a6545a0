package com.valmetra.client;

import com.valmetra.ValmeTra;
import com.valmetra.ability.AbilityManager;
import com.valmetra.client.anim.CastAnimations;
import com.valmetra.client.guide.HandbookIcons;
import com.valmetra.entity.ShrineEntity;
import com.valmetra.entity.SlashEntity;
import com.valmetra.entity.SlashGridEntity;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;

/** Client-wide event handlers that aren't tied to a specific renderer/screen. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientEvents {
    private ClientEvents() {
    }

    /** Undo the FOV narrowing caused by technique movement slows. Vanilla derives the FOV modifier from
     *  speed / walking speed, so the technique slow factor is divided back out of the speed and the FOV
     *  modifier is rescaled to what it would be without the slow. */
    @SubscribeEvent
    public static void onComputeFov(ComputeFovModifierEvent event) {
        Player player = event.getPlayer();
        AttributeInstance speedAttr = player.getAttribute(Attributes.MOVEMENT_SPEED);
        float scale = event.getFovScale();
        float base = player.getAbilities().getWalkingSpeed();
        // Skip the correction when there is no speed attribute, when the FOV scale is not
        // positive, or when the walking speed is 0 and would be divided by.
        if (speedAttr == null || scale <= 0.0F || base == 0.0F) return;

        float techniqueSpeed = 1.0F;
        if (speedAttr.hasModifier(AbilityManager.AMPLIFIED_SLOW_ID)) {
            // Slows multiply, so both together give 0.6 × 0.5 = 0.3.
            techniqueSpeed *= 0.6F;
        }
        if (speedAttr.hasModifier(ValmeTra.id("blood_beam_slow"))) {
            techniqueSpeed *= 0.5F;
        }
        if (techniqueSpeed == 1.0F) return; // no technique slow -> nothing to undo (vanilla FOV)

        float speed = (float) speedAttr.getValue();
        // Example: walking speed 0.1, speed 0.06 under the amplified slow. orig is 0.1, fovDil is
        // (0.6+1)/2 = 0.8 and fovReal is 1.0. With scale 1 and a modifier of 0.8, the corrected
        // value is 0.8 × 1.25 = 1.0.
        float orig = speed / techniqueSpeed; // speed with the technique slows removed
        float fovDil = (speed / base + 1.0F) / 2.0F; // speed factor vanilla used
        float fovReal = (orig / base + 1.0F) / 2.0F; // speed factor without the technique slows
        if (fovDil <= 0.0F) return;
        // Undo the FOV-effect scale, rescale by fovReal/fovDil, then apply the scale again.
        float corrected = (1.0F + (event.getNewFovModifier() - 1.0F) / scale)
                * (fovReal / fovDil);
        event.setNewFovModifier(1.0F + scale * (corrected - 1.0F));
    }

    /** Drop all client-side technique visual + presentation state when the local player leaves the world,
     *  so nothing from the previous session survives into the next world/login. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // ClientDomain is not listed here because it resets from its own LoggingOut handler.
        HandbookIcons.resetPortrait();
        TechniqueActivityHud.reset();
        TechniqueCooldownHud.reset();
        SimpleDomainDurabilityHud.reset();
        SixEyesDodgeOverlay.reset();
        SlashEntity.CLIENT_BY_OWNER.clear();
        SlashGridEntity.CLIENT_BY_OWNER.clear();
        ShrineEntity.CLIENT_BY_OWNER.clear();
        ClientShrine.reset();
        ClientSpatialMovement.reset();
        ClientCursedEnergy.reset();
        CastAnimations.reset();
        ClientRct.reset();
        ClientBluePull.reset();
        LowHealthBlood.reset();
        ClientVoidEyeBleeding.reset();
        ClientAutoRct.reset();
        ClientBodyReinforcement.reset();
        ClientCombatBlock.reset();
        ClientFists.reset();
        ClientCombat.reset();
        ClientArmInjury.reset();
        ClientTojiDash.reset();
    }
}
