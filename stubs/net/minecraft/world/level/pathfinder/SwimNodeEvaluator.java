// Plain stand-in for Minecraft's net.minecraft.world.level.pathfinder.SwimNodeEvaluator: only what this project calls.
package net.minecraft.world.level.pathfinder;

import net.minecraft.util.Mth;

public class SwimNodeEvaluator extends NodeEvaluator {
    private final boolean allowBreaching;

    public SwimNodeEvaluator(boolean allowBreaching) { this.allowBreaching = allowBreaching; }

    /** The cell at the lower corner of the mob's box, half a block up. */
    @Override public Node getStart() { return getNode(Mth.floor(mob.getBoundingBox().minX), Mth.floor(mob.getBoundingBox().minY + 0.5), Mth.floor(mob.getBoundingBox().minZ)); }
}
