/*
 * Sends a server player's current yaw and pitch to that player's client, where they are applied to
 * the free-flight camera on the main thread.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.FreeFlightCamera;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record FreeLookAimPacket(float yaw,float pitch)implements CustomPacketPayload{
public static final Type<FreeLookAimPacket> TYPE=new Type<>(ResourceLocation.fromNamespaceAndPath("stellarascent","free_look_aim"));
public static final StreamCodec<RegistryFriendlyByteBuf,FreeLookAimPacket> STREAM_CODEC=StreamCodec.ofMember((p,b)->{b.writeFloat(p.yaw);b.writeFloat(p.pitch);},b->new FreeLookAimPacket(b.readFloat(),b.readFloat()));
/**
 * NaN or infinite angles are rejected both when the packet is built and when it is decoded.
 */
public FreeLookAimPacket{if(!Float.isFinite(yaw)||!Float.isFinite(pitch))throw new IllegalArgumentException("Nonfinite aim");}
/**
 * send takes yaw from getYRot and pitch from getXRot and delivers only to that player.
 */
public static void handle(FreeLookAimPacket p,IPayloadContext c){c.enqueueWork(()->FreeFlightCamera.aim(p.yaw,p.pitch));}public static void send(ServerPlayer player){PacketDistributor.sendToPlayer(player,new FreeLookAimPacket(player.getYRot(),player.getXRot()));}@Override public Type<? extends CustomPacketPayload>type(){return TYPE;}}
