// Plain stand-in for NeoForge's net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class ClientPlayerNetworkEvent {
    public static class LoggingOut {}
}
