// Plain stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.phases.DragonLandingPhase: only what this project calls.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public class DragonLandingPhase extends AbstractDragonPhaseInstance {
    public DragonLandingPhase(EnderDragon dragon) { super(dragon); }
    @Override public void begin() { targetLocation = null; }
    @Override public void doServerTick() {
        // Only picks the spot; Minecraft also switches to sitting once close.
        if (targetLocation == null) targetLocation = Vec3.atBottomCenterOf(dragon.level().getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, dragon.getFightOrigin()));
    }
}
