// Plain stand-in for Minecraft's net.minecraft.world.phys.shapes.Shapes: only what this project calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {}
    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }
    public static VoxelShape create(AABB box) { return new VoxelShape(List.of(box)); }
    public static VoxelShape create(double x1, double y1, double z1, double x2, double y2, double z2) { return create(new AABB(x1, y1, z1, x2, y2, z2)); }
    /**
     * Swapped corners are put in order here, whereas Minecraft's Shapes.box throws
     * IllegalArgumentException when a min exceeds its max.
     */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) { return create(x1, y1, z1, x2, y2, z2); }
    /**
     * Boxes are only concatenated, so overlapping boxes stay separate, whereas Minecraft merges
     * the shapes into one voxel grid.
     */
    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        List<AABB> all = new ArrayList<>(first.boxes);
        for (VoxelShape s : others) all.addAll(s.boxes);
        return new VoxelShape(all);
    }
    public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) {
        for (AABB x : a.boxes) for (AABB y : b.boxes) if (op.apply(true, true) && x.intersects(y)) return true;
        return op.apply(true, false) && !a.isEmpty() || op.apply(false, true) && !b.isEmpty();
    }
    public static double collide(Direction.Axis axis, AABB body, Iterable<VoxelShape> shapes, double delta) {
        for (VoxelShape s : shapes) for (AABB b : s.boxes) {
            if (Math.abs(delta) < 1.0E-7) return 0.0;
            Direction.Axis[] others = java.util.Arrays.stream(Direction.Axis.values()).filter(a -> a != axis).toArray(Direction.Axis[]::new);
            boolean overlap = true;
            for (Direction.Axis o : others) overlap &= body.max(o) - 1.0E-7 > b.min(o) && body.min(o) + 1.0E-7 < b.max(o);
            if (!overlap) continue;
            if (delta > 0 && b.min(axis) >= body.max(axis) - 1.0E-7) delta = Math.min(delta, b.min(axis) - body.max(axis));
            else if (delta < 0 && b.max(axis) <= body.min(axis) + 1.0E-7) delta = Math.max(delta, b.max(axis) - body.min(axis));
        }
        return delta;
    }
}
