// Plain stand-in for Minecraft's net.minecraft.world.item.context.DirectionalPlaceContext: only what this project calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * getNearestLookingDirections isn't overridden, so it sorts for a straight-down look; Minecraft
 * orders it by the given direction.
 */
public class DirectionalPlaceContext extends BlockPlaceContext {
    private final Direction direction;

    public DirectionalPlaceContext(Level level, BlockPos pos, Direction direction, ItemStack stack, Direction face) {
        super(level, null, InteractionHand.MAIN_HAND, stack, new BlockHitResult(Vec3.atBottomCenterOf(pos), face, pos, false));
        this.direction = direction;
    }
    @Override public BlockPos getClickedPos() { return getHitResult().getBlockPos(); }
    @Override public boolean canPlace() { return getLevel().getBlockState(getClickedPos()).canBeReplaced(); }
    @Override public Direction getNearestLookingDirection() { return Direction.DOWN; }
    @Override public Direction getHorizontalDirection() { return direction.getAxis() == Direction.Axis.Y ? Direction.NORTH : direction; }
}
