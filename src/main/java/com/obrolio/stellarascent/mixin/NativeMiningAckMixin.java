/*
 * Holds back the server's block-change acknowledgements to a player while a delayed break targets
 * a block inside a live sub-level. Sequences that arrive through ackBlockChangesUpTo, or that sit
 * queued in its field at the start of a tick, go into a MiningAckFence. At the end of each tick,
 * once the fence is ready, the awaited blocks are resent and the released sequence is acknowledged
 * through the original method. A flag lets that final call through the head injection.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.MiningAckFence;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class NativeMiningAckMixin {
    @Shadow public ServerPlayer player;
    @Shadow private int ackBlockChangesUpTo;
    @Shadow public abstract void ackBlockChangesUpTo(int sequence);

    @Unique private final MiningAckFence stellarAscent$miningAck = new MiningAckFence();
    /**
     * Insertion-ordered and free of duplicates. At most 64 positions are kept, and later ones are
     * dropped.
     */
    @Unique private final Set<BlockPos> stellarAscent$awaitedBlocks = new LinkedHashSet<>();
    @Unique private boolean stellarAscent$releasingAck;

    /**
     * True only while the game mode reports a delayed break whose position lies in a sub-level
     * that exists and is not removed.
     */
    @Unique private boolean stellarAscent$nativeDelayedMining() {
        MiningDelayAccess state = (MiningDelayAccess) player.gameMode;
        if (!state.stellarAscent$delayedMining()) return false;
        SubLevel body = Sable.HELPER.getContaining(player.level(), state.stellarAscent$delayedMiningPos());
        return body != null && !body.isRemoved();
    }

    @Inject(method = "ackBlockChangesUpTo", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$deferIncompleteBreak(int sequence, CallbackInfo callback) {
        // Negative sequences, and the call made from stellarAscent$flushMiningAck itself, take the
        // vanilla path.
        if (stellarAscent$releasingAck || sequence < 0) return;
        if (stellarAscent$nativeDelayedMining()) {
            BlockPos pos = ((MiningDelayAccess) player.gameMode).stellarAscent$delayedMiningPos().immutable();
            if (stellarAscent$awaitedBlocks.size() < 64) stellarAscent$awaitedBlocks.add(pos);
            stellarAscent$miningAck.hold(sequence, System.nanoTime());
            callback.cancel();
            return;
        } else if (stellarAscent$miningAck.pending()) {
            stellarAscent$miningAck.hold(sequence, System.nanoTime());
            stellarAscent$flushMiningAck();
            callback.cancel();
            return;
        }
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void stellarAscent$fenceQueuedAcknowledgements(CallbackInfo callback) {
        // Moves any queued sequence into the fence and sets the field to -1, so the tick body
        // finds nothing to acknowledge while a break is held.
        if (ackBlockChangesUpTo >= 0
                && (stellarAscent$miningAck.pending() || stellarAscent$nativeDelayedMining())) {
            stellarAscent$miningAck.hold(ackBlockChangesUpTo, System.nanoTime());
            ackBlockChangesUpTo = -1;
        }
    }

    @Inject(method = "tick", at = @At("RETURN"))
    private void stellarAscent$finishCompletedBreak(CallbackInfo callback) {
        if (stellarAscent$miningAck.pending()
                && stellarAscent$miningAck.ready(stellarAscent$nativeDelayedMining(), System.nanoTime())) {
            stellarAscent$flushMiningAck();
        }
    }

    @Unique private void stellarAscent$flushMiningAck() {
        // Blocks are resent, for loaded chunks only, before the acknowledgement, so the client has
        // the server's block state when the ack arrives.
        for (BlockPos pos : stellarAscent$awaitedBlocks)
            if (player.serverLevel().hasChunkAt(pos))
                player.connection.send(new ClientboundBlockUpdatePacket(player.serverLevel(), pos));
        stellarAscent$awaitedBlocks.clear();
        int sequence = stellarAscent$miningAck.release();
        // Lets the nested ackBlockChangesUpTo call pass the head injection instead of being held
        // again.
        stellarAscent$releasingAck = true;
        try { ackBlockChangesUpTo(sequence);
        } finally { stellarAscent$releasingAck = false; }
    }
}
