// Plain stand-in for NeoForge's net.neoforged.fml.util.thread.EffectiveSide: only what this project calls.
package net.neoforged.fml.util.thread;

public class EffectiveSide {
}
