/*
 * Carries a block position and an NBT compound to the client, where the handler hands the whole
 * record to AsteroidSurveyorScreen.open on the game thread. The screen gets both the position and
 * the tag, so it knows which surveyor block the data belongs to.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.AsteroidSurveyorScreen;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The server's answer to an {@link AsteroidSurveyorRequest}: the surveyor's data for the block at pos,
 * which opens the {@link AsteroidSurveyorScreen} on the client.
 */
public record AsteroidSurveyorReply(BlockPos pos, CompoundTag data) implements CustomPacketPayload {

    public static final Type<AsteroidSurveyorReply> TYPE = new Type<>(ResourceLocation.parse("stellarascent:asteroid_surveyor_reply"));

    /**
     * The position is written before the tag and read back in the same order, so both lambdas must
     * change together.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AsteroidSurveyorReply> STREAM_CODEC = StreamCodec.ofMember(
            (p, b) -> { b.writeBlockPos(p.pos); b.writeNbt(p.data); },
            b -> new AsteroidSurveyorReply(b.readBlockPos(), b.readNbt()));

    public static void handle(AsteroidSurveyorReply p, IPayloadContext c) {
        // enqueueWork moves the screen opening off the network thread onto the game thread.
        c.enqueueWork(() -> AsteroidSurveyorScreen.open(p));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
