package com.obrolio.stellarascent.world.genetics;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The genome sealed in a frozen specimen block; clients get it to draw the creature in the ice. */
public final class FrozenSpecimen extends BlockEntity {
    private CompoundTag dna = new CompoundTag();

    public FrozenSpecimen(BlockPos pos, BlockState state) {
        super(GeneticsContent.FROZEN_ENTITY.get(), pos, state);
    }

    /** A copy of the sealed genome; empty when nothing was sealed. */
    public CompoundTag dna() { return dna.copy(); }

    /** Seals a genome; the caller's tag is copied, so later edits to it do not reach the ice. */
    public void initialize(CompoundTag value) {
        // A null genome seals an empty tag, so dna() always has a tag to copy.
        dna = value == null ? new CompoundTag() : value.copy();
        setChanged();
        // Flag 3 notifies neighbours and sends the change to clients, so the ice redraws with the
        // new genome. Before the entity is in a level there is nothing to send.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("DNA", dna.copy());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A tag without a DNA entry loads as an empty genome.
        dna = tag.getCompound("DNA").copy();
    }

    /**
     * The update tag carries the full saved data, DNA included, so clients learn the genome when
     * the chunk arrives.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }
    /**
     * Block updates, such as the one initialize sends, reach the client through this packet.
     */
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}
