/*
 * Handles a client request to push off a block face while floating. The server acts only for a
 * player in passive space contact or a huge spacewalk, then rate-limits and checks reach, distance
 * and that the block is loaded and not air. On success it records the push time in the player's
 * persistent data and builds an impulse from HandPush.normal. It may teleport the player to a
 * HandPush.escape point and re-aim the impulse at it. The impulse goes to HugeSpacewalk.handPush
 * and back to the client in a HandPushImpulsePacket.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.physics.CabinInteraction;
import com.obrolio.stellarascent.physics.HandPush;
import com.obrolio.stellarascent.physics.PassiveSpaceContact;
import com.obrolio.stellarascent.universe.TravelTeleport;
import com.obrolio.stellarascent.world.huge.HugeSpacewalk;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Sent by a player floating in space to push off a block face.  The server checks the
 * push interval, reach, distance and block presence, then applies the impulse and may
 * move the player to an escape position.
 */
public record HandPushPacket(BlockPos block, Direction face) implements CustomPacketPayload {
    public HandPushPacket {
        // Stores an immutable copy, so a mutable BlockPos handed to the constructor cannot change
        // the packet afterwards.
        block = block.immutable();
    }

    public static final Type<HandPushPacket> TYPE =
            new Type<>(ResourceLocation.parse("stellarascent:hand_push"));
    public static final StreamCodec<RegistryFriendlyByteBuf, HandPushPacket> STREAM_CODEC =
            StreamCodec.ofMember(HandPushPacket::write, HandPushPacket::read);

    private void write(RegistryFriendlyByteBuf b) {
        b.writeBlockPos(block);
        b.writeEnum(face);
    }

    private static HandPushPacket read(RegistryFriendlyByteBuf b) {
        return new HandPushPacket(b.readBlockPos(), b.readEnum(Direction.class));
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(HandPushPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Diagnostic logging, switched on only when this JVM system property is set to "true".
            if (Boolean.getBoolean("stellarascent.hugeClientLibrarySpace"))
                StellarAscent.LOGGER.info("HAND RECEIVED: active={} block={}",
                        PassiveSpaceContact.active(context.player()), packet.block);
            // The pattern match both rejects a context without a ServerPlayer and binds player;
            // requests outside either floating state are dropped silently.
            if (!(context.player() instanceof ServerPlayer player)
                    || !(PassiveSpaceContact.active(player) || HugeSpacewalk.active(player))) return;
            // Game time counts world ticks. With a last push at tick 100, a request at tick 104 is
            // dropped and one at 105 is accepted.
            long now = player.level().getGameTime();
            CompoundTag data = player.getPersistentData();
            // At most one push every 5 ticks.
            if (data.contains("StellarHandPush")
                    && now - data.getLong("StellarHandPush") < 5) return;

            // ship is null when the block is on no known body; the reach check is then skipped and
            // only the distance check below applies.
            SubLevel ship = HandPush.body(player.level(), packet.block);
            // A block on a known body must be within reach of the player.
            if (ship != null && !CabinInteraction.canReach(player, ship, packet.block, 1.5))
                return;

            // Distance is measured from the player's feet.
            CabinInteraction.View vantage = CabinInteraction.view(player);
            // When the player's cabin view is on this same ship, cabin feet are used; otherwise
            // the player's position goes through HandPush.local with ship, which may be null.
            Vec3 observer = vantage != null && vantage.ship() == ship
                    ? HugeSpacewalk.cabinFeet(player)
                    : HandPush.local(ship, player.position());
            Vec3 block = Vec3.atCenterOf(packet.block);
            if (Boolean.getBoolean("stellarascent.hugeClientLibrarySpace"))
                StellarAscent.LOGGER.info("HAND SERVER: block={} body={} feet={} distance={} state={}",
                        packet.block, ship, observer, observer.distanceTo(block),
                        player.level().getBlockState(packet.block));
            // Allows two blocks beyond the player's interaction range, measured to the block
            // centre: a range of 4.5 gives a 6.5 cutoff.
            if (observer.distanceTo(block) > player.blockInteractionRange() + 2.0)
                return;
            // hasChunkAt is tested first, so getBlockState is never asked about an unloaded
            // position.
            if (!player.level().hasChunkAt(packet.block)
                    || player.level().getBlockState(packet.block).isAir())
                return;

            // The timestamp is written only after every check has passed, so rejected requests
            // don't start a new 5-tick interval.
            data.putLong("StellarHandPush", now);
            // Default impulse is the face normal from HandPush.normal, scaled to 1.2.
            Vec3 force = HandPush.normal(ship, packet.face).scale(1.2);
            // Inside the cabin of the touched ship there is no escape relocation.
            Vec3 destination = vantage != null && vantage.ship() == ship
                    ? null : HandPush.escape(player.level(), observer,
                            player.getBbWidth(), player.getBbHeight());
            if (Boolean.getBoolean("stellarascent.hugeClientLibrarySpace"))
                StellarAscent.LOGGER.info("HAND ESCAPE: from={} to={}", observer, destination);
            // A squared distance of 1.0e-8 corresponds to 0.0001 blocks, so an escape point
            // practically at the observer counts as no move.
            if (destination != null && destination.distanceToSqr(observer) > 1.0e-8) {
                // Aim the impulse from the player towards the escape point and move them there.
                Vec3 origin = HandPush.world(ship, destination);
                // origin is the escape point converted by HandPush.world. The impulse keeps
                // magnitude 1.2 but points from the player's current position towards where they
                // are about to be placed.
                force = origin.subtract(player.position()).normalize().scale(1.2);
                TravelTeleport.move(
                        player, origin.x, origin.y, origin.z);
                HugeSpacewalk.relocate(player);
            }
            HugeSpacewalk.handPush(player, force);
            // The escape condition is repeated, so the client receives an escape position exactly
            // when the player was moved. Without one, HandPushImpulsePacket's codec drops the ship
            // id as well.
            PacketDistributor.sendToPlayer(player,
                    new HandPushImpulsePacket(force,
                            ship == null ? new UUID(0L, 0L) : ship.getUniqueId(),
                            destination != null && destination.distanceToSqr(observer) > 1.0e-8
                                    ? destination : null));
        });
    }
}
