/*
 * Maps players, by their character attachment, and some summoned entity types to an aura colour.
 * Each palette travels between server and client as its ordinal in a byte. Summons whose energy
 * has not been measured yet get fixed fallback energy values for display.
 */
package com.valmetra.energy;

import com.valmetra.entity.CursedSpiritEntity;
import com.valmetra.entity.MahoragaEntity;
import com.valmetra.entity.RikaEntity;
import com.valmetra.guide.SorcererCharacter;
import com.valmetra.megumi.ShadowSummon;
import com.valmetra.power.ModAttachments;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Aura colour palettes, identified by ordinal when sent between server and clients. */
public enum CursedAuraPalette {
    /**
     * id() is the ordinal, so reordering or inserting constants changes the ids sent over the
     * network.
     */
    ORDINARY(0x2878DB),
    BLUE(0x46B9FF),
    SUKUNA(0xFF385C),
    YUJI(0x287EFF),
    TOJI(0x08090D),
    YUTA(0xA45FFF),
    MAHITO(0xB561F0),
    CHOSO(0xBB354C),
    SPIRIT(0xCE3050),
    /**
     * RIKA reuses YUTA's colour, which is legal because YUTA is declared earlier.
     */
    RIKA(YUTA.rgb),
    SHADOW(0x8571CE),
    MAHORAGA(0xAA69EB);

    private static final CursedAuraPalette[] VALUES = values();
    public final int rgb;

    CursedAuraPalette(int rgb) { this.rgb = rgb; }

    public byte id() { return (byte) ordinal(); }

    public static CursedAuraPalette byId(byte id) {
        // Any id outside the table, including negative bytes, falls back to ORDINARY.
        return id >= 0 && id < VALUES.length ? VALUES[id] : ORDINARY;
    }

    public static CursedAuraPalette player(SorcererCharacter character) {
        return switch (character) {
            case null -> ORDINARY;
            case SUKUNA -> SUKUNA;
            case YUJI -> YUJI;
            case TOJI -> TOJI;
            case YUTA -> YUTA;
            case MAHITO -> MAHITO;
            case CHOSO -> CHOSO;
            // Characters not listed here, other than null, all share the BLUE palette.
            default -> BLUE;
        };
    }

    public static CursedAuraPalette of(LivingEntity entity) {
        if (entity instanceof Player player) {
            return player(SorcererCharacter.byId(player.getData(ModAttachments.CHARACTER)));
        }
        // Checks run in this order, so an entity matching more than one type gets the first
        // palette that matches.
        if (entity instanceof RikaEntity) return RIKA;
        if (entity instanceof MahoragaEntity) return MAHORAGA;
        if (entity instanceof ShadowSummon) return SHADOW;
        if (entity instanceof CursedSpiritEntity) return SPIRIT;
        return ORDINARY;
    }

    /** Fallback aura energy for summons whose energy has not been measured yet. */
    public float visualEnergy(float measured) {
        // A positive measured value is used as is; otherwise only RIKA, SHADOW and MAHORAGA have
        // fallbacks, and every other palette gives 0.
        if (measured > 0.0F) return measured;
        return switch (this) {
            case RIKA -> 460.0F;
            case SHADOW -> 85.0F;
            case MAHORAGA -> 340.0F;
            default -> 0.0F;
        };
    }
}
