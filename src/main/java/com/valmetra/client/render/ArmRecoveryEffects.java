/*
 * Draws the client-side visuals for lost and regrowing limbs. detach snapshots a severed limb into
 * a Fragment, spawns blood and adds it to a shared debris list. Each unpaused client tick moves
 * every fragment under gravity with a floor bounce and a blood trail, removes it at age 54, and
 * emits bleeding and regrowth-flame particles around nearby injured entities. Each custom-geometry
 * pass draws the fragments, interpolated between their previous and current positions and fading
 * out. The debris list is tied to the level held in world and is emptied when the level changes,
 * becomes null or the player logs out. firstPerson and glow draw the regrowing arm and its light
 * band, and the third-person layer reuses glow.
 */
package com.valmetra.client.render;

import com.valmetra.ability.ArmInjury;
import com.valmetra.ability.CursedToolInjuries;
import com.valmetra.client.ClientArmInjury;
import com.valmetra.client.anim.FirstPersonArms;
import com.valmetra.particle.ModParticles;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

/** Client-side limb loss and regrowth effects; severed pieces fly away. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ArmRecoveryEffects {

    private ArmRecoveryEffects() {
    }

    /** Severed limbs in flight: falling, then fading out. */
    private static final List<Fragment> DEBRIS = new ArrayList<>();
    /**
     * Level the current fragments belong to, compared only by identity with mc.level; a different
     * level wipes the debris, and null means none is bound yet.
     */
    private static Object world;

    /**
     * Number of fragments in flight; detach refuses to add more once 32 exist.
     */
    public static int fragments() {
        return DEBRIS.size();
    }

    /**
     * Empties the debris and unbinds the level, so the next detach or tick binds the current one
     * again.
     */
    public static void clear() {
        DEBRIS.clear();
        world = null;
    }

    /**
     * Snapshot of one severed limb; skin, model shape, sleeve and clothing style are captured at
     * detach time, so rendering reads only these fields and never the player again.
     */
    private static final class Fragment {
        Vec3 position;
        Vec3 previous;
        Vec3 velocity;
        final Identifier skin;
        final HumanoidArm arm;
        final int limb;
        final boolean slim;
        final boolean sleeve;
        final int style;
        final float yaw;
        final float spin;
        final double floor;
        int age;

        Fragment(AbstractClientPlayer p, int limb) {
            this.limb = limb;
            boolean left = ArmInjury.isLeft(limb);
            boolean leg = ArmInjury.isLeg(limb);
            this.arm = left ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
            this.skin = p.getSkin().body().texturePath();
            this.slim = p.getSkin().model() == PlayerModelType.SLIM;
            // Legs check the pants overlay part and arms check the sleeve part, each on the limb's
            // own side.
            this.sleeve = p.isModelPartShown(leg
                    ? (left ? PlayerModelPart.LEFT_PANTS_LEG : PlayerModelPart.RIGHT_PANTS_LEG)
                    : (left ? PlayerModelPart.LEFT_SLEEVE : PlayerModelPart.RIGHT_SLEEVE));
            this.style = ClothingSleeves.style(p.getItemBySlot(EquipmentSlot.CHEST));
            this.yaw = p.yBodyRot;
            // +1 for left and -1 for right; it signs the sideways velocity and the tumble so each
            // limb flies out of its own side of the body.
            float side = left ? 1 : -1;
            double a = Math.toRadians(yaw);
            position = joint(p, limb);
            previous = position;
            // Mostly sideways, a little lift, slow tumble.
            velocity = new Vec3(Math.cos(a) * side * 0.17, 0.16, Math.sin(a) * side * 0.17);
            spin = side * 0.12f;
            // Casts 20 blocks straight down, ignoring fluids, to find the landing height; the
            // floor sits 0.07 above the hit so the mesh rests on the block, and with no block in
            // range the floor is -10000 and the fragment simply falls until removal.
            BlockHitResult hit = p.level().clip(new ClipContext(position, position.add(0, -20, 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            floor = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation().y + 0.07 : -10000.0;
        }
    }

    /** Where a severed fragment leaves the body for the entity's current yaw. */
    private static Vec3 joint(Player p, int limb) {
        // Offset is sideways along the body yaw from the feet; at yBodyRot 0 a standing player's
        // left arm gives (+0.32, 1.38, 0) and the right leg gives (-0.12, 0.76, 0), with crouching
        // lowering both heights.
        double a = Math.toRadians(p.yBodyRot);
        double side = ArmInjury.isLeft(limb) ? 1 : -1;
        boolean leg = ArmInjury.isLeg(limb);
        double lateral = (leg ? 0.12 : 0.32) * side;
        double height = leg ? (p.isCrouching() ? 0.64 : 0.76) : (p.isCrouching() ? 1.18 : 1.38);
        return p.position().add(Math.cos(a) * lateral, height, Math.sin(a) * lateral);
    }

    /** Spawns a flying fragment for a limb the player just lost. */
    public static void detach(UUID id, int limb) {
        // Does nothing without a loaded level and local player.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }
        Player p = mc.level.getPlayerByUUID(id);
        // Skips invisible players, players more than 64 blocks away (4096 is 64 squared) and any
        // new fragment once 32 are in flight.
        if (!(p instanceof AbstractClientPlayer avatar) || p.isInvisible()
                || p.distanceToSqr(mc.player) > 4096.0 || DEBRIS.size() >= 32) {
            return;
        }
        // Binds the list to the current level before adding, so fragments from a previous level
        // never mix in.
        if (world != mc.level) {
            DEBRIS.clear();
            world = mc.level;
        }
        Fragment fragment = new Fragment(avatar, limb);
        DEBRIS.add(fragment);
        // One burst sprays along the fragment's flight direction and a smaller one pours straight
        // down from the wound.
        ClientBlood.burst(fragment.position, fragment.velocity.normalize(), 30, 0.31, 0.43);
        ClientBlood.burst(fragment.position, new Vec3(0, -1.0, 0), 16, 0.16, 0.36);
    }

    /** Draws the regrowing arm in first person. */
    public static void firstPerson(RenderHandEvent e, AbstractClientPlayer p, HumanoidArm arm) {
        // Growth of zero or less means there is no regrowing arm to draw.
        float progress = ClientArmInjury.growth(p);
        if (progress <= 0) {
            return;
        }
        boolean slim = FirstPersonArms.slim(p);
        FirstPersonArms.Frame frame = FirstPersonArms.rest(arm, slim, 0, 0, false);
        PoseStack poses = e.getPoseStack();
        poses.pushPose();
        // Moves into the upper-arm space of the first-person rest pose, so the mesh is drawn as an
        // arm piece; the pop at the end restores the stack for the rest of the hand pass.
        poses.mulPose(FirstPersonArms.upperMatrix(frame, arm, slim));
        // First person always draws with no bend and full opacity, lit by the hand pass's packed
        // light.
        ArmRecoveryMesh.draw(e.getSubmitNodeCollector(), poses, p.getSkin().body().texturePath(), arm, slim,
                p.isModelPartShown(arm == HumanoidArm.RIGHT ? PlayerModelPart.RIGHT_SLEEVE : PlayerModelPart.LEFT_SLEEVE),
                0, progress, ClothingSleeves.style(p.getItemBySlot(EquipmentSlot.CHEST)),
                e.getPackedLight(), OverlayTexture.NO_OVERLAY, 1.0f);
        // Time is tickCount plus partial tick, so the glow pulse runs smoothly between ticks.
        if (ClientArmInjury.recovering(p)) {
            glow(e.getSubmitNodeCollector(), poses, arm, slim, 0, progress, p.tickCount + e.getPartialTick());
        }
        poses.popPose();
    }

    /** Pulsing light band and regrowth fibers at the growing tip. */
    public static void glow(net.minecraft.client.renderer.SubmitNodeCollector c, PoseStack ps,
                            HumanoidArm arm, boolean slim, float bend, float progress, float time) {
        // Fade rises quickly at the start of growth and falls to zero at full growth: progress
        // 0.05 gives about 0.98 × 0.6 ≈ 0.59, 0.5 gives about 0.76, and 1 gives 0.
        float fade = (float) Math.pow(Math.max(0, 1 - progress), 0.4)
                * Math.min(1, progress * 12);
        // Covers both ends, just above zero growth and near full growth, so no invisible band is
        // submitted.
        if (fade < 0.01) {
            return;
        }
        // Growth tip and its bend are in model pixels; the translations divide by 16 to place the
        // band at the tip along the bent arm.
        float y = ArmMesh.growthEnd(progress);
        float rotX = ArmMesh.growthBend(y, bend);
        ps.pushPose();
        ps.translate(ArmMesh.centerX(arm, slim) / 16f, 0.25f, 0.0f);
        ps.mulPose(Axis.XP.rotation(-rotX));
        ps.translate(0.0f, (y - 4.0f) / 16f, 0.0f);
        // Half the arm width in blocks: a slim arm is 3 pixels wide, so 3/32, and a normal one
        // 4/32.
        float half = (slim ? 3.0f : 4.0f) / 32.0f;
        float tip = (y + 2.0f) / 16f;
        LimbRegrowthFibers.draw(c, ps, half, tip, progress, time, arm.ordinal());
        GojoLayers.submit(c, ps, RenderTypes.eyes(BlueSphereLayer.WHITE), 1,
                (pose, vc) -> {
                    // The band is a square ring 0.025 blocks outside the arm surface and 0.05
                    // blocks tall.
                    float r = half + 0.025f;
                    float h = 0.025f;
                    // Gentle pulse over time.
                    float alpha = fade * (0.50f + 0.12f * (float) Math.sin(time * 0.32));
                    float[][] s = {{-r, -r}, {r, -r}, {r, r}, {-r, r}};
                    // Joins corner i to corner i+1, wrapping from the last back to the first, to
                    // build the four side walls of a hollow box around the arm.
                    for (int i = 0; i < 4; i++) {
                        float[] u = s[i];
                        float[] v = s[(i + 1) % 4];
                        quad(vc, pose, new float[][]{{u[0], -h, u[1]}, {v[0], -h, v[1]},
                                {v[0], h, v[1]}, {u[0], h, u[1]}}, alpha);
                    }
                });
        ps.popPose();
    }

    /**
     * Each vertex gets the fixed pale colour, a UV at a corner of the unit square, full-bright
     * packed light 15728880 and a downward normal, so the band glows regardless of scene lighting.
     */
    private static void quad(VertexConsumer vc, PoseStack.Pose pose, float[][] v, float alpha) {
        for (int i = 0; i < 4; i++) {
            vc.addVertex(pose, v[i][0], v[i][1], v[i][2]).setColor(185, 255, 225, Math.round(alpha * 255))
                    .setUv(i == 0 || i == 3 ? 0 : 1, i < 2 ? 0 : 1).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(15728880).setNormal(pose, 0, -1, 0);
        }
    }

    /**
     * Fragments belong to the session being left, so they are dropped with the level binding.
     */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        DEBRIS.clear();
        world = null;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // With no level there is nothing to simulate or draw, so all state is reset.
        if (mc.level == null) {
            DEBRIS.clear();
            world = null;
            return;
        }
        if (world != mc.level) {
            DEBRIS.clear();
            world = mc.level;
        }
        // While paused or without a player the fragments freeze in place rather than being
        // removed.
        if (mc.isPaused() || mc.player == null) {
            return;
        }
        for (Fragment f : DEBRIS) {
            f.age++;
            // The old position is kept so rendering can interpolate between the two by partial
            // tick.
            f.previous = f.position;
            // Gravity of 0.025 per tick, then 2% drag on all axes.
            f.velocity = f.velocity.add(0, -0.025, 0).scale(0.98);
            f.position = f.position.add(f.velocity);
            // On hitting the floor the fragment is clamped to it, keeps 65% of its horizontal
            // speed and bounces up at 18% of its vertical speed: falling at -0.3 it rebounds at
            // +0.054.
            if (f.position.y < f.floor) {
                f.position = new Vec3(f.position.x, f.floor, f.position.z);
                f.velocity = new Vec3(f.velocity.x * 0.65, Math.abs(f.velocity.y) * 0.18, f.velocity.z * 0.65);
            }
            // Blood trails the fragment for its first ticks.
            if (f.age < 16 && f.age % 3 == 0) {
                // Fires at ages 3, 6, 9, 12 and 15, giving five drops per fragment.
                ClientBlood.drop(f.position, f.velocity.scale(0.3), 0.035f);
            }
        }
        // Removal at 54 matches the render fade, which reaches zero alpha at that age.
        DEBRIS.removeIf(f -> f.age >= 54);
        // Only living, alive entities within 40 blocks of the local player (1600 is 40 squared)
        // get injury particles.
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (entity.distanceToSqr(mc.player) > 1600.0 || !(entity instanceof LivingEntity)
                    || !entity.isAlive()) {
                continue;
            }
            // While the stored game time is positive and not yet passed, every fourth tick of that
            // entity drips blood at 55% of its height.
            if (entity.hasData(CursedToolInjuries.UNTIL)
                    && entity.getData(CursedToolInjuries.UNTIL) >= mc.level.getGameTime()
                    && entity.getData(CursedToolInjuries.UNTIL) > 0 && entity.tickCount % 4 == 0) {
                ClientBlood.drop(entity.position().add(0, entity.getBbHeight() * 0.55, 0),
                        new Vec3(0, -0.08, 0), 0.04f);
            }
            if (!(entity instanceof Player p)) {
                continue;
            }
            // A value of 0 means the player has no missing limb.
            int limb = ClientArmInjury.missingLimb(p);
            if (limb == 0) {
                continue;
            }
            float progress = ClientArmInjury.growth(p);
            Vec3 wound = joint(p, limb);

            RandomSource r = p.getRandom();
            boolean healing = ClientArmInjury.recovering(p);
            // Regrowth flame at the stump; skipped for the local player in first person.
            if (healing && progress > 0 && p.tickCount % 2 == 0
                    && (p != mc.player || !mc.options.getCameraType().isFirstPerson())) {
                // The flame follows the growth tip, moving down from the joint by up to 0.75
                // blocks at full growth.
                Vec3 fire = wound.add(0, -0.75 * progress, 0);
                mc.level.addParticle(ModParticles.RCT_FLAME.get(),
                        fire.x + (r.nextDouble() - 0.5) * 0.12, fire.y,
                        fire.z + (r.nextDouble() - 0.5) * 0.12, 0, 0.02, 0);
                mc.level.addParticle(ModParticles.RCT_SMOKE.get(), fire.x, fire.y, fire.z, 0, 0.015, 0);
            }
            // From 85% growth on, the stump no longer bleeds.
            if (progress >= 0.85f) {
                continue;
            }
            // Stump bleeds: heavy right after the cut, lighter while healing, thinning as the limb regrows.
            boolean fresh = ClientArmInjury.fresh(p) && !healing;
            // A fresh cut drips 4 drops every 2 ticks, healing 1 drop every 12 ticks, and
            // otherwise 2 drops every 8 ticks.
            if (p.tickCount % (fresh ? 2 : healing ? 12 : 8) != 0) {
                continue;
            }
            int drops = fresh ? 4 : healing ? 1 : 2;
            for (int i = 0; i < drops; i++) {
                double x = (r.nextDouble() - 0.5) * 0.16;
                double z = (r.nextDouble() - 0.5) * 0.16;
                // Drops start at the growth tip and shrink as the limb regrows: at progress 0.5
                // the factor is 0.65, so sizes fall from 0.028–0.056 to about 0.018–0.036.
                ClientBlood.drop(wound.add(x, -0.75 * progress, z),
                        new Vec3(x * 0.65, -0.065 - r.nextDouble() * 0.10, z * 0.65),
                        (0.028f + r.nextFloat() * 0.028f) * (1.0f - progress * 0.70f));
            }
        }
    }

    /** Draws severed fragments tumbling and fading out. */
    @SubscribeEvent
    public static void render(SubmitCustomGeometryEvent e) {
        // Skips the frame early when there is nothing to draw.
        if (DEBRIS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 camera = e.getLevelRenderState().cameraRenderState.pos;
        for (Fragment f : DEBRIS) {
            // Partial tick is added so the fade and tumble advance smoothly between ticks.
            float age = f.age + pt;
            // Opaque for 25 ticks, then a smoothstep fade until removal at 54.
            float t = Math.clamp((age - 25f) / 29f, 0, 1);
            // Smoothstep on t: at age 39.5, t is 0.5 and alpha is 0.5; before age 25 alpha stays
            // 1.
            float alpha = 1 - t * t * (3 - 2 * t);
            // Position is interpolated and made camera-relative; fragments more than 64 blocks
            // from the camera are skipped.
            Vec3 at = f.previous.lerp(f.position, pt).subtract(camera);
            if (at.lengthSqr() > 64.0 * 64.0) {
                continue;
            }
            PoseStack poses = e.getPoseStack();
            poses.pushPose();
            poses.translate(at.x, at.y, at.z);
            // Faces the fragment along the body yaw captured at detach, then flips X and Y into
            // entity model space, where Y points down.
            poses.mulPose(Axis.YP.rotationDegrees(180.0f - f.yaw));
            poses.scale(-1, -1, 1);
            // Tumbles about X at 0.09 radians per tick and about Z at the fragment's own signed
            // spin.
            poses.mulPose(Axis.XP.rotation(age * 0.09f));
            poses.mulPose(Axis.ZP.rotation(age * f.spin));
            // Shrinks to 75% of full size as the fade completes.
            float scale = 1f - 0.25f * t;
            poses.scale(scale, scale, scale);
            // Legs use the baked leg parts; arms use the full-growth arm mesh with the captured
            // clothing style, both lit full-bright.
            if (ArmInjury.isLeg(f.limb)) {
                ArmRecoveryMesh.drawLeg(e.getSubmitNodeCollector(), poses, f.skin,
                        ArmInjury.isLeft(f.limb), f.sleeve, 15728880, alpha);
            } else {
                ArmRecoveryMesh.draw(e.getSubmitNodeCollector(), poses, f.skin, f.arm, f.slim,
                        f.sleeve, 0, 1, f.style, 15728880, OverlayTexture.NO_OVERLAY, alpha);
            }
            poses.popPose();
        }
    }
}
