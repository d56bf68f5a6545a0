/*
 * Draws dark flames and a trail behind Rika during entity rendering. capture() runs while the
 * render state is extracted: it appends at most one sample per tick to a per-entity history kept
 * in a WeakHashMap and copies it into the state, so submit() works only from state. submit() finds
 * the camera in the layer's local space by inverting the pose, computes one fade factor, positions
 * flame anchors on animated bones, and emits flames plus three trail bands. flame() and the trail
 * both end in ribbon(), which builds camera-facing strips with soft edges.
 */
package com.valmetra.client.render;

import com.valmetra.client.ShaderPackCompat;
import com.valmetra.config.ClientConfig;
import com.valmetra.entity.RikaEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Dark flames rising from anchor points on Rika's bones, plus a fading trail
 * of ribbons and flames along her recently recorded positions.
 */
public final class RikaShadowLayer extends RenderLayer<RikaRenderer.State, RikaModel> {
  /** One recorded position of Rika, with its time and movement strength. */
  public record Sample(Vec3 position, float time, float power) {}
  /** Trail sample lifetime, in ticks. */
  private static final float LIFETIME = 16f;

  /**
   * Samples ordered oldest first; new ones go at the tail.
   */
  private static final class History { final ArrayDeque<Sample> points = new ArrayDeque<>(); }
  /**
   * Weak keys let the history of an unloaded entity be collected with it.
   */
  private static final Map<RikaEntity, History> HISTORY = new WeakHashMap<>();

  public RikaShadowLayer(RenderLayerParent<RikaRenderer.State, RikaModel> parent) {
    super(parent);
  }

  /** Records Rika's position for the trail, at most once per tick. */
  public static void capture(RikaEntity rika, RikaRenderer.State state, float partial) {
    // Reset first so every early return leaves an empty trail in the state.
    state.shadowSeed = rika.getId();
    state.shadowTrail = List.of();
    var minecraft = Minecraft.getInstance();
    // 4096 is 64 blocks squared; out of range, invisible or dead entities lose their history.
    if (minecraft.player == null || rika.distanceToSqr(minecraft.player) > 4096
        || rika.isInvisible() || !rika.isAlive()) {
      HISTORY.remove(rika); return;
    }
    // Nothing is recorded during the shader pack's shadow pass.
    if (ShaderPackCompat.shadowPass()) return;
    float time = rika.tickCount + partial;
    Vec3 position = rika.getPosition(partial);
    var history = HISTORY.computeIfAbsent(rika, ignored -> new History());
    var newest = history.points.peekLast();
    // Restart the trail after a time jump, a long gap or a teleport.
    if (newest != null && (time < newest.time || time - newest.time > 4f
        || position.distanceToSqr(newest.position) > 9.0)) {
      history.points.clear(); newest = null;
    }
    // Frames within one tick of the newest sample add nothing.
    if (newest == null || time - newest.time >= 1f) {
      // Speed is displacement over elapsed time.
      float speed = newest == null ? 0f
          : (float) (position.distanceTo(newest.position) / Math.max(.05f, time - newest.time));
      // Power ramps from 0 at 0.018 blocks/tick to 1 at 0.16, so a step of 0.089 blocks gives
      // about 0.5.
      history.points.addLast(new Sample(position, time, OrbMath.smoothstep(.018f, .16f, speed)));
    }
    // Drops samples older than 16 ticks and keeps at most 18.
    while (!history.points.isEmpty()
        && (time - history.points.peekFirst().time > LIFETIME || history.points.size() > 18)) {
      history.points.removeFirst();
    }
    // A copy, so the state does not see later changes to the deque.
    state.shadowTrail = List.copyOf(history.points);
  }

  @Override
  public void submit(PoseStack pose, SubmitNodeCollector collector, int light, RikaRenderer.State state,
                     float yaw, float pitch) {
    if (state.isInvisible || state.deathTime > 0f) return;
    // The pose maps layer space to camera-relative space; its inverse maps the camera origin back
    // into layer space.
    var submitted = new Matrix4f(pose.last().pose()).invert();
    var camera = submitted.transformPosition(new Vector3f());
    float distance = camera.length();
    // Fades out from 40 to 64 blocks away, in as age goes from 6 to 32, and out as vanish goes
    // from 0.18 to 0.9; at 52 blocks the first factor alone is 0.5.
    float master = (1f - OrbMath.smoothstep(40f, 64f, distance))
        * OrbMath.smoothstep(6f, 32f, state.age)
        * (1f - OrbMath.smoothstep(.18f, .9f, state.vanish));
    if (master <= .003f) return;
    // World up expressed in the layer's local frame, used as the flame rise direction.
    var up = submitted.transformDirection(new Vector3f(0f, 1f, 0f)).normalize();
    // Trail samples are world positions, so they are made relative to the camera's world position
    // before the inverse pose applies.
    var eye = Minecraft.getInstance().gameRenderer.mainCamera().position();
    var history = state.shadowTrail; float age = state.ageInTicks; int seed = state.shadowSeed;
    // Posing the model first makes the bone transforms below match this frame's animation.
    getParentModel().setupAnim(state);
    var bones = new Vector3f[ANCHORS.length];
    float weightless = OrbMath.smoothstep(6f, 32f, state.age);
    float shadowScale = 0.85f + 0.15f * weightless;
    for (int i = 0; i < bones.length; i++) {
      var anchor = ANCHORS[i];
      var local = new PoseStack(); RikaRenderer.transition(state, local);
      getParentModel().transform(anchor.bone, local);
      // Anchor offsets are in pixels, hence /16, and are applied in bone space after the same
      // transition transform the renderer uses.
      bones[i] = local.last().pose().transformPosition(new Vector3f(anchor.x / 16f, anchor.y / 16f, anchor.z / 16f));
    }
    GojoLayers.submit(collector, pose, Types.SHADOW, 3, (out, buffers) -> {
      // Each anchor flickers with its own phase; far away only every other one is drawn.
      for (int i = 0; i < bones.length; i++) {
        // Anchors rejected by the config's decorative check are skipped; the same index also picks
        // odd anchors dropped beyond 32 blocks.
        if (!ClientConfig.decorative(i)) continue;
        if (distance > 32f && (i & 1) == 1) continue;
        // seed*31+i gives each anchor of each entity its own flicker phase.
        flame(buffers, out, bones[i], up, camera, age, seed * 31 + i, ANCHORS[i].size * 1.45f, master * .43f);
        // A second index range (i + 41) gates the extra flame, which is shifted 0.13 down and 19
        // ticks ahead in phase.
        if (distance < 28f && ClientConfig.decorative(i + 41)) {
          // A smaller, fainter second flame just below the main one.
          flame(buffers, out, new Vector3f(bones[i]).fma(-.13f, up), up, camera, age + 19f,
              seed * 31 + i + 97, ANCHORS[i].size * 1.1f, master * .28f);
        }
      }
      // A ribbon needs at least two points.
      if (history.size() < 2) return;
      float total = LIFETIME; int last = history.size() - 1;
      var points = new Vector3f[history.size()]; var widths = new float[points.length];
      var alphas = new float[points.length];
      // Three stacked trail bands.
      for (int band = 0; band < 3; band++) {
        for (int i = 0; i <= last; i++) {
          var sample = history.get(i);
          float elapsed = Math.max(0f, age - sample.time);
          // Life falls from 1 to 0 over the 16-tick lifetime; at 8 ticks elapsed smootherstep
          // gives 0.5, so life is 0.5.
          float life = 1f - OrbMath.smootherstep(elapsed / total);
          // Bands sit 0.7 apart starting 0.45 above the sample, and each point drifts upward as it
          // ages.
          var point = sample.position.add(0, .45 + band * .7 + elapsed * .013, 0).subtract(eye);
          points[i] = submitted.transformPosition(new Vector3f((float) point.x, (float) point.y, (float) point.z));
          // A small sideways wave along up, varying with age, band and index.
          points[i].fma(.035f * (float) Math.sin(elapsed * .45 + band + i * .6), up);
          // A fast-moving Rika leaves a pronounced trail; a slow one a subtle one.
          widths[i] = (.19f + band * .03f) * (.5f + .5f * life);
          alphas[i] = master * .24f * sample.power * life;
        }
        ribbon(buffers, out, points, widths, alphas, camera);
      }
      // Flames along every third trail sample.
      for (int i = 0; i <= last; i += 3) {
        var sample = history.get(i);
        float elapsed = Math.max(0f, age - sample.time);
        float life = 1f - OrbMath.smootherstep(elapsed / total);
        // Weak or nearly faded samples get no flame.
        if (sample.power < .05f || life <= .01f) continue;
        var point = sample.position.add(0, .7 + elapsed * .02, 0).subtract(eye);
        var flamePos = submitted.transformPosition(new Vector3f((float) point.x, (float) point.y, (float) point.z));
        flame(buffers, out, flamePos, up, camera, age, seed + i, .65f, master * .22f * sample.power * life);
      }
    });
  }

  private static void flame(VertexConsumer buffers, PoseStack.Pose out, Vector3f anchor,
                            Vector3f up, Vector3f camera, float age, int seed, float size, float opacity) {
    // Phase loops about every 42 ticks (1/0.024), offset per seed, so life rises from 0 to 1 and
    // back to 0 over each loop.
    float phase = OrbMath.frac(age * .024f + OrbMath.hash01(seed));
    float life = (float) Math.sin(phase * Math.PI);
    var toCamera = new Vector3f(camera).sub(anchor);
    // Side is perpendicular to both up and the view direction; it falls back to the x axis when
    // the camera looks straight along up.
    var side = new Vector3f(up).cross(toCamera);
    if (side.lengthSquared() < 1.0e-5f) side.set(1, 0, 0); else side.normalize();
    var points = new Vector3f[7]; var widths = new float[points.length]; var alphas = new float[points.length];
    for (int i = 0; i < points.length; i++) {
      float f = i / (float) (points.length - 1);
      float taper = (float) Math.sin(f * Math.PI);
      float curl = (float) Math.sin(f * 5.6 - age * .14 + seed) * size * .18f * f;
      // Seven points rise up to size along up, drift higher with phase, and curl sideways more
      // towards the tip.
      points[i] = new Vector3f(anchor).fma(size * (f + phase * .18f), up).fma(curl, side);
      // Width tapers to zero at both ends and narrows towards the tip.
      widths[i] = size * .18f * taper * (.6f + .4f * life) * (1f - f * .5f);
      alphas[i] = opacity * life * taper;
    }
    ribbon(buffers, out, points, widths, alphas, camera);
  }

  /** Camera-facing strip through the points, with soft outer edges. */
  private static void ribbon(VertexConsumer buffers, PoseStack.Pose out, Vector3f[] points, float[] widths,
                             float[] alphas, Vector3f camera) {
    int count = points.length;
    var sides = new Vector3f[count];
    for (int i = 0; i < count; i++) {
      // Central-difference tangent, clamped to one-sided differences at the first and last point.
      var tangent = new Vector3f(points[Math.min(count - 1, i + 1)]).sub(points[Math.max(0, i - 1)]);
      // Crossing the tangent with the view vector makes the strip face the camera.
      sides[i] = tangent.cross(new Vector3f(camera).sub(points[i]));
      if (sides[i].lengthSquared() < 1.0e-8f) sides[i].set(1, 0, 0); else sides[i].normalize();
      // Keep neighbouring sides pointing the same way so the strip does not twist.
      if (i > 0 && sides[i].dot(sides[i - 1]) < 0f) sides[i].negate();
      sides[i].mul(widths[i]);
    }
    // Four offsets across the width make three strips; the outer ones fade to alpha 0 at the edges
    // while the middle one stays fully dense.
    float[] edges = {-1f, -.45f, .45f, 1f};
    float[] density = {0f, 1f, 1f, 0f};
    // Each segment between neighbouring points emits three quads of four vertices.
    for (int i = 1; i < count; i++) {
      for (int strip = 0; strip < 3; strip++) {
        vertex(buffers, out, new Vector3f(points[i - 1]).fma(edges[strip], sides[i - 1]), alphas[i - 1] * density[strip]);
        vertex(buffers, out, new Vector3f(points[i]).fma(edges[strip], sides[i]), alphas[i] * density[strip]);
        vertex(buffers, out, new Vector3f(points[i]).fma(edges[strip + 1], sides[i]), alphas[i] * density[strip + 1]);
        vertex(buffers, out, new Vector3f(points[i - 1]).fma(edges[strip + 1], sides[i - 1]),
            alphas[i - 1] * density[strip + 1]);
      }
    }
  }

  private static void vertex(VertexConsumer buffers, PoseStack.Pose out, Vector3f point, float alpha) {
    // Fixed colour constant with the given alpha, and UV at the texture centre.
    OrbGeometry.vertex(buffers, out, point.x, point.y, point.z, .5f, .5f, OrbMath.argb(1051928, alpha));
  }

  /** Flame anchor: bone name, bone-local offset in pixels, and flame size. */
  private record Anchor(String bone, float x, float y, float z, float size) {}
  /**
   * Order matters: the index feeds the decorative check, the far-distance parity skip and the
   * flame seed.
   */
  private static final Anchor[] ANCHORS = {
      new Anchor("body", -9, -8, 1, .6f), new Anchor("body", 9, -8, 1, .6f),
      new Anchor("body", -6, 2, -6, .5f), new Anchor("body", 6, 2, -6, .5f),
      new Anchor("body", -5, -8, 7, .65f),
      new Anchor("body", 5, -1, 7, .65f),
      new Anchor("head", -8, -5, 0, .48f), new Anchor("head", 8, -5, 0, .48f),
      new Anchor("head", 0, -10, 6, .5f),
      new Anchor("left_arm", 4, -2, 0, .5f),
      new Anchor("right_arm", -4, -2, 0, .5f),
      new Anchor("left_forearm", 3, 7, 0, .55f),
      new Anchor("right_forearm", -3, 7, 0, .55f),
      new Anchor("left_hand", 0, 3, -2, .45f),
      new Anchor("right_hand", 0, 3, -2, .45f),
      new Anchor("tail", -6, 2, 1, .5f),
      new Anchor("tail", 6, 2, 1, .5f),
      new Anchor("tail_2", -3, 2, 1, .45f),
      new Anchor("tail_3", 3, 1, 2, .45f),
      new Anchor("tail_5", 0, 0, 1, .4f)
  };

  private static final class Types {
    /**
     * Sorting on upload orders the translucent quads before drawing.
     */
    static final RenderType SHADOW = RenderType.create("valmetra_rika_shadow",
        RenderSetup.builder(SpearWind.PIPELINE).withTexture("Sampler0", BlueSphereLayer.WHITE).sortOnUpload().createRenderSetup());
  }
}
