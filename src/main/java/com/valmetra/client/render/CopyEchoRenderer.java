/*
 * Entity renderer for a copied-technique echo that replays the original attack's visuals.
 * `extractRenderState` copies the technique, interpolated age and direction into the state. It
 * adds a contact radius taken from the target entity and uses the entity id as a stable seed.
 * `submit` works with the camera offset relative to the entity and fades in over 3 ticks and out
 * over the last 7. Beast techniques draw a shikigami body and then a technique-specific extra, and
 * blue or red techniques draw orbs or bursts. Everything else goes to `CopyAttackVisuals`. The
 * culling box is inflated more for the larger effect categories.
 */
package com.valmetra.client.render;

import com.valmetra.entity.CopyEchoEntity;
import com.valmetra.progression.Technique;
import com.valmetra.yuta.CopyEchoRules;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Renders a copied technique echo with the renderer of the original attack. */
public final class CopyEchoRenderer
        extends EntityRenderer<CopyEchoEntity, CopyEchoRenderer.State> {
    /**
     * Baked once per renderer. The number passed with each layer matches the `kind` code that
     * `CopySummonVisuals` assigns, and both dog techniques share `dog`.
     */
    private final ShikigamiModel dog, toad, nue, tiger, elephant;

    public static final class State extends EntityRenderState {
        public Technique technique;
        public Vec3 direction;
        public float age, contactRadius;
        public int seed;
    }

    public CopyEchoRenderer(EntityRendererProvider.Context c) {
        super(c);
        elephant = new ShikigamiModel(c.bakeLayer(ShikigamiRenderer.ELEPHANT), 5);
        tiger = new ShikigamiModel(c.bakeLayer(ShikigamiRenderer.TIGER), 4);
        dog = new ShikigamiModel(c.bakeLayer(ShikigamiRenderer.DOG), 0);
        toad = new ShikigamiModel(c.bakeLayer(ShikigamiRenderer.TOAD), 1);
        nue = new ShikigamiModel(c.bakeLayer(ShikigamiRenderer.NUE), 2);
    }

    @Override
    public State createRenderState() { return new State(); }

    @Override
    protected AABB getBoundingBoxForCulling(CopyEchoEntity e) {
        // Inflation is 12 for red, 7 for blue, 10 for grid and 8 otherwise. The checks run in that
        // order, so a technique matching more than one takes the first.
        return e.getBoundingBox().inflate(CopyEchoRules.red(e.technique()) ? 12
                : CopyEchoRules.blue(e.technique()) ? 7
                : CopyEchoRules.grid(e.technique()) ? 10.0 : 8.0);
    }

    @Override
    public void extractRenderState(CopyEchoEntity e, State s, float pt) {
        super.extractRenderState(e, s, pt);
        s.technique = e.technique(); s.age = e.visualAge(pt);
        s.direction = e.direction();
        Entity victim = e.level().getEntity(e.targetId());
        // Half the target's width plus 0.18; a target 0.6 wide gives 0.48. With no resolvable
        // target the radius is 0.45.
        s.contactRadius = victim == null ? 0.45F : victim.getBbWidth() * 0.5F + 0.18F;
        // The seed is the entity id, so it stays the same across frames for one echo.
        s.seed = e.getId();
    }

    @Override
    public void submit(State s, PoseStack p, SubmitNodeCollector collector, CameraRenderState camera) {
        if (s.technique == null) return;
        Technique t = s.technique;
        // The camera position relative to the echo, in the same space as the pose stack `p`.
        Vector3f cam = new Vector3f((float) (camera.pos.x - s.x), (float) (camera.pos.y - s.y),
                (float) (camera.pos.z - s.z));
        Vector3f[] basis = OrbGeometry.basis(new Vector3f(cam));
        float life = CopyEchoRules.lifetime(t);
        // For example, with life 40 the fade-out uses smoothstep over ages 33–40.
        float fade = OrbMath.smoothstep(0, 3, s.age)
                * (1 - OrbMath.smoothstep(life - 7, life, s.age));
        RedVisuals.Target target = (type, draw) -> GojoLayers.submit(collector, p, type, draw::accept);

        // The beast body is drawn here, and then the `if` chain below adds a per-technique extra
        // for the same technique.
        if (t == Technique.MAX_ELEPHANT || t == Technique.TIGER_FUNERAL || t == Technique.NUE
                || t == Technique.TOAD || t == Technique.DIVINE_DOG_BLACK
                || t == Technique.DIVINE_DOG_WHITE) {
            CopySummonVisuals.draw(t == Technique.MAX_ELEPHANT ? elephant
                    : t == Technique.TIGER_FUNERAL ? tiger
                    : t == Technique.NUE ? nue : t == Technique.TOAD ? toad : dog,
                    t, s.age, s.seed, s.direction, fade, p, collector);
        }
        if (t == Technique.MAX_ELEPHANT) {
            // The water is anchored 5.7 blocks back along the direction, 2.3 along its horizontal
            // part and 1.16 up.
            ElephantWaterVisuals.draw(collector, p,
                    s.direction.scale(-5.7).add(s.direction.multiply(1, 0, 1).normalize().scale(2.3))
                            .add(0, 1.16, 0), Vec3.ZERO, s.age + 8, fade);
        } else if (t == Technique.NUE) {
            // Bolts show in the first 7 of every 12 ticks from age 4 until age 35. At age 18 the
            // phase is 2 and a bolt draws; at age 14 it is 10 and none does.
            float phase = (s.age - 4) % 12;
            if (s.age >= 4 && s.age < 35 && phase < 7) {
                // The bolt starts 2 blocks back and 0.8 up. Its end vector brings it back to the
                // echo origin.
                p.pushPose(); p.translate(-s.direction.x * 2, 0.8, -s.direction.z * 2);
                ShadowVisuals.bolt(collector, p, new Vec3(s.direction.x * 2, -0.8, s.direction.z * 2),
                        s.age, 1 - OrbMath.smoothstep(0, 7, phase)); p.popPose();
            }
        } else if (t == Technique.TOAD) {
            // A throwaway state feeds the tongue renderer. The mouth is 2 blocks back and 0.35
            // down, aimed at the origin, with a fixed 0.6 × 1.8 victim size.
            ShikigamiRenderer.State tongue = new ShikigamiRenderer.State();
            tongue.tongue = s.age; tongue.tongueStrike = true; tongue.tongueFade = fade;
            tongue.mouth = s.direction.scale(-2).add(0, -0.35, 0); tongue.target = Vec3.ZERO;
            tongue.victimWidth = 0.6F; tongue.victimHeight = 1.8F; tongue.lightCoords = 0xF000F0;
            ToadTongueVisuals.draw(collector, p, tongue);
        } else if (t == Technique.TIGER_FUNERAL || t == Technique.DIVINE_DOG_BLACK
                || t == Technique.DIVINE_DOG_WHITE) {
            // These beasts need nothing beyond the copied body drawn above.
        } else if (CopyEchoRules.blue(t)) {
            boolean amp = t == Technique.AMPLIFIED_BLUE;
            // Collapse rises over the last 10 ticks. Form rises over the first 6 ticks when
            // amplified and 10 otherwise.
            float collapse = OrbMath.clamp01((s.age - (life - 10)) / 10);
            float form = OrbMath.clamp01(s.age / (amp ? 6 : 10));
            // The unamplified orb is drawn at 0.6 scale. The camera vector is divided by the same
            // scale so it stays consistent inside the scaled pose.
            float scale = amp ? 1 : 0.60F;
            BlueVisuals vis = BlueVisuals.sample(s.age, amp ? 6 : 0, form, collapse, s.seed, amp, false);
            p.pushPose(); p.scale(scale, scale, scale);
            RedVisuals.Target blueTarget = (type, draw) ->
                    GojoLayers.submit(collector, p, type, draw::accept);
            BlueOrbVisuals.drawAt(blueTarget, new Vector3f(), basis[0], basis[1], new Vector3f(cam).div(scale), vis,
                    collapse, s.seed, false, true, 1); p.popPose();
        } else if (CopyEchoRules.red(t)) {
            boolean amp = t == Technique.AMPLIFIED_RED;
            // The orb shows for ages below 6 and fades out between 4 and 6. The burst starts at 4,
            // so the two overlap for two ticks.
            if (s.age < 6) RedVisuals.drawOrb(target, new Vector3f(), basis[0], basis[1], cam,
                    new RedVisuals.State(s.age, OrbMath.clamp01(s.age / 3), amp, false,
                            1 - OrbMath.smoothstep(4, 6, s.age), s.seed, null));
            if (s.age >= 4) {
                GojoLayers.Buffers buffers = new GojoLayers.Buffers();
                PoseStack local = new PoseStack();
                // The burst gets its own clock and a lifetime both shifted back by 4 ticks.
                RedBurstRenderer.drawBurst(buffers::getBuffer, local.last(), cam, basis[0], basis[1],
                        s.age - 4, (int) life - 4, amp, s.seed);
                buffers.submit(collector, p);
            }
        } else if (CopyAttackVisuals.supported(t)) {
            // Techniques none of these branches cover, and that are not supported here, draw
            // nothing.
            CopyAttackVisuals.draw(t, s.age, s.seed, s.direction, s.contactRadius, cam, p, collector);
        }
    }
}
