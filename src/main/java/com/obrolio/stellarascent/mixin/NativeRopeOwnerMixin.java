/*
 * Replaces the rope strand's owner-loaded check when its start attachment names a sub-level. The
 * owner counts as loaded only if that sub-level exists and is not removed, and its plot chunk
 * holds a block entity at the attachment position. Strands with no start attachment or no
 * sub-level ID keep the original check.
 */
package com.obrolio.stellarascent.mixin;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachment;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachmentPoint;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ServerRopeStrand.class, remap = false)
public abstract class NativeRopeOwnerMixin {
    @Inject(method = "isOwnerLoaded", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$nativeOwner(ServerLevel level, CallbackInfoReturnable<Boolean> cir) {
        RopeAttachment attachment = ((ServerRopeStrand) (Object) this).getAttachment(RopeAttachmentPoint.START);
        if (attachment == null || attachment.subLevelID() == null) return;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        SubLevel body = container == null ? null : container.getSubLevel(attachment.subLevelID());
        // A missing container, an unknown ID or a removed sub-level answers false instead of
        // falling back, so the strand counts as unloaded.
        if (body == null || body.isRemoved()) {
            cir.setReturnValue(false);
            return;
        }
        BlockPos pos = attachment.blockAttachment();
        // The block position becomes a chunk position and then the plot's local chunk coordinates
        // for the chunk lookup, while the block entity lookup still uses the original position.
        LevelChunk chunk = body.getPlot().getChunk(body.getPlot().toLocal(new ChunkPos(pos)));
        cir.setReturnValue(chunk != null && chunk.getBlockEntity(pos) != null);
    }
}
