/*
 * Sends the state of black holes in one star system to the client: the system index, tick, epoch,
 * simulation time and up to 512 hole snapshots. Each snapshot holds an id, position, velocity and
 * mass. The compact constructors validate every value on both building and decoding, and decode
 * also bounds the count before reading. Malformed data therefore throws instead of reaching
 * ClientGalactic.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.ClientGalactic;

import com.obrolio.stellarascent.universe.UniverseCatalog;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record GalacticPacket(int system,long tick,double epoch,double simulationTime,List<Hole>holes)implements CustomPacketPayload{
/**
 * Simulation time is derived from ticks at 20 per second, so tick 1200 gives 60.0.
 */
public GalacticPacket(int system,long tick,double epoch,List<Hole>holes){this(system,tick,epoch,tick/20.0,holes);}
/**
 * The system must be from 0 to UniverseCatalog.MAX_SYSTEM, and epoch and simulation time must be
 * finite and non-negative. The list is copied only after these checks pass.
 */
public GalacticPacket{if(system<0||system>UniverseCatalog.MAX_SYSTEM||!Double.isFinite(epoch)||epoch<0||!Double.isFinite(simulationTime)||simulationTime<0||holes.size()>512)throw new IllegalArgumentException("Galactic packet");holes=List.copyOf(holes);}
/**
 * An id of -1 or above 1_048_574 is rejected, while other negative ids pass. Both vectors must
 * have finite squared length, and mass must be finite and positive.
 */
public record Hole(int id,Vec3 position,Vec3 velocity,double mass){public Hole{if(id==-1||id>1_048_574||!Double.isFinite(position.lengthSqr())||!Double.isFinite(velocity.lengthSqr())||!Double.isFinite(mass)||mass<=0)throw new IllegalArgumentException("Black hole snapshot");}}
public static final Type<GalacticPacket> TYPE=new Type<>(ResourceLocation.fromNamespaceAndPath("stellarascent","galactic"));
public static final StreamCodec<RegistryFriendlyByteBuf,GalacticPacket> STREAM_CODEC=StreamCodec.ofMember((p,b)->p.encode(b),GalacticPacket::decode);
/**
 * Position and then velocity are each written as three raw doubles in x, y, z order, which is the
 * order decode reads them back.
 */
private void encode(RegistryFriendlyByteBuf b){b.writeVarInt(system);b.writeLong(tick);b.writeDouble(epoch);b.writeDouble(simulationTime);b.writeVarInt(holes.size());for(Hole h:holes){b.writeVarInt(h.id);for(Vec3 v:List.of(h.position,h.velocity)){b.writeDouble(v.x);b.writeDouble(v.y);b.writeDouble(v.z);}b.writeDouble(h.mass);}}
private static GalacticPacket decode(RegistryFriendlyByteBuf b){int system=b.readVarInt();long tick=b.readLong();double epoch=b.readDouble();double sim=b.readDouble();int n=b.readVarInt();if(n<0||n>512)throw new IllegalArgumentException("Galactic count");ArrayList<Hole>out=new ArrayList<>();for(int i=0;i<n;i++)out.add(new Hole(b.readVarInt(),new Vec3(b.readDouble(),b.readDouble(),b.readDouble()),new Vec3(b.readDouble(),b.readDouble(),b.readDouble()),b.readDouble()));return new GalacticPacket(system,tick,epoch,sim,out);}
public static void handle(GalacticPacket p,IPayloadContext c){c.enqueueWork(()->ClientGalactic.receive(p));}@Override public Type<? extends CustomPacketPayload>type(){return TYPE;}}
