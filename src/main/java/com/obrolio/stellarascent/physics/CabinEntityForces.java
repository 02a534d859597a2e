/*
 * Keeps loose non-player entities inside a ship cabin moving in that ship's local frame and
 * applies the cabin's acceleration and spin forces to them. Each server entity tick is wrapped:
 * tick and apply move the entity into ship-local coordinates with a null level callback and a
 * velocity in its gravity-oriented frame, the tick itself can route motion through travel and move
 * to collide with cabin geometry, and after converts the result back to world coordinates and
 * restores the callback. Per-entity State in weak maps carries local and world values between
 * ticks. retain keeps chunks with nearby cargo ticking, and missingTicks ticks cargo that the
 * regular loop skipped.
 */
package com.obrolio.stellarascent.physics;

import com.obrolio.stellarascent.mixin.CabinEntityAccess;
import com.obrolio.stellarascent.mixin.CabinEntityManagerAccess;
import com.obrolio.stellarascent.mixin.PortalCollisionStateAccessor;
import com.obrolio.stellarascent.world.ArtificialGravityManipulatorBlockEntity;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.HugeSpacewalk;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.NativeBoatTerrain;
import com.obrolio.stellarascent.world.huge.NativeCorpses;
import com.obrolio.stellarascent.world.huge.NativeTerrainItems;
import com.obrolio.stellarascent.world.huge.RotatingCabin;
import com.obrolio.stellarascent.world.huge.ShipCabin;
import com.obrolio.stellarascent.world.huge.ShipCabinForces;
import com.obrolio.stellarascent.world.huge.ShipCorpses;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.mixinterface.entity.entities_stick_sublevels.EntityStickExtension;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.LivingEntityMovementExtension;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import gravitychanger.api.GravityChangerAPI;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.level.entity.Visibility;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

@EventBusSubscriber(modid = "stellarascent")
public final class CabinEntityForces {
    /**
     * Persistent-data key holding the entity's noGravity flag from before it was first captured,
     * so release can restore it even after a reload.
     */
    private static final String SAVED = "StellarCabinOriginalGravity";

    /**
     * Per-entity tracking for one ship: the gravity settings to restore on release, plus the last
     * ship-local and world position and velocity written by after or joined.
     */
    private static final class State {
        final ServerSubLevel ship;
        final boolean noGravity;
        final Direction down;
        final double strength;
        final ShipCabin.Geometry geometry = new ShipCabin.Geometry();
        /**
         * Ship-local feet position, used to dead-reckon the next tick's local position instead of
         * recomputing it from the moved ship pose.
         */
        Vec3 local;
        /**
         * Velocity relative to the ship in ship-local axes, in blocks per second (tick delta times
         * 20).
         */
        Vec3 relative;
        /**
         * World position and per-tick world velocity at the end of the last local tick; apply
         * treats any difference from these as outside motion to carry into the local frame.
         */
        Vec3 world;
        Vec3 worldVelocity;

        State(ServerSubLevel ship, boolean noGravity, Direction down, double strength) {
            this.ship = ship;
            this.noGravity = noGravity;
            this.down = down;
            this.strength = strength;
        }
    }

    /**
     * Keyed weakly, so an entity that is unloaded and collected drops its state without an
     * explicit release.
     */
    private static final Map<Entity, State> states = new WeakHashMap<>();
    /**
     * Game time of each entity's last Pre tick; missingTicks compares it with the level's time to
     * avoid ticking an entity twice.
     */
    private static final Map<Entity, Long> ticked = new WeakHashMap<>();
    /**
     * Every entity that joined a server level, scanned by retain and missingTicks each server
     * tick.
     */
    private static final Set<Entity> known = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Counts joins only when the system property is set and the call stack contains the named
     * Sable callback class; read through validationNativeDrops.
     */
    private static int nativeDropJoins;
    public static int validationNativeDrops() { return nativeDropJoins; }

    /**
     * Runs last among join handlers so a cancellation by any earlier handler is seen and skipped.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void joined(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || event.isCanceled()) return;
        Entity e = event.getEntity();
        // Recorded before any filter so that retain and missingTicks can still pick the entity up
        // later if it moves into a cabin.
        known.add(e);
        if (NativeTerrainItems.waiting(e)) return;
        if (!mobile(e) || !HugeShipPhysics.active(e.level())) return;
        ServerSubLevel ship = find(e);
        if (ship == null) return;
        if (Boolean.getBoolean("stellarascent.hugeClientTallLanding")
                && StackWalker.getInstance().walk(frames -> frames.anyMatch(frame -> frame.getClassName()
                        .equals("dev.ryanhcode.sable.physics.callback.FragileBlockCallback")))) nativeDropJoins++;
        // Marks cargo before the state exists so retain keeps leasing the chunk.
        e.getPersistentData().putBoolean("StellarCabinCargo", true);
        // The chunk is forced to TICKING right away, so the entity keeps ticking even if no player
        // is close to that chunk.
        lease(e);
        // A saved flag wins over the current noGravity, since a reloaded entity may still have the
        // forced true value apply set.
        State state = new State(ship, e.getPersistentData().contains(SAVED)
                ? e.getPersistentData().getBoolean(SAVED) : e.isNoGravity(),
                GravityChangerAPI.getBaseGravityDirection(e), GravityChangerAPI.getBaseGravityStrength(e));
        // Ship velocity at the entity's point, v = omega x r + linear velocity, with r measured
        // from the ship's pose position.
        Vector3d radius = new Vector3d(e.getX(), e.getY(), e.getZ()).sub(ship.logicalPose().position());
        Vector3d v = new Vector3d(ship.latestAngularVelocity).cross(radius).add(ship.latestLinearVelocity);
        state.local = ship.logicalPose().transformPositionInverse(e.position());
        // A freshly spawned entity (not loaded and not flagged inertial) has its world delta taken
        // as already relative to the ship; otherwise the ship velocity at its point is subtracted
        // to get the relative part.
        state.relative = ship.logicalPose().transformNormalInverse(!event.loadedFromDisk()
                && !e.getPersistentData().getBoolean("StellarItemInertial")
                ? e.getDeltaMovement().scale(20.0)
                : e.getDeltaMovement().scale(20.0).subtract(vec(v)));
        state.world = e.position();
        // For that same fresh case the ship's velocity is then added per tick (times 0.05), so the
        // entity leaves with the ship's motion instead of being left behind.
        if (!event.loadedFromDisk() && !e.getPersistentData().getBoolean("StellarItemInertial"))
            e.setDeltaMovement(e.getDeltaMovement().add(v.x * 0.05, v.y * 0.05, v.z * 0.05));
        state.worldVelocity = e.getDeltaMovement();
        states.put(e, state);
        // Written after the State so a later release or reload restores the pre-capture flag.
        e.getPersistentData().putBoolean(SAVED, state.noGravity);
    }

    public static boolean cargo(Entity e) { return e.getPersistentData().getBoolean("StellarCabinCargo"); }

    /**
     * Moves only the stored world position and velocity of an item from one surface frame to the
     * other, so the next apply's dead-reckoning compares against the rebased values; the entity's
     * own position is not changed here.
     */
    public static void rebaseItem(ItemEntity item, HugeSurfaceFrame from, HugeSurfaceFrame to) {
        State state = states.get(item);
        if (state != null) {
            Vec3 at = state.world;
            Vector3d p = from.transferTo(to, new Vector3d(at.x, at.y, at.z));
            state.world = new Vec3(p.x, p.y, p.z);
            state.worldVelocity = HugeShipPhysics.transferVelocity((ServerLevel) item.level(),
                    from, to, at, state.worldVelocity.scale(20.0)).scale(0.05);
        }
        lease(item);
    }

    /**
     * Moves each non-item entity tracked on this ship from one surface frame to the other,
     * updating both its stored world values and its real position and velocity so the next apply
     * sees no outside displacement.
     */
    public static void rebaseCargo(ServerSubLevel ship, HugeSurfaceFrame from, HugeSurfaceFrame to) {
        // Iterates a copy because leaseAt and setPos run inside the loop while states is weakly
        // keyed.
        for (var entry : List.copyOf(states.entrySet())) {
            Entity e = entry.getKey();
            State state = entry.getValue();
            if (state.ship != ship || e.isRemoved() || e instanceof ItemEntity) continue;
            Vec3 before = state.world;
            Vector3d at = from.transferTo(to, new Vector3d(before.x, before.y, before.z));
            Vec3 velocity = HugeShipPhysics.transferVelocity(ship.getLevel(), from, to, before,
                    state.worldVelocity.scale(20.0)).scale(0.05);
            state.world = new Vec3(at.x, at.y, at.z);
            state.worldVelocity = velocity;
            // Leases the destination chunk before setPos so the entity lands in a chunk that is
            // already ticking.
            leaseAt(e, state.world);
            e.setPos(at.x, at.y, at.z);
            e.setDeltaMovement(velocity);
            // Flags the velocity change as an impulse.
            e.hasImpulse = true;
        }
    }

    /**
     * Excludes players, Create contraptions and seats, hanging entities and display entities; only
     * what passes is captured.
     */
    private static boolean mobile(Entity e) {
        return !(e instanceof Player)
                && !(e instanceof AbstractContraptionEntity)
                && !(e instanceof SeatEntity)
                && !(e instanceof HangingEntity)
                && !(e instanceof Display);
    }

    /**
     * Static maps outlive one server in the same process, so all tracking and the drop counter are
     * reset when a server stops.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        known.clear();
        states.clear();
        ticked.clear();
        localTicks.clear();
        leases.clear();
        nativeDropJoins = 0;
    }

    /**
     * Per level, the chunk keys forced to TICKING visibility; retain is the only place that hands
     * them back.
     */
    private static final Map<ServerLevel, Set<Long>> leases = new IdentityHashMap<>();

    /**
     * Finds the level whose entity manager is the given object and reports whether the chunk is
     * leased there; an unknown manager gives false.
     */
    public static boolean leased(Object manager, ChunkPos pos) {
        for (var e : leases.entrySet())
            if (((CabinEntityManagerAccess) e.getKey()).stellarEntityManager() == manager)
                return e.getValue().contains(pos.toLong());
        return false;
    }

    private static void lease(Entity e) {
        ServerLevel level = (ServerLevel) e.level();
        ChunkPos chunk = e.chunkPosition();
        leases.computeIfAbsent(level, $ -> new HashSet<>()).add(chunk.toLong());
        ((CabinEntityManagerAccess) level).stellarEntityManager().updateChunkStatus(chunk, Visibility.TICKING);
    }

    /** Hold a rebased body by the chunk owning its actual world coordinate. */
    public static void leaseAt(Entity e, Vec3 point) {
        ServerLevel level = (ServerLevel) e.level();
        ChunkPos chunk = new ChunkPos(BlockPos.containing(point));
        leases.computeIfAbsent(level, $ -> new HashSet<>()).add(chunk.toLong());
        ((CabinEntityManagerAccess) level).stellarEntityManager().updateChunkStatus(chunk, Visibility.TICKING);
    }

    /** Keeps the chunks of nearby cabin cargo ticking and hands chunks no longer
      * needed back to their normal visibility. */
    @SubscribeEvent
    public static void retain(ServerTickEvent.Pre event) {
        // Rebuilt from scratch each tick; any leased chunk missing from it is released below.
        IdentityHashMap<ServerLevel, Set<Long>> wanted = new IdentityHashMap<>();
        // Copied because find and lease may add to or mutate tracking while iterating.
        for (Entity e : List.copyOf(known)) {
            if (!mobile(e) || e.isRemoved() || !(e.level() instanceof ServerLevel level)
                    || !HugeShipPhysics.active(level) || !nearby(e, level)) continue;
            // An entity not yet known as cargo or a resident of native terrain, boats or corpses
            // is adopted only if it is standing in some cabin.
            if (!cargo(e) && !NativeTerrainItems.resident(e) && !NativeBoatTerrain.resident(e)
                    && !NativeCorpses.resident(e)) {
                if (find(e) == null) continue;
                e.getPersistentData().putBoolean("StellarCabinCargo", true);
            }
            // The entity's current chunk is what gets wanted, so a body that moved on frees its
            // old chunk on this same pass.
            wanted.computeIfAbsent(level, $ -> new HashSet<>()).add(e.chunkPosition().toLong());
            lease(e);
        }
        for (var entry : leases.entrySet()) {
            var it = entry.getValue().iterator();
            while (it.hasNext()) {
                Long chunk = it.next();
                if (wanted.getOrDefault(entry.getKey(), Set.of()).contains(chunk)) continue;
                ChunkPos pos = new ChunkPos(chunk);
                // Read before removal so visibility can go back to HIDDEN for an unloaded chunk or
                // to the chunk's own full status otherwise.
                LevelChunk existing = entry.getKey().getChunkSource().getChunkNow(pos.x, pos.z);
                it.remove();
                ((CabinEntityManagerAccess) entry.getKey()).stellarEntityManager()
                        .updateChunkStatus(pos, existing == null ? Visibility.HIDDEN
                                : Visibility.fromFullChunkStatus(existing.getFullStatus()));
            }
        }
    }

    /**
     * True when any player in the level is within 256 blocks (65536 squared) of the entity in
     * world space, or, for a player on or interacting with the entity's ship, within 256 blocks in
     * ship-local space.
     */
    private static boolean nearby(Entity entity, ServerLevel level) {
        State state = states.get(entity);
        ServerSubLevel ship = state == null ? null : state.ship;
        // Without cabin state the ship can also come from a stored frame-body id in persistent
        // data.
        if (ship == null && entity.getPersistentData().hasUUID("StellarItemFrameBody")
                && SubLevelContainer.getContainer(level).getSubLevel(
                        entity.getPersistentData().getUUID("StellarItemFrameBody"))
                        instanceof ServerSubLevel nativeBody) ship = nativeBody;
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(entity) < 65536.0) return true;
            // The local comparison is skipped unless the player's interaction ship or tracked or
            // riding sub-level is this ship.
            if (ship == null || ship.isRemoved()) continue;
            if (HugeSpacewalk.interactionShip(player) != ship
                    && Sable.HELPER.getTrackingOrVehicleSubLevel(player) != ship) continue;
            // Prefers the stored local point, then the item's own ship point, and only then
            // transforms the current world position.
            Vec3 local = state != null && state.local != null ? state.local
                    : entity instanceof ItemEntity item ? SpaceItemMotion.point(item, ship)
                    : ship.logicalPose().transformPositionInverse(entity.position());
            Vec3 feet = HugeSpacewalk.cabinFeet(player);
            if (feet == null) feet = ship.logicalPose().transformPositionInverse(player.position());
            if (local.distanceToSqr(feet) < 65536.0) return true;
        }
        return false;
    }

    /**
     * Captured in apply before the tick: the ship, the world position before the local tick, and
     * the entity's real level callback that was swapped out.
     */
    private record LocalTick(ServerSubLevel ship, Vec3 world, EntityInLevelCallback callback) {}

    /**
     * Present only between apply and after within one entity tick; after removes the entry.
     */
    private static final Map<Entity, LocalTick> localTicks = new WeakHashMap<>();

    /** True while the entity is ticking in its ship's local frame. */
    public static boolean localStep(Entity e) { return localTicks.containsKey(e); }
    /**
     * These accessors return null for an entity with no cabin state.
     */
    public static Vec3 localPosition(Entity e) { State s = states.get(e); return s == null ? null : s.local; }
    public static Vec3 localVelocity(Entity e) { State s = states.get(e); return s == null ? null : s.relative; }
    public static ServerSubLevel owner(Entity e) { State s = states.get(e); return s == null ? null : s.ship; }

    /** Drops the entity's cabin tracking after it was teleported. */
    public static void teleported(Entity e) {
        release(e, states.get(e));
        LocalTick local = localTicks.remove(e);
        if (local != null) {
            e.setLevelCallback(local.callback);
            if (e.isRemoved()) local.callback.onRemove(e.getRemovalReason());
            else local.callback.onMove();
        }
        e.getPersistentData().remove("StellarCabinCargo");
    }

    /** Walks a living entity inside the ship's local frame, turning the input by its yaw. */
    public static boolean travel(LivingEntity e, Vec3 input) {
        // Only handles entities currently inside a local tick; false lets the caller run its
        // normal travel.
        if (e.level().isClientSide || !localTicks.containsKey(e)) return false;
        // Longer input is clamped to unit length, shorter input keeps its magnitude.
        if (input.lengthSqr() > 1.0) input = input.normalize();
        double yaw = Math.toRadians(e.getYRot());
        double sine = Math.sin(yaw);
        double cosine = Math.cos(yaw);
        // Rotates input by yaw: x' = x cos - z sin, z' = z cos + x sin; at yaw 90 degrees, forward
        // input (0,0,1) becomes (-1,0,0).
        Vec3 walking = new Vec3(input.x * cosine - input.z * sine, 0.0,
                input.z * cosine + input.x * sine)
                .scale(e.onGround() ? e.getSpeed() * 0.1 : 0.0);
        move(e, e.getDeltaMovement().add(walking));
        // Ground friction keeps 60 percent of horizontal speed per tick and leaves the vertical
        // part.
        if (e.onGround()) {
            Vec3 v = e.getDeltaMovement();
            e.setDeltaMovement(v.x() * 0.6, v.y(), v.z() * 0.6);
        }
        e.calculateEntityAnimation(false);
        return true;
    }

    /** Moves the entity one tick against the cabin's geometry in its gravity-oriented
      * frame while it is held in the ship's local frame. */
    public static boolean move(Entity e, Vec3 movement) {
        // The delta movement here is in the gravity-oriented frame set by apply; q rotates it into
        // ship-local axes.
        if (e.level().isClientSide) return false;
        LocalTick local = localTicks.get(e);
        State state = states.get(e);
        if (local != null && state != null) {
            Direction down = GravityChangerAPI.getGravityDirection(e);
            Quaterniond q = GravityCollisionFrame.orientation(down);
            // Converted to blocks per second, the unit the collision step works in.
            Vec3 velocity = rotate(q, movement).scale(20.0);
            Vec3 feet = e.position();
            // Cabin geometry is sampled around the feet and the point reached after one tick
            // (velocity times 0.05).
            CabinCollision.Step step = OrientedCabinCollision.walk(feet, velocity, e.getBbWidth(),
                    e.getBbHeight(), state.geometry.at(local.ship, feet, feet.add(velocity.scale(0.05)),
                            e.getBbWidth(), e.getBbHeight()), down, e.onGround());
            e.setPos(step.point());
            // The achieved displacement is turned back into the gravity frame so it can be
            // compared axis by axis with the requested movement.
            Vec3 actual = rotate(new Quaterniond(q).conjugate(), step.point().subtract(feet));
            // Any axis that moved more than 1e-7 blocks less or more than asked counts as a
            // collision; y is the vertical axis of the gravity frame.
            e.horizontalCollision = Math.abs(actual.x - movement.x) > 1.0e-7
                    || Math.abs(actual.z - movement.z) > 1.0e-7;
            e.verticalCollision = Math.abs(actual.y - movement.y) > 1.0e-7;
            e.verticalCollisionBelow = step.grounded();
            e.setOnGround(step.grounded());
            // Stored back per tick in the gravity frame, matching what the rest of the tick
            // expects.
            e.setDeltaMovement(rotate(new Quaterniond(q).conjugate(), step.velocity()).scale(0.05));
            return true;
        }
        return false;
    }

    public static boolean active(Entity entity) { return !entity.level().isClientSide && states.containsKey(entity); }

    /**
     * Runs first among tick handlers so the entity is already in local coordinates when other
     * handlers and the tick see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(EntityTickEvent.Pre event) {
        Entity e = event.getEntity();
        // Game time is recorded even when apply then declines, so missingTicks never ticks this
        // entity a second time that tick.
        if (!e.level().isClientSide) ticked.put(e, e.level().getGameTime());
        apply(e);
    }

    /** Ticks cabin entities that the regular entity tick skipped this game tick. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void missingTicks(ServerTickEvent.Post event) {
        // Runs after the server tick, when every regular entity tick of this tick has already
        // fired its Pre event.
        for (ServerLevel level : event.getServer().getAllLevels()) {
            if (!HugeShipPhysics.active(level)) continue;
            for (Entity e : List.copyOf(known)) {
                // Skips passengers, frozen entities and any entity whose Pre handler already ran
                // at this game time.
                if (e.level() != level || !mobile(e) || e.isRemoved() || e.isPassenger()
                        || ticked.getOrDefault(e, -1L) == level.getGameTime()
                        || level.tickRateManager().isEntityFrozen(e)) continue;
                // An entity is ticked if it has state or stands in a cabin, or if it is resident
                // cargo (items flagged cargo or native terrain, boats, corpses) near a player.
                if (!states.containsKey(e) && find(e) == null
                        && !((e instanceof ItemEntity && (cargo(e) || NativeTerrainItems.resident(e))
                                || NativeBoatTerrain.resident(e) || NativeCorpses.resident(e))
                                && nearby(e, level))) continue;
                // Goes through the level's guarded tick, so the Pre and Post events fire and apply
                // and after wrap this tick too.
                level.guardEntityTick(level::tickNonPassenger, e);
            }
        }
    }

    /**
     * Returns the ship whose cabin contains the entity, or null.
     */
    private static ServerSubLevel find(Entity e) {
        // A corpse's own ship is checked first using the feet point.
        ServerSubLevel corpseShip = ShipCorpses.ship(e);
        if (corpseShip != null && ShipCabin.inside(corpseShip, corpseShip.logicalPose()
                .transformPositionInverse(e.position()))) return corpseShip;
        SubLevelContainer container = SubLevelContainer.getContainer((Level) e.level());
        if (container == null) return null;
        // For other sub-levels the first that is not removed or protected and has the entity's
        // mid-height point in its interior wins.
        for (SubLevel sub : container.getAllSubLevels()) {
            if (!(sub instanceof ServerSubLevel s) || s.isRemoved() || CelestialProtection.protectedBody(s)) continue;
            Vec3 feet = s.logicalPose().transformPositionInverse(e.position());
            if (ShipCabin.interior(s, feet.add(0.0, e.getBbHeight() * 0.5, 0.0))) return s;
        }
        return null;
    }

    /** Returns the entity from the ship's local frame to world coordinates after its tick. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void after(EntityTickEvent.Post event) {
        Entity e = event.getEntity();
        if (e.level().isClientSide) return;
        // Removing here means a second Post for the same tick does nothing.
        LocalTick local = localTicks.remove(e);
        if (local == null) return;
        ServerSubLevel ship = local.ship;
        Vec3 point = e.position();
        // Delta movement is still in the gravity frame; this turns it into ship-local axes.
        Vec3 v = rotate(GravityCollisionFrame.orientation(GravityChangerAPI.getGravityDirection(e)),
                e.getDeltaMovement());
        // Ship velocity at the entity's point, added per tick below so the entity carries the
        // ship's motion into world space.
        Vector3d carried = Sable.HELPER.getVelocity(e.level(), ship, new Vector3d(point.x, point.y, point.z), new Vector3d());
        Vec3 scene = ship.logicalPose().transformPosition(point);
        // Leases the target chunk before the real callback sees the move, then again by chunk
        // position once the entity stands there.
        leaseAt(e, scene);
        e.setPos(scene);
        lease(e);
        // Restored before onMove so the entity's section tracking updates to the world position,
        // or the removal is reported if the tick removed it.
        e.setLevelCallback(local.callback);
        if (e.isRemoved()) local.callback.onRemove(e.getRemovalReason());
        else local.callback.onMove();
        e.setDeltaMovement(ship.logicalPose().transformNormal(v)
                .add(carried.x * 0.05, carried.y * 0.05, carried.z * 0.05));
        State state = states.get(e);
        if (state != null) {
            state.local = point;
            state.relative = v.scale(20.0);
            state.world = e.position();
            state.worldVelocity = e.getDeltaMovement();
        }
        // Previous positions are set to the world position before the tick so the tick reads as
        // world travel from where it started.
        e.xo = e.xOld = local.world.x;
        e.yo = e.yOld = local.world.y;
        e.zo = e.zOld = local.world.z;
        ((EntityMovementExtension) e).sable$setTrackingSubLevel(ship);
        if (e instanceof ItemEntity item) SpaceItemMotion.sync(item, ship);
    }

    /**
     * Public, and also called from tick for every entity; on the client or for waiting native
     * items it does nothing.
     */
    public static void apply(Entity e) {
        if (e.level().isClientSide || !mobile(e) || NativeTerrainItems.waiting(e)) return;
        State old = states.get(e);
        if (e.isRemoved() || e.isPassenger() || !HugeShipPhysics.active(e.level())) {
            release(e, old);
            return;
        }
        // Keeps the previous ship while it exists, else searches anew.
        ServerSubLevel ship = old != null && !old.ship.isRemoved() ? old.ship : find(e);
        if (ship == null || ship.isRemoved() || CelestialProtection.protectedBody(ship)) {
            release(e, old);
            return;
        }
        // A different ship means the old state, saved gravity and local values belong elsewhere
        // and are released first.
        if (old != null && old.ship != ship) {
            release(e, old);
            old = null;
        }
        Vec3 world = e.position();
        // With a stored local point, only displacement made by other code since after is added,
        // rotated into ship axes, so the ship's own pose change between ticks does not move the
        // entity within the cabin.
        Vec3 feet = old == null || old.local == null ? ship.logicalPose().transformPositionInverse(world)
                : old.local.add(ship.logicalPose().transformNormalInverse(world.subtract(old.world)));
        if (!ShipCabin.inside(ship, feet)) {
            release(e, old);
            return;
        }

        // Velocity is dead-reckoned the same way: stored relative velocity plus any change to the
        // world delta since after, times 20.
        Vec3 incoming = old == null || old.relative == null
                ? RotatingCabin.relative(ship, world, e.getDeltaMovement().scale(20.0))
                : old.relative.add(ship.logicalPose().transformNormalInverse(
                        e.getDeltaMovement().subtract(old.worldVelocity)).scale(20.0));
        e.getPersistentData().putBoolean("StellarCabinCargo", true);
        localTicks.put(e, new LocalTick(ship, world, ((CabinEntityAccess) e).stellarLevelCallback()));
        // With a null callback, moves made while in local coordinates do not update the entity's
        // world section tracking.
        e.setLevelCallback(EntityInLevelCallback.NULL);
        ((EntityStickExtension) e).sable$setPlotPosition(null);
        ((EntityMovementExtension) e).sable$setTrackingSubLevel(null);
        ((PortalCollisionStateAccessor) e).stellarAscent$collisionInfo(null);
        if (e instanceof LivingEntity)
            ((LivingEntityMovementExtension) e).sable$getInheritedVelocity().zero();
        // Sable stick, tracking and inherited velocity and portal collision info are cleared first
        // so nothing mixes world-frame data into the local tick.
        e.setPos(feet);
        // Velocity enters the tick in the gravity-oriented frame, per tick, which move and travel
        // expect.
        e.setDeltaMovement(rotate(GravityCollisionFrame.orientation(
                GravityChangerAPI.getGravityDirection(e)).conjugate(), incoming).scale(0.05));
        // Previous positions match the local feet so the tick does not see a jump from world to
        // local coordinates.
        e.xo = e.xOld = feet.x;
        e.yo = e.yOld = feet.y;
        e.zo = e.zOld = feet.z;

        if (old == null) {
            boolean original = e.getPersistentData().contains(SAVED)
                    ? e.getPersistentData().getBoolean(SAVED) : e.isNoGravity();
            old = new State(ship, original, GravityChangerAPI.getBaseGravityDirection(e),
                    GravityChangerAPI.getBaseGravityStrength(e));
            states.put(e, old);
            e.getPersistentData().putBoolean(SAVED, original);
        }
        // Vanilla gravity is off during cabin ticks; the cabin forces below supply the
        // acceleration instead.
        e.setNoGravity(true);
        e.fallDistance = 0.0F;
        Direction direction = GravityChangerAPI.getGravityDirection(e);
        // Reads the velocity just set back into ship-local axes, per second.
        Vec3 relative = rotate(GravityCollisionFrame.orientation(direction), e.getDeltaMovement()).scale(20.0);
        Quaterniond inverse = new Quaterniond(ship.logicalPose().orientation()).conjugate();
        Vector3d proper = ShipCabinForces.sample(ship, new Vector3d());
        Vector3d alpha = ShipCabinForces.angularAcceleration(ship);
        // A disabled manipulator zeroes proper acceleration, angular acceleration and, below,
        // spin.
        boolean suppress = ArtificialGravityManipulatorBlockEntity.disabled(ship);
        if (suppress) {
            proper = new Vector3d();
            alpha.zero();
        }
        // Covers a sample that returned null when not suppressed.
        if (proper == null) proper = new Vector3d();
        inverse.transform(proper);
        inverse.transform(alpha);
        Vector3d pivot = ship.logicalPose().rotationPoint();
        // Lever arm from the pose's rotation point to the entity's mid-height.
        Vec3 radius = e.position().add(0.0, e.getBbHeight() * 0.5, 0.0)
                .subtract(pivot.x(), pivot.y(), pivot.z());
        Vec3 omega = suppress ? Vec3.ZERO : RotatingCabin.omega(ship);
        Vec3 force = CabinDynamics.force(Vec3.ZERO, vec(proper), omega, vec(alpha), radius);
        // Gravity is only reoriented for living entities that allow it, and only when the force
        // exceeds 0.1 (squared length above 0.01).
        if (e instanceof LivingEntity && GravityChangerAPI.canChangeGravity(e) && force.lengthSqr() > 0.01) {
            Direction down = SpinGravity.down(force, direction);
            if (down != direction) {
                // The new down may be replaced by safeDown after checking the cabin geometry at
                // the current spot.
                down = OrientedCabinCollision.safeDown(e.position(), e.getBbWidth(), e.getBbHeight(),
                        old.geometry.at(ship, e.position(), e.position(), e.getBbWidth(), e.getBbHeight()),
                        direction, down);
                Vec3 next = SpinGravity.reorient(e.position(), direction, down, e.getBbHeight());
                GravityChangerAPI.setBaseGravityDirection(e, down);
                e.setPos(next);
                direction = down;
            }
        }
        // Advances the ship-local velocity one step under the cabin forces, then rotates it into
        // the possibly new gravity frame.
        relative = CabinDynamics.step(relative, Vec3.ZERO, vec(proper), omega, vec(alpha), radius);
        e.setDeltaMovement(rotate(GravityCollisionFrame.orientation(direction).conjugate(), relative).scale(0.05));
        // Impulse is flagged on even tick counts only.
        if (e.tickCount % 2 == 0) e.hasImpulse = true;
    }

    /**
     * Restores the entity's pre-capture noGravity and, if allowed, its base gravity direction and
     * strength; with no state only a saved noGravity flag is restored and cleared.
     */
    private static void release(Entity e, State state) {
        if (state == null) {
            if (e.getPersistentData().contains(SAVED)) {
                e.setNoGravity(e.getPersistentData().getBoolean(SAVED));
                e.getPersistentData().remove(SAVED);
            }
            return;
        }
        states.remove(e);
        e.setNoGravity(state.noGravity);
        e.getPersistentData().remove(SAVED);
        if (e instanceof ItemEntity) {
            // Free the item from Sable's plot and sub-level tracking.
            ((EntityStickExtension) e).sable$setPlotPosition(null);
            ((EntityMovementExtension) e).sable$setTrackingSubLevel(null);
        }
        // Gravity is only restored where the API allows changing it, matching where apply may have
        // changed it.
        if (GravityChangerAPI.canChangeGravity(e)) {
            GravityChangerAPI.setBaseGravityDirection(e, state.down);
            GravityChangerAPI.setBaseGravityStrength(e, state.strength);
        }
    }

    private static Vec3 vec(Vector3dc p) { return new Vec3(p.x(), p.y(), p.z()); }
    /**
     * Rotates a vector by q without changing the input.
     */
    private static Vec3 rotate(Quaterniondc q, Vec3 p) {
        return vec(q.transform(new Vector3d(p.x, p.y, p.z)));
    }
}
