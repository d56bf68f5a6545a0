/*
 * Reads named rotation clips from a JSON resource on first use, caches them, and adds their
 * weighted rotations onto a map of model parts keyed by bone name. The JSON holds clips, each with
 * length, loop and bones, and each bone is a list of [time, [x, y, z]] keys in seconds and
 * degrees. apply decides which clips play and at what weight from a ShikigamiRenderer.State: idle
 * always plays, and run, sit, bite, the pounce phases, appear and recall are layered on top.
 */
package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.unimi.dsi.fastutil.doubles.Double2DoubleFunction;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mod.azure.azurelib.animation.easing.AzEasingTypes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/**
 * Self-contained interpreter for the Tiger Funeral clips: loads rotation keyframes from
 * animations/tiger_funeral.json and adds them, eased and weighted, onto named model parts.
 */
public final class TigerAnimations {

	/**
	 * time is in seconds; x, y and z are rotations in degrees.
	 */
	private record Key(float time, float x, float y, float z) {}
	private record Clip(float length, boolean loop, Map<String, List<Key>> bones) {}

	private static final Double2DoubleFunction EASE = AzEasingTypes.EASE_IN_OUT_SINE.buildTransformer(null);
	/**
	 * Stays null until the first pose call and again after reload.
	 */
	private static Map<String, Clip> clips;

	private TigerAnimations() {
	}

	/** Drops the cached clips so they are read again on next use. */
	public static void reload() {
		clips = null;
	}

	/**
	 * The cache is assigned only after the whole file parses, so a failure throws an
	 * IllegalStateException and leaves clips null, and the next call tries again.
	 */
	private static Map<String, Clip> clips() {
		if (clips != null) {
			return clips;
		}
		Map<String, Clip> result = new HashMap<>();
		try (BufferedReader reader = Minecraft.getInstance().getResourceManager()
			.openAsReader(ValmeTra.id("animations/tiger_funeral.json"))) {
			JsonObject root = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("clips");
			for (Map.Entry<String, JsonElement> clipEntry : root.entrySet()) {
				JsonObject clipJson = clipEntry.getValue().getAsJsonObject();
				Map<String, List<Key>> bones = new HashMap<>();
				JsonObject bonesJson = clipJson.getAsJsonObject("bones");
				for (Map.Entry<String, JsonElement> boneEntry : bonesJson.entrySet()) {
					List<Key> keys = new ArrayList<>();
					for (JsonElement element : boneEntry.getValue().getAsJsonArray()) {
						JsonArray key = element.getAsJsonArray();
						JsonArray rotation = key.get(1).getAsJsonArray();
						keys.add(new Key(key.get(0).getAsFloat(), rotation.get(0).getAsFloat(),
							rotation.get(1).getAsFloat(), rotation.get(2).getAsFloat()));
					}
					// Keys keep the file's order; pose's key search assumes they are sorted by
					// ascending time.
					bones.put(boneEntry.getKey(), List.copyOf(keys));
				}
				result.put(clipEntry.getKey(), new Clip(clipJson.get("length").getAsFloat(),
					clipJson.get("loop").getAsBoolean(), Map.copyOf(bones)));
			}
		} catch (Exception ex) {
			throw new IllegalStateException("Cannot load Tiger Funeral animations", ex);
		}
		return clips = Map.copyOf(result);
	}

	private static float ease(float value) {
		return (float) EASE.get(Math.clamp(value, 0.0F, 1.0F));
	}

	/**
	 * Adds rotation, so the result stacks on whatever the part already holds. A weight of 0 or
	 * less skips the clip.
	 */
	private static void pose(Map<String, ModelPart> rig, String name, float time, float weight) {
		if (weight <= 0.0F) {
			return;
		}
		Clip clip = clips().get(name);
		// A looping clip wraps (length 2 and time 5.3 give 1.3); a non-looping clip holds its end.
		float t = clip.loop ? time % clip.length : Math.clamp(time, 0.0F, clip.length);
		for (Map.Entry<String, List<Key>> track : clip.bones.entrySet()) {
			ModelPart bone = rig.get(track.getKey());
			// Tracks for bones absent from the rig are ignored.
			if (bone == null) {
				continue;
			}
			List<Key> keys = track.getValue();
			// Finds the keys on either side of t. With keys at 0, 0.5 and 1 and t = 0.7, prev is
			// 0.5, next is 1 and the fraction is 0.4 before easing. Before the first key or after
			// the last, prev and next are the same key and frac is 0.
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
			float frac = next.time > prev.time ? ease((t - prev.time) / (next.time - prev.time)) : 0.0F;
			bone.xRot += Mth.lerp(frac, prev.x, next.x) * Mth.DEG_TO_RAD * weight;
			bone.yRot += Mth.lerp(frac, prev.y, next.y) * Mth.DEG_TO_RAD * weight;
			bone.zRot += Mth.lerp(frac, prev.z, next.z) * Mth.DEG_TO_RAD * weight;
		}
	}

	public static void apply(Map<String, ModelPart> rig, ShikigamiRenderer.State s) {
		// The run weight rises with speed and drops to zero as sit reaches 1.
		float walk = Math.min(1.0F, s.walkAnimationSpeed * 2.3F) * (1.0F - s.sit);
		boolean pounce = s.pounce >= 0.0F;
		// While a pounce runs (pounce ≥ 0), run, sit and bite are suppressed.
		float free = pounce ? 0.0F : 1.0F;
		pose(rig, "tiger.idle", s.ageInTicks / 20.0F, 1.0F);
		pose(rig, "tiger.run", s.walkAnimationPos * 0.10F, walk * free);
		// Sit holds the single frame at 0.45 s and fades in by s.sit.
		pose(rig, "tiger.sit", 0.45F, s.sit * free);
		rig.get("body").y += 3.0F * s.sit;
		if (s.bite > 0.0F && !pounce) {
			// (14 − bite) / 20 maps bite = 14 to clip time 0 and bite = 4 to 0.5 s.
			pose(rig, "tiger.bite", (14.0F - s.bite) / 20.0F, 1.0F);
		}
		if (pounce) {
			if (s.landing >= 0.0F) {
				float fade = 1.0F - ease(s.landing / 8.0F);
				// The air clip's time stays pounce − landing − 8, which keeps the frame reached
				// when landing began if both counters advance together, and the clip fades out
				// over 8 landing ticks. Pounce 20 with landing 4 gives time 0.4 s and fade 1 −
				// ease(0.5) = 0.5.
				pose(rig, "tiger.air", Math.max(0.0F, s.pounce - s.landing - 8.0F) / 20.0F, fade);
				pose(rig, "tiger.land", s.landing / 20.0F, 1.0F);
				// The body dips and returns in a half sine over the first 8 landing ticks, peaking
				// at 1.8 when landing is 4.
				rig.get("body").y += Mth.sin(Math.clamp(s.landing / 8.0F, 0.0F, 1.0F) * Mth.PI) * 1.8F;
			} else if (s.pounce < 8.0F) {
				pose(rig, "tiger.prepare", s.pounce / 20.0F, 1.0F);
				// The crouch ramps to 1.8 over the 8 prepare ticks, and the air branch below
				// starts from that same 1.8 and decays to 0 over 3 ticks, so the body does not
				// jump at tick 8.
				rig.get("body").y += ease(s.pounce / 8.0F) * 1.8F;
			} else {
				pose(rig, "tiger.air", (s.pounce - 8.0F) / 20.0F, 1.0F);
				rig.get("body").y += 1.8F * (1.0F - ease((s.pounce - 8.0F) / 3.0F));
			}
		}
		if (s.ageInTicks < 32.0F) {
			// The appear clip plays only during the first 32 ticks, which is 1.6 s of clip time.
			pose(rig, "tiger.appear", s.ageInTicks / 20.0F, 1.0F);
		}
		if (s.recall > 0.0F) {
			pose(rig, "tiger.recall", s.recall * 3.0F, 1.0F);
		}
	}
}
