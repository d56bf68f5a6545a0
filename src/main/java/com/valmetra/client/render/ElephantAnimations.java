/*
 * Loads rotation keyframe clips from one JSON resource once, caches them, and adds weighted
 * samples of them onto model bones. apply chooses what to blend from the render state: idle and
 * walk fade out as the raise weight rises, raise and torrent fade in with it, and appear and
 * recall play on top at full weight. pose locates the keys around a time, eases between them and
 * adds the result, converted from degrees to radians and scaled by weight, to each bone's
 * rotation. reload clears the cache so the next pose reads the file again.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.unimi.dsi.fastutil.doubles.Double2DoubleFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mod.azure.azurelib.animation.easing.AzEasingTypes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/** Data-driven animation interpreter for the Max Elephant clips.
 *
 * Clips are rotation-only, with key values in degrees. Pose layers are added by weight on top
 * of the bones' current rotation.
 */
public final class ElephantAnimations {
    private ElephantAnimations() {
    }

    private record Key(float time, float x, float y, float z) {
    }

    private record Clip(float length, boolean loop, Map<String, List<Key>> bones) {
    }

    /**
     * Null until the first load and after reload.
     */
    private static Map<String, Clip> clips;

    /**
     * Shared sine ease-in-out transformer used by ease.
     */
    private static final Double2DoubleFunction EASE = AzEasingTypes.EASE_IN_OUT_SINE.buildTransformer(null);

    /** Drops the cached clips so they are read again on next use. */
    public static void reload() {
        clips = null;
    }

    private static Map<String, Clip> clips() {
        if (clips != null) {
            return clips;
        }
        Map<String, Clip> result = new HashMap<>();
        // Expected layout: clips → name → length, loop and bones → bone → array of [time, [x, y,
        // z]]. Any failure is rethrown and leaves the cache null, so the next call retries.
        try (var r = Minecraft.getInstance().getResourceManager().openAsReader(ValmeTra.id("animations/max_elephant.json"))) {
            JsonObject root = JsonParser.parseReader(r).getAsJsonObject().getAsJsonObject("clips");
            for (var clipEntry : root.entrySet()) {
                JsonObject clip = clipEntry.getValue().getAsJsonObject();
                Map<String, List<Key>> tracks = new HashMap<>();
                for (var bone : clip.getAsJsonObject("bones").entrySet()) {
                    List<Key> keys = new ArrayList<>();
                    for (JsonElement value : bone.getValue().getAsJsonArray()) {
                        JsonArray keyArray = value.getAsJsonArray();
                        JsonArray vec = keyArray.get(1).getAsJsonArray();
                        keys.add(new Key(keyArray.get(0).getAsFloat(), vec.get(0).getAsFloat(),
                                vec.get(1).getAsFloat(), vec.get(2).getAsFloat()));
                    }
                    tracks.put(bone.getKey(), List.copyOf(keys));
                }
                result.put(clipEntry.getKey(), new Clip(clip.get("length").getAsFloat(),
                        clip.get("loop").getAsBoolean(), Map.copyOf(tracks)));
            }
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot load Max Elephant animations", ex);
        }
        return clips = Map.copyOf(result);
    }

    /** Ease-in-out sine of the value clamped to [0,1]. */
    private static float ease(float value) {
        return (float) EASE.get(Math.clamp(value, 0f, 1f));
    }

    /** Add one clip sampled at `time` into the named bones, scaled by `weight`. */
    private static void pose(Map<String, ModelPart> rig, String name, float time, float weight) {
        if (weight <= 0f) {
            return;
        }
        Clip clip = clips().get(name);
        // Looping clips wrap and others clamp: length 2 and time 2.5 sample 0.5 when looping and 2
        // otherwise.
        float t = clip.loop ? time % clip.length : Math.clamp(time, 0f, clip.length);
        for (var track : clip.bones.entrySet()) {
            ModelPart bone = rig.get(track.getKey());
            if (bone == null) {
                continue;
            }
            List<Key> keys = track.getValue();
            // prev ends as the last key before t and next as the first at or after it; past the
            // last key both are the last key, holding the final pose.
            Key prev = keys.getFirst();
            Key next = prev;
            for (Key key : keys) {
                if (key.time >= t) {
                    next = key;
                    break;
                }
                next = key;
                prev = key;
            }
            // Equal times give f = 0; keys at 0 and 1 with t = 0.25 give ease(0.25).
            float f = next.time > prev.time ? ease((t - prev.time) / (next.time - prev.time)) : 0f;
            // Added rather than set, so clips stack on the bones' current rotation.
            bone.xRot += Mth.lerp(f, prev.x, next.x) * Mth.DEG_TO_RAD * weight;
            bone.yRot += Mth.lerp(f, prev.y, next.y) * Mth.DEG_TO_RAD * weight;
            bone.zRot += Mth.lerp(f, prev.z, next.z) * Mth.DEG_TO_RAD * weight;
        }
    }

    public static void apply(Map<String, ModelPart> rig, ShikigamiRenderer.State s) {
        float cast = s.waterAge;   // repurposed: cast progress
        float raise = s.waterPose; // repurposed: stance weight (1 = raised to cast)
        // Clip time is in seconds, ticks divided by 20.
        pose(rig, "elephant.idle", s.ageInTicks / 20f, 1f - raise);
        // Walk weight saturates at a walk speed of one third.
        pose(rig, "elephant.walk", s.walkAnimationPos * 0.12f,
                Math.min(1f, s.walkAnimationSpeed * 3f) * (1f - raise));
        if (raise > 0f) {
            // Sampled at a fixed 0.4 seconds to hold the raised stance.
            pose(rig, "elephant.raise", 0.4f, raise);
            if (cast > 8f) {
                // The torrent starts 8 ticks into the cast.
                pose(rig, "elephant.torrent", (cast - 8f) / 20f, raise);
            }
        }
        if (s.ageInTicks < 32f) {
            // The appear clip plays during the first 32 ticks, 1.6 seconds.
            pose(rig, "elephant.appear", s.ageInTicks / 20f, 1f);
        }
        if (s.recall > 0f) {
            // Recall progress is scaled by 3 to give the clip time.
            pose(rig, "elephant.recall", s.recall * 3f, 1f);
        }
    }
}
