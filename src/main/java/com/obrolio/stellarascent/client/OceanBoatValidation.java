/*
 * Runs a singleplayer ocean-boat streaming check in two halves that share static state. The
 * client-side tick captures the server player, then holds the forward key, fixes the heading and
 * samples detail readiness. The server tick handler searches generated terrain for a water route
 * and sends the player there, then spawns a boat, seats the player and measures travel until 512
 * blocks or failure. The volatile flags carry progress between the two threads. Any server-side
 * throwable is stored in failure and rethrown by the next client tick.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.mixin.NativeHandoffRenderAccess;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.NativePacketReasons;
import com.obrolio.stellarascent.world.huge.SectionPaletteRevision;
import com.obrolio.stellarascent.world.huge.WorldScale;
import com.mojang.blaze3d.platform.NativeImage;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3d;

/** Rides a real boat across natural open ocean. */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
final class OceanBoatValidation {
    /**
     * started latches once the client has requested the server player. driving and passed are set
     * by the server and read by the client tick. arrived is set by the arrival callback.
     */
    private static volatile boolean started, arrived, driving, passed;
    /**
     * Holds whatever the server handler threw, so the failure surfaces on the client thread.
     */
    private static volatile Throwable failure;
    /**
     * Counts screenshots taken so far (0, 1 or 2), so each capture threshold fires only once.
     */
    private static int screenshots;
    private static boolean liquidColliderParity;
    private static ServerPlayer player;
    private static Boat boat;
    /**
     * scan indexes the 256 candidate routes, and -1 means a route was chosen. path counts
     * consecutive passing samples along the current candidate. ticks counts server ticks and is
     * reset on arrival. checks and readyChecks count client-side readiness samples.
     */
    private static int scan, path, ticks, driveTicks, stopped, longestStop, checks, readyChecks;
    private static double routeX, routeZ;
    /**
     * These are surface u coordinates along the route. travel is the distance covered since
     * startU, and lastU is the previous tick's u for stall detection.
     */
    private static double startU, lastU, travel;
    /**
     * Id of the last seen habitat frame. A change counts as a terrain handoff.
     */
    private static UUID frame;
    /**
     * missingSamples limits diagnostic logging to eight lines per client body, and missingBody is
     * the body that budget belongs to.
     */
    private static int handoffs, missingSamples;
    private static UUID missingBody;

    /**
     * Called once per client tick. Returns true only after the server has marked the run passed,
     * and releases the forward key at that point.
     */
    static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Ocean boat fixture", failure);
        if (passed) {
            mc.options.keyUp.setDown(false);
            return true;
        }
        // Before starting, waits for a player, a local huge world and no universe entry in
        // progress. After starting, only the player and world checks still apply.
        if (mc.player == null || !ClientHugeWorld.local()
                || !started && ClientUniverse.entering()) return false;
        if (!started) {
            started = true;
            UUID id = mc.player.getUUID();
            // The player list belongs to the server thread, so the ServerPlayer lookup is queued
            // there. The server handler stays idle until this assignment lands.
            mc.getSingleplayerServer().execute(() -> player = mc.getSingleplayerServer()
                    .getPlayerList().getPlayer(id));
        }
        // Keys are only driven once the server has set driving and the client player actually
        // rides a boat.
        if (!driving || !(mc.player.getVehicle() instanceof Boat b)) return false;
        mc.options.keyUp.setDown(true);
        mc.options.keyLeft.setDown(false);
        mc.options.keyRight.setDown(false);
        mc.options.keyDown.setDown(false);
        // Hold boat and view heading fixed while paddling forward.
        b.setYRot(-90.0f);
        mc.player.setYRot(-90.0f);
        mc.player.yRotO = -90.0f;
        mc.player.setXRot(8.0f);
        mc.player.xRotO = 8.0f;
        // Captures at drive tick 300 and then 900. The pre-increment names the files with suffix 1
        // and then 2.
        if (screenshots == 0 && driveTicks >= 300 || screenshots == 1 && driveTicks >= 900) {
            try (NativeImage image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
                Path path = mc.gameDirectory.toPath().resolve("ocean073-wide-"
                        + System.getProperty("stellarascent.hugeValidationRun", "manual")
                        + "-" + ++screenshots + ".png");
                image.writeToFile(path);
                StellarAscent.LOGGER.info("OCEAN DETAIL SCREENSHOT: {}", path);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // After 100 drive ticks, every fifth client tick tests eight points ahead and to the
        // sides. The non-short-circuit &= runs every readyAhead, so each miss can log. The tick
        // counts as ready only if all eight pass.
        if (driveTicks > 100 && mc.player.tickCount % 5 == 0) {
            checks++;
            boolean ready = true;
            for (int[] sample : new int[][] {
                    {16, 0}, {32, 0}, {0, 48}, {0, -48}, {16, 48}, {16, -48},
                    {32, 64}, {32, -64}}) {
                ready &= readyAhead(b, sample[0], sample[1]);
            }
            if (ready) readyChecks++;
        }
        return false;
    }

    @SubscribeEvent
    public static void server(ServerTickEvent.Post event) {
        // Does nothing unless the system property enables this run, the client has supplied the
        // player, and the run has neither passed nor failed.
        if (!Boolean.getBoolean("stellarascent.hugeClientOceanBoat")
                || player == null || passed || failure != null) return;
        try {
            ticks++;
            // Because ticks is reset on arrival, the 3600-tick limit applies separately to the
            // search-and-arrival phase and to the drive phase.
            check(ticks < 3600, "Ocean route timed out travel=" + travel
                    + " scan=" + scan + " path=" + path);
            if (!arrived) {
                // Search generated terrain for a natural water route; no blocks are placed.
                if (scan < 0) return;
                ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION,
                        ResourceLocation.parse("stellarascent:huge_source/v1/0/top"));
                ServerLevel source = event.getServer().getLevel(key);
                if (source == null) return;
                ChunkGenerator gen = source.getChunkSource().getGenerator();
                RandomState random = source.getChunkSource().randomState();
                // At most two height samples per tick. Candidates form a 16×16 grid spaced 256
                // blocks apart. For example, scan=17 gives routeX=(1-8)*256=-1792 and
                // routeZ=(1-8)*256=-1792.
                for (int n = 0; n < 2 && scan < 256; n++) {
                    if (path == 0) {
                        routeX = (scan % 16 - 8) * 256;
                        routeZ = (scan / 16 - 8) * 256;
                    }
                    // Samples step 32 blocks along +x from the route start, so path 0 through 16
                    // spans 512 blocks.
                    int x = (int) routeX + path * 32, z = (int) routeZ;
                    int floor = gen.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, source, random);
                    // Require 17 consecutive ocean-floor samples, 32 blocks apart, along the route.
                    if (floor < 58 && floor >= 8) {
                        // After 17 passing samples, the start column must also hold water at y=62.
                        // Otherwise the candidate is dropped and the next one starts at path 0.
                        if (++path >= 17) {
                            NoiseColumn column = gen.getBaseColumn((int) routeX, (int) routeZ, source, random);
                            if (column.getBlock(62).getFluidState().is(Fluids.WATER)) {
                                // Setting scan to -1 stops the search on later ticks while the
                                // teleport completes.
                                scan = -1;
                                player.setGameMode(GameType.SURVIVAL);
                                player.setInvulnerable(true);
                                CubeSurface surface = HugeBody.terrain(UniverseRegistry.entry(0).spec(),
                                        WorldScale.HUGE).surface(0L);
                                // The player arrives 2.0 above the surface at the route start. The
                                // callback sets arrived and restarts ticks for the next phase.
                                HugeWorldRuntime.portalArrival(player, 0, surface.toBody(
                                        new CubeSurface.Point(CubeSurface.Face.TOP, routeX + .5, routeZ + .5, 2.0)),
                                        p -> {
                                    arrived = true;
                                    ticks = 0;
                                });
                                StellarAscent.LOGGER.info(
                                        "OCEAN ROUTE FOUND: x={} z={} length=512 native seed, no artificial pool",
                                        routeX, routeZ);
                                return;
                            }
                            scan++;
                            path = 0;
                        }
                    } else {
                        scan++;
                        path = 0;
                    }
                }
                // Runs after the sampling loop. Once all 256 candidates are exhausted, the run
                // fails.
                check(scan < 256, "No contiguous natural ocean route found");
                return;
            }

            HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(player);
            // Waits until the player belongs to a habitat frame.
            if (h == null) return;
            if (!liquidColliderParity && ticks % 40 == 0) {
                // Periodically check mixed-liquid collider parity until it succeeds once.
                liquidColliderParity = h.scene().validateMixedLiquidCollider();
            }
            // The boat is spawned once, 0.2 below the surface at the route start, with body
            // coordinates converted into scene coordinates through the current frame.
            if (boat == null) {
                boat = new Boat(EntityType.BOAT, player.serverLevel());
                Vector3d at = h.frame().bodyToScene(h.frame().patch().surface().toBody(
                        new CubeSurface.Point(CubeSurface.Face.TOP, routeX + .5, routeZ + .5, -0.2)));
                boat.setPos(at.x, at.y, at.z);
                boat.setYRot(-90.0f); // face along the route
                check(player.serverLevel().addFreshEntity(boat), "Boat insertion");
                // Riding is forced, and both insertion and boarding must succeed or the run fails.
                check(player.startRiding(boat, true), "Ocean boat boarding");
                frame = h.id();
                // Travel is measured from the route start's u, not from the boat's first sampled
                // position.
                startU = lastU = routeX + .5;
                return;
            }
            check(!boat.isRemoved() && player.getVehicle() == boat, "Boat disappeared on natural route");
            // Each tick converts the boat's scene position back to surface coordinates in the
            // current habitat frame.
            CubeSurface.Point at = h.frame().patch().surface().fromBody(h.frame().sceneToBody(
                    new Vector3d(boat.getX(), boat.getY(), boat.getZ())));
            // The boat must stay near the water surface.
            check(at.height() > -5 && at.height() < 4,
                    "Boat fell through native ocean: " + at);
            // A new habitat id while riding is counted as one frame handoff.
            if (!h.id().equals(frame)) {
                handoffs++;
                frame = h.id();
            }

            // Driving starts only after 240 server ticks since arrival, which gives terrain time
            // to settle. Until then the client holds no keys.
            if (!driving) {
                if (ticks > 240) {
                    driving = true;
                    driveTicks = 0;
                    StellarAscent.LOGGER.info("OCEAN ROUTE DRIVE START: vanilla paddles, cold full-detail terrain ahead");
                }
                return;
            }
            driveTicks++;
            // travel is the u displacement since the start, so only motion along u counts toward
            // 512.
            travel = at.u() - startU;
            if (driveTicks > 40) {
                // After a 40-tick warm-up, each tick that gains less than 0.02 in u extends the
                // stall streak. longestStop keeps the longest streak.
                if (at.u() - lastU < 0.02) stopped++; else stopped = 0;
                longestStop = Math.max(longestStop, stopped);
            }
            lastU = at.u();
            if (driveTicks % 100 == 0) {
                StellarAscent.LOGGER.info(
                        "OCEAN ROUTE PROGRESS: distance={} ticks={} longestStop={} detailedAhead={}/{} handoffs={} packetReasons={} compileChurn={}",
                        travel, driveTicks, longestStop, readyChecks, checks, handoffs,
                        NativePacketReasons.summary(), NativeCompileChurn.summary());
            }
            // Logs the server's detail status once, at drive tick 200, for five of the client's
            // sample offsets.
            if (driveTicks == 200) {
                for (int[] sample : new int[][] {
                        {16, 0}, {16, 48}, {16, -48}, {32, 64}, {32, -64}}) {
                    StellarAscent.LOGGER.info("OCEAN SERVER DETAIL: ahead={} side={} {}",
                            sample[0], sample[1],
                            HugeWorldRuntime.validationVisualStatus(player, sample[0], sample[1]));
                }
            }
            if (travel >= 512) {
                check(liquidColliderParity,
                        "Natural ocean did not exercise original/fast native mixed liquid collider parity");
                // Sample count must exceed 80% of the expected one-per-five-ticks rate after tick
                // 100, and at least 20. For example, driveTicks=1100 needs checks > 160, and at
                // least 95% of those checks must be ready.
                check(checks > Math.max(20, (driveTicks - 100) / 5 * 0.80)
                        && readyChecks >= checks * 0.95,
                        "Boat overtook detailed water/seabed: " + readyChecks + "/" + checks);
                check(longestStop < 20, "Boat stalled at terrain boundary for " + longestStop + " ticks");
                // Clearing driving and releasing the key stops the client from paddling before
                // passed is published.
                driving = false;
                Minecraft.getInstance().options.keyUp.setDown(false);
                event.getServer().saveEverything(false, true, true);
                passed = true;
                StellarAscent.LOGGER.info(
                        "OCEAN BOAT STREAMING PASSED: {} blocks using vanilla paddles; full-detail ahead and both sides (8 locations, 48/64-block lateral reach) {}/{} samples; longest stop {} ticks; {} real terrain handoffs; compileChurn={}",
                        travel, readyChecks, checks, longestStop, handoffs, NativeCompileChurn.summary());
            }
        } catch (Throwable t) {
            failure = t;
        }
    }

    /**
     * Returns true when full detail exists at one offset from the boat in the client's copy of the
     * terrain. Returns false when the client frame, body or ready-section render data is
     * unavailable.
     */
    private static boolean readyAhead(Boat boat, int distance, int lateral) {
        HugeSurfaceFrame frame = ClientHugeWorld.frame(1.0f);
        ClientSubLevel body = ClientHugeWorld.body();
        if (frame == null || body == null || !(body.getRenderData() instanceof NativeReadySections ready)) {
            return false;
        }
        // A different body id resets the per-body diagnostic budget.
        if (!body.getUniqueId().equals(missingBody)) {
            missingBody = body.getUniqueId();
            missingSamples = 0;
        }
        CubeSurface.Point point = frame.patch().surface().fromBody(frame.sceneToBody(
                new Vector3d(boat.getX(), boat.getY(), boat.getZ())));
        // Sample a point ahead of and beside the boat, 1.5 blocks below the surface,
        // in patch-local coordinates.
        Vector3d local = frame.patch().fromBody(frame.patch().surface().toBody(
                new CubeSurface.Point(point.face(), point.u() + distance,
                        point.v() + lateral, -1.5)));
        // Patch-local coordinates are offset by the plot's center chunk origin to get block
        // coordinates inside the body's plot.
        ChunkPos center = body.getPlot().getCenterChunk();
        int x = center.getMinBlockX() + (int) Math.floor(local.x);
        int z = center.getMinBlockZ() + (int) Math.floor(local.z);
        int water = (int) Math.floor(local.y);
        LevelChunk chunk = body.getPlot().getChunk(
                body.getPlot().toLocal(new ChunkPos(x >> 4, z >> 4)));
        // Each missing() call returns false, so every early exit here is a not-ready sample.
        if (chunk == null) return missing("absent column", distance, x, water >> 4, z);
        if (water >= chunk.getMaxBuildHeight() || water < chunk.getMinBuildHeight()) {
            return missing("outside column bounds", distance, x, water >> 4, z);
        }
        // No fluid at the sample point. A non-occluding block there means the water has not
        // arrived.
        if (chunk.getBlockState(new BlockPos(x, water, z)).getFluidState().isEmpty()) {
            if (!chunk.getBlockState(new BlockPos(x, water, z)).canOcclude()) {
                return missing("water palette side=" + lateral, distance, x, water >> 4, z);
            }
            // No water at the sample: the topmost block of the column must have a ready mesh.
            int top = water;
            // Scans from the highest section down to the sample's section to find the column's
            // topmost non-air block. sy*16 converts a section index into a block y for
            // getSectionIndex.
            for (int sy = chunk.getMaxSection() - 1; sy >= (water >> 4); sy--) {
                LevelChunkSection palette = chunk.getSection(chunk.getSectionIndex(sy * 16));
                if (palette.hasOnlyAir()) continue;
                boolean found = false;
                for (int by = 15; by >= 0; by--) {
                    if (!palette.getBlockState(x & 15, by, z & 15).isAir()) {
                        top = sy * 16 + by;
                        found = true;
                        break;
                    }
                }
                if (found) break;
            }
            // If the highest block lies below the sample within the sample's own section, top ends
            // up below water and the check fails. Otherwise the top block's section must have a
            // ready mesh.
            return top >= water && ready.stellarAscent$readySections()
                    .contains(SectionPos.asLong(x >> 4, top >> 4, z >> 4));
        }
        int floor = Integer.MIN_VALUE;
        // Water is present. This finds the seabed as the first occluding block below, searching at
        // most 128 blocks or down to the build floor.
        for (int y = water; y >= Math.max(chunk.getMinBuildHeight(), water - 128); y--) {
            if (chunk.getBlockState(new BlockPos(x, y, z)).canOcclude()) {
                floor = y;
                break;
            }
        }
        if (floor == Integer.MIN_VALUE) return missing("seabed palette", distance, x, water >> 4, z);
        LongSet complete = ready.stellarAscent$completedSections(), meshes = ready.stellarAscent$readySections();
        // Every section from seabed to water must have a received palette (revision not 0) and be
        // complete. The seabed and water sections must also have meshes. For example, floor=40 and
        // water=60 give sections 2 and 3, and both need meshes.
        for (int sy = floor >> 4; sy <= (water >> 4); sy++) {
            if (((SectionPaletteRevision) chunk.getSection(chunk.getSectionIndex(sy * 16)))
                    .stellarAscent$paletteRevision() == 0) {
                return missing("unreceived section", distance, x, sy, z);
            }
            long key = SectionPos.asLong(x >> 4, sy, z >> 4);
            if (!complete.contains(key) || (sy == (floor >> 4) || sy == (water >> 4))
                    && !meshes.contains(key)) {
                // This extra mesh diagnostic shares the eight-line budget, but only missing()
                // consumes it.
                if (missingSamples < 8 && body.getRenderData() instanceof VanillaChunkedSubLevelRenderData data) {
                    SectionRenderDispatcher.RenderSection section =
                            data.getRenderSection(SectionPos.of(x >> 4, sy, z >> 4));
                    SectionRenderDispatcher.CompiledSection compiled = section == null ? null : section.getCompiled();
                    StellarAscent.LOGGER.info(
                            "OCEAN MESH DETAIL: floor={} water={} complete={} mesh={} slot={} uncompiled={} empty={} noLayers={} dirty={} stats={}",
                            floor, water, complete.contains(key), meshes.contains(key), section != null,
                            compiled == SectionRenderDispatcher.CompiledSection.UNCOMPILED,
                            compiled == SectionRenderDispatcher.CompiledSection.EMPTY,
                            compiled == null || compiled.hasNoRenderableLayers(),
                            section != null && section.isDirty(),
                            ((NativeHandoffRenderAccess) data).stellarAscent$dispatcher().getStats());
                    StellarAscent.LOGGER.info("OCEAN WARMUP DETAIL: {}",
                            BoatMeshWarmup.validationStatus(x, sy, z));
                }
                return missing("uncompiled mesh", distance, x, sy, z);
            }
        }
        return true;
    }

    /**
     * Logs only the first eight misses since the body last changed, and always returns false.
     */
    private static boolean missing(String reason, int ahead, int x, int sy, int z) {
        if (missingSamples++ < 8) {
            StellarAscent.LOGGER.info("OCEAN DETAIL MISSING: {} ahead={} section={},{},{} body={} knownBodies={}",
                    reason, ahead, x >> 4, sy, z >> 4, missingBody,
                    ClientHugeWorld.knownFrames().stream().map(p -> p.body()).toList());
        }
        return false;
    }

    private static void check(boolean b, String message) {
        if (!b) throw new IllegalStateException(message);
    }

    private OceanBoatValidation() {}
}
