/*
 * Renders a player's consumption effect while the player's GetoData phase is 5. age turns the
 * stored start tick into a fractional tick count. pull, radius and center turn that count into the
 * orb's size and its position on a path from in front of the main hand to just below the eyes.
 * render draws the orb for every nearby player each frame, while pose and hand bend the main arm
 * along the same path in the third-person model and in first-person view. No state is kept between
 * frames: each call reads only the phase and start data.
 */
package com.valmetra.client.render;

import com.valmetra.client.ClientArmInjury;
import com.valmetra.client.PhotonAnchors;
import com.valmetra.client.anim.FirstPersonArms;
import com.valmetra.geto.GetoData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class GetoConsumption {
    private GetoConsumption() {}

    /**
     * Returns -1 when the phase is missing or not 5, and callers treat a negative age as inactive.
     * Otherwise it returns elapsed ticks plus the partial tick: game time 1010, start 1000 and
     * partial 0.25 give 10.25.
     */
    public static float age(LivingEntity player, float partial) {
        return player.hasData(GetoData.PHASE) && player.getData(GetoData.PHASE) == 5
                ? player.level().getGameTime() - player.getData(GetoData.START) + partial : -1.0F;
    }

    public static float pull(float age) {
        // Motion toward the mouth waits until age 2 and completes by age 13. At age 7.5 the
        // clamped input is (7.5 - 2) / 11 = 0.5.
        return OrbMath.smootherstep(Math.clamp((age - 2.0F) / 11.0F, 0.0F, 1.0F));
    }

    public static float radius(float age) {
        // The orb grows over ticks 0 to 2 and shrinks over ticks 12 to 19, so the 0.14 peak holds
        // between them. render skips the player once the radius falls below 0.001.
        float grow = OrbMath.smoothstep(0.0F, 2.0F, age);
        float shrink = 1.0F - OrbMath.smoothstep(12.0F, 19.0F, age);
        return 0.14F * grow * shrink;
    }

    public static Vec3 center(LivingEntity player, float age, float partial) {
        Vec3 look = player.getViewVector(partial);
        float side = player.getMainArm() == HumanoidArm.LEFT ? -1.0F : 1.0F;
        // Horizontal vector perpendicular to the look, on the player's right: a look along +Z
        // (0,0,1) gives (-1,0,0). side mirrors it for left-handed players.
        Vec3 right = new Vec3(-look.z, 0.0D, look.x).normalize();
        Vec3 eye = player.getEyePosition(partial);
        Vec3 hand = eye.add(look.scale(0.70D)).add(right.scale(side * 0.19D)).add(0.0D, -0.40D, 0.0D);
        Vec3 mouth = eye.add(look.scale(0.18D)).add(0.0D, -0.12D, 0.0D);
        // The path starts 0.70 ahead, 0.19 to the side and 0.40 below the eye, and ends 0.18 ahead
        // and 0.12 below it.
        return hand.lerp(mouth, pull(age));
    }

    public static void pose(HumanoidModel<?> model, HumanoidRenderState state, float age) {
        // Outside ticks 0 to 24 the pose is left alone. Inside, active blends in over ticks 0 to 3
        // and back out over ticks 18 to 24, so the arm does not snap.
        if (age < 0.0F || age > 24.0F) return;
        float active = OrbMath.smoothstep(0.0F, 3.0F, age)
                * (1.0F - OrbMath.smoothstep(18.0F, 24.0F, age));
        float mouth = pull(age);
        ModelPart arm = state.mainArm == HumanoidArm.LEFT ? model.leftArm : model.rightArm;
        // The arm pitches from -1.10 to -2.05 radians as pull reaches 1, and yaws by 0.35 with the
        // sign mirrored for the left arm.
        arm.xRot = Mth.lerp(active, arm.xRot, -1.10F - 0.95F * mouth);
        arm.yRot = Mth.lerp(active, arm.yRot, (state.mainArm == HumanoidArm.LEFT ? -0.35F : 0.35F) * mouth);
        model.head.xRot += 0.10F * mouth * active;
    }

    public static void hand(RenderHandEvent event, float age) {
        LocalPlayer player = Minecraft.getInstance().player;
        // The event is cancelled before the invisibility and missing-arm checks, so in those cases
        // the vanilla hand is hidden and nothing replaces it.
        if (player == null) return; event.setCanceled(true); HumanoidArm arm = player.getMainArm();
        if (player.isInvisible() || ClientArmInjury.missing(player, arm)) return;
        float side = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F, mouth = pull(age),
                active = OrbMath.smoothstep(0.0F, 3.0F, age) * (1.0F - OrbMath.smoothstep(18.0F, 24.0F, age));
        boolean slim = FirstPersonArms.slim(player);
        // The middle target follows the orb, moving from (side*0.16, -0.40, -0.70) at pull 0 to
        // (0, -0.12, -0.22) at pull 1.
        var target = FirstPersonArms.reach(new Vector3f(side * 0.34F, -0.60F, -0.15F),
                new Vector3f(side * 0.16F * (1.0F - mouth), -0.40F + 0.28F * mouth, -0.70F + 0.48F * mouth),
                new Vector3f(side * 0.65F, -0.38F, 0.04F));
        var pose = FirstPersonArms.mix(FirstPersonArms.rest(arm, slim, event.getEquipProgress(), 0.0F, false), target, active);
        // The pass is ended in finally, so an exception while drawing still closes it.
        GojoShaders.beginHandPass(); try {
            FirstPersonArms.draw(player, event.getPoseStack(), event.getSubmitNodeCollector(),
                    event.getPackedLight(), arm, pose);
        } finally { GojoShaders.endHandPass(); }
    }

    @SubscribeEvent
    public static void render(SubmitCustomGeometryEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) return;
        float partial = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        var buffers = new GojoLayers.Buffers();
        for (AbstractClientPlayer player : minecraft.level.players()) {
            float age = age(player, partial), r = radius(age);
            // Skips inactive or invisible players, orbs too small to matter, and players more than
            // 48 blocks from the local player, compared as squared distance.
            if (age < 0.0F || r < 1.0E-3 || player.isInvisible()
                    || player.distanceToSqr(minecraft.player) > 48.0 * 48.0) continue;
            Vec3 world = center(player, age, partial);
            Vector3f center = world.subtract(camera).toVector3f();
            float wave = (float) (0.5 + 0.5 * Math.sin(age * 0.43D));
            // Packs RGB channels that rise together with wave: red 33..99, green 95..219, blue
            // 234..255. sin(age * 0.43) repeats about every 14.6 ticks.
            int violet = (int) (33 + 66 * wave) << 16 | (int) (95 + 124 * wave) << 8
                    | (int) (234 + 21 * wave);
            var orb = buffers.getBuffer(GojoShaders.plasmaSphere(BlueSphereLayer.WHITE));
            OrbGeometry.sphere(orb, event.getPoseStack().last(), center.x, center.y, center.z,
                    r, 8, 12, new Vector3f(), violet, 0.72F, f -> 0.25F + 0.60F * f, age * 0.11F, 0.25F);
            // Inner sphere at 0.63 of the radius, whose last argument pair turns opposite to the
            // outer shell's.
            OrbGeometry.sphere(orb, event.getPoseStack().last(), center.x, center.y, center.z,
                    r * 0.63F, 6, 10, new Vector3f(), 0x00C9F8FF, 0.60F, f -> 1.0F, -age * 0.07F, 0.0F);
            Vector3f[] basis = OrbGeometry.basis(player.getViewVector(partial).toVector3f());
            for (int band = 0; band < 3; band++) {
                var ring = new Vector3f[17]; var widths = new float[17]; var colors = new int[17];
                for (int k = 0; k < 17; k++) {
                    // Seventeen points over 16 steps put the last point at the first angle, so the
                    // streak closes into a loop. band shifts each ring's start angle and, through
                    // the z term, its tilt.
                    float angle = 6.2831855F * k / 16.0F + age * 0.07F + band;
                    ring[k] = new Vector3f(center).add((float) Math.cos(angle) * r,
                            (float) Math.sin(angle) * r * 0.70F,
                            (float) Math.sin(angle + band) * r * 0.50F);
                    // Width scales with the radius: 0.004 at the full 0.14, thinner as the orb
                    // shrinks.
                    widths[k] = 0.004F * r / 0.14F;
                    colors[k] = OrbMath.argb(band == 0 ? 0x00EDF9FF : 0x0075B9FF, 0.65F);
                }
                OrbGeometry.streak(buffers.getBuffer(GojoShaders.filament()),
                        event.getPoseStack().last(), ring, widths, colors, 17, new Vector3f());
            }
            OrbGeometry.billboard(buffers.getBuffer(GojoShaders.glow()), event.getPoseStack().last(),
                    new Vector3f(center).fma(r * 0.60F, basis[0]).fma(r * 0.55F, basis[1]),
                    basis[0], basis[1], r * 0.30F, 0xE6F5FFFF);
            // The anchor key combines player id and start tick, so each consumption gets its own
            // anchor.
            PhotonAnchors.worldAnchor("geto-eat:" + player.getId() + ":"
                    + player.getData(GetoData.START), 21, 5, 0.28F, world, player);
        }
        buffers.submit(event.getSubmitNodeCollector(), event.getPoseStack());
    }
}
