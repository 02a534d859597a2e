/*
 * Checks that the physics engine's air model on the player's planet matches the mod's atmosphere
 * model. Pressure is sampled on all six cube faces at fixed heights, and then a thruster near the
 * surface is tested. An optional propulsion mod is checked through reflection, only when it is
 * loaded. Any mismatch throws with the values involved.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.AtmosphereModel;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.StellarClimate;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;

import dev.ryanhcode.sable.api.block.propeller.BlockEntityPropeller;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

import org.joml.Vector3d;

final class HugeAtmosphereValidation {
    static void verify(ServerPlayer p) throws Exception {
        // Ticks the runtime first so the validation frame reflects the current state.
        HugeWorldRuntime.tick(p.serverLevel());
        HugeSurfaceFrame frame = HugeWorldRuntime.validationFrame(p);

        UniverseCatalog.BodySpec spec = UniverseRegistry.entry(UniverseTravel.planet(p)).spec();
        PlanetEnvironment env = PlanetEnvironment.of(spec);

        // Sable's air pressure on every face and height must equal the atmosphere
        // model's density times the dimension's base pressure.
        UniverseRegistry.Entry entry = UniverseRegistry.entry(UniverseTravel.planet(p));
        double temp = StellarClimate.temperature(UniverseSavedData.get(p.serverLevel()), entry);
        double g = StellarClimate.gravity(spec);
        double surface = frame.patch().surface().halfExtent();
        // A dimension with no configured base pressure is treated as 1.0, so the expected value is
        // then the bare density.
        double base = DimensionPhysicsData.getDefault(p.level()).basePressure()
                .orElse(1.0);
        for (CubeSurface.Face face : CubeSurface.Face.values()) for (double h : new double[]
                {0, 328.0, 2200, 8000, AtmosphereModel.outerAltitude(env, g, temp, surface) + 1}) {
            // Each face's body-space point for the given height above the surface is turned into
            // scene coordinates, where the pressure is queried.
            Vector3d scene = frame.bodyToScene(face.toBody(0, surface + h, 0));
            double expected = base * AtmosphereModel.density(env, g, temp, h, surface);
            double actual = DimensionPhysicsData.getAirPressure(p.level(), scene);
            // A tolerance of 1e-8 allows only rounding differences between the two computations.
            if (Math.abs(expected - actual) > 1e-8) throw new IllegalStateException(
                    "Wrong body/face air pressure: " + spec.name() + " " + face
                            + " height=" + h + " expected=" + expected + " got=" + actual);
        }

        Vector3d above = frame.bodyToScene(frame.patch().face().toBody(0, surface + 328, 0));
        BlockPos position = BlockPos.containing(above.x, above.y, above.z);
        BlockEntityPropeller prop = new BlockEntityPropeller() {
            public Direction getBlockDirection() { return Direction.DOWN; }
            public double getAirflow() { return 0; }
            public double getThrust() { return 1000; }
            public boolean isActive() { return true; }
            public Level getLevel() { return p.level(); }
            public BlockPos getBlockPos() { return position; }
        };
        // Uses Sable's own propeller thrust scaling at that position.
        double thrust = prop.getScaledThrust();
        // An airless planet needs exactly zero thrust; with air, at least 100 of the raw 1000 must
        // remain.
        if (env.airless() ? thrust != 0 : Math.abs(thrust) < 100) {
            throw new IllegalStateException("Propeller vacuum/air thrust incorrect: " + thrust);
        }

        if (ModList.get().isLoaded("createpropulsion")) {
            Class<?> math = Class.forName(
                    "dev.propulsionteam.propulsionsimulated.content.thruster.AtmosphericThrustMath");
            Method factor = math.getDeclaredMethod("calculateFactor", boolean.class, double.class,
                    double.class);
            factor.setAccessible(true);
            // The factor is read for both engine types, ion and not ion, with the same arguments,
            // and each must be at least 1.
            for (boolean ion : new boolean[] {false, true}) {
                if ((double) factor.invoke(null, ion, 0.0, 1.0) < 1.0) {
                    throw new IllegalStateException("Create Propulsion rocket/ion engine lost vacuum thrust");
                }
            }
        }
        StellarAscent.LOGGER.info(
                "HUGE ATMOSPHERE PASSED: {} pressure on all six faces from surface to exosphere; actual Sable propeller thrust {}; propulsion rocket/ion vacuum factors retained",
                spec.name(), thrust);
    }
}
