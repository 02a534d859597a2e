/*
 * Carries the client's view of the universe: seed and catalogue revision, current system and
 * planet, transit flags, tick, position, velocity, orientation quaternion, body and neighbour-star
 * data, drive mileage, simulation clock, coordinates and three weather deadlines. The two shorter
 * constructors chain down to the canonical one, filling in defaults. The compact constructor
 * validates every path, including decode and withClearWeather. encode and decode share one field
 * order, and handleClient queues the packet for ClientUniverse.receive.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.ClientUniverse;
import com.obrolio.stellarascent.universe.GalaxyCoordinates;

import com.obrolio.stellarascent.universe.UniverseCatalog;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Universe state sent to the client. */
public record UniversePacket(long seed, int revision, int system, int planet, boolean transit, boolean entering, long tick,
        double x, double y, double z, double vx, double vy, double vz, double qx, double qy, double qz, double qw,
        double[] bodies, int[] neighbours, double[] stars, double travelBlocks, double poweredSeconds,
        double simulationTime, double timeScale, long[] coordinates,
        long clearWeatherUntil, long strongWindUntil, long acidRainUntil) implements CustomPacketPayload {

    /**
     * Derives the clock from the tick at 20 ticks per second with scale 1.0, so tick 2400 gives
     * simulationTime 120.0; the next constructor then fills in the rest.
     */
    public UniversePacket(long seed, int revision, int system, int planet, boolean transit, boolean entering,
            long tick, double x, double y, double z, double vx, double vy, double vz, double qx, double qy,
            double qz, double qw, double[] bodies, int[] neighbours, double[] stars,
            double travelBlocks, double poweredSeconds) {
        this(seed, revision, system, planet, transit, entering, tick,
                x, y, z, vx, vy, vz, qx, qy, qz, qw, bodies, neighbours, stars, travelBlocks, poweredSeconds, tick / 20.0, 1.0);
    }

        /**
         * Coordinates come from GalaxyCoordinates.wire over the seed, system and neighbours, and
         * all three weather deadlines start at 0.
         */
        public UniversePacket(long seed, int revision, int system, int planet, boolean transit, boolean entering,
            long tick, double x, double y, double z, double vx, double vy, double vz, double qx, double qy,
            double qz, double qw, double[] bodies, int[] neighbours, double[] stars,
            double travelBlocks, double poweredSeconds, double simulationTime, double timeScale) {
        this(seed, revision, system, planet, transit, entering, tick, x, y, z, vx, vy, vz,
                qx, qy, qz, qw, bodies, neighbours, stars, travelBlocks, poweredSeconds, simulationTime, timeScale,
                GalaxyCoordinates.wire(seed, system, neighbours), 0L, 0L, 0L);
        }

    public UniversePacket {
        // The time scale must lie in (0, 10000], and the simulation time must be finite and
        // non-negative.
        if (!Double.isFinite(simulationTime) || simulationTime < 0.0
                || !Double.isFinite(timeScale) || timeScale <= 0.0 || timeScale > 10000.0)
            throw new IllegalArgumentException("Invalid simulation clock");
        // Only catalogue revisions 1 through 5 are accepted.
        if (revision < 1 || revision > 5) throw new IllegalArgumentException("Unsupported catalogue revision");
        // bodies is a flat array in groups of six, at most 6144 values, so at most 1024 groups; at
        // most 80 neighbours.
        if (system < 0 || system > UniverseCatalog.MAX_SYSTEM || planet < 0 || bodies.length > 6144
                || bodies.length % 6 != 0 || neighbours.length > 80
                || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || !Double.isFinite(vx) || !Double.isFinite(vy) || !Double.isFinite(vz)) throw new IllegalArgumentException("Invalid universe snapshot");
        for (double v : bodies) if (!Double.isFinite(v)) throw new IllegalArgumentException("Nonfinite orbit");
        // Six star values per neighbour: 3 neighbours need exactly 18 values.
        if (stars.length != neighbours.length * 6) throw new IllegalArgumentException("Neighbour star count");
        for (double v : stars) if (!Double.isFinite(v)) throw new IllegalArgumentException("Nonfinite star orbit");
        for (int id : neighbours) if (id < 0 || id > UniverseCatalog.MAX_SYSTEM) throw new IllegalArgumentException("Invalid neighbour system");
        // A NaN or infinite component makes the sum non-finite; otherwise the squared norm must
        // lie within 0.01 of 1, so the frame stays close to a unit quaternion.
        if (!(Double.isFinite(qx + qy + qz + qw)) || Math.abs(qx * qx + qy * qy + qz * qz + qw * qw - 1.0) > 1.0e-2)
            throw new IllegalArgumentException("Invalid universe frame");
        // Distance travelled and powered seconds must be finite and non-negative.
        if (!Double.isFinite(travelBlocks) || !Double.isFinite(poweredSeconds)
                || travelBlocks < 0.0 || poweredSeconds < 0.0)
            throw new IllegalArgumentException("Invalid drive mileage");
    }

    /**
     * Builds a new packet with only clearWeatherUntil replaced, so it is validated again; the same
     * array objects are passed, not copies.
     */
    public UniversePacket withClearWeather(long until) {
        return new UniversePacket(seed, revision, system, planet, transit, entering, tick, x, y, z,
                vx, vy, vz, qx, qy, qz, qw, bodies, neighbours, stars, travelBlocks, poweredSeconds,
                simulationTime, timeScale, coordinates, until, strongWindUntil, acidRainUntil);
    }


    public static final Type<UniversePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("stellarascent", "universe"));

    public static final StreamCodec<RegistryFriendlyByteBuf, UniversePacket> STREAM_CODEC =
            StreamCodec.ofMember(UniversePacket::encode, UniversePacket::decode);

    /**
     * Write order must match decode field for field; stars has no length prefix because decode
     * derives it from the neighbour count.
     */
    private void encode(RegistryFriendlyByteBuf b) {
        b.writeLong(seed); b.writeVarInt(revision); b.writeVarInt(system); b.writeVarInt(planet);
        b.writeBoolean(transit); b.writeBoolean(entering); b.writeLong(tick);
        b.writeDouble(x); b.writeDouble(y); b.writeDouble(z); b.writeDouble(vx); b.writeDouble(vy); b.writeDouble(vz);
        b.writeDouble(qx); b.writeDouble(qy); b.writeDouble(qz); b.writeDouble(qw);
        b.writeVarInt(bodies.length);
        for (double v : bodies) b.writeDouble(v);
        b.writeVarInt(neighbours.length);
        for (int id : neighbours) b.writeVarInt(id);
        for (double v : stars) b.writeDouble(v);
        b.writeDouble(travelBlocks);
        b.writeDouble(poweredSeconds);
        b.writeDouble(simulationTime);
        b.writeDouble(timeScale);
        // writeLongArray writes a length prefix before the values.
        b.writeLongArray(coordinates);
        b.writeLong(clearWeatherUntil);
        b.writeLong(strongWindUntil);
        b.writeLong(acidRainUntil);
    }

    private static UniversePacket decode(RegistryFriendlyByteBuf b) {
        long seed = b.readLong(); int revision = b.readVarInt(), system = b.readVarInt(), planet = b.readVarInt();
        boolean transit = b.readBoolean(), entering = b.readBoolean(); long tick = b.readLong();
        double x = b.readDouble(), y = b.readDouble(), z = b.readDouble(), vx = b.readDouble(), vy = b.readDouble(), vz = b.readDouble();
        double qx = b.readDouble(), qy = b.readDouble(), qz = b.readDouble(), qw = b.readDouble();
        int n = b.readVarInt();
        // Same bounds as the constructor, checked before allocating the array.
        if (n < 0 || n > 6144 || n % 6 != 0) throw new IllegalArgumentException("Invalid universe snapshot size");
        double[] states = new double[n];
        for (int i = 0; i < n; i++) states[i] = b.readDouble();
        int count = b.readVarInt();
        if (count < 0 || count > 80) throw new IllegalArgumentException("Invalid neighbour count");
        int[] neighbours = new int[count];
        for (int i = 0; i < count; i++) neighbours[i] = b.readVarInt();
        // Six star values per neighbour, matching the constructor's rule.
        double[] stars = new double[count * 6];
        for (int i = 0; i < stars.length; i++) stars[i] = b.readDouble();
        double travelled = b.readDouble(), powered = b.readDouble();
        double time = b.readDouble(), rate = b.readDouble();
        // readLongArray rejects lengths above 65536.
        long[] coordinates = b.readLongArray(new long[0], 65536);
        // Java evaluates arguments left to right, so the three trailing reads fill clear weather,
        // strong wind and acid rain in the order encode wrote them.
        return new UniversePacket(seed, revision, system, planet, transit, entering, tick, x, y, z, vx, vy, vz,
                qx, qy, qz, qw, states, neighbours, stars, travelled, powered, time, rate, coordinates,
                b.readLong(), b.readLong(), b.readLong());
    }

    /**
     * ClientUniverse.receive runs as queued work, not inside the handler call.
     */
    public static void handleClient(UniversePacket p, IPayloadContext c) {
        c.enqueueWork(() -> ClientUniverse.receive(p));
    }

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
