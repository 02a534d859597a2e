// Plain stand-in for NeoForge's net.neoforged.neoforge.event.VanillaGameEvent: only what this project calls.
package net.neoforged.neoforge.event;

public class VanillaGameEvent {
}
