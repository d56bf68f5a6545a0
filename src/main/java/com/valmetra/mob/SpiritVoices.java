/*
 * Picks a spirit's sound in two steps. family() sorts the spirit into one of five groups, checking
 * the fly and serpent classes before tier so those classes keep their own sounds whatever their
 * tier. sound() then takes that group's entry for the requested action and resolves the registry
 * holder. Tier-1 and special grade share one set.
 */
package com.valmetra.mob;

import com.valmetra.entity.CursedFlyEntity;
import com.valmetra.entity.CursedSpiritEntity;
import com.valmetra.entity.FlyingCursedSerpentEntity;
import com.valmetra.sound.ModSounds;

import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Maps a cursed spirit (and its tier) to the four sounds it makes. */
public final class SpiritVoices {
    /** 0 = Tier-3, 1 = Tier-2, 2 = Tier-1 or special, 3 = serpent, 4 = fly. */
    public static int family(CursedSpiritEntity spirit) {
        // Because the class checks come first, a fly or serpent of any tier returns 4 or 3.
        if (spirit instanceof CursedFlyEntity) return 4;
        if (spirit instanceof FlyingCursedSerpentEntity) return 3;
        if (spirit.tier() == CursedSpiritTier.TIER_1 || spirit.tier() == CursedSpiritTier.SPECIAL) return 2;
        if (spirit.tier() == CursedSpiritTier.TIER_2) return 1;
        return 0;
    }

    /** action: 1 hurt, 2 death, 3 attack, anything else growl. */
    public static SoundEvent sound(CursedSpiritEntity spirit, int action) {
        // Every family maps the same four action codes. Family 0 uses SPIRIT_SWIPE for attack, and
        // unknown codes such as 0 or 7 fall back to the growl.
        DeferredHolder<SoundEvent, SoundEvent> s = switch (family(spirit)) {
            case 4 -> switch (action) {
                case 1 -> ModSounds.FLY_SPIRIT_HURT;
                case 2 -> ModSounds.FLY_SPIRIT_DEATH;
                case 3 -> ModSounds.FLY_SPIRIT_ATTACK;
                default -> ModSounds.FLY_SPIRIT_GROWL;
            };
            case 3 -> switch (action) {
                case 1 -> ModSounds.SERPENT_SPIRIT_HURT;
                case 2 -> ModSounds.SERPENT_SPIRIT_DEATH;
                case 3 -> ModSounds.SERPENT_SPIRIT_ATTACK;
                default -> ModSounds.SERPENT_SPIRIT_GROWL;
            };
            case 2 -> switch (action) {
                case 1 -> ModSounds.TIER1_SPIRIT_HURT;
                case 2 -> ModSounds.TIER1_SPIRIT_DEATH;
                case 3 -> ModSounds.TIER1_SPIRIT_ATTACK;
                default -> ModSounds.TIER1_SPIRIT_GROWL;
            };
            case 1 -> switch (action) {
                case 1 -> ModSounds.TIER2_SPIRIT_HURT;
                case 2 -> ModSounds.TIER2_SPIRIT_DEATH;
                case 3 -> ModSounds.TIER2_SPIRIT_ATTACK;
                default -> ModSounds.TIER2_SPIRIT_GROWL;
            };
            default -> switch (action) {
                case 1 -> ModSounds.SPIRIT_HURT;
                case 2 -> ModSounds.SPIRIT_DEATH;
                case 3 -> ModSounds.SPIRIT_SWIPE;
                default -> ModSounds.SPIRIT_GROWL;
            };
        };
        // get() resolves the registered SoundEvent, so this must only run after sounds are
        // registered.
        return s.get();
    }

    private SpiritVoices() {}
}
