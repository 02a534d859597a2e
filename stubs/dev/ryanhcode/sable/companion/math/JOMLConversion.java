// Plain stand-in for the host mod dev.ryanhcode.sable.companion.math.JOMLConversion: only what this project calls.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;
import org.joml.Vector3dc;

public class JOMLConversion {
    public static Vec3 toMojang(Vector3dc v) { return new Vec3(v.x(), v.y(), v.z()); }
}
