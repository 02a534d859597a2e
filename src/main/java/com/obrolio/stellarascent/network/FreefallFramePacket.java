/*
 * Carries one snapshot of a freefall frame to the client: an id, offset, velocity, acceleration
 * and a fractional tick. The snapshot is handed to ClientBlackHoleLaunch on the main thread.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.ClientBlackHoleLaunch;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record FreefallFramePacket(UUID frame,Vec3 offset,Vec3 velocity,Vec3 acceleration,double tick)implements CustomPacketPayload{
public static final Type<FreefallFramePacket> TYPE=new Type<>(ResourceLocation.parse("stellarascent:freefall_frame"));
/**
 * The five fields are written and read in the same order. No value is checked here, so the
 * receiver gets the doubles exactly as sent.
 */
public static final StreamCodec<RegistryFriendlyByteBuf,FreefallFramePacket> STREAM_CODEC=StreamCodec.ofMember((p,b)->{b.writeUUID(p.frame);b.writeVec3(p.offset);b.writeVec3(p.velocity);b.writeVec3(p.acceleration);b.writeDouble(p.tick);},b->new FreefallFramePacket(b.readUUID(),b.readVec3(),b.readVec3(),b.readVec3(),b.readDouble()));
public static void handle(FreefallFramePacket p,IPayloadContext c){c.enqueueWork(()->ClientBlackHoleLaunch.receive(p));}@Override public Type<? extends CustomPacketPayload>type(){return TYPE;}}
