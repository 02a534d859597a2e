/*
 * Ties LevelChunk to the change watch and pause switch that NativeDirtyWatch adds to ChunkAccess,
 * and keeps a cabin revision counter. While the chunk is paused, setBlockState is refused and
 * isTicking reports false. An effective block change bumps the revision and notifies the change
 * listener of its section. Packet data replacement bumps only the revision. Block-entity adds and
 * removals notify the section without touching the revision.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.CabinChunkRevision;
import com.obrolio.stellarascent.world.huge.NativeDirtyWatch;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelChunk.class)
public abstract class HugeLevelChunkDirtyMixin implements CabinChunkRevision {
    /**
     * Only ever incremented, so any change in the value means the chunk's blocks changed since it
     * was last read.
     */
    @Unique private long stellarAscent$cabinRevision;

    @Override public long stellarAscent$cabinRevision() { return stellarAscent$cabinRevision; }

    /** Refuses block changes while the chunk is paused. */
    @Inject(method = "setBlockState", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$checkpointMutationGate(BlockPos pos, BlockState state, boolean moving,
                                                      CallbackInfoReturnable<BlockState> ci) {
        // The call returns null without setting the block, the same result a setBlockState that
        // changes nothing gives.
        if (((NativeDirtyWatch) this).stellarAscent$paused()) ci.setReturnValue(null);
    }

    @Inject(method = "isTicking", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$stagedBlockEntities(BlockPos pos, CallbackInfoReturnable<Boolean> ci) {
        // Reporting false keeps ticking off for positions in this chunk while it is paused.
        if (((NativeDirtyWatch) this).stellarAscent$paused()) ci.setReturnValue(false);
    }

    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void stellarAscent$blockEdited(BlockPos pos, BlockState state, boolean moving,
                                           CallbackInfoReturnable<BlockState> ci) {
        // A change counts only when a previous state came back and differs by identity from the
        // new one. A null result means nothing was set, and the same instance means no change.
        if (ci.getReturnValue() != null && ci.getReturnValue() != state) stellarAscent$cabinRevision++;
        // The section index is the block Y shifted by 4, for example y=70 gives section 4.
        if (ci.getReturnValue() != null && ci.getReturnValue() != state)
            ((NativeDirtyWatch) this).stellarAscent$changed(pos.getY() >> 4);
    }

    /**
     * A full chunk received as packet data counts as one revision, with no section notifications.
     */
    @Inject(method = "replaceWithPacketData", at = @At("TAIL"))
    private void stellarAscent$receivedHull(CallbackInfo ci) { stellarAscent$cabinRevision++; }

    /**
     * Adding or removing a block entity notifies its section even when the block state is
     * unchanged.
     */
    @Inject(method = "setBlockEntity", at = @At("TAIL"))
    private void stellarAscent$entityAdded(BlockEntity entity, CallbackInfo ci) {
        ((NativeDirtyWatch) this).stellarAscent$changed(entity.getBlockPos().getY() >> 4);
    }

    @Inject(method = "removeBlockEntity", at = @At("TAIL"))
    private void stellarAscent$entityRemoved(BlockPos pos, CallbackInfo ci) {
        ((NativeDirtyWatch) this).stellarAscent$changed(pos.getY() >> 4);
    }
}
