/*
 * Carries one collision snapshot for a star system: its tick and time, an even-length array of
 * non-negative values, fragment records (Shard), explosion records (Flare) and dead star
 * addresses. pages splits the fragments into pages of at most 512 with rising part numbers and a
 * last flag, and repeats every other field on each page. On the receiving side, Assembly joins the
 * pages of one system and tick back into a single fragment list. decode builds through the
 * checking constructor, so wire data gets the same validation as local data.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.ClientImpacts;
import com.obrolio.stellarascent.universe.ImpactTarget;

import com.obrolio.stellarascent.universe.UniverseCatalog;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** One or more Huge-body collision snapshots; the client assembler accepts only a complete generation. */
public record ImpactPacket(int system, long tick, double time, double[] bodies, List<Shard> shards,
                           List<Flare> flares, int[] deadStars,
                           int part, boolean last) implements CustomPacketPayload
{
    public static final int SHARDS_PER_PACKET = 512;
    public static final Type<ImpactPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "stellarascent", "impacts"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ImpactPacket> STREAM_CODEC =
            StreamCodec.ofMember(ImpactPacket::encode, ImpactPacket::decode);

    /**
     * Builds one self-contained page, with part 0 and last set.
     */
    public ImpactPacket(int system, long tick, double time, double[] bodies, List<Shard> shards, List<Flare> flares,
                        int[] deadStars)
    {
        this(system, tick, time, bodies, shards, flares, deadStars, 0, true);
    }

    public ImpactPacket(int system, long tick, double time, double[] bodies, List<Shard> shards, List<Flare> flares,
                        int[] deadStars, int part, boolean last)
    {
        // Peer data is validated before anything is copied from it.
        if (system < 0 || system > UniverseCatalog.MAX_SYSTEM || !Double.isFinite(time) || bodies.length > 8 * 256
                || bodies.length % 2 != 0 || shards.size() > SHARDS_PER_PACKET || part < 0
                || flares.size() > 32 || deadStars.length > 80)
        {
            // Limits are: system in 0..MAX_SYSTEM, a finite time, a bodies array of even length
            // with at most 2048 values, at most 512 shards, 32 flares and 80 dead stars, and a
            // non-negative part. tick and last are not checked.
            throw new IllegalArgumentException("Impact snapshot budget");
        }
        for (double value : bodies) if (!Double.isFinite(value) || value < 0) throw new IllegalArgumentException("Impact metadata");
        // A sum is finite only when every term is finite, since an infinity or NaN carries
        // through. So radius + born tests both at once, and two large finite values whose sum
        // overflows are rejected too.
        for (Shard shard : shards) if (!finite(shard.position) || !finite(shard.velocity)
                || !Double.isFinite(shard.radius + shard.born) || shard.radius <= 0) throw new IllegalArgumentException("Fragment snapshot");
        for (Flare flare : flares) if (!finite(flare.position) || !finite(flare.velocity)
                || !Double.isFinite(flare.born + flare.radius + flare.energy) || flare.radius <= 0
                || flare.energy < 0) throw new IllegalArgumentException("Explosion snapshot");
        for (int star : deadStars) if (star < 0 || star > UniverseCatalog.MAX_SYSTEM) throw new IllegalArgumentException("Stellar address");
        // List.copyOf makes the lists unmodifiable and throws on null elements, and the arrays are
        // copied. Later edits to the caller's lists or arrays therefore do not reach the packet,
        // and subList views from pages are detached here.
        shards = List.copyOf(shards);
        flares = List.copyOf(flares);
        bodies = Arrays.copyOf(bodies, bodies.length);
        deadStars = Arrays.copyOf(deadStars, deadStars.length);
        this.system = system;
        this.tick = tick;
        this.time = time;
        this.bodies = bodies;
        this.shards = shards;
        this.flares = flares;
        this.deadStars = deadStars;
        this.part = part;
        this.last = last;
    }

    public static List<ImpactPacket> pages(int system, long tick, double time, double[] bodies,
                                           List<Shard> shards, List<Flare> flares, int[] deadStars)
    {
        ArrayList<ImpactPacket> out = new ArrayList<>();
        int start = 0;
        int part = 0;
        // An event without fragments still sends one packet carrying its explosions and metadata.
        do
        {
            // last is set when this page reaches the end of the list. With 1,100 shards the pages
            // are part 0 (0..511), part 1 (512..1023) and part 2 (1024..1099), which is last
            // because 1536 >= 1100. With no shards there is a single part 0 with an empty list,
            // and last is true since 512 >= 0.
            out.add(new ImpactPacket(system, tick, time, bodies,
                    shards.subList(start, Math.min(shards.size(), start + SHARDS_PER_PACKET)), flares, deadStars,
                    part, start + SHARDS_PER_PACKET >= shards.size()));
            start += SHARDS_PER_PACKET;
            part++;
        }
        while (start < shards.size());
        return List.copyOf(out);
    }

    public record Shard(long id, double radius, Vec3 position, Vec3 velocity, int color, boolean moonlet, double born,
                        long terrainSeed)
    {
        public Shard(long id, double radius, Vec3 position, Vec3 velocity, int color, boolean moonlet, double born)
        { this(id, radius, position, velocity, color, moonlet, born, 0L); }
    }

    public record Flare(long id, double born, Vec3 position, Vec3 velocity,
                        double radius, double energy, boolean catastrophic,
                        ImpactTarget targetA, ImpactTarget targetB)
    {
        /**
         * Both targets default to ImpactTarget.UNKNOWN, and the shorter form below also sets
         * catastrophic to false.
         */
        public Flare(long id, double born, Vec3 position, Vec3 velocity,
                     double radius, double energy, boolean catastrophic)
        { this(id, born, position, velocity, radius, energy, catastrophic, ImpactTarget.UNKNOWN, ImpactTarget.UNKNOWN); }

        public Flare(long id, double born, Vec3 position, Vec3 velocity, double radius, double energy)
        { this(id, born, position, velocity, radius, energy, false); }

        /**
         * Null targets are refused because encode calls kind() on both targets unconditionally.
         */
        public Flare
        {
            Objects.requireNonNull(targetA);
            Objects.requireNonNull(targetB);
        }
    }

    /**
     * Joins the pages of one generation, keyed by system and tick. A system of -1 and a tick of
     * Long.MIN_VALUE mean nothing has been seen yet. next is the part number expected, and
     * incoming is null whenever no generation is being collected.
     */
    public static final class Assembly
    {
        private int system = -1;
        private int next;
        private long tick = Long.MIN_VALUE;
        private ArrayList<Shard> incoming;

        public List<Shard> accept(ImpactPacket packet)
        {
            // For the same system, a packet older than the latest tick is ignored. An equal tick
            // passes so that later pages of the current generation can arrive, and a different
            // system passes whatever its tick.
            if (packet.system != system || packet.tick >= tick)
            {
                // Part 0 starts a fresh generation and drops any pages collected so far.
                if (packet.part == 0)
                {
                    system = packet.system;
                    tick = packet.tick;
                    next = 0;
                    incoming = new ArrayList<>();
                }
                else if (incoming == null || packet.system != system || packet.tick != tick || packet.part != next)
                {
                    // A continuation is kept only when it matches the collected system, tick and
                    // exact next part. Anything else, such as a gap or a page from another system,
                    // drops the partial list, so every later page of that generation also fails
                    // this check.
                    incoming = null;
                    return null;
                }
                incoming.addAll(packet.shards);
                next++;
                // A null result means nothing is complete yet. A finished generation returns an
                // unmodifiable list, which is empty for a lone part-0 page without fragments.
                // Clearing incoming makes a repeated later page fail, while tick stays set so
                // older ticks remain ignored.
                if (!packet.last) return null;
                List<Shard> result = List.copyOf(incoming);
                incoming = null;
                return result;
            }
            return null;
        }

        /**
         * Returns to the initial state, so the next part-0 page is accepted for any system and
         * tick.
         */
        public void reset()
        {
            system = -1;
            tick = Long.MIN_VALUE;
            next = 0;
            incoming = null;
        }
    }

    private static boolean finite(Vec3 value)
    { return Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z); }
    private static void vector(RegistryFriendlyByteBuf buf, Vec3 value)
    { buf.writeDouble(value.x); buf.writeDouble(value.y); buf.writeDouble(value.z); }
    private static Vec3 vector(RegistryFriendlyByteBuf buf)
    { return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()); }

    /**
     * Field order must match decode: header, bodies, shards, flares, dead stars, with each list
     * preceded by its VarInt length.
     */
    private void encode(RegistryFriendlyByteBuf buf)
    {
        buf.writeVarInt(system);
        buf.writeVarInt(part);
        buf.writeBoolean(last);
        buf.writeLong(tick);
        buf.writeDouble(time);
        buf.writeVarInt(bodies.length);
        for (double value : bodies) buf.writeDouble(value);
        buf.writeVarInt(shards.size());
        for (Shard shard : shards)
        {
            buf.writeLong(shard.id);
            buf.writeDouble(shard.radius);
            vector(buf, shard.position);
            vector(buf, shard.velocity);
            buf.writeInt(shard.color);
            buf.writeBoolean(shard.moonlet);
            buf.writeDouble(shard.born);
            buf.writeLong(shard.terrainSeed);
        }
        buf.writeVarInt(flares.size());
        for (Flare flare : flares)
        {
            buf.writeLong(flare.id);
            buf.writeDouble(flare.born);
            vector(buf, flare.position);
            vector(buf, flare.velocity);
            buf.writeDouble(flare.radius);
            buf.writeDouble(flare.energy);
            buf.writeBoolean(flare.catastrophic);
            target(buf, flare.targetA);
            target(buf, flare.targetB);
        }
        buf.writeVarInt(deadStars.length);
        for (int star : deadStars) buf.writeVarInt(star);
    }

    /**
     * Rejects a negative or too-large length before any array or loop is sized by it, so bodies is
     * capped at 2048 doubles, which is 16 KiB.
     */
    private static int count(RegistryFriendlyByteBuf buf, int maximum)
    {
        int count = buf.readVarInt();
        if (count < 0 || count > maximum) throw new IllegalArgumentException("Impact count");
        return count;
    }

    /**
     * Arguments are evaluated left to right, so each Shard and Flare takes its values in the order
     * encode wrote them. The final constructor call then applies the remaining checks, such as an
     * even body count and finite values.
     */
    private static ImpactPacket decode(RegistryFriendlyByteBuf buf)
    {
        int system = buf.readVarInt();
        int part = buf.readVarInt();
        boolean last = buf.readBoolean();
        long tick = buf.readLong();
        double time = buf.readDouble();
        double[] bodies = new double[count(buf, 8 * 256)];
        for (int i = 0; i < bodies.length; i++) bodies[i] = buf.readDouble();
        int shardCount = count(buf, SHARDS_PER_PACKET);
        ArrayList<Shard> shards = new ArrayList<>();
        for (int i = 0; i < shardCount; i++)
            shards.add(new Shard(buf.readLong(), buf.readDouble(), vector(buf), vector(buf),
                    buf.readInt(), buf.readBoolean(), buf.readDouble(), buf.readLong()));
        int flareCount = count(buf, 32);
        ArrayList<Flare> flares = new ArrayList<>();
        for (int i = 0; i < flareCount; i++)
            flares.add(new Flare(buf.readLong(), buf.readDouble(), vector(buf), vector(buf),
                    buf.readDouble(), buf.readDouble(), buf.readBoolean(), target(buf), target(buf)));
        int[] dead = new int[count(buf, 80)];
        for (int i = 0; i < dead.length; i++) dead[i] = buf.readVarInt();
        return new ImpactPacket(system, tick, time, bodies, shards, flares, dead, part, last);
    }

    public static void handle(ImpactPacket packet, IPayloadContext context)
    { context.enqueueWork(() -> ClientImpacts.receive(packet)); }

    /**
     * An unknown target writes only its kind byte. The reader treats kind 0 as unknown and reads
     * system and identity for any other kind, so the two stay aligned only while known() is false
     * exactly when kind is 0. The byte is read back unsigned, so kinds 0..255 survive.
     */
    static void target(RegistryFriendlyByteBuf buf, ImpactTarget target)
    {
        buf.writeByte(target.kind());
        if (target.known()) { buf.writeVarInt(target.system()); buf.writeLong(target.identity()); }
    }

    static ImpactTarget target(RegistryFriendlyByteBuf buf)
    {
        int kind = buf.readUnsignedByte();
        return kind == 0
                ? ImpactTarget.UNKNOWN
                : new ImpactTarget(kind, buf.readVarInt(), buf.readLong());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
