/*
 * Renders the spit projectile as three layered effects submitted through GojoLayers: a
 * camera-facing glow billboard, a small animated plasma sphere and a tapering streak trailing
 * opposite the flight direction. extractRenderState stores the normalized velocity. submit builds
 * the entity-to-camera vector and a view basis that the three draws share.
 */
package com.valmetra.client.render;

import com.valmetra.entity.CursedSpitEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Vector3f;

public final class CursedSpitRenderer
		extends EntityRenderer<CursedSpitEntity, CursedSpitRenderer.State> {
	public static final class State extends EntityRenderState {
		public Vector3f direction = new Vector3f(0, 0, 1);
	}

	public CursedSpitRenderer(EntityRendererProvider.Context c) { super(c); }

	@Override public State createRenderState() { return new State(); }

	@Override public void extractRenderState(
			CursedSpitEntity e, State s, float pt) {
		super.extractRenderState(e, s, pt);
		s.direction = e.getDeltaMovement().normalize().toVector3f();
	}

	@Override public void submit(State s, PoseStack p, SubmitNodeCollector collector,
							  CameraRenderState camera) {
		// Vector from the projectile to the camera in the entity's local frame, used to face the
		// billboard, sphere shading and streak toward the viewer.
		var cam = new Vector3f((float) (camera.pos.x - s.x), (float) (camera.pos.y - s.y),
				(float) (camera.pos.z - s.z));
		var center = new Vector3f();
		// Passes a copy so cam stays as computed for the sphere and streak calls below, whatever
		// basis does with its argument.
		var view = OrbGeometry.basis(new Vector3f(cam));
		// Adapts GojoLayers.submit, with its fixed argument 10, to RedVisuals.Target so each draw
		// below names only a render type and a drawer.
		RedVisuals.Target target = (type, drawer) -> GojoLayers.submit(
				collector, p, type, 10, drawer::accept);
		target.draw(GojoShaders.glow(), (pose, vc) -> OrbGeometry.billboard(
				vc, pose, center, view[0], view[1], 0.34F, 0xAF398FFF));
		target.draw(GojoShaders.plasmaSphere(BlueSphereLayer.WHITE),
				(pose, vc) -> OrbGeometry.sphere(vc, pose, 0, 0, 0, 0.13F, 8, 16, cam,
						0x0055ACFF, 0.95F, stage -> 1, s.ageInTicks * 0.14F, 0.3F));
		target.draw(GojoShaders.filament(), (pose, vc) -> {
			// The tail sits 0.6 blocks behind the head; the streak widens from 0.008 at the tail
			// to 0.07 at the head.
			var tail = new Vector3f(s.direction).mul(-0.60F);
			OrbGeometry.streak(vc, pose, new Vector3f[] { tail, new Vector3f() },
					new float[] { 0.008F, 0.07F },
					new int[] { 0x003C7EFF, 0xD6B6E6FF }, 2, cam);
		});
	}
}
