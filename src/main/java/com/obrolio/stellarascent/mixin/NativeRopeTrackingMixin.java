/*
 * Keeps rope strands held by blocks on server sub-levels visible to the players tracking that
 * sub-level. After each holder tick, an active strand on a sub-level has its pose updated and an
 * update packet sent to each tracking player, at most once per 20 game ticks. The tracking-player
 * query is replaced, so that refresh and every other caller of it get the sub-level's trackers
 * instead of the default list.
 */
package com.obrolio.stellarascent.mixin;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand;

import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A rope holder sitting on a sub-level is tracked by that sub-level's
 * players, and its active strand is re-sent to them about once a second.
 */
@Mixin(value = RopeStrandHolderBehavior.class, remap = false)
public abstract class NativeRopeTrackingMixin {

    /**
     * Shadow of the holder's own server strand, which may be null when the holder owns none.
     */
    @Shadow
    private ServerRopeStrand ownedServerStrand;

    @Inject(method = "tick", at = @At("TAIL"))
    private void stellarAscent$refreshNativeView(CallbackInfo ci) {
        RopeStrandHolderBehavior behavior = (RopeStrandHolderBehavior) (Object) this;

        if (this.ownedServerStrand == null || !this.ownedServerStrand.isActive()) {
            return;
        }

        if (!(behavior.blockEntity.getLevel() instanceof ServerLevel level)) {
            return;
        }

        // floorMod keeps the result in 0..19 even for negative packed positions. Adding the packed
        // block position staggers holders: a position packing to 7 fires when the game time mod 20
        // is 13.
        if (Math.floorMod(level.getGameTime() + behavior.blockEntity.getBlockPos().asLong(), 20) != 0) {
            return;
        }

        if (!(Sable.HELPER.getContaining(behavior.blockEntity) instanceof ServerSubLevel)) {
            return;
        }

        // The pose is updated before the loop, so each packet is built after the change.
        this.ownedServerStrand.updatePose();

        // The players come from the replaced getStrandTrackingPlayers below, so they are the
        // sub-level's trackers.
        for (ServerPlayer player : behavior.getStrandTrackingPlayers()) {
            PacketDistributor.sendToPlayer(player, behavior.makeUpdatePacket(), new CustomPacketPayload[0]);
        }
    }

    /**
     * Holders that are not on a server sub-level keep the default list.
     */
    @Inject(method = "getStrandTrackingPlayers", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$bodyViewers(CallbackInfoReturnable<List<ServerPlayer>> cir) {
        RopeStrandHolderBehavior behavior = (RopeStrandHolderBehavior) (Object) this;

        if (!(behavior.blockEntity.getLevel() instanceof ServerLevel level)) {
            return;
        }

        if (!(Sable.HELPER.getContaining(behavior.blockEntity) instanceof ServerSubLevel body)) {
            return;
        }

        // Filters the level's players by the body's tracking UUIDs, so a tracked UUID with no
        // player in this level is left out of the result.
        cir.setReturnValue(level.players().stream()
                .filter(player -> body.getTrackingPlayers().contains(player.getUUID()))
                .toList());
    }
}
