// Plain stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.phases.DragonLandingApproachPhase: only what this project calls.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class DragonLandingApproachPhase extends AbstractDragonPhaseInstance {
    public DragonLandingApproachPhase(EnderDragon dragon) { super(dragon); }
    @Override public void begin() { targetLocation = null; }
    /**
     * Never switches to landing, unlike Minecraft's, which does on arrival.
     */
    @Override public void doServerTick() {
        if (targetLocation == null || dragon.distanceToSqr(targetLocation) < 100.0D) findNewTarget();
    }

    /** Heads for the path node nearest the podium, which stands at 0, 64, 0 of the arena's frame. */
    private void findNewTarget() {
        targetLocation = dragon.getNodePosition(dragon.findClosestNode(0.0D, 64.0D, 0.0D));
    }
}
