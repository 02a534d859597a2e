// Plain stand-in for Minecraft's net.minecraft.world.flag.FeatureFlagSet: only what this project calls.
package net.minecraft.world.flag;

/** A set of enabled features; only the empty set is made here. */
public final class FeatureFlagSet {
    private static final FeatureFlagSet EMPTY = new FeatureFlagSet();

    public static FeatureFlagSet of() { return EMPTY; }
}
