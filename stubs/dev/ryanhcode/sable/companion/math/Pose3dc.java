// Plain stand-in for the host mod dev.ryanhcode.sable.companion.math.Pose3dc: only what this project calls.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** A read-only pose: local point p maps to position + orientation * (scale * (p - rotationPoint)). */
public interface Pose3dc {
    Vector3dc position();
    Quaterniondc orientation();
    Vector3dc rotationPoint();
    Vector3dc scale();

    default Vector3d transformPosition(Vector3dc v, Vector3d dest) {
        return orientation().transform(dest.set(v).sub(rotationPoint()).mul(scale())).add(position());
    }
    default Vector3d transformPosition(Vector3d v) { return transformPosition(v, v); }
    default Vec3 transformPosition(Vec3 v) { Vector3d r = transformPosition(new Vector3d(v.x, v.y, v.z)); return new Vec3(r.x, r.y, r.z); }
    default Vector3d transformPositionInverse(Vector3dc v, Vector3d dest) {
        return orientation().transformInverse(dest.set(v).sub(position())).div(scale()).add(rotationPoint());
    }
    default Vector3d transformPositionInverse(Vector3d v) { return transformPositionInverse(v, v); }
    default Vec3 transformPositionInverse(Vec3 v) { Vector3d r = transformPositionInverse(new Vector3d(v.x, v.y, v.z)); return new Vec3(r.x, r.y, r.z); }
    default Vector3d transformNormal(Vector3dc v, Vector3d dest) { return orientation().transform(dest.set(v)); }
    default Vector3d transformNormal(Vector3d v) { return transformNormal(v, v); }
    default Vector3d transformNormalInverse(Vector3dc v, Vector3d dest) { return orientation().transformInverse(dest.set(v)); }
    default Vector3d transformNormalInverse(Vector3d v) { return transformNormalInverse(v, v); }
    default Vec3 transformNormal(Vec3 v) { Vector3d r = transformNormal(new Vector3d(v.x, v.y, v.z)); return new Vec3(r.x, r.y, r.z); }
    default Vec3 transformNormalInverse(Vec3 v) { Vector3d r = transformNormalInverse(new Vector3d(v.x, v.y, v.z)); return new Vec3(r.x, r.y, r.z); }

    default Pose3d lerp(Pose3dc other, double t, Pose3d dest) {
        Vector3d p = new Vector3d(position()).lerp(other.position(), t);
        Vector3d r = new Vector3d(rotationPoint()).lerp(other.rotationPoint(), t);
        Vector3d s = new Vector3d(scale()).lerp(other.scale(), t);
        dest.orientation().set(orientation()).slerp(other.orientation(), t);
        dest.position().set(p); dest.rotationPoint().set(r); dest.scale().set(s);
        return dest;
    }
}
