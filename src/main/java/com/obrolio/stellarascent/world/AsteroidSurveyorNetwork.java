/*
 * Serves the asteroid surveyor screen on the server by sending readings to players who stand
 * within 8 blocks of a surveyor. A request from a player puts them in the shared VIEWERS map and
 * may start camera tracking or send a full snapshot through openMenu. While a viewer's last
 * request is recent, alert pushes only the changed readings to them. Both paths check the player's
 * distance through near, which takes sub-level transforms into account.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.network.AsteroidSurveyorReply;
import com.obrolio.stellarascent.network.AsteroidSurveyorRequest;
import com.obrolio.stellarascent.physics.SurveyorConnection;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.discovery.DiscoveryData;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class AsteroidSurveyorNetwork {
    /**
     * Entries are keyed by player UUID, so each player watches one surveyor at a time, and a later
     * request replaces the earlier position and tick.
     */
    private record Viewer(UUID player, BlockPos pos, long tick) {}
    private static final Map<UUID, Viewer> VIEWERS = new HashMap<>();

    public static void alert(AsteroidSurveyorBlockEntity source, Collection<AsteroidSurveyorBlockEntity.Reading> changed) {
        // Nothing is sent for an empty change set or when the surveyor is not in a server level.
        if (changed.isEmpty() || !(source.getLevel() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        // Viewers that have not requested an update in the last 40 ticks are dropped
        VIEWERS.values().removeIf(viewer -> now - viewer.tick() > 40L);
        for (Viewer viewer : VIEWERS.values()) {
            // Only viewers registered at this surveyor's position get its changes.
            if (!viewer.pos().equals(source.getBlockPos())) continue;
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(viewer.player());
            // Skips players who are offline, have moved more than 8 blocks away, or whose position
            // now resolves to a different surveyor.
            if (player == null || near(player, viewer.pos()) != source) continue;
            CompoundTag data = new CompoundTag();
            // Marks this packet as a partial update, unlike the full snapshot from openMenu, which
            // carries no Delta flag.
            data.putBoolean("Delta", true);
            ListTag list = new ListTag();
            for (AsteroidSurveyorBlockEntity.Reading r : changed) {
                CompoundTag n = new CompoundTag();
                n.putUUID("Id", r.id());
                // The name goes through the receiving player's DiscoveryData, so two viewers can
                // see different names for the same reading.
                n.putString("Name", DiscoveryData.get(player).name(r.discoveryId(), r.name()));
                n.putString("DiscoveryId", r.discoveryId());
                n.putDouble("Distance", r.distance());
                n.putDouble("Speed", r.speed());
                n.putDouble("Size", r.size());
                n.putLong("Last", r.last());
                n.putDouble("X", r.position().x);
                n.putDouble("Y", r.position().y);
                n.putDouble("Z", r.position().z);
                n.putBoolean("Live", r.live());
                // In deltas CanTrack follows Live only, whereas openMenu also needs a fresh
                // satellite contact for that reading.
                n.putBoolean("CanTrack", r.live());
                // Readings that are not live carry sentinels instead of real values: -1 for
                // ImpactChance and Threat, and positive infinity for Closest.
                n.putDouble("ImpactChance", r.live() ? r.impactChance() : -1);
                n.putDouble("Threat", r.live() ? r.threat() : -1);
                n.putDouble("Closest", r.live() ? r.closest() : Double.POSITIVE_INFINITY);
                list.add(n);
            }
            data.put("Readings", list);
            PacketDistributor.sendToPlayer(player, new AsteroidSurveyorReply(viewer.pos(), data));
        }
    }

    public static void request(ServerPlayer p, AsteroidSurveyorRequest request) {
        AsteroidSurveyorBlockEntity source = near(p, request.pos());
        if (source == null) return;
        // Registering here also resets the viewer's tick, which keeps them past alert's 40-tick
        // pruning.
        VIEWERS.put(p.getUUID(), new Viewer(p.getUUID(), request.pos(), p.serverLevel().getGameTime()));
        // A camera action needs a contact; a blank string from start means success and selects the
        // default notice, and anything else is shown as the error.
        if (request.action().equals("camera") && request.contact() != null) {
            String error = SurveyorCameraTracking.start(p, source, request.contact(), request.camera());
            openMenu(p, request.pos(), error.isBlank() ? "Camera is turning to the selected contact. Tracking continues in the background." : error);
        } else if (request.action().equals("refresh")) openMenu(p, request.pos());
    }

    /**
     * Sends a full snapshot with an empty CameraStatus notice.
     */
    public static void openMenu(ServerPlayer p, BlockPos pos) { openMenu(p, pos, ""); }

    private static void openMenu(ServerPlayer p, BlockPos pos, String notice) {
        AsteroidSurveyorBlockEntity be = near(p, pos);
        if (be == null) return;
        // The surveyor is given the requesting player's system and planet body before any readings
        // are taken.
        be.context(UniverseTravel.system(p),
                UniverseRegistry.entry(UniverseTravel.planet(p)).body());
        CompoundTag data = new CompoundTag();
        data.putString("CameraStatus", notice);
        ListTag cameras = new ListTag();
        for (AdvancedCameraBlockEntity camera : SurveyorConnection.cameras(be)) {
            CompoundTag row = new CompoundTag();
            row.putUUID("Id", camera.endpoint());
            row.putBoolean("Powered", camera.refreshPower());
            // For example, a camera at 10, 64, -3 is listed as "Advanced Camera 10, 64, -3".
            row.putString("Name", "Advanced Camera " + camera.getBlockPos().getX() + ", "
                    + camera.getBlockPos().getY() + ", " + camera.getBlockPos().getZ());
            cameras.add(row);
        }
        data.put("Cameras", cameras);
        HashSet<UUID> live = new HashSet<>();
        SatelliteBlockEntity satellite = SurveyorConnection.satellite(be);
        // Contacts count as trackable only while the surveyor is live and its linked satellite
        // exists and is powered.
        if (be.live() && satellite != null && satellite.powered())
            for (SatelliteContact signal : satellite.contacts()) {
                if (signal.asteroid() && signal.cosmic() && signal.fresh(p.serverLevel().getGameTime())) live.add(signal.id());
            }
        // Reports 0 in flight when no satellite is linked.
        data.putInt("InFlight", satellite == null ? 0 : satellite.inFlight());
        data.putBoolean("Live", be.live());
        data.putString("LinkStatus", be.linkStatus());
        data.putLong("LastScan", be.lastScan());
        DiscoveryData names = DiscoveryData.get(p);
        Map<UUID, String> legacy = contactNames(names);
        ListTag list = new ListTag();
        for (AsteroidSurveyorBlockEntity.Reading r : be.readings()) {
            CompoundTag n = new CompoundTag();
            n.putUUID("Id", r.id());
            n.putBoolean("CanTrack", r.live() && live.contains(r.id()));
            // The lookup order is a name from contactNames by reading id, then the reading's own
            // name, and the result goes to DiscoveryData together with the discovery id.
            n.putString("Name", names.name(r.discoveryId(), legacy.getOrDefault(r.id(), r.name())));
            n.putDouble("Distance", r.distance());
            n.putDouble("Speed", r.speed());
            n.putDouble("Size", r.size());
            n.putDouble("Closest", r.live() ? r.closest() : Double.POSITIVE_INFINITY);
            n.putDouble("ImpactChance", r.live() ? r.impactChance() : -1);
            n.putDouble("Threat", r.live() ? r.threat() : -1);
            n.putLong("Last", r.last());
            n.putBoolean("Live", r.live());
            n.putDouble("X", r.position().x);
            n.putDouble("Y", r.position().y);
            n.putDouble("Z", r.position().z);
            list.add(n);
        }
        data.put("Readings", list);
        PacketDistributor.sendToPlayer(p, new AsteroidSurveyorReply(pos, data));
    }

    /**
     * Maps asteroid discovery records that hold both RockId and Seed to their saved names. The key
     * is a name-based UUID of "system:rockId:seed", so System 2, RockId 7, Seed 99 hashes
     * "2:7:99". When two records give the same address, the later one wins.
     */
    static Map<UUID, String> contactNames(DiscoveryData names) {
        HashMap<UUID, String> result = new HashMap<>();
        for (CompoundTag record : names.records()) {
            if (!record.getString("Category").equals("asteroid")) continue;
            CompoundTag scan = record.getCompound("Scan");
            if (!scan.contains("RockId") || !scan.contains("Seed")) continue;
            String address = scan.getInt("System") + ":" + scan.getLong("RockId") + ":" + scan.getLong("Seed");
            result.put(UUID.nameUUIDFromBytes(address.getBytes(StandardCharsets.UTF_8)),
                    record.getString("Name"));
        }
        return result;
    }
    // Returns the surveyor at pos if the player is within 8 blocks of it, accounting for sub-level transforms
    private static AsteroidSurveyorBlockEntity near(ServerPlayer p, BlockPos pos) {
        if (!(p.serverLevel().getBlockEntity(pos) instanceof AsteroidSurveyorBlockEntity be)) return null;
        Vec3 at = Vec3.atCenterOf(pos);
        // A surveyor on a sub-level has its block centre moved into world space, so the distance
        // to the player's world position is measured correctly.
        SubLevel body = Sable.HELPER.getContaining(be);
        if (body != null) at = body.logicalPose().transformPosition(at);
        // 64 is 8 squared, so the check is a plain squared-distance test.
        return at.distanceToSqr(p.position()) <= 64 ? be : null;
    }
    /**
     * Has only static members and is never instantiated.
     */
    private AsteroidSurveyorNetwork() {}
}
