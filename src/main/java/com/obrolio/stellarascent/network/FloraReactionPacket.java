/*
 * Tells the client that a plant reacted, giving its root block, genome, an action index and a
 * world position. The packet is played through FloraSounds on the main thread.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.FloraSounds;
import com.obrolio.stellarascent.world.flora.FloraVoice;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record FloraReactionPacket(BlockPos root,long genome,int action,Vec3 position)implements CustomPacketPayload{public static final Type<FloraReactionPacket>TYPE=new Type<>(ResourceLocation.fromNamespaceAndPath("stellarascent","flora_reaction"));
public static final StreamCodec<RegistryFriendlyByteBuf,FloraReactionPacket>STREAM_CODEC=StreamCodec.ofMember((p,b)->p.encode(b),FloraReactionPacket::decode);
/**
 * The action must index into FloraVoice.Action. A position with a NaN or infinite coordinate, or
 * one whose squared length overflows, is rejected. Decoding also runs through here, so bad wire
 * data throws.
 */
public FloraReactionPacket{if(root==null||action<0||action>=FloraVoice.Action.values().length||position==null||!Double.isFinite(position.lengthSqr()))throw new IllegalArgumentException("Invalid plant reaction");}
/**
 * The action goes out as one byte and is read back unsigned, so only indices from 0 to 255 survive
 * the trip.
 */
private void encode(RegistryFriendlyByteBuf b){b.writeBlockPos(root);b.writeLong(genome);b.writeByte(action);b.writeDouble(position.x);b.writeDouble(position.y);b.writeDouble(position.z);}
private static FloraReactionPacket decode(RegistryFriendlyByteBuf b){return new FloraReactionPacket(b.readBlockPos(),b.readLong(),b.readUnsignedByte(),new Vec3(b.readDouble(),b.readDouble(),b.readDouble()));}
public static void handle(FloraReactionPacket p,IPayloadContext c){c.enqueueWork(()->FloraSounds.play(p));}
@Override public Type<? extends CustomPacketPayload>type(){return TYPE;}}
