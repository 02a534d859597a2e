// Plain stand-in for NeoForge's net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent: only what this project calls.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
    /** A registrar for payloads of the given protocol version. */
    public PayloadRegistrar registrar(String version) { return new PayloadRegistrar(version); }
}
