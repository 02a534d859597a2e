// Plain stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStoppingEvent: only what this project calls.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) { super(server); }
}
