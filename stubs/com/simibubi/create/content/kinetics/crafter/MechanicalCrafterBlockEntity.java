// Plain stand-in for the host mod com.simibubi.create.content.kinetics.crafter.MechanicalCrafterBlockEntity: only what this project calls.
package com.simibubi.create.content.kinetics.crafter;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import java.util.List;

/**
 * One crafter of a grid: holds one item and hands its work on towards its target direction. When
 * assembling, the grid's items become the recipe's result.
 */
public class MechanicalCrafterBlockEntity extends KineticBlockEntity {
    public enum Phase { IDLE, ACCEPTING, ASSEMBLING, EXPORTING, WAITING, CRAFTING, INSERTING }

    /** The crafter's one slot. */
    public static class Inventory {
        private ItemStack stack = ItemStack.EMPTY;

        public ItemStack getStackInSlot(int slot) { return stack; }
        public void setStackInSlot(int slot, ItemStack stack) { this.stack = stack; }
    }

    protected final Inventory inventory = new Inventory();
    protected Phase phase = Phase.IDLE;
    protected int countDown;
    protected RecipeGridHandler.GroupedItems groupedItems = new RecipeGridHandler.GroupedItems();

    public MechanicalCrafterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}
    public Inventory getInventory() { return inventory; }
    /** Where the crafter passes its item: its horizontal facing turned clockwise. */
    public Direction getTargetDirection() {
        BlockState state = getBlockState();
        // Always clockwise here; in Create the crafter's pointing setting picks the turn.
        return state.hasProperty(BlockStateProperties.HORIZONTAL_FACING) ? state.getValue(BlockStateProperties.HORIZONTAL_FACING).getClockWise() : Direction.DOWN;
    }

    @Override public void tick() {
        super.tick();
        if (phase != Phase.ASSEMBLING || level == null) return;
        if (countDown-- > 0) return;
        ItemStack result = RecipeGridHandler.tryToApplyRecipe(level, groupedItems);
        if (result == null) { phase = Phase.IDLE; return; }
        groupedItems = new RecipeGridHandler.GroupedItems();
        groupedItems.grid.put(org.apache.commons.lang3.tuple.Pair.of(0, 0), result);
        phase = Phase.EXPORTING;
    }
}
