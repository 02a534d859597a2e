// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation: only what this project calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/** Straight-line walking toward a target; there is no path finder in the stand-in. */
public class PathNavigation {
    protected final Mob mob;
    private Vec3 target;
    private double speed;
    private final java.util.Map<Path, BlockPos> planned = new java.util.WeakHashMap<>();

    public PathNavigation(Mob mob) { this.mob = mob; }
    /**
     * Always accepts the target, unlike Minecraft, which returns false when no path is found.
     */
    public boolean moveTo(double x, double y, double z, double speed) { target = new Vec3(x, y, z); this.speed = speed; return true; }
    public boolean moveTo(Entity entity, double speed) { return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed); }
    public boolean moveTo(Path path, double speed) { BlockPos end = path == null ? null : planned.get(path); if (end == null) { stop(); return false; } return moveTo(end.getX() + 0.5, end.getY(), end.getZ() + 0.5, speed); }
    /** A straight-line plan to pos; there is no path finder in the stand-in. */
    public Path createPath(BlockPos pos, int accuracy) { Path path = new Path(java.util.List.of(), pos, true); planned.put(path, pos); return path; }
    public void stop() { target = null; }
    public boolean isDone() { return target == null; }
    public void tick() {
        if (target == null) return;
        Vec3 to = target.subtract(mob.position());
        if (to.horizontalDistanceSqr() < 0.25) { stop(); return; }
        Vec3 step = new Vec3(to.x, 0.0, to.z).normalize().scale(speed * 0.1);
        mob.setDeltaMovement(step.x, mob.getDeltaMovement().y, step.z);
    }
}
