/*
 * Reports a completed hand push to the pushing player: the impulse always, and the ship id with
 * the escape position only when escape is non-null. The private write and read methods form the
 * stream codec, and the handler passes the three values to HandPushClient.impulse on the game
 * thread.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.HandPushClient;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server-sent hand-push impulse; ship and escape position are only sent when the player was moved. */
public record HandPushImpulsePacket(Vec3 impulse, UUID ship, Vec3 escape) implements CustomPacketPayload {
    public static final Type<HandPushImpulsePacket> TYPE =
            new Type<>(ResourceLocation.parse("stellarascent:hand_push_impulse"));
    public static final StreamCodec<RegistryFriendlyByteBuf, HandPushImpulsePacket> STREAM_CODEC =
            StreamCodec.ofMember(HandPushImpulsePacket::write, HandPushImpulsePacket::read);

    private void write(RegistryFriendlyByteBuf b) {
        b.writeVec3(impulse);
        // This flag tells read whether a UUID and a second vector follow. ship is written only
        // together with escape, so a packet built with a ship but no escape arrives with both
        // null.
        b.writeBoolean(escape != null);
        if (escape != null) {
            b.writeUUID(ship);
            b.writeVec3(escape);
        }
    }

    private static HandPushImpulsePacket read(RegistryFriendlyByteBuf b) {
        Vec3 impulse = b.readVec3();
        // read consumes fields in the order write produced them: impulse, then the flag, then ship
        // and escape only when the flag is true.
        return b.readBoolean()
                ? new HandPushImpulsePacket(impulse, b.readUUID(), b.readVec3())
                : new HandPushImpulsePacket(impulse, null, null);
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(HandPushImpulsePacket p, IPayloadContext c) {
        c.enqueueWork(() -> HandPushClient.impulse(p.impulse, p.ship, p.escape));
    }
}
