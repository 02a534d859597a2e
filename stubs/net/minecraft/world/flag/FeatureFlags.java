// Plain stand-in for Minecraft's net.minecraft.world.flag.FeatureFlags: only what this project calls.
package net.minecraft.world.flag;

public class FeatureFlags {
    /**
     * Empty here; Minecraft's default holds the vanilla feature.
     */
    public static final FeatureFlagSet DEFAULT_FLAGS = FeatureFlagSet.of();
}
