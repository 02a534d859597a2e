// Plain stand-in for NeoForge's net.neoforged.neoforge.client.event.AddSectionGeometryEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class AddSectionGeometryEvent {
    public static class AdditionalSectionRenderer {}
}
