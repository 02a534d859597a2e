// Plain stand-in for the host mod com.simibubi.create.infrastructure.config.CLogistics: only what this project calls.
package com.simibubi.create.infrastructure.config;

import java.util.function.Supplier;

/** Create's logistics settings, at their defaults. */
public class CLogistics {
    /** How far redstone links reach, in blocks. */
    public final Supplier<Integer> linkRange = () -> 256;
}
