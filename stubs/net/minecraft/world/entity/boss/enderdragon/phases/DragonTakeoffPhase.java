// Plain stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.phases.DragonTakeoffPhase: only what this project calls.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.phys.Vec3;

public class DragonTakeoffPhase extends AbstractDragonPhaseInstance {
    public DragonTakeoffPhase(EnderDragon dragon) { super(dragon); }
    @Override public void begin() { targetLocation = null; }
    /**
     * Never switches to the holding pattern, unlike Minecraft's, which does once clear of the
     * podium.
     */
    @Override public void doServerTick() {
        if (targetLocation == null || dragon.distanceToSqr(targetLocation) < 100.0D) findNewTarget();
    }

    /**
     * Heads for the path node nearest a point 40 blocks out from the podium (0, 64, 0 of the arena's
     * frame) along the dragon's heading and 40 blocks up.
     */
    private void findNewTarget() {
        Vec3 heading = dragon.getLookAngle().multiply(1.0D, 0.0D, 1.0D).normalize();
        targetLocation = dragon.getNodePosition(dragon.findClosestNode(heading.x * 40.0D, 104.0D, heading.z * 40.0D));
    }
}
