// Plain stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.phases.DragonHoldingPatternPhase: only what this project calls.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

/**
 * Sets no target; Minecraft's circles the path graph.
 */
public class DragonHoldingPatternPhase extends AbstractDragonPhaseInstance {
    public DragonHoldingPatternPhase(EnderDragon dragon) { super(dragon); }
}
