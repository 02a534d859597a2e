// Plain stand-in for NeoForge's net.neoforged.neoforge.client.event.InputEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class InputEvent {
    public static class Key {}
    public static class MouseScrollingEvent {}
}
