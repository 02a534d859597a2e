/*
 * Drives a staged client-tick test of alien biome palettes, biome scan counting, sleeping in a bed
 * on a moon, the accelerated sky and orbit playback during sleep, and leaving the bed. `tick`
 * moves through stages 0 to 3, resetting `ticks` on each change. Server-side work goes through
 * `run` or async callbacks, which set the volatile `ready` flag or store a `failure` that the next
 * tick rethrows. While stage 2 runs, `skyFrame` collects render samples that `validateSky` checks
 * at tick 220. `tick` returns true only when every stage has passed.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.discovery.BiomeSurvey;
import com.obrolio.stellarascent.world.discovery.DiscoveryData;
import com.obrolio.stellarascent.world.discovery.DiscoveryService;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.PlanetBiomes;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.Vec3;

final class BiomeCompatibilityValidation {
    /**
     * Stage 0 is setup, 1 waits for arrival, 2 covers sleeping and playback checks, and 3 follows
     * leaving the bed.
     */
    private static int stage;
    private static int ticks;
    private static int planet;
    /**
     * Written on the server thread and read by the client tick, hence volatile; it gates each
     * stage until its server work has finished.
     */
    private static volatile boolean ready;
    private static volatile Throwable failure;
    private static BlockPos bed;
    private static volatile boolean sleeping;
    private static volatile boolean woke;
    private static volatile double wakeDistance;
    private static int orbitBody;
    private static int orbitParent;
    private static long orbitTick;
    private static double orbitTime;
    private static Vec3 orbitStart;
    private static Vec3 orbitVelocity;
    /**
     * Starts as NaN so the first warm-up sample's `dt` is NaN, `dt > 1.0E-6` is false, and that
     * sample never counts as accelerated.
     */
    private static double warmClock = Double.NaN;
    private static double warmSimulation;
    /**
     * Negative means no current run of 20x samples; otherwise it holds the render-clock time at
     * which the unbroken 20x run began.
     */
    private static double steadySleep = -1.0;
    private static boolean orbitStarted;
    private record SkySample(double wall, double transport, double simulation, Vec3 direction) {
    }
    private static final List<SkySample> skyFrames = new ArrayList<>();

    /**
     * Keeps at most one sample per distinct presentation time, and only in stage 2 after the orbit
     * baseline is taken, between ticks 60 and 220.
     */
    static void skyFrame(Vec3 direction) {
        if (stage != 2 || !ready || !orbitStarted || ticks < 60 || ticks > 220) {
            return;
        }
        double wall = StellarRenderClock.presentationTime();
        if (!skyFrames.isEmpty() && skyFrames.getLast().wall() == wall) {
            return;
        }
        skyFrames.add(new SkySample(
                wall,
                StellarRenderClock.seconds(),
                ClientUniverse.simulationTime(),
                direction.normalize()));
    }

    /**
     * Dumps every sample to a CSV file in the working directory, then measures simulation rate and
     * galaxy angular speed over consecutive frame pairs.
     */
    private static void validateSky() throws IOException {
        Files.write(Path.of("sleep-sky-frames.csv"), skyFrames.stream()
                .map(s -> s.wall() + "," + s.transport() + "," + s.simulation()
                        + "," + s.direction().x + "," + s.direction().y + "," + s.direction().z)
                .toList());
        double minimum = Double.POSITIVE_INFINITY;
        double maximum = 0.0;
        double angularMin = Double.POSITIVE_INFINITY;
        double angularMax = 0.0;
        int checked = 0;
        for (int i = 1; i < skyFrames.size(); i++) {
            SkySample a = skyFrames.get(i - 1);
            SkySample b = skyFrames.get(i);
            double dt = b.transport() - a.transport();
            // Skips pairs with near-zero transport time, which would blow up the division, and
            // pairs more than 0.15 s of wall time apart, such as those spanning a hitch.
            if (dt < 1.0E-6 || b.wall() - a.wall() > 0.15) {
                continue;
            }
            // For example, simulation advancing 0.4 over a transport dt of 0.02 gives a rate of
            // 20.
            double rate = (b.simulation() - a.simulation()) / dt;
            minimum = Math.min(minimum, rate);
            maximum = Math.max(maximum, rate);
            // The angle is atan2(|a×b|, a·b), which stays accurate for the tiny per-frame angles
            // where acos loses precision.
            double angular = Math.atan2(a.direction().cross(b.direction()).length(), a.direction().dot(b.direction())) / dt;
            angularMin = Math.min(angularMin, angular);
            angularMax = Math.max(angularMax, angular);
            checked++;
        }
        require(checked > 80, "enough actual rendered sleep frames: " + checked);
        require(minimum > 18.0 && maximum < 22.0,
                "no rush/stop in sleep playback: " + minimum + ".." + maximum);
        // A ratio above 0.85 means the slowest galaxy motion is within 15% of the fastest.
        require(angularMin > 0.0 && angularMin / angularMax > 0.85,
                "projected distant galaxy has continuous speed: " + angularMin + ".." + angularMax);
        StellarAscent.LOGGER.info("BED GALAXY SMOOTHNESS PASSED: {} rendered frames, simulation rate={}..{}, galaxy angular speed={}..{} per transport second",
                checked, minimum, maximum, angularMin, angularMax);
    }

    /**
     * Returns false while the test is still in progress and true once it finishes; any failure
     * recorded on the server thread is rethrown first.
     */
    static boolean tick(Minecraft mc) throws IOException {
        if (failure != null) throw new IllegalStateException("Biome/bed fixture", failure);
        // Ticks are not counted while there is no player, the huge world is not local, or the
        // universe is still entering.
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        // Stops the game from pausing when the window loses focus, so ticks keep advancing
        // unattended.
        mc.options.pauseOnLostFocus = false;
        ticks++;
        if (stage == 0 && ticks > 100) {
            TerrainBackdrop.validate();
            HugeSurfaceRenderer.validateCreatureOcclusion();
            stage = 1; ticks = 0;
            run(mc, p -> {
                p.setGameMode(GameType.CREATIVE); p.getAbilities().flying = true; p.onUpdateAbilities();
                // Records whether any biome registry key uses the "biomesoplenty" namespace;
                // optional entries are required only in that case.
                boolean bop = p.registryAccess().registryOrThrow(Registries.BIOME).keySet().stream().anyMatch(k -> k.getNamespace().equals("biomesoplenty"));
                int optional = 0;
                int checked = 0;
                for (var e : UniverseRegistry.entries()) {
                    if (e.spec().kind() != UniverseCatalog.Kind.PLANET && e.spec().kind() != UniverseCatalog.Kind.MOON) continue;
                    var palette = PlanetBiomes.roster(p.registryAccess(), PlanetEnvironment.of(e.spec()));
                    // Planet 0 must use only "minecraft:" ids. Other bodies may have at most 9
                    // surface biomes, and their "biomesoplenty:" ids are counted.
                    if (e.planet() == 0) require(palette.values().stream().flatMap(Set::stream).allMatch(id -> id.startsWith("minecraft:")), "Aster has only vanilla biomes");
                    else {
                        require(palette.get(PlanetBiomes.Layer.SURFACE).size() <= 9, "finite alien surface roster");
                        optional += palette.values().stream().flatMap(Set::stream).filter(id -> id.startsWith("biomesoplenty:")).count();
                    }
                    checked++;
                }
                require(!bop || optional > 0, "optional BOP biome palettes are used");
                StellarAscent.LOGGER.info("BIOME PALETTES PASSED: {} bodies, BOP={}, {} optional entries, Aster vanilla", checked, bop, optional);
                // Picks the first moon with a nonzero planet id in the player's current system;
                // orElseThrow ends up in `failure` through `run`.
                planet = UniverseRegistry.entries().stream()
                        .filter(e -> e.planet() != 0 && e.system() == UniverseTravel.system(p) && e.spec().kind() == UniverseCatalog.Kind.MOON)
                        .findFirst().orElseThrow().planet();
                // The site lookup is async, so arrival is scheduled back onto the server thread.
                // `ready` is set only by the arrival callback, and any exception is stored in
                // `failure`.
                HugeWorldRuntime.portalSite(p, planet, CubeSurface.Face.WEST, 0, 0, false)
                        .thenAccept(point -> p.server.execute(() -> HugeWorldRuntime.portalArrival(p, planet, point, arrival -> ready = true)))
                        .exceptionally(t -> { failure = t; return null; });
            });
        }
        // Waits both for arrival and for more than 180 ticks after stage 1 began.
        if (stage == 1 && ready && ticks > 180) {
            // Clearing `ready` makes the later stage-2 steps wait until the bed setup below has
            // run.
            stage = 2; ticks = 0; ready = false;
            run(mc, p -> {
                var h = HugeWorldRuntime.habitat(p); require(h.planet() == planet, "on alien planet");
                BlockPos at = h.source(p.position());
                bed = h.plot(at);
                h.scene().prepareArrival(() -> {
                    // Clears a 7×7 area five blocks high, with a stone floor at y −1 and air from
                    // 0 to 3: 245 setBlock calls with flag 3. The bed head then goes at `bed`,
                    // with its foot to the south, facing north.
                    for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) for (int y = -1; y <= 3; y++)
                        p.serverLevel().setBlock(h.plot(at.offset(x, y, z)), (y < 0 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 3);
                    p.serverLevel().setBlock(bed, Blocks.RED_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.NORTH).setValue(BedBlock.PART, BedPart.HEAD), 3);
                    p.serverLevel().setBlock(bed.south(), Blocks.RED_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.NORTH), 3);
                });
                h.scene().flushPackets(128);
                CompoundTag scan = BiomeSurvey.scan(p, h, bed.below());
                // The same scan is observed twice so the `Found` check below proves that a repeat
                // scan is not counted again.
                DiscoveryService.observed(p, scan.getString("Id"), "biome", scan.getString("Name"), scan, false);
                DiscoveryService.observed(p, scan.getString("Id"), "biome", scan.getString("Name"), scan, false);
                CompoundTag body = DiscoveryService.body(p, UniverseRegistry.entry(planet));
                DiscoveryData data = DiscoveryData.get(p);
                CompoundTag record = data.observe(body.getString("Id"), "planet", body.getString("Name"), body, p.getUUID(), "Fixture", 0);
                BiomeSurvey.refresh(p, data, record);
                require(record.getCompound("Scan").getCompound("BiomeDiscovery").getInt("Found") == 1, "repeat biome scans count once");
                StellarAscent.LOGGER.info("BIOME SCAN PASSED: {}, counts={}", scan.getString("RegistryId"), record.getCompound("Scan").getCompound("BiomeDiscovery"));
                // Turns on space fly at speed 32, disables flight assist, zeroes motion and stops
                // creative flying before trying to sleep.
                SpaceData flight = SpaceData.load(p);
                flight.spaceFlyEnabled = true;
                flight.spaceFlySpeed = 32;
                flight.save(p);
                UniverseTravel.flightAssist(p, false);
                p.setDeltaMovement(Vec3.ZERO);
                p.getAbilities().flying = false; p.onUpdateAbilities();
                var result = p.startSleepInBed(bed);
                // `startSleepInBed` returns an Either, and a present right side means the player
                // is in bed.
                require(result.right().isPresent(), "enter alien bed: " + result);
                ready = true;
            });
        }
        // Records the server's sleep state at tick 30, before any leave action, for the check
        // after tick 240.
        if (stage == 2 && ready && ticks == 30) {
            run(mc, p -> {
                sleeping = p.isSleeping();
                StellarAscent.LOGGER.info("BED PRE-WAKE: sleeping={}, pos={}, bed={}", sleeping, p.position(), p.getSleepingPos());
            });
        }
        if (stage == 2 && ready && ticks == 40) {
            // Hold at this tick until the sleep time-lapse has run steadily at 20x before sampling the orbit.
            double clock = StellarRenderClock.seconds();
            double simulation = ClientUniverse.simulationTime();
            // `dt` is the render-clock time since the previous call at this tick. For example,
            // simulation advancing 1.0 over 0.05 s is 20x and passes the 0.1 tolerance.
            double dt = clock - warmClock;
            boolean accelerated = dt > 1.0E-6
                    && Math.abs((simulation - warmSimulation) / dt - 20.0) < 0.1;
            if (!accelerated) {
                steadySleep = -1.0;
            } else if (steadySleep < 0.0) {
                steadySleep = clock;
            }
            warmClock = clock;
            warmSimulation = simulation;
            // Setting `ticks` to 39 makes the next tick return here at 40. Progress needs at least
            // 0.80 s of unbroken 20x samples, and any slower sample resets `steadySleep`.
            if (steadySleep < 0.0 || clock - steadySleep < 0.80) {
                ticks = 39;
                return false;
            }
            orbitStarted = true;
            var bodies = ClientUniverse.catalog().system(ClientUniverse.system()).bodies();
            // Takes the first planet, searching from index 1, and records its position and
            // velocity relative to its parent together with the game time and simulation time.
            orbitBody = java.util.stream.IntStream.range(1, bodies.size())
                    .filter(i -> bodies.get(i).kind() == UniverseCatalog.Kind.PLANET)
                    .findFirst().orElseThrow();
            orbitParent = bodies.get(orbitBody).parent();
            orbitTick = mc.level.getGameTime(); orbitTime = ClientUniverse.simulationTime();
            orbitStart = ClientUniverse.body(orbitBody).subtract(ClientUniverse.body(orbitParent));
            orbitVelocity = ClientUniverse.bodyVelocity(orbitBody).subtract(ClientUniverse.bodyVelocity(orbitParent));
        }
        if (stage == 2 && ready && ticks == 220) {
            validateSky();
            // The simulation time elapsed is divided by wall seconds derived from game ticks at 20
            // per second. `travel` compares the actual displacement with |v|·t: with |v| = 2 and t
            // = 100, a movement of 195 gives 0.975, which passes.
            double seconds = ClientUniverse.simulationTime() - orbitTime;
            double wall = (mc.level.getGameTime() - orbitTick) / 20.0;
            Vec3 movement = ClientUniverse.body(orbitBody).subtract(ClientUniverse.body(orbitParent)).subtract(orbitStart);
            double rate = seconds / wall;
            double travel = movement.length() / (orbitVelocity.length() * seconds);
            require(rate > 18.0 && rate < 22.0, "client sleep clock advances at 20x: " + rate);
            require(travel > 0.90 && travel < 1.10, "rendered planet follows its accelerated orbit: " + travel);
            StellarAscent.LOGGER.info("BED ORBIT PLAYBACK PASSED: rate={}, rendered travel ratio={}", rate, travel);
        }
        // Finds the leave button by matching its translated "multiplayer.stopSleeping" label and
        // presses it. The pose and the screen must change on that same tick.
        if (stage == 2 && ready && ticks > 240) {
            require(sleeping, "server remains in bed before leave"); require(mc.player.isSleeping(), "client is sleeping");
            StellarAscent.LOGGER.info("BED CLIENT: screen={}, pos={}", mc.screen == null ? "none" : mc.screen.getClass().getName(), mc.player.position());
            var leave = mc.screen.children().stream().filter(w -> w instanceof net.minecraft.client.gui.components.Button b && b.getMessage().getString().equals(Component.translatable("multiplayer.stopSleeping").getString())).findFirst().orElseThrow();
            ((net.minecraft.client.gui.components.Button) leave).onPress();
            require(!mc.player.isSleeping(), "leave bed changes the local pose immediately");
            require(!(mc.screen instanceof net.minecraft.client.gui.screens.InBedChatScreen), "leave bed closes the sleep screen immediately");
            stage = 3; ticks = 0;
        }
        if (stage == 3 && ticks == 30) run(mc, p -> {
            woke = !p.isSleeping(); var h = HugeWorldRuntime.habitat(p);
            // A missing habitat gives 1.0E9 so the check fails; otherwise this is the squared
            // distance to the bed centre after the body's logical pose is applied.
            wakeDistance = h == null ? 1.0E9
                    : h.source(p.position()).distSqr(h.source(h.scene().body().logicalPose().transformPosition(Vec3.atCenterOf(bed))));
            StellarAscent.LOGGER.info("BED POST-WAKE: awake={}, pos={}, distance={}", woke, p.position(), wakeDistance);
        });
        if (stage != 3 || ticks <= 70) return false;
        require(woke && !mc.player.isSleeping(), "leave bed exits on server and client");
        // The distance is squared, so below 100 means within 10 blocks of the bed.
        require(wakeDistance < 100, "wake up beside bed");
        StellarAscent.LOGGER.info("BED EXIT PASSED on alien planet {}", planet);
        return true;
    }
    private static void require(boolean ok, String message) { if (!ok) throw new IllegalStateException(message); }
    /**
     * Resolves the player by UUID on the server thread; any throwable is stored in `failure` and
     * surfaces on the next client tick.
     */
    private static void run(Minecraft mc, Consumer<ServerPlayer> action) {
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try { action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
            catch (Throwable t) { failure = t; }
        });
    }
}
