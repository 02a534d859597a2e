// Plain stand-in for Minecraft's net.minecraft.world.level.biome.Biome: only what this project calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

/** A biome's climate, colours, spawns and features, as its data defines them. */
public final class Biome {
    public enum Precipitation { NONE, RAIN, SNOW }

    private final boolean hasPrecipitation;
    private final float temperature;
    private final int waterColor;
    private final int foliageColor;
    private final int grassColor;
    private final BiomeGenerationSettings generationSettings;
    private final MobSpawnSettings mobSettings;

    public Biome(boolean hasPrecipitation, float temperature, int waterColor, int foliageColor, int grassColor, BiomeGenerationSettings generationSettings, MobSpawnSettings mobSettings) {
        this.hasPrecipitation = hasPrecipitation; this.temperature = temperature; this.waterColor = waterColor; this.foliageColor = foliageColor; this.grassColor = grassColor;
        this.generationSettings = generationSettings; this.mobSettings = mobSettings;
    }

    public boolean hasPrecipitation() { return hasPrecipitation; }
    public float getBaseTemperature() { return temperature; }
    /** Temperature falls by 0.05 for each 30 blocks above sea level (80 here, as in the host's overworld). */
    public float getTemperature(BlockPos pos) { return pos.getY() > 80 ? temperature - (pos.getY() - 80) * 0.05F / 30.0F : temperature; }
    public boolean coldEnoughToSnow(BlockPos pos) { return getTemperature(pos) < 0.15F; }
    public int getWaterColor() { return waterColor; }
    public int getFoliageColor() { return foliageColor; }
    /**
     * Ignores x and z; Minecraft's modifier can vary it.
     */
    public int getGrassColor(double x, double z) { return grassColor; }
    public BiomeGenerationSettings getGenerationSettings() { return generationSettings; }
    public MobSpawnSettings getMobSettings() { return mobSettings; }
}
