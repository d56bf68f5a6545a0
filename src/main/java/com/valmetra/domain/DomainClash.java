/*
 * Tracks server-side clashes between overlapping domains and settles them. onOpened gathers each
 * shrine and non-barrier void domain that canClash with a newly opened one. It merges any battles
 * those already belong to into one Battle, and publish writes the shared roster, partner and clock
 * onto each member. If nothing clashes but the opening sits inside another owner's open shrine,
 * the domain is queued in LATE instead. tick advances each battle once all members are fully open,
 * plays crackle sounds every 10 ticks and, from tick 200, lets resolveDue break losers; members,
 * progress and front rebuild the battle from fields each domain carries rather than from the
 * static lists.
 */
package com.valmetra.domain;

import com.valmetra.entity.ClashingDomain;
import com.valmetra.entity.ShrineEntity;
import com.valmetra.entity.UnlimitedVoidEntity;
import com.valmetra.sound.ModSounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "valmetra")
public final class DomainClash {
    /**
     * One merged clash. After publish its members are in ORDER, elapsed counts ticks since every
     * member was past FULLY_OPEN_TICK, and host is the member whose id leads the roster string.
     */
    private static final class Battle {
        final List<ClashingDomain> members = new ArrayList<>();
        int elapsed;
        ClashingDomain host;
    }
    /**
     * A domain ends up in at most one of these, since onOpened removes every battle touching the
     * new group before adding the merged one.
     */
    private static final List<Battle> BATTLES = new ArrayList<>();
    /**
     * Domains opened inside another owner's open shrine without clashing; tick breaks them once
     * their age reaches 60.
     */
    private static final List<ClashingDomain> LATE = new ArrayList<>();
    /**
     * Parsed id lists keyed by the full roster string; the whole cache is dropped once it holds
     * more than 128 entries.
     */
    private static final Map<String, int[]> ROSTERS = new ConcurrentHashMap<>();
    /**
     * Strongest first, ties broken by lower entity id, so sorting the same members always gives
     * the same order.
     */
    private static final Comparator<ClashingDomain> ORDER = Comparator
            .comparingInt(DomainClash::strength).reversed().thenComparingInt(d -> ((Entity) d).getId());

    public static boolean doomed(ClashingDomain d) {
        return LATE.contains(d);
    }

    private DomainClash() {}
    public static boolean hometown(ClashingDomain d) {
        return d.hometown();
    }
    public static int strength(ClashingDomain d) {
        // Checks run in this order, so a domain with several flags takes its highest rank, e.g.
        // openType gives 4 regardless of the others.
        return d.openType() ? 4 : d.voidType() || d.closedShrine() ? 3
                : d.mutualLove() ? 2 : d.selfEmbodiment() || d.ironMountain() ? 1 : 0;
    }
    public static boolean balancedShrineClash(ClashingDomain a, ClashingDomain b) {
        return (a.closedShrine() && b.voidType()) || (b.closedShrine() && a.voidType());
    }
    public static boolean hometownClash(ClashingDomain a, ClashingDomain b) {
        // Needs one of the listed traits on either side and a difference in strength or in
        // shadowGarden; two equal-strength domains with the same shadowGarden flag never qualify.
        return (a.hometown() || b.hometown() || a.mutualLove() || b.mutualLove() || a.selfEmbodiment()
                || b.selfEmbodiment() || a.ironMountain() || b.ironMountain() || a.shadowGarden()
                || b.shadowGarden()) && (strength(a) != strength(b) || a.shadowGarden() != b.shadowGarden());
    }
    public static int duration(ClashingDomain a, ClashingDomain b) {
        boolean voidAgainstShrine = (a.voidType() && b.openType()) || (b.voidType() && a.openType());
        // 800 ticks only for void against openType; every other pairing uses 200, the same
        // threshold tick waits for before resolving.
        return voidAgainstShrine ? DomainRules.VOID_TICKS : 200;
    }
    private static boolean gone(ClashingDomain d) {
        // A domain that is not an Entity can only count as gone by closing.
        return d.closing() || d instanceof Entity entity && entity.isRemoved();
    }
    /**
     * Rebuilds a domain's clash group from its own published fields: with a roster, every id after
     * the '|' is looked up, otherwise only the direct partner. Missing or gone entities are
     * skipped and the result is sorted like Battle.members.
     */
    public static List<ClashingDomain> members(ClashingDomain d) {
        String roster = d.clashRoster();
        ArrayList<ClashingDomain> result = new ArrayList<>();
        Level level = ((Entity) d).level();
        if (!roster.isEmpty()) {
            if (ROSTERS.size() > 128) ROSTERS.clear();
            // Roster format: "hostId|id,id,..."
            int[] ids = ROSTERS.computeIfAbsent(roster, key -> Arrays.stream(
                    key.substring(key.indexOf('|') + 1).split(",")).mapToInt(Integer::parseInt).toArray());
            for (int id : ids)
                if (level.getEntity(id) instanceof ClashingDomain other && !gone(other))
                    result.add(other);
        } else {
            // Without a roster the domain itself is always included, even if it is gone.
            result.add(d);
            if (level.getEntity(d.clashPartner()) instanceof ClashingDomain other && !gone(other))
                result.add(other);
        }
        result.sort(ORDER);
        return result;
    }

    /**
     * Picks a host for a camera position. The roster's host wins when it is fully open and the
     * camera lies within its radius. Otherwise the scan keeps the fully open, non-openType member
     * containing the camera that sorts last in ORDER (weakest, then highest id), matching
     * publish's default host. Returns null when the camera is in none.
     */
    public static ClashingDomain visualHost(ClashingDomain d, Vec3 camera) {
        String roster = d.clashRoster();
        int separator = roster.indexOf('|');
        // separator > 0 requires a host id before the '|'; an empty roster gives -1 and falls
        // through to the scan.
        if (separator > 0 && ((Entity) d).level().getEntity(Integer.parseInt(roster.substring(0, separator))) instanceof ClashingDomain stable
                && !gone(stable) && stable.age() >= DomainRules.FULLY_OPEN_TICK
                && stable.domainPosition().distanceToSqr(camera)
                <= stable.domainRadius() * stable.domainRadius()) return stable;
        ClashingDomain host = null;
        for (ClashingDomain member : members(d))
            if (!member.openType() && member.age() >= DomainRules.FULLY_OPEN_TICK
                    && member.domainPosition().distanceToSqr(camera)
                    <= member.domainRadius() * member.domainRadius()
                    && (host == null || ORDER.compare(member, host) > 0)) host = member;
        return host;
    }
    public static int elapsed(ClashingDomain a, ClashingDomain b) {
        // Published clocks are used only when both are set, since reset writes -1. Otherwise the
        // value is estimated from age: e.g. ages 100 and 90 give 90 − 80 = 10.
        if (a.clashing() && b.clashing() && a.clashClock() >= 0 && b.clashClock() >= 0)
            return Math.min(a.clashClock(), b.clashClock());
        return Math.max(0, Math.min(a.age(), b.age()) - DomainRules.FULLY_OPEN_TICK);
    }
    /**
     * The partial tick pt is added only while both sides and every roster member are fully open,
     * so the value freezes during the opening. A balanced shrine clash climbs over VOID_TICKS/2 =
     * 400 ticks but stops at 0.5, reached at elapsed 200. Otherwise, e.g. elapsed 100, pt 0.5 and
     * duration 200 give 0.5025.
     */
    public static float progress(ClashingDomain a, ClashingDomain b, float pt) {
        int elapsed = elapsed(a, b);
        boolean moving = a.age() >= DomainRules.FULLY_OPEN_TICK
                && b.age() >= DomainRules.FULLY_OPEN_TICK;
        if (a.clashing() && a instanceof Entity)
            for (ClashingDomain member : members(a)) moving &= member.age() >= DomainRules.FULLY_OPEN_TICK;
        if (balancedShrineClash(a, b))
            return Math.min(0.5F, (elapsed + (moving ? pt : 0.0F)) / (DomainRules.VOID_TICKS * 0.5F));
        return Math.clamp((elapsed + (moving ? pt : 0.0F)) / (float) duration(a, b), 0.0F, 1.0F);
    }

    public static boolean canClash(ClashingDomain existing, ClashingDomain opened) {
        // An existing domain that is neither casting nor clashing can only be joined through
        // hometownClash. An opened domain that is already clashing rules a clash out, as does any
        // gone or doomed side.
        if (existing == opened || gone(existing) || gone(opened) || doomed(existing) || doomed(opened)
                || opened.clashing() || !existing.casting() && !existing.clashing()
                && !hometownClash(existing, opened)) return false;
        // A null owner on the existing domain skips the same-owner check.
        if (existing.ownerUuid() != null && existing.ownerUuid().equals(opened.ownerUuid())) return false;
        double range = Math.max(existing.domainRadius(), opened.domainRadius());
        // The centres must be within the larger of the two radii, compared squared.
        return existing.domainPosition().distanceToSqr(opened.domainPosition()) <= range * range;
    }
    private static void reset(ClashingDomain d) {
        // Idle values; the -1 clock makes elapsed fall back to ages.
        d.setClashPartner(-1);
        d.setClashRoster("");
        d.setClashClock(-1);
    }
    /**
     * Needs at least two members, because each needs an opponent for orElseThrow. A host still
     * present is kept; otherwise the last in ORDER takes it. Each partner is the first other
     * member, so the strongest points at the runner-up and all others point at the strongest.
     */
    private static void publish(Battle battle) {
        battle.members.sort(ORDER);
        if (battle.host == null || !battle.members.contains(battle.host))
            battle.host = battle.members.getLast();
        String roster = ((Entity) battle.host).getId() + "|"
                + battle.members.stream().map(d -> Integer.toString(((Entity) d).getId()))
                .collect(Collectors.joining(","));
        for (ClashingDomain d : battle.members) {
            ClashingDomain opponent = battle.members.stream().filter(other -> other != d)
                    .findFirst().orElseThrow();
            d.setClashPartner(((Entity) opponent).getId());
            d.setClashRoster(roster);
            d.setClashClock(battle.elapsed);
        }
    }
    public static void onOpened(ClashingDomain opened) {
        Level level = ((Entity) opened).level();
        ArrayList<ClashingDomain> candidates = new ArrayList<>();
        // Candidates are void domains without a shrine barrier plus every shrine.
        for (UnlimitedVoidEntity domain : DomainManager.domains())
            if (!domain.shrineBarrier()) candidates.add(domain);
        candidates.addAll(ShrineManager.shrines());
        LinkedHashSet<ClashingDomain> joined = new LinkedHashSet<>();
        joined.add(opened);
        int elapsed = 0;
        ClashingDomain host = null;
        for (ClashingDomain other : candidates)
            if (((Entity) other).level() == level && !((Entity) other).isRemoved() && canClash(other, opened)) {
                joined.add(other);
                // A battle already holding the matched domain is pulled in whole. The longest
                // elapsed and the first host found carry over, so merging never rewinds the clash.
                for (Battle battle : BATTLES)
                    if (battle.members.contains(other)) {
                        joined.addAll(battle.members);
                        elapsed = Math.max(elapsed, battle.elapsed);
                        if (host == null) host = battle.host;
                    }
            }
        if (joined.size() > 1) {
            // Merge overlapping domains and their existing battles into one clash.
            BATTLES.removeIf(b -> b.members.stream().anyMatch(joined::contains));
            Battle battle = new Battle();
            battle.members.addAll(joined);
            battle.elapsed = elapsed;
            battle.host = host;
            BATTLES.add(battle);
            publish(battle);
            ServerLevel server = (ServerLevel) level;
            var mid = opened.domainPosition();
            server.playSound(null, mid.x, mid.y + 2, mid.z,
                    SoundEvents.WARDEN_SONIC_BOOM,
                    SoundSource.PLAYERS, 1.6F, 0.6F);
            server.playSound(null, mid.x, mid.y + 2, mid.z,
                    ModSounds.SLASH_GRID_AMPLIFIED.get(),
                    SoundSource.PLAYERS, 1.5F, 0.6F);
            return;
        }
        // With no clash, opening inside another owner's open shrine that has finished casting is
        // too late: the domain is queued in LATE, and its owner gets a message if online.
        for (ShrineEntity shrine : ShrineManager.shrines())
            if (shrine.openType() && shrine != opened && !gone(shrine) && !shrine.casting()
                    && !doomed(shrine) && shrine.level() == level
                    && !shrine.ownerUuid().equals(opened.ownerUuid())
                    && shrine.contains(opened.domainPosition())) {
                LATE.add(opened);
                ServerPlayer owner = ((ServerLevel) level).getServer().getPlayerList()
                        .getPlayer(opened.ownerUuid());
                if (owner != null)
                    owner.sendOverlayMessage(Component.translatable("message.valmetra.domain.too_late"));
                return;
            }
    }

    public static boolean neutralized(ClashingDomain d) {
        return d.clashing() || doomed(d);
    }
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Late domains are dropped once gone, or broken and closed when their age reaches 60.
        Iterator<ClashingDomain> late = LATE.iterator();
        while (late.hasNext()) {
            ClashingDomain d = late.next();
            if (gone(d)) {
                late.remove();
            } else if (d.age() >= 60) {
                d.setBroken(true);
                d.close();
                late.remove();
            }
        }
        Iterator<Battle> it = BATTLES.iterator();
        while (it.hasNext()) {
            Battle battle = it.next();
            boolean changed = false;
            // Gone members are reset and removed. Fewer than two left ends the battle; otherwise
            // the roster is republished.
            for (Iterator<ClashingDomain> members = battle.members.iterator(); members.hasNext();) {
                ClashingDomain d = members.next();
                if (gone(d)) {
                    reset(d);
                    members.remove();
                    changed = true;
                }
            }
            if (battle.members.size() < 2) {
                for (ClashingDomain d : battle.members) reset(d);
                it.remove();
                continue;
            }
            if (changed) publish(battle);
            // The clock waits until every member is strictly past FULLY_OPEN_TICK, so a newcomer
            // still opening pauses the whole battle.
            if (battle.members.stream().anyMatch(d -> d.age() <= DomainRules.FULLY_OPEN_TICK)) continue;
            battle.elapsed++;
            for (ClashingDomain d : battle.members) d.setClashClock(battle.elapsed);
            if (battle.elapsed % 10 == 0) crackle(battle);
            // From 200 ticks on, resolution is tried every tick. The battle leaves the list only
            // when fewer than two members survive.
            if (battle.elapsed >= 200 && resolveDue(battle)) it.remove();
        }
    }

    /**
     * If the top two are a closed shrine and a void and no third member ties the leader, only the
     * others break, so such a pair alone returns false every tick. With a unique strongest, each
     * other member breaks once elapsed reaches its duration against the leader: a void facing
     * openType at 800, the rest at 200. A tie at the top without that balance breaks every member
     * at once.
     */
    private static boolean resolveDue(Battle battle) {
        battle.members.sort(ORDER);
        ClashingDomain first = battle.members.getFirst();
        ClashingDomain second = battle.members.get(1);
        boolean unique = strength(first) > strength(second);
        boolean balanced = balancedShrineClash(first, second)
                && (battle.members.size() == 2 || strength(first) > strength(battle.members.get(2)));
        List<ClashingDomain> defeated = battle.members.stream().filter(d -> balanced
                ? d != first && d != second
                : !unique || d != first && battle.elapsed >= duration(first, d)).toList();
        if (defeated.isEmpty()) return false;
        for (ClashingDomain d : defeated) {
            reset(d);
            d.setBroken(true);
            // A unique void winner absorbs each defeated void before it closes.
            if (unique && first instanceof UnlimitedVoidEntity winner
                    && d instanceof UnlimitedVoidEntity loser)
                DomainManager.absorb(winner, loser);
            d.close();
        }
        var mid = first.domainPosition();
        ((ServerLevel) ((Entity) first).level()).playSound(null, mid.x, mid.y + 2, mid.z,
                ModSounds.DOMAIN_GLASS_SHATTER.get(),
                SoundSource.PLAYERS, 3.0F, 1.0F);
        // If two or more survive, they keep fighting under a republished roster.
        battle.members.removeAll(defeated);
        if (battle.members.size() < 2) {
            battle.members.forEach(DomainClash::reset);
            return true;
        }
        publish(battle);
        return false;
    }
    /**
     * Plays one crack per pair of leader and other member, at their front, jittered up to ±4
     * blocks horizontally and 1 to 5 blocks up. Volume grows with progress and is divided by the
     * square root of the pair count, e.g. three pairs at progress 1 each play 1.1/1.73 ≈ 0.64.
     */
    private static void crackle(Battle battle) {
        ClashingDomain a = battle.members.getFirst();
        ServerLevel level = (ServerLevel) ((Entity) a).level();
        RandomSource random = ((Entity) a).getRandom();
        for (int i = 1; i < battle.members.size(); i++) {
            var b = battle.members.get(i);
            float progress = balancedShrineClash(a, b)
                    ? Math.min(.5F, battle.elapsed / (DomainRules.VOID_TICKS * .5F))
                    : Math.min(1, (float) battle.elapsed / duration(a, b));
            var front = front(a, b, progress);
            level.playSound(null, front.x + (random.nextDouble() - .5) * 8, front.y + 1 + random.nextDouble() * 4,
                    front.z + (random.nextDouble() - .5) * 8, ModSounds.DOMAIN_GLASS_CRACK.get(),
                    SoundSource.PLAYERS, (.5F + .6F * progress) / (float) Math.sqrt(battle.members.size() - 1), .9F + random.nextFloat() * .2F);
        }
    }
    /**
     * Eased progress pushes the meeting point from the midpoint up to a quarter further toward the
     * weaker side. E.g. progress 0.5 eases to 0.5, giving t = 0.625 from a when a is stronger;
     * equal strengths stay at 0.5.
     */
    public static Vec3 front(ClashingDomain a, ClashingDomain b, float progress) {
        double p = Math.clamp(progress, 0, 1);
        p = p * p * (3 - 2 * p);
        double t = .5;
        if (strength(a) != strength(b))
            t += strength(a) > strength(b) ? .25 * p : -.25 * p;
        return a.domainPosition().lerp(b.domainPosition(), t);
    }
    public static void clear() {
        // Published fields are reset before the lists are dropped, so no domain keeps a stale
        // roster or clock.
        for (Battle b : BATTLES)
            for (ClashingDomain d : b.members) reset(d);
        BATTLES.clear();
        LATE.clear();
        ROSTERS.clear();
    }
}
