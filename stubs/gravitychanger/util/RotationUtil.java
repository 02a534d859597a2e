// Plain stand-in for the host mod gravitychanger.util.RotationUtil: only what this project calls.
package gravitychanger.util;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Turns vectors between an entity's frame (its down is -y) and the world, for a gravity direction. */
public class RotationUtil {
    /** The turn that takes the entity's down (0, -1, 0) to the gravity direction. */
    public static Quaterniond rotation(Direction gravity) {
        return switch (gravity) {
            case DOWN -> new Quaterniond();
            case UP -> new Quaterniond().rotateZ(Math.PI);
            case NORTH -> new Quaterniond().rotateX(Math.PI / 2);
            case SOUTH -> new Quaterniond().rotateX(-Math.PI / 2);
            case EAST -> new Quaterniond().rotateZ(Math.PI / 2);
            case WEST -> new Quaterniond().rotateZ(-Math.PI / 2);
        };
    }
    public static Vec3 vecPlayerToWorld(Vec3 v, Direction gravity) { Vector3d r = rotation(gravity).transform(new Vector3d(v.x, v.y, v.z)); return new Vec3(r.x, r.y, r.z); }
    public static Vec3 vecWorldToPlayer(Vec3 v, Direction gravity) { Vector3d r = rotation(gravity).transformInverse(new Vector3d(v.x, v.y, v.z)); return new Vec3(r.x, r.y, r.z); }
}
