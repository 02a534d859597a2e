// Plain stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.phases.DragonChargePlayerPhase: only what this project calls.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.phys.Vec3;

/**
 * No tick here, so the charge never ends.
 */
public class DragonChargePlayerPhase extends AbstractDragonPhaseInstance {
    public DragonChargePlayerPhase(EnderDragon dragon) { super(dragon); }
    public void setTarget(Vec3 target) { targetLocation = target; }
    @Override public void begin() { targetLocation = null; }
}
