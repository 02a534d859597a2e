// Plain stand-in for NeoForge's net.neoforged.fml.event.IModBusEvent: only what this project calls.
package net.neoforged.fml.event;

/** Marks the events that are posted on a mod's own bus. */
public interface IModBusEvent {
}
