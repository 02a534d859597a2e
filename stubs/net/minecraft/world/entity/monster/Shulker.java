// Plain stand-in for Minecraft's net.minecraft.world.entity.monster.Shulker: only what this project calls.
package net.minecraft.world.entity.monster;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/**
 * Here a PathfinderMob; in the game an AbstractGolem.
 */
public class Shulker extends PathfinderMob {
    public Shulker(EntityType<? extends Shulker> type, Level level) { super(type, level); }
    private Direction attachFace = Direction.DOWN;

    public static net.minecraft.world.phys.AABB getProgressAabb(float scale, Direction face, float progress) {
        double open = Math.max(0.0, progress) * scale;
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(-scale / 2.0 + 0.5, 0.0, -scale / 2.0 + 0.5, scale / 2.0 + 0.5, scale, scale / 2.0 + 0.5);
        return box.expandTowards(face.getStepX() * open, face.getStepY() * open, face.getStepZ() * open);
    }
    public Direction getAttachFace() { return attachFace; }
    /** A shulker can stay where it fits and the block on the attach side is solid towards it. */
    protected boolean canStayAt(BlockPos pos, Direction face) {
        BlockPos support = pos.relative(face);
        return level().getBlockState(pos).isAir() && level().getBlockState(support).isFaceSturdy(level(), support, face.getOpposite());
    }
}
