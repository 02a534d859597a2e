// Plain stand-in for Minecraft's net.minecraft.world.food.FoodData: only what this project calls.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F, exhaustionLevel;

    public void eat(int nutrition, float saturation) { foodLevel = Math.min(nutrition + foodLevel, 20); saturationLevel = Math.min(saturationLevel + saturation, foodLevel); }
    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int level) { foodLevel = level; }
    public float getSaturationLevel() { return saturationLevel; }
    public void setSaturation(float saturation) { saturationLevel = saturation; }
    public float getExhaustionLevel() { return exhaustionLevel; }
    public void setExhaustion(float exhaustion) { exhaustionLevel = exhaustion; }
    public void addExhaustion(float exhaustion) { exhaustionLevel = Math.min(exhaustionLevel + exhaustion, 40.0F); }
    public boolean needsFood() { return foodLevel < 20; }
}
