/*
 * Reshapes living entities on the client while a prison realm entity is releasing or capturing
 * them. Each client tick rebuilds two maps of those realms keyed by victim id, and shape() turns
 * the matching realm's age into a translation and a uniform scale. A render-state modifier
 * attaches that Shape to each living entity's render state. From there, hide() skips near-zero
 * sizes, apply() moves and scales the pose, bounds() widens culling boxes, and camera() lets a
 * first-person view follow a release. Release is checked before capture when an entity appears in
 * both maps.
 */
package com.valmetra.client;

import com.valmetra.ValmeTra;
import com.valmetra.client.render.PrisonVisualModel;
import com.valmetra.entity.PrisonRealmEntity;
import com.valmetra.prison.PrisonRules;
import com.google.common.reflect.TypeToken;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientPrisonRelease {
    /**
     * The capture pull eases over the 20 ticks of realm age between PULL_FROM and PULL_TO.
     */
    public static final float PULL_FROM = 57.600002F;
    public static final float PULL_TO = 77.600006F;

    /**
     * offset runs from the entity's own interpolated position to where its feet are drawn; capture
     * tells a capture shape from a release shape.
     */
    public record Shape(Vec3 offset, float scale, float age, boolean capture) {
    }

    /** Eased capture pull between PULL_FROM and PULL_TO, in ticks. */
    public static float pull(float age) {
        return PrisonRules.smooth(PULL_FROM, PULL_TO, age);
    }

    /**
     * Key under which the shape, or null, is stored in each render state.
     */
    public static final ContextKey<Shape> SHAPE = new ContextKey<>(
            ValmeTra.id("prison_release"));
    /**
     * Realms in phase 5, keyed by victim id; when two realms share a victim, the one iterated last
     * wins.
     */
    private static final Map<Integer, PrisonRealmEntity> GATES = new HashMap<>();
    /**
     * Realms in phase 2, keyed the same way.
     */
    private static final Map<Integer, PrisonRealmEntity> CAPTURES = new HashMap<>();
    /**
     * Level the maps were built from; entities in any other level get no shape and their ordinary
     * bounds.
     */
    private static Level lastLevel;

    private ClientPrisonRelease() {
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        // The maps are cleared even when there is no level, so no entries survive once the level
        // is gone.
        GATES.clear();
        CAPTURES.clear();
        lastLevel = level;
        if (level == null) return;
        for (Entity entity : level.entitiesForRendering()) {
            if (entity instanceof PrisonRealmEntity realm && !realm.isRemoved()) {
                if (realm.phase() == 5) {
                    GATES.put(realm.victim(), realm);
                } else if (realm.phase() == 2) {
                    CAPTURES.put(realm.victim(), realm);
                }
            }
        }
    }

    public static Shape shape(LivingEntity entity, float partial) {
        if (entity.level() != lastLevel) return null;
        PrisonRealmEntity gate = GATES.get(entity.getId());
        if (gate != null && !gate.isRemoved()) {
            float age = PrisonVisualModel.age(gate, partial);
            // At 60 ticks of age the release is over and the body is drawn normally again.
            if (age >= 60) return null;
            // The body grows out of the prison's eye back to its own position.
            float progress = PrisonRules.releaseBody(age);
            float scale = progress;
            Vec3 end = entity.getPosition(partial);
            Vec3 centre = gate.getPosition(partial).add(0,
                    PrisonRealmEntity.eyeHeight(5, age), 0);
            // At progress 0 the body's centre sits at the eye with scale 0. At progress 1 the
            // centre is the entity's mid-height, so the foot equals its position and the offset is
            // zero.
            Vec3 visualCentre = centre.lerp(end.add(0, entity.getBbHeight() * .5, 0), progress);
            // The foot is the visual centre minus half the scaled height, which keeps the scaled
            // body centred on that point.
            Vec3 foot = visualCentre.subtract(0, entity.getBbHeight() * .5 * scale, 0);
            return new Shape(foot.subtract(end), scale, age, false);
        }
        return capture(entity, partial);
    }

    /** The body shrinks and is pulled into the prison's eye while sealing. */
    private static Shape capture(LivingEntity entity, float partial) {
        PrisonRealmEntity vessel = CAPTURES.get(entity.getId());
        if (vessel == null || vessel.isRemoved()) return null;
        float age = PrisonVisualModel.age(vessel, partial);
        float amount = pull(age);
        // Before PULL_FROM the pull is 0 and no shape is produced.
        if (amount <= 0) return null;
        // Floored at 0.001 so the pose scale never becomes 0.
        float scale = Math.max(.001f, 1 - amount);
        Vec3 end = entity.getPosition(partial);
        Vec3 eye = vessel.getPosition(partial)
                .add(0, PrisonRealmEntity.eyeHeight(2, age), 0);
        Vec3 visualCentre = end.add(0, entity.getBbHeight() * .5, 0)
                .lerp(eye, Math.min(1, amount * 1.15f));
        Vec3 foot = visualCentre.subtract(0, entity.getBbHeight() * .5 * scale, 0);
        return new Shape(foot.subtract(end), scale, age, true);
    }

    /** Widens the render bounds to cover the prison so the moved body is not culled. */
    public static AABB bounds(Entity entity, AABB ordinary) {
        if (entity.level() != lastLevel) return ordinary;
        PrisonRealmEntity gate = GATES.get(entity.getId());
        if (gate == null) gate = CAPTURES.get(entity.getId());
        if (gate == null || gate.isRemoved()) return ordinary;
        // Union of the entity's box and the realm's box, grown by 0.5 on every side.
        return ordinary.minmax(gate.getBoundingBox()).inflate(.5);
    }

    @SubscribeEvent
    public static void register(RegisterRenderStateModifiersEvent event) {
        event.registerEntityModifier(new TypeToken<LivingEntityRenderer<LivingEntity,
                LivingEntityRenderState, ?>>() {
        }, (entity, state) -> {
            // The partial tick is clamped to 0..1 before shaping.
            Shape shape = shape(entity, Math.clamp(state.partialTick, 0, 1));
            state.setRenderData(SHAPE, shape);
            // No name tag while the body is being reshaped.
            if (shape != null) state.nameTag = null;
        });
    }

    @SubscribeEvent
    public static void hide(RenderLivingEvent.Pre<?, ?, ?> event) {
        Shape shape = event.getRenderState().getRenderData(SHAPE);
        // Below 0.005 scale the entity is not drawn, so a capture disappears once its pull passes
        // 0.995.
        if (shape != null && shape.scale() < .005f) event.setCanceled(true);
    }

    public static void apply(LivingEntityRenderState state, PoseStack pose) {
        Shape shape = state.getRenderData(SHAPE);
        if (shape == null) return;
        // Translating before scaling keeps the offset in unscaled world units.
        pose.translate(shape.offset().x, shape.offset().y, shape.offset().z);
        float scale = Math.max(.001f, shape.scale());
        pose.scale(scale, scale, scale);
    }

    /** In first person the camera follows the body during release, but not during capture. */
    public static Vec3 camera(Vec3 normal, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !mc.options.getCameraType().isFirstPerson()) return normal;
        Shape shape = shape(mc.player, partial);
        // With scale 0.5 and an eye height of 1.62, the camera drops a further 0.81 beyond the
        // offset, matching the shrunken body's eye.
        return shape == null || shape.capture() ? normal : normal.add(shape.offset())
                .add(0, mc.player.getEyeHeight() * (shape.scale() - 1), 0);
    }
}
