/*
 * Keeps a redstone-driven beacon block's id, name, color and power state, and mirrors them into
 * per-level saved registries so a beacon's beam can still be drawn after its chunk unloads. A
 * static map from id to live instance is filled in onLoad, clearRemoved and loadAdditional, and
 * emptied in setRemoved; the lookups purge stale entries and filter through PilotResidence.live.
 * register is the central step: it resamples power, rewrites the saved Entry and, on a sub-level
 * with a navigation frame, records cosmic position, surface point, beam axis and beam. Renames,
 * color changes and id changes all pass back through register and then push a block update to
 * clients.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.physics.CelestialProtection;
import com.obrolio.stellarascent.physics.PilotResidence;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.discovery.DiscoveryData;
import com.obrolio.stellarascent.world.huge.HugePlanetDynamics;
import com.obrolio.stellarascent.world.huge.WorldScale;
import com.obrolio.stellarascent.world.navigation.SpaceCoordinates;
import com.obrolio.stellarascent.world.navigation.SpaceNavigation;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

public final class StellarBeaconBlockEntity extends BlockEntity {
    /**
     * Live server-side beacons keyed by id; removal uses the two-argument remove so a newer
     * instance under the same id is not dropped.
     */
    private static final Map<UUID, StellarBeaconBlockEntity> LOADED = new ConcurrentHashMap<>();

    /**
     * Random until loadAdditional restores the saved id; loadAdditional rebinds the registries
     * when the two differ.
     */
    private UUID id = UUID.randomUUID();
    private String name = "Astral Beacon";
    private boolean active;
    /**
     * RGB only; color(int) masks off the top byte.
     */
    private int color = 0x35D8FF;

    public boolean active() { return active; }

    /** Re-samples redstone power and re-registers the beacon. */
    public void refreshPower() { if (level instanceof ServerLevel server) register(server); }

    /**
     * Flips active only when the neighbor signal changes, so the five-tick re-registration costs
     * nothing while power is steady. Losing power also stops the beam and tells every client to
     * drop it.
     */
    private void readPower(ServerLevel server) {
        boolean powered = server.hasNeighborSignal(worldPosition);
        if (active == powered) return;
        active = powered;
        if (!active) StellarBeaconEvents.removeBeam(server, id);
        setChanged();
        sync();
    }

    public StellarBeaconBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.STELLAR_BEACON_ENTITY.get(), pos, state);
    }

    public UUID id() { return id; }
    public String name() { return name; }
    public int color() { return color; }

    public static Collection<StellarBeaconBlockEntity> loadedAll() {
        // Drops entries whose instance is removed or whose id has changed since it was put, e.g.
        // after loadAdditional swapped ids; distinct guards against one instance showing up under
        // two keys.
        LOADED.entrySet().removeIf(e -> e.getValue().isRemoved() || !e.getKey().equals(e.getValue().id));
        return LOADED.values().stream().filter(PilotResidence::live).distinct().toList();
    }

    public static StellarBeaconBlockEntity loaded(UUID id) {
        StellarBeaconBlockEntity b = id == null ? null : LOADED.get(id);
        // The id is rechecked because a map key can lag behind the instance's current id.
        return b != null && id.equals(b.id) && PilotResidence.live(b) ? b : null;
    }

    public void rename(String value) {
        // A name that cleans down to blank falls back to the default, so a beacon is never
        // unnamed.
        name = DiscoveryData.cleanName(value);
        if (name.isBlank()) name = "Astral Beacon";
        // save re-registers first, so the saved entry carries the new name before clients get the
        // update.
        save();
        sync();
    }

    public void color(int value) {
        // For example 0xFF35D8FF is stored as 0x35D8FF.
        color = value & 0xFFFFFF;
        save();
        sync();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel server) {
            LOADED.put(id, this);
            register(server);
        }
    }

    @Override
    public void setRemoved() {
        LOADED.remove(id, this);
        super.setRemoved();
    }

    @Override
    public void clearRemoved() {
        // Mirrors onLoad, so an instance revived after setRemoved is back in the map and
        // re-registered.
        super.clearRemoved();
        if (level instanceof ServerLevel server) {
            LOADED.put(id, this);
            register(server);
        }
    }

    public void register(ServerLevel level) {
        if (!PilotResidence.live(this)) return;
        ServerSubLevel body = Sable.HELPER.getContaining(this) instanceof ServerSubLevel sub ? sub : null;
        // A beacon on a protected body is skipped entirely, without even resampling power, until
        // that body has a navigation frame.
        if (body != null && CelestialProtection.protectedBody(body) && SpaceNavigation.frame(body) == null) return;
        readPower(level);
        Vec3 point = Vec3.atCenterOf(worldPosition);
        // Without body tags, the planet comes from the first online player's current planet, or 0
        // with nobody online.
        ServerPlayer first = level.getServer().getPlayerList().getPlayers().stream().findFirst().orElse(null);
        int planet = first == null ? 0 : UniverseTravel.planet(first);
        // StellarAscentPlanet wins over StellarAscentGravityOwner; with neither tag the
        // player-based value stands.
        if (body != null && body.getUserDataTag() != null) {
            CompoundTag tag = body.getUserDataTag();
            if (tag.contains("StellarAscentPlanet")) planet = tag.getInt("StellarAscentPlanet");
            else if (tag.contains("StellarAscentGravityOwner")) planet = tag.getInt("StellarAscentGravityOwner");
        }
        // Each call rewrites the whole entry, so saved name, color and power track the live block;
        // body is null for a beacon in the plain level.
        StellarBeaconSavedData.Entry entry = new StellarBeaconSavedData.Entry(id, name, level.dimension().location().toString(),
                planet, body == null ? null : body.getUniqueId(), point.x, point.y, point.z, color, active);
        StellarBeaconSavedData.get(level).put(entry);

        if (body != null) {
            var frame = SpaceNavigation.frame(body);
            if (frame != null) {
                // The block center is moved from sub-level space into scene space through the
                // body's logical pose before any frame conversion.
                var scene = body.logicalPose().transformPosition(new org.joml.Vector3d(point.x, point.y, point.z));
                // Only protected bodies get a body-relative surface point; others store null,
                // which makes the tick handler skip rebuilding their beam once unloaded.
                StellarBeaconSavedData.get(level).surfacePoint(id, CelestialProtection.protectedBody(body) ? frame.sceneToBody(scene) : null);
                // Scene position is converted to AU, then to blocks with the HUGE scale, and
                // stored with the body's sector.
                var cosmic = frame.sceneToAU(scene).mul(WorldScale.HUGE.blocksPerAU());
                StellarBeaconSavedData.get(level).position(id, new SpaceCoordinates(SpaceNavigation.sector(body), cosmic.x, cosmic.y, cosmic.z));
                if (active) {
                    // The block's FACING step is rotated by the body's orientation and then into
                    // cosmic space, giving the beam direction.
                    var up = body.logicalPose().orientation().transform(new org.joml.Vector3d(
                            getBlockState().getValue(BlockStateProperties.FACING).getStepX(),
                            getBlockState().getValue(BlockStateProperties.FACING).getStepY(),
                            getBlockState().getValue(BlockStateProperties.FACING).getStepZ()));
                    frame.sceneToCosmic().transform(up);
                    // On protected bodies the axis is also stored with the planet's current spin
                    // undone (conjugate), so the tick handler can re-spin it with the orientation
                    // at a later game time.
                    if (CelestialProtection.protectedBody(body)) StellarBeaconSavedData.get(level).beamAxis(id,
                            HugePlanetDynamics.orientation(level, planet, level.getGameTime()).conjugate().transform(new org.joml.Vector3d(up)));
                    double scale = WorldScale.HUGE.blocksPerAU();
                    // The origin is divided back to AU, the same unit the tick handler uses for
                    // unloaded beacons.
                    StellarBeamData.get(level).update(id, SpaceNavigation.sector(body),
                            new Vec3(cosmic.x, cosmic.y, cosmic.z).scale(1.0 / scale),
                            new Vec3(up.x, up.y, up.z), StellarBeamData.time(level), color);
                }
            }
        }
    }

    private void save() {
        if (level instanceof ServerLevel server) register(server);
        setChanged();
    }

    private void sync() {
        // Flag 3 notifies neighbors and sends the change to clients, which then receive
        // getUpdateTag's data.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putUUID("Id", id);
        tag.putString("Name", name);
        tag.putInt("Color", color);
        tag.putBoolean("Active", active);
    }

    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        UUID previous = id;
        active = tag.getBoolean("Active");
        // Keys are read only when present, so a tag without Id keeps the current random id.
        if (tag.hasUUID("Id")) id = tag.getUUID("Id");
        if (tag.contains("Name")) name = tag.getString("Name");
        if (name.equals("Stellar Beacon")) name = "Astral Beacon";
        if (tag.contains("Color")) color = tag.getInt("Color");
        // When the stored id replaces the one this instance was running under, the old id's map
        // entry, saved entry and beam are cleared before registering under the new id; otherwise
        // the old id would linger as a second beacon.
        if (!previous.equals(id) && level instanceof ServerLevel server && PilotResidence.live(this)) {
            LOADED.remove(previous, this);
            StellarBeaconSavedData.get(server).remove(previous);
            StellarBeaconEvents.removeBeam(server, previous);
            LOADED.put(id, this);
            register(server);
            setChanged();
            sync();
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }
    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}
