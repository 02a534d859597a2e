package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.PlayerSpeedMotion;

import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Measures each accepted player move for the pocket speedometer: the sample begins before the
 * vanilla move handler and ends after it. A pending teleport marks the move as a transition.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class PlayerSpeedMotionMixin {
    @Shadow public ServerPlayer player;
    @Shadow private Vec3 awaitingPositionFromClient;

    /**
     * Injected at HEAD, before vanilla checks the packet. If the packet is off the server thread,
     * the call below throws, so neither begin nor end runs for that call.
     */
    @Inject(method = "handleMovePlayer", at = @At("HEAD"))
    private void stellarAscent$beginMove(ServerboundMovePlayerPacket packet, CallbackInfo ci) {
        // Hands the packet to the server thread first, so the sample starts only there.
        PacketUtils.ensureRunningOnSameThread(packet, (ServerGamePacketListenerImpl) (Object) this, player.serverLevel());
        // The pending-teleport flag is read before vanilla handles the packet.
        PlayerSpeedMotion.begin(player, awaitingPositionFromClient != null);
    }

    /**
     * RETURN fires at every return of the handler, including early rejections, so each begin on
     * the server thread is matched by an end.
     */
    @Inject(method = "handleMovePlayer", at = @At("RETURN"))
    private void stellarAscent$endMove(ServerboundMovePlayerPacket packet, CallbackInfo ci) {
        // Read again after the handler, which may have set or cleared the pending teleport.
        PlayerSpeedMotion.end(player, awaitingPositionFromClient != null);
    }
}
