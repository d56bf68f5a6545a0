// Stand-in for Minecraft's SoundType: plain, not the game.
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType STONE = of("stone");
    public static final SoundType GRAVEL = of("gravel");
    public static final SoundType GRASS = of("grass");
    public static final SoundType GLASS = of("glass");
    public static final SoundType BONE_BLOCK = of("bone_block");
    public static final SoundType MUD = of("mud");
    public static final SoundType WOOD = of("wood");
    /**
     * Gets named events under "empty" like the others, unlike the game, whose empty sound type
     * uses the silent empty event for every sound.
     */
    public static final SoundType EMPTY = of("empty");

    private final float volume, pitch;
    private final SoundEvent breakSound, stepSound, placeSound, hitSound, fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound, SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume; this.pitch = pitch; this.breakSound = breakSound; this.stepSound = stepSound;
        this.placeSound = placeSound; this.hitSound = hitSound; this.fallSound = fallSound;
    }
    private static SoundType of(String n) {
        return new SoundType(1f, 1f, ev("block." + n + ".break"), ev("block." + n + ".step"), ev("block." + n + ".place"), ev("block." + n + ".hit"), ev("block." + n + ".fall"));
    }
    private static SoundEvent ev(String path) { return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(path)); }

    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
    public SoundEvent getBreakSound() { return breakSound; }
}
