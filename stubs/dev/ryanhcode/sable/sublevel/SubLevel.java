// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.SubLevel: only what this project calls.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import net.minecraft.world.level.Level;

import java.util.UUID;

/** A body of blocks kept in a plot of its level and placed in the world by a pose. */
public abstract class SubLevel {
    private final Level level;
    private final UUID uniqueId;
    private final Pose3d logicalPose;
    private final Pose3d lastPose;
    private final BoundingBox3d boundingBox = new BoundingBox3d();
    private String name;
    private boolean removed;

    protected SubLevel(Level level, UUID uniqueId, Pose3dc pose) {
        this.level = level; this.uniqueId = uniqueId;
        this.logicalPose = new Pose3d(pose); this.lastPose = new Pose3d(pose);
    }

    public abstract LevelPlot getPlot();

    public Level getLevel() { return level; }
    public UUID getUniqueId() { return uniqueId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public boolean isRemoved() { return removed; }
    public void markRemoved() { removed = true; }
    public Pose3d logicalPose() { return logicalPose; }
    public Pose3dc lastPose() { return lastPose; }
    public void updateLastPose() { lastPose.set(logicalPose); }
    public BoundingBox3dc boundingBox() { return boundingBox; }

    /** Moves the plot's block bounds into the world through the logical pose. */
    public void updateBoundingBox() {
        var b = getPlot().getBoundingBox();
        new BoundingBox3d(b.minX(), b.minY(), b.minZ(), b.maxX() + 1, b.maxY() + 1, b.maxZ() + 1).transform(logicalPose, boundingBox);
    }
    @Override public String toString() { return getClass().getSimpleName() + "[" + uniqueId + (name == null ? "" : ", " + name) + "]"; }
}
