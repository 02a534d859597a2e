/*
 * Sends a client's surveyor request for one block, with a sort key, an action name and two
 * optional UUIDs, and on the server forwards it with the sending player to
 * AsteroidSurveyorNetwork.request. The codec caps both strings at 16 characters and precedes each
 * UUID with a presence flag, so absent ids arrive as null.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.world.AsteroidSurveyorNetwork;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** A client request to the Asteroid Surveyor at pos: a sort order and an action, with optional contact and camera ids. */
public record AsteroidSurveyorRequest(BlockPos pos, String sort, String action, UUID contact, UUID camera)
        implements CustomPacketPayload {

    public static final Type<AsteroidSurveyorRequest> TYPE = new Type<>(ResourceLocation.parse("stellarascent:asteroid_surveyor_request"));

    /**
     * A null sort is sent as "recent", so the decoder always builds a non-null sort; action gets
     * no such default and is written as given.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AsteroidSurveyorRequest> STREAM_CODEC = StreamCodec.ofMember(
            (p, b) -> { b.writeBlockPos(p.pos); b.writeUtf(p.sort == null ? "recent" : p.sort, 16);
                // Each UUID follows a boolean flag; the decoder reads the flag first and reads a
                // UUID only when it is true, so contact and camera come back null when absent.
                b.writeUtf(p.action, 16); b.writeBoolean(p.contact != null); if (p.contact != null) b.writeUUID(p.contact);
                b.writeBoolean(p.camera != null); if (p.camera != null) b.writeUUID(p.camera); },
            b -> new AsteroidSurveyorRequest(b.readBlockPos(), b.readUtf(16), b.readUtf(16), b.readBoolean() ? b.readUUID() : null, b.readBoolean() ? b.readUUID() : null));

    /**
     * Shorthand for a plain refresh: action "refresh" with no contact or camera.
     */
    public AsteroidSurveyorRequest(BlockPos pos, String sort) { this(pos, sort, "refresh", null, null); }

    public static void handle(AsteroidSurveyorRequest p, IPayloadContext c) {
        c.enqueueWork(() -> {
            // Only a ServerPlayer sender is forwarded; any other context drops the request.
            if (c.player() instanceof ServerPlayer s) AsteroidSurveyorNetwork.request(s, p);
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
