/*
 * Moves a server player between a planet surface, a guarded atmospheric approach, and
 * interplanetary transit. Durable travel state (planet, system, mode flags, cosmic position,
 * velocity, frame rotation) lives in the player's persistent NBT under TAG. Short-lived per-player
 * state (recent drive input, displacement accumulators, odometers, pending time slices, client
 * approach acknowledgements, suit impulses) lives in static UUID-keyed maps that forget,
 * prepareRespawn and reset clear. depart turns surface position and motion into cosmic coordinates
 * and parks the entity at a fixed scene point. tick then integrates transit motion and tests each
 * swept segment against black-hole horizons, asteroids and planet spheres. enter and entryTick
 * hold the descending player at an entry floor until the client and server terrain both confirm
 * the column below.
 */
package com.obrolio.stellarascent.universe;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.SpaceEvents;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.FreeLookAimPacket;
import com.obrolio.stellarascent.network.PilotStatePacket;
import com.obrolio.stellarascent.network.PlanetFramePacket;
import com.obrolio.stellarascent.network.SpaceFlightInputPacket;
import com.obrolio.stellarascent.network.SpaceNetwork;
import com.obrolio.stellarascent.physics.PlanetMotion;
import com.obrolio.stellarascent.physics.PlanetPlayerFrame;
import com.obrolio.stellarascent.physics.PlanetSubLevels;
import com.obrolio.stellarascent.physics.SuitImpulse;
import com.obrolio.stellarascent.world.FaceTileStreamer;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.HugeEntryGeometry;
import com.obrolio.stellarascent.world.huge.HugePlanetDynamics;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.StellarSizes;
import com.obrolio.stellarascent.world.huge.WorldScale;
import com.obrolio.stellarascent.world.oxygen.SpaceJetpack;
import com.obrolio.stellarascent.world.research.ResearchExpeditions;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import gravitychanger.api.GravityChangerAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * All members are static and keyed by player; the private constructor at the end keeps the class
 * from being instantiated.
 */
public final class UniverseTravel {
    /**
     * Key of the compound in the player's persistent data holding every travel field read here:
     * Planet, System, Transit, Entering, X/Y/Z, VX/VY/VZ, Carry*, Q*, Drive* and the launch and
     * flight flags.
     */
    public static final String TAG = "StellarAscentUniverseTravel";
    /**
     * The last normalized drive look plus the player's tickCount when it arrived; readers treat an
     * entry older than 6 ticks as released.
     */
    private record Input(Vec3 look, int tick) {}
    private static final Map<UUID, Input> INPUT = new HashMap<>();
    /**
     * Returns ZERO when there is no input or it is stale. For example, input stored at tick 100
     * still counts at tick 106, but at tick 107 the difference is 7 > 6, so it reads as zero.
     */
    public static Vec3 currentDriveLook(ServerPlayer p) { Input i=INPUT.get(p.getUUID()); return i==null || p.tickCount-i.tick>6 ? Vec3.ZERO : i.look; }
    /**
     * Accumulators that turn per-tick displacements into positions. position() removes the entry,
     * so any absolute jump restarts accumulation from the new point.
     */
    private static final Map<UUID, FlightDisplacement> DRIVE_STEPS = new HashMap<>();
    /**
     * Per-player odometers behind driveDistance and driveSeconds; only recordDrive adds to them,
     * and prepareRespawn, resetDrive and forget drop them.
     */
    private static final Map<UUID, FlightOdometer> DRIVE_METERS = new HashMap<>();
    public static double driveDistance(ServerPlayer p) { FlightOdometer m=DRIVE_METERS.get(p.getUUID()); return m==null ? 0 : m.blocks(); }
    public static double driveSeconds(ServerPlayer p) { FlightOdometer m=DRIVE_METERS.get(p.getUUID()); return m==null ? 0 : m.seconds(); }
    /**
     * Only positive speeds are counted. fraction is the share of the tick actually flown before a
     * hit: 1 for a full step, or the hit fraction when a rock, horizon or planet stops the step
     * early.
     */
    private static void recordDrive(ServerPlayer p, double speed, double seconds, double fraction) { if(speed>0) DRIVE_METERS.computeIfAbsent(p.getUUID(), k->new FlightOdometer()).advance(speed,seconds,fraction); }
    /**
     * A one-shot time slice in seconds that replaces the default 0.05 s on the next powered-flight
     * tick; tick consumes and removes it.
     */
    private static final Map<UUID, Double> DEPARTURE_REMAINDER = new HashMap<>();
    /**
     * The body UUID and column a client confirmed as loaded. entryCollisionReady compares it tile
     * by tile against the player's current column.
     */
    private record ApproachAck(UUID body, AtmosphericEntry.Column column) {}
    private static final Map<UUID, ApproachAck> APPROACH_ACKS = new HashMap<>();

    /**
     * Creates the travel compound on first use, then returns the stored instance, so writes
     * through the result land in persistent data.
     */
    private static CompoundTag tag(ServerPlayer p) { CompoundTag r=p.getPersistentData(); if(!r.contains(TAG)) r.put(TAG,new CompoundTag()); return r.getCompound(TAG); }
    /**
     * A missing key reads as 0, and any id the registry rejects also collapses to 0.
     */
    public static int planet(ServerPlayer p) { int id=tag(p).getInt("Planet"); return UniverseRegistry.valid(id)?id:0; }
    /**
     * In transit the stored System is clamped to 0..MAX_SYSTEM. Otherwise the system is taken from
     * the current planet's registry entry, so the stored value is ignored on the surface.
     */
    public static int system(ServerPlayer p) { return transit(p)?Math.max(0,Math.min(UniverseCatalog.MAX_SYSTEM,tag(p).getInt("System"))):UniverseRegistry.entry(planet(p)).system(); }
    /**
     * Reads through getCompound without calling tag(), so it never creates the compound; a player
     * with no travel data reads as not in transit.
     */
    public static boolean transit(ServerPlayer p) { return p.getPersistentData().getCompound(TAG).getBoolean("Transit"); }
    /** True while the player completes the ballistic descent toward a planet surface. */
    public static boolean entering(ServerPlayer p) { return !transit(p)&&tag(p).getBoolean("Entering"); }
    public static double localFlightSpeed(ServerPlayer p, double speed) { return speed; }
    /**
     * Checked in order: an asteroid's local scene scale, then 1 on a huge world, then the current
     * planet's scale on the surface. Transit and a missing catalog fall back to 1.
     */
    public static double flightSceneScale(ServerPlayer p) {
        if(AsteroidTravel.local(p)) return AsteroidTravel.sceneScale(p);
        if(HugeWorldRuntime.enabled(p)) return 1;
        return !transit(p)&&UniverseRegistry.catalog()!=null?UniverseRegistry.entry(planet(p)).scale():1;
    }
    /**
     * Stores the look as fresh input and the seconds as the next tick's time slice, so the first
     * powered transit tick keeps moving for exactly that span.
     */
    public static void continueDeparture(ServerPlayer p, Vec3 look, double seconds) { INPUT.put(p.getUUID(), new Input(look.normalize(), p.tickCount)); DEPARTURE_REMAINDER.put(p.getUUID(), seconds); UniverseService.send(p); }

    /** Maps the scene/ship frame into the current system's rotating local interplanetary frame. */
    public static Quaterniond sceneToCosmic(ServerPlayer p) {
        // The huge-world surface case wins over asteroid scenes, which use no rotation. Transit
        // uses the quaternion saved by depart or asteroidFrame; the surface composes live planet
        // rotations.
        if(HugeWorldRuntime.enabled(p)&&!transit(p)) return HugeWorldRuntime.sceneToCosmic(p);
        if(AsteroidTravel.local(p)) return new Quaterniond();
        CompoundTag t=tag(p);
        if(transit(p)) {
            Quaterniond q=new Quaterniond(t.getDouble("QX"),t.getDouble("QY"),t.getDouble("QZ"),t.getDouble("QW"));
            // Stored components whose squared length is under 0.5, such as the all-zero result of
            // missing keys, fall back to the identity rotation.
            return q.lengthSquared()<.5 ? new Quaterniond() : q.normalize();
        }
        // The planet's surface-to-cosmic rotation at the current game time, applied after undoing
        // the planet's own orientation in the world, so scene vectors become cosmic ones.
        return UniverseFrames.surfaceToCosmic(planet(p),p.serverLevel().getGameTime())
            .mul(PlanetMotion.orientation(planet(p)).conjugate());
    }
    /**
     * Applies q to v through a JOML vector and converts the result back to a Minecraft Vec3.
     */
    public static Vec3 rotate(Quaterniond q, Vec3 v) { Vector3d r=q.transform(new Vector3d(v.x,v.y,v.z)); return new Vec3(r.x,r.y,r.z); }
    /**
     * Returns the player's position in the current system's cosmic coordinates; depart and enter
     * convert between this and planet-local blocks in opposite directions.
     */
    public static Vec3 observer(ServerPlayer p) {
        if(HugeWorldRuntime.enabled(p)&&!transit(p)) return HugeWorldRuntime.observer(p);
        if(AsteroidTravel.local(p)) return AsteroidTravel.observer(p);
        CompoundTag t=tag(p); if(transit(p)) return new Vec3(t.getDouble("X"),t.getDouble("Y"),t.getDouble("Z"));
        UniverseRegistry.Entry e=UniverseRegistry.entry(planet(p));
        // Surface case: the body's state now plus the player's planet-local offset, rotated into
        // cosmic axes and scaled by e.scale()/4.508364648312666E06. For example, with scale 2 a
        // local offset of 2,254,182.32 blocks adds 1 cosmic unit.
        OrbitalGravity.State s=UniverseSavedData.get(p.serverLevel()).bodyNow(e.system(),e.body(),p.serverLevel().getGameTime());
        Vec3 q=PlanetMotion.worldToLocal(e.planet(),p.position());
        q=rotate(UniverseFrames.surfaceToCosmic(planet(p),p.serverLevel().getGameTime()),q);
        return new Vec3(s.x(),s.y(),s.z()).add(q.scale(e.scale()/4.508364648312666E06)); }
    /** Applies an absolute cosmic position; continuous drive advances through {@link #writePosition}. */
    private static void position(ServerPlayer p, Vec3 q) { DRIVE_STEPS.remove(p.getUUID()); writePosition(p,q); }

    /**
     * Writes the cosmic position but keeps DRIVE_STEPS, which is why tick uses it after a normal
     * step, while jumps go through position().
     */
    private static void writePosition(ServerPlayer p, Vec3 q) {
        CompoundTag t=tag(p); t.putDouble("X",q.x); t.putDouble("Y",q.y); t.putDouble("Z",q.z); }

    /**
     * Does nothing for a player already in transit. The steps must run in this order because
     * observer and sceneToCosmic switch to the stored values as soon as Transit is set.
     */
    public static void depart(ServerPlayer p) {
        if(transit(p)) return;
        if(entering(p)) StellarAscent.LOGGER.info("Leaving approach: planet={}, local={}, world={}, center={}",
            UniverseRegistry.entry(planet(p)).spec().name(), PlanetMotion.worldToLocal(planet(p),p.position()), p.position(), PlanetMotion.center(planet(p)));
        // The observer position and frame rotation are taken while the player still counts as on
        // the surface; the rotation is saved as the fixed transit frame.
        Vec3 observer=observer(p); Quaterniond q=sceneToCosmic(p); CompoundTag t=tag(p);
        t.putInt("System",UniverseRegistry.entry(planet(p)).system()); t.putDouble("QX",q.x); t.putDouble("QY",q.y); t.putDouble("QZ",q.z); t.putDouble("QW",q.w);
        UniverseRegistry.Entry e=UniverseRegistry.entry(planet(p));
        OrbitalGravity.State orbit=UniverseSavedData.get(p.serverLevel()).bodyNow(e.system(),e.body(),p.serverLevel().getGameTime());
        // With the drive on, HugeWorldRuntime's drift is used. Otherwise the entity's per-tick
        // delta movement is multiplied by 20 to get blocks per second.
        Vec3 localCarry=SpaceData.load(p).spaceFlyEnabled?HugeWorldRuntime.flightDrift(p):p.getDeltaMovement().scale(20);
        // Rotated into cosmic axes, multiplied by the scene scale and divided by blocksPerAU to
        // convert block speed into cosmic units.
        Vec3 relative=rotate(q,localCarry).scale(flightSceneScale(p)/blocksPerAU(p));
        // The local velocity is made inertial by adding the frame's angular velocity at the
        // player's offset from the body, plus the body's own velocity and any transport velocity.
        velocity(p,OrbitalField.inertialVelocity(
            relative,HugeWorldRuntime.frameAngularVelocity(p),
            observer.subtract(CollisionPhysics.position(orbit)),CollisionPhysics.velocity(orbit)).add(HugeWorldRuntime.transportVelocity(p)));
        // A slingshot departure marks BlackHoleLaunch and switches the powered drive off in saved
        // settings and on the client.
        if(HugeWorldRuntime.slingshot(p)) { t.putBoolean("BlackHoleLaunch",true); SpaceData settings=SpaceData.load(p); settings.spaceFlyEnabled=false; settings.save(p); SpaceNetwork.syncFlight(p,false); }
        // The surface flight abilities are saved here so restoreSurfaceFlight can put them back
        // later.
        t.putBoolean("SurfaceFlying",p.getAbilities().flying); t.putBoolean("SurfaceMayFly",p.getAbilities().mayfly);
        t.putBoolean("Transit",true); t.remove("Entering"); APPROACH_ACKS.remove(p.getUUID());
        // DepartureTick lets tick skip integration on this same game tick. position() also drops
        // any stale displacement accumulator.
        position(p,observer); PlanetPlayerFrame.forget(p); t.putLong("DepartureTick",p.serverLevel().getGameTime());
        if(HugeWorldRuntime.enabled(p)) HugeWorldRuntime.leave(p); detachClient(p);
        // The entity is parked at the fixed scene point, and tick keeps pulling it back there,
        // while the real position lives only in the stored X/Y/Z.
        TravelTeleport.move(p,2_000_000.5,512,.5); p.setDeltaMovement(Vec3.ZERO);
        p.getAbilities().mayfly=true; p.getAbilities().flying=true; p.onUpdateAbilities(); }

    /**
     * Only runs when depart saved flight flags, and removes them afterwards so it acts once.
     * Creative and spectator players can always fly. Creative players with the drive on keep
     * flying, and others fly only if they could and were flying when they left.
     */
    public static void restoreSurfaceFlight(ServerPlayer p) {
        CompoundTag t=tag(p); if(!t.contains("SurfaceFlying")) return;
        boolean drive=p.isCreative()&&SpaceData.load(p).spaceFlyEnabled;
        p.getAbilities().mayfly=p.isCreative()||p.isSpectator()||t.getBoolean("SurfaceMayFly");
        p.getAbilities().flying=p.isSpectator()||drive||p.getAbilities().mayfly&&t.getBoolean("SurfaceFlying");
        t.remove("SurfaceFlying"); t.remove("SurfaceMayFly"); p.onUpdateAbilities(); }

    /**
     * Used only in the Overworld; an unknown planet throws. A black-hole destination becomes an
     * approach, a huge world hands off to its own spawn, and a body destroyed by an impact only
     * gets a message.
     */
    public static void arrive(ServerPlayer p, int planet) {
        if(p.level().dimension() != Level.OVERWORLD) return;
        if(!UniverseRegistry.valid(planet)) throw new IllegalArgumentException("Unknown planet");
        if(StellarRemnants.blackHole(UniverseRegistry.entry(planet).spec(),UniverseSavedData.get(p.serverLevel()).seconds())) { approach(p,planet); return; }
        if(HugeWorldRuntime.enabled(p)) { HugeWorldRuntime.spawn(p,planet); return; }
        UniverseRegistry.Entry destination=UniverseRegistry.entry(planet);
        if(!ImpactRuntime.alive(destination.system(),destination.body())) {
            p.sendSystemMessage(Component.literal("This body was destroyed by an impact."));
            return;
        }
        AsteroidTravel.leave(p,null);
        // Clears Transit and Entering and drops approach and input state, so the player becomes a
        // plain surface player on the new planet.
        CompoundTag t=tag(p); t.putInt("Planet",planet); t.putBoolean("Transit",false); t.remove("Entering"); APPROACH_ACKS.remove(p.getUUID()); INPUT.remove(p.getUUID());
        // The sub-level is activated and the spawn hold begun before the teleport; tick and input
        // skip approach and departure checks while the hold key is set.
        PlanetSubLevels.activate(p.serverLevel(),planet); SpaceEvents.beginSurfaceSpawnHold(p); detachClient(p);
        GravityChangerAPI.setBaseGravityDirection(p,Direction.DOWN);
        // Spawn point is planet-local (0.5, 452, 0.5), mapped to world coordinates.
        Vec3 start=PlanetMotion.localToWorld(planet,new Vec3(.5,452,.5));
        TravelTeleport.move(p,start.x,start.y,start.z); p.setDeltaMovement(Vec3.ZERO); UniverseService.send(p); }

    /**
     * Returns false without changing state when the planet's sub-level cannot be activated; tick
     * then parks the player at the entry point and retries on later ticks.
     */
    private static boolean enter(ServerPlayer p, int planet, Vec3 cosmicPosition) {
        if(HugeWorldRuntime.enabled(p)) return HugeWorldRuntime.enter(p,planet,cosmicPosition);
        UniverseRegistry.Entry e=UniverseRegistry.entry(planet);
        OrbitalGravity.State state=UniverseSavedData.get(p.serverLevel()).bodyNow(e.system(),e.body(),p.serverLevel().getGameTime());
        // Incoming velocity and cosmic look are read while still in transit; sceneToCosmic gives
        // the surface rotation once Transit is cleared below.
        Vec3 incoming=velocity(p); Vec3 cosmicLook=rotate(sceneToCosmic(p),p.getLookAngle());
        // The inverse of observer's surface mapping: the cosmic offset from the body is rotated
        // back into planet axes and scaled by 4.508364648312666E06/e.scale() into blocks.
        Vec3 local=rotate(UniverseFrames.surfaceToCosmic(planet,p.serverLevel().getGameTime()).conjugate(),
            cosmicPosition.subtract(state.x(),state.y(),state.z())
                .scale(4.508364648312666E06/e.scale()));
        // The entry point is pushed out to at least radius 480, the same floor entryTick holds the
        // player above until terrain is ready.
        local=AtmosphericEntry.outside(local,480.0);
        // Entry is refused until the planet's sub-level is active.
        if(PlanetSubLevels.activate(p.serverLevel(),planet)==null) return false;
        CompoundTag t=tag(p); t.putInt("Planet",planet); t.putBoolean("Transit",false); t.putBoolean("Entering",true); APPROACH_ACKS.remove(p.getUUID());
        INPUT.remove(p.getUUID()); PlanetPlayerFrame.forget(p); detachClient(p);
        // Removing the spawn hold lets tick reach entryTick instead of treating the player as a
        // held spawn.
        p.getPersistentData().remove("StellarAscentSurfaceSpawnHold");
        // Gravity strength is zero during the approach; entryTick keeps re-zeroing it while the
        // drive is on or the player is held at the floor.
        GravityChangerAPI.setBaseGravityDirection(p,Direction.DOWN); GravityChangerAPI.setBaseGravityStrength(p,0);
        Vec3 world=PlanetMotion.localToWorld(planet,local);
        // The cosmic look is mapped into the new surface scene frame. Yaw is atan2(-x, z) and
        // pitch is -asin(y), so a straight-down look (0, -1, 0) gives pitch 90.
        Vec3 look=rotate(sceneToCosmic(p).conjugate(),cosmicLook).normalize();
        TravelTeleport.move(p,world.x,world.y,world.z,
            (float)Math.toDegrees(Math.atan2(-look.x,look.z)),(float)Math.toDegrees(-Math.asin(Math.clamp(look.y,-1,1))));
        // The body's velocity and rotation at the player's offset are removed, leaving velocity
        // relative to the planet surface.
        Vec3 relative=OrbitalField.relativeVelocity(incoming,UniverseFrames.angularVelocity(planet),
            cosmicPosition.subtract(CollisionPhysics.position(state)),CollisionPhysics.velocity(state));
        boolean drive=SpaceData.load(p).spaceFlyEnabled;
        // With the drive on the player starts at rest. Otherwise cosmic units per second become
        // blocks per tick: ×4.508364648312666E06/scale, then /20.
        p.setDeltaMovement(drive?Vec3.ZERO:rotate(sceneToCosmic(p).conjugate(),relative)
            .scale(4.508364648312666E06/e.scale()/20));
        p.hurtMarked=true; p.fallDistance=0; p.getAbilities().mayfly=true; p.getAbilities().flying=drive; p.onUpdateAbilities();
        StellarAscent.LOGGER.info("Planet approach started: planet={}, local={}, waiting for terrain delivery",e.spec().name(),local);
        UniverseService.send(p); syncEntry(p,false); return true; }

    /**
     * Ignored unless the player is entering, the body is the planet's active sub-level tracking
     * this player, and the reported face and 16-wide tile match the server's column.
     */
    public static void acknowledgeApproach(ServerPlayer p, UUID bodyId, int face, int u, int v) {
        if(!entering(p)) return;
        ServerSubLevel body=PlanetSubLevels.body(p.serverLevel(),planet(p));
        if(body==null||!body.getUniqueId().equals(bodyId)||!body.getTrackingPlayers().contains(p.getUUID())) return;
        AtmosphericEntry.Column column=AtmosphericEntry.column(PlanetMotion.worldToLocal(planet(p),p.position()));
        // floorDiv keeps negative coordinates in the right tile. For example, u = -1 is tile -1
        // and u = 16 is tile 1, where plain division would give 0 and 1.
        if(column.face().ordinal()!=face||Math.floorDiv(column.u(),16)!=u||Math.floorDiv(column.v(),16)!=v) return;
        // The acknowledgement is stored only once the server also reports the column ready.
        if(FaceTileStreamer.approachReady(planet(p),column)) APPROACH_ACKS.put(p.getUUID(),new ApproachAck(bodyId,column));
    }

    /**
     * Rechecked every tick because the player moves. A stored acknowledgement stops counting once
     * the sub-level changes or the column crosses into another face or tile.
     */
    public static boolean entryCollisionReady(ServerPlayer p) {
        int planet=planet(p); ServerSubLevel body=PlanetSubLevels.body(p.serverLevel(),planet);
        Vec3 local=PlanetMotion.worldToLocal(planet,p.position());
        AtmosphericEntry.Column column=AtmosphericEntry.column(local);
        ApproachAck ack=APPROACH_ACKS.get(p.getUUID());
        return body!=null&&ack!=null&&ack.body.equals(body.getUniqueId())&&ack.column.face()==column.face()
            &&Math.floorDiv(ack.column.u(),16)==Math.floorDiv(column.u(),16)
            &&Math.floorDiv(ack.column.v(),16)==Math.floorDiv(column.v(),16)
            &&FaceTileStreamer.approachReady(planet,column);
    }

    /**
     * Returns true while the approach still owns the player's tick, and false once the player has
     * been handed over to normal surface play.
     */
    private static boolean entryTick(ServerPlayer p) {
        int planet=planet(p); Vec3 local=PlanetMotion.worldToLocal(planet,p.position());
        boolean ready=entryCollisionReady(p);
        // Hand-over needs both readiness and a radius under 500. Entering is cleared and the
        // player is bound to the planet frame.
        if(ready&&AtmosphericEntry.radius(local)<500.0) {
            StellarAscent.LOGGER.info("Planet approach collision ready: planet={}, local={}",UniverseRegistry.entry(planet).spec().name(),local);
            tag(p).remove("Entering"); APPROACH_ACKS.remove(p.getUUID()); PlanetPlayerFrame.bind(p);
            UniverseService.send(p); syncEntry(p,true); return false;
        }
        // Every 200 ticks the pending state is logged, showing separately whether the server
        // terrain or the client acknowledgement is missing.
        if(!ready&&p.tickCount%200==0) {
            AtmosphericEntry.Column column=AtmosphericEntry.column(local);
            StellarAscent.LOGGER.info("Planet approach pending: planet={}, face={}, tile=({}, {}), serverTerrain={}, clientAck={}",
                UniverseRegistry.entry(planet).spec().name(),column.face(),Math.floorDiv(column.u(),16),Math.floorDiv(column.v(),16),
                FaceTileStreamer.approachReady(planet,column),APPROACH_ACKS.containsKey(p.getUUID()));
        }
        // Without readiness the player may not sink below radius 480. They are moved back out to
        // that shell with zero motion and see a notice every 40 ticks.
        if(!ready&&AtmosphericEntry.radius(local)<480.0) {
            Vec3 safe=PlanetMotion.localToWorld(planet,AtmosphericEntry.outside(local,480.0));
            TravelTeleport.move(p,safe.x,safe.y,safe.z); p.setDeltaMovement(Vec3.ZERO);
            if(p.tickCount%40==0)
                p.displayClientMessage(Component.literal("Preparing terrain below — descent resumes when collision is ready"),true);
        }
        // Gravity stays off while the drive is on or while the player is held at the entry floor.
        if(SpaceData.load(p).spaceFlyEnabled||(!ready&&AtmosphericEntry.radius(local)<=480.01))
            GravityChangerAPI.setBaseGravityStrength(p,0);
        // Resetting fallDistance every tick keeps the descent from building fall damage.
        p.fallDistance=0;
        // Position and entry state are synced on every second tick only.
        if(p.tickCount%2==0) { UniverseService.send(p); syncEntry(p,ready); }
        return true; }

    /**
     * Sends the entry HUD state: altitude as radius minus 192, the cube face ordinal and the
     * readiness flag.
     */
    private static void syncEntry(ServerPlayer p, boolean ready) {
        Vec3 local=PlanetMotion.worldToLocal(planet(p),p.position());
        SpaceNetwork.sync(p,p.getX(),p.getY(),p.getZ(),p.getX(),p.getZ(),
            AtmosphericEntry.radius(local)-192.0,false,true,
            AtmosphericEntry.column(local).face().ordinal(),ready); }

    public static void approach(ServerPlayer p, int planet) { approach(p,planet,false); }
    /**
     * Used only in the Overworld; a body whose current mass is 0 counts as destroyed and only gets
     * a message.
     */
    public static void approach(ServerPlayer p, int planet, boolean close) {
        if(p.level().dimension()!=Level.OVERWORLD) return;
        UniverseRegistry.Entry e=UniverseRegistry.entry(planet);
        OrbitalGravity.State state=UniverseSavedData.get(p.serverLevel()).bodyNow(e.system(),e.body(),p.serverLevel().getGameTime());
        if(state.mass()==0) { p.sendSystemMessage(Component.literal("This body was destroyed by an impact.")); return; }
        // depart() does nothing if already in transit; System and Planet are overwritten
        // afterwards so any previous target is replaced.
        AsteroidTravel.leave(p,null); depart(p); tag(p).remove("BlackHoleLaunch"); tag(p).putInt("System",e.system()); tag(p).putInt("Planet",planet);
        // Matching the body's velocity starts the player at rest relative to it.
        velocity(p,CollisionPhysics.velocity(state));
        // Stars use their inspection distance. Other bodies use scale × 960 blocks, so a scale-1
        // planet places the player 960 blocks above its center, divided by 4.508364648312666E06
        // into cosmic units.
        double distance=e.spec().kind()==UniverseCatalog.Kind.STAR
            ? StellarInspection.distanceBlocks(e.spec(),UniverseSavedData.get(p.serverLevel()).seconds(),close)
            : e.scale()*192.0*5;
        position(p,new Vec3(state.x(),state.y()+distance/4.508364648312666E06,state.z()));
        // Cosmic straight down (toward the body) is mapped into the scene frame and turned into
        // yaw and pitch.
        Vec3 look=rotate(sceneToCosmic(p).conjugate(),new Vec3(0,-1,0));
        float yaw=(float)Math.toDegrees(Math.atan2(-look.x,look.z)), pitch=(float)Math.toDegrees(-Math.asin(Math.clamp(look.y,-1,1)));
        TravelTeleport.move(p,p.getX(),p.getY(),p.getZ(),yaw,pitch);
        UniverseService.send(p); FreeLookAimPacket.send(p);
    }

    /**
     * Places a transit player at rest near a galaxy's central black hole. Galaxy 0 uses system 0;
     * any other galaxy uses its system with address index 0.
     */
    public static void approachBlackHole(ServerPlayer p, int galaxy) {
        if(p.level().dimension()!=Level.OVERWORLD) return;
        UniverseSavedData saved=UniverseSavedData.get(p.serverLevel());
        GalacticState.Hole h=saved.galactic().hole(galaxy,saved.seconds());
        int target=galaxy==0?0:ProceduralUniverse.address(galaxy,0);
        AsteroidTravel.leave(p,null); depart(p); tag(p).remove("BlackHoleLaunch");
        tag(p).putInt("System",target);
        OrbitalGravity.State origin=saved.location(target);
        // The hole's position is expressed relative to the chosen system's origin.
        Vec3 center=h.position().subtract(CollisionPhysics.position(origin));
        // The offset of 35 horizons up and 70 along z puts the player about 78.3 horizon radii
        // from the center (√(35² + 70²) ≈ 78.26).
        position(p,center.add(0,h.horizon()*35,h.horizon()*70)); velocity(p,Vec3.ZERO); INPUT.remove(p.getUUID());
        p.getPersistentData().remove("StellarAscentSurfaceSpawnHold");
        // The look points from the player toward the hole center, mapped into scene axes.
        Vec3 look=rotate(sceneToCosmic(p).conjugate(),OrbitalField.unit(center.subtract(observer(p))));
        TravelTeleport.move(p,p.getX(),p.getY(),p.getZ(),(float)Math.toDegrees(Math.atan2(-look.x,look.z)),(float)Math.toDegrees(-Math.asin(Math.clamp(look.y,-1,1))));
        p.sendSystemMessage(Component.literal("Outside galaxy "+galaxy+"'s black hole. For exploration you may approach and enter its visible shadow; the inner core launches you or your spacecraft outward at intergalactic speed. Gravity strengthens inward. /spaceflight controls your powered drive; /stellarorbit coast enables free fall."));
        UniverseService.send(p); FreeLookAimPacket.send(p);
    }

    /** Forward/background input; returns true when travel owns this player tick. */
    public static boolean input(ServerPlayer p, boolean forward, Vec3 look) {
        // Huge-world surface players and active asteroid scenes are handled by their own runtimes
        // before the transit logic below.
        if(HugeWorldRuntime.enabled(p)&&!transit(p)) return HugeWorldRuntime.input(p,forward,look);
        if(AsteroidTravel.active(p)) return !AsteroidTravel.ready(p);
        // Pressing forward on the surface more than 1000 blocks from the planet center departs,
        // unless the spawn hold is set.
        if(!transit(p)&&forward&&!p.getPersistentData().getBoolean("StellarAscentSurfaceSpawnHold")&&
            AtmosphericEntry.radius(PlanetMotion.worldToLocal(planet(p),p.position()))>1000.0) depart(p);
        if(!transit(p)) return false;
        // Releasing forward drops both the input and any pending departure time slice, so a later
        // press does not reuse the old remainder.
        if(forward) INPUT.put(p.getUUID(),new Input(look.normalize(),p.tickCount)); else { INPUT.remove(p.getUUID()); DEPARTURE_REMAINDER.remove(p.getUUID()); }
        // Zero delta keeps vanilla movement from moving the parked entity.
        p.setDeltaMovement(Vec3.ZERO); return true; }

    /**
     * Returns true when travel handled this player's tick; dead players report only whether they
     * are in transit.
     */
    public static boolean tick(ServerPlayer p) {
        if(UniverseRegistry.catalog()==null) return false; if(p.isDeadOrDying()) return transit(p);
        boolean huge=HugeWorldRuntime.enabled(p);
        // Checked in order: huge surface, asteroid scene, surface rules, then transit integration.
        if(huge&&!transit(p)) return HugeWorldRuntime.playerTick(p);
        if(AsteroidTravel.tick(p)) return true;
        if(!transit(p)) {
            // A flying player already inside an asteroid's entry region enters its scene.
            if(!p.getPersistentData().getBoolean("StellarAscentSurfaceSpawnHold")&&p.getAbilities().flying) {
                UniverseSavedData saved=UniverseSavedData.get(p.serverLevel());
                Vec3 point=observer(p);
                AsteroidCatalog.Hit hit=AsteroidCatalog.firstHit(
                    MeteorCatalog.nearby(saved,system(p),point,point),point,point,
                    saved.age(p.serverLevel().getGameTime()),Double.POSITIVE_INFINITY);
                if(hit!=null&&AsteroidTravel.enter(p,hit.target(),point)) return true;
            }
            // Within 1000 blocks of the planet center, or while the spawn hold lasts, only the
            // entry check runs. Farther out the player departs and falls through into transit
            // handling.
            if(p.getPersistentData().getBoolean("StellarAscentSurfaceSpawnHold")||
                AtmosphericEntry.radius(PlanetMotion.worldToLocal(planet(p),p.position()))<=1000.0) return entering(p)&&entryTick(p);
            depart(p);
        }
        // On the game tick of departure only the state is sent; integration starts on the next
        // tick.
        if(tag(p).contains("DepartureTick")&&tag(p).getLong("DepartureTick")==p.serverLevel().getGameTime()) { UniverseService.send(p); return true; }
        // followPreparation is skipped only for a creative player with the drive on who uses build
        // flight or has flight assist enabled.
        SpaceData data=SpaceData.load(p); Vec3 from=observer(p); if(!p.isCreative()||!data.spaceFlyEnabled||(!data.buildFlight&&!flightAssistEnabled(p))) from=AsteroidTravel.followPreparation(p,from); Vec3 to=from; double driveSpeed=0,driveSeconds=0;
        Input input=INPUT.get(p.getUUID()); boolean poweredFlight=p.isCreative()&&data.spaceFlyEnabled;
        if(poweredFlight) {
            // A fresh input (at most 6 ticks old) becomes a cosmic drive velocity. Speed is capped
            // at 1E22 blocks per second and divided by blocksPerAU.
            Vec3 drive=input!=null&&p.tickCount-input.tick<=6
                ? rotate(sceneToCosmic(p),input.look).scale(Math.min(1E22,data.spaceFlySpeed)/blocksPerAU(p)) : Vec3.ZERO;
            // The default slice of 0.05 s is one tick at 20 ticks per second; a remainder from
            // continueDeparture replaces it once.
            double seconds=DEPARTURE_REMAINDER.getOrDefault(p.getUUID(),.05); DEPARTURE_REMAINDER.remove(p.getUUID());
            // The drive speed is converted back to blocks per second for the odometer.
            driveSpeed=drive.length()*blocksPerAU(p); driveSeconds=seconds;
            UniverseSavedData saved=UniverseSavedData.get(p.serverLevel());
            // Build flight applies the drive alone. Otherwise the controlled step integrates
            // gravity, carried drift, drive and assist, starting at the age at the beginning of
            // the slice.
            PoweredOrbit.Step next=data.buildFlight
                ? PoweredOrbit.building(drive,seconds)
                : PoweredOrbit.controlled(saved.flightField(system(p)),from,carriedVelocity(p),drive,
                saved.age(p.serverLevel().getGameTime())-seconds,seconds,flightAssist(p,from,seconds));
            // velocity() also overwrites the carried velocity, so the drift must be written after
            // it. The new position comes from the displacement accumulator.
            velocity(p,next.velocity()); carriedVelocity(p,next.drift()); to=DRIVE_STEPS.computeIfAbsent(p.getUUID(),k->new FlightDisplacement()).advance(from,next.displacement());
            // The last non-zero drive and its game tick are kept so coast can fold recent thrust
            // into momentum.
            if(drive.lengthSqr()>0) { CompoundTag t=tag(p); t.putDouble("DriveVX",drive.x); t.putDouble("DriveVY",drive.y); t.putDouble("DriveVZ",drive.z); t.putLong("DriveTick",p.serverLevel().getGameTime()); }
            // A zero drive also drops the accumulator, so the next motion starts from the plain
            // stored position.
            if(drive.lengthSqr()==0) { INPUT.remove(p.getUUID()); DRIVE_STEPS.remove(p.getUUID()); p.setDeltaMovement(Vec3.ZERO); }
        } else INPUT.remove(p.getUUID());
        // Creative flight without the powered drive steers through the orbital integrator.
        if(!poweredFlight&&p.isCreative()&&p.getAbilities().flying&&!tag(p).getBoolean("BlackHoleLaunch")&&!SpaceJetpack.active(p)) {
            CompoundTag t=p.getPersistentData();
            // The creative drive keys are read from raw persistent data and count as fresh for 6
            // game ticks of level time, not player tickCount.
            boolean fresh=p.level().getGameTime()-t.getLong("CreativeDriveTick")<=6;
            Vec3 drive=fresh ? new Vec3(t.getDouble("CreativeDriveX"),t.getDouble("CreativeDriveY"),t.getDouble("CreativeDriveZ")) : Vec3.ZERO;
            Vec3 command=rotate(sceneToCosmic(p),drive).scale(1/blocksPerAU(p));
            UniverseSavedData saved=UniverseSavedData.get(p.serverLevel());
            // Uses a fixed 0.05 s step with the rotated, unit-converted command as thrust.
            PoweredOrbit.Step next=PoweredOrbit.step(saved.flightField(system(p)),from,carriedVelocity(p),command,saved.age(p.serverLevel().getGameTime())-.05,.05);
            velocity(p,next.velocity()); carriedVelocity(p,next.drift()); to=DRIVE_STEPS.computeIfAbsent(p.getUUID(),k->new FlightDisplacement()).advance(from,next.displacement());
        } else if(!poweredFlight) {
            // Plain free fall: the accumulator is dropped and a massless state is integrated one
            // 0.05 s step through the system's gravity field.
            DRIVE_STEPS.remove(p.getUUID());
            UniverseSavedData saved=UniverseSavedData.get(p.serverLevel());
            Vec3 v=velocity(p); OrbitalGravity.State next=saved.flightField(system(p))
                .step(new OrbitalGravity.State(0,from.x,from.y,from.z,v.x,v.y,v.z),
                    saved.age(p.serverLevel().getGameTime())-.05,.05);
            velocity(p,CollisionPhysics.velocity(next)); to=CollisionPhysics.position(next);
        }
        // The collision search looks for the smallest fraction along the from→to segment; target
        // is -1 until a body is hit.
        int target=-1, targetSystem=system(p); double earliest=Double.POSITIVE_INFINITY,warmDistance=Double.POSITIVE_INFINITY;
        int warmPlanet=-1; Vec3 entryPoint=from; Vector3d warmPoint=null; UniverseSavedData saved=UniverseSavedData.get(p.serverLevel());
        LinkedHashSet<Integer> candidateSystems=new LinkedHashSet<>(); candidateSystems.add(system(p));
        // Steps longer than 50 units (√2500) also sample systems near the midpoint and end. The
        // LinkedHashSet keeps the current system first and drops duplicates.
        if(from.distanceToSqr(to)>2500) for(double part:new double[]{.5,1}) { Vec3 point=from.lerp(to,part); for(int id:saved.nearby(system(p),point.x,point.y,point.z)) candidateSystems.add(id); }
        OrbitalGravity.State origin=saved.location(system(p)); GalacticState.Hole captured=null; double horizonHit=Double.POSITIVE_INFINITY;
        HashMap<Integer,GalacticState.Hole> holes=new HashMap<>();
        // Holes near the start, middle and end are gathered, keyed by galaxy so each hole is
        // tested once.
        for(double part:new double[]{0,.5,1}) for(GalacticState.Hole h:StellarRemnants.nearby(saved,system(p),from.lerp(to,part),p.serverLevel().getGameTime())) holes.put(h.galaxy(),h);
        for(GalacticState.Hole h:holes.values()) {
            // The segment is moved into the hole's frame, and the end point is shifted back by one
            // 0.05 s of the hole's velocity to account for its motion during the tick.
            Vec3 relative=StellarRemnants.relative(h,origin); Vec3 a=from.subtract(relative),b=to.subtract(relative).subtract(StellarRemnants.velocity(h,origin).scale(.05));
            // The smallest non-negative crossing fraction over all holes wins.
            double hit=BlackHoleApproach.hit(a,b,h.horizon()); if(hit>=0&&hit<horizonHit) { captured=h; horizonHit=hit; }
        }
        for(int candidate:candidateSystems) {
            OrbitalGravity.State centerState=saved.location(candidate);
            // This offset re-expresses current-system coordinates in the candidate system's frame.
            Vec3 offset=new Vec3(origin.x()-centerState.x(),origin.y()-centerState.y(),origin.z()-centerState.z());
            Vec3 start=from.add(offset),finish=to.add(offset);
            // Other systems are tested only when the segment enters their travel bounds sphere.
            if(candidate!=system(p)&&TravelIntersection.firstSphereEntry(start.x,start.y,start.z,finish.x,finish.y,finish.z,
                    0,0,0,saved.travelBounds(candidate))<0) continue;
            for(UniverseRegistry.Entry e:UniverseRegistry.inSystem(candidate)) {
            // Destroyed bodies, black holes and bodies without terrain are never entry targets.
            if(!ImpactRuntime.alive(e.system(),e.body())||StellarRemnants.blackHole(e.spec(),saved.seconds())||!StellarSurface.terrain(e.spec(),saved.seconds())) continue;
            OrbitalGravity.State s=saved.bodyNow(e.system(),e.body(),p.serverLevel().getGameTime());
            Vec3 center=new Vec3(s.x(),s.y(),s.z());
            // A star is considered only if the segment crosses a sphere twice its current radius.
            if(e.spec().kind()==UniverseCatalog.Kind.STAR && TravelIntersection.sphereEntry(start,finish,center,
                StellarEvolution.view(e.spec(),saved.seconds()).radiusBlocks()*2/4.508364648312666E06)==null) continue;
            // The handoff radius is 960 blocks with the drive on and 480√3 ≈ 831.4 blocks
            // otherwise, both times the body scale.
            double handoff=poweredFlight?960.0:480.0*Math.sqrt(3), radius=e.scale()*handoff/4.508364648312666E06;
            long now=p.serverLevel().getGameTime();
            // The body's center one tick earlier, found by stepping its velocity back 0.05 s.
            Vec3 previousCenter=center.subtract(CollisionPhysics.velocity(s).scale(.05));
            // On huge worlds the current system is also scanned for a terrain prewarm. The segment
            // ends are expressed in each body's rotating frame at the previous and current tick,
            // in blocks.
            if(huge&&candidate==system(p)) {
                Quaterniond spin=HugePlanetDynamics.orientation(p.serverLevel(),e.planet(),now);
                Quaterniond q=new Quaterniond(spin).conjugate();
                Vector3d b=q.transform(new Vector3d(finish.x-center.x,finish.y-center.y,finish.z-center.z)).mul(blocksPerAU(p));
                Vector3d a=new Quaterniond(HugePlanetDynamics.orientation(p.serverLevel(),e.planet(),now-1L)).conjugate()
                    .transform(new Vector3d(start.x-previousCenter.x,start.y-previousCenter.y,start.z-previousCenter.z)).mul(blocksPerAU(p));
                CubeSurface.Face face=CubeSurface.Face.dominant(b); Vector3d local=face.fromBody(b);
                double radiusHuge=HugeBody.terrain(e.spec(),WorldScale.HUGE).halfExtent();
                // Height is measured above the cube's half extent, and descent is the height lost
                // this tick. A prewarm is chosen only while descending between 256 and the lead
                // height, and only if it is lower than any earlier pick.
                double height=local.y-radiusHuge,descent=face.fromBody(a).y-local.y, lead=HugeEntryGeometry.prewarmHeight(descent);
                if(height>256&&height<lead&&height<warmDistance&&descent>0) {
                    Vector3d step=new Vector3d(b).sub(a);
                    // The landing point is extrapolated by up to 160 steps. For example, height
                    // 1256 with descent 20 projects (1256 - 256)/20 = 50 steps.
                    Vector3d predicted=new Vector3d(b).fma(Math.min(160,(height-256)/descent),step);
                    Vector3d landing=face.fromBody(predicted); warmDistance=height; warmPlanet=e.planet();
                    // The warm point sits 256 blocks above the surface under the predicted
                    // landing.
                    warmPoint=face.toBody(landing.x,radiusHuge+256,landing.z);
                }
            }
            // Huge worlds test entry into the rotating, moving cube between the two orientations;
            // other worlds test a fixed sphere at the current center.
            TravelIntersection.Entry hit=huge
                ? HugeEntryGeometry.movingEntry(HugeBody.terrain(e.spec(),WorldScale.HUGE).halfExtent(),start,finish,previousCenter,center,
                    HugePlanetDynamics.orientation(p.serverLevel(),e.planet(),now-1L),HugePlanetDynamics.orientation(p.serverLevel(),e.planet(),now))
                : TravelIntersection.sphereEntry(start,finish,center,radius);
            // A hit at fraction 0 while moving away from a start beyond 480√3 × scale is ignored,
            // so a player flying outward is not pulled back in.
            if(!huge&&hit!=null&&hit.fraction()==0&&finish.distanceToSqr(center)>start.distanceToSqr(center)&&
                start.distanceTo(center)>e.scale()*480.0*Math.sqrt(3)/4.508364648312666E06) continue;
            // Among all systems and bodies, the earliest fraction decides the target, its system
            // and the entry point in that system's frame.
            if(hit!=null&&hit.fraction()<earliest) { earliest=hit.fraction(); target=e.planet(); targetSystem=candidate; entryPoint=hit.point(); }
            }
        }
        if(warmPlanet>=0) HugeWorldRuntime.prewarm(p,warmPlanet,warmPoint);
        // Rocks are searched only up to the earlier of the planet hit and the horizon hit, so any
        // rock found is hit first.
        AsteroidCatalog.Hit rockHit=AsteroidCatalog.firstHit(MeteorCatalog.nearby(saved,system(p),from,to),
            from,to,saved.age(p.serverLevel().getGameTime()),Math.min(earliest,horizonHit));
        if(rockHit!=null) {
            Vec3 entry=rockHit.point(); recordDrive(p,driveSpeed,driveSeconds,rockHit.fraction());
            if(AsteroidTravel.enter(p,rockHit.target(),entry)) return true;
            // If the asteroid scene declines entry, the player is stopped at the contact point
            // instead.
            position(p,entry); velocity(p,Vec3.ZERO); UniverseService.send(p); return true;
        }
        // The horizon wins only if it comes before any planet hit.
        if(captured!=null&&horizonHit<earliest) {
            recordDrive(p,driveSpeed,driveSeconds,horizonHit);
            BlackHoleApproach.Launch launch=BlackHoleApproach.launch(StellarRemnants.relative(captured,origin),
                captured.horizon(),from.lerp(to,horizonHit),velocity(p),p.getRandom().nextLong());
            // The launch switches the drive off and sets BlackHoleLaunch, which the creative
            // steering branch above checks.
            SpaceData settings=SpaceData.load(p); settings.spaceFlyEnabled=false; settings.save(p);
            tag(p).putBoolean("BlackHoleLaunch",true); INPUT.remove(p.getUUID()); DEPARTURE_REMAINDER.remove(p.getUUID());
            position(p,launch.position()); velocity(p,launch.velocity()); p.fallDistance=0;
            SpaceNetwork.syncFlight(p,false); UniverseService.send(p);
            ResearchExpeditions.warp(p);
            p.sendSystemMessage(Component.literal("Black-hole slingshot! Launched at 10,000 light-years per second. /spaceflight restores controlled flight."));
            return true;
        }
        if(target>=0) {
            recordDrive(p,driveSpeed,driveSeconds,earliest);
            // The velocity is shifted by the difference between the two system frames before
            // System changes, keeping the motion continuous.
            if(targetSystem!=system(p)) {
                OrbitalGravity.State dest=saved.location(targetSystem);
                translateVelocity(p,new Vec3(origin.vx()-dest.vx(),origin.vy()-dest.vy(),origin.vz()-dest.vz()));
                tag(p).putInt("System",targetSystem);
            }
            Vec3 entry=entryPoint; position(p,entry);
            // A refused entry keeps the player in transit at the entry point with zero velocity,
            // and tick retries on later ticks, showing a notice every 40 ticks.
            if(!enter(p,target,entry)) { velocity(p,Vec3.ZERO); UniverseService.send(p); if(p.tickCount%40==0) p.displayClientMessage(Component.literal("Preparing "+UniverseRegistry.entry(target).spec().name()+" — terrain entry pending"),true); }
            return true; }
        // No hit: the full step is committed without clearing the accumulator, and the odometer
        // counts fraction 1.
        writePosition(p,to); recordDrive(p,driveSpeed,driveSeconds,1); int previousSystem=system(p);
        // Rebasing runs every 20 ticks or after a step longer than 50 units; its frame shift goes
        // to the client in the pilot packet.
        Vec3 frameShift=p.tickCount%20==0|| from.distanceToSqr(to)>2500 ? rebase(p,saved) : Vec3.ZERO;
        if(poweredFlight) PacketDistributor.sendToPlayer(p,new PilotStatePacket(system(p),SpaceFlightInputPacket.sequence(p),
            observer(p),carriedVelocity(p),p.serverLevel().getGameTime(),previousSystem,frameShift));
        // The parked entity is frozen with gravity off and forced flight, since motion exists only
        // in the stored cosmic state.
        p.setDeltaMovement(Vec3.ZERO); p.fallDistance=0; p.setOnGround(false); GravityChangerAPI.setBaseGravityStrength(p,0);
        GravityChangerAPI.setBaseGravityDirection(p,Direction.DOWN);
        if(!p.getAbilities().flying) { p.getAbilities().mayfly=true; p.getAbilities().flying=true; p.onUpdateAbilities(); }
        // Re-center the player at the scene origin only once it has drifted away.
        if(p.position().distanceToSqr(2_000_000.5,512,.5)>1) TravelTeleport.move(p,2_000_000.5,512,.5);
        // On even ticks, transit HUD state is sent with a fixed altitude of 100000.
        if((p.tickCount&1)==0) { UniverseService.send(p); SpaceNetwork.sync(p,p.getX(),p.getY(),p.getZ(),p.getX(),p.getZ(),
            100_000.0,true,true,0,true); }
        return true; }

    /** Puts the player into orbital flight clear of the destroyed body and the surviving bodies. */
    public static void evacuateDestroyed(ServerPlayer p) {
        // Does nothing in transit. It uses the destroyed body's stored state and the surviving
        // bodies' live states.
        if(transit(p)) return;
        UniverseRegistry.Entry e=UniverseRegistry.entry(planet(p));
        UniverseSavedData data=UniverseSavedData.get(p.serverLevel());
        OrbitalGravity.State state=data.body(e.system(),e.body());
        if(HugeWorldRuntime.enabled(p)) HugePlanetDynamics.get(p.serverLevel()).release(p);
        // The clearance is at least 64 blocks, or 5% of the body's radius if that is larger, in
        // cosmic units.
        double clearance=Math.max(64/blocksPerAU(p),e.spec().radiusBlocks()*.05/4.508364648312666E06);
        ArrayList<CollisionEvacuation.Exclusion> exclusion=new ArrayList<>();
        for(UniverseRegistry.Entry survivor:UniverseRegistry.inSystem(e.system())) {
            OrbitalGravity.State s=data.bodyNow(e.system(),survivor.body(),p.serverLevel().getGameTime());
            if(s.mass()<=0) continue;
            double radius=data.impacts(e.system()).radius(survivor.body());
            // Each surviving body with mass above zero excludes a sphere of 3× its impact radius
            // for stars and 2× for others.
            exclusion.add(new CollisionEvacuation.Exclusion(CollisionPhysics.position(s),
                radius*(survivor.spec().kind()==UniverseCatalog.Kind.STAR?3:2)));
        }
        // The search starts three body radii above the destroyed body's center.
        Vec3 safe=CollisionEvacuation.outside(CollisionPhysics.position(state)
            .add(0,e.spec().radiusBlocks()*3/4.508364648312666E06,0),exclusion,clearance);
        // depart() first sets transit state; the safe point then overwrites the position depart
        // wrote.
        depart(p); position(p,safe); velocity(p,Vec3.ZERO);
        p.getPersistentData().remove("StellarAscentSurfaceSpawnHold");
        p.sendSystemMessage(Component.literal("The planet has been disrupted. You are now in orbital flight."));
        UniverseService.send(p); }

    /** Clears transient travel data of a respawning player. */
    public static void prepareRespawn(ServerPlayer p) {
        // Planet and System are kept; only transient flight data and the transit and entry flags
        // are cleared.
        tag(p).remove("BlackHoleLaunch"); AsteroidTravel.forget(p); DRIVE_METERS.remove(p.getUUID());
        DRIVE_STEPS.remove(p.getUUID()); DEPARTURE_REMAINDER.remove(p.getUUID()); SpaceFlightInputPacket.forget(p.getUUID());
        p.getPersistentData().remove("StellarAscentMiningFrame"); tag(p).putBoolean("Transit",false); tag(p).remove("Entering");
        APPROACH_ACKS.remove(p.getUUID()); INPUT.remove(p.getUUID()); }

    /** Sends the player to the home planet, or to a surviving replacement if the home was destroyed. */
    public static void respawn(ServerPlayer p) {
        // Uses the home planet while it survives. A destroyed home (mass ≤ 0) triggers a search
        // for a replacement, and the bed or anchor respawn position is reset.
        prepareRespawn(p); int home=RespawnPlanets.home(p);
        UniverseRegistry.Entry e=UniverseRegistry.entry(home);
        UniverseSavedData saved=UniverseSavedData.get(p.serverLevel());
        if(saved.body(e.system(),e.body()).mass()<=0) {
            int next=RespawnPlanets.replacement(saved,home,p.serverLevel().getGameTime(),TerraformAtmospheres.get(p.serverLevel()));
            p.setRespawnPosition(Level.OVERWORLD,null,0,false,false);
            // With no replacement, the player is evacuated into orbit near the destroyed home and
            // the method ends there.
            if(next<0) {
                tag(p).putInt("Planet",home);
                evacuateDestroyed(p);
                p.sendSystemMessage(Component.literal("No surviving planet with breathable air, plants and wildlife was found nearby. Respawn is held safely in orbital flight."));
                return;
            }
            home=next; tag(p).putInt("SpawnPlanet",home);
            p.sendSystemMessage(Component.literal("Your home was destroyed. Your new spawn is on "+UniverseRegistry.entry(home).spec().name()+", the nearest surviving planet with breathable air, plants and wildlife."));
        }
        // Velocity and motion are zeroed; only the planet and system are set for the surface
        // spawn.
        tag(p).putInt("Planet",home); tag(p).putInt("System",UniverseRegistry.entry(home).system()); velocity(p,Vec3.ZERO);
        p.setDeltaMovement(Vec3.ZERO); p.fallDistance=0;
    }

    /**
     * Switches to a nearby system only if the player's offset from it has a squared length under a
     * quarter of the best so far, i.e. less than half the distance. For example, 10 units from the
     * current origin needs under 5.
     */
    private static Vec3 rebase(ServerPlayer p, UniverseSavedData data) {
        int current=system(p); Vec3 observer=observer(p); double best=observer.lengthSqr(); int destination=current; Vec3 next=observer;
        OrbitalGravity.State home=data.location(current);
        for(int i:data.nearby(current,observer.x,observer.y,observer.z)) {
            if(i==current) continue; OrbitalGravity.State s=data.location(i);
            Vec3 q=observer.add(home.x()-s.x(),home.y()-s.y(),home.z()-s.z());
            if(q.lengthSqr()<best*.25) { best=q.lengthSqr(); destination=i; next=q; }
        }
        if(destination!=current) {
            OrbitalGravity.State target=data.location(destination); CompoundTag t=tag(p);
            // Velocity is shifted by the frame velocity difference, and position() resets the
            // accumulator for the new coordinates.
            translateVelocity(p,new Vec3(home.vx()-target.vx(),home.vy()-target.vy(),home.vz()-target.vz()));
            t.putInt("System",destination); position(p,next); UniverseService.send(p);
            // Returns the coordinate shift (old origin minus new) that was added to the position,
            // or ZERO when no switch happens.
            return new Vec3(home.x()-target.x(),home.y()-target.y(),home.z()-target.z());
        }
        return Vec3.ZERO;
    }

    /**
     * Logout cleanup for every static per-player map here, plus the asteroid, huge-world,
     * input-packet and service state.
     */
    public static void forget(ServerPlayer p) { SUIT_IMPULSES.remove(p.getUUID()); HugeWorldRuntime.logout(p); AsteroidTravel.forget(p); INPUT.remove(p.getUUID()); DRIVE_STEPS.remove(p.getUUID()); DRIVE_METERS.remove(p.getUUID()); DEPARTURE_REMAINDER.remove(p.getUUID()); SpaceFlightInputPacket.forget(p.getUUID()); APPROACH_ACKS.remove(p.getUUID()); UniverseService.forget(p); }
    /** Current local-system scale for fixed-rate motion and gravitational calculations. */
    public static double blocksPerAU(ServerPlayer p) { return HugeWorldRuntime.enabled(p)?WorldScale.HUGE.blocksPerAU():4.508364648312666E06; }
    /**
     * Cosmic velocity from NBT; missing keys read as zero.
     */
    public static Vec3 velocity(ServerPlayer p) { CompoundTag t=tag(p); return new Vec3(t.getDouble("VX"),t.getDouble("VY"),t.getDouble("VZ")); }
    private static final Map<UUID,SuitImpulse> SUIT_IMPULSES=new HashMap<>();
    /** While in transit, adds a suit impulse to the player's reference-frame velocity. */
    public static void suitImpulse(ServerPlayer p, Vec3 sceneImpulse) {
        // Converts the scene impulse into cosmic units and lets SuitImpulse combine it with the
        // stored velocity; outside transit it does nothing.
        if(transit(p)) velocity(p,SUIT_IMPULSES.computeIfAbsent(p.getUUID(),id->new SuitImpulse())
            .add(velocity(p),rotate(sceneToCosmic(p),sceneImpulse).scale(1/blocksPerAU(p))));
    }
    /**
     * Also overwrites the carried velocity, so a caller that needs a separate drift must set it
     * afterwards.
     */
    private static void velocity(ServerPlayer p, Vec3 v) { CompoundTag t=tag(p); t.putDouble("VX",v.x); t.putDouble("VY",v.y); t.putDouble("VZ",v.z); carriedVelocity(p,v); }

    /**
     * Without Carry keys the carried velocity equals the stored velocity.
     */
    private static Vec3 carriedVelocity(ServerPlayer p) { CompoundTag t=tag(p); return t.contains("CarryVX") ? new Vec3(t.getDouble("CarryVX"),t.getDouble("CarryVY"),t.getDouble("CarryVZ")) : velocity(p); }
    public static Vec3 freeFallVelocity(ServerPlayer p) { return carriedVelocity(p); }

    private static void carriedVelocity(ServerPlayer p, Vec3 v) { CompoundTag t=tag(p); t.putDouble("CarryVX",v.x); t.putDouble("CarryVY",v.y); t.putDouble("CarryVZ",v.z); }
    /**
     * Shifts velocity and carried velocity by the same delta, keeping their difference. Carry is
     * read first because velocity() overwrites it.
     */
    private static void translateVelocity(ServerPlayer p, Vec3 delta) { Vec3 carry=carriedVelocity(p); velocity(p,velocity(p).add(delta)); carriedVelocity(p,carry.add(delta)); }
    /** Picks the nearest body or asteroid whose flight assist applies at the given point. */
    private static PoweredOrbit.Assist flightAssist(ServerPlayer p, Vec3 point, double seconds) {
        // Returns null when assist is disabled. Otherwise the nearest live body or rock with
        // positive assist weight at the point is chosen.
        if(!flightAssistEnabled(p)) return null;
        UniverseSavedData saved=UniverseSavedData.get(p.serverLevel()); PoweredOrbit.Assist best=null; double closest=Double.POSITIVE_INFINITY;
        for(UniverseRegistry.Entry e:UniverseRegistry.inSystem(system(p))) {
            OrbitalGravity.State state=saved.bodyNow(e.system(),e.body(),p.serverLevel().getGameTime());
            if(state.mass()<=0) continue;
            // Body centers are rewound by the slice. Stars use the larger of their radius and a
            // quarter of their inspection distance; other bodies use their sized radius.
            PoweredOrbit.Assist candidate=new PoweredOrbit.Assist(
                CollisionPhysics.position(state).subtract(CollisionPhysics.velocity(state).scale(seconds)),CollisionPhysics.velocity(state),
                HugePlanetDynamics.angularVelocity(p.serverLevel(),e.planet()),e.spec().kind()==UniverseCatalog.Kind.STAR
                ? Math.max(StellarEvolution.view(e.spec(),saved.seconds()).radiusBlocks(),StellarInspection.distanceBlocks(e.spec(),saved.seconds(),false)/4)/4.508364648312666E06
                : StellarSizes.radiusAU(e.spec(),HugeWorldRuntime.enabled(p)));
            double weight=candidate.weight(point),distance=point.distanceTo(candidate.center());
            if(weight>0&&distance<closest) { best=candidate; closest=distance; }
        }
        double age=saved.age(p.serverLevel().getGameTime())-seconds;
        for(AsteroidCatalog.Target rock:MeteorCatalog.nearby(saved,system(p),point,point)) {
            // Rocks have a minimum radius of 64 blocks and are skipped at or beyond 8 radii.
            double radius=Math.max(rock.radius()/4.508364648312666E06,64/blocksPerAU(p));
            Vec3 center=rock.position(age); double distance=point.distanceTo(center);
            if(distance>=radius*8) continue;
            PoweredOrbit.Assist candidate=new PoweredOrbit.Assist(center,rock.velocity(age),Vec3.ZERO,radius);
            double weight=candidate.weight(point);
            if(weight>0&&distance<closest) { best=candidate; closest=distance; }
        }
        return best;
    }
    /**
     * Stored inverted, so a player with no flag has assist enabled.
     */
    public static boolean flightAssistEnabled(ServerPlayer p) { return !tag(p).getBoolean("FlightAssistDisabled"); }
    public static void flightAssist(ServerPlayer p, boolean enabled) { tag(p).putBoolean("FlightAssistDisabled",!enabled); }

    /** Forgets previous drive motion. */
    public static void resetDrive(ServerPlayer p) {
        // Drops transient drive data and sets velocity to the carried drift, removing the drive
        // part while keeping the coasting motion.
        tag(p).remove("BlackHoleLaunch"); INPUT.remove(p.getUUID()); DRIVE_METERS.remove(p.getUUID()); DRIVE_STEPS.remove(p.getUUID()); DEPARTURE_REMAINDER.remove(p.getUUID()); SpaceFlightInputPacket.forget(p.getUUID());
        HugeWorldRuntime.resetDrive(p);
        velocity(p,carriedVelocity(p)); CompoundTag t=tag(p);
        for(String key:new String[]{"DriveVX","DriveVY","DriveVZ","DriveTick"}) t.remove(key);
        p.setDeltaMovement(Vec3.ZERO); p.hurtMarked=true; }

    public static void storeAsteroidPosition(ServerPlayer p, Vec3 point, Vec3 v) {
        // An absolute placement, so the displacement accumulator is cleared through position().
        position(p,point); velocity(p,v); }

    /** Puts the player into an unrotated transit frame at the given position and velocity. */
    public static void asteroidFrame(ServerPlayer p, int system, Vec3 point, Vec3 v) {
        // Writes an identity quaternion, so scene and cosmic axes coincide for asteroid transit.
        tag(p).putBoolean("Transit",true); tag(p).remove("Entering"); tag(p).putInt("System",system);
        tag(p).putDouble("QX",0); tag(p).putDouble("QY",0); tag(p).putDouble("QZ",0); tag(p).putDouble("QW",1);
        INPUT.remove(p.getUUID()); APPROACH_ACKS.remove(p.getUUID()); position(p,point); velocity(p,v); PlanetPlayerFrame.forget(p); detachClient(p); }

    /** Places the player above the rock looking down and prepares its scene. */
    public static void approachAsteroid(ServerPlayer p, AsteroidCatalog.Target target) {
        // The player is put 1.05 entry radii above the rock center at rest, and the camera is
        // pitched 90 degrees to look down.
        AsteroidTravel.leave(p,null); depart(p);
        Vec3 center=target.position(UniverseSavedData.get(p.serverLevel()).age(p.serverLevel().getGameTime()));
        Vec3 position=center.add(0,target.entryRadius()*1.05,0);
        asteroidFrame(p,target.system(),position,Vec3.ZERO);
        TravelTeleport.move(p,2_000_000.5,512,.5,0,90); UniverseService.send(p); FreeLookAimPacket.send(p);
        AsteroidTravel.prepare(p,target);
        // The scene radius is the rock radius divided by 4.508364648312666E06 and multiplied by
        // the current blocksPerAU.
        AsteroidScenes.acquire(p.serverLevel(),target.seed(),target.radius()*blocksPerAU(p)/4.508364648312666E06,target.material());
    }

    /** Stops engine acceleration while preserving current gravity, inertia and orbit. */
    public static void coast(ServerPlayer p) {
        SpaceData data=SpaceData.load(p); CompoundTag t=tag(p);
        // Drive input from the last 40 ticks in transit is added to the carried velocity, so
        // recent thrust becomes momentum instead of being lost.
        if(data.spaceFlyEnabled&&transit(p)&&t.contains("DriveTick")&&
            p.serverLevel().getGameTime()-t.getLong("DriveTick")<=40) velocity(p,carriedVelocity(p).add(
                t.getDouble("DriveVX"),t.getDouble("DriveVY"),t.getDouble("DriveVZ")));
        data.spaceFlyEnabled=false; data.save(p); INPUT.remove(p.getUUID()); DRIVE_STEPS.remove(p.getUUID()); SpaceFlightInputPacket.forget(p.getUUID());
        if(AsteroidTravel.active(p)) { p.getAbilities().flying=false; p.onUpdateAbilities(); }
        // A surface player farther than 480√3 + 32 ≈ 863.4 blocks from the planet center departs
        // into orbit; closer ones simply stop flying.
        if(!transit(p)) {
            if(PlanetMotion.worldToLocal(planet(p),p.position()).length()
                >480.0*Math.sqrt(3)+32.0) depart(p);
            else { p.getAbilities().flying=false; p.onUpdateAbilities(); }
        }
        SpaceNetwork.syncFlight(p,false);
        p.sendSystemMessage(Component.literal("Orbital coast: gravity and momentum control your path. /spaceflight <speed> restores the W-controlled drive."));
    }

    /** Places players at a bounded planet-centered orbit rather than inside solid terrain. */
    public static boolean circularOrbit(ServerPlayer p, int planet) {
        // Creative Overworld players only; the method returns false without changes when no valid
        // orbit fits.
        if(!p.isCreative()||p.level().dimension()!=Level.OVERWORLD||!UniverseRegistry.valid(planet)) return false;
        UniverseRegistry.Entry e=UniverseRegistry.entry(planet);
        UniverseSavedData saved=UniverseSavedData.get(p.serverLevel());
        OrbitalGravity.State b=saved.bodyNow(e.system(),e.body(),p.serverLevel().getGameTime());
        if(b.mass()<=0) return false;
        // In the same system the orbit keeps the player's current direction from the body;
        // otherwise it starts straight above the body.
        Vec3 radial=system(p)==e.system()?observer(p).subtract(CollisionPhysics.position(b)):new Vec3(0,1,0);
        double radius=Math.max(e.scale()*1_100/4.508364648312666E06,radial.length());
        // The Hill radius is a·∛(m/(3M)), infinite for bodies without a parent; the parent mass is
        // floored at 1e-30 to avoid dividing by zero.
        double hill=e.spec().parent()<0?Double.POSITIVE_INFINITY:saved.catalog().system(e.system()).bodies()
            .get(e.body()).orbitAU()*Math.cbrt(b.mass()/(3*Math.max(1e-30,saved.body(e.system(),e.spec().parent()).mass())));
        // The radius is capped at 40% of the Hill radius. If that leaves less than 1000 × scale
        // blocks, the method fails.
        if(radius>hill*.4) radius=Math.min(e.scale()*1_100/4.508364648312666E06,hill*.4);
        if(radius<e.scale()*1_000/4.508364648312666E06) return false;
        radial = radial.lengthSqr()<1e-24 ? new Vec3(0,1,0) : OrbitalField.unit(radial);
        // The tangent is perpendicular to the radial. The z axis replaces y when the radial is
        // nearly vertical (|y| ≥ 0.9) so the cross product does not vanish.
        Vec3 tangent=radial.cross(Math.abs(radial.y)<.9 ? new Vec3(0,1,0) : new Vec3(0,0,1)).normalize();
        // Huge worlds derive speed from surface gravity (×32, in cosmic units); other worlds use
        // the body's mass.
        double units=blocksPerAU(p), orbitalSpeed=saved.hugeWorld()
            ? OrbitalField.circularSpeedAtSurface(32.0*UniverseRegistry.surfaceGravity(planet)/units,
                e.spec().radiusBlocks()/4.508364648312666E06,radius)
            : OrbitalField.circularSpeed(b.mass(),radius);
        AsteroidTravel.leave(p,null); depart(p); p.getPersistentData().remove("StellarAscentSurfaceSpawnHold");
        tag(p).putInt("System",e.system());
        position(p,CollisionPhysics.position(b).add(radial.scale(radius)));
        velocity(p,CollisionPhysics.velocity(b).add(tangent.scale(orbitalSpeed)));
        // coast() turns the drive off, and on a player already in transit leaves the orbital
        // position and velocity set here.
        coast(p); UniverseService.send(p);
        p.sendSystemMessage(Component.literal(String.format(Locale.ROOT,
            "Circular orbit around %s: radius %.1f blocks, relative speed %.2f blocks/s. Other bodies can perturb this orbit.",
            e.spec().name(),radius*units,orbitalSpeed*units)));
        return true;
    }

    /** Puts the player at rest in coasting flight at the given position of a system. */
    public static void portalInSpace(ServerPlayer p, int system, Vec3 observer) {
        // depart(), then an absolute position in the given system at rest, followed by coast.
        depart(p); tag(p).putInt("System",system); position(p,observer);
        velocity(p,Vec3.ZERO); coast(p); UniverseService.send(p);
    }

    /**
     * Tells the client to leave any planet frame, using the all-zero UUID with the flag off.
     */
    private static void detachClient(ServerPlayer p) { PacketDistributor.sendToPlayer(p,new PlanetFramePacket(new UUID(0,0),false)); }
    /**
     * Empties the input, displacement, odometer, remainder and approach maps for all players at
     * once, and resets the input packet state; persistent NBT is left as it is.
     */
    public static void reset() { INPUT.clear(); DRIVE_STEPS.clear(); DRIVE_METERS.clear(); DEPARTURE_REMAINDER.clear(); APPROACH_ACKS.clear(); SpaceFlightInputPacket.reset(); }
    private UniverseTravel() {}
}
