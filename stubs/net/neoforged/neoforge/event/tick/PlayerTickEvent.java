// Plain stand-in for NeoForge's net.neoforged.neoforge.event.tick.PlayerTickEvent: only what this project calls.
package net.neoforged.neoforge.event.tick;

public class PlayerTickEvent {
    public static class Post {}
    public static class Pre {}
}
