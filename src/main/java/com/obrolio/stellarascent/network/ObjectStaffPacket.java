/*
 * Lets a player holding the staff grab an asteroid or hole in their current system and move or pin
 * it. `handleServer` queues `apply`, which validates the command and resolves the object's current
 * system-relative position. It then picks a target and a clamped velocity, writes them into
 * `UniverseSavedData` and sends the updated universe back with `UniverseService.send`. A
 * per-player `Held` record remembers the last move, so repeated commands within 10 ticks turn drag
 * motion into velocity. Action 0 releases the hold.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.universe.AsteroidCatalog;
import com.obrolio.stellarascent.universe.CelestialImpacts;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.GalacticState;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.StellarRemnants;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.huge.HugePlanetDynamics;
import com.obrolio.stellarascent.world.huge.HugeWorldFormat;
import com.obrolio.stellarascent.world.research.ResearchService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ObjectStaffPacket(int action, int system, boolean hole, long id, long seed,
        Vec3 position) implements CustomPacketPayload {
    public static final Type<ObjectStaffPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("stellarascent", "object_staff"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ObjectStaffPacket> STREAM_CODEC = StreamCodec
            .ofMember((packet, b) -> packet.encode(b), b -> decode(b));

    private void encode(RegistryFriendlyByteBuf b) {
        // The action is written as a byte but decoded with the signed `readByte`. Codes above 127
        // therefore arrive negative and fail the 1–2 check in `apply`.
        b.writeByte(action);
        b.writeVarInt(system);
        b.writeBoolean(hole);
        b.writeLong(id);
        b.writeLong(seed);
        b.writeDouble(position.x);
        b.writeDouble(position.y);
        b.writeDouble(position.z);
    }

    private static ObjectStaffPacket decode(RegistryFriendlyByteBuf b) {
        // Fields are read in exactly the order `encode` writes them.
        return new ObjectStaffPacket(b.readByte(), b.readVarInt(), b.readBoolean(), b.readLong(),
                b.readLong(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()));
    }

    public static void handleServer(ObjectStaffPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer p) apply(p, packet);
        });
    }

    /**
     * Snapshot of a player's last successful move. It holds the saved-data instance it applied to,
     * the object's identity fields, where the object was put, and the player tick count at that
     * moment.
     */
    private record Held(UniverseSavedData owner, int system, boolean hole, long seed, long id,
            Vec3 position, int tick) {}

    /**
     * Keyed by player UUID. It is only touched from queued main-thread work and is emptied by
     * `reset`.
     */
    private static final Map<UUID, Held> held = new HashMap<>();

    /**
     * Returns true if the object was moved, or for action 0 if a hold existed to release.
     */
    public static boolean apply(ServerPlayer p, ObjectStaffPacket command) {
        Held old = held.get(p.getUUID());
        // Release skips every permission check and only drops the hold.
        if (command.action == 0) {
            held.remove(p.getUUID());
            return old != null;
        }
        // Rejects the command unless research allows the staff, the player is holding it, and the
        // huge-world format is on. The command must also target the player's current system, use
        // action 1 or 2, and give a finite position whose squared length is at most 1e32, that is,
        // length at most 1e16.
        if (!ResearchService.staffAllowed(p) || !HugePlanetDynamics.holdingStaff(p)
                || !HugeWorldFormat.enabled(p.serverLevel())
                || command.system != UniverseTravel.system(p) || command.action < 1
                || command.action > 2 || !Double.isFinite(command.position.lengthSqr())
                || command.position.lengthSqr() > 1.0e32) return false;
        UniverseSavedData data = UniverseSavedData.get(p.serverLevel());
        long tick = p.serverLevel().getGameTime();
        double age = data.age(tick);
        // `time` is the saved seconds plus the age derived from the game tick. It drives the hole
        // lookups, while asteroids use `age` alone.
        double time = data.seconds() + age;
        AsteroidCatalog.Target rock = null;
        Vec3 current;
        if (command.hole) {
            // Keeps `id` inside int range and at most 1048574, excluding -1, so the `(int)` casts
            // below lose nothing.
            if (command.id < Integer.MIN_VALUE || command.id > 1048574L || command.id == -1L)
                return false;
            // Stellar remnants map to a registry planet. The planet must be valid, must be in the
            // commanded system and must be a black hole at `time`.
            if (StellarRemnants.stellar((int) command.id)) {
                int planet = StellarRemnants.planet((int) command.id);
                if (!UniverseRegistry.valid(planet)) return false;
                UniverseRegistry.Entry e = UniverseRegistry.entry(planet);
                if (e.system() != command.system
                        || !StellarRemnants.blackHole(e.spec(), time)) return false;
                current = CollisionPhysics.position(data.bodyNow(e.system(), e.body(), tick));
            } else {
                GalacticState.Hole h = data.galactic().hole((int) command.id, time);
                // Galactic holes are stored in galaxy coordinates. Subtracting the system's
                // location gives a position relative to the system, like the other branches.
                current = h.position().subtract(CollisionPhysics.position(data.location(command.system)));
            }
        } else {
            rock = AsteroidCatalog.find(data, command.system, command.id, command.seed);
            // An unknown asteroid, a wrong seed or an object in another system ends the command
            // with no change.
            if (rock == null) return false;
            current = rock.position(age);
        }
        // A continuation needs the same saved-data instance, the same object identity and at most
        // 10 player ticks since the last move.
        boolean continuation = old != null && old.owner == data && old.system == command.system
                && old.hole == command.hole && old.seed == command.seed && old.id == command.id
                && p.tickCount - old.tick <= 10;
        // Action 2 pins the object at its current place with zero velocity; action 1 moves it to
        // the sent position.
        Vec3 target = command.action == 2 ? current : command.position;
        // The drag speed is displacement times 20 divided by the elapsed ticks. For example, 1e-8
        // over 2 ticks gives 1e-7. `Math.max(1, …)` prevents division by zero within the same
        // tick.
        Vec3 velocity = command.action == 2 ? Vec3.ZERO : continuation
                ? target.subtract(old.position).scale(20.0 / Math.max(1, p.tickCount - old.tick))
                : Vec3.ZERO;
        // Caps the speed at 2e-7 while keeping its direction, so a 5e-7 drag becomes 2e-7.
        if (velocity.length() > 2.0e-7)
            velocity = velocity.normalize().scale(2.0e-7);
        if (command.hole && StellarRemnants.stellar((int) command.id)) {
            UniverseRegistry.Entry e = UniverseRegistry.entry(
                    StellarRemnants.planet((int) command.id));
            // The body keeps its current mass; only position and velocity are replaced.
            data.setBodyNow(e.system(), e.body(), CollisionPhysics
                    .state(data.bodyNow(e.system(), e.body(), tick).mass(), target, velocity), tick);
        } else if (command.hole) {
            OrbitalGravity.State origin = data.location(command.system);
            // Adds the system origin's position and velocity back to convert the move into galaxy
            // coordinates.
            data.galactic().relocateHole((int) command.id,
                    target.add(CollisionPhysics.position(origin)),
                    velocity.add(CollisionPhysics.velocity(origin)), time);
        } else {
            // A negative rock id is first promoted to a stored fragment; other ids look up an
            // existing one. A null fragment aborts the command.
            CelestialImpacts.Fragment fragment = rock.id() < 0
                    ? data.promoteAsteroid(rock) : data.impacts(rock.system()).fragment(rock.id());
            if (fragment == null) return false;
            // The stored position is back-dated by velocity × age, so moving linearly over `age`
            // lands on the target.
            data.impacts(rock.system()).relocateFragment(fragment.id(),
                    CollisionPhysics.state(rock.state().mass(),
                    target.subtract(velocity.scale(age)), velocity));
            // Clears the cached asteroid list for that system so the next lookup sees the
            // relocated fragment.
            AsteroidCatalog.invalidate(rock.system());
        }
        // Derived fields are invalidated and the data is marked dirty so the change is recomputed
        // and saved.
        data.invalidateFields();
        data.setDirty();
        // Uses `p.tickCount`, the same clock the continuation test compares against.
        held.put(p.getUUID(), new Held(data, command.system, command.hole, command.seed, command.id,
                target, p.tickCount));
        UniverseService.send(p);
        return true;
    }

    /**
     * Forgets every player's hold at once.
     */
    public static void reset() { held.clear(); }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
