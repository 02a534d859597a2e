// Plain stand-in for Minecraft's net.minecraft.world.level.pathfinder.NodeEvaluator: only what this project calls.
package net.minecraft.world.level.pathfinder;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

public abstract class NodeEvaluator {
    protected PathNavigationRegion currentContext;
    protected Mob mob;

    public void prepare(PathNavigationRegion context, Mob mob) { this.currentContext = context; this.mob = mob; }
    public void done() { currentContext = null; mob = null; }
    /**
     * Always a new node; Minecraft caches nodes by position.
     */
    protected Node getNode(int x, int y, int z) { return new Node(x, y, z); }
    public abstract Node getStart();
}
