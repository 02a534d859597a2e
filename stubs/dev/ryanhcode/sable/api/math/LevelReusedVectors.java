// Plain stand-in for the host mod dev.ryanhcode.sable.api.math.LevelReusedVectors: only what this project calls.
package dev.ryanhcode.sable.api.math;

/** Scratch objects that collision code reuses. */
public class LevelReusedVectors {
}
