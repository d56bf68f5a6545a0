package com.valmetra.ability;

import com.valmetra.choso.BloodManipulation;
import com.valmetra.dabura.DaburaTechniques;
import com.valmetra.dabura.LightBarrage;
import com.valmetra.entity.NuclearPurpleEntity;
import com.valmetra.geto.CursedSpiritManipulation;
import com.valmetra.jogo.JogoAbilities;
import com.valmetra.mahito.IdleTransfiguration;
import com.valmetra.mahito.TransfiguredHumans;
import com.valmetra.megumi.Shikigami;
import com.valmetra.megumi.TenShadows;
import com.valmetra.network.TechniqueCooldownsPayload;
import com.valmetra.power.ModAttachments;
import com.valmetra.progression.Technique;
import com.valmetra.uraume.IceFormation;
import com.valmetra.yuta.PureLove;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server side of the technique-cooldown HUD. Computes the active countdown for every technique
 *  the player can use and sends it to just that player whenever it changes, and once a second while
 *  a cooldown runs. The Mahoraga timer is carried on the same payload as a synthetic entry.
 *
 *  <p> Cooldowns are reported in {@link Technique} <b>groups</b>: the amplified variants share the
 *  row of their base technique. */
@EventBusSubscriber(modid = "valmetra")
public final class TechniqueCooldowns {

    /** Group id reserved for the Mahoraga timer (no {@link Technique}). */
    public static final int MAHORAGA = 1000;

    /**
     * The techniques a sorcerer can usefully key a cooldown off, in display order. {@link #group}
     * collapses the amplified variants onto these canonical techniques so an amplified skill shares
     * its technique's row instead of getting a duplicate icon.
     */
    private static final Technique[] GROUPS = {
        Technique.PIERCING_BLOOD, Technique.SLICING_EXORCISM,
        Technique.SUPERNOVA, Technique.FLOWING_RED_SCALE,
        Technique.LIGHT, Technique.SOLID_LIGHT, Technique.DARKNESS, Technique.LIGHT_BARRAGE,
        Technique.FROST_CALM, Technique.ICEFALL, Technique.MAXIMUM_FROST_CALM,
        Technique.CURSED_SPIRIT_MANIPULATION,
        Technique.EMBER_INSECTS, Technique.DISASTER_FLAMES, Technique.MAXIMUM_METEOR, Technique.COFFIN_IRON_MOUNTAIN, Technique.CHIMERA_SHADOW_GARDEN,
        Technique.BOOGIE_WOOGIE, Technique.QUICK_STEP,
        Technique.BLUE, Technique.RED, Technique.PURPLE, Technique.NUCLEAR_PURPLE,
        Technique.DISMANTLE, Technique.SLASH_GRID, Technique.FUGA, Technique.WORLD_SLASH,
        Technique.SELF_EMBODIMENT, Technique.SLASH_STORM, Technique.BLOOD_BEAM, Technique.DOMAIN, Technique.MALEVOLENT_SHRINE, Technique.HOMETOWN_DOMAIN, Technique.MUTUAL_LOVE, Technique.SIMPLE_DOMAIN,
        Technique.TELEPORT, Technique.BODY_REINFORCEMENT, Technique.DOMAIN_AMPLIFICATION, Technique.COMBAT_BLOCK,
        Technique.HEAVENLY_DASH, Technique.HEAVENLY_LEAP, Technique.SPEAR_DASH, Technique.YUTA_DASH, Technique.PURE_LOVE,
        Technique.DIVINE_DOG_BLACK, Technique.DIVINE_DOG_WHITE, Technique.TOAD, Technique.NUE,
        Technique.RABBIT_ESCAPE, Technique.SHADOW_STORAGE, Technique.IDLE_TRANSFIGURATION,
        Technique.TRANSFIGURED_HUMANS, Technique.TIGER_FUNERAL, Technique.MAX_ELEPHANT
    };

    /** The variant a player last used per group, so the row's icon shows that variant. */
    private record Used(com.valmetra.guide.SorcererCharacter character, java.util.EnumMap<Technique, Technique> variants) {}
    /**
     * Per-player record of the last variant used in each group, tagged with the character it was
     * recorded under. Entries are removed on logout and all are cleared on server stop.
     */
    private static final java.util.Map<java.util.UUID, Used> VARIANTS = new java.util.HashMap<>();

    /** Maps an amplified technique to its canonical base; everything else is its own group. */
    public static Technique group(Technique t) {
        // Only these variants fold into another row, and PURPLE_200 joins AMPLIFIED_PURPLE under
        // PURPLE. Any other technique maps to itself, including ones not listed in GROUPS.
        return switch (t) {
            case AMPLIFIED_BLUE -> Technique.BLUE;
            case AMPLIFIED_RED -> Technique.RED;
            case AMPLIFIED_PURPLE, PURPLE_200 -> Technique.PURPLE;
            case AMPLIFIED_DISMANTLE -> Technique.DISMANTLE;
            case AMPLIFIED_SLASH_GRID -> Technique.SLASH_GRID;
            case AMPLIFIED_LIGHT_BARRAGE -> Technique.LIGHT_BARRAGE;
            case AMPLIFIED_FUGA -> Technique.FUGA;
            default -> t;
        };
    }

    /** Records that {@code t} was just used by {@code p}, as the shown variant of its group.
     *  Techniques outside {@link #GROUPS} are ignored; a new character resets the record. */
    public static void used(ServerPlayer p, Technique t) {
        Technique g = group(t);
        // The loop only checks that the group is in GROUPS. A technique whose group is absent
        // records nothing.
        for (Technique known : GROUPS) {
            if (known != g) continue;
            var ch = AbilityManager.character(p);
            // The old record is kept only when it was made under the same character. Switching
            // character starts an empty map, so a previous character's variants never reach the
            // new grid.
            var u = VARIANTS.compute(p.getUUID(), (k, old) -> (old != null && old.character() == ch) ? old
                    : new Used(ch, new java.util.EnumMap<>(Technique.class)));
            u.variants().put(g, t); // keyed by the group base, valued by the variant actually used
            return;
        }
    }

    /** Ticks left until {@code readyAt}, clamped to 0 once it has passed. */
    private static int remaining(long readyAt, long now) {
        // Negative differences clamp to 0 and very distant deadlines to Integer.MAX_VALUE. For
        // example, readyAt 1200 at now 1000 gives 200, and at now 1300 gives 0.
        return Math.clamp(readyAt - now, 0, Integer.MAX_VALUE);
    }

    /** Remaining cooldown ticks for {@code t} on player {@code p}, keyed by its group (0 = ready). */
    public static int remaining(ServerPlayer p, Technique t) {
        long now = p.level().getGameTime();
        return switch (group(t)) {
            // These three pass t as given rather than its group, so an amplified variant is looked
            // up under its own technique.
            case BLUE, RED, PURPLE -> AbilityManager.cooldownTicks(p, t);
            case DISMANTLE -> remaining(p.getData(ModAttachments.SLASH_READY_AT), now);
            case SLASH_GRID -> remaining(p.getData(ModAttachments.GRID_READY_AT), now);
            case FUGA -> remaining(p.getData(ModAttachments.FUGA_READY_AT), now);
            case WORLD_SLASH -> remaining(p.getData(ModAttachments.WORLD_SLASH_READY_AT), now);
            case SLASH_STORM -> SlashStorm.cooldown(p);
            case BLOOD_BEAM -> BloodBeam.cooldown(p);
            case HEAVENLY_LEAP -> TojiLeap.cooldown(p);
            case QUICK_STEP -> TojiDash.commonCooldown(p);
            case HEAVENLY_DASH -> TojiDash.cooldown(p);
            case SHADOW_STORAGE -> com.valmetra.megumi.ShadowStorage.cooldown(p);
            case TELEPORT -> remaining(p.getData(ModAttachments.TELEPORT_READY_AT), now);
            case PIERCING_BLOOD, SLICING_EXORCISM, SUPERNOVA, FLOWING_RED_SCALE ->
                    BloodManipulation.cooldown(p, t);
            // Every domain row reads the one DomainManager cooldown, so all the domain rows a
            // character has show the same count.
            case DOMAIN, MALEVOLENT_SHRINE, HOMETOWN_DOMAIN, CHIMERA_SHADOW_GARDEN, COFFIN_IRON_MOUNTAIN, SELF_EMBODIMENT, MUTUAL_LOVE ->
                    com.valmetra.domain.DomainManager.cooldown(p);
            case SIMPLE_DOMAIN -> com.valmetra.domain.SimpleDomain.cooldown(p);
            case NUCLEAR_PURPLE -> NuclearPurpleEntity.cooldown(p);
            case DISASTER_FLAMES, EMBER_INSECTS, MAXIMUM_METEOR -> JogoAbilities.cooldown(p, t);
            case BOOGIE_WOOGIE -> com.valmetra.todo.BoogieWoogie.cooldown(p);
            case LIGHT, SOLID_LIGHT, DARKNESS -> DaburaTechniques.cooldown(p, t);
            case LIGHT_BARRAGE -> LightBarrage.cooldown(p);
            case FROST_CALM, ICEFALL, MAXIMUM_FROST_CALM -> IceFormation.cooldown(p, t);
            case CURSED_SPIRIT_MANIPULATION -> CursedSpiritManipulation.cooldown(p);
            case TRANSFIGURED_HUMANS -> TransfiguredHumans.cooldown(p);
            case IDLE_TRANSFIGURATION -> IdleTransfiguration.cooldown(p);
            // Each Ten Shadows technique is resolved to its shikigami, and that shikigami's
            // cooldown is reported.
            case DIVINE_DOG_BLACK, DIVINE_DOG_WHITE, NUE, RABBIT_ESCAPE, TIGER_FUNERAL, MAX_ELEPHANT, TOAD ->
                    TenShadows.cooldown(p, Shikigami.forTechnique(t));
            case PURE_LOVE -> PureLove.cooldown(p);
            case BODY_REINFORCEMENT -> BodyReinforcement.cooldown(p);
            case DOMAIN_AMPLIFICATION -> DomainAmplification.cooldown(p);
            case COMBAT_BLOCK -> CombatBlock.cooldown(p);
            // YUTA_DASH and SPEAR_DASH both read the spear-dash cooldown, so their rows always
            // match.
            case YUTA_DASH -> TojiDash.spearCooldown(p);
            case SPEAR_DASH -> TojiDash.spearCooldown(p);
            // Anything unhandled reports 0, which snapshot treats as ready and leaves out of the
            // grid.
            default -> 0;
        };
    }

    /** Builds the current cooldown snapshot for {@code p}, against the character they hold right now.
     *  Only techniques the current character can use are reported; the Mahoraga timer is included
     *  only for Gojo and Sukuna. */
    public static TechniqueCooldownsPayload snapshot(ServerPlayer p) {
        var ch = AbilityManager.character(p);
        List<TechniqueCooldownsPayload.Entry> out = new ArrayList<>();
        // No character, dead, or spectating → an empty grid.
        if (ch != null && p.isAlive() && !p.isSpectator()) {
            var u = VARIANTS.get(p.getUUID());
            // Variants recorded under another character are ignored, so every row falls back to
            // its base icon.
            var variants = (u != null && u.character() == ch) ? u.variants() : null;
            for (Technique g : GROUPS) {
                // Techniques of this character, plus the technique a Yuta currently has copied.
                if (!g.availableFor(ch) && !(AbilityManager.isYuta(p) && com.valmetra.yuta.YutaCopy.copied(p) != null && group(com.valmetra.yuta.YutaCopy.copied(p)) == g)) continue;
                // Queried by the group base, so each row reflects the base technique's cooldown.
                int ticks = remaining(p, g);
                // Ready rows are omitted, so the grid lists only running cooldowns.
                if (ticks > 0) {
                    // Show the variant last used in this group; unused groups show their base.
                    Technique shown = variants == null ? g : variants.getOrDefault(g, g);
                    out.add(new TechniqueCooldownsPayload.Entry(g.id, shown.id, ticks));
                }
            }
            // The Mahoraga timer, carried as a synthetic entry for Gojo and Sukuna only.
            boolean canSummon = ch == com.valmetra.guide.SorcererCharacter.GOJO || ch == com.valmetra.guide.SorcererCharacter.SUKUNA;
            if (canSummon) {
                // Capped at Integer.MAX_VALUE to fit the payload's int tick count.
                int mahoragaTicks = (int) Math.min(Integer.MAX_VALUE, MahoragaSummoning.remainingTicks(p));
                // MAHORAGA fills both the group and technique slots because no Technique backs
                // this entry.
                if (mahoragaTicks > 0) out.add(new TechniqueCooldownsPayload.Entry(MAHORAGA, MAHORAGA, mahoragaTicks));
            }
        }
        // With no character, the character field is sent as an empty string and the list is empty.
        return new TechniqueCooldownsPayload(p.getId(), p.level().dimension().toString(),
                ch == null ? "" : ch.id, out);
    }

    // The tick handler runs at lowest priority so the cooldowns it reads are current, and LAST tracks
    // what was last sent so a packet only goes out when the snapshot actually changes.
    /** The last grid sent to one player, stamped as absolute deadlines so that an unchanged grid
        compares equal from one tick to the next. */
    private record Sent(int owner, String dimension, String character,
            List<Deadline> deadlines) {}
    /**
     * A group, its shown variant, and the absolute tick at which its cooldown ends.
     */
    private record Deadline(int group, int technique, long until) {}
    private static final java.util.Map<java.util.UUID, Sent> LAST = new java.util.HashMap<>();

    @net.neoforged.bus.api.SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOWEST)
    public static void tick(net.neoforged.neoforge.event.tick.PlayerTickEvent.Post e) {
        // Client-side ticks are skipped, so snapshots are built only on the server.
        if (!(e.getEntity() instanceof ServerPlayer p)) return; // server players only
        var snapshot = snapshot(p);
        // Deadlines are stamped against overworld time, so each row keeps the same value while it
        // counts down. For example, 200 ticks left at time 1000 and 199 at 1001 both give 1200.
        // The record changes only when a row appears, ends, restarts or switches variant, or when
        // the dimension or character changes.
        long now = p.level().getServer().overworld().getGameTime();
        List<Deadline> deadlines = snapshot.entries().stream()
                .map(r -> new Deadline(r.group(), r.technique(), now + r.ticks()))
                .toList();
        var state = new Sent(p.getId(), snapshot.dimension(), snapshot.character(), deadlines);
        // put returns the previous record, or null on first sight. Null never equals state, so the
        // first tick always sends.
        var prev = LAST.put(p.getUUID(), state);
        // Send on first sight, on a real change — or, while a cooldown runs, every second to keep
        // the text readouts in step. An idle grid sends nothing.
        if (!state.equals(prev) || (!deadlines.isEmpty() && p.tickCount % 20 == 0)) {
            // Between changes, a running grid is resent on every twentieth player tick, which is
            // once a second at the normal 20 ticks per second.
            PacketDistributor.sendToPlayer(p, snapshot);
        }
    }

    /** Sends a fresh snapshot to the player unconditionally and resets its change baseline. */
    public static void sync(ServerPlayer p) {
        // With the baseline gone, the next tick's comparison also finds no previous record and
        // sends once more before change detection resumes.
        LAST.remove(p.getUUID()); // the answer is unconditional — arm the poll's change detector clean
        PacketDistributor.sendToPlayer(p, snapshot(p));
    }

    /** Drops the player's sent baseline and recorded variants on logout. */
    @net.neoforged.bus.api.SubscribeEvent
    public static void logout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent e) {
        LAST.remove(e.getEntity().getUUID());
        VARIANTS.remove(e.getEntity().getUUID()); // a fresh session starts from base variants
    }

    // Server shutdown: drop every per-player baseline so the static maps don't carry a stale session.
    @net.neoforged.bus.api.SubscribeEvent
    public static void stop(net.neoforged.neoforge.event.server.ServerStoppedEvent e) {
        LAST.clear();
        VARIANTS.clear();
    }

    private TechniqueCooldowns() {}
}
