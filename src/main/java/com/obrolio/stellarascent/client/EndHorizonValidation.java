/*
 * Runs a client-driven, tick-by-tick check of the End horizon preview against the server dimension
 * it is built from. tick moves through stages: it arrives above the End base, moves to each ground
 * site, compares preview heights with source columns at the first site, then takes four
 * screenshots per site and checks coverage and sky darkness. Work that needs the integrated server
 * goes through server, which runs on the server thread. The server thread reports back through the
 * volatile fields `ready`, `sourceHeights` and `failure`, which the client reads on later ticks.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.DragonCompassItem;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.InteriorLayers;
import com.obrolio.stellarascent.world.huge.WorldScale;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/** Client fixture that checks the End horizon preview against its source dimension from several ground sites. */
final class EndHorizonValidation {
    /**
     * stage: 0 = waiting to start, 1 = arriving above the base, 2 = waiting at a ground site, 3 =
     * taking screenshots. ticks counts time in the current stage, while view and site index the
     * camera angle and SITES entry.
     */
    private static int stage, ticks, view, site;
    /**
     * Block x,z columns in the source End dimension where the player is placed on the ground.
     */
    private static final int[][] SITES = {{8, 8}, {8, 72}, {-8, -72}, {72, -8}};
    /**
     * Columns whose preview height must equal the source height, from the centre out to far
     * islands at 4096,4096.
     */
    private static final int[][] SAMPLES = {{0,0},{32,0},{0,32},{32,32},{64,64},{-64,-64},{1024,64},{4096,4096}};
    private static volatile int[] sourceHeights;
    private static volatile boolean ready;
    private static volatile Throwable failure;

    static boolean tick(Minecraft mc) {
        // Rethrows on the client thread any exception captured on the server thread by server.
        if (failure != null) throw new IllegalStateException("End horizon fixture", failure);
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        // Keeps the game running while the window is unfocused, so the fixture can keep advancing.
        mc.options.pauseOnLostFocus = false;
        ticks++;

        if (stage == 0 && ticks > 100) {
            stage = 1; ticks = 0;
            server(mc, player -> {
                HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
                CubeSurface surface = HugeBody.terrain(
                        UniverseRegistry.entry(habitat.planet()).spec(), WorldScale.HUGE).surface(habitat.planet());
                // When this property is set, the player also holds a dragon compass, and only the
                // first site is visited.
                if (Boolean.getBoolean("stellarascent.hugeClientHeading")) {
                    player.setItemInHand(InteractionHand.MAIN_HAND,
                            new ItemStack((ItemLike) ModItems.DRAGON_COMPASS.get()));
                }
                player.setGameMode(GameType.CREATIVE);
                player.getAbilities().flying = true;
                player.onUpdateAbilities();
                // Arrive 72 blocks above the End base on the top face.
                HugeWorldRuntime.portalArrival(player, habitat.planet(), CubeSurface.Face.TOP.toBody(
                        8.5, surface.halfExtent() + InteriorLayers.END_BASE + 72L, 8.5),
                        value -> ready = true);
            });
        }
        // Waits for the arrival callback, a settling delay, and a client frame whose patch reports
        // the End before going to the ground.
        if (stage == 1 && ready && ticks > 220 && ClientHugeWorld.frame(1.0F).patch().end()) {
            stage = 2; ticks = 0; ready = false; moveToGround(mc);
        }
        if (stage == 2 && ready && ticks > 200 && EndIslandLod.visibleTiles() > 20) {
            if (site == 0) {
                if (Boolean.getBoolean("stellarascent.hugeClientHeading")) {
                    ItemStack compass = mc.player.getMainHandItem();
                    double distance = DragonCompassItem.distance(compass, mc.player.position());
                    // The compass must give a finite positive distance, and the client frame must
                    // report the exact base value -560.
                    if (!Double.isFinite(distance) || distance <= 0.0 || ClientHugeWorld.active().endBase() != -560) {
                        throw new IllegalStateException("Compass range or deep-layout packet missing: " + distance);
                    }
                    StellarAscent.LOGGER.info("DRAGON COMPASS RANGE PASSED: held live compass, distance={} blocks; deep End frame received base={}",
                            distance, ClientHugeWorld.active().endBase());
                }
                for (int i = 0; i < SAMPLES.length; i++) {
                    // Every preview height must equal the source height recorded on the server by
                    // moveToGround at site 0.
                    int actual = EndIslandLod.noiseHeight(SAMPLES[i][0], SAMPLES[i][1]);
                    if (actual != sourceHeights[i]) throw new IllegalStateException("End preview/source mismatch at "
                            + SAMPLES[i][0] + "," + SAMPLES[i][1] + ": " + actual + " / " + sourceHeights[i]);
                }
                StellarAscent.LOGGER.info("END HORIZON SOURCE MATCH: {} centre, boundary and outer-island columns",
                        SAMPLES.length);
            }
            stage = 3; ticks = 0;
        }
        if (stage == 3) {
            mc.options.setCameraType(view % 2 == 0 ? CameraType.FIRST_PERSON : CameraType.THIRD_PERSON_BACK);
            // Views 0 to 3 look at yaw 135, 225, 315 and 405 with a slight upward pitch, switching
            // between first and third person.
            float yaw = 135 + view * 90;
            mc.player.setYRot(yaw); mc.player.yRotO = yaw; mc.player.setXRot(-8); mc.player.xRotO = -8;
            if (ticks > 40) {
                Screenshot.grab(mc.gameDirectory, "dev131-end-horizon-" + site + "-" + view + ".png",
                        mc.getMainRenderTarget(), message -> {});
                CubeSurface.Point probe = ClientHugeWorld.frame(1.0F).patch().surface().fromBody(
                        ClientHugeWorld.frame(1.0F).sceneToBody(ClientHugeWorld.vector(mc.player.getEyePosition())));
                // By precedence, the check fails at site 0 when the probe column is not covered.
                // At every site it fails when fewer than 4 native columns exist.
                if (site == 0 && !EndTerrainCoverage.covers(probe.u(), probe.v()) || EndTerrainCoverage.columns() < 4) {
                    throw new IllegalStateException("Native island must own nearby preview: "
                            + EndTerrainCoverage.columns());
                }
                // Sample the upper band of the frame; most of it must stay dark sky.
                try (NativeImage screenshot = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
                    int quietSky = 0, samples = 0;
                    // Samples every third pixel of the band from one eighth to one quarter of the
                    // image height. A pixel counts as dark sky only when each of its low three
                    // channel bytes is below 32.
                    for (int y = screenshot.getHeight() / 8; y < screenshot.getHeight() / 4; y += 3)
                        for (int x = 0; x < screenshot.getWidth(); x += 3) {
                            int rgba = screenshot.getPixelRGBA(x, y);
                            if ((rgba & 255) < 32 && ((rgba >> 8) & 255) < 32 && ((rgba >> 16) & 255) < 32) quietSky++;
                            samples++;
                        }
                    // At least 85% of the samples must be dark, or the preview is judged to cover
                    // the upper sky.
                    if (quietSky < samples * 0.85) throw new IllegalStateException(
                            "End LOD covers the upper sky at site " + site + ", view " + view + ": dark="
                                    + quietSky + "/" + samples);
                    StellarAscent.LOGGER.info("END HORIZON VIEW: site={} view={} tiles={} nativeColumns={} clearSky={}/{} camera={}",
                            site, view, EndIslandLod.visibleTiles(), EndTerrainCoverage.columns(), quietSky,
                            samples, probe);
                }
                ticks = 0;
                // After four views, the next site restarts at stage 2. Once every site is done,
                // the backdrop check runs and true ends the fixture.
                if (++view == 4) {
                    if (++site == (Boolean.getBoolean("stellarascent.hugeClientHeading") ? 1 : SITES.length)) {
                        TerrainBackdrop.validate(); return true;
                    }
                    view = 0; stage = 2; ready = false; moveToGround(mc);
                }
            }
        }
        // A stage lasting over 1800 ticks fails the fixture, so a missed callback does not wait
        // forever.
        if (ticks > 1800) throw new IllegalStateException("End horizon fixture stalled at stage " + stage);
        return false;
    }

    /**
     * Moves the player, on the server thread, to the surface at the current SITES entry in the
     * source End dimension. At site 0 it also records the source heights for SAMPLES.
     */
    private static void moveToGround(Minecraft mc) {
        server(mc, player -> {
            HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.parse("stellarascent:huge_source/v1/"
                            + Integer.toHexString(habitat.planet()) + "/top/end"));
            ServerLevel source = player.server.getLevel(key);
            if (source == null) throw new IllegalStateException("End source missing");
            if (site == 0) {
                // Preview and source only match if both use the universe seed.
                if (source.getSeed() != UniverseRegistry.catalog().seed()) {
                    throw new IllegalStateException("Source noise seed disagrees with universe seed");
                }
                int[] heights = new int[SAMPLES.length];
                for (int i = 0; i < SAMPLES.length; i++) {
                    NoiseColumn column = source.getChunkSource().getGenerator()
                            .getBaseColumn(SAMPLES[i][0], SAMPLES[i][1], source, source.getChunkSource().randomState());
                    // Height is one above the topmost non-air block in 0..255, and it stays 0 for
                    // a column that is all air.
                    for (int y = 255; y >= 0; y--) if (!column.getBlock(y).isAir()) {
                        heights[i] = y + 1; break;
                    }
                }
                sourceHeights = heights;
            }
            int x = SITES[site][0], z = SITES[site][1];
            LevelChunk chunk = source.getChunk(x >> 4, z >> 4);
            // Standing height is one above the heightmap top, and it must lie within 40..90 or the
            // site is taken to be off the island.
            int y = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    x & 15, z & 15) + 1;
            if (y < 40 || y > 90) throw new IllegalStateException("Ground-level fixture must be on the island: " + y);
            HugeWorldRuntime.portalArrival(player, habitat.planet(),
                    habitat.bodyPoint(new BlockPos(x, y, z)), value -> ready = true);
        });
    }

    /**
     * Runs the action on the integrated server thread for the player with the local player's UUID,
     * storing any throwable in `failure` for tick to rethrow.
     */
    private static void server(Minecraft mc, Consumer<ServerPlayer> action) {
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try { action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
            catch (Throwable throwable) { failure = throwable; }
        });
    }

    private EndHorizonValidation() {}
}
