// Plain stand-in for NeoForge's net.neoforged.neoforge.client.event.ComputeFovModifierEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class ComputeFovModifierEvent {
}
