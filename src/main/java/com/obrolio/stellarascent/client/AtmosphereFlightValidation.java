/*
 * Drives an end-to-end atmosphere check from the client tick. Once a local huge-world body is
 * loaded, it hands verify to the integrated server thread, which measures real propeller thrust
 * under a thin and a dense generated atmosphere and then takes a planet scan. The result, or any
 * throwable, comes back through the volatile scan and failure fields, which tick polls on every
 * call. With a scan in hand, tick opens the scanner screen, scrolls its trait rail, saves a
 * screenshot and confirms the rows scrolled, returning true only after all of that passed.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.AtmosphereModel;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.StellarClimate;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.discovery.DiscoveryService;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.mojang.blaze3d.platform.NativeImage;

import dev.ryanhcode.sable.api.block.propeller.BlockEntityPropeller;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.joml.Vector3d;

final class AtmosphereFlightValidation {
    /**
     * Set once so the server task is queued a single time per run.
     */
    private static boolean started;
    /**
     * Written on the server thread and read on the client thread, hence volatile; non-null means
     * verify finished successfully.
     */
    private static volatile CompoundTag scan;
    /**
     * A throwable from verify is parked here and rethrown on the next client tick, so a
     * server-side failure still stops the run.
     */
    private static volatile Throwable failure;
    private static AlienScannerScreen screen;
    /**
     * Counts client ticks since the scanner screen opened; it times the scroll, the screenshot and
     * the final check.
     */
    private static int shown;

    static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Procedural atmosphere fixture", failure);
        if (scan != null) {
            if (screen == null) {
                // Each required row must both exist and carry a hover event, so a density or
                // thickness trait without hover text fails here.
                List<Component> traits = DiscoveryBodyPortrait.traits(scan);
                for (String label : List.of("Surface air density:", "Atmosphere thickness:"))
                    if (traits.stream().noneMatch(t -> t.getString().startsWith(label) && t.getStyle().getHoverEvent() != null))
                        throw new IllegalStateException("Celestial scanner omitted " + label);
                screen = new AlienScannerScreen(scan);
                mc.setScreen(screen);
            }
            shown++;
            // On the fifth tick after opening, scrolls five notches down at a point 8 pixels from
            // the rail's x and 8 below its top.
            if (shown == 5)
                screen.mouseScrolled(screen.traitRailX() - 8, screen.traitRailTop() + 8, 0, -5);
            // The tick-15 screenshot records the scrolled state; an IOException from writing it
            // aborts the run.
            if (shown == 15)
                try (NativeImage image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
                    image.writeToFile(mc.gameDirectory.toPath().resolve("procedural-atmosphere-scanner.png"));
                } catch (IOException error) {
                    throw new IllegalStateException(error);
                }
            // Before tick 20 the run keeps waiting; after that the rail must have positive height
            // and a positive scroll offset, showing the rows overflowed and the earlier scroll
            // moved them.
            if (shown < 20) return false;
            if (screen.traitRailBottom() <= screen.traitRailTop() || screen.traitScroll() <= 0)
                throw new IllegalStateException("Scanner atmospheric rows did not scroll");
            StellarAscent.LOGGER.info("PLANET ATMOSPHERE SCANNER UI PASSED: native rendered celestial scanner, density/thickness hover text, wrapped scrollable rows");
            return true;
        }
        // The UUID is captured here and the player is looked up again on the server thread,
        // because verify needs the ServerPlayer rather than the client entity.
        if (!started && mc.player != null && ClientUniverse.active() && ClientHugeWorld.local()
                && !ClientUniverse.entering() && ClientHugeWorld.body() != null) {
            started = true;
            UUID id = mc.player.getUUID();
            var server = mc.getSingleplayerServer();
            server.execute(() -> {
                try {
                    scan = verify(server.getPlayerList().getPlayer(id));
                } catch (Throwable error) {
                    failure = error;
                }
            });
        }
        return false;
    }

    /**
     * Runs on the server thread and returns the thin planet's discovery scan once the propeller
     * and scan checks pass; any mismatch throws IllegalStateException.
     */
    static CompoundTag verify(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        HugeWorldRuntime.tick(level);
        // Snapshot of the published frames: the template for the test frames and what the finally
        // block restores.
        List<HugeShipPhysics.Frame> previous = HugeShipPhysics.frames(level);
        // The player's own frame supplies the geometry, field and motion copied into each test
        // frame; orElseThrow fails if the player has none.
        HugeShipPhysics.Frame source = previous.stream().filter(f -> f.id().equals(HugeWorldRuntime.frameId(player))).findFirst().orElseThrow();
        UniverseRegistry.Entry thin = null, dense = null;
        // Scans systems 16 through 149 and stops after the first system in which both were found;
        // an earlier match is never replaced. Thin means pressure in [0.08, 0.25) with depth below
        // 0.5; dense means pressure above 1.5 and depth above 1.5.
        for (int system = 16; system < 150 && (thin == null || dense == null); system++)
            for (UniverseRegistry.Entry entry : UniverseRegistry.inSystem(system)) {
                if (entry.spec().kind() != UniverseCatalog.Kind.PLANET) continue;
                PlanetEnvironment p = PlanetEnvironment.of(entry.spec());
                if (thin == null && p.pressure() >= 0.08 && p.pressure() < 0.25 && p.atmosphereDepth() < 0.5) thin = entry;
                if (dense == null && p.pressure() > 1.5 && p.atmosphereDepth() > 1.5) dense = entry;
            }
        if (thin == null || dense == null) throw new IllegalStateException("Fixture did not find thin and dense procedural planets");

        double[] surface = new double[2], aloft = new double[2];
        int trial = 0;
        try {
            for (UniverseRegistry.Entry entry : List.of(thin, dense)) {
                PlanetEnvironment profile = PlanetEnvironment.of(entry.spec());
                HugeSurfaceFrame frame = source.frame();
                double radius = frame.patch().surface().halfExtent();
                // Publishes a single copy of the player's frame carrying the candidate's profile,
                // with 1 and 288 in the slots that outerAltitude and density also receive below,
                // so expected and measured values share their inputs.
                HugeShipPhysics.publish(level, List.of(new HugeShipPhysics.Frame(source.id(), source.planet(),
                        frame, source.field(), source.age(), source.center(), source.omega(), source.gravity(),
                        1, profile, 288, source.centerAcceleration())));
                double outer = AtmosphereModel.outerAltitude(profile, 1, 288, radius);
                for (CubeSurface.Face face : CubeSurface.Face.values())
                    for (double altitude : new double[] {0, 1000, outer * 0.5, outer + 8}) {
                        var scene = frame.bodyToScene(face.toBody(0, radius + altitude, 0));
                        BlockPos block = BlockPos.containing(scene.x, scene.y, scene.z);
                        // Downward propeller at full thrust, placed at the sampled altitude
                        BlockEntityPropeller propeller = new BlockEntityPropeller() {
                            @Override public Direction getBlockDirection() { return Direction.DOWN; }
                            @Override public double getAirflow() { return 0; }
                            @Override public double getThrust() { return 1000; }
                            @Override public boolean isActive() { return true; }
                            @Override public Level getLevel() { return level; }
                            @Override public BlockPos getBlockPos() { return block; }
                        };
                        // The expected density uses the height of the block centre, not the
                        // requested altitude, because BlockPos.containing floors the scene
                        // position and the block can sit slightly off that altitude.
                        var exact = new Vector3d(block.getX() + .5, block.getY() + .5, block.getZ() + .5);
                        double height = frame.patch().surface().fromBody(frame.sceneToBody(exact)).height();
                        // Expected thrust is 1000 times the dimension's base pressure (1.0 when
                        // unset) times the model density; for example, density 0.1 with base 1.0
                        // gives 100, and the propeller must match within 1e-6.
                        double expected = 1000 * DimensionPhysicsData.getDefault(level).basePressure().orElse(1.0)
                            * AtmosphereModel.density(profile, 1, 288, height, radius);
                        // Only the magnitude is compared, since a downward propeller's scaled
                        // thrust may carry a sign.
                        double actual = Math.abs(propeller.getScaledThrust());
                        if (Math.abs(expected - actual) > 1e-6) throw new IllegalStateException("Generated atmosphere bypassed native propeller thrust: " + expected + " vs " + actual);
                        // Only the TOP face's ground and 1000-block samples are kept for the
                        // thin-versus-dense comparison.
                        if (face == CubeSurface.Face.TOP && altitude == 0) surface[trial] = actual;
                        if (face == CubeSurface.Face.TOP && altitude == 1000) aloft[trial] = actual;
                    }
                StellarAscent.LOGGER.info("PROCEDURAL PROPELLER ATMOSPHERE PASSED: planet={} pressure={} depth={} outer={} surfaceThrust={} altitude1000Thrust={} six faces",
                    entry.spec().name(), profile.pressure(), profile.atmosphereDepth(), outer, surface[trial], aloft[trial]);
                trial++;
            }
            // Index 0 holds the thin planet and 1 the dense one. Thin thrust must stay below a
            // fifth of dense at both heights; for example, a dense surface value of 800 requires
            // thin below 160.
            if (surface[0] >= surface[1] * .2 || aloft[0] >= aloft[1] * .2)
                throw new IllegalStateException("Thin air did not substantially reduce real propeller thrust");
        } finally {
            // Restores the original frames even when a check threw, so the test frames never
            // outlive verify.
            HugeShipPhysics.publish(level, previous);
        }

        CompoundTag scan = DiscoveryService.body(player, thin);
        PlanetEnvironment profile = PlanetEnvironment.of(thin.spec());
        // Thickness is recomputed from the planet's own gravity and the scan's temperature and
        // radius, and must equal the scanned value exactly, with no tolerance.
        double expected = AtmosphereModel.outerAltitude(profile, StellarClimate.gravity(thin.spec()),
            scan.getDouble("Temperature"), scan.getDouble("Radius"));
        if (!scan.contains("AirDensity") || scan.getDouble("AtmosphereThickness") != expected)
            throw new IllegalStateException("Planet scanner disagrees with flight atmosphere");
        StellarAscent.LOGGER.info("PROCEDURAL ATMOSPHERE SCAN PASSED: {} surfaceDensity={} thickness={} blocks",
                thin.spec().name(), scan.getDouble("AirDensity"), expected);
        return scan;
    }

    private AtmosphereFlightValidation() {}
}
