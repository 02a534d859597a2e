// Plain stand-in for NeoForge's net.neoforged.fml.util.thread.EffectiveSide: only what this project calls.
package net.neoforged.fml.util.thread;

import net.neoforged.fml.LogicalSide;

/** This host runs the logical server only (no client thread exists). */
public class EffectiveSide {
    /**
     * This always gives SERVER, unlike NeoForge, which answers by the calling thread.
     */
    public static LogicalSide get() { return LogicalSide.SERVER; }
}
