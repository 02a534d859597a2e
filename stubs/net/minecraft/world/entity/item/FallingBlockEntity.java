// Plain stand-in for Minecraft's net.minecraft.world.entity.item.FallingBlockEntity: only what this project calls.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class FallingBlockEntity extends Entity {
    private BlockPos startPos = BlockPos.ZERO;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) { super(type, level); }
    /**
     * A plain field here; Minecraft keeps it in synced data.
     */
    public void setStartPos(BlockPos pos) { startPos = pos; }
    public BlockPos getStartPos() { return startPos; }
}
