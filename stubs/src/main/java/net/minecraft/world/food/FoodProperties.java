// Stand-in for Minecraft's FoodProperties: plain, not the game.
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
    public static class Builder {
        private int nutrition;
        private float saturationModifier;
        private boolean canAlwaysEat;
        public Builder nutrition(int n) { nutrition = n; return this; }
        public Builder saturationModifier(float s) { saturationModifier = s; return this; }
        public Builder alwaysEdible() { canAlwaysEat = true; return this; }
        public FoodProperties build() { return new FoodProperties(nutrition, nutrition * saturationModifier * 2.0F, canAlwaysEat); }
    }
}
