/*
 * Carries a player's staff input for a planet from client to server: release, drag toward a center
 * with a rotation, or toggle a lock. The compact constructor validates every field, so decode
 * throws on bad data. handleServer applies the action to the level's HugePlanetDynamics on the
 * game thread after permission and target checks.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.universe.ImpactRuntime;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.huge.HugePlanetDynamics;
import com.obrolio.stellarascent.world.huge.HugeWorldFormat;
import com.obrolio.stellarascent.world.research.ResearchService;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.joml.Quaterniond;

public record HugeStaffPacket(int action, int planet, Vec3 center, Quaterniond rotation)
        implements CustomPacketPayload {
    /**
     * Action codes; the constructor accepts only values from RELEASE to LOCK.
     */
    public static final int RELEASE = 0, DRAG = 1, LOCK = 2;
    public HugeStaffPacket {
        // The center's squared length is capped at 1e16, a distance of at most 1e8. The rotation's
        // squared length must be within 0.001 of 1.
        if (action < RELEASE || action > LOCK || planet < 0 || center == null || rotation == null
                || !Double.isFinite(center.lengthSqr()) || center.lengthSqr() > 1e16
                || !Double.isFinite(rotation.lengthSquared())
                || Math.abs(rotation.lengthSquared() - 1) > 1e-3)
            throw new IllegalArgumentException("Invalid huge staff target");
        // Quaterniond is mutable, so it is copied here and again by the accessor.
        rotation = new Quaterniond(rotation);
    }
    public Quaterniond rotation() { return new Quaterniond(rotation); }

    public static final Type<HugeStaffPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("stellarascent", "huge_staff"));
    public static final StreamCodec<RegistryFriendlyByteBuf, HugeStaffPacket> STREAM_CODEC =
            StreamCodec.ofMember(HugeStaffPacket::encode, HugeStaffPacket::decode);

    private void encode(RegistryFriendlyByteBuf b) {
        // The action is sent as one byte and decode reads it back signed, so a byte outside 0 to 2
        // fails the action check.
        b.writeByte(action); b.writeVarInt(planet);
        b.writeDouble(center.x); b.writeDouble(center.y); b.writeDouble(center.z);
        b.writeDouble(rotation.x); b.writeDouble(rotation.y); b.writeDouble(rotation.z); b.writeDouble(rotation.w);
    }
    private static HugeStaffPacket decode(RegistryFriendlyByteBuf b) {
        return new HugeStaffPacket(b.readByte(), b.readVarInt(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                new Quaterniond(b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble()));
    }
    public static void handleServer(HugeStaffPacket p, IPayloadContext c) {
        c.enqueueWork(() -> {
            Player who = c.player();
            if (!(who instanceof ServerPlayer player) || !ResearchService.staffAllowed(player)
                    || !HugeWorldFormat.enabled(player.serverLevel())) return;
            HugePlanetDynamics state = HugePlanetDynamics.get(player.serverLevel());
            // Release needs only the checks above, so it goes through even when the player no
            // longer holds the staff or the planet is invalid.
            if (p.action == RELEASE) { state.release(player); return; }
            // Drag and lock also require the staff in hand, a registered planet in the player's
            // current system and a body that ImpactRuntime reports alive.
            if (!HugePlanetDynamics.holdingStaff(player) || !UniverseRegistry.valid(p.planet)) return;
            UniverseRegistry.Entry e = UniverseRegistry.entry(p.planet);
            if (e.system() != UniverseTravel.system(player) || !ImpactRuntime.alive(e.system(), e.body())) return;
            // Lock toggles; any other action reaching this point is DRAG, which passes the target
            // center and rotation.
            if (p.action == LOCK) state.toggleLock(player, p.planet);
            else state.drag(player, p.planet, p.center, p.rotation);
        });
    }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
