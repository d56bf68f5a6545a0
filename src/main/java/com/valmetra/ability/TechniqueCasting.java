package com.valmetra.ability;

import com.valmetra.choso.BloodManipulation;
import com.valmetra.dabura.DaburaTechniques;
import com.valmetra.domain.DomainManager;
import com.valmetra.entity.BlueEntity;
import com.valmetra.entity.FugaEntity;
import com.valmetra.entity.RedEntity;
import com.valmetra.entity.SlashEntity;
import com.valmetra.entity.SlashGridEntity;
import com.valmetra.entity.WorldSlashEntity;
import com.valmetra.geto.CursedSpiritManipulation;
import com.valmetra.jogo.JogoAbilities;
import com.valmetra.mahito.TransfiguredHumans;
import com.valmetra.megumi.ShadowMahoraga;
import com.valmetra.megumi.Shikigami;
import com.valmetra.progression.Technique;
import com.valmetra.todo.BoogieWoogie;
import com.valmetra.uraume.IceFormation;

import net.minecraft.server.level.ServerPlayer;

/**
 * Cross-system casting interlock: one technique starts only when no other ability
 * is already channelling.
 */
public final class TechniqueCasting {
    /** True when any technique is already channelling or in flight. */
    public static boolean busy(ServerPlayer p) {
        // A null request gets no exemption: neither the reverse cursed technique one for basic
        // techniques nor the teleport one for a held Red.
        return busy(p, null);
    }

    /** @param requested the technique being requested, or null; the basic techniques
     * (Blue, Red, Dismantle, Slash Grid, Domain Amplification) may still start while
     * reverse cursed technique is in use. */
    public static boolean busy(ServerPlayer p, Technique requested) {
        // Any of these systems mid-cast blocks every request, basic ones included.
        if (BloodManipulation.casting(p) || DaburaTechniques.casting(p)
                || IceFormation.casting(p) || CursedSpiritManipulation.casting(p)
                || JogoAbilities.casting(p) || BoogieWoogie.casting(p)
                || TransfiguredHumans.casting(p)) return true;
        // An active slash storm or blood beam blocks every other cast.
        if (SlashStorm.active(p) || BloodBeam.active(p)) return true;
        // A shikigami summon may run alongside Mahoraga's summoning while Shadow
        // Mahoraga is active and the caster has a shadow garden.
        boolean basic = requested == Technique.BLUE || requested == Technique.RED
                || requested == Technique.DISMANTLE || requested == Technique.SLASH_GRID
                || requested == Technique.DOMAIN_AMPLIFICATION;
        // This relaxes only the Mahoraga summoning check below, and all three conditions must
        // hold.
        boolean parallelSummon = Shikigami.forTechnique(requested) != null
                && ShadowMahoraga.active(p)
                && DomainManager.shadowGarden(p) != null;
        // && binds tighter than ||, so parallelSummon waives only the Mahoraga check and basic
        // waives only the reverse cursed technique check. Domain casting and Purple always block.
        // Orbs count only within 8 blocks of the caster's box, matched by entity id.
        if (MahoragaSummoning.casting(p) && !parallelSummon
                || DomainManager.casting(p)
                || AbilityManager.isUsingRct(p) && !basic
                || AbilityManager.isCastingPurple(p.getUUID())) return true;
        // A held Red orb, or a casting Blue orb, Fuga, slash, slash grid or world slash
        // of this caster nearby. Teleport may still start while a non-amplified Red is held.
        return !p.level().getEntities(p, p.getBoundingBox().inflate(8),
                e -> e instanceof RedEntity r && r.getOwnerEntityId() == p.getId()
                        && r.isHeld() && (requested != com.valmetra.progression.Technique.TELEPORT
                            || r.isAmplified())
                        || e instanceof BlueEntity b && b.getOwnerEntityId() == p.getId()
                        && b.isCasting()
                        || e instanceof FugaEntity f && f.ownerEntityId() == p.getId()
                        && f.isCasting()
                        || e instanceof SlashEntity s && s.ownerId() == p.getId()
                        && s.casting()
                        || e instanceof SlashGridEntity g && g.ownerId() == p.getId()
                        && g.casting()
                        || e instanceof WorldSlashEntity w && w.ownerId() == p.getId()
                        && w.casting()).isEmpty();
    }

    private TechniqueCasting() {
    }
}
