/*
 * Redirects the block entity lookups in the rope tracking system's neededPlayers and
 * sendTrackingData. Positions inside a sub-level read from that sub-level's plot chunk instead of
 * the server level.
 */
package com.obrolio.stellarascent.mixin;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeTrackingSystem;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = ServerRopeTrackingSystem.class, remap = false)
public abstract class NativeRopePacketMixin {
    @Redirect(method = {"neededPlayers", "sendTrackingData"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;getBlockEntity(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/entity/BlockEntity;"))
    private BlockEntity stellarAscent$plotOwner(ServerLevel level, BlockPos pos) {
        SubLevel body = Sable.HELPER.getContaining(level, Vec3.atCenterOf(pos));
        // Positions outside every sub-level use the level's ordinary getBlockEntity. Inside one, a
        // chunk missing from the plot yields null instead of asking the level.
        if (body == null) return level.getBlockEntity(pos);
        LevelChunk chunk = body.getPlot().getChunk(body.getPlot().toLocal(new ChunkPos(pos)));
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }
}
