// Plain stand-in for NeoForge's net.neoforged.neoforge.event.tick.LevelTickEvent: only what this project calls.
package net.neoforged.neoforge.event.tick;

public class LevelTickEvent {
    public static class Post {}
}
