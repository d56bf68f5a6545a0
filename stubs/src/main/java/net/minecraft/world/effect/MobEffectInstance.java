// Stand-in for Minecraft's MobEffectInstance: plain, not the game.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance implements Comparable<MobEffectInstance> {
    public static final int INFINITE_DURATION = -1;
    private final Holder<MobEffect> effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;
    private MobEffectInstance hiddenEffect;

    public MobEffectInstance(Holder<MobEffect> effect) { this(effect, 0, 0); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration) { this(effect, duration, 0); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) { this(effect, duration, amplifier, ambient, visible, visible); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) { this(effect, duration, amplifier, ambient, visible, showIcon, null); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon, MobEffectInstance hiddenEffect) {
        this.effect = effect; this.duration = duration; this.amplifier = Math.max(0, Math.min(255, amplifier));
        this.ambient = ambient; this.visible = visible; this.showIcon = showIcon; this.hiddenEffect = hiddenEffect;
    }
    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon,
             other.hiddenEffect == null ? null : new MobEffectInstance(other.hiddenEffect));
    }

    public Holder<MobEffect> getEffect() { return effect; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isAmbient() { return ambient; }
    public boolean isVisible() { return visible; }
    public boolean showIcon() { return showIcon; }
    public boolean isInfiniteDuration() { return duration == INFINITE_DURATION; }
    public boolean hasRemainingDuration() { return isInfiniteDuration() || duration > 0; }
    public boolean is(Holder<MobEffect> other) { return effect.equals(other) || effect.value() == other.value(); }
    public String getDescriptionId() { return effect.value().getDescriptionId(); }

    /** Merges a newer instance of the same effect: the stronger or longer one wins, as in the game. */
    public boolean update(MobEffectInstance other) {
        boolean changed = false;
        if (other.amplifier > amplifier) {
            if (isShorterDurationThan(other)) { MobEffectInstance old = hiddenEffect; hiddenEffect = new MobEffectInstance(this); hiddenEffect.hiddenEffect = old; }
            amplifier = other.amplifier; duration = other.duration; changed = true;
        } else if (isShorterDurationThan(other)) {
            if (other.amplifier == amplifier) { duration = other.duration; changed = true; }
            else if (hiddenEffect == null) hiddenEffect = new MobEffectInstance(other);
            else hiddenEffect.update(other);
        }
        if ((!other.ambient && ambient) || changed) { ambient = other.ambient; changed = true; }
        if (other.visible != visible) { visible = other.visible; changed = true; }
        if (other.showIcon != showIcon) { showIcon = other.showIcon; changed = true; }
        return changed;
    }
    private boolean isShorterDurationThan(MobEffectInstance other) { return !isInfiniteDuration() && (duration < other.duration || other.isInfiniteDuration()); }

    /** One server tick: runs the effect action when due and counts down; false once it has run out. */
    public boolean tickServer(ServerLevel level, LivingEntity entity, Runnable onHiddenEffectActivated) {
        if (!hasRemainingDuration()) return false;
        int remaining = isInfiniteDuration() ? entity.tickCount : duration;
        if (effect.value().shouldApplyEffectTickThisTick(remaining, amplifier) && !effect.value().applyEffectTick(level, entity, amplifier)) return false;
        if (!isInfiniteDuration()) duration--;
        if (duration == 0 && hiddenEffect != null) {
            MobEffectInstance h = hiddenEffect;
            duration = h.duration; amplifier = h.amplifier; ambient = h.ambient; visible = h.visible; showIcon = h.showIcon; hiddenEffect = h.hiddenEffect;
            onHiddenEffectActivated.run();
        }
        return hasRemainingDuration();
    }
    public void tickClient() { if (!isInfiniteDuration() && duration > 0) duration--; }

    /**
     * Instances are ordered by duration alone, longest first, so an infinite one (-1) sorts last.
     * The game's ordering also weighs the ambient flag and further fields.
     */
    @Override public int compareTo(MobEffectInstance o) { return Integer.compare(o.duration, duration); }
    /**
     * The " x N" level part is always printed, even for amplifier 0, where the game leaves it out.
     * An infinite duration prints as -1, where the game writes "infinite".
     */
    @Override public String toString() { return getDescriptionId() + " x " + (amplifier + 1) + ", Duration: " + duration; }
}
