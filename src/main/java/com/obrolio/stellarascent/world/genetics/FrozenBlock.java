/*
 * An ice-like block whose FrozenSpecimen block entity holds a genome tag. On placement, the DNA
 * from the placed item is copied into the block entity. Breaking the block with Silk Touch returns
 * this block's item carrying the same DNA; every other break returns plain ice.
 */
package com.obrolio.stellarascent.world.genetics;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public final class FrozenBlock extends Block implements EntityBlock {
    /**
     * The block starts as a full copy of ice, with strength 2, a correct-tool requirement, no
     * occlusion, and no view blocking or suffocation.
     */
    public FrozenBlock() { super(BlockBehaviour.Properties.ofFullCopy(Blocks.ICE).strength(2).requiresCorrectToolForDrops().noOcclusion().isViewBlocking((s,l,p)->false).isSuffocating((s,l,p)->false)); }
    @Override public BlockEntity newBlockEntity(BlockPos p, BlockState s) { return new FrozenSpecimen(p,s); }
    /**
     * An item without DNA gives an empty tag here, and the block entity is initialised with it.
     */
    @Override public void setPlacedBy(Level l, BlockPos p, BlockState s, LivingEntity e, ItemStack item) { super.setPlacedBy(l,p,s,e,item); if (l.getBlockEntity(p) instanceof FrozenSpecimen f) f.initialize(DnaItem.data(item)); }
    @Override protected List<ItemStack> getDrops(BlockState s, LootParams.Builder b) {
        var tool = b.getOptionalParameter(LootContextParams.TOOL); var be = b.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
        var silk = b.getLevel().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.SILK_TOUCH);
        // The specimen comes back only if a tool is present, it has Silk Touch, the block entity
        // is a FrozenSpecimen and its DNA is valid; failing any of these gives ice.
        if (tool != null && EnchantmentHelper.getItemEnchantmentLevel(silk, tool) > 0 && be instanceof FrozenSpecimen f && Genomes.valid(f.dna())) return List.of(DnaItem.of(asItem(), f.dna()));
        return List.of(new ItemStack(Items.ICE));
    }
}
