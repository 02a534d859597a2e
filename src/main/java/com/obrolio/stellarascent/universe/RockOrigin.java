/*
 * Records where a rock came from (kind, system, body, time, position and two source strings) and
 * saves or loads it as NBT. natural derives an origin from an asteroid id, and name builds a
 * display name from a seed. load returns UNKNOWN for an unknown kind or invalid numbers.
 */
package com.obrolio.stellarascent.universe;

import java.util.Locale;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

/** Passive provenance shared between asteroid state and analysed materials. */
public record RockOrigin(String kind, int system, int body, double seconds, Vec3 position,
        String sourceA, String sourceB) {
    public static final RockOrigin UNKNOWN = new RockOrigin("unknown", -1, -1, -1,
            Vec3.ZERO, "", "");

    /**
     * Ring ids are tested first. Others are a stream, taking their body from the id, or a belt
     * with body 0.
     */
    public static RockOrigin natural(int system, long id) {
        if (RingAsteroids.contains(id)) {
            return new RockOrigin("ring", system, RingAsteroids.body(id), 0, Vec3.ZERO, "", "");
        }
        boolean stream = MeteorField.meteor(id);
        return new RockOrigin(stream ? "stream" : "belt", system,
                stream ? MeteorField.body(id) : 0, 0, Vec3.ZERO, "", "");
    }

    public static String name(long seed) {
        String[] first = {"Amber","Silver","Cinder","Frost","Ember","Jade","Obsidian","Copper",
                "Saffron","Indigo","Ivory","Ochre","Crimson","Azure","Violet","Golden"};
        String[] last = {"Wanderer","Arrow","Nomad","Voyager","Drifter","Shard","Pilgrim",
                "Runner","Cometstone","Wayfarer","Spear","Courier","Rover","Spark","Seeker","Stone"};
        // The low 4 bits pick the first word and the next 4 the second. The unsigned base-36 seed
        // suffix makes distinct seeds give distinct names.
        long h=ProceduralUniverse.mix(seed);
        return first[(int) (h & 15)] + " " + last[(int) ((h >>> 4) & 15)] + " " +
                Long.toUnsignedString(seed,36).toUpperCase(Locale.ROOT);
    }

    public CompoundTag save() {
        CompoundTag t=new CompoundTag(); t.putString("Kind",kind); t.putInt("System",system);
        t.putInt("Body",body); t.putDouble("Time",seconds); t.putDouble("X",position.x);
        t.putDouble("Y",position.y); t.putDouble("Z",position.z);
        t.putString("A",sourceA); t.putString("B",sourceB); return t;
    }

    public static RockOrigin load(CompoundTag t) {
        // A missing Kind reads as an empty string and is rejected.
        if (t.isEmpty() || !Set.of("stream","belt","ring","launch","impact","stellar_remnant")
                .contains(t.getString("Kind"))) return UNKNOWN;
        Vec3 p=new Vec3(t.getDouble("X"),t.getDouble("Y"),t.getDouble("Z"));
        double time=t.getDouble("Time");
        // A NaN or infinite coordinate or time makes the sum non-finite. A negative time or system
        // is rejected.
        if (t.getInt("System")<0 || !Double.isFinite(p.lengthSqr()+time) || time<0) return UNKNOWN;
        return new RockOrigin(t.getString("Kind"),t.getInt("System"),t.getInt("Body"),
                time,p,t.getString("A"),t.getString("B"));
    }
}
