// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.BoundingBox: only what this project calls.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;

public class BoundingBox {
    private int minX;
    private int minY;
    private int minZ;
    private int maxX;
    private int maxY;
    private int maxZ;

    public BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        // Inverted bounds are swapped silently here, where the game's constructor first logs an
        // error.
        this.minX = Math.min(minX, maxX); this.minY = Math.min(minY, maxY); this.minZ = Math.min(minZ, maxZ);
        this.maxX = Math.max(minX, maxX); this.maxY = Math.max(minY, maxY); this.maxZ = Math.max(minZ, maxZ);
    }

    public BoundingBox(BlockPos pos) { this(pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY(), pos.getZ()); }

    public static java.util.Optional<BoundingBox> encapsulatingBoxes(Iterable<BoundingBox> boxes) {
        BoundingBox out = null;
        for (BoundingBox b : boxes) out = out == null ? new BoundingBox(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ) : out.encapsulate(b);
        return java.util.Optional.ofNullable(out);
    }

    public int minX() { return minX; }
    public int minY() { return minY; }
    public int minZ() { return minZ; }
    public int maxX() { return maxX; }
    public int maxY() { return maxY; }
    public int maxZ() { return maxZ; }
    public boolean isInside(Vec3i pos) { return pos.getX() >= minX && pos.getX() <= maxX && pos.getZ() >= minZ && pos.getZ() <= maxZ && pos.getY() >= minY && pos.getY() <= maxY; }
    public BlockPos getCenter() { return new BlockPos(minX + (maxX - minX + 1) / 2, minY + (maxY - minY + 1) / 2, minZ + (maxZ - minZ + 1) / 2); }
    public BoundingBox move(int dx, int dy, int dz) { minX += dx; minY += dy; minZ += dz; maxX += dx; maxY += dy; maxZ += dz; return this; }
    public BoundingBox encapsulate(BoundingBox other) {
        minX = Math.min(minX, other.minX); minY = Math.min(minY, other.minY); minZ = Math.min(minZ, other.minZ);
        maxX = Math.max(maxX, other.maxX); maxY = Math.max(maxY, other.maxY); maxZ = Math.max(maxZ, other.maxZ);
        return this;
    }
    @Override public String toString() { return "BoundingBox{" + minX + ", " + minY + ", " + minZ + " -> " + maxX + ", " + maxY + ", " + maxZ + "}"; }
}
