// Plain stand-in for NeoForge's net.neoforged.neoforge.server.ServerLifecycleHooks: only what this project calls.
package net.neoforged.neoforge.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.locale.Language;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/** The server's start and stop: each step posts its event on the game bus. */
public class ServerLifecycleHooks {
    private static MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() { return currentServer; }

    /**
     * Sets the server and loads mod languages before posting, but loads no server configs, unlike
     * NeoForge, which loads them here before the event.
     */
    public static void handleServerAboutToStart(MinecraftServer server) { currentServer = server; loadModLanguages(); NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server)); }

    /** A server has no client language: the en_us.json of every mod file (assets/NAMESPACE/lang) becomes the table in use. */
    private static void loadModLanguages() {
        Map<String, String> table = new HashMap<>();
        for (ModFileInfo file : FMLLoader.getLoadingModList().getModFiles()) {
            Path assets = file.getFile().getRoot().resolve("assets");
            if (!Files.isDirectory(assets)) continue;
            try (Stream<Path> namespaces = Files.list(assets)) {
                for (Path lang : namespaces.map(namespace -> namespace.resolve("lang/en_us.json")).filter(Files::isRegularFile).toList())
                    try (InputStream in = Files.newInputStream(lang)) { Language.loadFromJson(in, table::put); }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        Language.inject(Language.of(table));
    }

    public static void handleServerStarted(MinecraftServer server) { NeoForge.EVENT_BUS.post(new ServerStartedEvent(server)); }

    public static void handleServerStopping(MinecraftServer server) { NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server)); }

    /**
     * Clears only the current server, whereas NeoForge also unloads the server configs when the
     * server stops.
     */
    public static void handleServerStopped(MinecraftServer server) { NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server)); currentServer = null; }
}
