/*
 * Carries a full progression snapshot: power flag, experience, levels, unlocked, armor, strength,
 * character name, technique ranks, fingers and two extra longs. Each shorter constructor adds one
 * default and hands off to the next-longer one, ending at the canonical constructor, so every
 * message holds all eleven fields. The codec is written by hand, with decode and encode matching
 * step for step.
 */
package com.valmetra.network;

import com.valmetra.ValmeTra;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ProgressionPayload(boolean power, int experience, int levels, long unlocked,
                                 int armor, int strength, String character,
                                 long techniqueRanks, int fingers,
                                 long unlockedExtra, long extraTechniqueRanks) implements CustomPacketPayload {
    /**
     * Defaults extraTechniqueRanks to 0L.
     */
    public ProgressionPayload(boolean power, int experience, int levels, long unlocked,
                              int armor, int strength, String character, long techniqueRanks,
                              int fingers, long unlockedExtra) {
        this(power, experience, levels, unlocked, armor, strength, character, techniqueRanks,
                fingers, unlockedExtra, 0L);
    }

    /**
     * Defaults unlockedExtra to 0L, then passes through the constructor above, which also zeroes
     * extraTechniqueRanks.
     */
    public ProgressionPayload(boolean power, int experience, int levels, long unlocked,
                              int armor, int strength, String character, long techniqueRanks,
                              int fingers) {
        this(power, experience, levels, unlocked, armor, strength, character, techniqueRanks,
                fingers, 0L);
    }

    /**
     * Defaults fingers to 0, and the chain then zeroes both extra longs.
     */
    public ProgressionPayload(boolean power, int experience, int levels, long unlocked,
                              int armor, int strength, String character, long techniqueRanks) {
        this(power, experience, levels, unlocked, armor, strength, character, techniqueRanks, 0);
    }

    /**
     * Defaults techniqueRanks to 0L.
     */
    public ProgressionPayload(boolean power, int experience, int levels, long unlocked,
                              int armor, int strength, String character) {
        this(power, experience, levels, unlocked, armor, strength, character, 0L);
    }

    /**
     * Picks the character from the power flag: true gives "gojo" and false an empty string. For
     * example, (true, 10, 2, 0L, 5, 3) ends with character "gojo" and every later field zero.
     */
    public ProgressionPayload(boolean power, int experience, int levels, long unlocked,
                              int armor, int strength) {
        this(power, experience, levels, unlocked, armor, strength, power ? "gojo" : "");
    }

    public static final Type<ProgressionPayload> TYPE =
            new Type<>(ValmeTra.id("progression"));
    /**
     * decode and encode must list the same eleven fields in the same order with the same codecs. A
     * new field has to be appended to both, or every field after the mismatch is misread.
     */
    public static final StreamCodec<ByteBuf, ProgressionPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ProgressionPayload decode(ByteBuf input) {
            // Java evaluates constructor arguments left to right, so the reads happen in exactly
            // the order the encoder writes the fields.
            return new ProgressionPayload(
                    input.readBoolean(),
                    ByteBufCodecs.VAR_INT.decode(input),
                    ByteBufCodecs.VAR_INT.decode(input),
                    ByteBufCodecs.VAR_LONG.decode(input),
                    ByteBufCodecs.VAR_INT.decode(input),
                    ByteBufCodecs.VAR_INT.decode(input),
                    ByteBufCodecs.STRING_UTF8.decode(input),
                    ByteBufCodecs.VAR_LONG.decode(input),
                    ByteBufCodecs.VAR_INT.decode(input),
                    ByteBufCodecs.VAR_LONG.decode(input),
                    ByteBufCodecs.VAR_LONG.decode(input));
        }

        @Override
        public void encode(ByteBuf output, ProgressionPayload payload) {
            // The flag is a raw single byte via writeBoolean, matching readBoolean in decode
            // rather than going through a ByteBufCodecs codec.
            output.writeBoolean(payload.power);
            ByteBufCodecs.VAR_INT.encode(output, payload.experience);
            ByteBufCodecs.VAR_INT.encode(output, payload.levels);
            // Longs use VarLong, so a value with the high bit set, such as a negative one, takes
            // ten bytes.
            ByteBufCodecs.VAR_LONG.encode(output, payload.unlocked);
            ByteBufCodecs.VAR_INT.encode(output, payload.armor);
            ByteBufCodecs.VAR_INT.encode(output, payload.strength);
            ByteBufCodecs.STRING_UTF8.encode(output, payload.character);
            ByteBufCodecs.VAR_LONG.encode(output, payload.techniqueRanks);
            ByteBufCodecs.VAR_INT.encode(output, payload.fingers);
            ByteBufCodecs.VAR_LONG.encode(output, payload.unlockedExtra);
            ByteBufCodecs.VAR_LONG.encode(output, payload.extraTechniqueRanks);
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
