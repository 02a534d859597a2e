/*
 * Carries one frame of an asteroid scene to the client. A frame holds the body's UUID and seed,
 * system, source, tick, scale, radius, center, velocity and anchor vectors, a released flag,
 * column indices, a departure radius and a simulation time. Two shorter constructors fill the last
 * one or two fields with defaults, and clear() builds an inactive frame. The compact constructor
 * validates every bound, so decode throws on out-of-range data. encode and decode share one field
 * order, and handle hands the frame to ClientAsteroidScene.receive on the main thread.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.ClientAsteroidScene;

import com.obrolio.stellarascent.universe.UniverseCatalog;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** One asteroid scene frame; an inactive frame from clear() clears the scene. */
public record AsteroidScenePacket(boolean active, UUID body, long seed,
		int system, long source, long tick, double scale, 
		int radius, Vec3 center, Vec3 velocity, Vec3 anchor, boolean released,
		int[] chunks, double departureRadius, 
		double simulationTime) 
	implements CustomPacketPayload 
{
	public static final Type<AsteroidScenePacket> TYPE = new Type<>(
		ResourceLocation.fromNamespaceAndPath("stellarascent", "asteroid_scene"));
	public static final StreamCodec<RegistryFriendlyByteBuf, AsteroidScenePacket> STREAM_CODEC =
		StreamCodec.ofMember(AsteroidScenePacket::encode, AsteroidScenePacket::decode);

	/**
	 * The simulation clock must be finite and not negative. Every constructor path, including
	 * decode, passes through here.
	 */
	public AsteroidScenePacket 
	{
		if (!Double.isFinite(simulationTime) || simulationTime < 0)
			throw new IllegalArgumentException("Asteroid simulation clock");
		// scale must be finite and positive, and radius must be in 2..128. departureRadius must be
		// finite and at least radius, chunks may hold at most 256 entries, and system must be in
		// 0..MAX_SYSTEM.
		if (!Double.isFinite(scale) || scale <= 0 
			|| !Double.isFinite(departureRadius) || departureRadius < radius
			|| radius < 2 || radius > 128 || chunks.length > 256 
			|| system < 0 || system > UniverseCatalog.MAX_SYSTEM)
			throw new IllegalArgumentException("Asteroid frame budget");
		// A finite squared length rules out NaN, infinite or overflowing coordinates in any of the
		// three vectors.
		for (Vec3 v : new Vec3[] { center, velocity, anchor })
			if (!Double.isFinite(v.lengthSqr())) 
				throw new IllegalArgumentException("Asteroid position");
		// Each column must fit in 0..255, because encode writes it as a single byte.
		for (int c : chunks) 
			if (c < 0 || c >= 256) 
				throw new IllegalArgumentException("Asteroid column");
		// The clone keeps later changes to the caller's array out of the packet.
		chunks = chunks.clone();
	}

	/** Derives the simulation time from the tick at 20 ticks per second. */
	public AsteroidScenePacket(boolean active, UUID body, long seed,
			int system, long source, long tick, double scale, 
			int radius, Vec3 center, Vec3 velocity, Vec3 anchor, boolean released,
			int[] chunks, double departureRadius) 
	{
		// Dividing by 20.0 keeps the fraction, so tick 30 gives 1.5 and tick 100 gives 5.0.
		this(active, body, seed, system, source, tick, scale, radius,
				center, velocity, anchor, released, chunks, departureRadius, tick / 20.0);
	}

	public AsteroidScenePacket(boolean active, UUID body, long seed, 
			int system, long source, long tick, double scale, 
			int radius, Vec3 center, Vec3 velocity, Vec3 anchor, boolean released,
			int[] chunks) 
	{
		// The default departure radius is radius * 3 + 48. Radius 10 gives 78, and for any radius
		// of 2 or more this exceeds radius, so the check passes.
		this(active, body, seed, system, source, tick, scale, radius,
				center, velocity, anchor, released, chunks,
				radius * 3 + 48);
	}

	/**
	 * Uses the smallest values that pass validation: scale 1 and radius 2, which gives departure
	 * radius 54 and time 0. active = false is what marks the frame as a clear.
	 */
	public static AsteroidScenePacket clear() 
	{
		return new AsteroidScenePacket(false, new UUID(0, 0), 0, 0, 0, 0, 1, 
				2, Vec3.ZERO, Vec3.ZERO, Vec3.ZERO, false, new int[0]);
	}

	private static void put(RegistryFriendlyByteBuf buf, Vec3 v) 
	{
		buf.writeDouble(v.x); buf.writeDouble(v.y); buf.writeDouble(v.z);
	}

	private static Vec3 get(RegistryFriendlyByteBuf buf) 
	{
		return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
	}

	private void encode(RegistryFriendlyByteBuf buf) 
	{
		buf.writeBoolean(active); buf.writeUUID(body); buf.writeLong(seed);
		buf.writeVarInt(system); buf.writeLong(source); buf.writeLong(tick); buf.writeDouble(scale);
		buf.writeVarInt(radius); 
		put(buf, center); put(buf, velocity); put(buf, anchor); buf.writeBoolean(released);
		buf.writeVarInt(chunks.length);
		// writeByte keeps the low 8 bits, which is lossless because each column was checked to be
		// in 0..255. decode reads them back unsigned.
		for (int c : chunks) buf.writeByte(c);
		buf.writeDouble(departureRadius);
		buf.writeDouble(simulationTime);
	}

	private static AsteroidScenePacket decode(RegistryFriendlyByteBuf buf) 
	{
		boolean active = buf.readBoolean();
		UUID body = buf.readUUID();
		long seed = buf.readLong();
		int system = buf.readVarInt();
		long source = buf.readLong(), tick = buf.readLong();
		double scale = buf.readDouble();
		int radius = buf.readVarInt();
		Vec3 center = get(buf), velocity = get(buf), anchor = get(buf);
		boolean released = buf.readBoolean();
		int n = buf.readVarInt();
		// The count is checked before new int[n] so a bad count fails before allocating.
		if (n < 0 || n > 256) throw new IllegalArgumentException("Asteroid columns");
		int[] columns = new int[n];
		for (int i = 0; i < n; i++) 
			columns[i] = buf.readUnsignedByte();
		// Java evaluates arguments left to right, so departureRadius is read before
		// simulationTime, matching encode.
		return new AsteroidScenePacket(active, body, seed, system, source, tick, scale, radius,
			center, velocity, anchor, released, columns, buf.readDouble(), buf.readDouble());
	}

	public static void handle(AsteroidScenePacket packet, IPayloadContext context) 
	{
		context.enqueueWork(() -> ClientAsteroidScene.receive(packet));
	}

	@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
