// Plain stand-in for the host mod dev.ryanhcode.sable.companion.math.BoundingBox3ic: only what this project calls.
package dev.ryanhcode.sable.companion.math;

public interface BoundingBox3ic {
    int minX();
    int minY();
    int minZ();
    int maxX();
    int maxY();
    int maxZ();

    /** The box of whole blocks, reaching the far faces of the max blocks. */
    default net.minecraft.world.phys.AABB toAABB() { return new net.minecraft.world.phys.AABB(minX(), minY(), minZ(), maxX() + 1, maxY() + 1, maxZ() + 1); }
}
