// Plain stand-in for Minecraft's net.minecraft.world.entity.monster.PatrollingMonster: only what this project calls.
package net.minecraft.world.entity.monster;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class PatrollingMonster extends Monster {
    public PatrollingMonster(EntityType<? extends PatrollingMonster> type, Level level) { super(type, level); }
    private boolean patrolLeader;
    private BlockPos patrolTarget;

    public void setPatrolLeader(boolean leader) { patrolLeader = leader; }
    /**
     * Unlike Minecraft, this does not also mark the mob as patrolling.
     */
    public void findPatrolTarget() { patrolTarget = blockPosition().offset(-500 + getRandom().nextInt(1000), 0, -500 + getRandom().nextInt(1000)); }
}
