// Plain stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerAboutToStartEvent: only what this project calls.
package net.neoforged.neoforge.event.server;

public class ServerAboutToStartEvent {
}
