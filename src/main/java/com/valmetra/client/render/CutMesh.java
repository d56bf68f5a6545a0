/*
 * Cuts captured box geometry into pieces. Capture records vertices fed to it as a VertexConsumer,
 * cubes groups them into six-quad boxes, slice clips each box against a list of planes in turn,
 * and draw emits the surviving faces relative to a pivot. clip keeps each polygon's part where p·n
 * ≤ limit, gathers the crossing points, and when something was cut off closes the hole with a cap
 * polygon ordered by angle around the points' centroid. Cap faces carry a flag so draw can render
 * them apart from original surfaces.
 */
package com.valmetra.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

/**
 * Clips captured cube meshes against planes and closes each cut with a cap
 * face built from the intersection points.
 */
public final class CutMesh {
	/**
	 * A vertex with position, texture coordinates and normal; mix interpolates all three, giving
	 * this vertex at t = 0 and b at t = 1.
	 */
	public record V(Vec3 p, float u, float v, Vec3 n) {
		V mix(V b, double t) {
			return new V(p.lerp(b.p, t), (float) (u + (b.u - u) * t),
					(float) (v + (b.v - v) * t), n.lerp(b.n, t));
		}
	}
	public record Face(List<V> vertices, boolean cap) {}
	public record Plane(Vec3 n, double limit) {}

	public static List<Face> clip(List<Face> faces, Plane plane) {
		var out = new ArrayList<Face>();
		var edge = new ArrayList<Vec3>();
		boolean removed = false;
		for (Face face : faces) {
			var poly = new ArrayList<V>();
			var list = face.vertices;
			for (int i = 0; i < list.size(); i++) {
				var a = list.get(i); var b = list.get((i + 1) % list.size());
				// Signed distance to the plane; vertices within 1e-6 on the far side still count
				// as kept, so points lying on the plane are not cut.
				double da = a.p.dot(plane.n) - plane.limit;
				double db = b.p.dot(plane.n) - plane.limit;
				boolean ia = da <= 1.0E-6, ib = db <= 1.0E-6;
				// Set when any vertex is outside, so a cap is added only when the plane actually
				// removed geometry.
				if (!ia) removed = true;
				if (ia) poly.add(a);
				if (ia != ib) {
					// The crossing sits where the signed distance reaches zero: da = 0.3, db =
					// -0.1 gives t = 0.75.
					var hit = a.mix(b, da / (da - db));
					poly.add(hit);
					// Neighbouring faces share edges and yield the same crossing point, so
					// near-duplicates are kept once.
					if (edge.stream().noneMatch(p -> p.distanceToSqr(hit.p) < 1.0E-10))
						edge.add(hit.p);
				}
			}
			// Faces left with fewer than three vertices were fully removed.
			if (poly.size() >= 3) out.add(new Face(List.copyOf(poly), face.cap));
		}
		if (removed && edge.size() >= 3) {
			Vec3 centre = Vec3.ZERO;
			for (Vec3 p : edge) centre = centre.add(p);
			centre = centre.scale(1.0 / edge.size());
			// Uses Y as the helper axis unless the normal is mostly vertical, then X, so the cross
			// product never collapses; u and v span the cutting plane.
			Vec3 u = plane.n.cross(Math.abs(plane.n.y) < 0.9
					? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).normalize();
			Vec3 v = plane.n.cross(u).normalize(), c = centre;
			// Sorting by angle around the centroid forms a proper polygon when the section is
			// convex, as it is for a box cut by planes.
			edge.sort(Comparator.comparingDouble(p -> Math.atan2(
					p.subtract(c).dot(v), p.subtract(c).dot(u))));
			var cap = new ArrayList<V>();
			for (Vec3 p : edge) {
				var d = p.subtract(c);
				// Cap UVs map in-plane offsets around (0.33, 0.5) with scales 0.30 and 0.35, so a
				// point one unit along u gets u = 0.63.
				cap.add(new V(p, (float) (0.33 + d.dot(u) * 0.30),
						(float) (0.5 + d.dot(v) * 0.35), plane.n));
			}
			out.add(new Face(List.copyOf(cap), true));
		}
		return out;
	}

	public static List<Face> slice(List<List<Face>> cubes, List<Plane> planes) {
		var out = new ArrayList<Face>();
		for (var cube : cubes) {
			var f = cube;
			for (var plane : planes) {
				// Planes are applied one after another; once a box has no faces left the remaining
				// planes are skipped.
				f = clip(f, plane);
				if (f.isEmpty()) break;
			}
			out.addAll(f);
		}
		return List.copyOf(out);
	}

	public static Vec3 centre(List<Face> faces) {
		Vec3 p = Vec3.ZERO; int count = 0;
		for (Face f : faces) for (V v : f.vertices) { p = p.add(v.p); count++; }
		// An empty list returns ZERO rather than dividing by zero.
		return count == 0 ? Vec3.ZERO : p.scale(1.0 / count);
	}

	public static void draw(List<Face> faces, boolean caps, VertexConsumer vc,
			PoseStack.Pose pose, Vec3 pivot, int color, int light) {
		for (Face f : faces) if (f.cap == caps) {
			var p = f.vertices;
			// Fan-triangulates each polygon and sends every triangle as a quad with its last
			// vertex repeated, so an n-sided face yields n - 2 degenerate quads.
			for (int i = 1; i < p.size() - 1; i++) {
				emit(p.getFirst(), vc, pose, pivot, color, light);
				emit(p.get(i), vc, pose, pivot, color, light);
				emit(p.get(i + 1), vc, pose, pivot, color, light);
				emit(p.get(i + 1), vc, pose, pivot, color, light);
			}
		}
	}

	private static void emit(V v, VertexConsumer vc, PoseStack.Pose pose, Vec3 pivot,
			int color, int light) {
		var p = v.p.subtract(pivot);
		vc.addVertex(pose, (float) p.x, (float) p.y, (float) p.z).setColor(color)
				.setUv(v.u, v.v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
				.setNormal(pose, (float) v.n.x, (float) v.n.y, (float) v.n.z);
	}

	/** Records submitted vertices so they can be regrouped into cubes of quads. */
	public static final class Capture implements VertexConsumer {
		private final List<V> data = new ArrayList<>();
		private boolean dropped;

		@Override public VertexConsumer addVertex(float x, float y, float z) {
			// Recomputed on every vertex: past 48,000 vertices new ones are discarded and their UV
			// and normal calls are ignored too.
			dropped = data.size() >= 48_000;
			if (!dropped) data.add(new V(new Vec3(x, y, z), 0, 0, new Vec3(0, 1, 0)));
			return this;
		}
		@Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
		@Override public VertexConsumer setColor(int color) { return this; }
		@Override public VertexConsumer setUv(float u, float v) {
			// UV and normal patch the most recent vertex; calls before any vertex or after a
			// dropped one are ignored.
			if (!dropped && !data.isEmpty()) { var p = data.getLast(); data.set(data.size() - 1, new V(p.p, u, v, p.n)); }
			return this;
		}
		@Override public VertexConsumer setUv1(int u, int v) { return this; }
		@Override public VertexConsumer setUv2(int u, int v) { return this; }
		@Override public VertexConsumer setNormal(float x, float y, float z) {
			if (!dropped && !data.isEmpty()) { var p = data.getLast(); data.set(data.size() - 1, new V(p.p, p.u, p.v, new Vec3(x, y, z))); }
			return this;
		}
		@Override public VertexConsumer setLineWidth(float w) { return this; }

		public List<List<Face>> cubes() {
			var result = new ArrayList<List<Face>>();
			// Each box is 24 vertices, six quads of four; a trailing partial group keeps only
			// whole quads, e.g. 30 vertices give one full box and a one-face box.
			for (int start = 0; start + 3 < data.size(); start += 24) {
				var faces = new ArrayList<Face>();
				for (int i = start; i < Math.min(start + 24, data.size()) - 3; i += 4)
					faces.add(new Face(List.copyOf(data.subList(i, i + 4)), false));
				result.add(List.copyOf(faces));
			}
			return result;
		}
	}

	private CutMesh() {}
}
