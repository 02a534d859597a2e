// Plain stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStoppingEvent: only what this project calls.
package net.neoforged.neoforge.event.server;

public class ServerStoppingEvent {
}
