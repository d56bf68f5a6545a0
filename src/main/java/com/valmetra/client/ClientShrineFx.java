package com.valmetra.client;

import com.valmetra.domain.DomainClash;
import com.valmetra.entity.ClashingDomain;
import com.valmetra.entity.ShrineEntity;
import com.valmetra.entity.UnlimitedVoidEntity;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client effects around shrines: a dark crimson fog haze while the eye is
 * near a shrine's domain, eased by how far the temple is shown, plus camera
 * shake from shrines and domain clashes.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientShrineFx {
    /** 0..1 overlay strength, eased every tick. */
    private static float haze;

    // Fog colour the view is pulled toward.
    private static final float FOG_R = 0.36f, FOG_G = 0.03f, FOG_B = 0.05f;

    private ClientShrineFx() {}

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Leaving the world drops the shrine registry and the haze, so neither carries into the
        // next world.
        if (mc.level == null || mc.player == null) {
            ShrineEntity.CLIENT_BY_OWNER.clear();
            haze = 0.0f;
            return;
        }
        if (mc.isPaused()) return;
        // Shrines that were removed or belong to another level are dropped from the registry.
        ShrineEntity.CLIENT_BY_OWNER.values().removeIf(s -> s.isRemoved() || s.level() != mc.level);
        Vec3 eye = mc.player.getEyePosition();
        float target = 0.0f;
        float shake = 0.0f;
        for (ShrineEntity shrine : ShrineEntity.CLIENT_BY_OWNER.values()) {
            if (shrine.isRemoved() || shrine.level() != mc.level) continue;
            // Full strength inside the domain, fading out over 8 blocks past its radius.
            float shown = shrine.templeShown(0.0f);
            double d = Math.sqrt(eye.distanceToSqr(shrine.domainCenter()));
            // Radius 20 at distance 24 gives 0.5. Anywhere inside the radius gives 1.
            float near = (float) Math.clamp(1.0 - ((d - shrine.domainRadius()) / 8.0), 0.0, 1.0);
            target = Math.max(target, shown * near);
            // Faint field rumble, weaker while the shrine is still casting.
            shake = Math.max(shake, (0.22f + 0.18f * shown) * near * (shrine.casting() ? 0.4f : 1.0f));
        }
        shake = Math.max(shake, clashShake(mc, eye));
        // Moves 6% of the gap per tick. From 0 toward 1, it passes half after about 11 ticks.
        haze += (target - haze) * 0.06f;
        // Shake below 0.01 is not requested at all.
        if (shake > 0.01f) ClientShake.hold(shake);
    }

    /** Clash rumble: felt within 40 blocks of a clash front, ramping with
        the clash progress. */
    private static float clashShake(Minecraft mc, Vec3 eye) {
        float best = 0.0f;
        // Shrine and void domains are both scanned. A clash pair is visited from each side, which
        // max makes harmless.
        ArrayList<ClashingDomain> all = new ArrayList<>();
        all.addAll(ShrineEntity.CLIENT_BY_OWNER.values());
        all.addAll(UnlimitedVoidEntity.CLIENT_BY_OWNER.values());
        for (ClashingDomain domain : all) {
            if (!domain.clashing()) continue;
            // Skipped when the partner is not loaded here or is not a clashing domain.
            if (!(mc.level.getEntity(domain.clashPartner()) instanceof ClashingDomain other)) continue;
            float t = DomainClash.progress(domain, other, 0.0f);
            Vec3 front = DomainClash.front(domain, other, t);
            double d = Math.sqrt(eye.distanceToSqr(front));
            // Ten blocks from the front gives 0.75. At 40 or more it gives 0.
            float near = (float) Math.clamp(1.0 - d / 40.0, 0.0, 1.0);
            // Strength runs from 0.5 at progress 0 to 1.6 at progress 1.
            best = Math.max(best, near * (0.5f + t * 1.1f));
        }
        return best;
    }

    @SubscribeEvent
    public static void fogColor(ViewportEvent.ComputeFogColor event) {
        // Negligible haze leaves the fog colour untouched.
        if (haze <= 0.001f) return;
        // At most 85% of the way to crimson, so some of the base colour always remains.
        float k = haze * 0.85f;
        event.setRed(event.getRed() + (FOG_R - event.getRed()) * k);
        event.setGreen(event.getGreen() + (FOG_G - event.getGreen()) * k);
        event.setBlue(event.getBlue() + (FOG_B - event.getBlue()) * k);
    }

    @SubscribeEvent
    public static void fog(ViewportEvent.RenderFog event) {
        // Applies only to open-air fog, never under water, lava or snow.
        if (haze <= 0.001f || event.getType() != FogType.NONE) return;
        // Pull the fog planes and the sky/cloud band ends in close,
        // scaled by the haze strength.
        float far = event.getFarPlaneDistance();
        float near = event.getNearPlaneDistance();
        // Lerps toward min(far, 36), so a plane is only ever pulled in. Far 192 at haze 0.5 gives
        // 114.
        event.setFarPlaneDistance(far + (Math.min(far, 36.0f) - far) * haze);
        event.setNearPlaneDistance(near + (Math.min(near, 2.0f) - near) * haze);
        FogData data = event.getFogData();
        data.skyEnd += (Math.min(data.skyEnd, 70.0f) - data.skyEnd) * haze;
        data.cloudEnd += (Math.min(data.cloudEnd, 60.0f) - data.cloudEnd) * haze;
    }
}
