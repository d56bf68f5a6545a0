/*
 * Turns new Mahoraga wounds into flying limb pieces and blood on the client. Each tick it compares
 * each rendered MahoragaEntity's wound start per segment with the value stored in SEEN. A changed,
 * fresh wound near the player spawns a Fragment and a ClientBlood burst at that joint, and recent
 * wounds keep dripping. Fragments fall, bounce on a floor below their spawn point, trail blood for
 * their first twenty ticks and are removed at age 40, while render draws each one tumbling and
 * fading.
 */
package com.valmetra.client.render;

import com.valmetra.ability.MahoragaRecoveryRules;
import com.valmetra.entity.MahoragaEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/** Client-side severed limb fragments and joint blood for Mahoraga wounds. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientMahoragaFragments {
    /**
     * Segment indices are 0 left arm, 1 right arm, 2 left leg, 3 right leg and 4 head; other
     * values fall to the head here.
     */
    private static final class Fragment {
        final ModelPart part;
        final float yaw;
        final float spin;
        final double floor;
        Vec3 position;
        Vec3 previous;
        Vec3 velocity;
        int age;

        Fragment(MahoragaEntity entity, int segment) {
            ModelPart root = MahoragaModel.createLayer().bakeRoot();
            ModelPart body = root.getChild("body");
            ModelPart source = switch (segment) {
                case 0 -> body.getChild("left_arm");
                case 1 -> body.getChild("right_arm");
                case 2 -> root.getChild("left_leg");
                case 3 -> root.getChild("right_leg");
                default -> body.getChild("head");
            };
            part = MahoragaSculpt.refine(source, switch (segment) {
                case 0 -> "body/left_arm";
                case 1 -> "body/right_arm";
                case 2 -> "left_leg";
                case 3 -> "right_leg";
                default -> "body/head";
            });
            // Zeroing the offsets draws the part at the fragment's own position instead of its
            // place on the body.
            part.z = part.y = part.x = 0;
            part.visible = true;
            yaw = entity.yBodyRot;
            float side = side(segment);
            double radians = Math.toRadians(yaw);
            position = joint(entity, segment);
            previous = position;
            // Launch velocity is 0.17 up and 0.14 along the body's sideways axis toward the limb's
            // side (0.08 for the head), plus 0.045 along the other horizontal axis.
            double outward = segment == 4 ? 0.08 : side * 0.14;
            velocity = new Vec3(Math.cos(radians) * outward, 0.17, Math.sin(radians) * outward)
                .add(Math.sin(radians) * 0.045, 0, -Math.cos(radians) * 0.045);
            // The floor is 0.25 above the entity's feet at the moment of the cut; terrain is not
            // consulted.
            floor = entity.getY() + 0.25;
            // The Z spin is 0.13 rad per tick for the head, +0.11 for left limbs and -0.11 for
            // right limbs.
            spin = side == 0 ? 0.13F : side * 0.11F;
        }

        void tick() {
            previous = position;
            age++;
            velocity = velocity.add(0, -0.018, 0).scale(0.985);
            position = position.add(velocity);
            // On reaching the floor the piece is clamped there and bounces with a quarter of its
            // vertical speed and 70% of its horizontal speed.
            if (position.y < floor) {
                position = new Vec3(position.x, floor, position.z);
                velocity = new Vec3(velocity.x * 0.7, Math.abs(velocity.y) * 0.25, velocity.z * 0.7);
            }
        }
    }

    /**
     * Returns +1 for left limbs, 0 for the head, and -1 for right limbs and anything else.
     */
    private static float side(int segment) {
        return switch (segment) {
            case 0, 2 -> 1;
            case 4 -> 0;
            default -> -1;
        };
    }

    /**
     * Places the joint sideways by 0.6 for arms or 0.275 for legs, at height 2.305, 1.251 or 2.576
     * times 1.08; an arm joint sits about 2.49 above the feet.
     */
    private static Vec3 joint(MahoragaEntity entity, int segment) {
        double radians = Math.toRadians(entity.yBodyRot);
        double lateral = side(segment) * (segment < 2 ? 0.6 : 0.275);
        double y = segment < 2 ? 2.305 : segment < 4 ? 1.251 : 2.576;
        return entity.position().add(Math.cos(radians) * lateral,
                y * 1.08F, Math.sin(radians) * lateral);
    }

    /**
     * Gives the spray direction: straight up for the head, otherwise sideways with 0.55 up for
     * arms or 0.25 for legs. The vector is not normalized.
     */
    private static Vec3 outward(MahoragaEntity entity, int segment) {
        double radians = Math.toRadians(entity.yBodyRot);
        float side = side(segment);
        return segment == 4 ? new Vec3(0, 1, 0)
            : new Vec3(Math.cos(radians) * side, segment < 2 ? 0.55 : 0.25, Math.sin(radians) * side);
    }

    /**
     * Last wound start seen per entity and segment; -1 means none recorded yet.
     */
    private static final Map<UUID, int[]> SEEN = new HashMap<>();
    private static final List<Fragment> FRAGMENTS = new ArrayList<>();
    private static Object world;

    public static int count() { return FRAGMENTS.size(); }

    public static void clear() {
        SEEN.clear();
        FRAGMENTS.clear();
        world = null;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) { clear(); }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            clear();
            return;
        }
        if (world != mc.level) {
            clear();
            world = mc.level;
        }

        // Age rises inside tick, so blood trails at ages 2, 4 … 18, which is nine drops per
        // fragment.
        for (Fragment fragment : FRAGMENTS) {
            fragment.tick();
            if (fragment.age < 20 && fragment.age % 2 == 0) {
                ClientBlood.drop(fragment.position, fragment.velocity.scale(0.6).add(0, -0.05, 0), 0.05F);
            }
        }
        // Removal at age 40 matches the render fade, which starts at 26 and spans 14 ticks.
        FRAGMENTS.removeIf(fragment -> fragment.age >= 40);

        Set<UUID> present = new HashSet<>();
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (!(entity instanceof MahoragaEntity pet)) continue;
            present.add(pet.getUUID());
            // New entries start at -1, so a wound already present when an entity first appears
            // counts as a change; the age < 8 test below stops old wounds from spawning pieces.
            int[] previous = SEEN.computeIfAbsent(pet.getUUID(),
                ignored -> { int[] starts = new int[5]; Arrays.fill(starts, -1); return starts; });
            for (int segment = 0; segment < 5; segment++) {
                int start = pet.woundStart(segment);
                // Every change is recorded, but only a fresh wound (age 0 to 7) within 64 blocks,
                // with fewer than 80 fragments live, spawns a piece.
                if (start != previous[segment]) {
                    previous[segment] = start;
                    float age = pet.woundAge(segment, 0);
                    if (start >= 0 && age >= 0 && age < 8 && pet.distanceToSqr(mc.player) < 64 * 64.0
                            && FRAGMENTS.size() < 80) {
                        FRAGMENTS.add(new Fragment(pet, segment));
                        ClientBlood.burst(joint(pet, segment), outward(pet, segment),
                            segment == 4 ? 40 : 34, 0.42, 0.45);
                    }
                }
            }
            if (pet.isAlive() && pet.distanceToSqr(mc.player) < 48 * 48.0) {
                for (int segment = 0; segment < 5; segment++) {
                    float age = pet.woundAge(segment, 0);
                    // Drip chance falls linearly from 0.6 on a new wound to 0 at age 44; at age 22
                    // it is 0.3.
                    if (age >= 0 && age < 44 && pet.getRandom().nextFloat() < 0.6F * (1 - age / 44F)) {
                        ClientBlood.drop(joint(pet, segment).add(outward(pet, segment).scale(0.12)),
                            outward(pet, segment).scale(0.04).add(0, -0.02, 0),
                            0.04F + 0.02F * pet.getRandom().nextFloat());
                    }
                }
            }
        }
        // Forgets entities no longer rendered, so one that returns starts from -1 again.
        SEEN.keySet().retainAll(present);
    }

    @SubscribeEvent
    public static void render(SubmitCustomGeometryEvent e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || FRAGMENTS.isEmpty()) return;
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 camera = e.getLevelRenderState().cameraRenderState.pos;
        for (Fragment fragment : FRAGMENTS) {
            float age = fragment.age + pt;
            float alpha = 1 - MahoragaRecoveryRules.smooth((age - 26) / 14);
            Vec3 at = fragment.previous.lerp(fragment.position, pt).subtract(camera);
            if (at.lengthSqr() > 64 * 64.0) continue;
            PoseStack poses = e.getPoseStack();
            // Push and pop keep each fragment's transforms from carrying into the next fragment or
            // the caller's stack.
            poses.pushPose();
            poses.translate(at.x, at.y, at.z);
            // Orients the piece by the body yaw recorded at the cut and flips X and Y. It then
            // tumbles about X at 0.12 rad per tick and about Z at the fragment's spin.
            poses.mulPose(Axis.YP.rotationDegrees(180 - fragment.yaw));
            poses.scale(-1, -1, 1);
            poses.mulPose(Axis.XP.rotation(age * 0.12F));
            poses.mulPose(Axis.ZP.rotation(age * fragment.spin));
            // From age 32, over 8 ticks, the piece shrinks by up to 35%, always 8% taller in Y.
            float settle = 1 - MahoragaRecoveryRules.smooth((age - 32) / 8) * 0.35F;
            poses.scale(settle, settle * 1.08F, settle);
            GojoLayers.submit(e.getSubmitNodeCollector(), poses,
                    RenderTypes.entityTranslucent(MahoragaRenderer.TEXTURE), 1, (pose, vc) -> {
                        // The callback receives only a pose, so it is copied into a new PoseStack
                        // for MahoragaMesh.draw.
                        PoseStack draw = new PoseStack();
                        draw.last().set(pose);
                        // Full-bright light coordinates.
                        MahoragaMesh.draw(fragment.part, draw, vc, 15728880,
                                OverlayTexture.NO_OVERLAY,
                                OrbMath.argb(0xFFFFFF, alpha));
                    });
            poses.popPose();
        }
    }

    private ClientMahoragaFragments() {}
}
