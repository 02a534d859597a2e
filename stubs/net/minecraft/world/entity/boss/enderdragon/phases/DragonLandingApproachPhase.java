// Plain stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.phases.DragonLandingApproachPhase: only what this project calls.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class DragonLandingApproachPhase extends AbstractDragonPhaseInstance {
    public DragonLandingApproachPhase(EnderDragon dragon) { super(dragon); }
}
