/*
 * Client-side visuals for light techniques. `handle` turns each incoming `LightEffectPayload` into
 * a timed `Effect` in a bounded queue, except stages 9 and 10 (sent to `LightBarrageVisuals`) and
 * stage 7 (which starts a kick animation instead). `tick` expires queued effects and fires one-off
 * contact bursts at their impact ticks. `render` draws every live effect by stage in
 * camera-relative space, and `pose` lets animation code blend a casting pose from the newest
 * matching entry. All state is static and tied to one `ClientLevel`; `sync` clears it whenever the
 * level changes, and `render` and `pose` ignore calls for any other level.
 */
package com.valmetra.client.render;

import com.valmetra.client.PhotonAnchors;
import com.valmetra.client.ShaderPackCompat;
import com.valmetra.client.anim.DaburaKickAnimations;
import com.valmetra.client.anim.LightCastPose;
import com.valmetra.config.ClientConfig;
import com.valmetra.dabura.LightMove;
import com.valmetra.network.LightEffectPayload;
import com.valmetra.progression.Technique;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.Iterator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class DaburaVisuals {
    /**
     * One queued visual: `move` may be null, `life` and `start` are in game ticks, and `volley` is
     * set only for a BIND stage-1 release.
     */
    private record Effect(LightEffectPayload packet, LightMove move, int life, long start,
                          LightCrossVolley volley) {
    }

    /**
     * `weight` is the 0–1 blend; `dark` and `crosses` come from the move; `releasing` is true for
     * stages 1, 5 and 6.
     */
    public record Pose(float weight, boolean dark, boolean crosses, boolean releasing) {
    }

    /**
     * Kept in arrival order, oldest at the head; `handle` caps it at 110 by dropping the head, and
     * `pose` walks it from the tail so the newest entry wins.
     */
    private static final ArrayDeque<Effect> EFFECTS = new ArrayDeque<>();
    /**
     * The level the queued state belongs to; null while no world is loaded.
     */
    private static ClientLevel level;

    private DaburaVisuals() {
    }

    /**
     * Runs on every packet and tick, so effects, barrage state and the impact cursor from a
     * previous world never carry into a new one or into a null level.
     */
    private static void sync(ClientLevel world) {
        if (world != level) {
            level = world;
            EFFECTS.clear();
            LightBarrageVisuals.clear();
            lastImpactTick = Long.MIN_VALUE;
        }
    }

    public static void handle(LightEffectPayload p) {
        ClientLevel world = Minecraft.getInstance().level;
        sync(world);
        if (level == null) return;
        // `move` may be null; a stage-0 charge then lives only one tick.
        LightMove move = LightMove.of(Technique.byId(p.technique()));
        // Stages 9 and 10 are handled entirely by LightBarrageVisuals.
        if (p.stage() == 9 || p.stage() == 10) {
            LightBarrageVisuals.receive(p, level.getGameTime());
            return;
        }
        if (p.technique() == Technique.LIGHT_BARRAGE.id
            && p.stage() == 1) {
            LightBarrageVisuals.muzzle(p);
        }
        if (p.stage() == 7) {
            Vec3 dir = p.end().subtract(p.start());
            DaburaKickAnimations.start(p.actor(), p.amplified(), dir);
            DashMistTrail.lightPulse(p.end(), dir, true, p.actor());
            return;
        }
        if (p.stage() == 8) {
            PhotonAnchors.burst(PhotonAnchors.DABURA_STEP_PULSE, p.start(), p.end()
                .subtract(p.start()).toVector3f(), p.actor());
        }
        if ((p.stage() == 5 || p.stage() == 6)) {
            Effect old = null;
            // The loop keeps the last match, so `old` is the actor's newest stage-5 stream entry,
            // which is replaced rather than stacked.
            for (Effect e : EFFECTS) if (e.packet.actor() == p.actor() && e.packet.stage() == 5) old = e;
            if (old != null) EFFECTS.remove(old);
            if (p.stage() == 6) {
                // A stop with no running stream is dropped; otherwise the stop reuses the last
                // stream's endpoints, so the fade-out stays where the beam was drawn.
                if (old == null) return;
                LightEffectPayload q = old.packet;
                p = new LightEffectPayload(q.technique(), p.stage(), q.actor(), q.start(), q.end(), false);
            } else if (old == null || level.getGameTime() % 12L == 0L) {
                Vec3 ray = p.end().subtract(p.start());
                PhotonAnchors.burst(PhotonAnchors.DABURA_GLINT, p.start(), ray.normalize().toVector3f(), p.actor());
            }
        }
        int actor = p.actor();
        // A new charge, a release, a cancel (stage 3) or a stream start removes the actor's
        // pending charge orb, so at most the latest charge is shown.
        if (p.stage() <= 1 || p.stage() == 3 || p.stage() == 5) {
            EFFECTS.removeIf(e -> e.packet.actor() == actor && e.packet.stage() == 0);
        }
        // Stage 3 only cancels and queues nothing.
        if (p.stage() == 3) return;
        // Lifetimes in ticks: a charge lasts the move's windup plus 2, so a windup of 10 gives 12;
        // a DARK release lasts 30 and a BIND release 35.
        int life = switch (p.stage()) {
            case 0 -> move == null ? 1 : move.windup + 2;
            case 1 -> move == LightMove.DARK ? 30 : move == LightMove.BIND ? 35 : 20;
            case 5 -> 8; case 6 -> 13;
            case 2 -> move == LightMove.DARK ? 28 : 18;
            case 4 -> 18;
            case 8 -> 18;
            default -> 12;
        };
        // The cap is enforced before the add, so the queue never exceeds 110 entries.
        if (EFFECTS.size() >= 110) EFFECTS.removeFirst();
        // `render` dereferences `volley` for BIND stage 1, and `tick` treats a non-null `volley`
        // as a cross impact due 4 ticks after start.
        LightCrossVolley volley = move == LightMove.BIND && p.stage() == 1
            ? new LightCrossVolley(level, p) : null;
        // Starting a stage-4 explosion one tick late delays both its drawing (negative age is
        // skipped) and its contact burst in `tick`.
        long start = level.getGameTime() + (p.stage() == 4 ? 1 : 0);
        EFFECTS.add(new Effect(p, move, life, start, volley));
        // Release flashes: DARK bursts upward at the target; BEAM bursts at the origin and adds
        // glints, one per 4 blocks and at most 7. At 10 blocks there are ceil(2.5) = 3 glints at
        // 1/4, 2/4 and 3/4 of the ray, each seeded with a different actor offset.
        if (p.stage() == 1 || (move == LightMove.DARK && p.stage() == 2)) {
            Vec3 at = p.end();
            if (move == LightMove.DARK) {
                PhotonAnchors.burst(PhotonAnchors.DABURA_DARK, at, new Vector3f(0F, 1F, 0F), p.actor());
            } else if (move == LightMove.BEAM) {
                Vector3f ray = at.subtract(p.start()).normalize().toVector3f();
                PhotonAnchors.burst(PhotonAnchors.DABURA_LIGHT, p.start(), ray, p.actor());
                int count = Math.min(7, (int) Math.ceil(p.start().distanceTo(at) / 4.0));
                for (int i = 1; i <= count; i++) {
                    PhotonAnchors.burst(PhotonAnchors.DABURA_GLINT, p.start().lerp(at, i / (double) (count + 1)), ray, p.actor() + i);
                }
            }
        }
    }

    /**
     * Only stages 0, 1, 5 and 6 decide the result; other stages of the same actor are skipped in
     * favour of older entries. A faded stage-0/1 entry (weight ≤ .002) returns null at once
     * instead of falling back to older entries.
     */
    public static Pose pose(Entity entity, float partial) {
        if (entity == null || entity.level() != level) return null;
        Iterator<Effect> it = EFFECTS.descendingIterator();
        while (it.hasNext()) {
            Effect e = it.next();
            int stage = e.packet.stage();
            if (e.packet.actor() != entity.getId()) continue;
            if (stage == 5) return new Pose(1F, false, false, true);
            // The stream release fades the pose from 1 to 0 over 4 ticks.
            if (stage == 6) return new Pose(1F - OrbMath.smoothstep(0F, 4F,
                level.getGameTime() - e.start + partial), false, false, true);
            if (stage <= 1) {
                float age = level.getGameTime() - e.start + partial;
                // A charge ramps in over 5 ticks and a release falls off over 7; at release age
                // 3.5, smoothstep gives .5, so the weight is .5.
                float w = stage == 0 ? OrbMath.smoothstep(0F, 5F, age)
                    : 1F - OrbMath.smoothstep(0F, 7F, age);
                return w > .002F ? new Pose(w, e.move == LightMove.DARK,
                    e.move == LightMove.BIND, stage == 1) : null;
            }
        }
        return null;
    }

    /**
     * The last game tick whose impacts were processed; `Long.MIN_VALUE` lets the first tick after
     * a reset consider every due impact.
     */
    private static long lastImpactTick = Long.MIN_VALUE;

    /**
     * Expires entries, advances the barrage, then fires contact bursts for impacts in the window
     * (`lastImpactTick`, `now`]. Each impact fires once even if ticks are skipped, and repeated
     * events within one game tick fire nothing.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        sync(Minecraft.getInstance().level);
        if (level == null) return;
        long now = level.getGameTime();
        // An effect that started at tick 100 with life 18 is removed at tick 118; a delayed stage
        // 4 has a negative age here and survives.
        EFFECTS.removeIf(e -> now - e.start >= e.life);
        LightBarrageVisuals.tick(now);
        if (now == lastImpactTick) return;
        for (Effect e : EFFECTS) {
            LightEffectPayload p = e.packet;
            boolean cross = e.volley != null;
            if (!cross && p.stage() != 4) continue;
            // A cross impact lands at the target with its normal pointing back at the caster; an
            // explosion lands at its start with its normal toward the end.
            long impact = e.start + (cross ? 4 : 0);
            if (impact <= lastImpactTick || impact > now) continue;
            Vec3 at = cross ? p.end() : p.start();
            Vec3 normal = cross ? p.start().subtract(at) : p.end().subtract(at);
            PhotonAnchors.burst(PhotonAnchors.DABURA_CONTACT, at, normal.normalize().toVector3f(), p.actor());
        }
        lastImpactTick = now;
    }

    /**
     * Collects geometry for the barrage and every queued effect into one buffer set and submits it
     * once at the end. All positions are made relative to the camera, and nothing is drawn during
     * a shader pack's shadow pass.
     */
    @SubscribeEvent
    public static void render(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.level != level
            || EFFECTS.isEmpty() && LightBarrageVisuals.empty()) return;
        if (ShaderPackCompat.shadowPass()) return;
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        PoseStack.Pose pose = event.getPoseStack().last();
        GojoLayers.Buffers buffers = new GojoLayers.Buffers();
        VertexConsumer glow = buffers.getBuffer(GojoShaders.filament());
        VertexConsumer mesh = buffers.getBuffer(RenderTypes.entityTranslucent(BlueSphereLayer.WHITE));
        LightBarrageVisuals.render(glow, pose, camera, level.getGameTime(),
            mc.getDeltaTracker().getGameTimeDeltaPartialTick(false));
        for (Effect effect : EFFECTS) {
            LightEffectPayload p = effect.packet;
            // An effect is culled only when both endpoints are over 96 blocks from the camera.
            if (Math.min(p.start().distanceToSqr(camera), p.end().distanceToSqr(camera)) > 96D * 96D) continue;
            float age = level.getGameTime() - effect.start + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            if (age < 0F) continue;
            // `fade` stays 1 until 56% of the life and reaches 0 at its end; for life 18, it falls
            // between ages 10.08 and 18.
            float fade = 1F - OrbMath.smoothstep(effect.life * .56F, effect.life, age);
            Vector3f rs = p.start().subtract(camera).toVector3f();
            Vector3f re = p.end().subtract(camera).toVector3f();
            switch (p.stage()) {
                case 0 -> {
                    // The charge orb follows the caster's current view, 0.84 ahead of the eyes and
                    // 0.35 down; if the actor is not a loaded living entity, the loop moves on to
                    // the next effect.
                    if (!(level.getEntity(p.actor()) instanceof LivingEntity caster)) continue;
                    float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
                    Vec3 eye = caster.getEyePosition(partial);
                    rs = eye.add(caster.getViewVector(partial).scale(.84)).add(0, -.35, 0)
                    .subtract(camera).toVector3f();
                    // `build` reaches 1 at 80% of the charge's life.
                    float build = OrbMath.smoothstep(0F, effect.life * .8F, age);
                    if (effect.move == LightMove.DARK) {
                        float r=.39F*build;gravityLens(buffers,pose,rs,r,age,build*.64F);well(mesh,glow,pose,rs,r,age,build);
                    } else if (effect.move == LightMove.BIND) {
                        star(glow,pose,rs,.28F*build,build,age);
                    } else {
                        Vector3f outward = new Vector3f(rs).negate();
                        OrbGeometry.sphere(glow, pose, rs.x, rs.y, rs.z, .12F * build, 8, 12, outward,
                            0xFFF5C2, build, t -> 1F, 0F, 0F);
                        Vector3f[] axes = OrbGeometry.basis(new Vector3f(rs).negate());
                        // The ring closes from radius .42 to .20 as the charge builds.
                        OrbGeometry.ring(glow,pose,rs,axes[0],axes[1],.42F-.22F*build,.018F,28,
                            OrbMath.argb(0xFFE2A3,build),0F,0F,0F);
                    }
                }
                case 1 -> {
                    if (p.technique() == Technique.LIGHT_BARRAGE.id) {
                        LightBarrageVisuals.flash(glow, pose, rs, re, age, p.amplified());
                    } else if (effect.move == LightMove.DARK) {
                        // The dark well grows from .45 to 1.2 over 9 ticks and collapses over the
                        // last 6 ticks of its life.
                        float collapse = 1F - OrbMath.smoothstep(effect.life - 6, effect.life, age);
                        float rr = (.45F + .75F * OrbMath.smoothstep(0F, 9F, age)) * collapse;
                        gravityLens(buffers, pose, re, rr, age, collapse); well(mesh, glow, pose, re, rr, age, collapse);
                        DarknessDebris.trail(mesh, glow, pose, rs, re, age);
                    } else if (effect.move == LightMove.BIND) {
                        effect.volley.render(mesh, glow, pose, camera, age, fade);
                        // The explosion age is shifted by 4 so it appears on the tick `tick` fires
                        // the cross contact burst.
                        lightExplosion(glow, pose, re, new Vector3f(rs).sub(re), age - 4,
                            (float) (p.amplified() ? 3.75 : 2.5));
                    } else {
                        beam(glow, pose, rs, re, .58F, fade, age, 0.73F);
                        beamWake(glow, pose, rs, re, age, fade);
                    }
                }
                case 2 -> {
                    if (effect.move == LightMove.DARK) {
                        DarknessDebris.burst(mesh, glow, pose, re, age, p.actor());
                        // The lens swells from .55 to 2.65 over 10 ticks, then fades between ages
                        // 3 and 17.
                        float swell = .55F + 2.1F * OrbMath.easeOutCubic(OrbMath.clamp01(age / 10F));
                        float lensFade = 1F - OrbMath.smoothstep(3F, 17F, age);
                        gravityLens(buffers, pose, re, swell, age, lensFade * .97F);
                        burst(glow, pose, re, age, fade, 6.24F, 0xC6B6A0);
                    }
                }
                case 4 -> {
                    // Strength is 1.8 or .94 for the barrage (amplified or not) and 1.48 for every
                    // other technique.
                    lightExplosion(glow, pose, rs, new Vector3f(re).sub(rs), age,
                        p.technique() == Technique.LIGHT_BARRAGE.id ? p.amplified() ? 1.8F : .94F : 1.48F);
                }
                case 5, 6 -> {
                    // A stream release fades over its 13-tick life; an active stream stays fully
                    // visible.
                    float visibility = p.stage() == 6 ? 1F - OrbMath.smoothstep(.4F, 13F, age) : 1F;
                    if (p.stage() == 5 && level.getEntity(p.actor()) == mc.player
                        && mc.player == mc.getCameraEntity()) {
                        // Re-aim the local caster's beam from the current view so it follows the crosshair.
                        LocalPlayer caster = mc.player;
                        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
                        Vec3 eye = caster.getEyePosition(partial);
                        Vec3 look = Vec3.directionFromRotation(
                            caster.getViewXRot(partial), caster.getViewYRot(partial)).normalize();
                        Vec3 serverRay = p.end().subtract(p.start());
                        double range = LightMove.BEAM.range;
                        // When the server's ray lies within about 7 degrees of the view (cosine
                        // above .993), the local ray is clipped to the server's length plus half a
                        // block.
                        if (serverRay.lengthSqr() > 0.000001D
                            && look.dot(serverRay.normalize()) > 0.993D) {
                            range = Math.min(range, serverRay.length() + 0.5D);
                        }
                        BlockHitResult ray = level.clip(new ClipContext(eye, eye.add(look.scale(range)),
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
                        // `look × up` points to the caster's right, so a right main arm gives
                        // +0.23 and a left one −0.23; the muzzle sits 0.44 ahead and 0.22 below
                        // the eyes.
                        double armSide = caster.getMainArm() == HumanoidArm.RIGHT ? 0.23D : -0.23D;
                        Vec3 striking = eye.add(look.scale(0.44D)).add(look.cross(
                            new Vec3(0.0D, 1.0D, 0.0D)).normalize().scale(armSide)).add(0.0D, -0.22D, 0.0D);
                        // In first person, the muzzle instead comes from the cast pose's offset
                        // rotated by the camera, so it matches the visible hand.
                        if (mc.options.getCameraType().isFirstPerson()) {
                            Vector3f offset = LightCastPose.streamMuzzle(caster);
                            striking = camera.add(new Vec3(mc.gameRenderer.mainCamera().rotation()
                                .transform(offset)));
                        }
                        rs = striking.subtract(camera).toVector3f();
                        re = ray.getLocation().subtract(camera).toVector3f();
                    }
                    // Game time modulo 120 keeps the float age small; the added 3 puts age past
                    // the 2.2-tick growth, so a stream beam is always drawn full length, and the
                    // added 6 puts the wake past its 5.2-tick growth.
                    beam(glow, pose, rs, re, .44F, visibility,
                        3 + (level.getGameTime() % 120) + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false),
                        0.24F);
                    beamWake(glow, pose, rs, re, 6 + (level.getGameTime() % 120), visibility * .85F);
                }
                case 8 -> lightExplosion(glow, pose, rs, new Vector3f(re).sub(rs), age, 3.825F);
                default -> {
                }
            }
        }
        // Submits only after every effect has written its vertices, including lens cards obtained
        // lazily from `buffers`.
        buffers.submit(event.getSubmitNodeCollector(), event.getPoseStack());
    }

    /**
     * Draws two tapered 12-sided tubes (inner and outer), whose quads run from half radius at the
     * start to .87 radius at the tip. The tip grows from 12% to full length over 2.2 ticks, and
     * the width from 60% to full over 2 ticks, never below 15% when faded. Three rings travel
     * along the beam, and a star marks the muzzle.
     */
    static void beam(VertexConsumer vc, PoseStack.Pose pose, Vector3f start, Vector3f end,
            float width, float alpha, float age, float muzzleRadius) {
        Vector3f axis = new Vector3f(end).sub(start);
        if (axis.lengthSquared() < .0001F) return;
        Vector3f[] uv = OrbGeometry.basis(axis);
        float length = axis.length(),growth=.12F+.88F*OrbMath.easeOutCubic(OrbMath.clamp01(age/2.2F));
        Vector3f tip = new Vector3f(start).fma(growth, axis);
        float radius = width * (.6F + .4F * OrbMath.smoothstep(0, 2, age)) * (.15F + .85F * alpha);
        for (int shell = 0; shell < 2; shell++) {
            float r = radius * (shell == 0 ? .42F : 1F);
            int color = OrbMath.argb(shell == 0 ? 0xFFFCE6 : 0xFFD983, alpha * (shell == 0 ? .95F : .3F));
            for (int i = 0; i < 12; i++) {
                // .523599 is π/6, giving 12 segments around the circle.
                float a=i*.523599F,b=(i+1)*.523599F;
                Vector3f v0=new Vector3f(uv[0]).mul(r*(float)Math.cos(a)).fma(r*(float)Math.sin(a),uv[1]);
                Vector3f v1=new Vector3f(uv[0]).mul(r*(float)Math.cos(b)).fma(r*(float)Math.sin(b),uv[1]);
                beamVertex(vc,pose,start,v0,.5F,color);beamVertex(vc,pose,tip,v0,.87F,color); beamVertex(vc, pose, tip, v1, .87F, color); beamVertex(vc,pose,start,v1,.5F,color);
            }
        }
        // Rings advance by .055 of the length per tick, a third apart, and are skipped beyond the
        // grown tip.
        for(int i=0;i<3;i++){float t=(age*.055F+i/3F)%1F;if(t>=growth)continue;Vector3f c=new Vector3f(start).fma(t,axis);float rr=radius*(1.55F+.45F*(float)Math.sin(t*9F));OrbGeometry.ring(vc,pose,c,uv[0],uv[1],rr,.023F,24,OrbMath.argb(0xFFE6AA,alpha*.9F),0,0,0);}
        // The muzzle star is capped at 20% of the beam length, so short beams keep a small star.
        star(vc, pose, start, Math.min(muzzleRadius, length*.2F) * alpha, alpha, age);
    }

    /**
     * Draws three helical strands 120 degrees apart, each made of ten points. The `sin(u·π)` term
     * pinches them to the axis at the start and, once fully grown, at the end. Beams shorter than
     * .2 blocks or nearly faded draw no wake.
     */
    private static void beamWake(VertexConsumer vc, PoseStack.Pose pose, Vector3f start,
            Vector3f end, float age, float fade) {
        Vector3f axis = new Vector3f(end).sub(start);
        if (axis.lengthSquared() < .04F || fade < .003F) return;
        Vector3f[] uv = OrbGeometry.basis(axis);
        for (int strand = 0; strand < 3; strand++) {
            float grow = Math.min(1F, .22F + age * .15F);
            Vector3f[] points = new Vector3f[10];
            for (int i = 0; i < points.length; i++) {
                float u = grow * i / (points.length - 1F),phase=u*15F+strand*2.094395F-age*.58F;
                float orbit = (.19F+.25F*u)*(float)Math.sin(u*Math.PI);
                points[i] = new Vector3f(start).fma(u, axis)
                    .fma(orbit*(float)Math.cos(phase), uv[0]).fma(orbit*(float)Math.sin(phase), uv[1]);
            }
            WorldEnergyMesh.tube(vc,pose,points,.043F,0xFFE39A,fade*.72F);
        }
    }

    /**
     * Places one vertex at `origin` plus a scaled `offset`, always sampling the texture centre.
     */
    private static void beamVertex(VertexConsumer vc, PoseStack.Pose pose, Vector3f origin,
            Vector3f offset, float scale, int color) {
        OrbGeometry.vertex(vc, pose, origin.x + offset.x * scale,
            origin.y + offset.y * scale, origin.z + offset.z * scale, .5F, .5F, color);
    }

    /**
     * Draws a camera-facing ring with four rays of alternating length (1.23 and 1 times the
     * radius) that wobble with age. Since `at` is camera-relative, it is skipped when within .3
     * blocks of the camera or under .005 in radius.
     */
    static void star(VertexConsumer vc, PoseStack.Pose pose, Vector3f at, float radius, float alpha, float age) {
        if (radius < .005F || at.lengthSquared() < .09F) return; Vector3f[] axes = OrbGeometry.basis(new Vector3f(at).negate()); OrbGeometry.ring(vc, pose, at, axes[0], axes[1], radius * .82F, .022F * radius, 32, OrbMath.argb(0xFFF1BB, .92F * alpha), 0, 0, 0); for (int i = 0; i < 4; i++) { float a = i * 1.570796F + .12F * (float) Math.sin(age * .17F); Vector3f dir = new Vector3f(axes[0]).mul((float) Math.cos(a)).fma((float) Math.sin(a), axes[1]); Vector3f tip = new Vector3f(at).fma(radius * (i % 2 == 0 ? 1.23F : 1F), dir); OrbGeometry.streak(vc, pose, new Vector3f[]{at, new Vector3f(at).lerp(tip, .28F), tip}, new float[]{radius * .24F, radius * .1F, .002F}, new int[]{OrbMath.argb(0xFFFFEC, alpha), OrbMath.argb(0xFFF7C2, alpha), OrbMath.argb(0xFFDB87, .45F * alpha)}, 3, new Vector3f()); }
    }
    /**
     * Adds a camera-facing distortion card 4.45 times the radius, using strength `s`; it is
     * skipped when small, within about .45 blocks of the camera, or when distortion shaders are
     * unavailable.
     */
    private static void gravityLens(GojoLayers.Buffers b,PoseStack.Pose p,Vector3f c,float r,float age,float s){if(r<.035F||c.lengthSquared()<.2F||!GojoShaders.distortion())return;Vector3f[]uv=OrbGeometry.basis(new Vector3f(c).negate());float swirl=.82F+.15F*(float)Math.sin(age*.32F);OrbGeometry.card(b.getBuffer(GojoShaders.lens()),p,c,uv[0],uv[1],r*4.45F,GojoShaders.warp(-1,swirl,.23F,s));}

    /**
     * Draws a near-black sphere with a rim ring pushed 18% of the radius toward the camera, four
     * stars orbiting at 1.65 times the radius on a tilted plane, and three concentric rings; if
     * the centre is at the camera, it faces +z instead.
     */
    static void well(VertexConsumer mesh,VertexConsumer atmos,PoseStack.Pose p,Vector3f c,float r,float age,float a){OrbGeometry.sphere(mesh,p,c.x,c.y,c.z,r,14,28,new Vector3f(c).negate(),0x040406,a*.995F,q->1F,0,0);Vector3f n=new Vector3f(c).negate();if(n.lengthSquared()<.001F)n.set(0,0,1);Vector3f[]uv=OrbGeometry.basis(n.normalize());Vector3f lipC=new Vector3f(c).fma(r*.18F,n);OrbGeometry.ring(atmos,p,lipC,uv[0],uv[1],r*1.015F,.044F*a,48,OrbMath.argb(0xD0C0A4,a*.74F),.016F,5,age*.16F);Vector3f[]dv=OrbGeometry.basis(new Vector3f(.45F,1,.18F));for(int i=0;i<4;i++){float t=age*.16F+i*1.570796F;Vector3f m=new Vector3f(c).fma(r*1.65F*(float)Math.cos(t),dv[0]).fma(r*1.65F*(float)Math.sin(t),dv[1]);star(atmos,p,m,r*.11F,a*.48F,age+i);}for(int i=0;i<3;i++)OrbGeometry.ring(atmos,p,c,dv[0],dv[1],r*(1.16F+.42F*i),(.042F-.009F*i)*a,36,OrbMath.argb(i==0?0x9B866D:0x5B5553,a*(.78F-i*.18F)),.026F,5,age*.19F+i);}
    /**
     * Runs for 15 ticks. The envelope rises over the first half tick and falls from 25% of the run
     * to the end; a flash covers the first 4.8 ticks, and the ring expands to the full strength.
     * Fibers fill the hemisphere around `normal`, spaced by the golden angle with uniform heights.
     * `normalize` changes `outward` in place, so callers pass new vectors.
     */
    private static void lightExplosion(VertexConsumer atmos, PoseStack.Pose pose, Vector3f origin,
            Vector3f outward, float age, float strength) {
        if (age < 0F || age >= 15F || outward.lengthSquared() < .0001F) return;
        Vector3f normal = outward.normalize();
        Vector3f[] tangents = OrbGeometry.basis(normal);
        float t = OrbMath.clamp01(age / 15F), ease = OrbMath.easeOutCubic(t);
        float envelope = (1F - OrbMath.smoothstep(.25F, 1F, t))
            * OrbMath.smoothstep(0F, .5F, age),r=strength;
        Vector3f start=new Vector3f(origin).fma(.1F,normal),p=start;
        float flash=(1F-OrbMath.smoothstep(0F,4.8F,age))*envelope;
        if(flash>.002F){OrbGeometry.sphere(atmos,pose,p.x,p.y,p.z,r*(.06F+.2F*flash),8,12,new Vector3f(normal),0xFFFADF,flash,q->1F,0,0);star(atmos,pose,p,r*.46F*flash,flash,age);}
        OrbGeometry.ring(atmos, pose, start, tangents[0], tangents[1],
            r * (.09F + .91F * ease), r * (.014F + .029F * (1F - t)), 40,
            OrbMath.argb(0xFFDC89, .88F * envelope), 0F, 0F, 0F);
        // The base count is 29 for strong explosions (above 2) and 14 otherwise, before the config
        // adjusts it.
        int fibers = ClientConfig.effectCount(r > 2 ? 29 : 14);
        for (int i = 0; i < fibers; i++) {
            float h = (i + .5F) / fibers;
            float radial = (float) Math.sqrt(1F - h * h);
            float azimuth = i * 2.399963F;
            Vector3f dir = new Vector3f(normal).mul(h)
                .fma(radial * (float) Math.cos(azimuth), tangents[0])
                .fma(radial * (float) Math.sin(azimuth), tangents[1]);
            // In strong explosions every third fiber is a longer, thinner meridian; `hash01` of
            // the index keeps each fiber's reach the same from frame to frame.
            boolean meridian = r > 2 && i % 3 == 0;
            float reach = r * (meridian ? 1.22F + .21F * OrbMath.hash01(i + 39) : .66F + .3F * OrbMath.hash01(i + 39)) * ease;
            Vector3f tip = new Vector3f(start).fma(reach, dir);
            Vector3f tail = new Vector3f(tip).fma(-Math.min(reach, r * (.07F + .26F * (1F - t))), dir);
            OrbGeometry.streak(atmos,pose,new Vector3f[]{tail,new Vector3f(tail).lerp(tip,.8F),tip},
                new float[]{.004F,(meridian?.015F:.036F)*r*(1F-.5F*t),.002F},
                new int[]{OrbMath.argb(0xFFBE54,0),OrbMath.argb(meridian?0xFFFBE9:0xFFF1BD,envelope),OrbMath.argb(0xFFFFFF,envelope)},
                3,new Vector3f());
        }
    }

    /**
     * Three rings on fixed, differently tilted planes grow to `radius` over 12 ticks, never below
     * .05, and thin and dim with `fade`.
     */
    private static void burst(VertexConsumer vc, PoseStack.Pose pose, Vector3f at, float age, float fade, float radius, int color) { float growth = OrbMath.easeOutCubic(OrbMath.clamp01(age / 12F)); for (Vector3f normal : new Vector3f[]{new Vector3f(0,1,0), new Vector3f(.2F,0,1), new Vector3f(1,.35F,.2F)}) { Vector3f[] uv = OrbGeometry.basis(normal); OrbGeometry.ring(vc, pose, at, uv[0], uv[1], Math.max(.05F, radius * growth), .048F * fade, 36, OrbMath.argb(color, .86F * fade), .06F, 5, age * .2F); } }
}
