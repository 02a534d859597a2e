// Plain stand-in for the host mod dev.ryanhcode.sable.mixinhelpers.camera.camera_rotation.EntitySubLevelRotationHelper: only what this project calls.
package dev.ryanhcode.sable.mixinhelpers.camera.camera_rotation;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.world.entity.Entity;
import org.joml.Quaterniond;

import java.util.function.Function;

public class EntitySubLevelRotationHelper {
    public enum Type { CAMERA, BODY }

    /** The orientation an entity takes from the sub-level it rides or stands on, or null when there is none. */
    public static Quaterniond getEntityOrientation(Entity entity, Function<SubLevel, Pose3dc> currentPoses, float partialTick, Type type) {
        SubLevel subLevel = Sable.HELPER.getTrackingOrVehicleSubLevel(entity);
        return subLevel == null ? null : new Quaterniond(currentPoses.apply(subLevel).orientation());
    }
}
