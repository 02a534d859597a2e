// Plain stand-in for Minecraft's net.minecraft.world.entity.FlyingMob: only what this project calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/**
 * This stub takes fall damage, unlike Minecraft's flying mobs.
 */
public class FlyingMob extends Mob {
    public FlyingMob(EntityType<? extends FlyingMob> type, Level level) { super(type, level); }
}
