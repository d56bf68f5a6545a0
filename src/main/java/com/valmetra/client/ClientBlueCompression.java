/*
 * Drives a client-only squash-and-shear effect on living entities being pulled by
 * AmplifiedBlueEntity sources. handle records each server heartbeat as a timed source on a
 * per-target Pull. tick expires those sources and eases the Pull toward the strongest one. extract
 * copies a partial-tick blend into the render state under SHAPE, and apply reads it back to
 * transform the pose stack. All state sits in PULLS, which is tied to lastLevel and wiped whenever
 * the client level changes.
 */
package com.valmetra.client;

import com.valmetra.ValmeTra;
import com.valmetra.entity.AmplifiedBlueEntity;
import com.valmetra.network.BlueCompressionPayload;
import com.google.common.reflect.TypeToken;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EnderDragonRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientBlueCompression {
    /**
     * amount is the blended 0..1 strength and pivot the body's mid-height. direction is the
     * smoothed pull vector, of which apply uses only x and z. time is a per-entity phase for the
     * flutter.
     */
    public record Shape(float amount, float pivot, Vec3 direction, float time) {}
    public static final ContextKey<Shape> SHAPE = new ContextKey<>(ValmeTra.id("blue_compression_shape"));
    /**
     * A source stays live for 9 game ticks after its last payload, so the server must resend
     * within that window or tick drops it.
     */
    private static final int HEARTBEAT_LIFE = 9;
    /**
     * Keyed by target UUID; each Pull also stores the network id, so a different id under the same
     * UUID replaces the Pull.
     */
    private static final Map<UUID, Pull> PULLS = new HashMap<>();
    private static Level lastLevel;

    public static void handle(BlueCompressionPayload p) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || p.sourceId() < 0 || p.targetId() < 0 || !Float.isFinite(p.amount())) return;
        if (lastLevel != level) { PULLS.clear(); lastLevel = level; }
        Pull result = PULLS.get(p.target());
        if (result == null || result.entityId != p.targetId()) {
            // New targets beyond 512 are ignored rather than evicting older ones.
            if (PULLS.size() >= 512) return;
            result = new Pull(p.targetId()); PULLS.put(p.target(), result);
        }
        // At 16 sources, only sources already present may refresh.
        if (result.sources.size() >= 16 && !result.sources.containsKey(p.sourceId())) return;
        // A payload at game tick 100 keeps its source live until tick 109.
        result.sources.put(p.sourceId(), new Source(level.getGameTime() + HEARTBEAT_LIFE, Mth.clamp(p.amount(), 0F, 1F)));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Clearing and returning here keeps a Pull from resolving entity ids against a different
        // world.
        if (mc.level != lastLevel || mc.level == null) { PULLS.clear(); lastLevel = mc.level; return; }
        if (mc.isPaused()) return;
        long now = mc.level.getGameTime();
        Iterator<Map.Entry<UUID, Pull>> iterator = PULLS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Pull> entry = iterator.next();
            Pull result = entry.getValue();
            Entity entity = mc.level.getEntity(result.entityId);
            // A Pull whose entity is not loaded keeps decaying toward zero. One whose id now holds
            // another UUID or a dead entity is removed at once.
            if (entity == null || entity.getUUID().equals(entry.getKey()) && entity.isAlive()) {
                // Removes sources that have expired or whose id now resolves to a non-blue entity.
                // Unloaded source ids survive until they expire.
                result.sources.entrySet().removeIf(source -> source.getValue().until() <= now || mc.level.getEntity(source.getKey()) != null && !(mc.level.getEntity(source.getKey()) instanceof AmplifiedBlueEntity));
                float goal = 0F;
                Vec3 aim = Vec3.ZERO;
                // The strongest live source decides both the amount and the direction.
                if (entity instanceof LivingEntity living) for (int source : result.sources.keySet()) if (mc.level.getEntity(source) instanceof AmplifiedBlueEntity blue && blue.isRemoved()) continue; else if (mc.level.getEntity(source) instanceof AmplifiedBlueEntity blue) {
                    Vec3 toward = blue.getCenter().subtract(living.getBoundingBox().getCenter());
                    // Weight is the sent amount times formation times remaining collapse, e.g. 0.8
                    // × 0.5 × (1 − 0.25) = 0.3.
                    float value = result.sources.get(source).amount() * blue.getFormProgress(0F) * (1F - blue.getCollapseProgress(0F));
                    if (value > goal) { goal = value; aim = toward.lengthSqr() < 1.0E-6D ? Vec3.ZERO : toward.normalize(); }
                }
                result.previous = result.amount;
                result.previousDirection = result.direction;
                // The amount rises faster than it falls: toward a goal of 1 from 0 it goes 0.3
                // then 0.51, while dropping from 1 to 0 it goes 0.78 then about 0.61.
                result.amount += (goal - result.amount) * (goal > result.amount ? 0.3F : 0.22F);
                // The direction is lerped without renormalizing, so its length shrinks while it
                // swings between sources or fades once none remain.
                result.direction = result.direction.lerp(aim, 0.3);
                if (result.amount < 0.003F && result.sources.isEmpty()) iterator.remove();
            } else iterator.remove();
        }
    }

    @SubscribeEvent
    public static void register(RegisterRenderStateModifiersEvent event) {
        event.registerEntityModifier(new TypeToken<LivingEntityRenderer<LivingEntity, LivingEntityRenderState, ?>>() {}, ClientBlueCompression::extract);
        event.registerEntityModifier(EnderDragonRenderer.class, ClientBlueCompression::extract);
    }

    public static void extract(LivingEntity entity, EntityRenderState state) {
        Shape shape = null;
        Pull result = PULLS.get(entity.getUUID());
        // These checks stop a Pull from another world, or from an older entity with this UUID,
        // being applied.
        if (entity.level() == lastLevel && result != null && result.entityId == entity.getId()) {
            float partial = Mth.clamp(state.partialTick, 0F, 1F);
            float amount = Mth.lerp(partial, result.previous, result.amount);
            // Adding id × 0.73 to the time puts neighbouring entities' flutter out of phase.
            if (amount > 0.003F) shape = new Shape(amount, entity.getBbHeight() * 0.5F, result.previousDirection.lerp(result.direction, partial), entity.tickCount + partial + entity.getId() * 0.73F);
        }
        state.setRenderData(SHAPE, shape);
    }

    public static void apply(EntityRenderState state, PoseStack poses) {
        Shape shape = state.getRenderData(SHAPE);
        if (shape == null) return;
        float amount = Mth.clamp(shape.amount(), 0F, 1F);
        // At full amount the flutter reaches 0.025. It is added to the x scale and subtracted from
        // the z scale, so the two widths pulse in opposition.
        float flutter = Mth.sin(shape.time() * 0.95F) * 0.025F * amount;
        // Shear toward the pull and squash around the body's mid-height.
        poses.translate(0F, shape.pivot(), 0F);
        // In JOML naming, m10 and m12 add y times the factor to x and z. Points therefore lean
        // toward the pull in proportion to their height from the pivot.
        poses.mulPose(new Matrix4f().m10((float) shape.direction().x * 0.18F * amount).m12((float) shape.direction().z * 0.18F * amount));
        // At full amount and zero flutter the body is scaled to 0.52 wide, 0.40 tall and 0.50
        // deep. The surrounding translations centre both scale and shear on the pivot.
        poses.scale(1F - 0.48F * amount + flutter, 1F - 0.60F * amount, 1F - 0.50F * amount - flutter);
        poses.translate(0F, -shape.pivot(), 0F);
    }

    private record Source(long until, float amount) {}
    private static final class Pull {
        /**
         * previous and previousDirection keep the last tick's values so extract can blend by
         * partial tick.
         */
        final int entityId; final Map<Integer, Source> sources = new HashMap<>(); float previous; float amount; Vec3 previousDirection = Vec3.ZERO; Vec3 direction = Vec3.ZERO;
        Pull(int id) { entityId = id; }
    }
    private ClientBlueCompression() {}
}
