// Plain stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

import java.util.List;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Collects listeners that run when client resources are reloaded. */
public class RegisterClientReloadListenersEvent extends Event implements IModBusEvent {
    private final List<ResourceManagerReloadListener> listeners;

    public RegisterClientReloadListenersEvent(List<ResourceManagerReloadListener> listeners) { this.listeners = listeners; }

    /**
     * Takes only a ResourceManagerReloadListener, narrower than NeoForge's
     * PreparableReloadListener.
     */
    public void registerReloadListener(ResourceManagerReloadListener listener) { listeners.add(listener); }
}
