// Plain stand-in for the host mod dev.ryanhcode.sable.companion.math.BoundingBox3d: only what this project calls.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.AABB;
import org.joml.Vector3d;

public class BoundingBox3d implements BoundingBox3dc {
    public double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox3d() {}
    public BoundingBox3d(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.minX = minX; this.minY = minY; this.minZ = minZ; this.maxX = maxX; this.maxY = maxY; this.maxZ = maxZ;
    }
    public BoundingBox3d(BoundingBox3dc o) { this(o.minX(), o.minY(), o.minZ(), o.maxX(), o.maxY(), o.maxZ()); }
    public BoundingBox3d(AABB box) { this(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ); }

    public double minX() { return minX; }
    public double minY() { return minY; }
    public double minZ() { return minZ; }
    public double maxX() { return maxX; }
    public double maxY() { return maxY; }
    public double maxZ() { return maxZ; }
    public double volume() { return (maxX - minX) * (maxY - minY) * (maxZ - minZ); }

    /** The box around the eight corners of this box moved through the pose, written into dest. */
    public BoundingBox3d transform(Pose3dc pose, BoundingBox3d dest) {
        double[] lo = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        double[] hi = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        Vector3d c = new Vector3d();
        for (int i = 0; i < 8; i++) {
            pose.transformPosition(c.set((i & 1) == 0 ? minX : maxX, (i & 2) == 0 ? minY : maxY, (i & 4) == 0 ? minZ : maxZ));
            lo[0] = Math.min(lo[0], c.x); lo[1] = Math.min(lo[1], c.y); lo[2] = Math.min(lo[2], c.z);
            hi[0] = Math.max(hi[0], c.x); hi[1] = Math.max(hi[1], c.y); hi[2] = Math.max(hi[2], c.z);
        }
        dest.minX = lo[0]; dest.minY = lo[1]; dest.minZ = lo[2]; dest.maxX = hi[0]; dest.maxY = hi[1]; dest.maxZ = hi[2];
        return dest;
    }
}
