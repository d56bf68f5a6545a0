package com.valmetra.client.render;

import com.valmetra.ValmeTra;
import com.valmetra.ability.FugaStats;
import com.lowdragmc.photon.client.fx.FX;

public final class PhotonFx {

    /** Fuga 爆破：喷泉火星、白闪、火环、火球与火焰五层，数量随半径与基础半径之比缩放。 */
    private static FX fugaBlast(boolean amp, FugaStats fuga) {
        // 模板 key 含半径，不同半径各用一份模板。
        return template("fuga_blast_" + amp + "_" + Math.round(fuga.radius() * 100.0), k -> {
            // The key rounds the radius to hundredths, so radii of 3.451 and 3.454 both map to 345
            // and share a template. The first call for a key fixes h and k2 for every later call
            // with that key.
            float h = (float) fuga.radius();
            // 相对同档基础半径的密度系数
            float k2 = (float) (fuga.radius() / FugaStats.of(amp).radius());
            // Burst counts scale linearly with k2 before count() is applied. At twice the base
            // radius without amp, the fountain asks for 440, the fireballs for 60 and the flames
            // for 80. At k2 = 1 they ask for the plain 220/30/40, or 300/44/56 with amp. Speeds
            // scale with h as well, so a bigger blast is both denser and faster.
            B fountain = new B(10, false, 600).sphere(1.5F, 1.0F).life(30.0F, 60.0F).speed(h * 0.9F, h * 2.6F)
                    .size(0.14F, 0.30F).burst(count(Math.round((amp ? 300 : 220) * k2))).physics(0.6F, 0.9F)
                    .streak(1.0F, 4.0F).sizeCurve(0.0F, 1.0F, 0.7F, 0.75F, 1.0F, 0.0F)
                    .colors(0xFFFFF8E0, 0xFFFFA83A, 0xE0F05010, 0x601404).look("circle", 0xFF7A18, 1.45F);
            B flash = new B(12, false, 4).dot().life(12.0F, 12.0F).speed(0.0F, 0.0F)
                    .size(h * 0.85F, h * 0.85F).burst(1).sizeCurve(0.0F, 0.3F, 0.35F, 1.0F, 1.0F, 1.1F)
                    .colors(0xD0FFF4D8, 0x90FFA040, 0xFF6A18).look("circle", 0xFF8A2A, 1.7F);
            B ring = new B(12, false, 4).dot().life(30.0F, 30.0F).speed(0.0F, 0.0F).size(h, h).burst(1).flat()
                    .sizeCurve(0.0F, 0.08F, 0.5F, 0.87F, 1.0F, 1.0F).colors(0xFFFFE0B0, 0xA0FF8A30, 0xFF5A10)
                    .look("ring", 0xFF7A20, 1.3F);
            B fireballs = new B(10, false, 80).world().sphere(1.5F, 1.0F).life(25.0F, 45.0F)
                    .speed(h * 0.6F, h * 1.6F).size(0.5F, 1.1F)
                    .burst(count(Math.round((amp ? 44 : 30) * k2))).physics(0.35F, 0.9F)
                    .sizeCurve(0.0F, 0.7F, 0.15F, 1.0F, 0.6F, 0.8F, 1.0F, 0.0F)
                    .colors(0xFFFFF4C8, 0xF0FFA030, 0xA0E8400C, 0x501004).look("smoke", 0xFF7A18, 1.5F);
            B flames = new B(8, false, count(80)).world().sphere(1.5F, 1.0F).life(16.0F, 34.0F)
                    .speed(h * 0.8F, h * 2.0F).size(0.2F, 0.6F)
                    .burst(count(Math.round((amp ? 56 : 40) * k2))).physics(0.24F, 0.94F).noise(0.7F, 0.10F)
                    .streak(0.65F, 1.8F).sizeCurve(0.0F, 0.0F, 0.12F, 1.0F, 0.65F, 0.75F, 1.0F, 0.0F)
                    .colors(0xFFF1BE, 0xFFFFC653, 0xF0FF7618, 0xB92D08).look("smoke", 0xFF7218, 1.35F);
            return fx(fountain, flash, ring, fireballs, flames);
        });
    }

    private static final int[] FIRE = {0xFFFFFFF0, 0xFFFFD27A, 0xE0FF8A20, 0x80D0300A, 0x501004};

    /** Fuga 喷柱：持续上冲的火焰锥与环形火冠。 */
    private static FX fugaCore(boolean amp, float height) {
        // The key rounds height to hundredths, so 12.34 maps to 1234, and heights that round alike
        // share the first-built template.
        return template("fuga_updraft_" + amp + "_" + Math.round(height * 100.0F), k -> {
            // Speeds scale with height. At height 10 the jet runs from 8.5 to 18 without amp, and
            // from 8.5 to 29 with it. Amp also changes the cone's first argument from 17 to 10.
            B jet = new B(20, true, 240).world().cone(amp ? 10.0F : 17.0F, height * 0.21F).life(16.0F, 29.0F)
                    .speed(height * 0.85F, height * (amp ? 2.9F : 1.8F)).rate(rate(amp ? 9.0F : 6.0F))
                    .noise(0.45F, 0.18F).size(0.35F, 0.8F).streak(0.8F, 2.4F)
                    .sizeCurve(0.0F, 0.25F, 0.2F, 1.0F, 0.8F, 0.6F, 1.0F, 0.0F).colors(FIRE)
                    .look("smoke", 0xFF7715, 1.35F);
            // 环形火冠
            B crest = new B(16, true, 200).world().ring(height * 0.88F, 0.0F, 0.2F).life(12.0F, 22.0F).speed(0.3F, 1.7F)
                    .physics(-0.65F, 0.95F).noise(0.58F, 0.25F).size(0.45F, 1.2F).rate(rate(amp ? 8.0F : 5.0F))
                    .sizeCurve(0.0F, 0.0F, 0.24F, 1.0F, 0.72F, 0.75F, 1.0F, 0.0F)
                    .colors(0xFFE679, 0xF0FFC344, 0xE0FF5610, 0x82200A).look("smoke", 0xFF6A16, 1.1F);
            return fx(jet, crest);
        });
    }

    /** Fuga 烟：发光烟团与上方的暗烟层。 */
    private static FX fugaSmoke(boolean amp, float height) {
        return template("fuga_smoke_" + amp + "_" + Math.round(height * 100.0F), k -> {
            // The sphere argument and the vertical offset are both half the height, and particle
            // sizes scale with height too. At height 20, for example, sizes run from 1.6 to 3.2.
            B glow = new B(20, true, 300).world().sphere(height * 0.5F, 1.0F).at(0.0F, height * 0.5F, 0.0F)
                    .life(30.0F, 60.0F).speed(0.5F, 2.0F).size(height * 0.08F, height * 0.16F)
                    .rate(rate(amp ? 5.0F : 3.5F)).physics(-0.6F, 0.95F).noise(0.5F, 0.3F)
                    .sizeCurve(0.0F, 0.5F, 0.4F, 1.0F, 1.0F, 1.6F).colors(0xFF8A30, 0x80FF6A20, 0x30A02008, 0x300804)
                    .look("smoke", 0xFF6A20, 0.6F);
            // 顶部更深的暗云层
            B dark = new B(20, true, 500).world().sphere(height * 0.45F, 1.0F).at(0.0F, height * 0.7F, 0.0F)
                    .life(80.0F, 140.0F).speed(0.3F, 1.2F).size(height * 0.1F, height * 0.2F)
                    .rate(rate(amp ? 4.0F : 3.0F)).physics(-0.25F, 0.97F).noise(0.4F, 0.4F)
                    .sizeCurve(0.0F, 0.6F, 0.4F, 1.4F, 1.0F, 2.0F).colors(0x0, 0xB0140A08, 0x80100806, 0x0)
                    .dark("smoke");
            return fx(glow, dark);
        });
    }

    /** Fuga 余波：整片半径内升起的暗烟、地表残焰、飞散余烬与两次火尾。 */
    private static FX fugaAftermath(boolean amp, float height) {
        return template("fuga_aftermath_" + amp + "_" + Math.round(height * 100.0F), k -> {
            // Only this layer's particle size scales with height; height 10 gives 1.2 to 2.4.
            // Smoulder, embers and flareup scale just their spawn shape with height, and their
            // sizes stay fixed.
            B smoke = new B(10, false, 80).world().sphere(height * 0.5F, 1.0F).at(0.0F, height * 0.4F, 0.0F)
                    .life(140.0F, 220.0F).speed(0.3F, 1.0F).size(height * 0.12F, height * 0.24F)
                    .burst(count(amp ? 40 : 28)).physics(-0.08F, 0.97F).noise(0.3F, 0.4F)
                    .sizeCurve(0.0F, 0.6F, 0.3F, 1.4F, 1.0F, 2.2F).colors(0x0, 0xA0120A08, 0x700E0806, 0x0)
                    .dark("smoke");
            // 地表残焰
            B smoulder = new B(10, false, 40).world().ring(height * 0.6F, 0.0F).life(50.0F, 90.0F).speed(-0.5F, 0.5F)
                    .size(0.8F, 1.6F).burst(count(16)).physics(-0.3F, 0.95F)
                    .sizeCurve(0.0F, 0.6F, 0.4F, 1.0F, 1.0F, 1.3F).colors(0xFF6A20, 0x70FF5A10, 0x30A0200A, 0x300804)
                    .look("smoke", 0xFF5A10, 0.7F);
            // 飞散余烬
            B embers = new B(10, false, 200).world().sphere(height * 0.6F, 1.0F).life(40.0F, 90.0F).speed(0.5F, 2.0F)
                    .size(0.04F, 0.09F).burst(count(amp ? 120 : 80)).physics(-0.15F, 0.97F).noise(0.8F, 0.2F)
                    .sizeCurve(0.0F, 1.0F, 0.6F, 0.8F, 1.0F, 0.0F).colors(0xFFFFF0C0, 0xFFFF9A2A, 0xC0E0400C, 0x601404)
                    .look("circle", 0xFF7A14, 1.3F);
            // 火尾：第 2 与第 16 tick 各喷一次
            B flareup = new B(45, false, 100).world().ring(height * 0.55F, 0.3F).at(0.0F, 0.12F, 0.0F)
                    .life(16.0F, 35.0F).speed(0.6F, 2.5F).size(0.35F, 0.9F).burstAt(2, count(32)).burstAt(16, count(24))
                    .physics(-0.18F, 0.96F).noise(0.6F, 0.1F).streak(0.8F, 0.6F)
                    .sizeCurve(0.0F, 0.0F, 0.15F, 1.0F, 0.65F, 0.6F, 1.0F, 0.0F)
                    .colors(0xFFB84D, 0xD8FF9220, 0x80462A21, 0x462A21).look("smoke", 0xFF8629, 0.8F);
            return fx(smoke, smoulder, embers, flareup);
        });
    }

    /** Fuga 焚烬：缓缓上升的余烬。 */
    private static FX fugaEmbers(boolean amp, FugaStats fuga) {
        // The key carries only amp, not the radius, so every call with the same amp shares one
        // template, and the sphere size h comes from whichever fuga built it first.
        return template("fuga_embers_" + amp, k -> {
            float h = (float) fuga.radius();
            B rising = new B(20, true, 600).sphere(h * 0.8F, 1.0F).life(20.0F, 40.0F).speed(0.2F, 1.0F)
                    .size(0.09F, 0.18F).rate(rate(amp ? 7.0F : 5.0F)).physics(-0.5F, 0.97F).noise(0.8F, 0.15F)
                    .sizeCurve(0.0F, 0.30F, 0.2F, 1.0F, 1.0F, 0.0F)
                    .colors(0xFFE8B0, 0xFFFFA43A, 0xC0E84A10, 0x601404)
                    .look("circle", 0xFF7016, 1.3F);
            return fx(rising);
        });
    }

    /** 由 RGB 与 0–255 的 alpha 组成 ARGB int。 */
    private static int argb(int rgb, int alpha255) {
        // Alpha is masked to its low 8 bits and shifted into the top byte, and rgb keeps only its
        // low 24 bits, so any alpha already in rgb is dropped. Shift binds tighter than &, which
        // binds tighter than |. Example: argb(0xFF8030, 190) gives 0xBEFF8030, and an alpha of 256
        // wraps to 0.
        return (alpha255 & 0xFF) << 24 | rgb & 0xFFFFFF;
    }

    /** 冲刺薄雾：短促的雾团与细丝。 */
    private static FX dashMist() {
        return template("dash_mist", key -> {
            // The key is constant and nothing here depends on a caller's value, so one template
            // serves every dash.
            B fog = new B(5, false, 12).world().box(0.45F, 1.15F, 0.3F).life(7.0F, 14.0F).speed(-0.12F, 0.12F)
                    .size(0.2F, 0.36F).burst(count(7)).physics(-0.008F, 0.97F).noise(0.5F, 0.035F)
                    .sizeCurve(0.0F, 0.38F, 0.25F, 1.0F, 0.7F, 0.9F, 1.0F, 0.5F)
                    .colors(0xEDF4FF, 0x40EDF4FF, 0x30DCE7EE, 0xDCE7EE).dark("smoke");
            B threads = new B(5, false, 10).world().box(0.3F, 1.25F, 0.3F).life(5.0F, 11.0F).speed(-0.1F, 0.1F)
                    .size(0.035F, 0.07F).burst(count(5)).physics(-0.008F, 0.98F).streak(0.65F, 1.5F)
                    .sizeCurve(0.0F, 0.3F, 0.2F, 1.0F, 1.0F, 0.0F).colors(0xFFFFFF, 0x88FFFFFF, 0xDAE9F4)
                    .look("circle", 0xEAF3FF, 0.35F);
            return fx(fog, threads);
        });
    }

    /** 拳击能量球：亮点、暗色墨点、光晕与像素火焰四层；第一人称时整体缩小、数量减少。 */
    private static FX fistFire(int fireTint, boolean firstPerson) {
        // The tint goes into the key as lowercase hex, so 0xFF8030 becomes "ff8030", and each
        // distinct tint and view mode gets its own template. Every color below is derived only
        // from fireTint, so the tint alone is enough to tell templates apart.
        return template("fist_energy_" + Integer.toHexString(fireTint) + "_" + firstPerson, k -> {
            int fireWhite = OrbMath.mixRgb(fireTint, 0xFFFFFF, 0.48F);
            int white = OrbMath.mixRgb(fireTint, 0xFFFFFF, 0.78F);
            // Only innerHotFire uses this color. All of its alpha values, from 0 up to 225, come
            // from argb.
            int outerGlow = 0x05070C;
            // In first person, s shrinks spawn sphere radii, particle sizes and noise amplitude
            // together; the inner sphere goes from 0.105 to about 0.048. Particle caps and rates
            // are cut separately by the firstPerson ternaries, not by s.
            float s = firstPerson ? 0.46F : 1.0F;
            B inner = new B(20, true, firstPerson ? 230 : 430)
                    .world().sphere(0.105F * s, 1.0F).life(6.0F, 11.0F).speed(0.4F, 1.2F)
                    .size(0.0038F * s, 0.0081F * s).rate(rate(firstPerson ? 2.8F : 6.8F))
                    .physics(-0.025F, 0.96F).noise(0.8F, 0.008F * s)
                    .sizeCurve(0.0F, 0.3F, 0.16F, 1.0F, 0.55F, 0.85F, 1.0F, 0.0F)
                    .colors(argb(fireWhite, 0), argb(white, 245), argb(fireWhite, 190), argb(fireTint, 0))
                    .dark(BlueSphereLayer.WHITE);
            // 近黑的墨点，混在亮点之间
            B innerHotFire = new B(20, true, firstPerson ? 96 : 180).world()
                    .sphere(0.11F * s, 1.0F).life(6.0F, 12.0F).speed(0.35F, 1.0F)
                    .size(0.0027F * s, 0.0057F * s)
                    .rate(rate(firstPerson ? 1.2F : 2.8F)).physics(-0.018F, 0.95F).noise(0.9F, 0.009F * s)
                    .sizeCurve(0.0F, 0.2F, 0.16F, 1.0F, 0.6F, 0.8F, 1.0F, 0.0F)
                    .colors(argb(outerGlow, 0), argb(outerGlow, 225), argb(outerGlow, 180), argb(outerGlow, 0))
                    .dark(BlueSphereLayer.WHITE);
            B hotCore = new B(20, true, firstPerson ? 16 : 28)
                    .world().sphere(0.085F * s, 1.0F).life(4.0F, 8.0F).speed(0.30F, 0.70F)
                    .size(0.020F * s, 0.038F * s).rate(rate(firstPerson ? 0.5F : 0.9F)).physics(-0.020F, 0.95F)
                    .sizeCurve(0.0F, 0.0F, 0.20F, 1.0F, 0.55F, 0.65F, 1.0F, 0.0F)
                    .colors(argb(fireTint, 0), argb(fireWhite, 100), argb(fireTint, 45), argb(fireTint, 0))
                    .look("circle", fireTint, 0.40F);
            B outerFire = new B(20, true, firstPerson ? 36 : 60)
                    .world().sphere(0.10F * s, 1.0F).life(5.0F, 9.0F).speed(0.4F, 1.1F)
                    .size(0.0120F * s, 0.0270F * s)
                    .rate(rate(firstPerson ? 1.6F : 4.4F)).physics(-0.10F, 0.95F).noise(0.4F, 0.012F * s)
                    .sizeCurve(0.0F, 0.25F, 0.15F, 1.0F, 0.65F, 0.70F, 1.0F, 0.0F)
                    .colors(argb(white, 0), argb(fireWhite, 210), argb(fireTint, 170), argb(fireTint, 0))
                    .dark(ValmeTra.id("textures/particle/fist_pixel_flame.png"));
            return fx(inner, innerHotFire, hotCore, outerFire);
        });
    }

    /** 反转术式火焰：白焰、黑烟与火星；非第一人称时再加一层光晕。 */
    private static FX rctFire(boolean firstPerson, boolean accelerated) {
        return template("rct_fire_" + firstPerson + "_" + accelerated, k -> {
            // k2 raises only the rates of white and sparks. ks enlarges white, the spark sphere
            // and the glow. The black layer is unaffected by both. Example: accelerated third
            // person gives white a rate argument of 1.85 × 2.6 = 4.81.
            float k2 = accelerated ? 1.85F : 1.0F;               // accelerated 时密度抬高
            float ks = accelerated ? 1.55F : 1.0F;               // accelerated 时焰体放大
            B white = new B(20, true, firstPerson ? 50 : 110).world().sphere(0.13F * ks, 1.0F).life(8.0F, 14.0F)
                    .speed(0.15F, 0.5F).size(0.035F * ks, 0.07F * ks).rate(rate(k2 * (firstPerson ? 1.1F : 2.6F)))
                    .physics(-0.45F, 0.88F).noise(1.3F, 0.05F)
                    .sizeCurve(0.0F, 0.6F, 0.3F, 1.0F, 1.0F, 0.15F)
                    .colors(0xFFFFFF, 0xF0FFFFFF, 0xA0E8F0FF, 0xC0D0E0)
                    .look("circle", 0xFFFFFF, 1.0F);
            B black = new B(20, true, firstPerson ? 30 : 70).world().sphere(0.12F, 1.0F).life(10.0F, 18.0F)
                    .speed(0.1F, 0.4F).size(0.05F, 0.1F).rate(rate(firstPerson ? 0.6F : 1.4F))
                    .physics(-0.35F, 0.9F).noise(1.1F, 0.06F).sizeCurve(0.0F, 0.5F, 0.35F, 1.0F, 1.0F, 1.2F)
                    .colors(0x0, 0xB0050506, 0x60000000, 0x0).dark("smoke");
            B sparks = new B(20, true, 40).world().sphere(0.18F * ks, 1.0F).life(6.0F, 12.0F).speed(0.6F, 1.8F)
                    .size(0.012F, 0.022F).rate(rate(k2 * (firstPerson ? 0.35F : 0.8F)))
                    .physics(-0.4F, 0.92F).streak(1.0F, 5.0F)
                    .colors(0xFFFFFFFF, 0xFFE8F4FF, 0xA0C0E0).look("circle", 0xFFFFFF, 1.3F);
            // The first-person branch returns before glow is built, so the glow layer exists only
            // in third-person templates. The two variants live under separate keys.
            if (firstPerson) {
                return fx(white, black, sparks);
            }
            B glow = new B(20, true, 8).dot().life(2.0F, 2.0F).speed(0.0F, 0.0F).size(0.32F * ks, 0.32F * ks).rate(1.0F)
                    .colors(0x40FFFFFF, 0x40FFFFFF).look("circle", 0xE8F4FF, 0.8F);
            return fx(white, black, sparks, glow);
        });
    }

    /** 黑闪：火花、前冲束、黑色碎片、白闪、黑芯、冲击环、暗烟、回闪与细针九层。 */
    private static FX blackFlashBurst() {
        // The key is constant and every number below is fixed, so all black flashes share one
        // template.
        return template("black_flash", k -> {
            B sparks = new B(10, false, 180).sphere(0.25F, 1.0F).life(8.0F, 16.0F).speed(8.0F, 30.0F)
                    .size(0.035F, 0.07F).burst(count(31)).physics(0.25F, 0.84F).streak(1.0F, 10.0F)
                    .sizeCurve(0.0F, 1.0F, 0.7F, 0.7F, 1.0F, 0.0F).colors(0xFFFFBFC7, 0xFFFF2031, 0xD0B00818, 0x300004)
                    .look("circle", 0xFF1830, 1.5F);
            // 向前的锥形穿透束
            B forward = new B(10, false, 80).cone(28.0F, 0.15F).life(6.0F, 12.0F).speed(14.0F, 36.0F).size(0.04F, 0.07F)
                    .burst(count(36)).physics(0.1F, 0.83F).streak(1.2F, 7.0F)
                    .sizeCurve(0.0F, 1.0F, 0.6F, 0.8F, 1.0F, 0.0F).colors(0xFFFFD7DC, 0xFFFF354B, 0xC0C00818, 0x300004)
                    .look("circle", 0xFF2030, 1.6F);
            // 第 1 tick 射出的黑色碎片
            B slivers = new B(10, false, 80).sphere(0.2F, 1.0F).life(6.0F, 12.0F).speed(10.0F, 26.0F)
                    .size(0.065F, 0.13F).burstAt(1, count(36)).physics(0.1F, 0.82F).streak(1.45F, 8.0F)
                    .colors(0xFF000000, 0xE0050002, 0).dark("circle");
            B flash = new B(10, false, 4).dot().life(4.0F, 4.0F).speed(0.0F, 0.0F).size(1.2F, 1.2F).burst(1)
                    .sizeCurve(0.0F, 0.5F, 0.25F, 1.0F, 1.0F, 0.6F).colors(0xFFFFFFFF, 0xC0FF4050, 0xFF1020)
                    .look("circle", 0xFF2030, 1.8F);
            // 收缩的黑芯
            B core = new B(10, false, 4).dot().life(10.0F, 10.0F).speed(0.0F, 0.0F).size(0.55F, 0.55F).burst(1)
                    .sizeCurve(0.0F, 1.0F, 1.0F, 0.1F).colors(0xF0000000, 0xA0000000, 0).dark("circle");
            B ring = new B(10, false, 4).dot().life(9.0F, 9.0F).speed(0.0F, 0.0F).size(2.1F, 2.1F).burst(1)
                    .sizeCurve(0.0F, 0.2F, 1.0F, 1.0F).colors(0xD0FF5F72, 0x70EC0C27, 0x800010)
                    .look("ring", 0xFF2030, 1.4F);
            B smoke = new B(10, false, 30).sphere(0.3F, 1.0F).life(12.0F, 19.0F).speed(0.8F, 2.5F).size(0.18F, 0.32F)
                    .burst(count(8)).physics(-0.15F, 0.9F).noise(0.8F, 0.1F)
                    .sizeCurve(0.0F, 0.4F, 0.4F, 1.0F, 1.0F, 1.2F).colors(0x0, 0x90080204, 0x50000000, 0x0).dark("smoke");
            // 第 3 tick 的回闪
            B echo = new B(10, false, 4).world().dot().life(3.0F, 3.0F).speed(0.0F, 0.0F).size(0.85F, 0.85F)
                    .burstAt(3, 1).sizeCurve(0.0F, 0.45F, 0.25F, 1.0F, 1.0F, 0.0F).colors(0xFFFFFFFF, 0xD0FFBBC4, 0xD01026)
                    .look("circle", 0xFFF0F3, 1.9F);
            B needles = new B(10, false, 64).world().sphere(0.15F, 1.0F).life(3.0F, 6.0F).speed(12.0F, 24.0F)
                    .size(0.021F, 0.044F).burst(count(26)).streak(0.7F, 8.0F)
                    .sizeCurve(0.0F, 1.0F, 0.3F, 0.8F, 1.0F, 0.0F).colors(0xFFFFFFFF, 0xFFFFBEC7, 0xD01026)
                    .look("circle", 0xFFE6EC, 1.7F);
            return fx(sparks, forward, slivers, flash, core, ring, smoke, echo, needles);
        });
    }

    /** 蓝色爆发：火花、前冲束、闪光、烟丝与细碎亮点。 */
    private static FX divergentBurst() {
        // As with black_flash, the key is constant and no input varies, so one template serves
        // every divergent burst.
        return template("divergent", k -> {
            B sparks = new B(10, false, 120).sphere(0.15F, 1.0F).life(6.0F, 12.0F).speed(4.0F, 14.0F)
                    .size(0.025F, 0.05F).burst(count(44)).physics(0.15F, 0.85F).streak(1.0F, 5.0F)
                    .sizeCurve(0.0F, 1.0F, 0.7F, 0.7F, 1.0F, 0.0F).colors(0xFFEAF8FF, 0xFF5CC8FF, 0xC01860FF, 0x081840)
                    .look("circle", 0x3A8CFF, 1.4F);
            // 向前的锥形束
            B through = new B(10, false, 60).cone(22.0F, 0.2F).life(7.0F, 13.0F).speed(8.0F, 20.0F).size(0.03F, 0.055F)
                    .burst(count(26)).physics(0.1F, 0.86F).streak(1.1F, 6.0F)
                    .sizeCurve(0.0F, 1.0F, 0.6F, 0.8F, 1.0F, 0.0F).colors(0xFFFFFFFF, 0xFF7AD4FF, 0xB02A6CFF, 0x081840)
                    .look("circle", 0x4A9CFF, 1.5F);
            B flash = new B(10, false, 4).dot().life(5.0F, 5.0F).speed(0.0F, 0.0F).size(0.75F, 0.75F).burst(1)
                    .sizeCurve(0.0F, 0.4F, 0.3F, 1.0F, 1.0F, 0.8F).colors(0xFFE8F8FF, 0xA04AA8FF, 0x1850FF)
                    .look("circle", 0x3A8CFF, 1.6F);
            B wisps = new B(10, false, 20).sphere(0.25F, 1.0F).life(14.0F, 22.0F).speed(0.4F, 1.4F).size(0.14F, 0.24F)
                    .burst(count(10)).physics(-0.2F, 0.9F).noise(1.0F, 0.08F)
                    .sizeCurve(0.0F, 0.4F, 0.5F, 1.0F, 1.0F, 1.1F).colors(0x2A6BFF, 0x702A8CFF, 0x30184AC0, 0x102040)
                    .look("smoke", 0x2A6BFF, 0.7F);
            B glitter = new B(10, false, 40).sphere(0.4F, 1.0F).life(14.0F, 26.0F).speed(0.3F, 1.2F).size(0.015F, 0.03F)
                    .burst(count(16)).physics(-0.1F, 0.95F).noise(1.5F, 0.06F).colors(0xFFFFFFFF, 0xFF9FE0FF, 0x306CFF)
                    .look("circle", 0x6AB8FF, 1.3F);
            return fx(sparks, through, flash, wisps, glitter);
        });
    }

}
