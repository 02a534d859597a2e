/*
 * Turns the contact list of a wired satellite into per-contact readings, on the server every five
 * game ticks while wire power is supplied. Each scan keeps the newest sighting per discovery
 * identity, skips the ship carrying the surveyor and contacts in the other frame, and computes
 * distance and relative speed. For cosmic asteroids it adds a SurveyorForecast impact estimate in
 * the watched body's surface frame. Contacts that newly qualify arm a DiscoveryPulse alarm once
 * each, whose signal changes trigger neighbor updates. Full readings are saved to disk, while
 * clients receive only summary fields through a VisualOnly update tag.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.physics.AutopilotPower;
import com.obrolio.stellarascent.physics.DeviceWirePower;
import com.obrolio.stellarascent.physics.SurveyorConnection;
import com.obrolio.stellarascent.universe.AsteroidCatalog;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseFrames;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.world.huge.HugePlanetDynamics;
import com.obrolio.stellarascent.world.huge.StellarSizes;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.joml.Quaterniond;

public final class AsteroidSurveyorBlockEntity extends BlockEntity {
    /**
     * closest holds the forecast's seconds to closest approach, or positive infinity when none was
     * computed; impactChance and threat use -1 for "not computed", and last is the game tick of
     * the contact's latest sighting.
     */
    public record Reading(UUID id, String name, double distance, double speed, double size,
                          double closest, double impactChance, double threat, long last, boolean live,
                          Vec3 position, String discoveryId) {
        /** Creates a reading without a discovery identity. */
        public Reading(UUID id, String name, double distance, double speed, double size, double closest,
                       double impactChance, double threat, long last, boolean live, Vec3 position) {
            this(id, name, distance, speed, size, closest, impactChance, threat, last, live, position, "");
        }
    }

    /**
     * Insertion-ordered, so the 4096-entry cap evicts the earliest-inserted contact first;
     * re-putting an existing key keeps its place.
     */
    private final Map<UUID, Reading> readings = new LinkedHashMap<>();
    private final DiscoveryPulse alarm = new DiscoveryPulse();
    /**
     * Contact UUIDs that have already fired the alarm, so each contact fires it at most once.
     */
    private final Set<UUID> alerted = new HashSet<>();
    /**
     * Set by loads lacking the CollisionOnlyAlarm marker, forcing one neighbor update on the next
     * tick.
     */
    private boolean resetAlarmNeighbors;
    /**
     * Watched system and body indices; a cosmic satellite frame overrides them during a scan.
     */
    private int system = 0, body = 0;
    private long lastScan = -1L;
    private boolean live;
    private int visualContacts;
    private double visualThreat;
    private String linkStatus = "NO SATELLITE WIRE";
    public final AutopilotPower power = new AutopilotPower();

    public int alarmSignal() { return alarm.signal(); }

    public String linkStatus() {
        return linkStatus;
    }

    public IEnergyStorage powerInput(Direction side) {
        return DeviceWirePower.input(this, power, side);
    }

    public int visualContacts() { return visualContacts; }
    public double visualThreat() { return visualThreat; }

    public AsteroidSurveyorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.ASTEROID_SURVEYOR_ENTITY.get(), pos, state);
    }

    /**
     * Returns a copy so callers never see later scans mutate the list.
     */
    public Collection<Reading> readings() { return List.copyOf(readings.values()); }
    public boolean live() { return live; }
    public long lastScan() { return lastScan; }

    public void context(int system, int body) {
        this.system = Math.max(0, system);
        this.body = Math.max(0, body);
        setChanged();
    }

    /**
     * Power is drawn every tick, but scans run only on ticks where game time is a multiple of 5.
     * The alarm advances only while powered and live. active is taken before the alarm ticks, so
     * the tick that settles the alarm still marks the block dirty.
     */
    public static <T extends BlockEntity> void tick(Level level, BlockPos pos, BlockState state, T raw) {
        if (!(raw instanceof AsteroidSurveyorBlockEntity s) || level.isClientSide) {
            return;
        }
        boolean supplied = DeviceWirePower.consume(s, s.power);
        if (!supplied && s.live) {
            s.offline("NO WIRE POWER");
        }
        if (level.getGameTime() % 5L == 0L) {
            s.scan(level, supplied);
        }
        int oldSignal = s.alarm.signal();
        boolean active = oldSignal != 0 || s.alarm.pending() > 0 || s.alarm.remaining() > 0;
        s.alarm.tick(supplied && s.live);
        if (active) {
            s.setChanged();
        }

        // Notifies the block's own neighbors and those of each of the six adjacent positions.
        if (oldSignal != s.alarm.signal() || s.resetAlarmNeighbors) {
            s.resetAlarmNeighbors = false;
            level.updateNeighborsAt(pos, state.getBlock());
            for (Direction direction : Direction.values()) {
                level.updateNeighborsAt(pos.relative(direction), state.getBlock());
            }
        }
    }

    private void offline(String status) {
        // Work happens only on a real state change, so repeated offline calls each tick do not
        // resync. Readings are kept, marked not live, and their forecasts are reset.
        boolean changed = live || !linkStatus.equals(status);
        live = false;
        linkStatus = status;
        if (changed) {
            readings.replaceAll((id, r) -> new Reading(r.id(), r.name(), r.distance(), r.speed(), r.size(),
                    Double.POSITIVE_INFINITY, -1.0, -1.0, r.last(), false, r.position(), r.discoveryId()));
            setChanged();
            sync();
        }
    }

    private void scan(Level level, boolean supplied) {
        SatelliteBlockEntity source = SurveyorConnection.satellite(this);
        long now = level.getGameTime();
        lastScan = now;
        // Checks run in this order, so the status names the first failing link: wire, then
        // satellite power, then own power.
        if (source == null) { offline("NO SATELLITE WIRE"); return; }
        if (!source.powered()) { offline("SATELLITE OFFLINE"); return; }
        if (!supplied) { offline("NO WIRE POWER"); return; }
        UniverseSavedData data = UniverseSavedData.get((ServerLevel) level);
        SatelliteRelays.Frame sourceFrame = SatelliteRelays.frame(source);
        if (sourceFrame.cosmic() && UniverseRegistry.valid(sourceFrame.planet())) {
            UniverseRegistry.Entry actual = UniverseRegistry.entry(sourceFrame.planet());
            system = actual.system(); body = actual.body();
        }
        // body is capped at the last index of the system's bodies, so a stale index still picks a
        // body.
        OrbitalGravity.State center = data.bodyNow(system, Math.min(body, data.catalog().system(system).bodies().size() - 1), now);
        Vec3 cp = CollisionPhysics.position(center), cv = CollisionPhysics.velocity(center);
        double blocks = StellarSizes.blocksPerAU(data.hugeWorld());
        LinkedHashMap<UUID, Reading> next = new LinkedHashMap<>();
        SubLevel host = Sable.HELPER.getContaining(this);
        // Keep the newest contact per discovery identity; on equal sightings a simulated one wins.
        LinkedHashMap<String, SatelliteContact> contacts = new LinkedHashMap<>();
        for (var c : source.contacts()) {
            // A contact with a blank discovery identity is keyed by its own UUID string.
            String key = c.discoveryId().isBlank() ? c.id().toString() : c.discoveryId();
            var old = contacts.get(key);
            if (old == null || c.seen() > old.seen()
                    || c.seen() == old.seen() && c.simulated() && !old.simulated()) contacts.put(key, c);
        }
        for (var contact : contacts.values()) {
            // Skips the sub-level that carries this surveyor.
            if (host != null && host.getUniqueId().equals(contact.id())) continue;
            if (contact.cosmic() != sourceFrame.cosmic()) continue;
            Reading previous = readings.get(contact.id());
            boolean exists = true;
            // The text after the nine-character "asteroid:" prefix is parsed as a hex seed. A
            // catalog miss marks the contact as gone, while an unparsable seed leaves it counted
            // as existing.
            if (contact.asteroid() && contact.discoveryId().startsWith("asteroid:")) try {
                long seed = Long.parseUnsignedLong(contact.discoveryId().substring(9), 16);
                exists = AsteroidCatalog.find(
                        data, contact.system(), contact.rockId(), seed) != null;
            } catch (NumberFormatException ignored) {}
            if (contact.fresh(now) && exists) {
                Vec3 p = SatelliteRelays.contactPosition(contact, system, data, now);
                Vec3 v = contact.velocity();
                // Velocities from another system are shifted by that system's velocity minus this
                // system's, making them relative to the same frame.
                if (contact.cosmic() && contact.system() != system) v = v.add(CollisionPhysics.velocity(data.location(contact.system())).subtract(CollisionPhysics.velocity(data.location(system))));
                double d, speed, eta = Double.POSITIVE_INFINITY, impactChance = -1, threat = -1;
                if (contact.cosmic()) {
                    Vec3 rel = p.subtract(cp), relative = v.subtract(cv);
                    d = rel.length() * blocks; speed = relative.length() * blocks;
                    if (contact.asteroid()) {
                        // Body radius in blocks, floored at 1.
                        double bodyRadius = Math.max(1, data.impacts(system).radius(Math.min(body, data.catalog().system(system).bodies().size() - 1)) * blocks);
                        var entry = UniverseRegistry.find(system, Math.min(body, data.catalog().system(system).bodies().size() - 1));
                        var orientation = data.hugeWorld() ? HugePlanetDynamics.orientation((ServerLevel) level, entry.planet(), now) : UniverseFrames.surfaceToCosmic(entry.planet(), now);
                        // The conjugate rotates the relative position and velocity from cosmic
                        // axes into the body's surface frame.
                        var inverse = new Quaterniond(orientation).conjugate();
                        // Sighting age is passed in seconds: a contact seen 40 ticks ago gives
                        // 2.0. The last flag is false only when the watched body is a star.
                        var estimate = SurveyorForecast.estimate(inverse.transform(SatelliteRelays.vector(rel.scale(blocks))),
                                inverse.transform(SatelliteRelays.vector(relative.scale(blocks))), bodyRadius, contact.size(),
                                center.mass(), contact.mass(), blocks, Math.max(0, (now - contact.seen()) / 20.0),
                                entry.spec().kind() != UniverseCatalog.Kind.STAR);
                        impactChance = estimate.impactChance();
                        threat = estimate.extinctionThreat();
                        eta = estimate.closestSeconds();
                    }
                } else { d = p.distanceTo(source.scenePosition()); speed = v.length(); }
                // Each qualifying contact triggers the alarm only once.
                if (SurveyorThreatAlarm.qualifies(contact.asteroid(), contact.fresh(now), impactChance)
                        && alerted.add(contact.id())) alarm.discover();
                next.put(contact.id(), new Reading(contact.id(), contact.name(), d, speed, contact.size(), eta,
                        impactChance, threat, contact.seen(), contact.fresh(now), p, contact.discoveryId()));
            } else if (previous != null) {
                // A stale or vanished contact keeps its old reading, marked not live and with its
                // forecast cleared.
                next.put(contact.id(), new Reading(previous.id(), previous.name(), previous.distance(), previous.speed(), previous.size(), Double.POSITIVE_INFINITY, -1, -1, previous.last(), false, previous.position(), previous.discoveryId()));
            }
        }
        ArrayList<Reading> changes = new ArrayList<>();
        // Changes are new readings with a positive impact chance, or existing ones whose live flag
        // flips or whose impact chance moves by more than 0.1, e.g. -1 to 0.05 counts (1.05).
        for (Reading r : next.values()) {
            Reading old = readings.get(r.id());
            if (old == null && r.impactChance() > 0
                    || old != null && (old.live() != r.live()
                    || Math.abs(old.impactChance() - r.impactChance()) > .1)) changes.add(r);
        }
        // Readings of the same discovery identity under a different UUID are dropped, so one
        // object shows once.
        HashMap<String, UUID> identities = new HashMap<>();
        for (Reading r : next.values()) if (!r.discoveryId().isBlank()) identities.put(r.discoveryId(), r.id());
        readings.entrySet().removeIf(e -> identities.containsKey(e.getValue().discoveryId())
                && !identities.get(e.getValue().discoveryId()).equals(e.getKey()));
        readings.putAll(next);
        // Readings missing from this scan stay listed but are marked not live.
        for (Map.Entry<UUID, Reading> e : new ArrayList<>(readings.entrySet())) if (!next.containsKey(e.getKey()))
            readings.put(e.getKey(), new Reading(e.getValue().id(), e.getValue().name(), e.getValue().distance(), e.getValue().speed(), e.getValue().size(), Double.POSITIVE_INFINITY, -1, -1, e.getValue().last(), false, e.getValue().position(), e.getValue().discoveryId()));
        while (readings.size() > 4096) readings.remove(readings.keySet().iterator().next());
        // Marks live, saves and syncs before notifying the network of this scan's changes.
        live = true; linkStatus = "LIVE"; setChanged(); sync();
        AsteroidSurveyorNetwork.alert(this, changes);
    }
    public Vec3 scenePosition() {
        SubLevel body = Sable.HELPER.getContaining(this);
        // On a ship, the block centre is mapped through the ship's logical pose into scene
        // coordinates.
        if (body instanceof ServerSubLevel ship) return ship.logicalPose().transformPosition(Vec3.atCenterOf(worldPosition));
        return Vec3.atCenterOf(worldPosition);
    }
    /**
     * While offline every reading is counted, and while live only live readings are counted.
     * Threat is the highest among live readings, or 0 when none is live.
     */
    private void visual() { visualContacts = (int) readings.values().stream().filter(r -> !live || r.live()).count(); visualThreat = readings.values().stream().filter(Reading::live).mapToDouble(Reading::threat).max().orElse(0); }
    /**
     * Flag 3 sends the block update to clients and notifies neighbors after the summary is
     * recomputed.
     */
    private void sync() { visual(); if (level != null && !level.isClientSide) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3); }
    @Override public void onLoad() { super.onLoad(); }
    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider regs) {
        // The marker tells loadAdditional this data uses the collision-only alarm state.
        super.saveAdditional(tag, regs); tag.putBoolean("CollisionOnlyAlarm", true);
        tag.putInt("AlarmPending", alarm.pending()); tag.putInt("AlarmRemaining", alarm.remaining());
        tag.putBoolean("AlarmHigh", alarm.high()); tag.putInt("System", system); tag.putInt("Body", body);
        tag.putLong("LastScan", lastScan); tag.putBoolean("Live", live);
        ListTag list = new ListTag();
        for (Reading r : readings.values()) {
            // Only alerted UUIDs that still have a reading are persisted.
            CompoundTag n = new CompoundTag(); n.putUUID("Id", r.id()); n.putBoolean("CollisionAlerted", alerted.contains(r.id()));
            n.putString("Name", r.name()); n.putString("DiscoveryId", r.discoveryId()); n.putDouble("Distance", r.distance()); n.putDouble("Speed", r.speed());
            n.putDouble("Size", r.size()); n.putDouble("Closest", r.closest()); n.putDouble("ImpactChance", r.impactChance()); n.putDouble("Threat", r.threat()); n.putLong("Last", r.last());
            n.putBoolean("Live", r.live()); n.putDouble("X", r.position().x); n.putDouble("Y", r.position().y); n.putDouble("Z", r.position().z); list.add(n);
        }
        tag.put("Readings", list);
    }
    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider regs) {
        // Client update tags carry only summary fields, so readings and alarm state are left
        // untouched.
        if (tag.getBoolean("VisualOnly")) {
            linkStatus = tag.contains("LinkStatus") ? tag.getString("LinkStatus")
                    : tag.getBoolean("Live") ? "LIVE" : "NO SATELLITE WIRE";
            live = tag.getBoolean("Live");
            lastScan = tag.getLong("LastScan");
            visualContacts = tag.getInt("VisualContacts");
            visualThreat = tag.getDouble("VisualThreat");
            return;
        }
        super.loadAdditional(tag, regs); readings.clear();
        if (tag.getBoolean("CollisionOnlyAlarm")) alarm.restore(tag.getInt("AlarmPending"), tag.getInt("AlarmRemaining"), tag.getBoolean("AlarmHigh"));
        else { alarm.restore(0, 0, false); resetAlarmNeighbors = true; }
        alerted.clear();
        system = tag.getInt("System"); body = tag.getInt("Body"); lastScan = tag.getLong("LastScan"); live = tag.getBoolean("Live");
        visualContacts = tag.getInt("VisualContacts"); visualThreat = tag.getDouble("VisualThreat");
        for (Tag raw : tag.getList("Readings", 10)) {
            CompoundTag n = (CompoundTag) raw;
            if (n.hasUUID("Id") && n.getBoolean("CollisionAlerted")) alerted.add(n.getUUID("Id"));
            // A reading saved without ImpactChance loads as -1, meaning not computed.
            if (n.hasUUID("Id")) readings.put(n.getUUID("Id"), new Reading(n.getUUID("Id"), n.getString("Name"), n.getDouble("Distance"), n.getDouble("Speed"), n.getDouble("Size"), n.getDouble("Closest"), n.contains("ImpactChance") ? n.getDouble("ImpactChance") : -1, n.getDouble("Threat"), n.getLong("Last"), n.getBoolean("Live"), new Vec3(n.getDouble("X"), n.getDouble("Y"), n.getDouble("Z")), n.getString("DiscoveryId")));
        }
    }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    /**
     * Only summary fields are sent, marked VisualOnly so the client takes the short load path.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider regs) { CompoundTag t = new CompoundTag(); t.putBoolean("VisualOnly", true); t.putBoolean("Live", live); t.putLong("LastScan", lastScan); t.putString("LinkStatus", linkStatus); t.putInt("VisualContacts", visualContacts); t.putDouble("VisualThreat", visualThreat); return t; }
}
