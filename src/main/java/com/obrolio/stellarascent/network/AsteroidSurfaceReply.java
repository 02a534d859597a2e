/*
 * Delivers an asteroid surface description to the client renderer: a seed, a radius, a shape and
 * an NBT material compound. The codec writes the seed as a long, radius and shape as VarInts, then
 * the tag, and reads them back in that order. No field is range-checked here. handle queues
 * AsteroidVoxelRenderer.receive onto the main thread.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.AsteroidVoxelRenderer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AsteroidSurfaceReply(long seed, int radius, int shape,
                                     CompoundTag material) implements CustomPacketPayload {
    /**
     * The id is parsed from a single namespace:path string, which gives namespace stellarascent
     * and path asteroid_surface_reply.
     */
    public static final Type<AsteroidSurfaceReply> TYPE = new Type<>(
            ResourceLocation.parse("stellarascent:asteroid_surface_reply"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AsteroidSurfaceReply>
            STREAM_CODEC = StreamCodec.ofMember(
            (packet, buf) -> {
                buf.writeLong(packet.seed);
                buf.writeVarInt(packet.radius);
                buf.writeVarInt(packet.shape);
                buf.writeNbt(packet.material);
            },
            buf -> new AsteroidSurfaceReply(buf.readLong(), buf.readVarInt(), buf.readVarInt(),
                    buf.readNbt()));
    
	public static void handle(AsteroidSurfaceReply packet, IPayloadContext context) 
	{
		// The renderer receives the packet on the main thread, not on the network thread.
		context.enqueueWork(() -> AsteroidVoxelRenderer.receive(packet));
	}

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
