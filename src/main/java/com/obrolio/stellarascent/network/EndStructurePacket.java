/*
 * Carries a preview of one structure to the client: its planet, cube face, layer, kind, anchor x
 * and z, and up to 24576 coloured face pieces. The codec writes the header fields and then a
 * counted list of pieces. Reading follows the same order and checks the same bound before it
 * builds the record. On arrival the handler queues the packet on the main thread for
 * EndStructureLod.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.EndStructureLod;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.StructurePreview;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record EndStructurePacket(int planet,CubeSurface.Face face,int layer,String kind,int x,int z,List<StructurePreview.Face> pieces)implements CustomPacketPayload{
/**
 * The pieces are copied into an immutable list and then capped at 24576. Decoding also passes
 * through here, so the sender and the receiver enforce the same limit.
 */
public EndStructurePacket{pieces=List.copyOf(pieces);if(pieces.size()>24576)throw new IllegalArgumentException("Structure too large");}
public static final Type<EndStructurePacket> TYPE=new Type<>(ResourceLocation.parse("stellarascent:end_structure"));
public static final StreamCodec<RegistryFriendlyByteBuf,EndStructurePacket> STREAM_CODEC=StreamCodec.ofMember((p,b)->p.write(b),EndStructurePacket::read);
/**
 * The field order must match read exactly. Side and size go out as single bytes, so only values
 * from 0 to 255 come back intact.
 */
private void write(RegistryFriendlyByteBuf b){b.writeVarInt(planet);b.writeEnum(face);b.writeVarInt(layer);b.writeUtf(kind,80);b.writeInt(x);b.writeInt(z);b.writeVarInt(pieces.size());for(StructurePreview.Face p:pieces){b.writeInt(p.x());b.writeVarInt(p.y());b.writeInt(p.z());b.writeByte(p.side());b.writeInt(p.color());b.writeByte(p.size());}}
/**
 * The count is checked before the loop, so a negative or huge count fails at once instead of
 * reading garbage pieces.
 */
private static EndStructurePacket read(RegistryFriendlyByteBuf b){int p=b.readVarInt();CubeSurface.Face f=b.readEnum(CubeSurface.Face.class);int layer=b.readVarInt();String kind=b.readUtf(80);int x=b.readInt(),z=b.readInt();int n=b.readVarInt();if(n<0||n>24576)throw new IllegalArgumentException("Structure too large");ArrayList<StructurePreview.Face>list=new ArrayList<>();for(int i=0;i<n;i++)list.add(new StructurePreview.Face(b.readInt(),b.readVarInt(),b.readInt(),b.readUnsignedByte(),b.readInt(),b.readUnsignedByte()));return new EndStructurePacket(p,f,layer,kind,x,z,list);}
public Type<? extends CustomPacketPayload>type(){return TYPE;}
public static void handle(EndStructurePacket p,IPayloadContext c){c.enqueueWork(()->EndStructureLod.receive(p));}}
