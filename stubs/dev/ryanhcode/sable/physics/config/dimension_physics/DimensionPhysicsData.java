// Plain stand-in for the host mod dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData: only what this project calls.
package dev.ryanhcode.sable.physics.config.dimension_physics;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import org.joml.Vector3d;
import org.joml.Vector3dc;

import java.util.Optional;

/** Physics settings of a dimension: base air pressure (unset here) and gravity in m/s². */
public record DimensionPhysicsData(Optional<Double> basePressure, Vector3dc gravity) {
    private static final DimensionPhysicsData DEFAULT = new DimensionPhysicsData(Optional.empty(), new Vector3d(0, -9.81, 0));

    public static DimensionPhysicsData getDefault(Level level) { return DEFAULT; }
    public static Vector3d getGravity(Level level) { return new Vector3d(getDefault(level).gravity()); }
    /** Air pressure at a point: the dimension's base pressure, 1.0 when unset. */
    public static double getAirPressure(Level level, Vector3dc position) { return getDefault(level).basePressure().orElse(1.0); }
    /** Drag on every body in the dimension: its base air pressure, 1.0 when unset. */
    public static double getUniversalDrag(ServerLevel level) { return getDefault(level).basePressure().orElse(1.0); }
}
