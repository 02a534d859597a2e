// Plain stand-in for Minecraft's net.minecraft.stats.Stats: only what this project calls.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

public final class Stats {
    private Stats() {}

    /**
     * Unlike the game, this stat type is not registered in any registry.
     */
    public static final StatType<ResourceLocation> CUSTOM = new StatType<>();
    public static final ResourceLocation TIME_SINCE_REST = ResourceLocation.withDefaultNamespace("time_since_rest");
    public static final ResourceLocation JUMP = ResourceLocation.withDefaultNamespace("jump");
    public static final ResourceLocation SPRINT_ONE_CM = ResourceLocation.withDefaultNamespace("sprint_one_cm");
}
