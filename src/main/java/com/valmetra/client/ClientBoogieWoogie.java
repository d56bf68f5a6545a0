/*
 * Drives the client visuals of a position swap. handle() takes three payload stages. Stage 0
 * starts a clap for the caster. Stage 1 snaps the caster and target into each other's positions,
 * records the exchange and spawns bursts. Any other stage joins a clap partway through. Claps
 * produce a blend through weight(), which prepare() and pose() use in third person and hand() uses
 * in first person. render() draws rings and streaks for each stored exchange. tick() expires the
 * stored data, and every entry point calls world() first so data from an earlier level is dropped.
 */
package com.valmetra.client;

import com.valmetra.ValmeTra;
import com.valmetra.client.anim.CastAnimations;
import com.valmetra.client.anim.CombatMovement;
import com.valmetra.client.anim.FirstPersonArms;
import com.valmetra.client.render.ClothingSleeves;
import com.valmetra.client.render.GojoLayers;
import com.valmetra.client.render.GojoShaders;
import com.valmetra.client.render.OrbGeometry;
import com.valmetra.client.render.OrbMath;
import com.valmetra.network.BoogieEffectPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.asm.enumextension.EnumProxy;
import net.neoforged.neoforge.client.IArmPoseTransformer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Vector3f;

/**
 * Client side of Boogie Woogie: the clap arm pose in third and first person, and the rings and
 * streaks left at both swap positions.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientBoogieWoogie {
    /** The clap arm pose, added to the arm pose enum. */
    public static final EnumProxy<HumanoidModel.ArmPose> CLAP_POSE = new EnumProxy<>(
            HumanoidModel.ArmPose.class, false, false, (IArmPoseTransformer) ClientBoogieWoogie::pose);

    /** Render-data key: clap blend in [0, 1]. */
    private static final ContextKey<Float> CLAP = new ContextKey<>(ValmeTra.id("boogie_clap"));

    /** Start time of a clap. */
    private record Clap(long born) {}

    /** A completed exchange, kept for a few ticks for its visual effect. */
    private record Exchange(Vec3 from, Vec3 to, long born, int seed) {}

    /**
     * Clap start times keyed by entity network id, one per caster; a new clap replaces the
     * previous one.
     */
    private static final Map<Integer, Clap> CLAPS = new HashMap<>();
    /**
     * Recent exchanges in arrival order, capped at 32.
     */
    private static final List<Exchange> EXCHANGES = new ArrayList<>();
    /**
     * Level the stored effects belong to, compared by identity.
     */
    private static Object world;

    /**
     * Clears claps and exchanges whenever the client's level differs from the stored one,
     * including when it becomes null.
     */
    private static void world() {
        ClientLevel level = Minecraft.getInstance().level;
        if (world != level) {
            CLAPS.clear();
            EXCHANGES.clear();
            world = level;
        }
    }

    public static void handle(BoogieEffectPayload p) {
        world();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        long now = mc.level.getGameTime();
        if (p.stage() == 0) {
            CLAPS.put(p.caster(), new Clap(now));
        } else if (p.stage() == 1) {
            // Move both entities to their swapped positions at once, without interpolation.
            snap(mc.level.getEntity(p.caster()), p.to());
            snap(mc.level.getEntity(p.target()), p.from());
            // Put the caster into an already-underway clap.
            CLAPS.put(p.caster(), new Clap(now - 6L));
            // Once 32 exchanges are stored, the oldest is dropped before the new one is added,
            // which keeps the list bounded.
            if (EXCHANGES.size() >= 32) EXCHANGES.removeFirst();
            EXCHANGES.add(new Exchange(p.from(), p.to(), now, p.caster()));
            for (Vec3 at : List.of(p.from(), p.to())) {
                // One burst at each end of the swap, centered 0.9 blocks up and tagged with the
                // caster's id.
                PhotonAnchors.burst(PhotonAnchors.BOOGIE_SWAP, at.add(0, 0.9, 0), new Vector3f(0, 1, 0), p.caster());
            }
        } else {
            CLAPS.put(p.caster(), new Clap(now - 10L)); // join the clap mid-swing
        }
    }

    private static void snap(Entity e, Vec3 at) {
        if (e == null) return;
        e.setPos(at);
        // Cancelling pending interpolation and resetting the old position and rotation keeps the
        // renderer from sliding the entity over from where it was.
        if (e.getInterpolation() != null) e.getInterpolation().cancel();
        e.setOldPosAndRot();
    }

    /** Clap strength at a timer age. */
    public static float weight(float age) {
        // A clap spans ages 0 to 14 ticks; outside that window its weight is zero.
        if (age < 0F || age > 14F) return 0F;
        // A ramp-in whose eased input reaches 1 at age 6, multiplied by a ramp-out whose input
        // runs from age 7 to age 14.
        return CombatMovement.ease(age / 6F) * (1F - CombatMovement.ease((age - 7F) / 7F));
    }

    public static float blend(Entity e, float pt) {
        Minecraft mc = Minecraft.getInstance();
        Clap c = e == null ? null : CLAPS.get(e.getId());
        // Age is in ticks plus the partial tick, so the blend moves smoothly between ticks. With
        // no clap or no level, the blend is 0.
        return c == null || mc.level == null ? 0F : weight(mc.level.getGameTime() - c.born() + pt);
    }

    /** Third person: stores the clap blend and switches both arms to the clap pose, which
     * {@link #pose} then rotates. */
    public static void prepare(Entity e, AvatarRenderState s, float pt) {
        float t = blend(e, pt);
        s.setRenderData(CLAP, t);
        // Near-zero blends and invisible avatars keep their normal pose, but the blend is stored
        // anyway for pose() to read.
        if (t < 0.001F || s.isInvisible) return;
        s.rightArmPose = s.leftArmPose = CLAP_POSE.getValue();
        // No attack swing during the clap.
        s.attackTime = 0F;
        // Arms bend when no chest item is worn or when the chest item's sleeve style is above
        // zero.
        boolean bent = s.chestEquipment.isEmpty()
                || ClothingSleeves.style(s.chestEquipment) > 0;
        s.setRenderData(CastAnimations.BENT_ARMS, bent);
        // Both elbows bend to 95% of the clap blend.
        s.setRenderData(CastAnimations.BEND_RIGHT, 0.95F * t);
        s.setRenderData(CastAnimations.BEND_LEFT, 0.95F * t);
    }

    private static void pose(HumanoidModel<?> m, HumanoidRenderState s,
            HumanoidArm arm) {
        // With no stored blend this is 0, and the lerps leave the vanilla rotations unchanged.
        float t = s.getRenderDataOrDefault(CLAP, 0F);
        ModelPart part = arm == HumanoidArm.RIGHT ? m.rightArm : m.leftArm;
        // The arm rotations vanilla just wrote fade toward the clap's aim.
        float side = arm == HumanoidArm.RIGHT ? 1F : -1F;
        // Mirrored by side. At full blend both arms reach xRot -0.5, the right arm goes to yRot
        // -0.66 and zRot -0.1, and the left arm to +0.66 and +0.1.
        part.xRot = Mth.lerp(t, part.xRot, -0.5F);
        part.zRot = Mth.lerp(t, part.zRot, -side * 0.1F);
        part.yRot = Mth.lerp(t, part.yRot, -side * 0.66F);
        // Bent arms are drawn separately, so the model arm is hidden.
        if (Boolean.TRUE.equals(s.getRenderData(CastAnimations.BENT_ARMS)))
            part.visible = false;
    }

    /** First person: both arms blend from rest into the clap, drawn once for the main hand. */
    public static boolean hand(RenderHandEvent e) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || p.isInvisible()) return false;
        float t = blend(p, e.getPartialTick());
        if (t < 0.001F) return false;
        // The event is cancelled for both hands while the clap shows, so vanilla draws neither
        // hand. The return value reports whether the hand was taken over.
        e.setCanceled(true);
        if (e.getHand() != InteractionHand.MAIN_HAND) return true; // one clap draws both arms
        boolean slim = FirstPersonArms.slim(p);
        for (HumanoidArm arm : HumanoidArm.values()) {
            // The rest pose follows equip progress and flags the arm that is not the main arm.
            var rest = FirstPersonArms.rest(arm, slim, e.getEquipProgress(), 0F,
                    arm != p.getMainArm());
            // The clap target is built for each arm from one fixed set of values.
            var clap = FirstPersonArms.reach(arm,
                    new float[]{0.400F, -0.48F, -0.22F, 0.065F, -0.270F, -0.640F, 0.650F, -0.10F, 0F});
            // Each arm is drawn as its rest pose mixed toward the clap pose by the blend.
            FirstPersonArms.draw(p, e.getPoseStack(), e.getSubmitNodeCollector(), e.getPackedLight(),
                    arm, FirstPersonArms.mix(rest, clap, t));
        }
        return true;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        world();
        Minecraft mc = Minecraft.getInstance();
        // Nothing expires while the game is paused.
        if (mc.level == null || mc.isPaused()) return;
        long now = mc.level.getGameTime();
        // Both windows outlast what is visible: the clap weight ends at age 14 and the exchange
        // fade reaches zero at 18. Entries are therefore removed only after they have stopped
        // drawing anything.
        CLAPS.entrySet().removeIf(v -> now - v.getValue().born() > 15);
        EXCHANGES.removeIf(v -> now - v.born() > 18);
    }

    /** Rings and streaks around both positions of each recent exchange. */
    @SubscribeEvent
    public static void render(SubmitCustomGeometryEvent e) {
        world();
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn when there are no exchanges or while shadowPass() reports true.
        if (mc.level == null || EXCHANGES.isEmpty() || ShaderPackCompat.shadowPass()) return;
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Camera position used to cull exchanges by distance and to make the drawn geometry
        // camera-relative.
        Vec3 camera = e.getLevelRenderState().cameraRenderState.pos;
        var buffers = new GojoLayers.Buffers();
        PoseStack.Pose pose = e.getPoseStack().last();
        VertexConsumer vc = buffers.getBuffer(GojoShaders.filament());
        for (Exchange fx : EXCHANGES) {
            float age = mc.level.getGameTime() - fx.born() + pt;
            // Fades in over the first tick and out between ages 1 and 18; anything near zero is
            // skipped.
            float fade = (1F - OrbMath.smoothstep(1F, 18F, age)) * OrbMath.smoothstep(0F, 1F, age);
            if (fade < 0.001F) continue;
            for (Vec3 at : List.of(fx.from(), fx.to())) {
                // Ends more than 80 blocks from the camera are skipped; the distances are compared
                // squared.
                if (at.distanceToSqr(camera) > 80D * 80D) continue;
                var center = at.add(0, 0.9, 0).subtract(camera).toVector3f();
                // Radius starts at 0.38 and grows by up to 0.9 as the eased age reaches 12 ticks.
                float radius = 0.38F + CombatMovement.ease(age / 12F) * 0.9F;
                // Two rings drawn in perpendicular planes. The second ring is 80% of the radius
                // and dimmer, and its age-driven last argument runs in the opposite sense.
                OrbGeometry.ring(vc, pose, center, new Vector3f(1, 0, 0),
                        new Vector3f(0, 1, 0), radius, 0.022F * fade, 48,
                        OrbMath.argb(0xE9EBFF, 0.75F * fade), 0.025F, 5F, age * 0.16F);
                OrbGeometry.ring(vc, pose, center, new Vector3f(1, 0, 0),
                        new Vector3f(0, 0, 1), radius * 0.8F, 0.018F * fade, 40,
                        OrbMath.argb(0x9BAEFF, 0.6F * fade), 0.018F, 4F, -age * 0.12F);
                // Alternating filaments around the anchor.
                for (int j = 0; j < 10; j++) {
                    // Each streak has 8 points running from 0.9 below to 0.9 above the center.
                    int n = 8;
                    var pts = new Vector3f[n];
                    float[] widths = new float[n];
                    int[] colors = new int[n];
                    // Ten streaks are spaced evenly by angle, then offset by the caster id so
                    // different casters get different patterns.
                    float spin = j * Mth.TWO_PI / 10F + fx.seed() * 0.17F;
                    for (int i = 0; i < n; i++) {
                        float u = i / (float) (n - 1);
                        float a = spin + u * 0.6F + age * 0.025F;
                        // Along each streak the radius widens from 65% to 110% of the ring radius,
                        // and the z offset is squashed to 55%.
                        float r = radius * (0.65F + u * 0.45F);
                        pts[i] = new Vector3f(center).add(Mth.cos(a) * r, (u - 0.5F) * 1.8F,
                                Mth.sin(a) * r * 0.55F);
                        // Width is zero at both ends and largest mid-streak, following sin(u·π).
                        widths[i] = 0.015F * fade * Mth.sin(u * Mth.PI);
                        // Even and odd streaks alternate between two colors.
                        colors[i] = OrbMath.argb(j % 2 == 0 ? 0xBFA4FF : 0xB9EEFF, 0.8F * fade);
                    }
                    OrbGeometry.streak(vc, pose, pts, widths, colors, n, new Vector3f());
                }
            }
        }
        // Everything buffered in the loop is submitted once, at the end.
        buffers.submit(e.getSubmitNodeCollector(), e.getPoseStack());
    }

    private ClientBoogieWoogie() {}
}
