/*
 * An immutable snapshot of a detected body, with the tick it was observed (seen) and the tick it
 * reached a dish (received). The chained constructors fill defaults in order: received equals
 * seen, rockId 0, discoveryId empty, mass 0.0 and simulated false. arrived restamps the received
 * tick, and predicted extrapolates linearly from seen. save and load round-trip every field
 * through NBT, and load rejects entries with bad numbers.
 */
package com.obrolio.stellarascent.world;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

public record SatelliteContact(UUID id, String name, int system, boolean cosmic, boolean asteroid,
                               Vec3 position, Vec3 velocity, double size, long seen, double mass,
                               boolean simulated, String discoveryId, long rockId, long received) {
    /**
     * When no received tick is given, it defaults to seen, as if the contact arrived the moment it
     * was observed.
     */
    public SatelliteContact(UUID id, String name, int system, boolean cosmic, boolean asteroid, Vec3 position,
                            Vec3 velocity, double size, long seen, double mass, boolean simulated,
                            String discoveryId, long rockId) {
        this(id, name, system, cosmic, asteroid, position, velocity, size, seen, mass, simulated,
                discoveryId, rockId, seen);
    }
    public SatelliteContact(UUID id, String name, int system, boolean cosmic, boolean asteroid,
                            Vec3 position, Vec3 velocity, double size, long seen,
                            double mass, boolean simulated, String discoveryId) {
        this(id, name, system, cosmic, asteroid, position, velocity, size, seen, mass,
                simulated, discoveryId, 0L);
    }
    public SatelliteContact(UUID id, String name, int system, boolean cosmic, boolean asteroid,
                            Vec3 position, Vec3 velocity, double size, long seen,
                            double mass, boolean simulated) {
        this(id, name, system, cosmic, asteroid, position, velocity, size, seen, mass, simulated, "");
    }
    public SatelliteContact(UUID id, String name, int system, boolean cosmic, boolean asteroid,
                            Vec3 position, Vec3 velocity, double size, long seen) {
        this(id, name, system, cosmic, asteroid, position, velocity, size, seen, 0.0, false);
    }
    /**
     * True from received through 100 ticks later. With received 1000, now 1000 to 1100 is fresh,
     * while 999 and 1101 are not.
     */
    public boolean fresh(long now) { return now >= received && now - received <= 100L; }
    /**
     * Copies every field except received, which becomes the given tick.
     */
    public SatelliteContact arrived(long tick) {
        return new SatelliteContact(id, name, system, cosmic, asteroid, position, velocity,
                size, seen, mass, simulated, discoveryId, rockId, tick);
    }
    /**
     * Elapsed ticks are divided by 20 and clamped at zero. Forty ticks after seen, the position
     * moves by 2 × velocity, and a now before seen returns the stored position.
     */
    public Vec3 predicted(long now) { return position.add(velocity.scale(Math.max(0.0, (now - seen) / 20.0))); }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Id", id); tag.putString("Name", name); tag.putInt("System", system);
        tag.putBoolean("Cosmic", cosmic); tag.putBoolean("Asteroid", asteroid); tag.putDouble("Size", size);
        tag.putLong("Seen", seen); tag.putLong("Received", received); tag.putLong("RockId", rockId);
        tag.putString("DiscoveryId", discoveryId); tag.putDouble("Mass", mass);
        tag.putBoolean("Simulated", simulated);
        tag.putDouble("X", position.x); tag.putDouble("Y", position.y); tag.putDouble("Z", position.z);
        tag.putDouble("VX", velocity.x); tag.putDouble("VY", velocity.y); tag.putDouble("VZ", velocity.z);
        return tag;
    }

    /**
     * Returns null instead of throwing for a missing Id. Checking lengthSqr rejects any NaN or
     * infinite component, and also finite components so large that the squared length overflows.
     */
    public static SatelliteContact load(CompoundTag tag) {
        if (!tag.hasUUID("Id")) return null;
        Vec3 p = new Vec3(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
        Vec3 v = new Vec3(tag.getDouble("VX"), tag.getDouble("VY"), tag.getDouble("VZ"));
        double size = tag.getDouble("Size");
        if (!Double.isFinite(p.lengthSqr()) || !Double.isFinite(v.lengthSqr()) ||
                !Double.isFinite(size) || size < 0) return null;
        double mass = tag.getDouble("Mass");
        if (!Double.isFinite(mass) || mass < 0) return null;
        return new SatelliteContact(tag.getUUID("Id"), tag.getString("Name"), tag.getInt("System"),
                tag.getBoolean("Cosmic"), tag.getBoolean("Asteroid"), p, v, size,
                tag.getLong("Seen"), mass, tag.getBoolean("Simulated"), tag.getString("DiscoveryId"),
                tag.getLong("RockId"), tag.contains("Received") ? tag.getLong("Received")
                : tag.getLong("Seen"));
    }
}
