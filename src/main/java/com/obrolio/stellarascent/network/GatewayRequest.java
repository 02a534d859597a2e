/*
 * Client request to configure a gateway block, carrying its position, an identity UUID, a planet,
 * and arrival and action strings. On the main thread the server passes the request with the
 * sending player to StellarGateways.configure.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.world.portal.StellarGateways;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record GatewayRequest(BlockPos block,UUID identity,int planet,String arrival,String action)implements CustomPacketPayload{
public static final Type<GatewayRequest>TYPE=new Type<>(ResourceLocation.parse("stellarascent:gateway_request"));
/**
 * Both strings are limited to 16 characters on write and on read, so the two sides agree on the
 * bound.
 */
public static final StreamCodec<RegistryFriendlyByteBuf,GatewayRequest>STREAM_CODEC=StreamCodec.ofMember((p,b)->{b.writeBlockPos(p.block);b.writeUUID(p.identity);b.writeVarInt(p.planet);b.writeUtf(p.arrival,16);b.writeUtf(p.action,16);},b->new GatewayRequest(b.readBlockPos(),b.readUUID(),b.readVarInt(),b.readUtf(16),b.readUtf(16)));
/**
 * A request whose context player is not a ServerPlayer is ignored.
 */
public static void handle(GatewayRequest p,IPayloadContext c){c.enqueueWork(()->{var player=c.player();if(player instanceof ServerPlayer s)StellarGateways.configure(s,p);});}@Override public Type<? extends CustomPacketPayload>type(){return TYPE;}}
