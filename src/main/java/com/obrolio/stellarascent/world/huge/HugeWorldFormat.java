/*
 * Keeps the huge-mode flag in static fields tied to the server instance that set it, so checks
 * made with any other server answer false. starting decides the mode before the server starts, and
 * stopped clears it only for that same server. When huge mode is chosen, the interior layer layout
 * is picked from the save; otherwise it keeps the default set at start.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Per-save marker deciding whether the overworld uses the huge streamed terrain format. Huge mode is only
 * turned on for a new save; an existing marker must match exactly or the save is refused.
 */
@EventBusSubscriber(modid = "stellarascent")
public final class HugeWorldFormat {
    /**
     * Compared with String.equals, so the marker must match byte for byte; any change here makes
     * existing huge saves refuse to start.
     */
    private static final String CONTENT = "Stellar Ascent streamed terrain\nformat=1\nmetresPerBlock=72\n";
    private static MinecraftServer owner;
    private static boolean huge;

    public static boolean enabled(MinecraftServer server) { return huge && server == owner; }
    public static boolean enabled(Level level) { return level instanceof ServerLevel server && level.dimension() == Level.OVERWORLD && enabled(server.getServer()); }
    /**
     * Unlike enabled, this also accepts an overworld level whose getServer() returns null.
     */
    public static boolean physicsVacuum(Level level) { return huge && owner != null && level instanceof ServerLevel server && level.dimension() == Level.OVERWORLD && (server.getServer() == null || server.getServer() == owner); }

    @SubscribeEvent
    public static void starting(ServerAboutToStartEvent event) {
        // Resets the flag and the default layout at each start, before any early return.
        owner = event.getServer();
        huge = false;
        InteriorLayers.layout(-448);
        // Leaves huge mode off without touching the marker or logging.
        if (HugeNativeValidation.enabled()) return;
        Path root = owner.getWorldPath(LevelResource.ROOT);
        Path marker = root.resolve("stellar-huge-format.txt");
        try {
            boolean existing = Files.exists(marker);
            if (existing) {
                if (Files.readString(marker).equals(CONTENT)) huge = true;
                else throw new IOException("Unsupported huge-world format; save left untouched");
            } else if (Boolean.parseBoolean(System.getProperty("stellarascent.hugeGameplay", "true"))
                    && !owner.getWorldData().overworldData().isInitialized()
                    && !Files.exists(root.resolve("data/stellarascent_universe_v1.dat"))) {
                // CREATE_NEW fails if the file already exists, so an existing marker is never
                // overwritten.
                Files.writeString(marker, CONTENT, StandardOpenOption.CREATE_NEW);
                huge = true;
            }
            // EndLayerLayout.select is told whether the marker was just created.
            if (huge) InteriorLayers.layout(EndLayerLayout.select(root, !existing));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read/create the per-save terrain format", e);
        }
        StellarAscent.LOGGER.info("Terrain format: {}", huge ? "1:72 streamed full-sized blocks" : "existing compact world (unchanged)");
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) { if (event.getServer() == owner) { owner = null; huge = false; } }

    private HugeWorldFormat() {
    }
}
