package com.valmetra.client.render;
import com.valmetra.ability.SlashGridStats;
import com.valmetra.ability.SlashStats;
import com.valmetra.ability.WorldSlash;
import com.valmetra.entity.CopyEchoEntity;
import com.valmetra.entity.MahoragaEntity;
import com.valmetra.entity.ShrineEntity;
import com.valmetra.entity.SlashEntity;
import com.valmetra.entity.SlashGridEntity;
import com.valmetra.entity.WorldSlashEntity;
import com.valmetra.progression.Technique;
import com.valmetra.yuta.CopyEchoRules;
import com.lowdragmc.photon.client.fx.EntityEffectExecutor;
import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.fx.FXRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class PhotonFx {

  /** Rounds to the nearest multiple of the step, never below one step. */
  private static float snap(final float v, final float q) {
    // Example: snap(21.3, 2) gives 22, and snap(0.4, 2) gives 2, because round(0.2) is 0 and the
    // one-step floor applies.
    return Math.max(q, Math.round(v / q) * q);
  }

  private static boolean startSukuna(Track t, Entity e, int s) {
    if (e instanceof ShrineEntity sh) {
      // Snapping to steps of 2 keeps the radius-based template names few. The value is already
      // whole, so the Math.round in those names changes nothing.
      float r = snap((float) sh.domainRadius(), 2);
      switch (s) {
        // Each position lambda yields null once the entity is removed instead of reading its
        // domain centre.
        case 1 -> follow(t, shrineCast(), pt -> e.isRemoved() ? null : vec(sh.domainCenter()), null);
        case 2 -> {
          follow(t, shrineAmbient(r), pt -> e.isRemoved() ? null : vec(sh.domainCenter()), null);
          // The temple stays at its fixed base position.
          Vector3f base = vec(sh.templeBase());
          // base is captured once, and a new copy is returned on each call, so a caller changing
          // the returned vector cannot move the temple.
          follow(t, shrineTemple(), pt -> e.isRemoved() ? null : new Vector3f(base), null);
        }
        default -> {
          // Only in the first few ticks after the domain starts closing.
          if (sh.age() - sh.closingAt() < 6) {
            follow(t, shrineClose(r), pt -> e.isRemoved() ? null : vec(sh.domainCenter()), null);
          }
        }
      }
      return true;
    }
    if (e instanceof SlashEntity sl) {
      // A slash length of 5.3 gives 2.65, which snaps to 2.75. The half goes straight into the
      // template name.
      float half = snap(sl.stats().length() * 0.5f, 0.25f);
      Function<Float, Vector3f> where = centre(e, sl::renderCenter);
      Quaternionf rot = orient(sl.bladeAxis(), sl.direction());
      if (s == 1) {
        follow(t, slashCast(half), where, rot);
      } else if (s == 2) {
        follow(t, slashFlight(half, sl.amplified()), where, rot);
      } else if (sl.fade(0) < 0.5f && (sl.amplified() || sl.blocked())) {
        // Only amplified or blocked slashes get an end effect.
        follow(t, slashEnd(half, sl.blocked(), sl.amplified()), where, rot);
      }
      return true;
    }
    if (e instanceof SlashGridEntity g) {
      SlashGridStats st = SlashGridStats.of(g.amplified());
      float half = snap(st.half(), 0.25f);
      if (s == 1) {
        followGrid(t, gridCast(half, st.widthScale()), g);
      } else if (s == 2) {
        followGrid(t, gridFlight(half, g.amplified()), g);
      } else if (g.fade(0) < 0.5f) {
        followGrid(t, gridEnd(half, g.blocked(), st.widthScale()), g);
      }
      return true;
    }
    if (e instanceof WorldSlashEntity ws) {
      float half = snap(WorldSlash.LENGTH * 0.5f, 0.5f);
      Function<Float, Vector3f> where = centre(e, ws::renderCenter);
      Quaternionf rot = orient(ws.bladeAxis(), ws.direction());
      if (s == 1) {
        follow(t, worldSlashCharge(), where, rot);
      } else if (s == 2) {
        follow(t, worldSlashFlight(half), where, rot);
      } else {
        follow(t, worldSlashSeam(half), where, rot);
      }
      return true;
    }
    if (e instanceof MahoragaEntity mah) {
      // The wheel at 1.06 × height sits just above the top of the bounding box, and the adapt
      // effect sits at mid-height. Stage 1 starts nothing but still returns true.
      float h = snap(mah.getBbHeight(), 0.25f);
      if (s == 2) {
        attach(t, e, h * 1.06f, mahoragaWheel());
        attach(t, e, h * 0.5f, mahoragaAdapt(h));
      } else if (s == 3) {
        attach(t, e, h * 0.55f, mahoragaRegrow(h));
      }
      return true;
    }
    // false means the entity is none of the types above and nothing was started.
    return false;
  }

  /** Colour ramp shared by the slash cut effects. */
  private static final int[] CUT = {-2828, -38286, -792719330, 3145732};

  private static FX shrineCast() {
    return template("shrine_cast", k -> {
      B smoke = new B(20, true, 160).world().ring(4.5f, 0.1f).life(30f, 50f).speed(-0.6f, 0.6f)
          .size(0.35f, 0.6f).rate(rate(2.5f)).physics(-0.12f, 0.95f).noise(0.6f, 0.2f)
          .sizeCurve(0f, 0.4f, 0.4f, 1f, 1f, 1.3f).colors(0, -1609956860, 1610612736, 0).dark("smoke");
      B embers = new B(20, true, 200).world().ring(4.0f, 0.2f).life(20f, 40f).speed(-1.5f, 1.5f)
          .size(0.03f, 0.06f).rate(rate(4.0f)).physics(-0.35f, 0.95f).noise(1.0f, 0.1f)
          .sizeCurve(0f, 1f, 0.7f, 0.8f, 1f, 0f).colors(-7984, -50646, -1064302064, 3145732)
          .look("circle", 16722464, 1.3f);
      return fx(smoke, embers);
    });
  }

  private static FX shrineAmbient(float radius) {
    return template("shrine_ambient_" + Math.round(radius), k -> {
      // span is 1.6 × radius, so a radius of 20 gives 32.
      float span = radius * 1.6f;
      B ash = new B(20, true, 420).world().box(span, 12f, span).at(0f, 10f, 0f).life(60f, 90f)
          .speed(-0.2f, 0.2f).size(0.03f, 0.07f).rate(rate(3.5f)).physics(0.05f, 0.97f).noise(0.5f, 0.18f)
          .colors(2105376, -801622988, -1339809246, 1052688).dark("circle");
      B embers = new B(20, true, 240).world().box(span, 5f, span).at(0f, 2.5f, 0f).life(40f, 65f)
          .speed(-0.3f, 0.3f).size(0.025f, 0.05f).rate(rate(2.6f)).physics(-0.07f, 0.97f).noise(0.7f, 0.15f)
          .sizeCurve(0f, 0f, 0.2f, 1f, 0.8f, 1f, 1f, 0f)
          .colors(16734784, -49104, -1062204908, 3145732).look("circle", 16722458, 1.25f);
      return fx(ash, embers);
    });
  }

  private static FX shrineTemple() {
    return template("shrine_temple", k -> {
      B sparks = new B(20, true, 300).world().box(6f, 4f, 6f).at(0f, 3f, 0f).life(20f, 40f)
          .speed(0.5f, 2.0f).size(0.03f, 0.06f).rate(rate(3.0f)).physics(-0.4f, 0.95f).noise(0.9f, 0.12f)
          .streak(1.0f, 4.0f).sizeCurve(0f, 1f, 0.7f, 0.8f, 1f, 0f)
          .colors(-5920, -46536, -1063253484, 3145732).look("circle", 16722458, 1.35f);
      B smoke = new B(20, true, 120).world().box(5f, 3f, 5f).at(0f, 4f, 0f).life(40f, 70f)
          .speed(0.2f, 0.6f).size(0.5f, 0.9f).rate(rate(1.2f)).physics(-0.15f, 0.96f).noise(0.5f, 0.25f)
          .sizeCurve(0f, 0.4f, 0.5f, 1f, 1f, 1.4f).colors(0, -1878523388, 1342177280, 0).dark("smoke");
      return fx(sparks, smoke);
    });
  }

  private static FX shrineClose(float radius) {
    return template("shrine_close_" + Math.round(radius), k -> {
      float span = radius * 1.4f;
      B scatter = new B(10, false, 400).world().box(span, 4f, span).at(0f, 2f, 0f).life(30f, 60f)
          .speed(0.5f, 2.5f).size(0.03f, 0.06f).burst(count(220)).physics(-0.3f, 0.95f).noise(0.8f, 0.15f)
          .sizeCurve(0f, 1f, 0.6f, 0.8f, 1f, 0f).colors(-7984, -50646, -1064302064, 3145732)
          .look("circle", 16722464, 1.3f);
      B ash = new B(10, false, 200).world().box(span, 6f, span).at(0f, 6f, 0f).life(40f, 70f)
          .speed(0.2f, 1.0f).size(0.04f, 0.08f).burst(count(140)).physics(-0.1f, 0.96f).noise(0.6f, 0.2f)
          .colors(2105376, -1070058444, 1052688).dark("circle");
      return fx(scatter, ash);
    });
  }

  private static FX slashCast(float half) {
    return template("slash_cast_" + half, k -> fx(
        new B(10, true, 80).box(half * 2f, 0.05f, 0.05f).life(3f, 6f).speed(-1.2f, 1.2f)
            .size(0.015f, 0.03f).rate(rate(2.5f)).streak(1.0f, 4.0f).colors(CUT)
            .look("circle", 16722480, 1.3f)));
  }

  private static FX slashFlight(float half, boolean amp) {
    return template("slash_flight_" + half + "_" + amp, k -> {
      float length = half * 2f;
      B sparks = new B(20, true, 500).world().box(length, 0.06f, 0.06f)
          .life(amp ? 5f : 2f, amp ? 10f : 4f).speed(-2.5f, 2.5f).size(0.02f, 0.04f)
          .rate(rate(amp ? 11f : 7f)).physics(0.15f, 0.82f).streak(1.0f, 5.0f)
          .sizeCurve(0f, 1f, 0.6f, 0.8f, 1f, 0f).colors(CUT).look("circle", 16719920, 1.5f);
      B slivers = new B(20, true, 200).world().box(length, 0.05f, 0.05f)
          .life(amp ? 5f : 2f, amp ? 9f : 4f).speed(-1.6f, 1.6f).size(0.02f, 0.035f)
          .rate(rate(amp ? 4f : 2.5f)).streak(1.0f, 4.0f).colors(-536870912, Integer.MIN_VALUE, 0)
          .dark("circle");
      // Unamplified flight has only sparks and slivers, and the dust layer is added only when
      // amplified. amp is part of the template name, so the two variants never share one.
      if (!amp) {
        return fx(sparks, slivers);
      }
      B dust = new B(20, true, 300).world().box(length, 0.12f, 0.12f).life(12f, 22f).speed(-0.6f, 0.6f)
          .size(0.03f, 0.06f).rate(rate(3.0f)).physics(-0.05f, 0.9f).noise(1.0f, 0.05f)
          .sizeCurve(0f, 0.5f, 0.3f, 1f, 1f, 0f).colors(12587040, -1866461152, 1080033296, 3145732)
          .look("circle", 11538474, 0.8f);
      return fx(sparks, slivers, dust);
    });
  }

  private static FX slashEnd(float half, boolean blocked, boolean amplified) {
    return template("slash_end_" + half + "_" + blocked + "_" + amplified, k -> {
      float length = half * 2f;
      B sparks = new B(10, false, 120).world().box(length, 0.08f, 0.08f)
          .life(amplified ? 8f : 3f, amplified ? 16f : 6f).speed(-9f, 9f).size(0.025f, 0.05f)
          .burst(count(blocked ? 50 : 16)).physics(0.4f, 0.85f).streak(1.0f, 5.0f)
          .sizeCurve(0f, 1f, 0.7f, 0.7f, 1f, 0f).colors(CUT).look("circle", 16719920, 1.5f);
      // There are three levels. An unblocked slash gets sparks only, a blocked one adds a flash,
      // and a blocked amplified one also adds smoke. The spark burst is 50 when blocked and 16
      // otherwise.
      if (!blocked) {
        return fx(sparks);
      }
      B flash = new B(10, false, 4).dot().life(5f, 5f).speed(0f, 0f).size(0.9f, 0.9f).burst(1)
          .sizeCurve(0f, 0.5f, 0.3f, 1f, 1f, 0.7f).colors(-3856, -1593888704, 16715808)
          .look("circle", 16719920, 1.6f);
      if (!amplified) {
        return fx(sparks, flash);
      }
      B smoke = new B(10, false, 20).world().box(length, 0.3f, 0.3f).life(18f, 30f).speed(-0.8f, 0.8f)
          .size(0.2f, 0.35f).burst(count(8)).physics(-0.15f, 0.9f).noise(0.8f, 0.1f)
          .sizeCurve(0f, 0.4f, 0.4f, 1f, 1f, 1.2f).colors(0, -1878523388, 1342177280, 0).dark("smoke");
      return fx(sparks, flash, smoke);
    });
  }

  private static FX getoSwallow() {
    return template("geto_swallow_crystal", k -> fx(
        new B(24, true, count(32)).world().sphere(0.12f, 0.04f).life(7f, 11f).speed(0.015f, 0.06f)
            .size(0.015f, 0.035f).rate(rate(0.7f)).sizeCurve(0f, 0f, 0.2f, 1f, 1f, 0f)
            .colors(6659327, -2360833, -1437819137, 3485405).look("circle", 7846911, 0.45f)));
  }

  private static FX gridCast(float half, float width) {
    return template("grid_star_cast_" + half + "_" + width, k -> fx(
        new B(10, true, count(24)).world().box(half * 2f * width, half * 2f, 0.025f)
            .life(4f, 8f).speed(0f, 0.06f).size(0.13f, 0.23f).rate(rate(1.2f))
            .sizeCurve(0f, 0f, 0.25f, 1f, 0.65f, 0.6f, 1f, 0f).colors(16777215, -1, -855638017, 16777215)
            .dark(GridGlints.TEXTURE)));
  }

  private static FX gridFlight(float half, boolean amp) {
    return template("grid_star_flight_" + half + "_" + amp, k -> {
      ArrayList<B> bs = new ArrayList<>();
      float size = half * 2f;
      float width = SlashGridStats.of(amp).widthScale();
      // Three horizontal and three vertical grid lines.
      for (int i = 0; i < 6; i++) {
        boolean horizontal = i < 3;
        // i % 3 - 1 yields -1, 0 and 1, so each direction gets lines at -half, 0 and +half; with
        // half 1.5 that is -1.5, 0 and 1.5. Vertical-line offsets are scaled by width to match the
        // stretched grid.
        float offset = (i % 3 - 1) * half;
        bs.add(new B(20, true, count(18)).world()
            .box(horizontal ? size * width : 0.025f, horizontal ? 0.025f : size, 0.025f)
            .at(horizontal ? 0f : offset * width, horizontal ? offset : 0f, 0f).life(5f, 10f)
            .speed(0f, 0.08f).size(amp ? 0.11f : 0.08f, amp ? 0.23f : 0.18f)
            .rate(rate(amp ? 0.38f : 0.24f)).sizeCurve(0f, 0f, 0.28f, 1f, 0.65f, 0.65f, 1f, 0f)
            .colors(16777215, -1, -855638017, 16777215).dark(GridGlints.TEXTURE));
      }
      B glitter = new B(20, true, count(24)).world().box(size * width, size, 0.04f).life(4f, 7f)
          .speed(0f, 0.12f).size(0.025f, 0.055f).rate(rate(amp ? 0.75f : 0.45f))
          .sizeCurve(0f, 0f, 0.3f, 1f, 1f, 0f).colors(16777215, -571804417, 16777215)
          .look("circle", 14478335, 0.6f);
      bs.add(glitter);
      return fx(bs.toArray(new B[0]));
    });
  }

  private static FX gridEnd(float half, boolean blocked, float width) {
    return template("grid_star_end_" + half + "_" + blocked + "_" + width, k -> {
      float size = half * 2f;
      B sparks = new B(10, false, count(64)).world().box(size * width, size, 0.06f).life(6f, 13f)
          .speed(-1.4f, 1.4f).size(0.1f, 0.24f).burst(count(blocked ? 44 : 18)).physics(0f, 0.88f)
          .sizeCurve(0f, 0f, 0.16f, 1f, 0.5f, 0.8f, 1f, 0f)
          .colors(16777215, -1, -1140850689, 16777215).dark(GridGlints.TEXTURE);
      return fx(sparks);
    });
  }

  private static void startCopyEcho(Track track, CopyEchoEntity echo, int s) {
    Technique tech = echo.technique();
    Vec3 direction = echo.direction();
    Vector3f[] basis = OrbGeometry.basis(direction.toVector3f());
    // basis[0] serves as the blade axis, so the echo's orientation comes from its flight direction
    // alone.
    Quaternionf rot = orient(new Vec3(basis[0]), direction);
    Function<Float, Vector3f> where = centre(echo, echo::getPosition);
    if (CopyEchoRules.blue(tech)) {
      boolean amp = tech == Technique.AMPLIFIED_BLUE;
      attach(track, echo, 0f, s == 1 ? blueOrb(amp) : blueImplode(amp));
    } else if (CopyEchoRules.red(tech)) {
      attach(track, echo, 0f, redBurst(tech == Technique.AMPLIFIED_RED));
    } else if (tech == Technique.SLASH_STORM) {
      // The same burst is followed three times at one spot, so three copies stack.
      for (int i = 0; i < 3; i++) {
        follow(track, cutBurst(2f, false), where, rot);
      }
    } else if (CopyEchoRules.grid(tech)) {
      boolean amp = tech == Technique.AMPLIFIED_SLASH_GRID;
      float half = snap(SlashGridStats.of(amp).half(), 0.25f);
      follow(track,
          s == 2 ? gridFlight(half, amp) : gridEnd(half, false, SlashGridStats.of(amp).widthScale()),
          where, rot);
    } else if (CopyEchoRules.slash(tech)) {
      boolean amp = tech == Technique.AMPLIFIED_DISMANTLE;
      float half = snap(SlashStats.of(amp).length() * 0.5f, 0.25f);
      // Unamplified slash echoes show only in stage 2. The amplified end reuses the unblocked,
      // amplified slash end.
      if (s == 2 || amp) {
        follow(track, s == 2 ? slashFlight(half, amp) : slashEnd(half, false, true), where, rot);
      }
    } else if (tech == Technique.BLOOD_BEAM) {
      if (s == 1) {
        // direction is read once when the effect starts, so later changes to the echo's direction
        // do not move these emitters.
        follow(track, bloodDroplets(true), pt -> vec(echo.getPosition(pt).add(direction.scale(-3.0))), null);
      } else {
        // Droplets spaced along the beam.
        for (int i = 0; i < 4; i++) {
          // Offsets along the direction are -3, -1.8, -0.6 and 0.6. f is a new variable on each
          // pass, so every lambda keeps its own offset.
          float f = -3f + i * 1.2f;
          follow(track, bloodDroplets(false), pt -> vec(echo.getPosition(pt).add(direction.scale(f))), null);
        }
      }
    } else if (tech == Technique.BLACK_FLASH) {
      follow(track, blackFlashBurst(), where, rot);
    } else if (tech == Technique.DIVERGENT_FIST) {
      follow(track, divergentBurst(), where, rot);
    }
  }

  /** Sparks and slivers converging inward onto a dark core. */
  private static FX worldSlashCharge() {
    return template("world_charge", k -> {
      float shell = 3f;
      // Inward speed is shell × 20 / 12.5, which is 4.8 for shell 3. The divisor 12.5 lies inside
      // the 11–13 life range, and slivers use 11.5 inside 10–12, so speed is tied to lifetime and
      // the two must change together.
      B sparks = new B(20, true, 400).sphere(shell, 0.25f).life(11f, 13f)
          .speed(-shell * 20f / 12.5f, -shell * 20f / 12.5f).size(0.025f, 0.05f).rate(rate(6f))
          .streak(1.0f, 6.0f).sizeCurve(0f, 0.4f, 0.3f, 1f, 1f, 0.5f)
          .colors(16728144, -42396, -5912, -2130706433).look("circle", 16717872, 1.4f);
      B slivers = new B(20, true, 200).sphere(shell * 0.8f, 0.3f).life(10f, 12f)
          .speed(-shell * 16f / 11.5f, -shell * 16f / 11.5f).size(0.025f, 0.045f).rate(rate(4f))
          .streak(1.0f, 5.0f).colors(0, -536870912, Integer.MIN_VALUE).dark("circle");
      B glow = new B(20, true, 8).dot().life(3f, 3f).speed(0f, 0f).size(0.6f, 0.6f).rate(1f)
          .colors(11538474, 1622151210, 11538474).look("circle", 11538474, 1.1f);
      B core = new B(20, true, 8).dot().life(3f, 3f).speed(0f, 0f).size(0.22f, 0.22f).rate(1f)
          .colors(0, -1073741824, 0).dark("circle");
      return fx(sparks, slivers, glow, core);
    });
  }

  private static final class Track {
    final Entity entity;
    /**
     * -1 matches none of the stage numbers used above.
     */
    int stage = -1;
    boolean seen;
    boolean purpleFirstPerson, fugaFirstPerson;
    final List<EntityEffectExecutor> running = new ArrayList<>();
    final List<Follow> follows = new ArrayList<>();
    final List<FXRuntime> retiring = new ArrayList<>();

    Track(Entity entity) {
      this.entity = entity;
    }
  }

  /** Domain failure: bands of shards bursting off a sphere, timed by latitude. */
  private static FX voidShatter() {
    return template("void_shatter", k -> {
    float margin = 22.8f;
    ArrayList<B> b = new ArrayList<>();
    int bands = 7;
    for (int bi = 0; bi < bands; bi++) {
      // Latitudes run from 84° at bi = 0 down to 4° at bi = 6, in steps of 80/6 ≈ 13.3°, so no
      // band sits on the pole or the equator. bands must stay at least 2: with 1, float 0/0 makes
      // every latitude NaN.
      float lat = (float) Math.toRadians(84 - 80.0f * bi / (bands - 1));
      // Each band is a horizontal ring on a sphere of radius margin. At 84°, yo ≈ 22.7 and r ≈
      // 2.4; at 4°, yo ≈ 1.6 and r ≈ 22.7.
      float yo = margin * (float) Math.sin(lat);
      float r = margin * (float) Math.cos(lat);
      float order = GlassBarrierVisuals.order(yo / margin);
      int at = Math.round(GlassBarrierVisuals.when(order, 0.6f) * 40f);
      // The shard count grows with ring radius as 10 + 4.5r, giving about 21 at the top band and
      // 112 at the lowest.
      b.add(new B(44, false, 400).world().ring(r, yo)
          .life(26, 46).speed(-1.4f, 1.4f).size(0.05f, 0.12f)
          .burstAt(at, count(Math.round(10 + 4.5f * r))).physics(0.45f, 0.96f).noise(0.60f, 0.12f)
          .sizeCurve(0f, 1f, 0.7f, 0.8f, 1f, 0f)
          .colors(-1, -523243521, -2136418049, 8438015)
          .look("circle", 12576511, 1.1f));
      // Both emitters of a band use the same start tick, so the flash and the shards of one ring
      // appear together.
      b.add(new B(44, false, 120).world().ring(r, yo)
          .life(6, 10).speed(0f, 0.3f).size(0.12f, 0.2f)
          .burstAt(at, count(Math.round(6 + 2 * r)))
          .sizeCurve(0f, 0.6f, 0.3f, 1f, 1f, 0f)
          .colors(-1, -1059196161, 11065599)
          .look("circle", 14545663, 1.4f));
    }
    return fx(b.toArray(new B[0]));
    });
  }
}
