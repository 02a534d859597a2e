// Plain stand-in for the host mod dev.ryanhcode.sable.api.math.LevelReusedVectors: only what this project calls.
package dev.ryanhcode.sable.api.math;

public class LevelReusedVectors {
}
