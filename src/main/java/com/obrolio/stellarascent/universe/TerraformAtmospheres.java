/*
 * Keeps per-body atmosphere totals as saved world data and turns them into surface pressures. Gas
 * moved by release and collect is matched to a planet through transferAt, and transfer then adds
 * the units to a BigInteger total keyed by terrain seed, fixing a calibration on first use.
 * Pressures are mirrored in a static server map that pressure reads on the server; send packs that
 * map into a packet cached per revision, and receive installs it as the client map. publish
 * rebuilds the server map from saved data at load and at server start, and the map is cleared when
 * the server stops.
 */
package com.obrolio.stellarascent.universe;

import com.obrolio.stellarascent.network.AtmospherePacket;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeEcology;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.navigation.SpaceNavigation;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.util.thread.EffectiveSide;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;

/**
 * Saved conserved atmospheric mass and current surface pressure. Surface
 * pressure is derived from each body's base pressure plus its released units;
 * the released amount and its calibration are persisted.
 */
@EventBusSubscriber(modid = "stellarascent")
public final class TerraformAtmospheres extends SavedData {
    /**
     * Cumulative released units per terrain seed, held as BigInteger so repeated transfers cannot
     * overflow; every key here also has a calibration.
     */
    private final Map<Long, BigInteger> released = new HashMap<>();
    /**
     * Base pressure and units per atmosphere, fixed the first time a body is changed.
     */
    private final Map<Long, Calibration> calibrations = new HashMap<>();
    private static final Map<Long, Double> serverPressure = new ConcurrentHashMap<>();
    /**
     * Replaced whole with an immutable map on receive, so readers see either the old set or the
     * new one.
     */
    private static volatile Map<Long, Double> clientPressure = Map.of();
    private CompoundTag packet;
    /**
     * Raised when any published pressure changes; packetRevision starts at -1 so the first packet
     * is always built.
     */
    private long revision;
    private long packetRevision = -1;
    /**
     * Revision last sent to each player; weak keys let players who have left be garbage collected.
     */
    private static final Map<ServerPlayer, Long> SENT = new WeakHashMap<>();

    public static TerraformAtmospheres get(ServerLevel level) {
        // Stored in the overworld's data storage, so every dimension shares one instance.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(
            TerraformAtmospheres::new, (tag, registries) -> load(tag)), "stellar_atmospheres_v1");
    }
    public BigInteger released(long seed) { return released.getOrDefault(seed, BigInteger.ZERO); }
    public double surfacePressure(UniverseCatalog.BodySpec body) {
        Calibration c = calibrations.get(body.terrainSeed());
        // Bodies that were never changed keep their natural pressure.
        return c == null ? PlanetEnvironment.of(body).pressure()
                : AtmosphereInventory.pressure(c.base, released(body.terrainSeed()), c.units);
    }
    /**
     * Server code uses the persistent state; client code uses the mirror
     * received by packet. Bodies without an entry keep their natural pressure.
     */
    public static double pressure(PlanetEnvironment natural) {
        Map<Long, Double> values = EffectiveSide.get().isServer() ? serverPressure : clientPressure;
        return values.getOrDefault(natural.seed(), natural.pressure());
    }
    public static void receive(CompoundTag tag) { clientPressure = readPressures(tag); }
    public static void resetClient() { clientPressure = Map.of(); }
    private static Map<Long, Double> readPressures(CompoundTag tag) {
        HashMap<Long, Double> out = new HashMap<>();
        for (Tag raw : tag.getList("Air", Tag.TAG_COMPOUND)) {
            CompoundTag t = (CompoundTag)raw; double p = t.getDouble("Pressure");
            // Non-finite or negative pressures are dropped from the received data.
            if (Double.isFinite(p) && p >= 0) out.put(t.getLong("Seed"), p);
        }
        return Map.copyOf(out);
    }
    private void publish() {
        // Rebuilt from scratch so the map matches the saved totals; entries without a calibration
        // are left out.
        serverPressure.clear();
        for (Map.Entry<Long, BigInteger> e : released.entrySet()) {
            Calibration c = calibrations.get(e.getKey());
            if (c != null) serverPressure.put(e.getKey(), AtmosphereInventory.pressure(c.base, e.getValue(), c.units));
        }
    }

    /**
     * Conserved transfer: positive units are released into the atmosphere,
     * negative units withdraw what is available. Returns the amount applied.
     */
    public long transfer(UniverseCatalog.BodySpec body, double halfExtent, long units) {
        if (body.kind() == UniverseCatalog.Kind.STAR || units == 0) return 0;
        // Gravity is floored at 1e-6 before units per atmosphere are computed.
        Calibration c = calibrations.computeIfAbsent(body.terrainSeed(), s -> new Calibration(
                PlanetEnvironment.of(body).pressure(), AtmosphereInventory.unitsPerAtmosphere(
                        halfExtent, Math.max(1.0e-6, StellarClimate.gravity(body)))));
        BigInteger old = released(body.terrainSeed());
        // Withdrawals request at most Integer.MAX_VALUE and are limited by what withdrawable
        // reports, while releases apply in full. Example: with old 1000 and a request of -500,
        // withdrawable gives 200, so the total becomes 800 and -200 is returned.
        long applied = units < 0
                ? -AtmosphereInventory.withdrawable(c.base, old, c.units, (int)Math.min(
                        Integer.MAX_VALUE, -units)).longValue()
                : units;
        if (applied == 0) return 0;
        BigInteger next = old.add(BigInteger.valueOf(applied));
        released.put(body.terrainSeed(), next);
        setDirty();
        double pressure = AtmosphereInventory.pressure(c.base, next, c.units);
        Double before = serverPressure.put(body.terrainSeed(), pressure);
        // The revision moves only when the pressure's bits change, so an unchanged pressure does
        // not cause packets to be resent.
        if (before == null || Double.doubleToLongBits(before) != Double.doubleToLongBits(pressure)) revision++;
        return applied;
    }
    private record Calibration(double base, double units) {}

    /** Releases gas into the atmosphere of the body at the given position. */
    public static long release(ServerLevel level, Vec3 scene, BlockPos anchor, long units) {
        // Negative requests become 0, which transferAt returns unchanged.
        return transferAt(level, scene, anchor, Math.max(0, units));
    }

    public static int collect(ServerLevel level, Vec3 scene, int units) {
        return collect(level, scene, null, units);
    }

    public static int collect(ServerLevel level, Vec3 scene, BlockPos anchor, int units) {
        // The withdrawal is sent negated, so the result is the positive amount collected.
        return (int)-transferAt(level, scene, anchor, -Math.max(0, units));
    }

    private static long transferAt(ServerLevel level, Vec3 scene, BlockPos anchor, long units) {
        if (units == 0) return 0;
        // The anchor block takes priority over the scene position; inner and end habitats never
        // exchange gas.
        HugeWorldRuntime.Habitat woken = anchor == null ? HugeEcology.near(level, scene)
                : HugeEcology.atBlock(level, anchor);
        if (woken != null && (woken.inner() || woken.end())) return 0;
        HugeSurfaceFrame frame = woken == null ? null : woken.frame();
        // Without a habitat frame, an anchor block inside a Sable sub-level uses that ship's
        // navigation frame; failing that, the scene position is tried again.
        if (frame == null && anchor != null && Sable.HELPER.getContaining(level, anchor) instanceof ServerSubLevel ship) {
            frame = SpaceNavigation.frame(ship);
        }
        if (frame == null) {
            woken = HugeEcology.near(level, scene);
            if (woken == null || woken.inner() || woken.end()) return 0;
            frame = woken.frame();
        }
        UniverseRegistry.Entry e = UniverseRegistry.entry((int)frame.patch().surface().body());
        if (e.spec().kind() == UniverseCatalog.Kind.STAR) return 0;
        CubeSurface surface = frame.patch().surface();
        // Height of the scene point above the body's surface, found after mapping the point into
        // body coordinates.
        double altitude = surface.fromBody(frame.sceneToBody(new Vector3d(scene.x, scene.y, scene.z))).height();
        double outer = AtmosphereModel.outerAltitude(PlanetEnvironment.of(e.spec()), StellarClimate.gravity(e.spec()),
                StellarClimate.temperature(UniverseSavedData.get(level), e), surface.halfExtent());
        // Outside the range from -256 to max(4096, outer atmosphere altitude), nothing is
        // exchanged.
        if (altitude < -256 || altitude > Math.max(4096, outer)) return 0;
        return get(level).transfer(e.spec(), surface.halfExtent(), units);
    }

    public void send(ServerPlayer player) {
        // Objects.equals also covers players who were never sent anything, whose entry is null.
        if (Objects.equals(SENT.get(player), revision)) return;
        // The packet is rebuilt only when the revision has moved since it was last built.
        if (packet == null || packetRevision != revision) {
            CompoundTag tag = new CompoundTag(); ListTag list = new ListTag();
            for (Map.Entry<Long, Double> e : serverPressure.entrySet()) {
                CompoundTag t = new CompoundTag(); t.putLong("Seed", e.getKey()); t.putDouble("Pressure", e.getValue()); list.add(t);
            }
            tag.put("Air", list); packet = tag; packetRevision = revision;
        }
        PacketDistributor.sendToPlayer(player, new AtmospherePacket(packet), new CustomPacketPayload[0]);
        SENT.put(player, revision);
    }

    public static TerraformAtmospheres load(CompoundTag tag) {
        TerraformAtmospheres data = new TerraformAtmospheres();
        for (Tag raw : tag.getList("Air", Tag.TAG_COMPOUND)) {
            CompoundTag t = (CompoundTag)raw; try {
                long seed = t.getLong("Seed"); double base = t.getDouble("Base"),
                        units = t.getDouble("Units");
                // Entries with an invalid calibration are dropped; a malformed Released string
                // throws before either map is written, so that entry is skipped.
                if (base >= 0 && Double.isFinite(base) && units > 0 && Double.isFinite(units)) {
                    data.released.put(seed, new BigInteger(t.getString("Released")));
                    data.calibrations.put(seed, new Calibration(base, units));
                }
            } catch (NumberFormatException ignored) {}
        }
        data.publish(); return data;
    }
    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Map.Entry<Long, BigInteger> e : released.entrySet()) {
            Calibration c = calibrations.get(e.getKey()); CompoundTag t = new CompoundTag();
            t.putLong("Seed", e.getKey()); t.putString("Released", e.getValue().toString());
            // Every released key has a calibration, because transfer and load add both together.
            t.putDouble("Base", c.base); t.putDouble("Units", c.units); list.add(t);
        }
        tag.put("Air", list); return tag;
    }

    /**
     * Ensures the static map reflects this server's data even when the instance was freshly
     * created.
     */
    @SubscribeEvent public static void started(ServerStartedEvent event) { get(event.getServer().overworld()).publish(); }
    /**
     * The static maps outlive the server, so they are cleared for the next one.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { serverPressure.clear(); SENT.clear(); }
}
