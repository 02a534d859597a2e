// Plain stand-in for NeoForge's net.neoforged.neoforge.client.event.RenderPlayerEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class RenderPlayerEvent {
    public static class Pre {}
}
