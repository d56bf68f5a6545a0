/*
 * Lets a Yuta player copy techniques and cursed spirits that damage them into a saved library,
 * then cast whichever entry is selected. The high-priority damage handler either identifies a
 * controlled spirit, which is acquired at once, or a technique, which observe records. Observe
 * then calls copy, which calls acquire; acquire charges doubled cursed energy, appends the entry,
 * selects it when nothing valid is selected, and syncs the client. Short-lived per-player flags
 * live in STATES, while the library, selection, history order, bitmask and damage map are player
 * data. The tick method expires observations, and stopSelected must run before the selection
 * changes.
 */
package com.valmetra.yuta;

import com.valmetra.ability.AbilityManager;
import com.valmetra.ability.BlackFlash;
import com.valmetra.ability.BloodBeam;
import com.valmetra.ability.BlueFists;
import com.valmetra.ability.BodyReinforcement;
import com.valmetra.ability.Knockout;
import com.valmetra.ability.SlashGridStats;
import com.valmetra.ability.SlashStats;
import com.valmetra.ability.SlashStorm;
import com.valmetra.ability.SukunaAbilities;
import com.valmetra.ability.TechniqueDamageSources;
import com.valmetra.choso.BloodArt;
import com.valmetra.choso.BloodManipulation;
import com.valmetra.dabura.DaburaTechniques;
import com.valmetra.dabura.LightBarrage;
import com.valmetra.dabura.LightMove;
import com.valmetra.domain.DomainManager;
import com.valmetra.energy.CursedEnergy;
import com.valmetra.entity.BlueEntity;
import com.valmetra.entity.CopyEchoEntity;
import com.valmetra.entity.DivineDogEntity;
import com.valmetra.entity.FistBlueEntity;
import com.valmetra.entity.MahoragaEntity;
import com.valmetra.entity.MaxElephantEntity;
import com.valmetra.entity.NueEntity;
import com.valmetra.entity.RedEntity;
import com.valmetra.entity.ShadowRabbitEntity;
import com.valmetra.entity.ShadowToadEntity;
import com.valmetra.entity.SlashEntity;
import com.valmetra.entity.SlashGridEntity;
import com.valmetra.entity.TigerFuneralEntity;
import com.valmetra.geto.CursedSpiritManipulation;
import com.valmetra.megumi.Shikigami;
import com.valmetra.megumi.TenShadows;
import com.valmetra.network.YutaLibraryActionPayload;
import com.valmetra.network.YutaLibraryPayload;
import com.valmetra.prison.PrisonManager;
import com.valmetra.progression.Progression;
import com.valmetra.progression.Technique;
import com.valmetra.uraume.IceFormation;
import com.valmetra.uraume.IceMove;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "valmetra")
public final class YutaCopy {
    /**
     * How long, in YutaRika.clock units, an observation stays readable. For example, a hit at
     * clock 1000 is returned by observed() up to clock 1399, and tick() drops it from 1400.
     */
    public static final int MEMORY = 400;
    /**
     * Maximum number of techniques kept in the copy history; remember and history drop the oldest
     * entries first.
     */
    public static final int HISTORY_LIMIT = 10;

    /**
     * Per-player state that is not saved. The observed, hitAt and observedDamage fields come from
     * the last identified hit. The held field is the cast awaiting release. The armed, flash and
     * body fields record toggles that this copy turned on.
     */
    private static final class State {
        Technique observed;
        Technique held;
        long hitAt;
        boolean armed;
        boolean flash;
        boolean body;
        float observedDamage;
    }

    /**
     * Entries are created lazily by observe and cast, and removed by tick once every field is
     * idle, or by clear and clearAll.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    public static final float COST_MULTIPLIER = 2.0F;
    /**
     * A technique is eligible if it maps to a shikigami or is in the domainEligible list.
     * RABBIT_ESCAPE and SHADOW_MAHORAGA are missing from that list, so they qualify only through
     * Shikigami.forTechnique and never enter the history.
     */
    public static boolean eligible(Technique t) { return t != null && (Shikigami.forTechnique(t)!=null || domainEligible(t)); }
    /**
     * The case null branch lets null inputs return false instead of throwing. This list alone
     * decides what is written to the history and damage memory.
     */
    private static boolean domainEligible(Technique t) { return switch (t) { case PIERCING_BLOOD,SLICING_EXORCISM,SUPERNOVA,LIGHT,SOLID_LIGHT,DARKNESS,LIGHT_BARRAGE,FROST_CALM,ICEFALL,MAXIMUM_FROST_CALM,BLUE,AMPLIFIED_BLUE,RED,AMPLIFIED_RED,DISMANTLE,AMPLIFIED_DISMANTLE,SLASH_GRID,AMPLIFIED_SLASH_GRID,SLASH_STORM,BLOOD_BEAM,BLUE_FISTS,BODY_REINFORCEMENT,DIVERGENT_FIST,BLACK_FLASH,MAX_ELEPHANT,TIGER_FUNERAL,DIVINE_DOG_BLACK,DIVINE_DOG_WHITE,TOAD,NUE->true; case null, default->false; }; }
    /**
     * A Yuta player using an eligible technique pays double; a base cost of 20 becomes 40.
     */
    public static float applicationCost(ServerPlayer p, Technique t, float base) { return AbilityManager.isYuta(p)&&eligible(t)?base*COST_MULTIPLIER:base; }
    /**
     * Copy price: Mahoraga costs a flat 150, and anything else costs double its original cost, so
     * RED costs 2 × 50 = 100.
     */
    public static float cost(Technique t) { return t==Technique.SHADOW_MAHORAGA?150f:COST_MULTIPLIER*originalCost(t); }
    /**
     * Shikigami upkeep takes precedence over the table. BLACK_FLASH is 0, so copying it costs
     * nothing, and any unlisted technique gets an infinite cost.
     */
    public static float originalCost(Technique t) {
        Shikigami summon = Shikigami.forTechnique(t); if (summon != null) return summon.upkeep;
        return switch (t) {
            case PIERCING_BLOOD,SLICING_EXORCISM,SUPERNOVA->BloodArt.of(t).cost; case LIGHT,SOLID_LIGHT,DARKNESS->LightMove.of(t).energy; case LIGHT_BARRAGE->5f;
            case FROST_CALM,ICEFALL,MAXIMUM_FROST_CALM->IceMove.of(t).cost; case BLUE->20f; case AMPLIFIED_BLUE->40f; case RED->50f; case AMPLIFIED_RED->90f;
            case DISMANTLE->SlashStats.NORMAL.energy(); case AMPLIFIED_DISMANTLE->SlashStats.AMPLIFIED.energy(); case SLASH_GRID->SlashGridStats.of(false).energy();
            case AMPLIFIED_SLASH_GRID->SlashGridStats.of(true).energy(); case SLASH_STORM,BLOOD_BEAM,BLUE_FISTS->5f; case BODY_REINFORCEMENT->10f; case DIVERGENT_FIST->4f; case BLACK_FLASH->0f; default->Float.POSITIVE_INFINITY;
        };
    }

    /**
     * Returns null once MEMORY has elapsed, even if tick has not yet cleared the field.
     */
    public static Technique observed(ServerPlayer p) { var state = STATES.get(p.getUUID()); return state!=null&&YutaRika.clock(p)-state.hitAt<MEMORY?state.observed:null; }
    /**
     * Library and selection are player data attachments, so they outlive the transient STATES
     * entry.
     */
    public static List<String> library(ServerPlayer p) { return p.getData(YutaData.COPY_LIBRARY); }
    private static String selected(ServerPlayer p) { return p.getData(YutaData.COPY_SELECTION); }
    /**
     * Common gate for using a copy: Yuta, alive, not a spectator, and with Rika equipped.
     */
    private static boolean canUse(ServerPlayer p) {
        return AbilityManager.isYuta(p) && p.isAlive() && !p.isSpectator() && YutaRika.equipped(p);
    }
    public static Technique copied(ServerPlayer p) {
        return canUse(p) ? CopyEntry.technique(selected(p)) : null;
    }
    public static Identifier copiedSpirit(ServerPlayer p) {
        return canUse(p) ? CopyEntry.spirit(selected(p)) : null;
    }
    /**
     * True only for a server player whose current selection is exactly t.
     */
    public static boolean has(Player p, Technique t) { return p instanceof ServerPlayer sp&&eligible(t)&&copied(sp)==t; }
    public static boolean armed(ServerPlayer p, Technique t) { var s = STATES.get(p.getUUID()); return s != null && s.armed && has(p, t); }
    /**
     * The readied Black Flash is consumed once: the flag is cleared before returning true.
     */
    public static boolean takeFlash(ServerPlayer p) { var s = STATES.get(p.getUUID()); if (s!=null&&s.flash&&has(p, Technique.BLACK_FLASH)) { s.flash=false; return true; } return false; }
    /**
     * Copies have no use limit: 0 when nothing is usable, otherwise Integer.MAX_VALUE.
     */
    public static int remaining(ServerPlayer p) { return copied(p)==null?0:Integer.MAX_VALUE; }

    /**
     * NaN damage makes the private overload fall back to CopyEchoRules.baseDamage.
     */
    public static void observe(ServerPlayer victim, Technique t) { observe(victim, t, Float.NaN); }
    /**
     * Ignores anything but a living Yuta with the COPY progression, and only eligible techniques
     * are handled.
     */
    private static void observe(ServerPlayer victim, Technique t, float damage) {
        if (AbilityManager.isYuta(victim)&&victim.isAlive()&&eligible(t)&&Progression.has(victim,Technique.COPY)) {
            var q = STATES.computeIfAbsent(victim.getUUID(), __ -> new State()); long now=YutaRika.clock(victim);
            float impact=Float.isFinite(damage)?damage:CopyEchoRules.baseDamage(t);
            // A technique landing on the same tick as an observed Black Flash is copied directly.
            if (q.hitAt==now&&q.observed==Technique.BLACK_FLASH&&t!=Technique.BLACK_FLASH) {
                // This branch leaves observed as Black Flash, so further techniques landing on the
                // same tick also get copied directly.
                if (domainEligible(t)) remember(victim,t,impact);
                acquire(victim,CopyEntry.techniqueKey(t),cost(t)); return;
            }
            // Sets hitAt to now before calling copy(), which only succeeds when hitAt equals the
            // current clock.
            q.observedDamage=impact;
            q.observed=t; q.hitAt=now; if (domainEligible(t)) remember(victim,t,impact); copy(victim);
        }
    }
    /**
     * Order matters. Purple and piercing damage are excluded first. Shikigami are checked on the
     * direct entity, then on the causing entity, then projectile entities, then damage types, and
     * finally bare-handed melee with an active buff. Returns null when nothing matches.
     */
    public static Technique identify(DamageSource s) {
        if (s.is(TechniqueDamageSources.PURPLE) || TechniqueDamageSources.piercing(s)) return null;
        var direct=s.getDirectEntity(); Technique shiki=shikigami(direct); if (shiki==null) shiki=shikigami(s.getEntity());
        if (shiki!=null) return shiki;
        if (direct instanceof CopyEchoEntity echo) return echo.technique(); if (direct instanceof FistBlueEntity) return Technique.BLUE_FISTS;
        if (direct instanceof BlueEntity b) return b.isAmplified()?Technique.AMPLIFIED_BLUE:Technique.BLUE; if (direct instanceof RedEntity r) return r.isAmplified()?Technique.AMPLIFIED_RED:Technique.RED;
        if (direct instanceof SlashEntity sl) return sl.amplified()?Technique.AMPLIFIED_DISMANTLE:Technique.DISMANTLE; if (direct instanceof SlashGridEntity g) return g.amplified()?Technique.AMPLIFIED_SLASH_GRID:Technique.SLASH_GRID;
        if (s.is(TechniqueDamageSources.LIGHT_BARRAGE)) return Technique.LIGHT_BARRAGE; if (s.is(TechniqueDamageSources.BLOOD_BEAM)) return Technique.BLOOD_BEAM;
        if (s.is(TechniqueDamageSources.SLASH_STORM)) return Technique.SLASH_STORM; if (s.is(TechniqueDamageSources.DIVERGENT)) return Technique.DIVERGENT_FIST;
        // Only empty-handed player melee counts. Blue Fists is checked before Body Reinforcement,
        // so Blue Fists wins if both are active.
        if (s.is(DamageTypes.PLAYER_ATTACK)&&s.getEntity() instanceof ServerPlayer attacker&&attacker.getMainHandItem().isEmpty()) {
            if (BlueFists.isActive(attacker)) return Technique.BLUE_FISTS; if (BodyReinforcement.active(attacker)) return Technique.BODY_REINFORCEMENT;
        }
        return null;
    }
    /**
     * Mahoraga counts only when it was shadow-summoned; a null entity yields null.
     */
    private static Technique shikigami(Entity e) { return switch (e) { case MaxElephantEntity x->Technique.MAX_ELEPHANT; case TigerFuneralEntity x->Technique.TIGER_FUNERAL; case DivineDogEntity d->d.white()?Technique.DIVINE_DOG_WHITE:Technique.DIVINE_DOG_BLACK; case ShadowToadEntity x->Technique.TOAD; case NueEntity x->Technique.NUE; case ShadowRabbitEntity x->Technique.RABBIT_ESCAPE; case MahoragaEntity m->m.shadowSummon()?Technique.SHADOW_MAHORAGA:null; case null, default->null; }; }

    /**
     * A mob counts as a copyable spirit only if CursedSpiritManipulation reports it as both
     * transformed and a spirit.
     */
    private static Mob spiritAttacker(Entity e) {
        return e instanceof Mob mob&&CursedSpiritManipulation.transformed(mob)&&CursedSpiritManipulation.spirit(mob)?mob:null;
    }

    /**
     * Skips non-Yuta victims, zero damage and self-inflicted damage. A pending Black Flash
     * overrides identify. The damage passed on is the original, pre-reduction amount, and a null
     * technique is rejected by observe.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST) public static void hit(LivingDamageEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer p)||!AbilityManager.isYuta(p)||e.getInflictedDamage()<=0||e.getSource().getEntity()==p) return;
        var source=e.getSource(); Mob spirit=spiritAttacker(source.getEntity());
        if (spirit==null) spirit=spiritAttacker(source.getDirectEntity());
        if (spirit!=null) {
            // Spirit entries are keyed by registry id and cost double the spirit's upkeep; the
            // technique path is skipped.
            acquire(p,CopyEntry.spiritKey(BuiltInRegistries.ENTITY_TYPE.getKey(spirit.getType())), CursedSpiritManipulation.upkeep(spirit)*COST_MULTIPLIER);
            return;
        }
        Technique technique=BlackFlash.pending(p,source)?Technique.BLACK_FLASH:identify(source); observe(p,technique,e.getOriginalDamage());
    }
    /**
     * Succeeds only on the same clock value as the observation, so a stale observation cannot be
     * copied later.
     */
    public static boolean copy(ServerPlayer p) { var s=STATES.get(p.getUUID()); return s!=null&&s.observed!=null&&s.hitAt==YutaRika.clock(p)&&acquire(p,CopyEntry.techniqueKey(s.observed),cost(s.observed)); }
    private static boolean acquire(ServerPlayer p,String entry,float cost) {
        // Every gate is checked before energy is spent, so a rejected copy costs nothing.
        if (!canUse(p)||!Progression.has(p,Technique.COPY)||YutaRika.current(p)==null||PrisonManager.suppressed(p)||Knockout.active(p)||DomainManager.stunned(p)||DomainManager.burnout(p)>0) return false;
        // Duplicates and keys over 256 characters are rejected silently; a full library of 30
        // shows a message instead.
        List<String> entries=library(p); if (entries.contains(entry)||entry.length()>256) return false;
        if (entries.size()>=30) { p.sendOverlayMessage(Component.translatable("message.valmetra.yuta.library_full")); return false; }
        if (!CursedEnergy.tryConsume(p,cost)) return false;
        // The list is rebuilt and stored immutably rather than mutated in place.
        var updated=new ArrayList<>(entries); updated.add(entry); p.setData(YutaData.COPY_LIBRARY,List.copyOf(updated));
        // If the selection is not in the library, for example the empty string before the first
        // copy, the new entry becomes selected.
        if (!updated.contains(selected(p))) p.setData(YutaData.COPY_SELECTION,entry);
        p.sendOverlayMessage(Component.translatable("message.valmetra.yuta.copied",CopyEntry.name(entry))); syncLibrary(p); YutaRika.sync(p); return true;
    }
    /**
     * Sends the library and selection to the client; this runs on login and after every change.
     */
    public static void syncLibrary(ServerPlayer p) { PacketDistributor.sendToPlayer(p,new YutaLibraryPayload(library(p),selected(p))); }
    @SubscribeEvent public static void joined(PlayerEvent.PlayerLoggedInEvent e) { if (e.getEntity() instanceof ServerPlayer p) syncLibrary(p); }
    public static void libraryAction(ServerPlayer p,YutaLibraryActionPayload request) {
        // Unlike canUse, library management does not require Rika to be equipped.
        if (!AbilityManager.isYuta(p)||!p.isAlive()||p.isSpectator()||!Progression.has(p,Technique.COPY)) return;
        // Actions: 0 refresh, 1 select, 2 delete
        if (request.action()==YutaLibraryActionPayload.OPEN) { syncLibrary(p); return; }
        // Entries not in the library are ignored, so a client cannot select or delete unknown
        // keys.
        String entry=request.entry(); List<String> entries=library(p); if (!entries.contains(entry)) return;
        // The previous copy is stopped first so its ongoing effects end before the selection
        // switches.
        if (request.action()==YutaLibraryActionPayload.SELECT) { if (!entry.equals(selected(p))) { stopSelected(p); p.setData(YutaData.COPY_SELECTION,entry); } }
        else if (request.action()==YutaLibraryActionPayload.DELETE) {
            var updated=new ArrayList<>(entries); updated.remove(entry);
            // Deleting the selected entry falls back to the first remaining entry, or "" when the
            // library is empty.
            if (entry.equals(selected(p))) { stopSelected(p); p.setData(YutaData.COPY_SELECTION,updated.isEmpty()?"":updated.getFirst()); }
            p.setData(YutaData.COPY_LIBRARY,List.copyOf(updated));
        } else return;
        syncLibrary(p); YutaRika.sync(p);
    }

    public static void cast(ServerPlayer p) {
        // A selected spirit toggles the copied spirit instead of running the technique path.
        var spirit=copiedSpirit(p); if (spirit!=null) { CursedSpiritManipulation.toggleCopy(p,spirit); return; }
        // Distinguishes a missing ring, when something is selected but Rika is not equipped, from
        // having nothing copied.
        var t=copied(p); if (t==null) { p.sendOverlayMessage(Component.translatable(!selected(p).isEmpty()&&!YutaRika.equipped(p)?"message.valmetra.yuta.ring_required":"message.valmetra.yuta.no_copy")); return; }
        // Mahoraga uses its own domain permission check.
        if (t==Technique.SHADOW_MAHORAGA?!DomainManager.allowMahoragaAction(p,true,t):!DomainManager.allowAction(p,true,t)) return;
        // Recording held lets release() end charged or channelled techniques.
        var s=STATES.computeIfAbsent(p.getUUID(), __->new State()); s.held=t;
        switch (t) { case PIERCING_BLOOD,SLICING_EXORCISM,SUPERNOVA->BloodManipulation.cast(p,t);
            case LIGHT,SOLID_LIGHT,DARKNESS->DaburaTechniques.cast(p,t); case LIGHT_BARRAGE->LightBarrage.start(p,false);
            case FROST_CALM,ICEFALL,MAXIMUM_FROST_CALM->IceFormation.cast(p,t);
            case BLUE->AbilityManager.onBlueAction(p,(byte) 0); case AMPLIFIED_BLUE->AbilityManager.onBlueAction(p,(byte) 1);
            case RED,AMPLIFIED_RED->AbilityManager.onRedAction(p,t==Technique.RED?(byte) 0:(byte) 1);
            case DISMANTLE->SukunaAbilities.onAction(p,(byte) 0); case AMPLIFIED_DISMANTLE->SukunaAbilities.cast(p,true);
                    case SLASH_GRID,AMPLIFIED_SLASH_GRID->SukunaAbilities.castGrid(p,t==Technique.AMPLIFIED_SLASH_GRID); case SLASH_STORM->SlashStorm.start(p); case BLOOD_BEAM->BloodBeam.start(p);
            // Blue Fists and Body Reinforcement exclude each other. The resulting state is stored
            // in armed or body so stopSelected only turns off what this copy turned on.
            case BLUE_FISTS->{ BodyReinforcement.disable(p); BlueFists.setActive(p,!BlueFists.isActive(p)); s.armed=BlueFists.isActive(p); s.body=false; }
            case BODY_REINFORCEMENT->{ BlueFists.setActive(p,false); BodyReinforcement.toggle(p); s.body=BodyReinforcement.active(p); s.armed=false; }
                    // Divergent Fist and Black Flash only set flags, which armed() and takeFlash()
                    // read later.
                    case DIVERGENT_FIST->{ s.armed=!s.armed; p.sendOverlayMessage(Component.translatable(s.armed?"message.valmetra.yuta.echo_on":"message.valmetra.yuta.echo_off")); }
            case BLACK_FLASH->{ s.flash=true; p.sendOverlayMessage(Component.translatable("message.valmetra.yuta.flash_ready")); }
            case MAX_ELEPHANT,TIGER_FUNERAL,DIVINE_DOG_BLACK,DIVINE_DOG_WHITE,TOAD,NUE,RABBIT_ESCAPE,SHADOW_MAHORAGA->TenShadows.copiedAction(p,Shikigami.forTechnique(t)); default->{} }
    }
    /**
     * Clears held before dispatching, so a second release does nothing. Only techniques with a
     * charge or channel phase have a release action.
     */
    public static void release(ServerPlayer p) { var s=STATES.get(p.getUUID()); if (s==null||s.held==null) return; var held=s.held; s.held=null; switch (held) {
        case LIGHT_BARRAGE->LightBarrage.stop(p); case BLUE->AbilityManager.onBlueAction(p,(byte) 3); case AMPLIFIED_BLUE->AbilityManager.onBlueAction(p,(byte) 2);
        case RED,AMPLIFIED_RED->AbilityManager.onRedAction(p,(byte) 2); case DISMANTLE->SukunaAbilities.onAction(p,(byte) 1); case SLASH_STORM->SlashStorm.stop(p); case BLOOD_BEAM->BloodBeam.stop(p); default->{}} }
    private static void stopSelected(ServerPlayer p) {
        // Reads the current selection, so it must run before COPY_SELECTION changes. It recalls
        // any shikigami or copied spirit tied to that entry.
        release(p); var key=selected(p); var t=CopyEntry.technique(key); var shiki=Shikigami.forTechnique(t); if (shiki!=null) TenShadows.recall(p,shiki);
        if (CopyEntry.spirit(key)!=null) CursedSpiritManipulation.recallCopy(p); var s=STATES.get(p.getUUID());
        if (s!=null) { if (t==Technique.BLUE_FISTS&&s.armed) BlueFists.setActive(p,false); if (t==Technique.BODY_REINFORCEMENT&&s.body) BodyReinforcement.disable(p); s.body=false; s.flash=false;s.armed=false; }
    }
    /**
     * Clears everything once the player can no longer use copies or is suppressed.
     */
    public static void tick(ServerPlayer p) { var s=STATES.get(p.getUUID()); if (s==null) return; if (!canUse(p)||PrisonManager.suppressed(p)) { clear(p); return; }
        if (s.observed != null && YutaRika.clock(p) - s.hitAt >= MEMORY) s.observed = null;
        // Drops idle entries so STATES does not keep state for players doing nothing.
        if (s.observed==null&&s.held==null&&!s.armed&&!s.flash&&!s.body) STATES.remove(p.getUUID());
    }
    public static void clear(ServerPlayer p) { if (STATES.containsKey(p.getUUID())) stopSelected(p); STATES.remove(p.getUUID()); }
    /**
     * Reuses the recorded hit damage when t is the current observation, otherwise the base damage.
     */
    public static void remember(ServerPlayer p, Technique t) { if (!domainEligible(t)) return; var s=STATES.get(p.getUUID()); remember(p,t,s!=null&&s.observed==t?s.observedDamage:CopyEchoRules.baseDamage(t)); }
    private static void remember(ServerPlayer p, Technique t, float amount) {
        // Removing then re-adding moves t to the end. For example, a full list of 10 plus a new
        // technique reaches 11, and the oldest entry is dropped.
        var list=new ArrayList<>(history(p)); list.remove(t); list.add(t); while (list.size()>HISTORY_LIMIT) list.removeFirst(); saveMemory(p,list); p.setData(YutaData.LAST_COPY,t.id);
        // Damage entries are pruned to techniques still in the history, and new amounts are
        // clamped to 0..100000.
        var damage=new HashMap<>(p.getData(YutaData.COPY_DAMAGE)); damage.keySet().removeIf(name->list.stream().noneMatch(known->known.name().equals(name)));
        damage.put(t.name(),Math.clamp(amount,0f,100_000f)); p.setData(YutaData.COPY_DAMAGE,Map.copyOf(damage));
    }
    public static float originalDamage(ServerPlayer p,Technique t) { return p.getData(YutaData.COPY_DAMAGE).getOrDefault(t.name(),CopyEchoRules.baseDamage(t)); }
    /**
     * The last copy is returned only if it is still eligible and present in either the order list
     * or the bitmask.
     */
    public static Technique lastCopy(ServerPlayer p) { var t=Technique.byId(p.getData(YutaData.LAST_COPY)); return domainEligible(t)&&(p.getData(YutaData.COPY_ORDER).contains(t.id)||(p.getData(YutaData.COPY_HISTORY)&t.bit())!=0)?t:null; }
    private static void saveMemory(ServerPlayer p, List<Technique> memory) {
        // Both the id order and a bitmask of Technique.bit values are kept. Each is written only
        // when it changed, which avoids redundant data updates.
        var ids=memory.stream().map(model->model.id).toList(); long mask=0; for (var t:memory) mask|=t.bit();
        if (!ids.equals(p.getData(YutaData.COPY_ORDER))) p.setData(YutaData.COPY_ORDER,ids);
        if (mask!=p.getData(YutaData.COPY_HISTORY)) p.setData(YutaData.COPY_HISTORY,mask);
    }
    /**
     * Rebuilds from the order list, removing duplicates and ineligible ids. If that yields
     * nothing, it falls back to the bitmask in enum order and moves the last copy to the end. It
     * then trims and re-saves so both stores agree.
     */
    public static List<Technique> history(ServerPlayer p){ var list=new ArrayList<Technique>(); for (int id:p.getData(YutaData.COPY_ORDER)) { var t=Technique.byId(id); if (domainEligible(t)&&!list.contains(t)) list.add(t); } if (list.isEmpty()) { for (var t:Technique.values()) if (domainEligible(t)&&(p.getData(YutaData.COPY_HISTORY)&t.bit())!=0) list.add(t); var last=Technique.byId(p.getData(YutaData.LAST_COPY)); if (list.remove(last)) list.add(last); } while (list.size()>HISTORY_LIMIT) list.removeFirst(); saveMemory(p,list); return List.copyOf(list); }
    /**
     * Empties only the transient states; saved library and history data are untouched.
     */
    public static void clearAll() { STATES.clear(); }
    private YutaCopy() {}
}
