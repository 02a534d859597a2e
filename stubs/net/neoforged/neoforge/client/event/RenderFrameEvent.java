// Plain stand-in for NeoForge's net.neoforged.neoforge.client.event.RenderFrameEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class RenderFrameEvent {
    public static class Post {}
    public static class Pre {}
}
