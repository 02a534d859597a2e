// Plain stand-in for Minecraft's net.minecraft.core.cauldron.CauldronInteraction: only what this project calls.
package net.minecraft.core.cauldron;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.state.BlockState;

/** What using an item on a cauldron does, per cauldron content and item. */
@FunctionalInterface
public interface CauldronInteraction {
    ItemInteractionResult interact(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, ItemStack stack);

    /** Items without an entry pass on to the default use. */
    record InteractionMap(String name, Map<Item, CauldronInteraction> map) {}

    InteractionMap EMPTY = newInteractionMap("empty");
    InteractionMap WATER = newInteractionMap("water");

    /** Washes the dye off an item and takes one level of water. */
    CauldronInteraction DYED_ITEM = (state, level, pos, player, hand, stack) -> {
        // Unlike Minecraft, this stub checks no dyeable tag and awards no stat.
        if (!stack.has(DataComponents.DYED_COLOR)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (!level.isClientSide) {
            stack.remove(DataComponents.DYED_COLOR);
            int water = state.getValue(LayeredCauldronBlock.LEVEL) - 1;
            level.setBlockAndUpdate(pos, water == 0 ? Blocks.CAULDRON.defaultBlockState() : state.setValue(LayeredCauldronBlock.LEVEL, water));
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    };

    static InteractionMap newInteractionMap(String name) {
        CauldronInteraction pass = (state, level, pos, player, hand, stack) -> ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        return new InteractionMap(name, new HashMap<>() {
            @Override public CauldronInteraction get(Object key) { CauldronInteraction i = super.get(key); return i != null ? i : pass; }
        });
    }
}
