// Plain stand-in for NeoForge's net.neoforged.neoforge.common.util.TriState: only what this project calls.
package net.neoforged.neoforge.common.util;

public enum TriState {
    TRUE, DEFAULT, FALSE
}
