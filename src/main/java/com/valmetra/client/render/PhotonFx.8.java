package com.valmetra.client.render;
import com.valmetra.ability.FugaStats;
import com.valmetra.ability.PurpleStats;
import com.valmetra.config.ClientConfig;
import com.lowdragmc.photon.client.fx.FX;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Photon particle effects. Each effect is assembled from B emitter builders and cached as a template per key and
 * client render quality.
 */
public final class PhotonFx {

	/**
	 * Keyed by effect key plus "_" and the render quality name. Nothing here removes entries, so
	 * every distinct key and quality pair stays cached for the life of the class.
	 */
	private static final Map<String, FX> TEMPLATES = new HashMap<>();

	/**
	 * Colour stops for the cut burst when planarWave is false. The planar wave passes its own
	 * inline array instead.
	 */
	private static final int[] CUT = {-2828, -38286, -792719330, 3145732};

	/** Slash in flight: streaking sparks along the blade length, dark slivers and white glints. */
	private static FX worldSlashFlight(float half) {
		// The float is appended in its string form, so each distinct half length, such as 1.5
		// giving "world_flight_1.5", builds and keeps its own template.
		return template("world_flight_" + half, k -> {
			float len = half * 2f;
			B body = new B(20, true, 900).world().box(len, .12f, .12f).life(6, 12)
					.speed(-3, 3).size(.03f, .06f).rate(rate(22)).physics(.1f, .84f)
					.streak(1f, 5f)
					.sizeCurve(0, 1, .6f, .8f, 1, 0)
					.colors(-3856, -50616, -796262376, 2097156)
					.look("circle", 16717872, 1.5f);
			// Dark streaked slivers along the same box.
			B edge = new B(20, true, 600).world().box(len, .1f, .1f).life(8, 14)
					.speed(-2, 2).size(.03f, .06f).rate(rate(12)).physics(0f, .86f)
					.streak(1.2f, 5f)
					.colors(-268435456, -1610612736, 0).dark("circle");
			// Short-lived white glints in a thin box.
			B streak = new B(20, true, 200).world().box(len, .04f, .04f).life(2, 4)
					.speed(0, .3f).size(.05f, .09f).rate(rate(6))
					.colors(-1, -2130706433, 16777215).look("circle", 16777215, 1.6f);
			// Emitters are added to the effect in argument order.
			return fx(body, edge, streak);
		});
	}

	/** Landed seam: slow-drifting dark smoke along the cut with rising embers. */
	private static FX worldSlashSeam(float half) {
		// Uses a different prefix from the flight effect, so the same half length caches the two
		// separately.
		return template("world_seam_" + half, k -> {
			float len = half * 2f;
			B smoke = new B(20, true, 300).world().box(len, .3f, .3f).life(25, 45)
					.speed(-.3f, .3f).size(.25f, .45f).rate(rate(4))
					.physics(-.12f, .95f).noise(.6f, .15f)
					.sizeCurve(0, .4f, .4f, 1f, 1, 1.3f).colors(0, -1610219262, 1342177280, 0).dark("smoke");
			B embers = new B(20, true, 400).world().box(len, .2f, .2f).life(20, 40)
					.speed(-.4f, .4f).size(.025f, .05f).rate(rate(7))
					.physics(-.25f, .95f).noise(.9f, .1f)
					.sizeCurve(0, 1, .6f, .8f, 1, 0).colors(-7968, -53184, -1064697832, 2097156).look("circle", 16717872, 1.3f);
			return fx(smoke, embers);
		});
	}

	/** Purple charge: inward-drawn ring, rising motes, a flat ground ring and outward shards. */
	private static FX purpleCaster(int variant, boolean first) {
		return template("purple_caster_" + variant + "_" + first, k -> {
			// The cast length sets each emitter's duration, and cd / 2 times the mid-cast burst.
			// Integer division rounds down, so 15 ticks bursts at 7.
			int cd = PurpleStats.of(variant).castTicks();
			// s enlarges variant 2 by 1.3x. m cuts emission rates to 45% in first person, so a
			// base rate of 1.6 becomes 0.72 before rate() is applied.
			float s = variant == 2 ? 1.3f : 1f, m = first ? .45f : 1f;
			// Particles on a ring drawn inward, plus a burst at mid-cast.
			B rings = new B(cd, false, count(140)).world().ring(1.25f * s, .1f).life(14, 24)
					.speed(-.75f, -.45f).size(.025f, .055f).rate(rate((variant == 2 ? 2.2f : 1.6f) * m))
					.burstAt(cd / 2, count(variant == 2 ? 20 : 12)).physics(-.07f, .98f).noise(.7f, .06f).streak(.7f, 2.4f)
					.sizeCurve(0, 0, .15f, 1, .7f, .65f, 1, 0)
					.colors(9648383, -3632897, -527156737, 6628815)
					.look("circle", 10240767, 1.1f); // violet
			// Rising motes in a box around the caster; lower and shorter in first person.
			B mist = new B(cd, false, count(100)).world().box(1.1f * s, first ? .55f : 1.35f, 1.1f * s).at(0, first ? .3f : .7f, 0).life(16, 28)
					.speed(.25f, .7f).size(.025f, .07f).rate(rate((variant == 2 ? 1.8f : 1.1f) * m))
					.physics(-.045f, .96f).noise(.8f, .08f).sizeCurve(0, 0, .2f, 1, .8f, .7f, 1, 0)
					.colors(10636543, -2575105, -1064290577, 5447099)
					.look("circle", 11363327, 1.15f);
			// Flat ring on the ground.
			B pool = new B(cd, false, 8).world().dot().at(0, .04f, 0).life(10, 14)
					.speed(0, 0).size(1.2f * s, 1.5f * s).rate(.18f).flat()
					.sizeCurve(0, .8f, 1, 1.1f).colors(9190911, 1083132159, 9190911).look("ring", 10244863, .8f);
			// Streaked shards thrown outward from a wider ring.
			B shards = new B(cd, false, 80).world().ring(1.45f * s, .25f).at(0, .15f, 0).life(5, 12)
					.speed(.5f, 2f).size(.014f, .035f).rate(rate((variant == 2 ? 1.8f : .6f) * m)).streak(1f, 7f)
					.physics(-.08f, .96f).sizeCurve(0, 0, .15f, 1, 1, 0)
					.colors(16756474, -10753, -576494859, 6893265).look("circle", 14125567, 1.2f);
			return fx(rings, mist, pool, shards);
		});
	}

	/** Fuga charge: a rising flame ring, embers around the caster and a flat ground glow. */
	private static FX fugaCaster(boolean amp, boolean first) {
		// Both flags are part of the key, so the four amp and first-person combinations are cached
		// separately.
		return template("fuga_caster_" + amp + "_" + first, k -> {
			int cd = FugaStats.of(amp).castTicks();
			// s scales the amplified version by 1.25x. m cuts rates to 55% in first person.
			float s = amp ? 1.25f : 1f, m = first ? .55f : 1f;
			// Flame ring with a burst at mid-cast.
			B flame = new B(cd, false, count(180)).world().ring(1.1f * s, .08f).life(12, 22)
					.speed(.15f, .4f).size(.12f * s, .24f * s).rate(rate((amp ? 2.2f : 1.6f) * m))
					.burstAt(cd / 2, count(amp ? 18 : 12)).physics(-.14f, .95f).noise(.7f, .09f).streak(.8f, .5f)
					.sizeCurve(0, 0, .18f, 1, .65f, .7f, 1, 0)
					.colors(16762448, -251676104, -1325438960, 14167048).look("smoke", 16741656, 1.1f);
			// Embers rising in a box around the caster; lower and shorter in first person.
			B embers = new B(cd, false, count(80)).world().box(1.2f, first ? .65f : 1.6f, 1.2f).at(0, first ? .35f : .8f, 0).life(14, 26)
					.speed(.3f, .8f).size(.025f, .06f).rate(rate((amp ? 1.7f : 1.2f) * m))
					.physics(-.06f, .96f).noise(.65f, .09f).sizeCurve(0, 0, .15f, 1, .7f, .7f, 1, 0)
					.colors(16751136, -11174, -520132592, 12855304).look("circle", 16742936, 1.2f);
			// Flat glow ring on the ground.
			B glow = new B(cd, false, 8).world().dot().at(0, .045f, 0).life(8, 12)
					.speed(0, 0).size(1.2f * s, 1.4f * s).rate(.2f).flat()
					.sizeCurve(0, .85f, 1, 1.05f).colors(16738320, 956273688, 16738320).look("ring", 16742936, .8f);
			return fx(flame, embers, glow);
		});
	}

	/**
	 * Fuga draw-in: streaks pulled from a spherical shell into the center, rising embers and, outside first person,
	 * a glow at the center.
	 */
	private static FX fugaDraw(boolean amp, boolean first) {
		return template("fuga_draw_" + amp + "_" + first, k -> {
			float m = first ? .5f : 1f;
			// Also sets the inward speed of the gather emitter, so changing it changes how fast
			// streaks move.
			float r = amp ? 1.8f : 1.4f; // spawn shell radius
			// Local-frame shell whose particles move inward at a fixed speed scaled by the shell radius.
			B gather = new B(20, true, 300).sphere(r, .3f).life(10, 12)
					.speed(-r * 20f / 11f, -r * 20f / 11f)
					.size(.025f * (first ? .7f : 1f), .05f * (first ? .7f : 1f)).rate(rate((amp ? 7 : 5) * m)).streak(1f, 6f)
					.sizeCurve(0, .4f, .3f, 1, 1f, .5f).colors(16747040, -20416, -3896, -2130706433).look("circle", 16742932, 1.4f);
			B rise = new B(20, true, 150).world().sphere(.25f, 1f).life(14, 24)
					.speed(.3f, 1f).size(.025f, .05f).rate(rate(3f * m))
					.physics(-.25f, .92f).noise(1f, .06f).sizeCurve(0, 1, .6f, .8f, 1, 0)
					.colors(-3904, -26070, -1059045364, 6296580).look("circle", 16742932, 1.3f);
			// The first-person template stops here and has no centre glow. It is cached under its
			// own key, so it never shares emitters with the third-person one.
			if (first) return fx(gather, rise);
			B bang = new B(20, true, 8).dot().life(3, 3)
					.speed(0, 0).size(.45f, .45f).rate(1f).colors(16747050, 1493142058, 16747050).look("circle", 16742932, 1f);
			return fx(gather, rise, bang);
		});
	}

	/** Mahoraga wheel turn: a burst of streaked sparks from a ring, a flash and a fading halo ring. */
	private static FX mahoragaWheel() {
		return template("mahoraga_wheel", k -> {
			B flame = new B(10, false, 120).ring(.9f, 0f).life(8, 14)
					.speed(3f, 8f).size(.03f, .06f).burst(count(48)).physics(0f, .85f).streak(1f, 5f)
					.sizeCurve(0, 1, .6f, .8f, 1, 0)
					.colors(-2856, -1521409, argb(9129461, 200), argb(5971921, 0)).look("circle", 13917424, 1.5f);
			B flash = new B(10, false, 4).dot().life(7, 7)
					.speed(0, 0).size(1.4f, 1.4f).burst(1).sizeCurve(0, .5f, .3f, 1, 1, .8f)
					.colors(-1816, argb(13212671, 160), argb(9129461, 0)).look("circle", 13917424, 1.6f);
			B floor = new B(10, false, 4).dot().life(10, 10)
					.speed(0, 0).size(1.8f, 1.8f).burst(1).sizeCurve(0, .3f, 1, 1f)
					.colors(-3841, argb(9129461, 140), argb(5971921, 0)).look("ring", 13917424, 1.3f);
			return fx(flame, flash, floor);
		});
	}

	/** Adaptation: a burst of drifting, rising particles over a body-sized box of the given height. */
	private static FX mahoragaAdapt(float h) {
		// The height is part of the key, so each distinct body height caches a separate template.
		return template("mahoraga_adapt_" + h, k -> {
			// The box height is 90% of h, so h = 2 gives a box 1.8 tall.
			B shred = new B(10, false, 120).world().box(1.1f, h * .9f, .8f).life(18, 30)
					.speed(-.8f, .8f).size(.03f, .06f).burst(count(40)).physics(-.4f, .93f).noise(1f, .08f)
					.sizeCurve(0, 1, .6f, .8f, 1, 0)
					.colors(argb(16050431, 255), argb(13212671, 255), argb(9129461, 180), argb(5971921, 0)).look("circle", 13917424, 1.35f);
			return fx(shred);
		});
	}

	/** The regrow: continuous rising embers and short streaked sparks over a body-sized box. */
	private static FX mahoragaRegrow(float h) {
		// Cached per height as in mahoragaAdapt.
		return template("mahoraga_regrow_" + h, k -> {
			B embers = new B(20, true, 200).world().box(1.1f, h * .9f, .8f).life(16, 28)
					.speed(-.4f, .4f).size(.03f, .06f).rate(rate(3.5f)).physics(-.45f, .93f).noise(1f, .08f)
					.sizeCurve(0, 1, .6f, .8f, 1, 0)
					.colors(argb(13212671, 0), argb(13212671, 255), argb(9129461, 160), argb(5971921, 0))
					.look("circle", 13917424, 1.25f);
			// This box is slightly smaller than the ember box, at 80% of h instead of 90%, so
			// sparks stay inside the embers.
			B sparks = new B(20, true, 100).world().box(1f, h * .8f, .7f).life(6, 10)
					.speed(-1.5f, 1.5f).size(.015f, .03f).rate(rate(1.5f)).streak(1f, 4f)
					.colors(-1, argb(16050431, 255), argb(13917424, 0)).look("circle", 13917424, 1.4f);
			return fx(embers, sparks);
		});
	}

	// ---- impact ----

	/** Soul hit: a burst of small sparks plus streaked threads. */
	private static FX soulImpact() {
		return template("mahito_soul_hit", k -> {
			B hit = new B(20, false, 100).world().sphere(.12f, 1f).burst(count(24))
					.life(7, 16).speed(1.1f, 3.2f).size(.018f, .055f).physics(.02f, .93f)
					.noise(.7f, .1f).sizeCurve(0, 1, .6f, .6f, 1, 0)
					.colors(-10497, -1541147, 9461976).dot();
			B wisp = new B(20, false, 80).world().sphere(.18f, 1f).burst(count(14))
					.life(8, 17).speed(.5f, 1.8f).size(.022f, .05f).physics(-.01f, .94f)
					.noise(1.1f, .14f).streak(1f, 4f).sizeCurve(0, .3f, .25f, 1, 1, 0)
					.colors(-13825, -5021976, 4728691);
			return fx(hit, wisp);
		});
	}

	/** Piercing blood: streaked red splinters plus a delayed dark mist. */
	private static FX bloodPiercing() {
		return template("blood_piercing", k -> {
			// The burst uses the same count as the emitter's maximum, so the whole allowance goes
			// out at once.
			B streaks = new B(8, false, count(10)).world().sphere(.12f, .64f).burst(count(10)).life(8, 16)
					.speed(.65f, 1.85f).size(.018f, .047f).physics(.047f, .94f).streak(.66f, 3.1f)
					.sizeCurve(0, .6f, .2f, 1, 1, 0)
					.colors(-18253, -352376754, -1685583324, 7473952).look("circle", 13901378, .95f);
			// The burst fires at tick 2 rather than at spawn, which gives the delayed mist.
			B mist = new B(10, false, count(4)).world().sphere(.12f, .8f).burstAt(2, count(4))
					.life(13, 21).speed(.36f, .82f).size(.14f, .28f).physics(-.01f, .95f)
					.sizeCurve(0, .26f, .45f, 1f, 1f, 1.2f).colors(14031926, 1137911109, 8851489).dark("smoke");
			return fx(streaks, mist);
		});
	}

	/** Supernova burst: fast streaked needles plus delayed dark droplets. */
	private static FX bloodSupernova() {
		return template("blood_supernova", k -> {
			B needles = new B(8, false, count(36)).world().sphere(.19f, .9f).burst(count(36))
					.life(6, 13).speed(3.4f, 7.3f).size(.016f, .048f).physics(.055f, .95f).streak(.74f, 5.6f)
					.sizeCurve(0, .55f, .24f, 1, 1, 0)
					.colors(-184578662, -321577155, -1485041359, 5248818).look("circle", 14620475, .88f);
			B mist = new B(8, false, count(19)).world().sphere(.36f, .7f).burstAt(2, count(19))
					.life(8, 17).speed(.9f, 3.1f).size(.024f, .079f).physics(.12f, .92f)
					.sizeCurve(0, .55f, .24f, 1, 1, 0).colors(-2481601, -862776532, 6817830).dark("circle");
			return fx(needles, mist);
		});
	}

	/** Soul rupture: an expanding ring impulse, a starburst of streaked sparks and a soft expanding mist. */
	private static FX soulRupture(boolean heavy) {
		return template("soul_rupture_" + heavy, k -> {
			// Scales the ring size and spark speed; larger for the full rupture.
			float spread = heavy ? 1.55f : 1.08f;
			B impulse = new B(6, false, 4).dot()
					.life(7, 7)
					.size(spread, spread).burst(1)
					.sizeCurve(0, .1f, .24f, .61f, 1f, 1f)
					.colors(-553651457, -1711563560, 9910182)
					.look("ring", 15699167, .87f);
			// The heavy burst of count(64) stays under the count(90) maximum. Keep the burst at or
			// below that maximum when raising it.
			B hit = new B(8, false, count(90)).world().sphere(.14f, .65f).burst(count(heavy ? 64 : 39))
					.life(6, 14).speed(3.2f * spread, 7.75f * spread).size(.028f, .061f).physics(.15f, .86f)
					.streak(.83f, 6f).sizeCurve(0, 1, .6f, .7f, 1, 0)
					.colors(-167781125, -806916677, 8797105).look("circle", 16141515, .82f);
			B blood = new B(8, false, count(16)).world().sphere(.27f, .84f).burst(count(12))
					.life(7, 12).speed(1.5f, 3.7f).size(.19f, .4f)
					.sizeCurve(0, .46f, .4f, 1f, 1f, 1.35f).colors(11085942, 1556167562, 6297440).mist();
			return fx(impulse, hit, blood);
		});
	}

	// ---- cut bursts ----

	private static FX cutBurst(float thick, boolean planarWave) {
		// Both the thickness and the wave flag are in the key. Each distinct thickness value adds
		// a cache entry.
		return template("cut_" + thick + "_" + planarWave, k -> {
			B sparks = new B(10, false, 40).sphere(1f, 1f)
					.stretch(.06f, thick * .5f, .06f) // unit sphere stretched along y to half the length
					.life(5, 10).speed(2f, 7f).size(.02f, .04f).burst(count(planarWave ? 8 : 10))
					.physics(.3f, .84f).streak(1f, 5f)
					.sizeCurve(0, 1, .6f, .8f, 1, 0)
					.colors(planarWave ? new int[]{-520093697, -1596594689, 14018047} : CUT)
					.look("circle", planarWave ? 15133951 : 16719920, 1.5f);
			// Dark streaked slivers.
			B bits = new B(10, false, 12).sphere(1f, 1f)
					.stretch(.05f, thick * .5f, .05f).life(4, 8).speed(1.5f, 5f).size(.02f, .035f)
					.burst(count(planarWave ? 4 : 3)).streak(1f, 4f)
					.colors(-536870912, Integer.MIN_VALUE, 0).dark("circle");
			return fx(sparks, bits);
		});
	}

	private static FX jogoFlame(boolean meteor) {
		return template("jogo_flame_" + meteor, k -> {
			float radius = meteor ? 4.6f : .35f; // small caster plume, large meteor
			// A meteor uses a shell radius about 13x larger and a much higher particle maximum
			// than the caster plume.
			B flame = new B(20, true, count(meteor ? 260 : 54)).world().sphere(radius, .45f).life(9, 16)
					.speed(.15f, .8f).size(meteor ? .36f : .15f, meteor ? .85f : .32f).rate(rate(meteor ? 5f : 1f)).physics(-.1f, .94f)
					.noise(.8f, .08f).streak(.8f, .5f).sizeCurve(0, 0, .18f, 1, .7f, .6f, 1, 0)
					.colors(16766072, -520115163, -1325443312, 11084806).look("smoke", 16741916, 1.3f);
			B sparks = new B(20, true, count(meteor ? 100 : 24)).world().sphere(radius, .8f).life(10, 20)
					.speed(.3f, 1.1f).size(.025f, .055f).rate(rate(meteor ? 1.5f : .35f)).physics(-.05f, .96f).sizeCurve(0, 0, .15f, 1, 1, 0)
					.colors(16769184, -15797, -788572142, 11937032).look("circle", 16750108, 1.4f);
			return fx(flame, sparks);
		});
	}

	// ---- template cache ----

	/** Builds the effect once per key and render quality and reuses it afterwards. */
	private static FX template(String key, Function<String, FX> build) {
		// A quality change builds a new set of templates, while the old ones remain in the map.
		// The build function receives the full suffixed key. It must not call template itself,
		// because HashMap.computeIfAbsent throws ConcurrentModificationException when the mapping
		// function modifies the map. A null result is not stored and is built again on the next
		// call.
		return TEMPLATES.computeIfAbsent(key + "_" + ClientConfig.quality().name(), build);
	}

	private static FX fx(B... emitters) {
		// Every build creates fresh FX and emitter objects, so cached templates never share an
		// emitter. Calling with no arguments gives an effect with no objects.
		FX f = new FX();
		for (B b : emitters) f.getFxData().objects().add(b.emitter);
		return f;
	}

}
