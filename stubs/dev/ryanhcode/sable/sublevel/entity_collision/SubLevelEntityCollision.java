// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.entity_collision.SubLevelEntityCollision: only what this project calls.
package dev.ryanhcode.sable.sublevel.entity_collision;

public class SubLevelEntityCollision {
    public static class CollisionInfo {}
}
