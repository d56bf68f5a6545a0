package com.valmetra.client.render;

import com.valmetra.domain.DomainClash;
import com.valmetra.entity.ClashingDomain;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Client-presentation helpers for clashing Domains. */
public final class ClashPresentation {
    /**
     * Coverage of a Domain-local point by the fill front at the given progress, ordered by
     * distance from the center and height.
     */
    public static float coverage(float x, float y, float z, float progress) {
        // Worked example: at progress 0 the front sits at -0.065, so even order 0 gives coverage
        // 0. At progress 1 it sits at 1.065, so order 1 is fully covered.
        float radius = 22.8f;
        float distance = Math.min(1f, (float) Math.sqrt(x * x + y * y + z * z) / radius);
        float order = distance * 0.64f + OrbMath.clamp01(y / radius) * 0.36f;
        float front = -0.065f + 1.13f * OrbMath.clamp01(progress);
        return 1f - OrbMath.smoothstep(front - 0.065f, front + 0.065f, order);
    }

    /**
     * Weak keys, so a Domain's state is dropped once the Domain itself is no longer referenced.
     */
    private static final WeakHashMap<ClashingDomain, State> STATES = new WeakHashMap<>();
    private static Object world;

    private static final class State {
        /**
         * -1 until the first opponent is chosen.
         */
        int id = -1;
        int oldKind;
        int kind;
        /**
         * Presentation time (game time plus partial tick) of the last retarget.
         */
        float changed;
        View last;
        WeakReference<ClashingDomain> opponent;
        Vector3f from = new Vector3f(), to = new Vector3f();
    }

    /** Opponent kind: 7 for Shadow Garden, 6 for Iron Mountain, otherwise opponent strength + 1; 255 when neutral. */
    public record View(ClashingDomain opponent, float progress, Vector3f direction, int tag, int oldKind, int kind,
                       float blend) {
        /** 0..1 emphasis of the previous and current opposing Domain within one clashing sphere. */
        public float weight(int style) {
            // With oldKind 6, kind 7 and blend 0.25: weight(6) is 0.75 and weight(7) is 0.25.
            return (oldKind == style ? 1f - blend : 0f) + (kind == style ? blend : 0f);
        }
    }

    /**
     * Stable client view of a clash. Opponent and interpolation use {@link #STATES} keyed by the
     * Domain being rendered.
     */
    public static View view(ClashingDomain self, float pt) {
        Minecraft mc = Minecraft.getInstance();
        // Presentation state is reset whenever the client level changes.
        if (world != mc.level) { STATES.clear(); world = mc.level; }
        if (!self.clashing()) {
            // A broken, closing Domain keeps its last view while a stronger opponent finishes the clash.
            State state = STATES.get(self);
            ClashingDomain opponent = state == null || state.opponent == null ? null : state.opponent.get();
            // The view is frozen only when the clash was nearly finished (progress at least 0.96).
            if (self.closing() && self.broken() && opponent != null && state.last.progress() >= 0.96f
                    && DomainClash.strength(opponent) > DomainClash.strength(self)) {
                View last = state.last;
                // Progress is pinned to 1 so the opponent appears to have filled the sphere.
                return new View(opponent, 1f, last.direction(), last.tag(), last.oldKind(), last.kind(), last.blend());
            }
            STATES.remove(self);
            // Neutral view: both kinds are 255, which packs to tag 0xffffff with blend 1.
            return new View(null, 0f, new Vector3f(0, 0, -1), 0xffffff, 0xff, 0xff, 1f);
        }
        List<ClashingDomain> members = DomainClash.members(self);
        // Prefer an opponent that has existed for at least 80 ticks, otherwise any other member.
        ClashingDomain candidate = null;
        for (ClashingDomain d : members) if (d != self && d.age() >= 80) { candidate = d; break; }
        if (candidate == null) for (ClashingDomain d : members) if (d != self) { candidate = d; break; }
        if (candidate == null) return new View(null, 0f, new Vector3f(0, 0, -1), 0xffffff, 0xff, 0xff, 1f);
        float now = mc.level.getGameTime() + pt;
        Vector3f target = candidate.domainPosition().subtract(self.domainPosition()).toVector3f();
        // Coincident centers fall back to -Z.
        if (target.lengthSquared() < 1.0E-3f) target.set(0f, 0f, -1f);
        else target.normalize();
        State state = STATES.computeIfAbsent(self, key -> new State());
        int id = ((Entity) candidate).getId();
        int kind = candidate.shadowGarden() ? 7 : candidate.ironMountain() ? 6 : DomainClash.strength(candidate) + 1;
        if (state.id != id) {
            // Measures how far the previous turn had got, so a retarget starts from the direction
            // currently shown.
            float previous = OrbMath.smoothstep(0f, 20f, now - state.changed);
            Vector3f direction = interpolate(state, previous);
            // Retargets start from the direction currently presented.
            state.oldKind = state.id < 0 ? kind : state.kind;
            state.kind = kind;
            state.from.set(state.id < 0 ? target : direction);
            state.to.set(target);
            // The first opponent is backdated by 20 ticks, so blend is already 1 and no turn is
            // animated.
            state.changed = state.id < 0 ? now - 20f : now;
            state.id = id;
            state.opponent = new WeakReference<>(candidate);
        } else state.to.set(target);
        float blend = OrbMath.smoothstep(0f, 20f, now - state.changed);
        Vector3f direction = interpolate(state, blend);
        if (direction.lengthSquared() < 1.0E-3f) direction.set(target);
        else direction.normalize();
        // Packs both kinds and blend into bytes; kinds 6 and 7 at blend 0.5 give 0x060780.
        int tag = (state.oldKind << 16) | (state.kind << 8) | Math.round(blend * 255f);
        View result = new View(candidate, DomainClash.progress(self, candidate, pt), direction, tag, state.oldKind, state.kind, blend);
        // The stored copy leaves the opponent out; it stays reachable only through the weak
        // reference.
        state.last = new View(null, result.progress(), direction, tag, state.oldKind, state.kind, blend);
        return result;
    }

    private static Vector3f interpolate(State state, float amount) {
        // Near-zero vectors cannot define a rotation, so the target is returned as is.
        if (state.from.lengthSquared() < 1.0E-3f || state.to.lengthSquared() < 1.0E-3f)
            return new Vector3f(state.to);
        Quaternionf turn = new Quaternionf().rotationTo(state.from, state.to);
        Quaternionf part = new Quaternionf().slerp(turn, amount);
        return part.transform(new Vector3f(state.from));
    }

    private ClashPresentation() {}
}
