// Plain stand-in for NeoForge's net.neoforged.neoforge.client.event.RenderGuiEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class RenderGuiEvent {
    public static class Post {}
}
