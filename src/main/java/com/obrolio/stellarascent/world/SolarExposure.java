/*
 * Works out how many FE/tick one fixed solar panel makes this tick. It finds the panel's world
 * position and facing, moving both into world space when the panel rides a Sable sub-level. It
 * then finds where the sun is. When a surface habitat, a ship's solar frame or, failing those, the
 * nearest player within 4096 blocks gives a place in the star system, it uses the simulated star;
 * otherwise it uses the vanilla sun angle and rain. A block raycast toward the sun decides
 * shading, and `output` turns incidence, transmission and flux into an integer.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.SkyBodyLighting;
import com.obrolio.stellarascent.universe.StellarClimate;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.huge.HugeEcology;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.HugeWorldFormat;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.StellarSizes;
import com.obrolio.stellarascent.world.huge.WorldScale;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Comparator;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Solar insolation for fixed panels. Every cosine is clamped: a panel is a
 * one-sided flat plate and never produces from the far side.
 */
public final class SolarExposure {
    /** FE/tick of one panel facing the source at one AU with full transmission. */
    public static final double PEAK = 2.0;

    /** Panel output from incidence, transmission and source flux at the given distance. */
    public static int output(double incidence, double transmission, double luminosity, double distanceAU) {
        // Summing the four inputs catches any NaN or infinity in a single test, and a distance of
        // zero or less would divide by zero below.
        if (!Double.isFinite(incidence + transmission + luminosity + distanceAU) || distanceAU <= 0)
            return 0;
        double geometry = Math.clamp(incidence, 0, 1);
        double clear = Math.clamp(transmission, 0, 1);
        // Inverse-square flux is capped at 4, so output never exceeds 8 FE/tick; e.g. luminosity 1
        // at 0.4 AU gives 6.25, which is clamped to 4.
        double source = Math.clamp(luminosity / (distanceAU * distanceAU), 0, 4.0);
        // Example: incidence 0.5, transmission 1, luminosity 1 and distance 2 AU give 2 × 0.5 ×
        // 0.25 = 0.25, which rounds to 0.
        return (int) Math.round(PEAK * geometry * clear * source);
    }

    private static Vec3 vec(Vector3d value) {
        return new Vec3(value.x, value.y, value.z);
    }

    /** Current FE/tick of one panel, zero when shaded or facing away from the sun. */
    public static int production(ServerLevel level, SolarPanelBlockEntity panel) {
        Vec3 normal = Vec3.atLowerCornerOf(panel.getBlockState().getValue(BlockStateProperties.FACING).getNormal());
        // The sample point sits 1/64 block from the block centre along the facing normal.
        Vec3 local = Vec3.atCenterOf(panel.getBlockPos()).add(normal.scale(0.015625));
        ServerSubLevel ship = Sable.HELPER.getContaining(panel) instanceof ServerSubLevel owned ? owned : null;
        // On a sub-level both the point and the normal are carried through the ship's logical
        // pose, so the sun test uses the panel's real world orientation.
        Vec3 world = ship == null ? local : ship.logicalPose().transformPosition(local);
        Vec3 sky = ship == null ? normal
                : vec(ship.logicalPose().orientation().transform(new Vector3d(normal.x, normal.y, normal.z)));

        Vec3 sunDirection;
        double transmission = 1;
        double luminosity = 1;
        double distance = 1;
        Vec3 worldAU = null;
        Quaterniond frameToCosmic = null;
        int arrivalSystem = -1;
        int arrivalBody = -1;

        HugeWorldRuntime.Habitat habitat = HugeEcology.atBlock(level, panel.getBlockPos());
        if (habitat != null) {
            HugeSurfaceFrame frame = habitat.frame();
            worldAU = vec(frame.sceneToAU(new Vector3d(world.x, world.y, world.z)));
            frameToCosmic = frame.sceneToCosmic();
            UniverseRegistry.Entry arrival = UniverseRegistry.entry(habitat.planet());
            arrivalSystem = arrival.system();
            arrivalBody = arrival.body();
        } else if (ship != null) {
            HugeShipPhysics.Frame carrier = HugeShipPhysics.solarFrame(level, world, ship);
            if (carrier != null) {
                worldAU = vec(carrier.frame().sceneToAU(new Vector3d(world.x, world.y, world.z)));
                frameToCosmic = carrier.frame().sceneToCosmic();
                arrivalSystem = UniverseRegistry.entry(carrier.planet()).system();
            }
        }
        // This is the last source for a system position: a panel with no player within 4096 blocks
        // (squared distance above 4096²) makes nothing at all.
        if (worldAU == null && HugeWorldFormat.enabled(level) && UniverseRegistry.catalog() != null) {
            ServerPlayer closest = level.players().stream()
                    .min(Comparator.comparingDouble(player -> player.position().distanceToSqr(world))).orElse(null);
            if (closest == null || closest.position().distanceToSqr(world) > 4096D * 4096D)
                return 0;
            frameToCosmic = UniverseTravel.sceneToCosmic(closest);
            // The panel's block offset from the player is rotated into cosmic axes and scaled from
            // scene blocks to AU, then added to the player's observer position.
            worldAU = UniverseTravel.observer(closest).add(UniverseTravel.rotate(frameToCosmic,
                    world.subtract(closest.position())).scale(UniverseTravel.flightSceneScale(closest)
                    / WorldScale.HUGE.blocksPerAU()));
            arrivalSystem = UniverseTravel.system(closest);
        }
        if (worldAU != null) {
            UniverseSavedData data = UniverseSavedData.get(level);
            UniverseCatalog.SystemSpec system = data.catalog().system(arrivalSystem);
            int count = system.bodies().size();
            Vec3[] au = new Vec3[count];
            double[] radii = new double[count];
            for (int i = 0; i < count; i++) {
                // Each body's position is sampled at the current game time. Bodies without mass
                // keep radius 0 in the occluder list.
                OrbitalGravity.State state = data.bodyNow(arrivalSystem, i, level.getGameTime());
                au[i] = CollisionPhysics.position(state);
                if (state.mass() > 0) radii[i] = StellarSizes.radiusAU(system.bodies().get(i), true);
            }
            // Index 0 is treated as the star, so the system yields nothing when that body has no
            // radius.
            if (radii[0] <= 0) return 0;
            Vec3 starRay = au[0].subtract(worldAU);
            distance = starRay.length();
            // This applies only in a habitat (arrivalBody stays -1 otherwise). If the panel lies
            // on the hemisphere of its planet facing away from the star, it is in night.
            if (arrivalBody >= 0 && worldAU.subtract(au[arrivalBody]).dot(starRay) <= 0) return 0;
            transmission = new SkyBodyLighting(au, radii).sunlight(worldAU, arrivalBody);
            // The conjugate maps the cosmic star direction back into scene axes, which is the
            // frame that `sky` and the raycast use.
            sunDirection = UniverseTravel.rotate(new Quaterniond(frameToCosmic).conjugate(), starRay.normalize());
            luminosity = StellarClimate.luminosity(system.bodies().getFirst());
        } else {
            if (!level.dimensionType().hasSkyLight()) return 0;
            float celestial = level.getSunAngle(1);
            // The vanilla sun moves in the x-y plane, and a non-positive y means it is below the
            // horizon.
            sunDirection = new Vec3(-Math.sin(celestial), Math.cos(celestial), 0);
            if (sunDirection.y <= 0) return 0;
            transmission = 1 - level.getRainLevel(1);
        }
        // Skips the raycast when the panel would round to zero anyway.
        if (output(sky.dot(sunDirection), transmission, luminosity, distance) == 0) return 0;

        // The ray starts 0.02 past the sample point and runs 256 blocks toward the sun. Any
        // collider block or fluid it hits shades the panel completely.
        Vec3 from = world.add(sunDirection.scale(0.02));
        Vec3 to = from.add(sunDirection.scale(256.0));
        HitResult hit = LoadedRaycast.clip(level, new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY, (Entity) null));
        if (hit.getType() != HitResult.Type.MISS) return 0;

        return output(sky.dot(sunDirection), transmission, luminosity, distance);
    }

    /**
     * Holds only static helpers and is never instantiated.
     */
    private SolarExposure() {}
}
