// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.SurfaceRules: only what this project calls.
package net.minecraft.world.level.levelgen;

public class SurfaceRules {
    /** A rule that picks surface blocks; the stand-in runs no surface pass. */
    public interface RuleSource {}
}
