// Plain stand-in for NeoForge's net.neoforged.neoforge.event.tick.ServerTickEvent: only what this project calls.
package net.neoforged.neoforge.event.tick;

public class ServerTickEvent {
    public static class Post {}
    public static class Pre {}
}
