// Plain stand-in for NeoForge's net.neoforged.neoforge.common.util.TriState: only what this project calls.
package net.neoforged.neoforge.common.util;

public class TriState {
    public static class FALSE {}
}
