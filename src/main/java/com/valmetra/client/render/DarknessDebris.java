/*
 * Builds the geometry for a dark debris effect. trail draws twisting strands between two points
 * that advance and fade with age, and burst throws shards outward from a center over LIFETIME
 * ticks. Both draw a dark tube into mesh and a thinner light tube into glow, with strand and shard
 * counts passed through ClientConfig.effectCount. Per-shard variation comes from OrbMath.hash01
 * and WorldEnergyMesh.direction keyed by seed + i * 977 rather than a live random source.
 */
package com.valmetra.client.render;

import com.valmetra.config.ClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Vector3f;

final class DarknessDebris {
	static final int LIFETIME = 28;

	static void trail(VertexConsumer mesh, VertexConsumer glow,
			PoseStack.Pose pose, Vector3f from, Vector3f to, float age) {
		// Alpha falls smoothly from 1 at age 3 to 0 at age 16.
		float alpha = 1 - OrbMath.smoothstep(3, 16, age);
		// Skips trails that are nearly invisible or shorter than about 0.28 blocks.
		if (alpha < 0.005F || from.distanceSquared(to) < 0.08F) return;
		var axis = new Vector3f(to).sub(from).normalize();
		var basis = OrbGeometry.basis(axis);
		float length = from.distance(to);
		// The drawn span runs from back to front along the line: at age 2 it is 0 to 0.54, at age
		// 10 about 0.69 to 1, so it grows out and then retracts toward the end.
		float front = Math.min(1, 0.12F + age * 0.21F);
		float back = Math.max(0, front - (1 - age / 19.0F) * 0.66F);
		int strands = ClientConfig.effectCount(5);
		for (int strand = 0; strand < strands; strand++) {
			var path = new Vector3f[9];
			for (int i = 0; i < path.length; i++) {
				float t = back + (front - back) * i / (path.length - 1);
				float a = t * 8 + strand * 2.4F - age * 0.12F;
				// The sin(πt) factor makes the radius zero at both ends, so strands pinch at from
				// and to and swell between.
				float r = (0.10F + 0.35F * t) * (float) Math.sin(Math.PI * t);
				path[i] = new Vector3f(from).fma(t * length, axis)
						.fma(r * (float) Math.cos(a), basis[0])
						.fma(r * (float) Math.sin(a), basis[1]);
			}
			WorldEnergyMesh.tube(mesh, pose, path, 0.080F, 0x00100D17, alpha * 0.75F);
			WorldEnergyMesh.tube(glow, pose, path, 0.024F, 0x00D9B995, alpha * 0.36F);
		}
	}

	static void burst(VertexConsumer mesh, VertexConsumer glow,
			PoseStack.Pose pose, Vector3f center, float age, int seed) {
		// Nothing is drawn outside the 0–28 tick window.
		if (age < 0 || age >= LIFETIME) return;
		// Travel eases out and reaches 1 at age 22.
		float travel = OrbMath.easeOutCubic(OrbMath.clamp01(age / 22));
		float fade = 1 - OrbMath.smoothstep(13, 28, age);
		int count = ClientConfig.effectCount(28);
		for (int i = 0; i < count; i++) {
			int key = seed + i * 977;
			var dir = WorldEnergyMesh.direction(key);
			float scale = 0.150F + 0.420F * OrbMath.hash01(key + 31);
			// Final distance per shard lies between 2.35 and 7.95 blocks, scaled by travel.
			float distance = travel * (2.35F + 5.60F * OrbMath.hash01(key + 13));
			var at = new Vector3f(center).fma(distance, dir)
					.add(0, -0.0028F * age * age, 0);
			var spin = WorldEnergyMesh.direction(key + 61);
			// Each shard tumbles about its own hashed axis at a hashed rate per tick.
			var up = new Vector3f(dir).rotateAxis(age
					* (0.150F + 0.190F * OrbMath.hash01(key + 2)), spin.x, spin.y, spin.z);
			var basis = OrbGeometry.basis(up);
			// The tip and three base corners form a tetrahedron whose four faces get slightly
			// different dark shades.
			var tip = new Vector3f(at).fma(scale * 1.32F, up);
			var a = new Vector3f(at).fma(-0.75F * scale, up).fma(0.53F * scale, basis[0]);
			var b = new Vector3f(at).fma(-0.71F * scale, up).fma(0.49F * scale, basis[1]);
			var c = new Vector3f(at).fma(-0.66F * scale, up)
					.fma(-0.46F * scale, basis[0]).fma(-0.28F * scale, basis[1]);
			triangle(mesh, pose, tip, a, b, OrbMath.argb(0x08070B, fade));
			triangle(mesh, pose, tip, b, c, OrbMath.argb(0x191421, fade));
			triangle(mesh, pose, tip, c, a, OrbMath.argb(0x100D16, fade));
			triangle(mesh, pose, a, c, b, OrbMath.argb(0x292230, fade));
			// The tail is longest early, 1.30 behind at travel 0 and 0.18 at travel 1.
			var tail = new Vector3f(at).fma(-(0.18F + 1.12F * (1 - travel)), dir);
			WorldEnergyMesh.tube(mesh, pose, new Vector3f[] {
					tail, new Vector3f(tail).lerp(tip, 0.68F), tip },
					scale * 0.29F, 0x00100D18, fade * 0.48F);
			// Only every third shard gets a glow streak.
			if (i % 3 == 0) WorldEnergyMesh.tube(glow, pose,
					new Vector3f[] { a, new Vector3f(a).lerp(tip, 0.54F), tip },
					0.016F, 0x00BE9B77, fade * 0.50F);
		}
	}

	private static void triangle(VertexConsumer vc, PoseStack.Pose pose,
			Vector3f a, Vector3f b, Vector3f c, int color) {
		var normal = new Vector3f(b).sub(a).cross(new Vector3f(c).sub(a)).normalize();
		vertex(vc, pose, a, color, normal);
		vertex(vc, pose, b, color, normal);
		vertex(vc, pose, c, color, normal);
		// The third vertex is repeated so each triangle fills a four-vertex quad slot.
		vertex(vc, pose, c, color, normal);
	}

	private static void vertex(VertexConsumer vc, PoseStack.Pose pose,
			Vector3f p, int color, Vector3f n) {
		OrbGeometry.vertex(vc, pose, p.x, p.y, p.z, 0.5F, 0.5F, color, n.x, n.y, n.z);
	}

	private DarknessDebris() {}
}
