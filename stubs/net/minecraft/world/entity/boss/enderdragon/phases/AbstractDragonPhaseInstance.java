// Plain stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.phases.AbstractDragonPhaseInstance: only what this project calls.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractDragonPhaseInstance implements DragonPhaseInstance {
    protected final EnderDragon dragon;
    protected Vec3 targetLocation;

    protected AbstractDragonPhaseInstance(EnderDragon dragon) { this.dragon = dragon; }
    @Override public void begin() {}
    @Override public void doServerTick() {}
    /**
     * Minecraft's base returns null; here it gives the shared targetLocation.
     */
    @Override public Vec3 getFlyTargetLocation() { return targetLocation; }
}
