// Plain stand-in for NeoForge's net.neoforged.neoforge.server.ServerLifecycleHooks: only what this project calls.
package net.neoforged.neoforge.server;

public class ServerLifecycleHooks {
}
