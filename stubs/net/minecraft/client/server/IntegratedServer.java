// Plain stand-in for Minecraft's net.minecraft.client.server.IntegratedServer: only what this project calls.
package net.minecraft.client.server;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.WorldData;

/** The server that runs inside the client for a single-player world. */
public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(WorldData worldData, Path worldPath) { super(worldData, worldPath); }
}
