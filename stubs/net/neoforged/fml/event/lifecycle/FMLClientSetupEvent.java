// Plain stand-in for NeoForge's net.neoforged.fml.event.lifecycle.FMLClientSetupEvent: only what this project calls.
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLClientSetupEvent extends Event implements IModBusEvent {
    /** Setup runs on the one thread of this host, so the work runs at once; a failure fails the start, as a loading error does in the host. */
    public CompletableFuture<Void> enqueueWork(Runnable work) { work.run(); return CompletableFuture.completedFuture(null); }
}
