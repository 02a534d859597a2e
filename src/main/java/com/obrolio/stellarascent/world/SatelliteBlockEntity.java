/*
 * Models a powered satellite dish. On every server tick it runs the shared relay tick, refreshes
 * power from wire energy, and, on game times divisible by 5 while powered, scans the other loaded,
 * powered satellites in the same level and space mode. Each scan records a Signal per peer whose
 * coverage overlaps, picks the strongest one, and plays a sound when that choice changes.
 * Separately, contacts travel through a SatelliteReceptionQueue with a radio delay and enter
 * contact memory only if the dish is powered when they arrive. Disk saves carry everything, while
 * the client update tag carries only powered, locked and strength, marked VisualOnly.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.physics.AutopilotPower;
import com.obrolio.stellarascent.physics.DeviceWirePower;
import com.obrolio.stellarascent.physics.RadioSignalTravel;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.world.huge.StellarSizes;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.joml.Vector3d;

public final class SatelliteBlockEntity extends BlockEntity {
    /**
     * One reading of a peer dish: its identity UUID, its display name, distance in blocks,
     * computed strength, direction in scene space, and the game time of the scan.
     */
    public record Signal(UUID id, String name, double distance, double strength, Vec3 direction, long seen) {}
    public static final Set<SatelliteBlockEntity> LOADED = ConcurrentHashMap.newKeySet();

    /**
     * Keyed by peer identity, with the latest scan overwriting the entry. Insertion order means
     * records() and saves list peers in the order they were first heard. Entries leave only when
     * loadAdditional clears the map.
     */
    private final Map<UUID, Signal> records = new LinkedHashMap<>();
    private final Set<UUID> ignored = new HashSet<>();
    /**
     * Contact memory built from four extractors: the contact id, the seen tick, 1 for simulated
     * contacts or 0 otherwise, and the received tick.
     */
    private final SatelliteMemory<SatelliteContact> contacts = new SatelliteMemory<>(
            SatelliteContact::id, SatelliteContact::seen,
            contact -> contact.simulated() ? 1 : 0, SatelliteContact::received);

    public Collection<SatelliteContact> contacts() { return contacts.values(); }

    /**
     * Marks the entity dirty only when merge reports that memory changed.
     */
    void receive(Collection<SatelliteContact> incoming) {
        if (contacts.merge(incoming)) setChanged();
    }

    private final SatelliteReceptionQueue transit = new SatelliteReceptionQueue();
    private UUID strongest;
    private boolean powered;
    private boolean locked;
    public int inFlight() { return transit.size(); }

    /**
     * Every contact in this batch gets the same travel delay, computed once from the block
     * distance. The cast assumes a server level.
     */
    void transmit(Collection<SatelliteContact> incoming, long now, double blocks) {
        long delay = RadioSignalTravel.ticks(blocks, UniverseSavedData.get(
                (ServerLevel) level).hugeWorld());
        if (transit.send(incoming, contacts.values(), now, contact -> delay)) setChanged();
    }

    /**
     * Each contact gets its own delay: its position at now in the frame's system, measured to the
     * frame position, scaled by blocks per AU when the frame is cosmic.
     */
    void observe(Collection<SatelliteContact> incoming, SatelliteRelays.Frame frame, long now) {
        UniverseSavedData data = UniverseSavedData.get((ServerLevel) level);
        double blocks = StellarSizes.blocksPerAU(data.hugeWorld());
        if (transit.send(incoming, contacts.values(), now, contact ->
                RadioSignalTravel.ticks(SatelliteRelays.contactPosition(
                        contact, frame.system(), data, now).distanceTo(frame.position()) * (frame.cosmic() ? blocks : 1.0),
                        data.hugeWorld()))) setChanged();
    }

    void deliver(long now) {
        var arrived = transit.deliver(now);
        // Arrived contacts have already left the queue, so an unpowered dish drops them, but it
        // still saves because the queue shrank.
        if (!arrived.isEmpty()) { if (powered) receive(arrived); setChanged(); }
    }

    public final AutopilotPower power = new AutopilotPower();
    public IEnergyStorage powerInput(Direction side) { return DeviceWirePower.input(this, power, side); }
    private int pulse;
    private double receivedStrength;
    /**
     * Consumes wire energy on each call and reacts only to a change in the powered state. Losing
     * power clears the current reading. Gaining power sets lastScan to -1, which forces the next
     * scan to count as changed.
     */
    public void refreshPower() {
        if (level == null || level.isClientSide) return;
        boolean next = DeviceWirePower.consume(this, power);
        if (next == powered) return;
        powered = next;
        if (!next) { strongest = null; receivedStrength = 0.0; pulse = 0; } else lastScan = -1L;
        setChanged(); sync();
    }

    private long lastScan = -1L;
    private String name = "";

    public SatelliteBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.SATELLITE_ENTITY.get(), pos, state);
    }

    /**
     * Returns an immutable snapshot, so callers can iterate while instances load or unload.
     */
    public static Collection<SatelliteBlockEntity> loaded() { return List.copyOf(LOADED); }
    public boolean powered() { return powered; }
    public Level levelRef() { return level; }
    public boolean locked() { return locked; }
    public int pulse() { return pulse; }
    public double signalStrength() { return receivedStrength; }
    public String displayName() { return name.isBlank() ? "Satellite " + worldPosition.getX() + ","
            + worldPosition.getY() + "," + worldPosition.getZ() : name; }
    public Collection<Signal> records() { return List.copyOf(records.values()); }
    public boolean ignored(UUID id) { return ignored.contains(id); }
    public void ignore(UUID id, boolean value) {
        if (value) ignored.add(id); else ignored.remove(id);
        setChanged(); sync();
    }

    public void lock(boolean value) { locked = value; setChanged(); sync(); }
    public void rename(String value) {
        // Strips the name, then keeps at most 48 characters, so "  Relay  " becomes "Relay". Null
        // clears the name, so displayName falls back to coordinates.
        this.name = value == null ? "" : value.strip().substring(0, Math.min(48, value.strip().length()));
        setChanged(); sync();
    }

    public Signal strongestSignal() {
        return strongest == null ? null : records.get(strongest);
    }

    /**
     * Each satellite's tick calls the relay tick. Scans run only while powered and on game times
     * divisible by 5.
     */
    public static <T extends BlockEntity> void tick(Level level, BlockPos pos, BlockState state, T raw) {
        if (!(raw instanceof SatelliteBlockEntity sat) || level.isClientSide) return;
        SatelliteRelays.tick((ServerLevel) level);
        sat.refreshPower();
        if (sat.powered && level.getGameTime() % 5L == 0L) sat.scan(level);
    }

    private void scan(Level level) {
        boolean wasPowered = powered;
        long now = level.getGameTime();
        if (!powered) {
            strongest = null;
            receivedStrength = 0.0;
            if (wasPowered) { pulse = 0; setChanged(); sync(); }
            return;
        }

        var radio = SatelliteRelays.frame(this);
        radio.position();
        var axis = radio.axis();
        double blocks = StellarSizes.blocksPerAU(UniverseSavedData.get((ServerLevel) level).hugeWorld());
        UUID bestId = null; double best = -1.0; boolean heard = false;
        for (var other : LOADED) {
            // A peer is skipped if it is this dish, sits in another level, is removed, is
            // unpowered, or its identity is ignored.
            if (other == this || other.level != level || other.isRemoved() || !other.powered || ignored.contains(other.identity())) continue;
            var peer = SatelliteRelays.frame(other);
            if (peer.cosmic() != radio.cosmic()) continue;
            // In cosmic frames the relative offset is multiplied by blocks per AU, so distance is
            // always in blocks.
            var delta = SatelliteRelays.relative(peer, radio,
                    UniverseSavedData.get((ServerLevel) level), now).scale(radio.cosmic() ? blocks : 1.0);
            // The 0.5 floor keeps the normalisation below from dividing by zero when two dishes
            // coincide.
            double distance = Math.max(0.5, delta.length());
            Vec3 cosmicDirection = delta.scale(1.0 / distance);
            Vec3 direction = radio.sceneDirection(cosmicDirection);
            double alignment = axis.dot(cosmicDirection);
            // The coverage test places this dish at the origin, passing its axis, the offset to
            // the peer and the peer's axis.
            if (!SatelliteCoverage.overlaps(new Vector3d(), SatelliteRelays.vector(axis),
                    SatelliteRelays.vector(delta), SatelliteRelays.vector(peer.axis()))) {
                continue;
            }
            // Strength grows with dish alignment and falls off with distance
            double strength = Math.max(0.001, alignment) / (1.0 + distance / 96.0);
            heard = true;
            var signal = new Signal(other.identity(), other.displayName(), distance, strength, direction, now);
            records.put(other.identity(), signal);
            if (strength > best && !ignored.contains(other.identity())) { best = strength; bestId = other.identity(); }
        }

        // The sound plays and pulse is set to 20 only when a peer is heard and differs from the
        // previous strongest one.
        if (heard && bestId != null && !Objects.equals(strongest, bestId)) {
            level.playSound(null, worldPosition, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.65f, 1.25f);
            pulse = 20;
        }
        // Dirty-marking happens on a change or every 100 ticks. Client sync happens on a change,
        // on a strength shift above 0.002, or every 20 ticks. Because scans run on multiples of 5,
        // both periodic checks are reached.
        boolean changed = !Objects.equals(strongest, bestId) || wasPowered != powered || lastScan < 0L;
        boolean strengthChanged = Math.abs(receivedStrength - Math.max(0.0, best)) > 0.002;
        receivedStrength = Math.max(0.0, best);
        strongest = bestId;
        lastScan = now;
        if (changed || now % 100L == 0L) setChanged();
        if (changed || strengthChanged || now % 20L == 0L) sync();
    }

    /**
     * A name-based UUID built from the dimension id, a colon and the packed block position. It is
     * stable across reloads and unique per position and dimension, and uses "unknown" before a
     * level is set.
     */
    public UUID identity() {
        return UUID.nameUUIDFromBytes((level == null ? "unknown" : level.dimension().location()
                .toString()).concat(":").concat(worldPosition.asLong() + "")
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Inside a Sable server sub-level, the block centre is transformed by that sub-level's logical
     * pose. Otherwise the block centre is used as is.
     */
    public Vec3 scenePosition() {
        SubLevel body = Sable.HELPER.getContaining(this);
        return body instanceof ServerSubLevel ship
                ? ship.logicalPose().transformPosition(Vec3.atCenterOf(worldPosition))
                : Vec3.atCenterOf(worldPosition);
    }

    /**
     * Rotates the unit normal of the given face by the containing sub-level's orientation, so a
     * dish on a moving body points where the body points.
     */
    Vec3 sceneAxis(Direction front) {
        Vec3 axis = Vec3.atLowerCornerOf(front.getNormal()).normalize();
        SubLevel body = Sable.HELPER.getContaining(this);
        if (body instanceof ServerSubLevel ship) {
            Vector3d v = new Vector3d(axis.x, axis.y, axis.z);
            ship.logicalPose().orientation().transform(v);
            return new Vec3(v.x, v.y, v.z).normalize();
        }
        return axis;
    }

    private void sync() {
        if (level != null && !level.isClientSide) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    /**
     * Server-side load clears the powered state and the current reading, so the dish stays
     * unpowered until refreshPower sees energy again.
     */
    @Override public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide) {
            LOADED.add(this); powered = false; strongest = null; receivedStrength = 0; pulse = 0;
        }
    }
    @Override public void setRemoved() { LOADED.remove(this); super.setRemoved(); }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean("Powered", powered); tag.putBoolean("Locked", locked);
        tag.putInt("Pulse", pulse); tag.putLong("LastScan", lastScan);
        // Name and Strongest are written only when set. loadAdditional reads an absent Name as
        // empty and an absent Strongest as null.
        if (!name.isBlank()) tag.putString("Name", name); if (strongest != null) tag.putUUID("Strongest", strongest);
        ListTag list = new ListTag();
        records.values().forEach(s -> { CompoundTag tags = new CompoundTag(); tags.putUUID("Id", s.id());
            tags.putString("Name", s.name()); tags.putDouble("Distance", s.distance());
            tags.putDouble("Strength", s.strength()); tags.putDouble("X", s.direction().x);
            tags.putDouble("Y", s.direction().y); tags.putDouble("Z", s.direction().z);
            tags.putLong("Seen", s.seen()); list.add(tags); });
        tag.put("Signals", list);
        ListTag discoveries = new ListTag();
        contacts.values().forEach(contact -> discoveries.add(contact.save()));
        tag.put("Contacts", discoveries);
        tag.put("InFlight", transit.save());
        ListTag skip = new ListTag();
        ignored.forEach(id -> { CompoundTag tags = new CompoundTag(); tags.putUUID("Id", id); skip.add(tags); });
        tag.put("Ignored", skip);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Client update tags carry only the visual state
        if (tag.getBoolean("VisualOnly")) {
            powered = tag.getBoolean("Powered"); receivedStrength = tag.getDouble("Strength");
            locked = tag.getBoolean("Locked"); return;
        }
        super.loadAdditional(tag, registries);
        powered = tag.getBoolean("Powered"); locked = tag.getBoolean("Locked");
        pulse = tag.getInt("Pulse"); lastScan = tag.getLong("LastScan");
        name = tag.getString("Name"); strongest = tag.hasUUID("Strongest") ? tag.getUUID("Strongest") : null;
        // Clears all three collections before refilling them, so reloading into an existing entity
        // does not mix old entries with saved ones.
        records.clear(); ignored.clear(); contacts.clear();
        var discoveries = new ArrayList<SatelliteContact>();
        // SatelliteContact.load returns null for entries with a missing id or invalid numbers, and
        // those entries are skipped.
        for (var raw : tag.getList("Contacts", 10)) { var contact = SatelliteContact.load((CompoundTag) raw); if (contact != null) discoveries.add(contact); }
        contacts.merge(discoveries); transit.load(tag.getList("InFlight", 10));
        for (var raw : tag.getList("Signals", 10)) { var tags = (CompoundTag) raw; if (!tags.hasUUID("Id")) continue;
            records.put(tags.getUUID("Id"), new Signal(tags.getUUID("Id"), tags.getString("Name"),
                    tags.getDouble("Distance"), tags.getDouble("Strength"),
                    new Vec3(tags.getDouble("X"), tags.getDouble("Y"), tags.getDouble("Z")), tags.getLong("Seen"))); }
        for (var raw : tag.getList("Ignored", 10)) { var element = (CompoundTag) raw;
            if (element.hasUUID("Id")) ignored.add(element.getUUID("Id")); }
        // Recomputes the shown strength from the saved record of the strongest peer, or 0.0 if
        // that peer has no record.
        var signal = strongestSignal(); receivedStrength = signal == null ? 0.0 : signal.strength();
    }

    /**
     * Sends only the three visual values. The VisualOnly flag routes them into the short branch of
     * loadAdditional on the client.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        var tag = new CompoundTag(); tag.putBoolean("VisualOnly", true); tag.putBoolean("Powered", powered);
        tag.putBoolean("Locked", locked); tag.putDouble("Strength", receivedStrength); return tag;
    }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
