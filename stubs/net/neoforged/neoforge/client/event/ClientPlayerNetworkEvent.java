// Plain stand-in for NeoForge's net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /** The client leaves a world. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {}
}
