// Stand-in for Minecraft's FoodData: plain, not the game. Hunger drains with exhaustion and
// refills by eating; a full bar heals, an empty one starves.
package net.minecraft.world.food;

import net.minecraft.server.level.ServerPlayer;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;
    private int tickTimer;

    public void eat(int nutrition, float saturation) {
        foodLevel = Math.clamp(nutrition + foodLevel, 0, 20);
        saturationLevel = Math.clamp(saturation + saturationLevel, 0.0F, foodLevel);
    }
    public void eat(FoodProperties food) { eat(food.nutrition(), food.saturation()); }
    public void tick(ServerPlayer player) {
        if (exhaustionLevel > 4.0F) {
            exhaustionLevel -= 4.0F;
            if (saturationLevel > 0.0F) saturationLevel = Math.max(saturationLevel - 1.0F, 0.0F);
            else foodLevel = Math.max(foodLevel - 1, 0);
        }
        if (foodLevel >= 18 && player.isHurt()) {
            if (++tickTimer >= 80) { player.heal(1.0F); addExhaustion(6.0F); tickTimer = 0; }
        } else if (foodLevel <= 0) {
            // Starving stops at 10 health on every difficulty, unlike the game, where normal goes
            // down to 1 and hard kills.
            if (++tickTimer >= 80) { if (player.getHealth() > 10.0F) player.hurtServer(player.level(), player.damageSources().starve(), 1.0F); tickTimer = 0; }
        } else tickTimer = 0;
    }
    public void addExhaustion(float amount) { exhaustionLevel = Math.min(exhaustionLevel + amount, 40.0F); }
    public boolean needsFood() { return foodLevel < 20; }
    public float getSaturationLevel() { return saturationLevel; }
}
