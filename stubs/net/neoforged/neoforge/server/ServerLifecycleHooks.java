// Plain stand-in for NeoForge's net.neoforged.neoforge.server.ServerLifecycleHooks: only what this project calls.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/** The server's start and stop: each step posts its event on the game bus. */
public class ServerLifecycleHooks {
    private static MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() { return currentServer; }

    public static void handleServerAboutToStart(MinecraftServer server) { currentServer = server; NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server)); }

    public static void handleServerStarted(MinecraftServer server) { NeoForge.EVENT_BUS.post(new ServerStartedEvent(server)); }

    public static void handleServerStopping(MinecraftServer server) { NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server)); }

    public static void handleServerStopped(MinecraftServer server) { NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server)); currentServer = null; }
}
