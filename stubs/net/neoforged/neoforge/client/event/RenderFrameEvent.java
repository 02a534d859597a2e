// Plain stand-in for NeoForge's net.neoforged.neoforge.client.event.RenderFrameEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class RenderFrameEvent extends Event {
    public static class Pre extends RenderFrameEvent {}

    public static class Post extends RenderFrameEvent {}
}
