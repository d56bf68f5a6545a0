package com.valmetra.client;

import com.valmetra.entity.PurpleEntity;
import com.valmetra.entity.RedEntity;
import com.valmetra.geto.GetoData;
import com.valmetra.mahito.TransfiguredData;
import com.valmetra.mixin.CameraFovAccessor;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Positions the photon accent effects are pinned to, keyed by name, plus a
 * queue of one-shot bursts for the renderer to poll.
 */
public final class PhotonAnchors {

	// Effect kinds.
	public static final int FIST = 0;
	/**
	 * Kind values are compared only by equality and need not follow declaration order; each must
	 * stay unique.
	 */
	public static final int RED_HELD = 5;
	public static final int CAST_BLUE = 6;
	public static final int CAST_RED = 7;
	public static final int CAST_MERGE = 8;
	public static final int CAST_IMPACT = 9;
	public static final int PURE_LOVE_HIT = 10;
	public static final int SOUL_HIT = 11;
	public static final int BLACK_FLASH = 1;
	public static final int DIVERGENT = 2;
	public static final int SLASH_CUT = 3;
	public static final int SHRINE_CUT = 4;
	public static final int DASH_MIST = 20;
	public static final int GETO_SWALLOW = 21;
	public static final int MAHITO_GATHER = 22;
	public static final int SOUL_RUPTURE = 23;
	public static final int RIKA_RIFT = 24;
	public static final int ICE_SHATTER = 25;
	public static final int DABURA_LIGHT = 26;
	public static final int DABURA_DARK = 27;
	public static final int DABURA_GLINT = 28;
	public static final int DABURA_CONTACT = 29;
	public static final int BLOOD_SUPERNOVA = 30;
	public static final int DABURA_STEP_TRAIL = 31;
	public static final int DABURA_STEP_PULSE = 32;
	public static final int BLOOD_PIERCING = 33;
	public static final int TELEPORT_OUT = 12;
	public static final int TELEPORT_IN = 13;
	public static final int BOOGIE_SWAP = 14;
	public static final int GETO_GATHER = 15;
	public static final int GETO_EMERGE = 16;
	public static final int PUNCH_CONTACT = 17;
	public static final int ELEPHANT_BOLT = 18;
	public static final int SHADOW_POOL = 19;

	/** Anchors not updated within this many nanoseconds are no longer fresh. */
	public static final long STALE_NANOS = 150_000_000L;

	/**
	 * One mutable instance per key, overwritten in place by every anchor call, so a holder of the
	 * reference sees later updates.
	 */
	public static final class Anchor {
		/** World-space position; used directly when !firstPerson. */
		public final Vector3f pos = new Vector3f();
		/** Hand-view space position; rotated through the current camera when
		 * read, so first-person anchors follow the view. */
		private final Vector3f handView = new Vector3f();
		/** Entity the anchor belongs to; null skips the presence checks. */
		private Entity source;
		public int kind;
		/** Colour, or the source's phase for phase-gated kinds. */
		public int color;
		public float strength;
		public boolean firstPerson;
		public long updated;

		/**
		 * Returns a new vector each call. First-person anchors are reprojected through the current
		 * camera here, because the stored pos is only a snapshot from store time.
		 */
		public Vector3f position() {
			if (!firstPerson) return new Vector3f(pos);
			var camera = Minecraft.getInstance().gameRenderer.mainCamera();
			Vector3f world = handToWorld(handView, camera);
			Vec3 eye = camera.position();
			return world.add((float) eye.x, (float) eye.y, (float) eye.z);
		}
	}

	/**
	 * Size is 0 when the four-argument burst overload is used.
	 */
	public record Burst(int kind, Vec3 pos, Vector3f dir, int seed, float size) {}

	/**
	 * Entries are never removed one by one, only by clear(); fresh() decides whether an entry
	 * still counts.
	 */
	private static final Map<String, Anchor> ANCHORS = new HashMap<>();
	private static final ArrayDeque<Burst> BURSTS = new ArrayDeque<>();

	private PhotonAnchors() {}

	public static boolean wanted() {
		return PhotonAccents.active();
	}

	public static void anchor(String key, int kind, int color, float strength, Vector3f view, boolean firstPerson) {
		anchor(key, kind, color, strength, view, firstPerson, null);
	}

	/** Stores a camera-relative position; first-person positions are taken
	 * through the current model-view matrix. Skipped during shadow passes. */
	public static void anchor(String key, int kind, int color, float strength, Vector3f view, boolean firstPerson, Entity source) {
		if (!wanted() || ShaderPackCompat.shadowPass()) return;
		var camera = Minecraft.getInstance().gameRenderer.mainCamera();
		// Reusing the entry for the key keeps existing Anchor references live.
		Anchor stored = anchors().computeIfAbsent(key, k -> new Anchor());
		if (firstPerson) {
			// handView is only refreshed for first-person anchors; position() ignores it
			// otherwise.
			RenderSystem.getModelViewMatrixCopy().transformPosition(view, stored.handView);
		}
		Vec3 eye = camera.position();
		// First-person offsets go through the field-of-view rescale; world anchors take the view
		// offset as-is.
		Vector3f p = firstPerson ? handToWorld(stored.handView, camera) : new Vector3f(view);
		stored.pos.set((float) (eye.x + p.x), (float) (eye.y + p.y), (float) (eye.z + p.z));
		stored.kind = kind;
		stored.color = color;
		stored.strength = strength;
		stored.firstPerson = firstPerson;
		stored.source = source;
		stored.updated = System.nanoTime();
	}

	/**
	 * Hand-view to world offset: x and y are rescaled from the HUD field of
	 * view to the camera's, then rotated by the camera.
	 */
	private static Vector3f handToWorld(Vector3f eye, Camera camera) {
		float hudFov = ((CameraFovAccessor) camera).gojo$hudFov();
		// With camera FOV 90 and HUD FOV 70: tan(45°)/tan(35°) = 1/0.700 ≈ 1.43. Depth z is left
		// unscaled.
		double ratio = Math.tan(Math.toRadians(camera.getFov() * 0.5))
				/ Math.tan(Math.toRadians(hudFov * 0.5));
		float s = (float) ratio;
		Vector3f screen = new Vector3f(eye.x * s, eye.y * s, eye.z);
		return screen.rotate(camera.rotation());
	}

	public static Map<String, Anchor> anchors() {
		return ANCHORS;
	}

	public static void worldAnchor(String key, int kind, int phase, float strength, Vec3 at, Entity source) {
		if (!wanted() || ShaderPackCompat.shadowPass()) return;
		Anchor stored = anchors().computeIfAbsent(key, k -> new Anchor());
		stored.pos.set((float) at.x, (float) at.y, (float) at.z);
		stored.kind = kind;
		stored.color = phase;
		stored.strength = strength;
		stored.firstPerson = false;
		stored.source = source;
		stored.updated = System.nanoTime();
	}

	public static Anchor get(String key) {
		return anchors().get(key);
	}

	/** Whether the anchor was updated recently and its source, if any, still
	 * backs it. */
	public static boolean fresh(Anchor anchor) {
		// Compares a nanoTime difference, which stays valid across wraparound; the cutoff is 150
		// ms.
		if (anchor == null || System.nanoTime() - anchor.updated >= STALE_NANOS) return false;
		var mc = Minecraft.getInstance();
		// Counts as first person only when the camera is on the local player in a first-person
		// camera type.
		boolean firstPerson = mc.getCameraEntity() == mc.player && mc.options.getCameraType().isFirstPerson();
		if (anchor.firstPerson && !firstPerson) return false;
		if (anchor.source != null) {
			if (anchor.source.isRemoved()) return false;
			// Phase-gated kinds end once the source has moved to another phase.
			if ((anchor.kind == GETO_GATHER || anchor.kind == GETO_EMERGE || anchor.kind == GETO_SWALLOW)
					&& (!anchor.source.hasData(GetoData.PHASE)
						|| anchor.source.getData(GetoData.PHASE) != anchor.color)) return false;
			if (anchor.kind == MAHITO_GATHER
					&& (!anchor.source.hasData(TransfiguredData.PHASE)
						|| anchor.source.getData(TransfiguredData.PHASE) != anchor.color)) return false;
			// Stays -1 for sources that are neither PurpleEntity nor RedEntity, so the view-mode
			// check below only applies to those two.
			int owner = -1;
			if (anchor.source instanceof PurpleEntity pp) {
				if (!pp.isCasting()) return false;
				owner = pp.getOwnerEntityId();
			}
			if (anchor.source instanceof RedEntity rr) {
				if (!rr.isHeld()) return false;
				owner = rr.getOwnerEntityId();
			}
			// The local player's own cast only shows in the matching view mode.
			if (mc.player != null && owner == mc.player.getId()
					&& anchor.firstPerson != firstPerson) {
				return false;
			}
		}
		return true;
	}

	public static boolean discardOnStop(Anchor anchor) {
		// Geto gather/emerge anchors are kept, as are world anchors with no source; every other
		// anchor is dropped.
		return anchor.kind != GETO_GATHER && anchor.kind != GETO_EMERGE && (anchor.firstPerson || anchor.source != null);
	}

	public static void burst(int kind, Vec3 pos, Vector3f dir, int seed) {
		burst(kind, pos, dir, seed, 0);
	}

	public static void burst(int kind, Vec3 pos, Vector3f dir, int seed, float size) {
		if (!wanted()) return;
		// The queue is capped at 64; further bursts are dropped until pollBurst drains it. dir is
		// copied so callers may reuse their vector.
		if (BURSTS.size() < 64) BURSTS.add(new Burst(kind, pos, new Vector3f(dir), seed, size));
	}

	public static Burst pollBurst() {
		return BURSTS.poll();
	}

	public static void clear() {
		ANCHORS.clear();
		BURSTS.clear();
	}
}
