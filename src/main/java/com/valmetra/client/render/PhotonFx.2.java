package com.valmetra.client.render;
import com.valmetra.client.ClientBloodBeam;
import com.valmetra.client.ClientDomain;
import com.valmetra.client.ClientJogo;
import com.valmetra.entity.AmplifiedBlueEntity;
import com.valmetra.entity.BloodBeamEntity;
import com.valmetra.entity.BlueEntity;
import com.valmetra.entity.CopyEchoEntity;
import com.valmetra.entity.FugaEntity;
import com.valmetra.entity.InfinityRippleEntity;
import com.valmetra.entity.MaxElephantEntity;
import com.valmetra.entity.NuclearPurpleEntity;
import com.valmetra.entity.PurpleEntity;
import com.valmetra.entity.RedBurstEntity;
import com.valmetra.entity.RedEntity;
import com.valmetra.entity.RikaLoveBeamEntity;
import com.valmetra.entity.SlashGridEntity;
import com.valmetra.entity.UnlimitedVoidEntity;
import com.valmetra.jogo.JogoEntity;
import com.lowdragmc.photon.client.fx.EntityEffectExecutor;
import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.gameobject.IFXObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class PhotonFx {
    private static ClientLevel level;

    /** Effects currently bound to one entity. */
    private static final class Track {
        final Entity entity;
        /**
         * The stage starts at -1, below stage 0, so any first recorded stage differs from it.
         */
        int stage = -1;
        boolean seen;
        boolean purpleFirstPerson;
        boolean fugaFirstPerson;
        final List<EntityEffectExecutor> running = new ArrayList<>();
        /** Runtimes whose emission point is sampled every frame instead of taken from the entity. */
        final List<Follow> follows = new ArrayList<>();
        /** Runtimes left draining their particles after being stopped; {@link #stop} destroys
         * them when discarding. */
        final List<FXRuntime> retiring = new ArrayList<>();

        Track(Entity entity) {
            this.entity = entity;
        }
    }

    // ── lifecycle: stage transitions start effects ──

    private static void start(Track t, Entity e, int stage) {
        // Stage 0 starts nothing.
        if (stage == 0) return;
        // Max Elephant: water spread along the trunk the model renders.
        if (e instanceof MaxElephantEntity el) {
            // Five points at fractions 0, 0.25, 0.5, 0.75 and 1 run from the trunk origin to its
            // tip.
            for (int i = 0; i < 5; i++) {
                float frac = i / 4f;
                follow(t, elephantWater(), pt -> {
                    Vec3 o = el.trunkOrigin(pt);
                    Vec3 d = el.visualDirection(pt);
                    return vec(o.add(d.scale(el.visualLength(pt) * frac)));
                }, null);
            }
            return;
        }
        if (e instanceof JogoEntity j) {
            if (j.phase() == 2) {
                // The burst starts only while age is under 6, so a track started later skips it.
                if (j.age() < 6) attach(t, j, 0f, jogoBurst(j.kind() == 2));
            } else if (j.kind() == 1) {
                // fire sampled along the jet from each palm
                for (int handC : new int[] {-1, 1}) {
                    // Four points per hand at fractions 0.25 to 1 skip the palm itself.
                    for (int i = 1; i <= 4; i++) {
                        final int hand = handC;
                        float frac = i / 4f;
                        follow(t, jogoFlame(false), pt -> {
                            ClientJogo.Jet v = ClientJogo.jet(j, hand, pt);
                            return vec(v.origin().lerp(v.end(), frac));
                        }, null);
                    }
                }
            } else {
                follow(t, jogoFlame(j.kind() == 2), pt -> vec(j.getPosition(pt)), null);
                // the meteor's flame grows with the meteor itself
                if (j.kind() == 2) {
                    // The scale is re-read from the meteor's age at each sample.
                    t.follows.getLast().scaleAt = pt -> new org.joml.Vector3f(
                            com.valmetra.client.ClientJogo.meteorScale(j,
                                    com.valmetra.client.ClientJogo.age(j, pt)));
                }
            }
            return;
        }
        if (e instanceof CopyEchoEntity ce) {
            startCopyEcho(t, ce, stage);
            return;
        }
        if (e instanceof RikaLoveBeamEntity rb) {
            if (stage == 1) {
                // Charging: motes and corona at the beam origin
                follow(t, pureLoveMotes(true), pt -> vec(rb.visualOrigin(pt)), null);
                follow(t, pureLoveCorona(), pt -> vec(rb.visualOrigin(pt)), null);
            } else {
                // Released beam: motes spread along the live beam, wake at its end
                int origins = Math.max(4, count(10));
                for (int i = 0; i < origins; i++) {
                    float frac = i / (float) (origins - 1);
                    follow(t, pureLoveMotes(false), pt -> {
                        Vec3 o = rb.visualOrigin(pt);
                        Vec3 d = rb.visualDirection(pt);
                        return vec(o.add(d.scale(rb.visualLength(pt) * frac)));
                    }, null);
                }
                follow(t, pureLoveCorona(), pt -> vec(rb.visualOrigin(pt)), null);
                follow(t, pureLoveWake(), pt -> {
                    Vec3 o = rb.visualOrigin(pt);
                    Vec3 d = rb.visualDirection(pt);
                    return vec(o.add(d.scale(rb.visualLength(pt))));
                }, null);
                // The release burst starts only up to age 146. Its rotation turns local +Y onto
                // the beam direction sampled once, not per frame.
                if (rb.age() <= 146) {
                    Vector3f d = rb.visualDirection(1f).toVector3f();
                    follow(t, pureLoveRelease(), pt -> vec(rb.visualOrigin(pt)),
                            new org.joml.Quaternionf().rotationTo(0, 1f, 0, d.x, d.y, d.z));
                }
            }
            return;
        }
        // Blood Manipulation: droplets along the live beam (charging: at its origin)
        if (e instanceof BloodBeamEntity bb) {
            if (stage == 1) {
                follow(t, bloodDroplets(true), pt -> vec(ClientBloodBeam.view(bb, pt).origin()), null);
            } else {
                for (int i = 0; i < 4; i++) {
                    // The droplets sit at fractions 0.06, 0.33, 0.60 and 0.87 of the beam length.
                    final float frac = 0.06f + i * 0.27f;
                    follow(t, bloodDroplets(false), pt -> {
                        ClientBloodBeam.View v = ClientBloodBeam.view(bb, pt);
                        return vec(v.origin().add(v.direction().scale(v.length() * frac)));
                    }, null);
                }
            }
            return;
        }
        // startSukuna returns true when it has handled the entity, which ends this chain.
        if (startSukuna(t, e, stage)) return;
        if (e instanceof InfinityRippleEntity) {
            attach(t, e, 0f, infinityPush());
            return;
        }
        if (e instanceof UnlimitedVoidEntity d) {
            if (stage == 2) {
                // This is true whenever the visual age is less than 6 past closingAt.
                boolean closing = ClientDomain.visualAge(d, 0) - d.closingAt() < 6f;
                if (closing) attach(t, e, 0f, voidShatter());
            } else if (stage == 3) {
                if (ClientDomain.visualAge(d, 0) < 10f) {
                    attach(t, e, 0f, soulDomainOpening());
                }
            } else if (d.hometown()) {
                attach(t, e, 0f, hometownSnow());
                attach(t, e, 0f, hometownLife());
                float arrivalAge = ClientDomain.visualAge(d, 0);
                // The arrival effect starts only before visual age 88.
                if (arrivalAge < 88f) attach(t, e, 0f, hometownArrival());
            } else if (d.ironMountain()) {
                attach(t, e, 0f, jogoChamber());
            } else if (d.selfEmbodiment()) {
                attach(t, e, 0f, soulDomainMist());
            } else if (d.mutualLove()) {
                attach(t, e, 0f, mutualLoveMist());
            } else if (d.voidType()) {
                attach(t, e, 0f, voidMist());
            }
        } else if (e instanceof NuclearPurpleEntity n) {
            startNuke(t, n, stage);
        } else if (e instanceof BlueEntity b) {
            boolean amp = b instanceof AmplifiedBlueEntity || b.isAmplified();
            // The orb sits 0.65 up when amplified, otherwise 0.39.
            float y = 0.65f * (amp ? 1f : 0.6f);
            if (stage == 1) {
                attach(t, e, y, blueOrb(amp));
            } else if (b.getCollapseProgress(0) < 0.5f) {
                attach(t, e, y, blueImplode(amp));
            }
        } else if (e instanceof RedEntity r) {
            Vector3fc velocity = r.getFireVelocity();
            attach(t, e, r.getBbHeight() * 0.5f,
                    redFlight(r.isAmplified(), velocity.length()), velocity);
        } else if (e instanceof RedBurstEntity rb) {
            if (rb.tickCount < 6) attach(t, e, 0f, redBurst(rb.isAmplified()));
        } else if (e instanceof PurpleEntity p) {
            float y = p.getBbHeight() * 0.5f;
            Vector3fc velocity = p.getFireVelocity();
            if (stage == 3) {
                // caster effect follows the owning player
                Player holder = p.getOwnerPlayer();
                if (holder != null) {
                    follow(t, purpleCaster(p.variant(), PurpleView.firstPerson(p)),
                            pt -> holder.isRemoved() ? null : vec(holder.getPosition(pt)), null);
                }
            } else if (stage == 1) {
                attach(t, e, y, purpleFlight(p.variant(), velocity.length(),
                        PurpleView.firstPerson(p)), velocity);
            } else if (p.dissipateAge(0) < 6f) {
                attach(t, e, y, purpleDissipate(p.variant()));
            }
        } else if (e instanceof FugaEntity fp) {
            boolean amp = fp.amplified();
            if (stage == 4) {
                // drawing: the bow sits ahead of the owner's eyes, the aura at their feet
                if (fp.level().getEntity(fp.ownerEntityId()) instanceof LivingEntity own) {
                    Minecraft mc = Minecraft.getInstance();
                    // The first-person camera places the bow further ahead (0.95) and lower
                    // (-0.28) than the third-person view (0.6, -0.22).
                    boolean firstPerson = own == mc.player && mc.options.getCameraType().isFirstPerson();
                    float ahead = firstPerson ? 0.95f : 0.6f;
                    follow(t, fugaDraw(amp, firstPerson), pt -> own.isRemoved() ? null
                            : vec(own.getEyePosition(pt)
                                    .add(own.getViewVector(pt).scale(ahead))
                                    .add(0, firstPerson ? -0.28 : -0.22, 0)), null);
                    follow(t, fugaCaster(amp, firstPerson), pt -> own.isRemoved() ? null : vec(own.getPosition(pt)), null);
                }
            } else if (stage == 1) {
                attach(t, e, 0f, fugaArrow(amp, (float) fp.stats().speed()), fp.direction());
            } else if (stage == 2) {
                attach(t, e, 0f, fugaBeam(amp));
                // shrine-empowered beams are drawn larger
                if (fp.shrineEmpowered()) {
                    // attach always appends, so the last executor is the beam just started. Its
                    // runtime can still be null.
                    FXRuntime runtime = t.running.getLast().getRuntime();
                    if (runtime != null) {
                        runtime.getRoot().updateScale(
                                new org.joml.Vector3f(1.3f));
                    }
                }
            } else {
                float r = (float) fp.stats().radius();
                // The blast is stage 3 only, while the phase is under 6 ticks old. Embers and
                // smoke start in every later stage; the core is stage 3 only.
                if (stage == 3 && fp.phaseAge(0) < 6f) {
                    attach(t, e, 0f, fugaBlast(amp, fp.stats()));
                }
                attach(t, e, 0f, fugaEmbers(amp, fp.stats()));
                attach(t, e, 0f, fugaSmoke(amp, r));
                if (stage == 3) attach(t, e, 0f, fugaCore(amp, r));
            }
        }
    }

    private static void attach(Track t, Entity e, float centre, FX fx) {
        attach(t, e, centre, fx, null);
    }

    /** Nuclear purple stages: merge, then flash, blast and afterglow, each only while young enough. */
    private static void startNuke(Track track, NuclearPurpleEntity entity, int stage) {
        // The factor is floored at 0.5, so the radius is never below 17.94. A rangeBoost of 2
        // gives 71.76.
        float factor = Math.max(0.5f, entity.rangeBoost());
        float radius = 35.88f * factor;
        int age = entity.tickCount;
        switch (stage) {
            case 1 -> attach(track, entity, 0f, nukeMerge());
            // Each later stage starts only while the entity is young enough (31, 38 and 47 ticks),
            // so a late start skips effects that would already have played out.
            case 2 -> { if (age < 31) attach(track, entity, 0f, nukeFlash(radius)); }
            case 3 -> { if (age < 38) attach(track, entity, 0f, nukeBlast(radius)); }
            case 4 -> { if (age < 47) attach(track, entity, 0f, nukeAfterglow(radius)); }
            default -> {}
        }
    }

    /** Attach an executor to the entity; a {@code travel} vector turns its local +Z toward the
     * direction the projectile comes from. */
    private static void attach(Track t, Entity e, float centre, FX fx, Vector3fc travel) {
        // Only a self-embodiment domain at track stage 1 gets the Soul mist executor; every other
        // entity gets a plain, non-rotating executor.
        EntityEffectExecutor ex = e instanceof UnlimitedVoidEntity d
                && (d.selfEmbodiment() && t.stage == 1)
                        ? new SoulMistExecutor(fx, d)
                        : new EntityEffectExecutor(fx, e.level(), e,
                                EntityEffectExecutor.AutoRotate.NONE);
        // The offset is centre minus the eye height, so an anchor at eye level lands centre blocks
        // above the entity's base; for example centre 0.9 with eye height 1.62 gives an offset of
        // -0.72.
        ex.setOffset(0, centre - e.getEyeHeight(), 0);
        // The squared-length floor of 1e-6 (length 0.001) skips a zero travel vector, which
        // normalize would turn into NaN. Note that negate changes prop in place, so back and prop
        // are the same vector.
        if (travel != null && travel.lengthSquared() > 1.0e-6f) {
            Vector3f prop = new Vector3f(travel).normalize();
            Vector3f back = prop.negate();
            ex.setRotation(new org.joml.Quaternionf().rotationTo(0, 0, 1, back.x, back.y, back.z));
        }
        ex.setAllowMulti(true);
        // This reads the stage stored on the track, not the stage handed to start, so the track's
        // stage must already hold the new value when start runs.
        ex.setForcedDeath(e instanceof UnlimitedVoidEntity && t.stage == 1);
        ex.start();
        t.running.add(ex);
    }

    /** Executor for the Soul domain mist. */
    static final class SoulMistExecutor extends EntityEffectExecutor {
        SoulMistExecutor(FX fx, UnlimitedVoidEntity domain) {
            super(fx, domain.level(), domain, EntityEffectExecutor.AutoRotate.NONE);
        }

        /** Whether the camera is inside the live domain in the current level. */
        boolean visible() {
            UnlimitedVoidEntity d = (UnlimitedVoidEntity) entity;
            Minecraft mc = Minecraft.getInstance();
            return !d.isRemoved() && mc.level == d.level()
                    && d.contains(mc.gameRenderer.mainCamera().position());
        }
    }

    /**
     * Retiring runtimes are discarded only when a Soul or Iron Mountain domain has been removed.
     * Any other stop is gentle.
     */
    private static void stop(Track t) {
        // removed Soul / Iron Mountain domains discard their effects outright
        boolean retireParticles =
                t.entity instanceof UnlimitedVoidEntity d
                && (d.selfEmbodiment() || d.ironMountain())
                && d.isRemoved();
        stop(t, retireParticles);
    }

    /**
     * A forced stop destroys everything at once, including runtimes still retiring from earlier
     * gentle stops. A gentle stop lets particles drain and skips runtimes already destroyed.
     */
    private static void stop(Track t, boolean forced) {
        if (forced) {
            for (FXRuntime runtime : t.retiring) runtime.destroy(true);
            t.retiring.clear();
        }
        for (EntityEffectExecutor ex : t.running) {
            FXRuntime runtime = ex.getRuntime();
            if (runtime == null) continue;
            if (forced) {
                runtime.destroy(true);
                continue;
            }
            if (runtime.isDestroyed()) continue;
            runtime.destroy(false);
            // Drained Soul and Iron Mountain runtimes are kept so a later forced stop can still
            // destroy them.
            if (t.entity instanceof UnlimitedVoidEntity d
                    && (d.selfEmbodiment() || d.ironMountain())) {
                t.retiring.add(runtime);
            }
        }
        t.running.clear();
        for (Follow f : t.follows) f.stop(forced);
        t.follows.clear();
    }

    /** Emit {@code fx} at the point {@code where} gives; nothing starts if that point is null. */
    private static void follow(Track t, FX fx, Function<Float, Vector3f> where, Quaternionf rotation) {
        // The point is sampled once at partial tick 1 to place the root before emitting. A null
        // point means no runtime and no Follow entry are created.
        Vector3f at = where.apply(1f);
        if (at == null) return;
        // This uses the static level, so it must be set before any effect follows a point.
        Follow f = new Follow(level, where);
        f.runtime = fx.createRuntime();
        IFXObject root = f.runtime.getRoot();
        root.updatePos(new Vector3f(at));
        root.updateRotation(rotation == null ? new Quaternionf() : rotation);
        root.updateScale(new Vector3f(1f, 1f, 1f));
        f.runtime.emit(f);
        t.follows.add(f);
    }

    /** Rotation whose local X runs along {@code x} and local Z along {@code z} made orthogonal to it. */
    private static Quaternionf orient(Vec3 x, Vec3 z) {
        Vector3f a = new Vector3f((float) x.x, (float) x.y, (float) x.z);
        Vector3f c = new Vector3f((float) z.x, (float) z.y, (float) z.z);
        if (a.lengthSquared() < 1.0e-6f) a.set(1f, 0f, 0f);
        a.normalize();
        c.sub(new Vector3f(a).mul(c.dot(a)));
        if (c.lengthSquared() < 1.0e-6f) {
            c.set(Math.abs(a.y) < 0.9f ? new Vector3f(0f, 1f, 0f).cross(a)
                    : new Vector3f(1f, 0f, 0f).cross(a));
        }
        c.normalize();
        Vector3f b = new Vector3f(c).cross(a).normalize();
        return new Quaternionf().setFromNormalized(new Matrix3f(a, b, c));
    }

    /**
     * The centre goes null once the grid is removed. Scale and rotation are re-read from the grid
     * on every sample. True-form grids are drawn 1.3 times the extent.
     */
    private static void followGrid(Track t, FX fx, SlashGridEntity grid) {
        Follow f = new Follow(level, centre(grid, grid::renderCenter));
        f.runtime = fx.createRuntime();
        float scale = grid.trueForm() ? 1.3f : 1f;
        f.scaleAt = pt -> new Vector3f(grid.extent(pt) * scale);
        f.rotationAt = pt -> orient(grid.right(), grid.direction());
        IFXObject root = f.runtime.getRoot();
        // The root is placed, rotated and scaled at partial tick 1 before emitting, so the first
        // frame already matches the grid.
        root.updatePos(vec(grid.renderCenter(1f)));
        root.updateRotation(f.rotationAt.apply(1f));
        root.updateScale(f.scaleAt.apply(1f));
        f.runtime.emit(f);
        t.follows.add(f);
    }

    /** Point source that yields null once the entity is removed. */
    private static Function<Float, Vector3f> centre(Entity e, Function<Float, Vec3> point) {
        // The point goes null once the entity is removed, whatever point returns.
        return pt -> e.isRemoved() ? null : vec(point.apply(pt));
    }

    // ── templated effects ──

    private static FX punchContact() {
        return template("punch_contact", k -> {
            B motes = new B(5, false, 36).world().sphere(0.15f, 1f).life(5f, 10f).speed(2f, 4.5f)
                    .size(0.018f, 0.04f).burst(count(14)).streak(1f, 2.5f).physics(0.08f, 0.91f)
                    .sizeCurve(0f, 1f, 1f, 0f).colors(-1378817, -1143611415, 11845328)
                    .look("circle", 14542837, 0.7f);
            B dust = new B(5, false, 10).world().sphere(0.2f, 1f).life(9f, 16f).speed(0.4f, 1.1f)
                    .size(0.12f, 0.22f).burst(count(4)).sizeCurve(0f, 0f, 0.25f, 1f, 1f, 1.3f)
                    .colors(13619406, 1439682766, 13619406).dark("smoke");
            return fx(motes, dust);
        });
    }

    private static FX elephantBolt() {
        return template("elephant_bolt", k -> {
            B sparks = new B(6, false, 64).world().sphere(0.25f, 1f).life(6f, 15f).speed(4f, 8f)
                    .size(0.025f, 0.06f).burst(count(32)).streak(1f, 5f).physics(0.2f, 0.9f)
                    .sizeCurve(0f, 1f, 0.5f, 0.8f, 1f, 0f).colors(-1060, -9881, 12227872)
                    .look("circle", 16770714, 1.3f);
            B dust = new B(6, false, 20).world().ring(0.4f, 0.2f).life(12f, 24f).speed(1f, 2f).size(0.2f, 0.45f)
                    .burst(count(8)).physics(-0.03f, 0.95f).sizeCurve(0f, 0f, 0.25f, 1f, 1f, 1.4f)
                    .colors(6116933, 1750947397, 6116933).dark("smoke");
            return fx(sparks, dust);
        });
    }

    private static FX elephantWater() {
        return template("max_elephant_water", k -> {
            B drops = new B(20, true, 36).world().sphere(0.28f, 1f).life(5f, 11f).speed(0.35f, 1.2f)
                    .size(0.022f, 0.065f).rate(rate(0.8f)).physics(0.13f, 0.96f).streak(1f, 3f)
                    .sizeCurve(0f, 0f, 0.15f, 1f, 0.8f, 0.7f, 1f, 0f)
                    .colors(7847397, -1143801857, -2004236058, 4885686).look("circle", 9950960, 0.3f);
            return fx(drops);
        });
    }

    private static FX lightStepSparks(boolean pulse) {
        // The key includes pulse, so the two variants are built under separate names.
        return template("light_step_sparks_" + pulse, key -> {
            B streaks = new B(5, false, count(pulse ? 58 : 12)).world().sphere(pulse ? 0.35f : 0.26f, 0.82f)
                    .burst(count(pulse ? 52 : 11)).life(8f, pulse ? 21f : 15f)
                    .speed(pulse ? 2.3f : 0.7f, pulse ? 5.6f : 2.2f).size(0.028f, 0.079f).physics(0.055f, 0.93f)
                    .streak(0.68f, 3.8f).sizeCurve(0f, 0.5f, 0.16f, 1f, 0.66f, 0.62f, 1f, 0f)
                    .colors(16774854, -69715, -570973907, 12018969).look("circle", 16763487, 1.4f);
            B dust = new B(5, false, count(pulse ? 22 : 7)).world().sphere(0.27f, 0.82f).burst(count(pulse ? 20 : 7))
                    .life(11f, 23f).speed(0.34f, 1.4f).size(0.016f, 0.047f).physics(-0.012f, 0.94f)
                    .noise(0.54f, 0.05f).sizeCurve(0f, 0.4f, 0.27f, 1f, 1f, 0f)
                    .colors(16767113, -553655397, 14194239).look("circle", 16768401, 0.92f);
            return fx(streaks, dust);
        });
    }

    private static FX lightSparks(boolean impact) {
        return template(impact ? "dabura_contact" : "dabura_glint", k -> {
            B sparks = new B(3, false, 36).world().sphere(impact ? 0.19f : 0.09f, 1f).burst(count(impact ? 23 : 5))
                    .life(6f, impact ? 18f : 11f).speed(0.18f, impact ? 2.1f : 0.72f).size(0.016f, 0.06f)
                    .physics(0.04f, 0.93f).streak(1f, 4f).sizeCurve(0f, 0.18f, 0.15f, 1f, 1f, 0f)
                    .colors(16777215, -803, -541368, 16423730).look("circle", 16767881, 0.82f);
            B glints = new B(3, false, 16).world().sphere(impact ? 0.46f : 0.19f, 1f).burst(count(impact ? 9 : 3))
                    .life(7f, 16f).speed(0.08f, 0.55f).size(0.045f, 0.13f)
                    .sizeCurve(0f, 0.12f, 0.22f, 1f, 1f, 0f).colors(16777215, -2616, 15117395)
                    .look("circle", 16773308, 0.65f);
            // A glint has no flare; only an impact adds one.
            if (!impact) return fx(sparks, glints);
            // impacts add a short flare
            B flare = new B(2, false, 12).world().sphere(0.14f, 1f).burst(count(8)).life(4f, 9f)
                    .speed(0.22f, 0.8f).size(0.27f, 0.55f).sizeCurve(0f, 0.24f, 0.22f, 1f, 1f, 0f)
                    .colors(-1711276043, -1073745222, 16757305).look("circle", 16771493, 0.9f);
            return fx(sparks, glints, flare);
        });
    }
}
