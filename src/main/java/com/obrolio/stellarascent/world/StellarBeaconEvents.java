/*
 * Drives beacon beams on the server every fifth tick and streams them to players. First every
 * loaded beacon re-registers; then, per level, saved power is migrated, beacon ships reconciled,
 * and beams of active unloaded beacons rebuilt from their stored surface point, position and axis,
 * spun by the planet's current orientation. Last, each player gets their level's beam data with
 * origins shifted into their sector and anchor or emitter fields added. removeBeam is the other
 * path: it stops one beam and broadcasts a removal notice.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.network.StellarBeamPacket;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.navigation.SpaceCoordinates;
import com.obrolio.stellarascent.world.navigation.SpaceNavigation;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "stellarascent")
public final class StellarBeaconEvents {
    public static void removeBeam(ServerLevel level, UUID id) {
        // The beam record is stamped with a stop time rather than deleted; the notice carries only
        // the id under Remove.
        StellarBeamData.get(level).stop(id, StellarBeamData.time(level));
        CompoundTag notice = new CompoundTag(); notice.putUUID("Remove", id);
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers())
            PacketDistributor.sendToPlayer(player, new StellarBeamPacket(notice));
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Runs on ticks 0, 5, 10 and so on; all work below shares this cadence.
        if (event.getServer().getTickCount() % 5 != 0) return;
        // Loaded beacons go first so their fresh positions and beams are in place before the
        // unloaded pass and the send.
        for (StellarBeaconBlockEntity beacon : StellarBeaconBlockEntity.loadedAll())
            if (beacon.getLevel() instanceof ServerLevel level) beacon.register(level);
        for (ServerLevel level : event.getServer().getAllLevels()) {
            StellarBeaconSavedData registry = StellarBeaconSavedData.get(level);
            registry.migratePower(level);
            BeaconShips.reconcile(level);
            for (StellarBeaconSavedData.Entry entry : registry.active()) {
                // Loaded beacons update their own beam; only unloaded ones are rebuilt from saved data.
                if (StellarBeaconBlockEntity.loaded(entry.id()) != null) continue;
                org.joml.Vector3d surface = registry.surfacePoint(entry.id());
                SpaceCoordinates point = registry.target(level, entry.id());
                // Both a surface point and a target are required, so beacons with no surface point
                // are skipped here.
                if (surface == null || point == null) continue;
                // The fallback axis is the dominant component of the surface point, e.g. (3, -8,
                // 2) gives |y| largest and up (0, -1, 0); ties favor x, then y.
                double x = Math.abs(surface.x), y = Math.abs(surface.y), z = Math.abs(surface.z);
                org.joml.Vector3d up = x >= y && x >= z ? new org.joml.Vector3d(Math.signum(surface.x), 0, 0)
                        : y >= z ? new org.joml.Vector3d(0, Math.signum(surface.y), 0)
                        : new org.joml.Vector3d(0, 0, Math.signum(surface.z));
                org.joml.Vector3d savedAxis = registry.beamAxis(entry.id());
                // A stored axis overrides that guess; either is in the planet's unspun frame and
                // is turned by its orientation at the current game time.
                if (savedAxis != null) up = savedAxis;
                com.obrolio.stellarascent.world.huge.HugePlanetDynamics.orientation(level, entry.planet(), level.getGameTime()).transform(up);
                // Stored positions are in blocks; dividing by blocks per AU gives the same AU
                // origin that loaded beacons pass.
                double scale = com.obrolio.stellarascent.world.huge.WorldScale.HUGE.blocksPerAU();
                StellarBeamData.get(level).update(entry.id(), point.sector(),
                        new Vec3(point.x() / scale, point.y() / scale, point.z() / scale),
                        new Vec3(up.x, up.y, up.z), StellarBeamData.time(level), entry.color());
            }
        }
        if (event.getServer().getTickCount() % 5 == 0) for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            ServerLevel level = player.serverLevel();
            // Beam data is serialized afresh for each player, so the sector shift below edits only
            // that player's copy.
            StellarBeamData data = StellarBeamData.get(level); CompoundTag tag = data.save(new CompoundTag(), level.registryAccess());
            tag.putInt("ViewerSector", UniverseTravel.system(player));
            for (Tag raw : tag.getList("Beams", Tag.TAG_COMPOUND)) {
                CompoundTag t = (CompoundTag) raw; Vec3 origin = StellarBeamData.read(t, "O");
                SpaceCoordinates coordinates = new SpaceCoordinates(t.getInt("Sector"), origin.x, origin.y, origin.z);
                // Each origin is re-expressed relative to the viewer's sector taken from
                // UniverseTravel.system.
                var shifted = SpaceNavigation.inSector(level, coordinates, tag.getInt("ViewerSector"), 1.0);
                StellarBeamData.put(t, "O", new Vec3(shifted.x, shifted.y, shifted.z));
                StellarBeaconSavedData registry = StellarBeaconSavedData.get(level);
                StellarBeaconSavedData.Entry entry = registry.entry(t.getUUID("Id"));
                org.joml.Vector3d surface = registry.surfacePoint(t.getUUID("Id"));
                org.joml.Vector3d axis = registry.beamAxis(t.getUUID("Id"));
                // Anchor fields are added only when Stop is negative and the registry holds an
                // entry, surface point and axis for the id.
                if (t.getDouble("Stop") < 0 && entry != null && surface != null && axis != null) {
                    t.putInt("AnchorPlanet", entry.planet());
                    StellarBeamData.put(t, "Anchor", new Vec3(surface.x, surface.y, surface.z));
                    StellarBeamData.put(t, "Axis", new Vec3(axis.x, axis.y, axis.z));
                }
                // A body-mounted beacon without a surface point is described by its emitter
                // instead: body id, window frame id, block point and FACING, provided the block is
                // loaded and the body carries a StellarHugeShipWindow UUID.
                if (entry != null && entry.body() != null && surface == null) {
                    ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
                    SubLevel body = container == null ? null : container.getSubLevel(entry.body());
                    StellarBeaconBlockEntity beacon = StellarBeaconBlockEntity.loaded(entry.id());
                    CompoundTag meta = body instanceof ServerSubLevel ship ? ship.getUserDataTag() : null;
                    if (beacon != null && meta != null && meta.hasUUID("StellarHugeShipWindow")) {
                        t.putUUID("EmitterBody", entry.body());
                        t.putUUID("EmitterFrame", meta.getUUID("StellarHugeShipWindow"));
                        StellarBeamData.put(t, "EmitterPoint", new Vec3(entry.x(), entry.y(), entry.z()));
                        Direction facing = beacon.getBlockState().getValue(BlockStateProperties.FACING);
                        StellarBeamData.put(t, "EmitterAxis", new Vec3(facing.getStepX(), facing.getStepY(), facing.getStepZ()));
                    }
                }
            }
            // BeaconShips adds its own data to the same tag before it is sent.
            BeaconShips.append(player, tag);
            PacketDistributor.sendToPlayer(player, new StellarBeamPacket(tag));
        }
    }

    private StellarBeaconEvents() {}
}
