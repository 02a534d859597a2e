// Plain stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: only what this project calls.
package net.minecraft.server.network;

import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import java.util.Set;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.phys.Vec3;

/** A player's game connection on the server: packets go to its connection, which drops them where no client is behind it. */
public class ServerGamePacketListenerImpl implements ServerPlayerConnection {
    public final ServerPlayer player;
    private final MinecraftServer server;
    private final Connection connection;
    private double lastGoodX, lastGoodY, lastGoodZ;
    private double vehicleFirstGoodX, vehicleFirstGoodY, vehicleFirstGoodZ, vehicleLastGoodX, vehicleLastGoodY, vehicleLastGoodZ;
    private int ackBlockChangesUpTo = -1;
    /** A teleport the client has not confirmed yet; the memory connection here confirms each at once. */
    private Vec3 awaitingPositionFromClient;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        resetPosition();
    }

    @Override public ServerPlayer getPlayer() { return player; }
    @Override public void send(Packet<?> packet) { connection.send(packet); }
    /**
     * The listener is never called here; Minecraft's calls it once the packet is sent or fails.
     */
    public void send(Packet<?> packet, PacketSendListener listener) { send(packet); }

    /** The position the player is known to be at is where the player is now. */
    public void resetPosition() { lastGoodX = player.getX(); lastGoodY = player.getY(); lastGoodZ = player.getZ(); }

    public void teleport(double x, double y, double z, float yRot, float xRot) { teleport(x, y, z, yRot, xRot, Set.of()); }

    /** Moves the player to x, y, z; relative names only the parts that the client's position packet would carry as differences. */
    public void teleport(double x, double y, double z, float yRot, float xRot, Set<RelativeMovement> relative) {
        // Relative is ignored and no position packet is sent; Minecraft's sends one and waits for
        // the client to confirm it.
        player.absMoveTo(x, y, z, yRot, xRot);
        resetPosition();
    }

    /** Block changes up to this sequence number are acknowledged to the client. */
    public void ackBlockChangesUpTo(int sequence) { ackBlockChangesUpTo = Math.max(ackBlockChangesUpTo, sequence); }

    /** One server tick of the connection: the acknowledgement of the block changes so far goes out (to no client here). */
    public void tick() { ackBlockChangesUpTo = -1; }

    /** The client's digging: the game mode acts on it, then the change is acknowledged. */
    public void handlePlayerAction(ServerboundPlayerActionPacket packet) {
        player.gameMode.handleBlockBreakAction(packet.getPos(), packet.getAction(), packet.getDirection(), player.level().getMaxBuildHeight(), packet.getSequence());
        ackBlockChangesUpTo(packet.getSequence());
    }

    /** The client's use of its item on a block. */
    public void handleUseItemOn(ServerboundUseItemOnPacket packet) {
        ackBlockChangesUpTo(packet.getSequence());
        player.gameMode.useItemOn(player, player.level(), player.getItemInHand(packet.getHand()), packet.getHand(), packet.getHitResult());
    }

    /** Moves the player to where the client says it is, unless a teleport awaits its confirmation. */
    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        if (awaitingPositionFromClient != null) return;
        // Taken as given, without the speed and collision checks that Minecraft's runs.
        player.absMoveTo(packet.getX(player.getX()), packet.getY(player.getY()), packet.getZ(player.getZ()), packet.getYRot(player.getYRot()), packet.getXRot(player.getXRot()));
        resetPosition();
    }

    /** Moves the vehicle the player steers to where the client says it is, and keeps that as its last good position. */
    public void handleMoveVehicle(ServerboundMoveVehiclePacket packet) {
        Entity vehicle = player.getRootVehicle();
        if (vehicle == player || vehicle.getControllingPassenger() != player) return;
        vehicleFirstGoodX = vehicle.getX(); vehicleFirstGoodY = vehicle.getY(); vehicleFirstGoodZ = vehicle.getZ();
        vehicle.absMoveTo(packet.getX(), packet.getY(), packet.getZ(), packet.getYRot(), packet.getXRot());
        vehicleLastGoodX = vehicle.getX(); vehicleLastGoodY = vehicle.getY(); vehicleLastGoodZ = vehicle.getZ();
    }

    /** The player leaves; the server's console notes why, as the host's does. */
    public void disconnect(Component reason) {
        System.out.println(player.getGameProfile().getName() + " lost connection: " + reason.getString());
        player.disconnect();
        server.getPlayerList().remove(player);
    }
}
