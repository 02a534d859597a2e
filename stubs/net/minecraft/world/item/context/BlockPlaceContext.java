// Plain stand-in for Minecraft's net.minecraft.world.item.context.BlockPlaceContext: only what this project calls.
package net.minecraft.world.item.context;

import java.util.Arrays;
import java.util.Comparator;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    protected boolean replaceClicked;

    public BlockPlaceContext(Level level, Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        super(level, player, hand, stack, hit);
        relativePos = hit.getBlockPos().relative(hit.getDirection());
        // Plain replaceable test; Minecraft passes this context so slabs or snow can judge the
        // held item.
        replaceClicked = level.getBlockState(hit.getBlockPos()).canBeReplaced();
    }
    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) { this(player.level(), player, hand, stack, hit); }
    public BlockPlaceContext(UseOnContext context) { this(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult()); }
    @Override public BlockPos getClickedPos() { return replaceClicked ? super.getClickedPos() : relativePos; }
    public boolean canPlace() { return replaceClicked || getLevel().getBlockState(getClickedPos()).canBeReplaced(); }
    public Direction getNearestLookingDirection() { return getNearestLookingDirections()[0]; }
    /**
     * Orders by look alone, unlike Minecraft, which may move the clicked face's opposite first.
     */
    public Direction[] getNearestLookingDirections() {
        Vec3 look = getPlayer() == null ? new Vec3(0, -1, 0) : getPlayer().getLookAngle();
        Direction[] all = Direction.values().clone();
        Arrays.sort(all, Comparator.comparingDouble(d -> -(d.getStepX() * look.x + d.getStepY() * look.y + d.getStepZ() * look.z)));
        return all;
    }
}
