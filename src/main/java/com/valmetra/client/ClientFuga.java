package com.valmetra.client;

import com.valmetra.client.render.OrbMath;
import com.valmetra.entity.FugaEntity;
import com.valmetra.sound.ModSounds;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Fuga's client-side presentation: the caster's pose off the live
 * {@link FugaEntity}, the theme while it is cast, and the screen shake and
 * tint of its later phases.
 */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientFuga {

    // the theme playing for each Fuga entity id
    private static final Map<Integer, TechniqueSounds.Track> THEMES = new HashMap<>();
    /**
     * Compared by reference to notice a level change, including to null.
     */
    private static ClientLevel lastLevel;

    private ClientFuga() {}

    /**
     * The Fuga being cast by {@code owner}, or released by it less than ten
     * ticks ago, or null.
     */
    public static FugaEntity cast(Entity owner) {
        ClientLevel level = Minecraft.getInstance().level;
        // An owner in another level never has a cast here.
        if (level == null || owner.level() != level) return null;
        for (Entity e : level.entitiesForRendering()) {
            if (e instanceof FugaEntity f && !f.isRemoved() && f.ownerEntityId() == owner.getId()
                    && (f.isCasting() || (f.phase() == 1 && f.phaseAge(0f) < 10f)))
                return f;
        }
        return null;
    }

    /** The three pose amounts for {@code owner}'s Fuga, all 0 when there is none. */
    public static float[] pose(Entity owner, float pt) {
        FugaEntity f = cast(owner);
        // A fresh array each call, so callers may write into it.
        return f == null ? new float[3] : pose(f, pt);
    }

    /**
     * The three pose amounts for a known Fuga entity: while casting the first
     * eases in over 12 ticks and the second up to 8 ticks before the cast
     * ends; in phase 1 the first and third ease back out.
     */
    public static float[] pose(FugaEntity f, float pt) {
        float age = f.phaseAge(pt);
        if (f.isCasting()) {
            return new float[]{OrbMath.smoothstep(0f, 12f, age),
                    OrbMath.smoothstep(12f, f.stats().castTicks() - 8, age), 0f};
        }
        if (f.phase() == 1) {
            // Phase 1: the first amount holds for 2 ticks and is gone by 10, the second stays 1,
            // and the third drops over 8.
            float collapse = 1f - OrbMath.smoothstep(2f, 10f, age);
            return new float[]{collapse, 1f, 1f - OrbMath.smoothstep(0f, 8f, age)};
        }
        return new float[3];
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != lastLevel) {
            // A level change stops every theme at once rather than fading it.
            for (TechniqueSounds.Track t : THEMES.values()) mc.getSoundManager().stop(t);
            THEMES.clear();
            lastLevel = mc.level;
        }
        // While paused no theme starts, no shake or tint is applied, and gone themes are not
        // faded.
        if (mc.level == null || mc.player == null || mc.isPaused()) return;
        HashSet<Integer> alive = new HashSet<>();
        for (Entity e : mc.level.entitiesForRendering()) {
            if (!(e instanceof FugaEntity f)) continue;
            alive.add(f.getId());
            float age = f.phaseAge(0f);
            float dist = (float) mc.player.position().distanceTo(f.position());
            if (f.isCasting() && dist < 64f && !THEMES.containsKey(f.getId())) {
                // One theme per cast within 64 blocks.
                TechniqueSounds.Track bed = new TechniqueSounds.Track(ModSounds.FUGA_THEME.get(), false, 0.12f);
                THEMES.put(f.getId(), bed);
                mc.getSoundManager().play(bed);
            }
            // Full strength within 12 blocks, gone 100 blocks further out.
            float att = Math.max(0f, 1f - Math.max(0f, dist - 12f) / 100f);
            float inf = f.amplified() ? 1.3f : 1f; // amplified casts shake harder
            if (f.phase() == 2) {
                ClientShake.hold(0.5f * att * inf);
                ScreenFx.tint(0xFF8D24, 0.12f * att);
            } else if (f.phase() == 3) {
                float fade = f.stats().fade(age);
                // A flash and a shake pulse as the phase begins.
                if (age <= 1f) {
                    ScreenFx.flash(0xFFF0C0, 0.8f * att, 5);
                    ClientShake.pulse(4.5f * att * inf, 26);
                }
                // Then a held shake that follows the fade and dies out over 100 ticks.
                ClientShake.hold(2.4f * att * inf * fade * (1f - Math.clamp(age / 100f, 0f, 1f)));
                ScreenFx.tint(0xFF781C, 0.13f * att * fade);
            }
        }
        // Themes of entities that are gone fade out, and are dropped once stopped.
        THEMES.entrySet().removeIf(e -> {
            if (!alive.contains(e.getKey())) {
                // Called on every tick until the track stops.
                e.getValue().fadeOut(20);
            }
            return e.getValue().isStopped();
        });
    }
}
