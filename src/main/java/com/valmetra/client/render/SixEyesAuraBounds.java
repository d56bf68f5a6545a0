/*
 * Turns a living entity into a yaw-rotated box for the aura, interpolated by the partial tick.
 * sample starts from the collision box and the body yaw. If mesh maps the entity to a name, sample
 * uses that mesh's vertex bounds instead, rotated and scaled into place. Otherwise it applies
 * fixed or form-based widening. load reads the mesh JSON, resolves each part's absolute pivot
 * through pivot, and encloses every vertex. A failed or empty load is cached as empty, so it is
 * not retried until the reload listener clears the map.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.client.ClientSukunaForm;
import com.valmetra.entity.CursedElephantEntity;
import com.valmetra.entity.CursedFlyEntity;
import com.valmetra.entity.DivineDogEntity;
import com.valmetra.entity.FlyingCursedSerpentEntity;
import com.valmetra.entity.MahoragaEntity;
import com.valmetra.entity.MaxElephantEntity;
import com.valmetra.entity.NueEntity;
import com.valmetra.entity.RainbowDragonEntity;
import com.valmetra.entity.RikaEntity;
import com.valmetra.entity.ShadowRabbitEntity;
import com.valmetra.entity.ShadowToadEntity;
import com.valmetra.entity.TigerFuneralEntity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executor;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;

import org.joml.Vector3fc;

/** Oriented bounds for the Six Eyes aura.
 *
 *  Entities with a mesh use bounds computed from the mesh vertices, cached per mesh
 *  and cleared on resource reload; others use their collision box, widened for some
 *  entities and for a player's Sukuna form. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class SixEyesAuraBounds {
    /**
     * A box standing on feet, with width along the yawed x axis, depth along the yawed z axis and
     * yaw in radians.
     */
    public record Shape(Vec3 feet, float width, float height, float depth, float yaw) {
        public Vec3 center() {
            return feet.add(0, height * 0.5F, 0);
        }

        /** Half extent of the oriented box projected onto the given direction. */
        public float projectedHalfSpan(Vector3fc direction) {
            // Each side length is weighted by the absolute dot product of its axis with direction,
            // then the sum is halved. With yaw 0 and direction (1, 0, 0) the result is width / 2.
            // It is a true half span only for a unit direction.
            float sin = Mth.sin(yaw), cos = Mth.cos(yaw);
            return 0.5F * (width * Math.abs(direction.x() * cos + direction.z() * sin)
                    + depth * Math.abs(direction.x() * sin - direction.z() * cos)
                    + height * Math.abs(direction.y()));
        }

        /**
         * Returns the largest of the three sizes.
         */
        public float extent() {
            return Math.max(height, Math.max(width, depth));
        }
    }

    public static Shape sample(LivingEntity entity, float partial) {
        AABB box = entity.getBoundingBox();
        // Starts from the interpolated position, shifts by the box centre's offset from the
        // entity, then drops half the box height. This makes feet the bottom centre of the box
        // even when the box is off-centre.
        Vec3 feet = entity.getPosition(partial)
                .add(box.getCenter().subtract(entity.position()))
                .subtract(0, box.getYsize() * 0.5, 0);
        float width = (float) box.getXsize();
        float height = (float) box.getYsize();
        float depth = (float) box.getZsize();
        // Interpolates body yaw the short way around and converts it to radians.
        float yaw = Mth.rotLerp(partial, entity.yBodyRotO, entity.yBodyRot) * Mth.DEG_TO_RAD;
        String mesh = mesh(entity);
        if (mesh != null) {
            // Cached mesh vertex bounds; the collision box stays the lower limit.
            AABB loaded = MESH_BOUNDS.computeIfAbsent(mesh,
                    SixEyesAuraBounds::load).orElse(null);
            // An empty cached result falls through, keeping the plain collision box with no
            // widening.
            if (loaded != null) {
                float scale = entity.getScale();
                Vec3 center = loaded.getCenter();
                Vec3 root = entity.getPosition(partial);
                // Rotates the mesh bounds' horizontal centre by yaw and scales it. The vertical
                // offset is (1.501 − maxY) × scale; for example, maxY 1.5 and scale 2 give 0.002.
                feet = root.add(
                        (Mth.cos(yaw) * center.x + Mth.sin(yaw) * center.z) * scale,
                        (1.501D - loaded.maxY) * scale,
                        (Mth.sin(yaw) * center.x - Mth.cos(yaw) * center.z) * scale);
                // Each size is at least the collision-box size, so a mesh smaller than the box
                // never shrinks the aura.
                width = Math.max(width, (float) loaded.getXsize() * scale);
                height = Math.max(height, (float) loaded.getYsize() * scale);
                depth = Math.max(depth, (float) loaded.getZsize() * scale);
            }
        } else if (entity instanceof RikaEntity) {
            // Rika and Mahoraga widen only horizontally; their height is unchanged.
            width *= 1.80F;
            depth *= 1.70F;
        } else if (entity instanceof MahoragaEntity) {
            width *= 1.85F;
            depth *= 1.30F;
        } else if (entity instanceof Player player) {
            // Grows by up to a quarter as the player blends into Sukuna's form.
            float form = 1.0F + 0.25F * ClientSukunaForm.blend(player.getUUID(), partial);
            width *= form;
            depth *= form;
            height *= form;
        }
        return new Shape(feet, width, height, depth, yaw);
    }

    /**
     * Returns a mesh file name for mesh-backed types, choosing the divine dog's file by white().
     * Any other type returns null.
     */
    private static String mesh(LivingEntity entity) {
        return switch (entity) {
            case RainbowDragonEntity ignored -> "rainbow_dragon";
            case FlyingCursedSerpentEntity ignored -> "flying_cursed_serpent";
            case CursedElephantEntity ignored -> "cursed_elephant";
            case CursedFlyEntity ignored -> "cursed_fly";
            case NueEntity ignored -> "nue";
            case MaxElephantEntity ignored -> "max_elephant";
            case TigerFuneralEntity ignored -> "tiger_funeral";
            case DivineDogEntity dog -> dog.white() ? "divine_dog_white" : "divine_dog_black";
            case ShadowToadEntity ignored -> "shadow_toad";
            case ShadowRabbitEntity ignored -> "shadow_rabbit";
            default -> null;
        };
    }

    /**
     * Reads meshes/<name>.json. It expects a bones object with pivot and parent entries, and a
     * parts object mapping bone names to face arrays whose v lists hold vertex triples.
     */
    private static Optional<AABB> load(String mesh) {
        try (BufferedReader reader = Minecraft.getInstance().getResourceManager()
                .openAsReader(ValmeTra.id("meshes/" + mesh + ".json"))) {
            JsonObject data = JsonParser.parseReader(reader).getAsJsonObject();
            JsonObject bones = data.getAsJsonObject("bones");
            Map<String, Vec3> pivots = new HashMap<>();
            AABB bounds = null;
            for (Map.Entry<String, JsonElement> part : data.getAsJsonObject("parts").entrySet()) {
                Vec3 pivot = pivot(part.getKey(), bones, pivots);
                for (JsonElement faceElement : part.getValue().getAsJsonArray()) {
                    for (JsonElement vertexElement : faceElement.getAsJsonObject().getAsJsonArray("v")) {
                        JsonArray v = vertexElement.getAsJsonArray();
                        // The vertex offset is added to the part's absolute pivot, and the sum is
                        // scaled by 1/16.
                        Vec3 at = pivot.add(v.get(0).getAsDouble(), v.get(1).getAsDouble(),
                                v.get(2).getAsDouble()).scale(0.0625D);
                        // Starts from null, so a file with no vertices yields an empty Optional.
                        bounds = bounds == null ? new AABB(at, at) : bounds.minmax(new AABB(at, at));
                    }
                }
            }
            return Optional.ofNullable(bounds);
        } catch (IOException | RuntimeException failure) {
            // Catching RuntimeException also covers malformed JSON and missing keys, which then
            // log once and cache empty.
            ValmeTra.LOGGER.warn("Using collision bounds for Six Eyes aura of {}", mesh, failure);
            return Optional.empty();
        }
    }

    /**
     * A bone's absolute pivot is its own pivot plus its parent's, recursing until the parent is
     * JSON null. Results are memoised in the per-load cache. A missing bone or parent key throws,
     * and load catches it.
     */
    private static Vec3 pivot(String name, JsonObject bones, Map<String, Vec3> cache) {
        Vec3 cached = cache.get(name);
        if (cached != null) return cached;
        JsonObject bone = bones.getAsJsonObject(name);
        JsonElement parent = bone.get("parent");
        JsonArray at = bone.getAsJsonArray("pivot");
        Vec3 result = parent.isJsonNull() ? Vec3.ZERO : pivot(parent.getAsString(), bones, cache);
        result = result.add(at.get(0).getAsDouble(), at.get(1).getAsDouble(), at.get(2).getAsDouble());
        cache.put(name, result);
        return result;
    }

    @SubscribeEvent
    public static void reload(AddClientReloadListenersEvent event) {
        // The listener has nothing to prepare, so it waits at the barrier and then clears the
        // cache on the apply executor. Meshes are then read again on first use.
        event.addListener(ValmeTra.id("six_eyes_aura_bounds"),
                (PreparableReloadListener.SharedState state, Executor loadExecutor,
                        PreparableReloadListener.PreparationBarrier barrier, Executor applyExecutor) ->
                        barrier.wait(null).thenRunAsync(MESH_BOUNDS::clear, applyExecutor));
    }

    /**
     * An empty Optional marks a mesh that was already tried and had no usable bounds.
     */
    private static final Map<String, Optional<AABB>> MESH_BOUNDS = new HashMap<>();

    private SixEyesAuraBounds() {}
}
