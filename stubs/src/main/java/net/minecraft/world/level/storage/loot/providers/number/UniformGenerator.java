// Stand-in for Minecraft's UniformGenerator: plain, not the game.
package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.util.RandomSource;

public record UniformGenerator(NumberProvider min, NumberProvider max) implements NumberProvider {
    public static UniformGenerator between(float min, float max) { return new UniformGenerator(ConstantValue.exactly(min), ConstantValue.exactly(max)); }
    @Override public float getFloat(RandomSource random) { float lo = min.getFloat(random), hi = max.getFloat(random); return lo + random.nextFloat() * (hi - lo); }
    @Override public int getInt(RandomSource random) { int lo = min.getInt(random), hi = max.getInt(random); return hi <= lo ? lo : lo + random.nextInt(hi - lo + 1); }
}
