/*
 * Runs a scripted client-side check of the far terrain horizon, called once per client tick until
 * it returns true. The static stage and ticks fields form a state machine: each stage waits a
 * number of ticks or a readiness signal from SurfaceTerrainHorizon, takes a screenshot, logs a
 * pass line and moves on. Server-side work is queued on the integrated server through run:
 * building a test pad, spawning mobs, moving the player and portal trips. Any error there is
 * stored in failure and rethrown on the next tick. Stages 6, 8 and 20 do nothing themselves and
 * only advance when a portal arrival callback sets the next stage.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.TravelTeleport;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeEcology;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

final class HorizonValidation {
    private static int stage;
    /**
     * Ticks since the last stage change; most transitions reset it to 0, so each wait counts from
     * the start of its stage.
     */
    private static int ticks;
    /**
     * Registry planet id of the airless moon chosen for the last trip, written on the server
     * thread and compared on the client in stage 7.
     */
    private static int moonPlanet;
    /**
     * True while the camera is held at the cameraX/Y/Z offset around the ice pad; volatile because
     * the server thread sets it and the client thread reads it.
     */
    private static volatile boolean ready;
    /**
     * First error from a server-side task or portal future; volatile for the same cross-thread
     * reason, and once set every later tick throws.
     */
    private static volatile Throwable failure;
    /**
     * Source-space centre of the test pad, set when stage 0 builds it; the concrete layer is at
     * this height and the ice one block above.
     */
    private static BlockPos ice;
    /**
     * Offset of the held camera from ice, stored by view so the ready loop can re-apply the same
     * viewpoint every tick.
     */
    private static int cameraX;
    private static int cameraY;
    private static int cameraZ;
    /**
     * Ensures the optional relocation happens at most once.
     */
    private static boolean relocated;
    /**
     * Ensures the source dimension check inside stage 1 is queued only once.
     */
    private static boolean sourceVerified;

    /**
     * Returns true only when a final stage passes; false means keep calling. Most blocks below
     * test stage alone, so a stage change made by one block can let a later block act on the same
     * tick.
     */
    static boolean tick(Minecraft mc) {
        if (failure != null) {
            throw new IllegalStateException("Horizon fixture", failure);
        }
        // Nothing advances, and ticks do not count, while there is no player, the world is not the
        // local Huge world, or a universe entry is in progress.
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) {
            return false;
        }
        // Keeps the game running when the window loses focus, so the timed sequence is not paused.
        mc.options.pauseOnLostFocus = false;
        ticks++;
        // When the site property holds coordinates, the player is first moved there the first time
        // stage 0 has waited 120 ticks. Stage 20 parks the machine until the arrival callback
        // resets stage and ticks to 0, so the normal stage 0 setup then runs at the new site.
        if (stage == 0 && ticks > 120 && !relocated && !System.getProperty("stellarascent.hugeClientHorizonSite", "").isBlank()) {
            relocated = true;
            stage = 20;
            // The value is split on commas and its first two parts are parsed as longs inside the
            // server task; a missing comma or non-numeric part throws there and is stored as
            // failure.
            String[] site = System.getProperty("stellarascent.hugeClientHorizonSite").split(",");
            run(mc, player -> {
                HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
                HugeWorldRuntime.portalSite(player, habitat.planet(), CubeSurface.Face.TOP,
                        Long.parseLong(site[0]), Long.parseLong(site[1]), false)
                        .thenAccept(point -> player.server.execute(() -> HugeWorldRuntime.portalArrival(player, habitat.planet(), point, arrived -> {
                            stage = 0;
                            ticks = 0;
                        }))).exceptionally(error -> {
                            failure = error;
                            return null;
                        });
            });
            return false;
        }
        // While ready, every tick re-places the player at the stored camera offset. Every tenth
        // tick of the server player, the 21 by 21 ice layer is laid again, undoing any change to
        // it between captures.
        if (ready) {
            run(mc, player -> {
                view(player, cameraX, cameraY, cameraZ, ice);
                if (player.tickCount % 10 == 0) {
                    HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
                    for (int x = -10; x <= 10; x++) {
                        for (int z = -10; z <= 10; z++) {
                             player.serverLevel().setBlock(habitat.plot(ice.offset(x, 1, z)), Blocks.ICE.defaultBlockState(), 3);
                        }
                    }
                }
            });
        }

        // Setup step: the player gets Creative flight and space flight is switched off in the
        // saved data. Random ticking is set to 0 so random block updates do not change the pad.
        // Then the pad is built and the spawn checks run.
        if (stage == 0 && ticks > 120) {
            stage = 1;
            ticks = 0;
            run(mc, player -> {
                player.setGameMode(GameType.CREATIVE);
                player.getAbilities().flying = true;
                player.onUpdateAbilities();
                SpaceData data = SpaceData.load(player);
                data.spaceFlyEnabled = false;
                data.save(player);
                ((GameRules.IntegerValue) player.serverLevel().getGameRules().getRule(GameRules.RULE_RANDOMTICKING)).set(0, player.server);
                HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
                // The pad centre is 12 blocks above the source position under the player.
                ice = habitat.source(player.position()).above(12);
                for (int x = -10; x <= 10; x++) {
                    for (int z = -10; z <= 10; z++) {
                        for (int y = 0; y <= 3; y++) {
                            // Layer 0 is a checkerboard chosen by whether x + z is even. For
                            // negative sums Java's remainder keeps the sign, so x = -1, z = 0
                            // gives -1, which is not 0, and that cell is blue; x = -3, z = 1 gives
                            // -2 % 2 = 0, so it is white. Layer 1 is ice, and layers 2 and 3 are
                            // cleared to air.
                            BlockState state = (y == 0 ? ((x + z) % 2 == 0 ? Blocks.WHITE_CONCRETE : Blocks.BLUE_CONCRETE) : y == 1 ? Blocks.ICE : Blocks.AIR).defaultBlockState();
                            player.serverLevel().setBlock(habitat.plot(ice.offset(x, y, z)), state, 3);
                        }
                    }
                }
                // ice.above(5) is open air over the cleared layers, so a cow there must be
                // refused; ice.above(2) stands directly on the ice, so a cow there must spawn; a
                // bat must be accepted in the air. Any mismatch throws and ends the run through
                // failure.
                if (HugeEcology.eventSpawn(player.serverLevel(), habitat, EntityType.COW, ice.above(5)) != null) {
                    throw new IllegalStateException("Land mob spawned without support");
                }
                if (HugeEcology.eventSpawn(player.serverLevel(), habitat, EntityType.COW, ice.above(2)) == null) {
                    throw new IllegalStateException("Supported land mob failed to spawn");
                }
                if (HugeEcology.eventSpawn(player.serverLevel(), habitat, EntityType.BAT, ice.above(5)) == null) {
                    throw new IllegalStateException("Intentional flyer rejected");
                }
                StellarAscent.LOGGER.info("SPAWN SUPPORT PASSED: airborne cow rejected, grounded cow and flying bat accepted");
                // ready is set last, so the per-tick hold only begins after ice and the camera
                // offset exist.
                view(player, 0, 24, -30, ice);
                ready = true;
            });
        }
        // Captures one early frame 60 ticks into stage 1, while tiles may still be streaming in.
        if (stage == 1 && ready && ticks == 60) capture(mc, "partial-horizon-streaming.png");
        // Stage 1 passes only after 400 ticks, once the farthest tile is beyond 28,000 blocks and
        // near detail is built. The source check is only queued here; the capture and pass log do
        // not wait for it, and an error from it surfaces on a later tick through failure.
        if (stage == 1 && ready && ticks > 400 && SurfaceTerrainHorizon.farthestTile() > 28_000 && SurfaceTerrainHorizon.detailReady()) {
            if (!sourceVerified) {
                sourceVerified = true;
                run(mc, player -> {
                    ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION,
                            ResourceLocation.parse("stellarascent:huge_source/v1/0/top"));
                    ServerLevel source = player.server.getLevel(key);
                    if (source == null || !SurfaceTerrainHorizon.validateSource(source)) {
                        throw new IllegalStateException("Actual source terrain validation unavailable");
                    }
                });
            }
            TerrainBackdrop.validate();
            capture(mc, "dev98-surface-horizon.png");
            StellarAscent.LOGGER.info("LONG SURFACE HORIZON PASSED: {} selected tiles, {} cached, farthest {} blocks",
                    SurfaceTerrainHorizon.drawnTiles(), SurfaceTerrainHorizon.visibleTiles(),
                    SurfaceTerrainHorizon.farthestTile());
            // The two system properties select alternative endings. Each clears ready, so view
            // places the camera once and the client then turns it directly instead of re-placing
            // it every tick.
            if (Boolean.getBoolean("stellarascent.hugeClientProgressiveHorizon")) {
                SurfaceTerrainHorizon.validateMorph();
                stage = 12;
                ticks = 0;
                ready = false;
                run(mc, player -> view(player, 0, -10, -30, ice));
                return false;
            }
            if (Boolean.getBoolean("stellarascent.hugeClientOptimisationTerrain")) {
                stage = 10;
                ticks = 0;
                ready = false;
                run(mc, player -> view(player, 0, -10, -30, ice));
                return false;
            }
            stage = 2;
            ticks = 0;
            run(mc, player -> view(player, -13, 10, -13, ice));
        }
        // Stages 10 and 11 look level, at yaw 0 and then yaw 90, and each captures after 100
        // ticks. The rotation and the previous-tick rotation are both set every tick, so the frame
        // does not interpolate from an old angle.
        if (stage == 10 || stage == 11) {
            mc.player.setXRot(0.0F);
            mc.player.xRotO = 0.0F;
            mc.player.setYRot(stage == 10 ? 0.0F : 90.0F);
            mc.player.yRotO = mc.player.getYRot();
            if (ticks > 100) {
                capture(mc, stage == 10
                        ? "optimisation-terrain-ground-front.png"
                        : "optimisation-terrain-ground-side.png");
                if (stage == 11) {
                    HugeSurfaceRenderer.validateOptimisedCoverage();
                    return true;
                }
                stage = 11;
                ticks = 0;
            }
        }
        if (stage == 12) {
            mc.player.setXRot(0.0F);
            mc.player.xRotO = 0.0F;
            mc.player.setYRot(90.0F);
            mc.player.yRotO = 90.0F;
            // The ground capture also waits for the finest tile level; stage 13 then moves the
            // camera 300 blocks above the pad for the overhead view.
            if (ticks > 120 && SurfaceTerrainHorizon.finestReady()) {
                capture(mc, "progressive-horizon-ground.png");
                stage = 13;
                ticks = 0;
                run(mc, player -> view(player, 0, 300, -1, ice));
            }
        }
        if (stage == 13 && ticks > 100) {
            capture(mc, "progressive-horizon-overhead.png");
            StellarAscent.LOGGER.info("PROGRESSIVE HORIZON PASSED: two-block near samples, smooth height/colour morph, ground and overhead views, {} cached tiles", SurfaceTerrainHorizon.visibleTiles());
            return true;
        }

        // Default path: stages 2 to 4 capture the pad from two diagonal corners and from above,
        // and the ready loop holds each view for 60 ticks.
        if (stage == 2 && ticks > 60) {
            capture(mc, "dev98-ice-angle-a.png");
            stage = 3;
            ticks = 0;
            run(mc, player -> view(player, 13, 10, 13, ice));
        }
        if (stage == 3 && ticks > 60) {
            capture(mc, "dev98-ice-angle-b.png");
            stage = 4;
            ticks = 0;
            run(mc, player -> view(player, 0, 28, 1, ice));
        }
        if (stage == 4 && ticks > 60) {
            capture(mc, "dev98-ice-above.png");
            // ready is cleared so the player is no longer re-placed, and a pitch of -65, which
            // looks upward, is then held on the client through stage 5.
            ready = false;
            mc.player.setXRot(-65.0F);
            mc.player.xRotO = -65.0F;
            stage = 5;
            ticks = 0;
        }
        if (stage == 5) {
            mc.player.setXRot(-65.0F);
            mc.player.xRotO = -65.0F;
        }

        // After the cloud capture, stage 8 waits while the player is sent 4096 blocks along both x
        // and z of the source grid; the arrival callback starts stage 9.
        if (stage == 5 && ticks > 40) {
            capture(mc, "dev174-cloud-layer.png");
            stage = 8;
            ticks = 0;
            run(mc, player -> {
                HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
                BlockPos at = habitat.source(player.position());
                HugeWorldRuntime.portalSite(player, habitat.planet(), CubeSurface.Face.TOP,
                        at.getX() + 4096, at.getZ() + 4096, false)
                        .thenAccept(point -> player.server.execute(() ->
                                HugeWorldRuntime.portalArrival(player, habitat.planet(), point, arrived -> {
                                    stage = 9;
                                    ticks = 0;
                                })))
                        .exceptionally(error -> {
                            failure = error;
                            return null;
                        });
            });
        }
        // Stage 9 needs 160 ticks and rebuilt near detail at the new site before it captures.
        // Stage 6 then waits for a trip to the first registry entry that is an airless moon;
        // orElseThrow fails the run if there is none.
        if (stage == 9 && ticks > 160 && SurfaceTerrainHorizon.detailReady()) {
            capture(mc, "dev182-teleport-horizon.png");
            StellarAscent.LOGGER.info("TELEPORT HORIZON PASSED: nearby detail rebuilt after 4096-block relocation; tiles={}",
                    SurfaceTerrainHorizon.drawnTiles());
            stage = 6;
            ticks = 0;
            run(mc, player -> {
                moonPlanet = UniverseRegistry.entries().stream()
                        .filter(entry -> entry.spec().kind() == UniverseCatalog.Kind.MOON
                                && PlanetEnvironment.of(entry.spec()).airless())
                        .mapToInt(UniverseRegistry.Entry::planet).findFirst().orElseThrow();
                HugeWorldRuntime.portalSite(player, moonPlanet, CubeSurface.Face.TOP, 0, 0, false)
                        .thenAccept(point -> player.server.execute(() -> {
                            // portalArrival runs in a separate server task, so its errors are
                            // caught here; the exceptionally handler below only sees failures of
                            // the future chain.
                            try {
                                HugeWorldRuntime.portalArrival(player, moonPlanet, point, arrived -> {
                                    stage = 7;
                                    ticks = 0;
                                });
                            } catch (Throwable error) {
                                failure = error;
                            }
                        }))
                        .exceptionally(error -> {
                            failure = error;
                            return null;
                        });
            });
        }
        // The client must report the moon as its active planet with detail ready. From tick 121
        // the camera tilts 5 degrees down, and the capture follows once ticks exceed 140. If the
        // condition lapses, neither step runs on that tick.
        if (stage == 7 && ticks > 120 && ClientHugeWorld.active().planet() == moonPlanet
                && SurfaceTerrainHorizon.detailReady()) {
            mc.player.setXRot(5.0F);
            mc.player.xRotO = 5.0F;
            if (ticks > 140) {
                capture(mc, "dev174-moon-surface.png");
                StellarAscent.LOGGER.info("MOON HORIZON PASSED: planet={} altitude={} tiles={}", moonPlanet,
                        ClientHugeWorld.altitude(mc.player.position(), 1.0F), SurfaceTerrainHorizon.drawnTiles());
                return true;
            }
        }
        return false;
    }

    /**
     * Places the player dx, dy, dz from center, aimed at the point two blocks above center. Both
     * points pass from body space into scene space, so the angles follow the planet frame. Yaw is
     * atan2(-x, z) and pitch is -atan2(y, horizontal length) of the delta, in degrees. If the
     * frame leaves the axes unchanged, view(0, 24, -30) gives delta (0, -22, 30), yaw 0 and pitch
     * about 36.3, looking down. Velocity is zeroed so the player does not drift from the placed
     * point.
     */
    private static void view(ServerPlayer player, int dx, int dy, int dz, BlockPos center) {
        cameraX = dx;
        cameraY = dy;
        cameraZ = dz;
        HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
        Vector3d origin = habitat.frame().bodyToScene(habitat.bodyPoint(center.offset(dx, dy, dz)));
        Vector3d target = habitat.frame().bodyToScene(habitat.bodyPoint(center.above(2)));
        Vector3d delta = target.sub(origin);
        float yaw = (float) Math.toDegrees(Math.atan2(-delta.x, delta.z));
        float pitch = (float) Math.toDegrees(-Math.atan2(delta.y, Math.hypot(delta.x, delta.z)));
        TravelTeleport.move(player, origin.x, origin.y, origin.z, yaw, pitch);
        player.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Saves the main render target as a screenshot with the given name under the game directory;
     * the status message is discarded.
     */
    private static void capture(Minecraft mc, String name) {
        Screenshot.grab(mc.gameDirectory, name, mc.getMainRenderTarget(), message -> { });
    }

    /**
     * Queues action on the integrated server thread and looks the player up by UUID when it runs.
     * Any throwable is kept in failure, so the next client tick rethrows it on the client thread.
     * Requires a single-player server.
     */
    private static void run(Minecraft mc, Consumer<ServerPlayer> action) {
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try {
                action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Throwable error) {
                failure = error;
            }
        });
    }
}
