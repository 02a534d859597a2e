// Plain stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.FlyingPathNavigation: only what this project calls.
package net.minecraft.world.entity.ai.navigation;

/**
 * Moves only level, as its parent does; Minecraft's flies in three dimensions.
 */
public class FlyingPathNavigation extends PathNavigation {
    public FlyingPathNavigation(net.minecraft.world.entity.Mob mob) { super(mob); }
}
