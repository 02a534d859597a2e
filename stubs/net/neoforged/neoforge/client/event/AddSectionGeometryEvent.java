// Plain stand-in for NeoForge's net.neoforged.neoforge.client.event.AddSectionGeometryEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Lets mods add geometry to a chunk section while it is compiled. */
public class AddSectionGeometryEvent extends Event {
    /** Adds geometry to one section. */
    public interface AdditionalSectionRenderer {}
}
