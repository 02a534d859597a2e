// Plain stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStoppedEvent: only what this project calls.
package net.neoforged.neoforge.event.server;

public class ServerStoppedEvent {
}
