// Plain stand-in for the host mod dev.ryanhcode.sable.api.block.propeller.BlockEntityPropeller: only what this project calls.
package dev.ryanhcode.sable.api.block.propeller;

import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import org.joml.Vector3d;

/** A block entity that pushes air. */
public interface BlockEntityPropeller {
    Direction getBlockDirection();
    double getAirflow();
    double getThrust();
    boolean isActive();
    Level getLevel();
    BlockPos getBlockPos();

    /** Thrust times the air pressure at the block's centre; zero when inactive. */
    default double getScaledThrust() {
        if (!isActive()) return 0;
        BlockPos p = getBlockPos();
        return getThrust() * DimensionPhysicsData.getAirPressure(getLevel(), new Vector3d(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5));
    }
}
