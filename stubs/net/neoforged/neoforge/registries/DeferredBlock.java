// Plain stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredBlock: only what this project calls.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

public class DeferredBlock<T extends Block> extends DeferredHolder<Block, T> implements ItemLike {
    protected DeferredBlock(ResourceLocation id, Supplier<? extends T> factory) { super(Registries.BLOCK, id, factory); }

    @Override
    public Item asItem() { return get().asItem(); }
}
