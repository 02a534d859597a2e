/*
 * Relays a right-click on a block that belongs to a ship sub-level, and the server performs the
 * use there. The codec flattens the BlockHitResult into position, hit location, face and inside
 * flag, then rebuilds it in the same order. On the server thread the handler resolves the ship by
 * UUID and checks the hit point and reach. It then acknowledges the client's block-change
 * sequence, runs the item use under CabinInteraction.runAuthorized and finally resends the server
 * state of the affected blocks.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.physics.CabinInteraction;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Block use on a block of a ship sub-level. */
public record ShipUsePacket(UUID ship, BlockHitResult hit, InteractionHand hand, int sequence) implements CustomPacketPayload {
    public static final Type<ShipUsePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("stellarascent", "ship_use"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ShipUsePacket> STREAM_CODEC = StreamCodec.ofMember(
            (value, buffer) -> value.write(buffer),
            ShipUsePacket::read);

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(ship);
        buffer.writeBlockPos(hit.getBlockPos());
        buffer.writeVec3(hit.getLocation());
        buffer.writeEnum(hit.getDirection());
        buffer.writeBoolean(hit.isInside());
        buffer.writeEnum(hand);
        buffer.writeVarInt(sequence);
    }

    private static ShipUsePacket read(RegistryFriendlyByteBuf buffer) {
        UUID ship = buffer.readUUID();
        BlockPos position = buffer.readBlockPos();
        Vec3 location = buffer.readVec3();
        Direction side = buffer.readEnum(Direction.class);
        boolean inside = buffer.readBoolean();
        InteractionHand hand = buffer.readEnum(InteractionHand.class);
        return new ShipUsePacket(ship, new BlockHitResult(location, side, position, inside), hand,
                buffer.readVarInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ShipUsePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            var container = SubLevelContainer
                    .getContainer(player.serverLevel());
            if (container == null) return;
            var target = container.getSubLevel(packet.ship());
            if (!(target instanceof ServerSubLevel ship) || ship.isRemoved()) return;
            BlockHitResult hit = packet.hit();
            // A hit point too far from the block centre, or a block that fails canReach with the
            // 1.5 margin, ends the handling before the sequence is acknowledged.
            if (!validPoint(hit)
                    || !CabinInteraction.canReach(player, ship, hit.getBlockPos(), 1.5)) return;

            // The acknowledgement comes before the item check, so a disabled item still has its
            // block-change sequence acknowledged.
            player.connection.ackBlockChangesUpTo(packet.sequence());
            ItemStack stack = player.getItemInHand(packet.hand());
            if (!stack.isItemEnabled(player.serverLevel().enabledFeatures())) return;

            player.resetLastActionTime();
            // A one-element array holds the result because the lambda passed to runAuthorized can
            // only capture effectively final locals. It stays PASS if the callback never runs.
            final InteractionResult[] result = {InteractionResult.PASS};
            CabinInteraction.runAuthorized(ship,
                    () -> result[0] = player.gameMode.useItemOn(player, player.serverLevel(), stack,
                            packet.hand(), hit));
            // The player's arm swings only when the use result calls for a swing.
            if (result[0] != null && result[0].shouldSwing()) player.swing(packet.hand(), true);

            // Send the server state of the clicked block and its neighbour so client predictions are corrected.
            BlockPos position = hit.getBlockPos();
            player.connection.send(new ClientboundBlockUpdatePacket(
                    player.serverLevel(), position));
            player.connection.send(new ClientboundBlockUpdatePacket(
                    player.serverLevel(), position.relative(hit.getDirection())));
        });
    }

    /** Rejects hit points more than one block from the centre of the targeted block on any axis. */
    private static boolean validPoint(BlockHitResult hit) {
        // Measures the hit from the block centre. For a block at 0,0,0 the centre is 0.5,0.5,0.5,
        // so a hit at x 1.5 gives 1.0 and passes thanks to the tiny margin above 1, while x 1.6
        // gives 1.1 and fails.
        Vec3 local = hit.getLocation().subtract(Vec3.atCenterOf(hit.getBlockPos()));
        return Math.abs(local.x) < 1.0000001
                && Math.abs(local.y) < 1.0000001
                && Math.abs(local.z) < 1.0000001;
    }
}
