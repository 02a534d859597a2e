/*
 * Wraps a compound NBT tag of gateway view data and hands it to StellarGatewayRenderer on the
 * client's main thread.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.StellarGatewayRenderer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record GatewayViews(CompoundTag data)implements CustomPacketPayload{
public static final Type<GatewayViews>TYPE=new Type<>(ResourceLocation.parse("stellarascent:gateway_views"));
/**
 * No field is checked here. The contents of the tag are interpreted only by the renderer's receive
 * method.
 */
public static final StreamCodec<RegistryFriendlyByteBuf,GatewayViews>STREAM_CODEC=StreamCodec.ofMember((p,b)->b.writeNbt(p.data),b->new GatewayViews(b.readNbt()));
public static void handle(GatewayViews p,IPayloadContext c){c.enqueueWork(()->StellarGatewayRenderer.receive(p.data));}@Override public Type<? extends CustomPacketPayload>type(){return TYPE;}}
