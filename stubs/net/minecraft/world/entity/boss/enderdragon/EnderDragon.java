// Plain stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.EnderDragon: only what this project calls.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.end.EndDragonFight;

public class EnderDragon extends Mob {
    public final double[][] positions = new double[64][3];
    public int posPointer = -1;
    public float oFlapTime, flapTime;
    public int dragonDeathTime;
    private final EnderDragonPhaseManager phaseManager = new EnderDragonPhaseManager(this);
    private EndDragonFight dragonFight;
    private BlockPos fightOrigin = BlockPos.ZERO;

    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) { super(type, level); }
    public EnderDragonPhaseManager getPhaseManager() { return phaseManager; }
    public EndDragonFight getDragonFight() { return dragonFight; }
    public void setDragonFight(EndDragonFight fight) { dragonFight = fight; }
    public BlockPos getFightOrigin() { return fightOrigin; }
    public void setFightOrigin(BlockPos origin) { fightOrigin = origin; }
    @Override public void aiStep() {
        super.aiStep();
        oFlapTime = flapTime; flapTime += 0.1F;
        if (posPointer < 0) for (double[] p : positions) { p[0] = getYRot(); p[1] = getY(); }
        if (++posPointer == positions.length) posPointer = 0;
        positions[posPointer][0] = getYRot(); positions[posPointer][1] = getY();
        if (!level().isClientSide()) phaseManager.getCurrentPhase().doServerTick();
    }
}
