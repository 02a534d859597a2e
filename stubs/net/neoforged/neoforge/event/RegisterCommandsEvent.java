// Plain stand-in for NeoForge's net.neoforged.neoforge.event.RegisterCommandsEvent: only what this project calls.
package net.neoforged.neoforge.event;

public class RegisterCommandsEvent {
}
