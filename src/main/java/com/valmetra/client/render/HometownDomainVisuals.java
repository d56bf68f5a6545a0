package com.valmetra.client.render;

import com.valmetra.client.ClientDomain;
import com.valmetra.client.ClientShrine;
import com.valmetra.client.PhotonAccents;
import com.valmetra.config.ClientConfig;
import com.valmetra.domain.DomainClash;
import com.valmetra.domain.DomainRules;
import com.valmetra.entity.ClashingDomain;
import com.valmetra.entity.UnlimitedVoidEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.UUID;

import mod.azure.azurelib.render.AzRendererPipelineContext;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** The hometown domain. From outside (or while the walls are still rising) it is a shell dome over
 *  a floor disc; from inside a closed dome it is the sky, the city (or the mutual-love room), snow,
 *  lamp glows and, once the dome is fully open, the cuts. */
public final class HometownDomainVisuals {
	public static void render(AzRendererPipelineContext<UUID, UnlimitedVoidEntity> c) {
		UnlimitedVoidEntity d = c.animatable();
		Minecraft mc = Minecraft.getInstance();
		float age = ClientDomain.visualAge(d, c.partialTick());

		float visible = DomainRules.visibility(age, d.closingAt());
		float floor = DomainRules.floor(age);
		float walls = DomainRules.walls(age);
		// Nothing is drawn at all, not even the barrier or the trails, while the floor or the
		// visibility is near zero.
		if (floor < 0.001f || visible < 0.001f) return;

		boolean inside = d.contains(mc.gameRenderer.mainCamera().position());
		Vector3f cam = mc.gameRenderer.mainCamera().position().subtract(d.position()).toVector3f();
		ClashPresentation.View presentation = ClashPresentation.view(d, c.partialTick());
		ClashingDomain clash = presentation.opponent();
		// In a clash only the visual host draws the shared scene.
		ClashingDomain host = d.clashing()
				? DomainClash.visualHost(d, mc.gameRenderer.mainCamera().position()) : null;
		// A non-host clash member returns here, before the barrier and clash trails, so the shared
		// scene is drawn only once.
		if (host != null && host != d) return;
		boolean mutual = clash != null && clash.mutualLove() && d.hometown();
		float progress = presentation.progress();
		// Only a stronger opponent takes the city over.
		boolean invadesCity = clash != null
				&& DomainClash.strength(clash) > DomainClash.strength(d);
		float clashBlend = invadesCity ? progress : 0f;
		Vector3f shellDirection = presentation.direction();
		GojoLayers.Buffers b = new GojoLayers.Buffers();
		PoseStack.Pose n = c.poseStack().last();
		// Runs 0 to 1 over the 40 ticks after closingAt.
		float closing = d.closing() ? OrbMath.clamp01((age - d.closingAt()) / 40f) : 0f;
		closeLoop:
		{
			// Overtaken exits the block early, but the barrier and trails below are still drawn.
			if (!inside || walls < 0.9999f || d.overtaken()) {
				// An overtaken hometown draws neither the shell nor its floor disc.
				if (d.overtaken()) break closeLoop;
				VertexConsumer dome = b.getBuffer(HometownShaders.shell());
				int rings = ClientConfig.segments(32, 16);
				int segs = ClientConfig.segments(96, 40);
				// The shell grows from the equator toward both poles. At walls = 0.5, cap is π/4
				// and each half reaches ±45°.
				float cap = walls * (float) (Math.PI / 2f);
				// sgn draws the upper and the mirrored lower half.
				for (int sgn : new int[]{-1, 1}) for (int i = 0; i < rings; i++) {
					for (int j = 0; j < segs; j++) {
						float p0 = sgn * cap * i / rings, p1 = sgn * cap * (i + 1) / rings;
						float a0 = (float) (Math.PI * 2 * j / segs), a1 = (float) (Math.PI * 2 * (j + 1) / segs);
						shell(dome, n, p0, a0, progress, visible, closing, d.broken());
						shell(dome, n, p0, a1, progress, visible, closing, d.broken());
						shell(dome, n, p1, a1, progress, visible, closing, d.broken());
						shell(dome, n, p1, a0, progress, visible, closing, d.broken());
					}
				}
				// The floor disc, tinted red by the clash progress.
				for (int j = 0; j < segs; j++) {
					float a0 = (float) (Math.PI * 2 * j / segs), a1 = (float) (Math.PI * 2 * (j + 1) / segs);
					// The disc radius matches the shell radius of 22.8.
					float r = 22.8f * floor;
					// Clash progress goes into the red channel only. At progress 1 that is
					// (int)(0.36·255) = 91.
					int ring = OrbMath.argb((int) (progress * 0.36f * 255) << 16, visible);
					// Each segment is a quad with the centre repeated, which draws one fan
					// triangle.
					OrbGeometry.vertex(dome, n, 0f, 0.02f, 0f, 0f, 0f, ring);
					OrbGeometry.vertex(dome, n, r * (float) Math.cos(a0), 0.02f, r * (float) Math.sin(a0), a0 / (float) (Math.PI * 2), 0f, ring);
					OrbGeometry.vertex(dome, n, r * (float) Math.cos(a1), 0.02f, r * (float) Math.sin(a1), a1 / (float) (Math.PI * 2), 0f, ring);
					OrbGeometry.vertex(dome, n, 0f, 0.02f, 0f, 0f, 0f, ring);
				}
				break closeLoop;
			}

			// THE SKY, one full-screen quad.
			VertexConsumer vc = b.getBuffer(d.mutualLove()
					? HometownShaders.loveSky() : HometownShaders.sky());
			// Sky stage: closing runs from -2 to -3, a mutual-love opponent sits at 2 + take-over,
			// otherwise it is the take-over itself.
			float axisClose = d.closing() ? -2f - closing : mutual ? 2f + clashBlend : clashBlend;
			// All four vertices sit at the origin and carry age and the sky stage as UV0; only UV1
			// tells the corners apart.
			int[][] corners = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
			for (int[] co : corners) {
				OrbGeometry.vertex(vc, n, 0f, 0f, 0f, age, axisClose,
						OrbMath.argb(clash != null && clashBlend > 0f ? presentation.tag() : 0xFFFFFF, visible),
						shellDirection.x, shellDirection.y, shellDirection.z);
				vc.setUv1(co[0], co[1]);
			}
			// The city fades in between ages 76 and 88.
			float cityVisibility = OrbMath.smoothstep(76f, 88f, age) * visible;
			if (clashBlend > 0f && presentation.weight(2) > 0f) {
				SoulDomainVisuals.chamber(b, c.poseStack(), age,
						cityVisibility * presentation.weight(2), clashBlend, true);
			}
			// A mutual love owns the room: no city, snow or cuts.
			if (d.mutualLove()) {
				MutualLoveGeometry.draw(b.getBuffer(HometownShaders.loveCity()), n,
						clashBlend, cityVisibility, shellDirection);
				break closeLoop;
			}

			// THE CITY.
			HometownCity.draw(b.getBuffer(HometownShaders.city()), n, clashBlend,
					cityVisibility, shellDirection);
			if (clashBlend > 0f && presentation.weight(3) > 0f) {
				MutualLoveGeometry.draw(b.getBuffer(HometownShaders.loveCity()), n,
						2f + clashBlend,
						cityVisibility * presentation.weight(3), shellDirection);
			}
			Camera here = mc.gameRenderer.mainCamera();
			Vector3f left = new Vector3f(here.leftVector()), up = new Vector3f(here.upVector());
			snow(b.getBuffer(HometownShaders.snow()), n, cam, left, up, age,
					cityVisibility * (1f - clashBlend), d.getId());
			glows(b.getBuffer(HometownShaders.snow()), n, cam, left, up, age,
					cityVisibility, clashBlend);

			// The cuts, once the dome is fully open.
			if (d.fullyOpen() && !DomainClash.neutralized(d)) {
				cuts(b, n, cam, d, age, visible);
			}
		}
		// The breaking barrier + the domain clash trails.
		if (d.closing()) {
			GlassBarrierVisuals.draw(b::getBuffer, n, age - d.closingAt(),
					visible, cam, inside);
		}
		ClashVisuals.drawGroup(b::getBuffer, n, d.position(), d,
				mc.level.getGameTime() + c.partialTick(), cam);
		b.submit(c.multiBufferSource());
	}

	/** One vertex of the dome shell at latitude p and longitude a, tinted red by the clash or,
	 *  while closing, by the barrier sweep. */
	static void shell(VertexConsumer vc, PoseStack.Pose n, float p, float a, float progress,
	                  float visible, float close, boolean broken) {
		float nx = (float) (Math.cos(p) * Math.cos(a)), ny = (float) Math.sin(p), nz = (float) (Math.cos(p) * Math.sin(a));
		float alpha = progress * 0.36f;
		// While closing, the barrier sweep replaces the clash tint.
		if (close > 0f) alpha = GlassBarrierVisuals.local(
				GlassBarrierVisuals.sweep(close), GlassBarrierVisuals.order(ny),
				broken ? 0.36f : 0f);
		OrbGeometry.vertex(vc, n, nx * 22.8f, ny * 22.8f, nz * 22.8f,
				a / (float) (Math.PI * 2), 0.5f + p / (float) Math.PI,
				OrbMath.argb((int) (alpha * 255) << 16, visible), nx, ny, nz);
	}

	/** Falling snow inside the dome, warmed near the lamps. */
	static void snow(VertexConsumer vc, PoseStack.Pose n, Vector3f cam, Vector3f left,
	                 Vector3f up, float age, float visible, int id) {
		int flakes = PhotonAccents.active() ? 280 : 420;
		for (int h = 0; h < flakes; h++) {
			if (!ClientConfig.decorative(h)) continue;
			int s = id * 313 + h * 7919;
			// Taking the square root of a uniform value spreads the flakes evenly by area over the
			// disc of radius 21.24.
			float r = 21.240002f * (float) Math.sqrt(OrbMath.hash01(s)), th = OrbMath.hash01(s + 1) * 6.2831855f;
			float x = r * (float) Math.cos(th) + 0.24f * (float) Math.sin(age * 0.026f + h);
			float z = r * (float) Math.sin(th) + 0.2f * (float) Math.cos(age * 0.018f + h * 0.7f);
			// Flakes fall from below the dome, capped in height.
			float ceil = Math.min(10.8f, (float) Math.sqrt(Math.max(1.0,
					Math.pow(22.64, 2.0) - x * x - z * z)));
			// A loop phase in [0, 1). At 0.005 to 0.008 per tick, one fall takes 125 to 200 ticks.
			float t = (age * (0.005f + OrbMath.hash01(s + 2) * 0.003f) + OrbMath.hash01(s + 3)) % 1.0f;
			float y = 0.1f + (1.0f - t) * ceil;
			// Flakes fade in over the first tenth of a fall and out over the last tenth.
			float a = visible * 0.62f * OrbMath.smoothstep(0.0f, 0.1f, t) * (1.0f - OrbMath.smoothstep(0.9f, 1.0f, t));
			float size = 0.025f + OrbMath.hash01(s + 4) * 0.05f;
			Vector3f origin = new Vector3f(x, y, z);

			// Flakes closer than about 1.22 blocks (the square root of 1.5) to the camera drop to
			// a quarter of their alpha.
			if (origin.distanceSquared(cam) < 1.5f) a *= 0.25f;
			// Near the lamps the flakes turn warm.
			float glow = lampGlow(x, y, z);
			OrbGeometry.card(vc, n, origin, new Vector3f(left).mul(size), new Vector3f(up).mul(size), 1f,
					OrbMath.argb(OrbMath.mixRgb(0xE6F4FA, 0xFFDDB0, Math.min(1.0f, glow)),
							Math.min(1.0f, a * (1.0f + 0.8f * glow))));
		}
	}

	// Sums the light cones of the high lamps at a point below them.
	private static float lampGlow(float x, float y, float z) {
		float field = 0;
		for (float[] l : HometownCity.LIGHTS) {
			if (l[1] < 3.5f || y > l[1]) continue;  // only high lamps, and only below them
			float dx = x - l[0], dz = z - l[2], dy = l[1] - y;
			float off = dx * dx + dz * dz;
			// The cone radius starts at 0.35 and widens by 0.42 per block below the lamp.
			float altitude = 0.35f + dy * 0.42f;
			field += l[3] * Math.max(0f, 1f - off / (altitude * altitude)) * (1f - dy / (l[1] + 0.5f) * 0.5f);
		}
		return field;
	}

	/** The lamps: a halo and a bright core per light, and for the higher lamps a light cone down
	 *  to the ground. Lights covered by the invading domain fade out. */
	static void glows(VertexConsumer vc, PoseStack.Pose n, Vector3f cam, Vector3f left,
	                  Vector3f up, float age, float visible, float clash) {
		if (visible < 0.01f) return;
		for (int i = 0; i < HometownCity.LIGHTS.length; i++) {
			float[] l = HometownCity.LIGHTS[i];
			Vector3f position = new Vector3f(l[0], l[1], l[2]);
			float localVisible = visible * (1f - ClashPresentation.coverage(
					position.x, position.y, position.z, clash));
			if (localVisible < 0.01f) continue;
			// Each LIGHTS row holds x, y, z, strength, then r, g, b in 0 to 1.
			int hue = (int) (l[4] * 255) << 16 | (int) (l[5] * 255) << 8 | (int) (l[6] * 255);
			// This is the same 3.5 threshold that lampGlow uses for high lamps.
			boolean neon = l[1] > 3.5f;
			// Flicker stays within ±3%.
			float flicker = 1.0f + 0.03f * (float) Math.sin(age * 0.9f + i * 2.1f)
					* (float) Math.sin(age * 0.37f + i);
			float reach = (neon ? 1.25f : 0.70f) * l[3] * flicker;
			OrbGeometry.card(vc, n, position, new Vector3f(left).mul(reach), new Vector3f(up).mul(reach), 1f,
					OrbMath.argb(hue, 0.42f * localVisible));
			OrbGeometry.card(vc, n, position, new Vector3f(left).mul(reach * 0.35f), new Vector3f(up).mul(reach * 0.35f),
					1f, OrbMath.argb(0xFFF6E6, 0.7f * localVisible));
			// A light cone to the ground, turned toward the camera.
			if (neon || l[1] >= 2.5f) {
				Vector3f toCam = new Vector3f(cam).sub(position);
				toCam.y = 0;
				// With the camera straight above or below, the flattened vector is near zero, so a
				// fixed axis keeps normalize finite.
				if (toCam.lengthSquared() < 1e-4f) toCam.set(0f, 0f, 1f);
				Vector3f side = new Vector3f(-toCam.z, 0, toCam.x).normalize();
				float top = 0.18f, bottom = neon ? 2.6f : 1.3f;
				int streak = OrbMath.argb(hue, (neon ? 0.13f : 0.09f) * localVisible * flicker);
				// A trapezoid that is 2·bottom wide on the ground and 0.36 wide at lamp height.
				vc.addVertex(n, position.x - side.x * bottom, 0.05f, position.z - side.z * bottom).setColor(streak).setUv(0, 0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT).setNormal(n, 0, 1, 0);
				vc.addVertex(n, position.x + side.x * bottom, 0.05f, position.z + side.z * bottom).setColor(streak).setUv(1, 0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT).setNormal(n, 0, 1, 0);
				vc.addVertex(n, position.x + side.x * top, position.y, position.z + side.z * top).setColor(streak).setUv(1, 1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT).setNormal(n, 0, 1, 0);
				vc.addVertex(n, position.x - side.x * top, position.y, position.z - side.z * top).setColor(streak).setUv(0, 1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT).setNormal(n, 0, 1, 0);
			}
		}
	}

	private static void cuts(GojoLayers.Buffers b, PoseStack.Pose n, Vector3f cam, UnlimitedVoidEntity d,
	                         float age, float visible) {
		// This uses game time, not age, so it shares a clock with the stroke birth times.
		long now = d.level().getGameTime();
		float partial = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
		for (ClientShrine.Stroke s : ClientShrine.strokes()) {
			if (s.shrineId() != d.getId()) continue;
			float local = (now - s.born()) + partial;
			// A stroke lasts 7 ticks and its alpha fades linearly to zero.
			if (local < 0f || local > 7f) continue;
			ShrineRenderer.domainCut(b::getBuffer, n, cam, new Vector3f(
					(float) (s.x() - d.getX()), (float) (s.y() - d.getY()), (float) (s.z() - d.getZ())),
					s.seed(), new Vec3(s.dx(), s.dy(), s.dz()), s.length(), visible * (1f - local / 7f));
		}
		// Ambient cuts, each shown for 5 of every 15 ticks at a new random spot.
		for (int i = 0; i < 26; i++) {
			if (!ClientConfig.decorative(i)) continue;
			// The 2.37 offset staggers the cuts so they don't flash together.
			float life = (age + i * 2.37f) % 15.0f;
			if (life >= 5.0f) continue;
			// The seed advances with each 15-tick cycle, so every showing picks a new spot. For
			// example, at i = 0 and age 31 this is cycle 2 at life 1.
			int s = d.getId() * 997 + i * 131 + (int) ((age + i * 2.37f) / 15.0f) * 7919;
			float r = 16.0f * (float) Math.sqrt(OrbMath.hash01(s));
			float th = OrbMath.hash01(s + 1) * 6.2831855f;
			ShrineRenderer.domainCut(b::getBuffer, n, cam, new Vector3f(
					r * (float) Math.cos(th), 0.5f + OrbMath.hash01(s + 2) * 7.0f,
					r * (float) Math.sin(th)), s, 0.8f + OrbMath.hash01(s + 3) * 2.0f,
					visible * (float) Math.sin(life / 5.0f * Math.PI));
		}
	}

	private HometownDomainVisuals() {}
}
