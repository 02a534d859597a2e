/*
 * Turns a saved discovery record into a navigation target and a display label. selectable gates
 * which records can be targeted, and both kind methods name what was found, the second one
 * rebuilding meteor rocks from world data. resolve works out a position and velocity for the
 * target. Black holes are placed relative to the current system's drifting centre, while asteroid
 * records are registered with MeteorCatalog and then resolved through RockDiscovery. Positions are
 * converted from AU to blocks, but velocities are returned unscaled.
 */
package com.obrolio.stellarascent.world.navigation;

import com.obrolio.stellarascent.universe.AsteroidCatalog;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.GalacticState;
import com.obrolio.stellarascent.universe.ImpactMaterial;
import com.obrolio.stellarascent.universe.MeteorCatalog;
import com.obrolio.stellarascent.universe.MeteorField;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.world.discovery.DiscoveryData;
import com.obrolio.stellarascent.world.discovery.RockDiscovery;
import com.obrolio.stellarascent.world.huge.WorldScale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class DiscoveryNavigation {
    /**
     * The coordinates are in blocks. The velocity is passed through exactly as the physics code
     * returns it.
     */
    public record Target(SpaceCoordinates coordinates, Vec3 velocity) {
    }

    /**
     * A record qualifies only if it is a black_hole with a Galaxy index from 0 to 1048574, or an
     * asteroid that has RockId, System and Seed. Any other category yields false.
     */
    public static boolean selectable(CompoundTag record) {
        CompoundTag data = record.getCompound("Scan");
        return switch (record.getString("Category")) {
            // The contains check is needed because getInt reads a missing key as 0, which would
            // otherwise pass the range test.
            case "black_hole" -> data.contains("Galaxy")
                    && data.getInt("Galaxy") >= 0
                    && data.getInt("Galaxy") <= 1048574;
            case "asteroid" -> data.contains("RockId") && data.contains("System") && data.contains("Seed");
            default -> false;
        };
    }

    /**
     * The category is tested first, so a black hole's Scan is never read. A meteor is either a
     * RockId that MeteorField flags or a stored BodyType of meteoroid.
     */
    public static String kind(CompoundTag record) {
        if (record.getString("Category").equals("black_hole")) return "black hole";
        CompoundTag data = record.getCompound("Scan");
        if (data.getString("BodyType").equals("comet")) return "comet";
        return MeteorField.meteor(data.getLong("RockId"))
                || data.getString("BodyType").equals("meteoroid") ? "meteor" : "asteroid";
    }

    /**
     * Only asteroid meteors are checked here, by rebuilding the rock from the catalog; a null data
     * or any failed check falls back to kind(record).
     */
    public static String kind(CompoundTag record, UniverseSavedData data) {
        CompoundTag scan = record.getCompound("Scan");
        long id = scan.getLong("RockId");
        if (data != null && record.getString("Category").equals("asteroid") && MeteorField.meteor(id)) {
            int system = scan.getInt("System");
            int body = MeteorField.body(id);
            // The system range and the body's upper bound are checked before the catalog list is
            // indexed.
            if (system >= 0 && system <= UniverseCatalog.MAX_SYSTEM
                    && body < data.catalog().system(system).bodies().size()) {
                MeteorField.Rock rock = MeteorField.rock(
                        data.catalog(), system, body, data.hugeWorld(), MeteorField.index(id));
                // The matching seed confirms that the rebuilt rock is the one that was scanned.
                // Only then is its ice fraction used to decide whether it is a comet.
                if (rock.seed() == scan.getLong("Seed")
                        && MeteorField.comet(rock.seed(), rock.material().fraction(ImpactMaterial.Element.ICE)))
                    return "comet";
            }
        }
        return kind(record);
    }

    /**
     * The level's game time is used as the tick.
     */
    public static Target resolve(ServerLevel level, String findingId, int currentSystem) {
        return resolve(UniverseSavedData.get(level), DiscoveryData.get(level), findingId,
                currentSystem, level.getGameTime());
    }

    public static Target resolve(
            UniverseSavedData data, DiscoveryData discoveries,
            String findingId, int currentSystem, long tick) {
        CompoundTag record = discoveries.record(findingId);
        // Callers must handle null here, and also when RockDiscovery cannot resolve the rock.
        if (!selectable(record)) return null;
        CompoundTag scan = record.getCompound("Scan");
        Vec3 position;
        Vec3 velocity;
        int system;
        if (record.getString("Category").equals("black_hole")) {
            // Black holes are placed relative to the drifting centre of the current system.
            GalacticState.Hole hole = data.galactic().hole(
                    scan.getInt("Galaxy"), data.seconds() + data.age(tick));
            OrbitalGravity.State current = data.center(currentSystem);
            double age = data.age(tick);
            // For example, a hole at x=10 AU and a centre at 2 AU moving 0.5 per unit of age give,
            // at age 4, 10-(2+2)=6 AU.
            position = hole.position().subtract(
                    CollisionPhysics.position(current).add(CollisionPhysics.velocity(current).scale(age)));
            velocity = hole.velocity().subtract(CollisionPhysics.velocity(current));
            system = currentSystem;
        } else {
            // The rock is registered even when the resolve below then returns null.
            MeteorCatalog.remember(data, scan.getInt("System"), scan.getLong("RockId"), scan.getLong("Seed"));
            AsteroidCatalog.Target target = RockDiscovery.resolve(data, scan);
            if (target == null) return null;
            position = target.position(data.age(tick));
            velocity = CollisionPhysics.velocity(target.state());
            system = target.system();
        }
        // The 6 AU from the example becomes 6 times blocksPerAU blocks, and black holes are
        // reported in currentSystem.
        double scale = WorldScale.HUGE.blocksPerAU();
        return new Target(new SpaceCoordinates(system, position.x * scale,
                position.y * scale, position.z * scale), velocity);
    }

    private DiscoveryNavigation() {
    }
}
