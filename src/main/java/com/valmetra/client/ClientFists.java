package com.valmetra.client;

import com.valmetra.client.anim.CastAnimations;
import com.valmetra.client.anim.CombatStance;
import com.valmetra.client.render.ArmMesh;
import com.valmetra.network.FistStatePayload;
import com.valmetra.particle.ModParticles;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Client side of the fist-state broadcasts. The server re-broadcasts each player's fist state; this keeps
 *  an activity timestamp and a tint per entity id, and spawns particle motes at the hands of active players.
 *  Entries older than the {@link #TIMEOUT} count as inactive and are swept on tick. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientFists {
    /**
     * Entity id → game time of that entity's last active fist broadcast.
     */
    private static final Map<Integer, Long> ACTIVE = new HashMap<>();
    private static final Map<Integer, Integer> TINTS = new HashMap<>();
    /**
     * Ticks after the last active broadcast during which an entity still counts as active.
     */
    private static final long TIMEOUT = 50L;

    /** Fist tint for an entity (from its fist-state broadcast) — default {@code 0x46B9FF} without one. */
    public static int tint(net.minecraft.world.entity.Entity e) {
        return e == null ? 0x46B9FF : TINTS.getOrDefault(e.getId(), 0x46B9FF);
    }

    private ClientFists() {
    }

    /** Record one fist-state broadcast for {@code payload.entityId()}. No-op outside a level. */
    public static void handleState(FistStatePayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        if (payload.active()) {
            ACTIVE.put(payload.entityId(), level.getGameTime());
            // The alpha bits are masked off, so stored tints compare directly against the 24-bit
            // default 0x46B9FF.
            TINTS.put(payload.entityId(), payload.tint() & 0xFFFFFF);
        } else {
            // An inactive broadcast removes the entity at once instead of waiting for the timeout.
            ACTIVE.remove(payload.entityId());
            TINTS.remove(payload.entityId());
        }
    }

    /** True if {@code entity}'s last active broadcast isn't past the {@link #TIMEOUT}. */
    public static boolean isActive(Entity entity) {
        ClientLevel level = Minecraft.getInstance().level;
        Long seen = ACTIVE.isEmpty() ? null : ACTIVE.get(entity.getId());
        // Example: seen at 1000, active through 1049, inactive from 1050.
        return level != null && seen != null && level.getGameTime() - seen < TIMEOUT;
    }

    /** Drop all entries for a fresh world/login. */
    public static void reset() {
        ACTIVE.clear();
        TINTS.clear();
    }

    /** The world-space point of {@code player}'s {@code arm} hand, posed with the walk swing, attack swing,
     *  combat stance and crouch of the third-person arm. */
    public static Vec3 handPoint(Player player, HumanoidArm arm, float partialTick) {
        float bodyYaw = Mth.lerp(partialTick, player.yBodyRotO, player.yBodyRot);
        boolean crouch = player.isCrouching();
        boolean right = arm == HumanoidArm.RIGHT;
        float walk = Math.min(1.0F, player.walkAnimation.speed(partialTick));
        // Per-arm walk swing (arms sway opposite each other), scaled by walk speed.
        float phase = right ? (float) Math.PI : 0.0F;
        float xRot = Mth.cos(player.walkAnimation.position(partialTick) * 0.6662F + phase) * walk;
        HumanoidArm swingHand = player.swingingArm == InteractionHand.OFF_HAND
                ? player.getMainArm().getOpposite() : player.getMainArm();
        float attack = player.getAttackAnim(partialTick);
        // Add the swinging arm's attack swing to the walk swing.
        if (arm == swingHand && attack > 0.0F) {
            // Ease-out 1-(1-a)^4, for example 0.5 → 0.9375, so the strike rises quickly and
            // settles late.
            float eased = 1.0F - (1.0F - attack) * (1.0F - attack) * (1.0F - attack) * (1.0F - attack);
            xRot -= Mth.sin(eased * (float) Math.PI) * 1.2F + Mth.sin(attack * (float) Math.PI) * 0.5F;
        }
        float yRot = 0.0F;
        float zRot = right ? 0.05F : -0.05F;
        float bend = 0.0F;
        float pivotZ = 0.0F;
        // Blend towards the combat stance pose.
        float stance = CastAnimations.combatBlend(player);
        if (stance > 0.001F) {
            float pose = CombatStance.punch(player, arm, partialTick);
            float foe = CombatStance.punch(player, arm.getOpposite(), partialTick);
            float headYaw = Mth.wrapDegrees(player.getYHeadRot() - bodyYaw) * (float) (Math.PI / 180.0);
            float[] target = CombatStance.thirdPerson(arm, arm != player.getMainArm(),
                    player.getXRot(partialTick) * (float) (Math.PI / 180.0), headYaw, pose,
                    CombatStance.strikeWeight(foe));
            // The stance weight, from 0 to 1, blends the rotations; bend and pivot grow from zero
            // with the same weight.
            xRot = Mth.lerp(stance, xRot, target[0]);
            yRot = Mth.lerp(stance, yRot, target[1]);
            zRot = Mth.lerp(stance, zRot, target[2]);
            bend = target[3] * stance;
            pivotZ = target[4] * stance;
        }
        if (crouch) xRot += 0.4F;
        // The shoulder pivot sits 5/16 to either side and 2/16 down, or 5.2/16 when crouching, in
        // model units.
        Matrix4f upper = new Matrix4f()
                .translate((right ? -5.0F : 5.0F) / 16.0F, (crouch ? 5.2F : 2.0F) / 16.0F, pivotZ / 16.0F)
                .rotateZYX(zRot, yRot, xRot);
        Vector3f p = ArmMesh.point(upper, bend, ArmMesh.centerX(arm, false), 8.5F, 0.0F);
        // Model space to world space: scale, flip, then rotate by the body yaw.
        float scale = 0.9375F;
        // Model y points down, so it is subtracted from 1.501 before scaling; x is mirrored.
        Vector3f local = new Vector3f(-p.x * scale, (1.501F - p.y) * scale, p.z * scale);
        // Turn the model-space offset by the body yaw so the hand follows the body facing.
        local.rotateY((180.0F - bodyYaw) * (float) (Math.PI / 180.0));
        return player.getPosition(partialTick).add(local.x, local.y, local.z);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // With nothing active there is nothing to sweep and no motes to spawn.
        if (level == null || mc.isPaused() || ACTIVE.isEmpty()) return;
        long now = level.getGameTime();
        // Entries are swept only 10 ticks after the timeout (over 60 ticks old); isActive already
        // reads false during that gap. Tints are dropped along with them.
        ACTIVE.entrySet().removeIf(e -> now - e.getValue() > TIMEOUT + 10L);
        TINTS.keySet().removeIf(id -> !ACTIVE.containsKey(id));
        RandomSource random = level.getRandom();
        for (Integer id : ACTIVE.keySet()) {
            Entity entity = level.getEntity(id);
            if (!(entity instanceof Player player) || !isActive(player) || player.isInvisible() || player.isSpectator()
                    || !ClientBodyReinforcement.showsVisuals(player)) continue;
            // Only empty main hands with the default tint, and never the local player's first-person view.
            if (!player.getMainHandItem().isEmpty() || tint(player) != 0x46B9FF
                    || (player == mc.player && mc.options.getCameraType().isFirstPerson())) continue;
            // A hand driven by a cast pose (or holding/using something) gets no motes.
            boolean bothBusy = CastAnimations.amplifiedBlend(player) > 0.3F
                    || CastAnimations.purplePose(player, 0.0F)[0] > 0.3F;
            boolean mainBusy = bothBusy
                    || CastAnimations.redBlend(player) > 0.3F
                    || CastAnimations.normalBlend(player, 0.0F) > 0.3F;
            boolean offBusy = bothBusy || ClientRct.isActive(player)
                    || !player.getOffhandItem().isEmpty();
            for (HumanoidArm arm : HumanoidArm.values()) {
                boolean main = arm == player.getMainArm();
                if (main ? mainBusy : offBusy) continue;
                // Each free arm spawns a mote on roughly 45% of ticks.
                if (random.nextFloat() > 0.45F) continue;
                // Partial tick 1.0 poses the hand at the current tick, since this runs on tick and
                // not per frame.
                Vec3 hand = handPoint(player, arm, 1.0F);
                // One tick's displacement times 6: where the player would be after 6 more ticks at
                // the current speed.
                Vec3 lead = player.position().subtract(player.xo, player.yo, player.zo).scale(6.0D);
                // Jitter is ±0.15 horizontally and ±0.13 vertically around the spawn point.
                double ox = (random.nextDouble() - 0.5D) * 0.30D;
                double oy = (random.nextDouble() - 0.5D) * 0.26D;
                double oz = (random.nextDouble() - 0.5D) * 0.30D;
                // Spawn near the hand, ahead of the movement; the velocity slots carry the target point.
                level.addParticle(
                        (ParticleOptions) ModParticles.FIST_MOTE.get(),
                        hand.x + ox + lead.x * 0.3,
                        hand.y + oy + lead.y * 0.3,
                        hand.z + oz + lead.z * 0.3,
                        hand.x + lead.x,
                        hand.y + 0.04D + lead.y,
                        hand.z + lead.z);
            }
        }
    }
}
