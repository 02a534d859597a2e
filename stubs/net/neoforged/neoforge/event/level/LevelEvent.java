// Plain stand-in for NeoForge's net.neoforged.neoforge.event.level.LevelEvent: only what this project calls.
package net.neoforged.neoforge.event.level;

public class LevelEvent {
    public static class Load {}
    public static class Unload {}
}
