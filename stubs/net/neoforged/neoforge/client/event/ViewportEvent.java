// Plain stand-in for NeoForge's net.neoforged.neoforge.client.event.ViewportEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class ViewportEvent {
    public static class ComputeCameraAngles {}
    public static class ComputeFogColor {}
    public static class ComputeFov {}
    public static class RenderFog {}
}
