// Plain stand-in for the host mod qouteall.q_misc_util.my_util.DQuaternion: only what this project calls.
package qouteall.q_misc_util.my_util;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** A rotation quaternion in doubles. */
public record DQuaternion(double x, double y, double z, double w) {
    public Vec3 rotate(Vec3 vector) {
        Vector3d v = new Quaterniond(x, y, z, w).transform(new Vector3d(vector.x, vector.y, vector.z));
        return new Vec3(v.x, v.y, v.z);
    }
}
