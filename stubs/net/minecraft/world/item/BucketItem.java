// Plain stand-in for Minecraft's net.minecraft.world.item.BucketItem: only what this project calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.BlockHitResult;

public class BucketItem extends Item {
    public final Fluid content;

    public BucketItem(Fluid content, Properties properties) { super(properties); this.content = content; }
    /** Places the bucket's fluid source at pos when the block there can be replaced. */
    public boolean emptyContents(Player player, Level level, BlockPos pos, BlockHitResult hit, ItemStack container) {
        // No waterlogging, evaporation or sound, unlike Minecraft.
        if (!level.getBlockState(pos).canBeReplaced()) return false;
        return level.setBlock(pos, content.defaultFluidState().createLegacyBlock(), 11);
    }
}
