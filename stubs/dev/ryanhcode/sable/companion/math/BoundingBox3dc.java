// Plain stand-in for the host mod dev.ryanhcode.sable.companion.math.BoundingBox3dc: only what this project calls.
package dev.ryanhcode.sable.companion.math;

public interface BoundingBox3dc {
    double minX();
    double minY();
    double minZ();
    double maxX();
    double maxY();
    double maxZ();

    default net.minecraft.world.phys.AABB toMojang() { return new net.minecraft.world.phys.AABB(minX(), minY(), minZ(), maxX(), maxY(), maxZ()); }

    default boolean intersects(BoundingBox3dc o) {
        return minX() < o.maxX() && maxX() > o.minX() && minY() < o.maxY() && maxY() > o.minY() && minZ() < o.maxZ() && maxZ() > o.minZ();
    }
}
