// Plain stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext: only what this project calls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

import org.slf4j.LoggerFactory;

/** What a payload handler is told: the player of the connection it came over. */
public interface IPayloadContext {
    Player player();

    /** Handlers run on the one game thread of this host, so the work runs at once; a failure is logged, as the host does. */
    default CompletableFuture<Void> enqueueWork(Runnable work) {
        CompletableFuture<Void> future = CompletableFuture.runAsync(work, Runnable::run);
        future.whenComplete((result, error) -> { if (error != null) LoggerFactory.getLogger(IPayloadContext.class).error("Failed to process a synchronized task of the payload", error); });
        return future;
    }
}
