/*
 * Carries a creative player's space-flight input from client to server and applies it there. The
 * record is encoded and decoded field by field. On the server thread, handleServer checks creative
 * mode and the stored space-fly flag, then drops out-of-order packets using a per-player sequence
 * kept in the static sequences map. It then either stops the player or passes a validated
 * direction to UniverseTravel, LocalSpaceFlight or plain velocity. forget and reset clear that map
 * together with LocalSpaceFlight's state.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.universe.AsteroidTravel;
import com.obrolio.stellarascent.universe.LocalSpaceFlight;
import com.obrolio.stellarascent.universe.PoweredFlight;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.huge.NativePlayerSweep;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Intentional client space-fly intent: constrained direction plus a sequence for reorder rejection. */
public record SpaceFlightInputPacket(boolean forward, double lookX, double lookY, double lookZ, long sequence)
        implements CustomPacketPayload {
    /** Constructor without a sequence number; sequence 0 is never treated as stale. */
    public SpaceFlightInputPacket(boolean forward, double x, double y, double z) {
        this(forward, x, y, z, 0);
    }
    /**
     * Highest positive sequence accepted per player UUID; entries stay until forget or reset
     * removes them.
     */
    private static final Map<UUID, Long> sequences = new HashMap<>();

    /**
     * Returns 0 for a player with no accepted sequence yet, so their first positive sequence
     * always passes the staleness test.
     */
    public static long sequence(ServerPlayer p) {
        return sequences.getOrDefault(p.getUUID(), 0L);
    }

    public static final Type<SpaceFlightInputPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("stellarascent", "space_flight_input"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SpaceFlightInputPacket> STREAM_CODEC =
            StreamCodec.ofMember(SpaceFlightInputPacket::encode, SpaceFlightInputPacket::decode);

    /**
     * The write order here must match the read order in decode; the sequence goes as a
     * variable-length long.
     */
    private void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(forward);
        buffer.writeDouble(lookX);
        buffer.writeDouble(lookY);
        buffer.writeDouble(lookZ);
        buffer.writeVarLong(sequence);
    }

    private static SpaceFlightInputPacket decode(RegistryFriendlyByteBuf buffer) {
        return new SpaceFlightInputPacket(buffer.readBoolean(), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble(), buffer.readVarLong());
    }

    public static void handleServer(SpaceFlightInputPacket packet, IPayloadContext context) {
        // Queued onto the main thread, because the work reads player data and changes the player's
        // movement.
        context.enqueueWork(() -> {
            var sender = context.player();
            if (!(sender instanceof ServerPlayer player) || !player.isCreative()) return;
            SpaceData data = SpaceData.load(player);
            if (!data.spaceFlyEnabled) return;
            // Negative sequences and positive ones older than the last accepted are dropped.
            if (packet.sequence < 0 || (packet.sequence > 0 && packet.sequence < sequence(player))) return;
            // A sequence equal to the stored one is accepted again, and sequence 0 skips the check
            // without overwriting the stored value, so it cannot reset the ordering.
            if (packet.sequence > 0) sequences.put(player.getUUID(), packet.sequence);
            // A release needs no direction, so it is handled before validation and clears both
            // travel systems and the player's motion.
            if (!packet.forward) {
                UniverseTravel.input(player, false, Vec3.ZERO);
                LocalSpaceFlight.forget(player.getUUID());
                player.setDeltaMovement(Vec3.ZERO);
                player.hurtMarked = true;
                return;
            }
            Vec3 look = validatedDirection(packet.lookX, packet.lookY, packet.lookZ);
            if (look == null) return;
            // When UniverseTravel takes the input it owns the movement, and nothing below runs.
            if (UniverseTravel.input(player, true, look)) return;
            // The stored speed is clamped to 0.05..1e22 before conversion, so a zero or enormous
            // saved value still yields a bounded input.
            double local = PoweredFlight.localSpeed(Math.max(0.05, Math.min(1.0e22, data.spaceFlySpeed)),
                    UniverseTravel.flightSceneScale(player));
            // Speeds above 20000, or moves that LocalSpaceFlight reports as crossing a boundary,
            // go through LocalSpaceFlight.move instead of setting velocity.
            if (local > 20000.0 || LocalSpaceFlight.crossesBoundary(player, look, local)) { LocalSpaceFlight.move(player, look, local); return; }
            // For example, local 100 gives a velocity of length 5 along the unit look vector.
            Vec3 velocity = look.scale(local / 20.0);
            boolean onAsteroid = AsteroidTravel.local(player);
            // On an asteroid the velocity is passed through NativePlayerSweep.constrain, and
            // hurtMarked is left unset.
            if (onAsteroid) velocity = NativePlayerSweep.constrain(player, velocity);
            player.setDeltaMovement(velocity);
            if (!onAsteroid) player.hurtMarked = true;
        });
    }

    /**
     * Returns the unit vector for a client direction, or null. Each component must be finite and
     * within ±1.000001, which leaves slack for rounding in an already normalised vector. For
     * example, (0.6, 0.8, 0) stays as is, (0.5, 0, 0) becomes (1, 0, 0), and (2, 0, 0) or all
     * zeros give null.
     */
    static Vec3 validatedDirection(double x, double y, double z) {
        if (!finite(x) || !finite(y) || !finite(z)) return null;
        Vec3 look = new Vec3(x, y, z); double length = look.length();
        return length < 1.0e-6 ? null : look.scale(1 / length);
    }
    private static boolean finite(double value) { return Double.isFinite(value) && Math.abs(value) <= 1.000001; }

    /**
     * Both drop the per-player sequence along with LocalSpaceFlight state: forget for one UUID,
     * reset for every player.
     */
    public static void forget(java.util.UUID player) { LocalSpaceFlight.forget(player); sequences.remove(player); }
    public static void reset() { LocalSpaceFlight.reset(); sequences.clear(); }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
