// Stand-in for Minecraft's RangedAttribute: plain, not the game.
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute extends Attribute {
    private final double minValue;
    private final double maxValue;

    public RangedAttribute(String descriptionId, double defaultValue, double min, double max) {
        // The game's constructor throws when min exceeds max or the default lies outside them;
        // this one accepts any values.
        super(descriptionId, defaultValue);
        this.minValue = min; this.maxValue = max;
    }
    @Override public double sanitizeValue(double value) { return Double.isNaN(value) ? minValue : Math.max(minValue, Math.min(maxValue, value)); }
}
