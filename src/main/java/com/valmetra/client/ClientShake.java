package com.valmetra.client;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/** Client camera shake. Two energies are combined:
 *
 *  - the PULSE: a decaying one-shot. The strongest impulse in the decaying window wins
 *    (not summed, so many impulses close together don't stack up).
 *  - the SUSTAIN: held only while something feeds it every tick via {@link #hold}, easing
 *    down on its own once the feed stops.
 *
 *  The wobble is a few sines at uneven frequencies, capped in strength. */
@EventBusSubscriber(modid = "valmetra", value = Dist.CLIENT)
public final class ClientShake {

    private static float pulse;        // current pulse amplitude
    private static float pulseTicks;   // ticks until the pulse is spent
    private static float pulseDuration = 1f;
    private static float sustained;     // eased sustain amplitude
    private static float sustainedTarget;
    private static float time;

    private ClientShake() {}

    /** A one-shot surge: decaying within `ticks`. A stronger impulse replaces a weaker one;
     *  a weaker impulse never cuts a stronger one short. */
    public static void pulse(float strength, int ticks) {
        // The remaining strength is compared linearly. A pulse of 1 over 10 ticks with 5 left
        // counts as 0.5, even though render shows it lower with its 1.6 power.
        float current = pulseTicks > 0 ? pulse * (pulseTicks / pulseDuration) : 0f;
        // Equal strength also restarts the timer.
        if (strength >= current) {
            pulse = strength;
            pulseTicks = ticks;
            pulseDuration = ticks;
        }
    }

    /** Feed this tick's sustain target. The max of the tick is what takes effect. */
    public static void hold(float strength) {
        // Several sources in one tick do not add up; the strongest wins.
        sustainedTarget = Math.max(sustainedTarget, strength);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.isPaused()) return;
        // Without a level, every energy is zeroed at once instead of easing out.
        if (mc.level == null) { pulse = 0; pulseTicks = 0; sustained = 0; sustainedTarget = 0; return; }
        if (pulseTicks > 0) pulseTicks--;
        // Fast riser, slower faller; once the target drops to zero the fall eases out too.
        sustained += (sustainedTarget - sustained) * (sustainedTarget > sustained ? 0.35f : 0.18f);
        // Cleared every tick, so the sustain falls unless hold is called again before the next
        // tick.
        sustainedTarget = 0f;
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        float pt = (float) event.getPartialTick();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        time = mc.level.getGameTime() + pt;
        float p = pulseTicks > 0
                ? pulse * (float) Math.pow(Math.max(0f, (pulseTicks - pt) / pulseDuration), 1.6f) : 0f;
        // The combined amplitude is capped at 6 before being applied.
        float s = Math.min(6f, p + sustained);
        // Amplitudes below 0.01 leave the angles untouched.
        if (s < 0.01f) return;
        float yaw = Mth.sin(time * 2.7f) * 0.6f + Mth.sin(time * 4.9f + 1.3f) * 0.4f;
        float pitch = Mth.sin(time * 3.3f + 0.7f) * 0.6f + Mth.sin(time * 5.6f + 2.1f) * 0.4f;
        float roll = Mth.sin(time * 2.1f + 2.9f) * 0.5f + Mth.sin(time * 6.3f) * 0.3f;
        event.setYaw(event.getYaw() + yaw * s);
        event.setPitch(event.getPitch() + pitch * s);
        event.setRoll(event.getRoll() + roll * s * 0.8f);
    }
}
