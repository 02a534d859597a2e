// Plain stand-in for NeoForge's net.neoforged.neoforge.client.event.EntityRenderersEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class EntityRenderersEvent {
    public static class RegisterLayerDefinitions {}
    public static class RegisterRenderers {}
}
