// Plain stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext: only what this project calls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

/** What a payload handler is told: the player of the connection it came over. */
public interface IPayloadContext {
    Player player();

    /** Handlers run on the one game thread of this host, so the work runs at once. */
    default CompletableFuture<Void> enqueueWork(Runnable work) { return CompletableFuture.runAsync(work, Runnable::run); }
}
