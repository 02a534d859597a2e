// Plain stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape: only what this project calls.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }
    public boolean isEmpty() { return boxes.isEmpty(); }
    public List<AABB> toAabbs() { return boxes; }
    /**
     * Returns the same shape untouched, whereas Minecraft's optimize rebuilds the shape to merge
     * its boxes.
     */
    public VoxelShape optimize() { return this; }
    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB b = boxes.get(0);
        for (AABB o : boxes) b = b.minmax(o);
        return b;
    }
    public double max(Direction.Axis axis) { double m = Double.NEGATIVE_INFINITY; for (AABB b : boxes) m = Math.max(m, b.max(axis)); return m; }
    public VoxelShape move(double x, double y, double z) { return new VoxelShape(boxes.stream().map(b -> b.move(x, y, z)).toList()); }
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        BlockHitResult best = null; double bestD = Double.MAX_VALUE;
        for (AABB b : move(pos.getX(), pos.getY(), pos.getZ()).boxes) {
            var hit = b.clip(from, to);
            if (hit.isPresent() && hit.get().distanceToSqr(from) < bestD) { bestD = hit.get().distanceToSqr(from); best = new BlockHitResult(hit.get(), Direction.getNearest(hit.get().x - b.getCenter().x, hit.get().y - b.getCenter().y, hit.get().z - b.getCenter().z), pos, b.contains(from)); }
        }
        return best;
    }
}
