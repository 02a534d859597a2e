// Plain stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.phases.DragonTakeoffPhase: only what this project calls.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class DragonTakeoffPhase extends AbstractDragonPhaseInstance {
    public DragonTakeoffPhase(EnderDragon dragon) { super(dragon); }
}
