package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.OrbitalField;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.navigation.SpaceCoordinates;
import com.obrolio.stellarascent.world.navigation.SpaceNavigation;
import com.mojang.serialization.Codec;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Keeps Sable ships that carry an active stellar beacon loaded, drops stale registry entries that
 * repeat a loaded beacon at the same ship and spot, and adds the beacon ships to each player's beam
 * payload so distant clients can draw them in the sky.
 */
public final class BeaconShips {
    /** Force-load ticket of a beacon ship; the argument is the id of the beacon holding it. */
    public static final SubLevelLoadingTicketType<UUID> TICKET = SubLevelLoadingTicketType.create(
            ResourceLocation.fromNamespaceAndPath("stellarascent", "beacon_ship"),
            Codec.STRING.xmap(UUID::fromString, UUID::toString));
    /** Ships held per level: beacon id to the ship its ticket is on. */
    private static final Map<ServerLevel, Map<UUID, ServerSubLevel>> HELD = new HashMap<>();
    /** At most this many ships are sent in one payload; the client rejects longer lists. */
    private static final int MAX_SHIPS = 64;

    /** Loads the class, so the ticket type exists before any level ticks. */
    public static void init() {
    }

    /**
     * Brings the tickets of one level in line with the registry: each active beacon on a ship
     * holds that ship, a released or removed beacon lets it go, and an entry that repeats a loaded
     * beacon's ship and block under another id is removed with its beam.
     */
    public static void reconcile(ServerLevel level) {
        // First pass: remove stale duplicates before any tickets are placed.
        StellarBeaconSavedData registry = StellarBeaconSavedData.get(level);
        String dimension = level.dimension().location().toString();
        for (StellarBeaconSavedData.Entry entry : registry.entries()) {
            // Only entries whose beacon is not loaded are candidates, so a loaded beacon's own
            // entry is never removed here.
            if (entry.body() == null || !dimension.equals(entry.dimension())
                    || StellarBeaconBlockEntity.loaded(entry.id()) != null) continue;
            for (StellarBeaconBlockEntity beacon : StellarBeaconBlockEntity.loadedAll()) {
                StellarBeaconSavedData.Entry live = registry.entry(beacon.id());
                // Skips the candidate itself, registry-less beacons and beacons on other bodies;
                // only the same body can match.
                if (live == null || live.id().equals(entry.id()) || !entry.body().equals(live.body())) continue;
                // Same ship, same block: the entry is a leftover identity of the loaded beacon.
                if (Math.floor(live.x()) == Math.floor(entry.x()) && Math.floor(live.y()) == Math.floor(entry.y())
                        && Math.floor(live.z()) == Math.floor(entry.z())) {
                    registry.remove(entry.id());
                    StellarBeaconEvents.removeBeam(level, entry.id());
                    break;
                }
            }
        }
        // With no container, no ticket is added or removed, and the held map of this level is
        // emptied below.
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // Levels no longer loaded by this level's server are forgotten.
        HELD.keySet().removeIf(other -> other.getServer() != level.getServer()
                || level.getServer().getLevel(other.dimension()) != other);
        Map<UUID, ServerSubLevel> held = HELD.computeIfAbsent(level, ignored -> new HashMap<>());
        Set<UUID> wanted = new HashSet<>();
        if (container != null) for (StellarBeaconSavedData.Entry entry : registry.active()) {
            if (entry.body() == null || !dimension.equals(entry.dimension())) continue;
            SubLevel sub = container.getSubLevel(entry.body());
            if (!(sub instanceof ServerSubLevel ship) || ship.isRemoved()) continue;
            wanted.add(entry.id());
            ServerSubLevel previous = held.get(entry.id());
            // The ship already holds this beacon's ticket, so it is not added a second time.
            if (previous == ship) continue;
            // The beacon now sits on a different ship: the old ship's ticket goes first, unless
            // that ship is already removed.
            if (previous != null && !previous.isRemoved()) container.removeForceLoadTicket(previous, TICKET, entry.id());
            container.addForceLoadTicket(ship, TICKET, entry.id());
            held.put(entry.id(), ship);
        }
        // Beacons that are no longer active, or have no live ship, release their ticket and leave
        // the map.
        held.entrySet().removeIf(e -> {
            if (wanted.contains(e.getKey())) return false;
            if (container != null && !e.getValue().isRemoved()) container.removeForceLoadTicket(e.getValue(), TICKET, e.getKey());
            return true;
        });
    }

    /**
     * Adds a "Ships" list to a beam payload: every ship of the player's level that carries an
     * active beacon and flies in a huge-world window, with its position (AU, in the viewer's
     * sector), velocity, spin, orientation, pivot, sample time and a box mesh of its blocks.
     */
    public static void append(ServerPlayer player, CompoundTag tag) {
        ServerLevel level = player.serverLevel();
        ListTag ships = new ListTag();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) { tag.put("Ships", ships); return; }
        // A sector already set in the payload is reused, so ships share the sector of the beam
        // origins; otherwise the player's system is used.
        int viewer = tag.contains("ViewerSector") ? tag.getInt("ViewerSector") : UniverseTravel.system(player);
        String dimension = level.dimension().location().toString();
        Set<UUID> done = new HashSet<>();
        for (StellarBeaconSavedData.Entry entry : StellarBeaconSavedData.get(level).active()) {
            if (ships.size() >= MAX_SHIPS) break;
            // Several beacons on one ship yield a single row, because a body is added to done only
            // once.
            if (entry.body() == null || !dimension.equals(entry.dimension()) || !done.add(entry.body())) continue;
            SubLevel sub = container.getSubLevel(entry.body());
            if (!(sub instanceof ServerSubLevel ship) || ship.isRemoved()) continue;
            CompoundTag row = snapshot(level, ship, viewer);
            // Ships outside a huge-world window or without a solar frame give null and do not
            // count toward MAX_SHIPS.
            if (row != null) ships.add(row);
        }
        tag.put("Ships", ships);
    }

    private static CompoundTag snapshot(ServerLevel level, ServerSubLevel ship, int viewer) {
        CompoundTag data = ship.getUserDataTag();
        if (data == null || !data.hasUUID(HugeShipPhysics.WINDOW)) return null;
        var pose = ship.logicalPose();
        HugeShipPhysics.Frame frame = HugeShipPhysics.solarFrame(level,
                new Vec3(pose.position().x(), pose.position().y(), pose.position().z()), ship);
        if (frame == null) return null;
        var bounds = ship.getPlot().getBoundingBox();
        // The pivot is the centre of the block box in plot space; the +1 covers the last block.
        Vector3d pivot = new Vector3d((bounds.minX() + bounds.maxX() + 1) * .5D,
                (bounds.minY() + bounds.maxY() + 1) * .5D, (bounds.minZ() + bounds.maxZ() + 1) * .5D);
        Vector3d center = pose.transformPosition(new Vector3d(pivot));
        Vector3d au = frame.frame().sceneToAU(center);
        var registryEntry = UniverseRegistry.entry(frame.planet());
        UniverseSavedData universe = UniverseSavedData.get(level);
        var state = universe.bodyNow(registryEntry.system(), registryEntry.body(), level.getGameTime());
        RigidBodyHandle handle = RigidBodyHandle.of(ship);
        Vec3 position = new Vec3(au.x, au.y, au.z);
        Vector3d linear = frame.frame().relativeVelocityToAU(handle.getLinearVelocity(new Vector3d()));
        Vector3d transport = frame.frame().transportVelocity();
        // The frame-relative velocity is combined with the frame's spin, the offset from the body
        // centre and the body's own velocity, and the frame's transport velocity is added last.
        Vec3 velocity = OrbitalField.inertialVelocity(new Vec3(linear.x, linear.y, linear.z), frame.omega(),
                position.subtract(frame.center()), CollisionPhysics.velocity(state))
                .add(transport.x, transport.y, transport.z);
        Quaterniond toCosmic = new Quaterniond(frame.frame().sceneToCosmic());
        Vector3d spin = toCosmic.transform(handle.getAngularVelocity(new Vector3d()));
        // This is the ship's orientation expressed in cosmic axes: scene-to-cosmic applied after
        // the pose.
        Quaterniond rotation = new Quaterniond(toCosmic).mul(pose.orientation());
        // The position is moved into the viewer's sector, as the beam origins are.
        Vector3d shifted = SpaceNavigation.inSector(level,
                new SpaceCoordinates(registryEntry.system(), au.x, au.y, au.z), viewer, 1.0);
        CompoundTag row = new CompoundTag();
        row.putUUID("Id", ship.getUniqueId());
        row.putUUID("Frame", data.getUUID(HugeShipPhysics.WINDOW));
        StellarBeamData.put(row, "P", new Vec3(shifted.x, shifted.y, shifted.z));
        StellarBeamData.put(row, "V", velocity);
        StellarBeamData.put(row, "W", new Vec3(spin.x, spin.y, spin.z));
        StellarBeamData.put(row, "Pivot", new Vec3(pivot.x, pivot.y, pivot.z));
        row.putDouble("QX", rotation.x); row.putDouble("QY", rotation.y);
        row.putDouble("QZ", rotation.z); row.putDouble("QW", rotation.w);
        // Sample time in universe seconds for the current game tick.
        row.putDouble("Time", universe.seconds() + universe.age(level.getGameTime()));
        // The ship's blocks gathered into cubes whose side doubles until at most 512 are filled,
        // each clipped to the block box, relative to the pivot, in its first coloured block's colour.
        ListTag cells = new ListTag();
        // Tries side 1, 2, 4, … and keeps the first grouping with at most 512 cells. Every pass
        // rescans all solid blocks.
        for (int side = 1; ; side *= 2) {
            int s = side;
            Map<Long, Integer> colours = new LinkedHashMap<>();
            // floorDiv keeps negative coordinates in the right cell: with side 2, block -1 falls
            // in cell -1, not 0.
            ship.getPlot().forEachSolidBlock((x, y, z) -> colours.merge(
                    BlockPos.asLong(Math.floorDiv(x, s), Math.floorDiv(y, s), Math.floorDiv(z, s)),
                    level.getBlockState(new BlockPos(x, y, z)).getMapColor(level, new BlockPos(x, y, z)).col, (a, b) -> a != 0 ? a : b));
            if (colours.size() > 512) continue;
            for (var e : colours.entrySet()) {
                BlockPos c = BlockPos.of(e.getKey());
                // Each cell is clipped to the block box. Example: side 4, cell 0, blocks 1..2 and
                // pivot 2 give [max(1, 0), min(3, 4)) - 2 = [-1, 1).
                float[] box = {(float) (Math.max(bounds.minX(), c.getX() * s) - pivot.x), (float) (Math.max(bounds.minY(), c.getY() * s) - pivot.y),
                        (float) (Math.max(bounds.minZ(), c.getZ() * s) - pivot.z), (float) (Math.min(bounds.maxX() + 1, c.getX() * s + s) - pivot.x),
                        (float) (Math.min(bounds.maxY() + 1, c.getY() * s + s) - pivot.y), (float) (Math.min(bounds.maxZ() + 1, c.getZ() * s + s) - pivot.z)};
                CompoundTag cell = new CompoundTag();
                for (int i = 0; i < 6; i++) cell.putFloat("B" + i, box[i]);
                cell.putInt("Color", e.getValue());
                cells.add(cell);
            }
            // Reached only once the cells fit; a ship with no solid blocks gets an empty list.
            break;
        }
        row.put("Cells", cells);
        return row;
    }

    private BeaconShips() {
    }
}
