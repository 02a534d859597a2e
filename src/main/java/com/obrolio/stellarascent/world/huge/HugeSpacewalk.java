/*
 * Keeps server-side spacewalk state for each player: either floating free near a ship, or carried
 * inside a ship cabin or on a deck in ship-local coordinates. State is created by begin,
 * restorePassenger and the drift check in tick. tick then advances it each server tick, and may
 * release the player into free flight, end the walk, or hand the player to a planet surface. While
 * carried, the body is stored as ship-local feet plus a ship-relative velocity, and the world
 * position is rebuilt from the ship's logical pose. Client reports are accepted only within speed,
 * distance and collision limits. Each change is mirrored to the client through
 * SpacewalkStatePacket with an integer mode.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.CabinMotionPacket;
import com.obrolio.stellarascent.network.SpacewalkStatePacket;
import com.obrolio.stellarascent.physics.CabinCollision;
import com.obrolio.stellarascent.physics.CabinFloorPolicy;
import com.obrolio.stellarascent.physics.CabinOccupancy;
import com.obrolio.stellarascent.physics.CabinVolume;
import com.obrolio.stellarascent.physics.GravityCollisionFrame;
import com.obrolio.stellarascent.physics.HeldHandleCollision;
import com.obrolio.stellarascent.physics.OrientedCabinCollision;
import com.obrolio.stellarascent.physics.PassiveSpaceContact;
import com.obrolio.stellarascent.physics.PlayerCollisionShape;
import com.obrolio.stellarascent.physics.SeatReleaseContact;
import com.obrolio.stellarascent.physics.SpacewalkMomentum;
import com.obrolio.stellarascent.physics.SpinGravity;
import com.obrolio.stellarascent.physics.SurfaceCabinExit;
import com.obrolio.stellarascent.physics.TetherConstraint;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import gravitychanger.api.GravityChangerAPI;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class HugeSpacewalk {
    /**
     * Persistent-data keys for a carried player. SAVED_SHIP holds the ship UUID and SAVED_LOCAL
     * holds a compound of ship-local X, Y and Z feet. tryRestore acts only when both keys are
     * present.
     */
    private static final String SAVED_SHIP = "StellarCabinShip";
    private static final String SAVED_LOCAL = "StellarCabinLocal";

    /**
     * One entry per player UUID, shared by every static method here and emptied by reset. Entries
     * also record the ServerPlayer object, and most readers compare it by reference, so an entry
     * left from an earlier player object counts as inactive.
     */
    private static final Map<UUID, State> states = new HashMap<>();

    private HugeSpacewalk() {
    }

    /**
     * Mutable walk state. cabin null means floating free. A non-null cabin, even an empty one,
     * means carried. While carried, local and relative describe the body in ship space, and
     * velocity is re-derived from them each tick.
     */
    private static final class State {
        final ServerPlayer player;
        final ServerSubLevel ship;
        /**
         * Not final because rebase and gatewayTransfer move the player into another frame.
         */
        UUID frame;
        Vec3 velocity;
        Vec3 acceleration = Vec3.ZERO;
        /**
         * Game time of the last accepted client report. report and cabinReport use it to measure
         * elapsed time.
         */
        long lastReport;
        /**
         * Game time the player was last inside the ship's padded bounds. nearbyShip keeps the ship
         * for 40 ticks after this.
         */
        long lastNear;
        /**
         * Client-supplied body orientation accepted by cabinReport. When null, the orientation is
         * derived from down through GravityCollisionFrame.orientation.
         */
        Quaterniond pose;
        /**
         * Consecutive ticks the carried body has matched the planet surface's motion. It resets to
         * zero on any tick that does not match.
         */
        int settledTicks;
        /**
         * Grows by 5 on each fifth-tick sample that shows touchdown, and drops to zero otherwise.
         */
        int touchdownTicks;
        /**
         * Room the player occupies. begin, tick and restorePassenger substitute an empty
         * CabinVolume when no room is found, so the player still counts as carried.
         */
        CabinVolume cabin;
        /**
         * When true, the player counts as carried and collides with ShipDeck shapes instead of
         * cabin geometry.
         */
        boolean deck;
        /**
         * Whether a real cabin room was found. tick rechecks this every fifth tick from the eye
         * point.
         */
        boolean sealed;
        /**
         * Floor direction in ship axes. It is used for the body box, for eye and centre offsets,
         * and for re-expressing feet.
         */
        Direction down = Direction.DOWN;
        /**
         * Ship-local feet point while carried. It is the authoritative position, and the world
         * position is derived from it.
         */
        Vec3 local;
        /**
         * Velocity relative to the ship, in ship axes. The ship's own point velocity is added on
         * top of it to get world velocity.
         */
        Vec3 relative = Vec3.ZERO;
        final ShipCabin.Geometry geometry = new ShipCabin.Geometry();
        /**
         * Collision shapes cached by the last cabinReport or deck refresh. tick's surface handoff
         * reads them.
         */
        List<VoxelShape> shapes = List.of();

        /**
         * Both timestamps start at creation, so a new state accepts reports only from a later tick
         * and counts as near its ship immediately.
         */
        State(ServerPlayer player, ServerSubLevel ship, UUID frame, Vec3 velocity) {
            this.player = player;
            this.ship = ship;
            this.frame = frame;
            this.velocity = velocity;
            this.lastReport = player.level().getGameTime();
            this.lastNear = this.lastReport;
        }
    }

    /** Starts a spacewalk from the player's current position. */
    public static void begin(ServerPlayer player, ServerSubLevel ship, Vec3 velocity) {
        // With no pre-dismount point, begin converts the player's current world position into
        // ship-local feet.
        begin(player, ship, velocity, null);
    }

    /**
     * Starts a space-capable frame.  When {@code beforeDismount} is supplied it is treated as the ship-local
     * feet point taken before dismounting.
     */
    public static void begin(
            ServerPlayer player, ServerSubLevel ship, Vec3 velocity, @Nullable Vec3 beforeDismount
    ) {
        // Delegates with footContact false.
        begin(player, ship, velocity, beforeDismount, false);
    }

    /**
     * Creates a state, and for a dismount places the body at a clear ship-local point before
     * storing and announcing it. Returning early at any check leaves the states map untouched.
     */
    private static void begin(
            ServerPlayer player, ServerSubLevel ship, Vec3 velocity, @Nullable Vec3 beforeDismount,
            boolean footContact
    ) {
        // Players who are riding, dead, outside a huge-world frame, attached to a removed ship, or
        // moving at a non-finite velocity get no state.
        UUID frame = HugeWorldRuntime.frameId(player);
        if (player.isPassenger() || !player.isAlive() || frame == null || ship.isRemoved()
                || !SpacewalkMomentum.finite(velocity)) {
            return;
        }
        State current = states.get(player.getUUID());
        // A player already active on this same ship keeps the existing state, so calling begin
        // again does not restart the walk.
        if (current != null && current.player == player && current.ship == ship && active(player)) return;
        // beforeDismount is already ship-local. Otherwise the world feet are mapped through the
        // inverse of the ship's logical pose.
        Vec3 localFeet = beforeDismount == null ? ship.logicalPose().transformPositionInverse(player.position()) : beforeDismount;
        Optional<CabinVolume> cabin = ShipCabin.dismountRoom(ship, localFeet, player.getDimensions(Pose.STANDING).height());
        State state = new State(player, ship, frame, velocity);
        boolean landedAtVehicleRelease = false;
        // The body is relocated only for a dismount, meaning a pre-dismount point was given or a
        // room was found. Otherwise cabin stays null and the player starts floating free.
        boolean dismount = beforeDismount != null || cabin.isPresent();
        if (dismount) {
            double width = PlayerCollisionShape.width(player.getBbWidth());
            double height = player.getDimensions(Pose.STANDING).height();
            // Use the spin load's floor when it is at least standard gravity.
            Vec3 load = RotatingCabin.force(ship, localFeet);
            state.down = SpinGravity.strongest(load) >= SpinGravity.standard() ? SpinGravity.down(load) : Direction.DOWN;
            // Re-express the feet point in the selected floor frame.
            Vec3 source = SpinGravity.reorient(localFeet, Direction.DOWN, state.down, height);
            // The release search runs first in the spin floor frame.
            Vec3 releaseFeet = releaseClearPoint(ship, cabin.orElse(null), source, width, height, state.down, state.geometry);
            // If the spin frame has no clear point, the search is retried with a normal downward
            // floor from the untransformed feet.
            if (releaseFeet == null) {
                state.down = Direction.DOWN;
                releaseFeet = releaseClearPoint(ship, cabin.orElse(null), localFeet, width, height, state.down, state.geometry);
            }
            // With no clear point in either frame, begin gives up without storing state or moving
            // the player.
            if (releaseFeet == null) return;
            // Only a real dismount under at least standard spin gravity looks for a contact
            // surface. The search reaches up to 6 blocks toward the floor, inside a box padded by
            // 2 blocks in width and height.
            if (beforeDismount != null && SpinGravity.strongest(load) >= SpinGravity.standard()) {
                Vec3 floor = Vec3.atLowerCornerOf(state.down.getNormal());
                Direction release = state.down;
                List<VoxelShape> releaseSupports = state.geometry.at(
                        ship, releaseFeet, releaseFeet.add(floor.scale(6.0)), width + 2.0, height + 2.0
                );
                Vec3 contact = SeatReleaseContact.find(
                        releaseFeet, width, height, release, releaseSupports,
                        feet -> {
                            // A candidate contact is rejected if the block 0.05 below the feet
                            // along the floor is a seat. It must also lie inside the ship, with
                            // the eye at 0.8 of the height above it inside the room's air whenever
                            // a room exists.
                            BlockPos below = BlockPos.containing(feet.add(floor.scale(0.05)));
                            if (ship.getLevel().getBlockState(below).getBlock() instanceof SeatBlock) return false;
                            Vec3 eye = feet.add(floor.scale(-height * 0.8));
                            return ShipCabin.inside(ship, feet)
                                    && (cabin.isEmpty() || cabin.get().air().contains(BlockPos.containing(eye)));
                        }
                );
                if (contact != null) {
                    releaseFeet = contact;
                    landedAtVehicleRelease = true;
                }
            }
            // No room still produces an empty volume, so the dismounted player counts as carried.
            // sealed stays false to mark the case.
            state.cabin = cabin.orElseGet(() -> new CabinVolume(java.util.Set.of(), java.util.Set.of()));
            state.sealed = cabin.isPresent();
            state.local = releaseFeet;
            state.relative = Vec3.ZERO;
            // The chosen ship-local feet are turned back into world coordinates for the teleport.
            Vec3 world = ship.logicalPose().transformPosition(releaseFeet);
            player.teleportTo(world.x, world.y, world.z);
        }
        // Creative flight is switched off only for a real dismount, since flying players are ended
        // by tick anyway.
        if (beforeDismount != null && player.isCreative() && player.getAbilities().flying) { player.getAbilities().flying = false; player.onUpdateAbilities(); }
        states.put(player.getUUID(), state);
        // saveAnchor writes persistent data only when the state is carried, so a free walk leaves
        // no restore point.
        saveAnchor(player, state);
        // Acceleration is sampled at the position after any teleport.
        state.acceleration = HugeShipPhysics.acceleration(player.level(), player.position(), velocity, frame);
        ((EntityMovementExtension) player).sable$setTrackingSubLevel(null);
        // A player placed on a release contact starts at rest and grounded. Anyone else keeps one
        // tick's share of the per-second velocity.
        player.setDeltaMovement(landedAtVehicleRelease ? Vec3.ZERO : velocity.scale(0.05));
        player.fallDistance = 0.0F;
        if (landedAtVehicleRelease) {
            player.setOnGround(true);
            player.setNoGravity(true);
        }
        Vector3d local = ship.logicalPose().transformPositionInverse(
                new Vector3d(player.getX(), player.getY(), player.getZ()));
        // Mode trace: a null cabin gives 0. A landed release gives 9 if sealed and 8 if not. Any
        // other dismount gives 5 if sealed and 3 if not. For example, an unsealed seat release
        // with a contact found gives 8.
        int mode = state.cabin == null ? 0 : landedAtVehicleRelease ? state.sealed ? 9 : 8 : state.sealed ? 5 : 3;
        // A free player reports the ship-local form of its world position. A carried one reports
        // state.local and the spin force at that point.
        PacketDistributor.sendToPlayer(player, new SpacewalkStatePacket(frame, ship.getUniqueId(), velocity,
                state.acceleration, state.cabin == null
                ? new Vec3(local.x, local.y, local.z) : state.local, mode, clock(player),
                state.relative, state.down, state.cabin == null ? Vec3.ZERO : RotatingCabin.force(ship, state.local)));
        StellarAscent.LOGGER.info("Unseated ship occupant: ship={} sealedCabin={} pressure={}",
                ship.getUniqueId(), state.cabin != null, HugeShipPhysics.pressure(player.level(), player.position(), frame));
    }

    /**
     * Finds the nearest offset from {@code start} that is inside the ship and leaves the body clear of the
     * local collision shapes.
     */
    private static @Nullable Vec3 releaseClearPoint(
            ServerSubLevel ship, @Nullable CabinVolume cabin, @Nullable Vec3 start, double width, double height,
            Direction down, ShipCabin.Geometry geometry
    ) {
        // A null start means no candidate exists.
        if (start == null) return null;
        // There are 15 offsets per axis, nearest first, so up to 3375 candidate points are tested
        // within 2 blocks of start.
        double[] offsets = {0.0, .125, -.125, .25, -.25, .5, -.5, .75, -.75, 1.0, -1.0, 1.5, -1.5, 2.0, -2.0};
        Vec3 best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        // Keeps the candidate with the smallest squared offset. A point not strictly closer than
        // the current best is skipped, so ties keep the first one found in loop order. For
        // example, (0.125, 0, 0) at 0.015625 beats (0.25, 0, 0) at 0.0625.
        for (double x : offsets) for (double y : offsets) for (double z : offsets) {
            double distance = x * x + y * y + z * z;
            if (distance >= bestDistance) continue;
            Vec3 point = start.add(x, y, z);
            if (!ShipCabin.inside(ship, point)) continue;
            // The eye sits 0.8 of the body height opposite the floor direction. It is checked
            // against the room's air when a room exists.
            Vec3 eye = point.add(Vec3.atLowerCornerOf(down.getOpposite().getNormal()).scale(height * .8));
            // The eye must stay within the cabin's air.
            if (cabin != null && !cabin.air().contains(BlockPos.containing(eye))) continue;
            List<VoxelShape> shapes = geometry.at(ship, point, point, width, height);
            // The body box is centred half a height above the feet and oriented to the floor, then
            // tested against the ship shapes near the point.
            Vec3 centre = point.add(Vec3.atLowerCornerOf(down.getOpposite().getNormal()).scale(height * .5));
            if (PlayerCollisionShape.clear(PlayerCollisionShape.centered(centre, width, height,
                    GravityCollisionFrame.orientation(down)), shapes)) {
                best = point;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** Whether the player is carried in a cabin or on a ship deck. */
    public static boolean cabin(ServerPlayer player) {
        // active() is evaluated first and returns false for a missing entry, so the state fields
        // are read only when an entry exists.
        State state = states.get(player.getUUID());
        return active(player) && (state.cabin != null || state.deck);
    }

    /** Whether the player is carried on a ship deck. */
    public static boolean deck(ServerPlayer player) {
        State state = states.get(player.getUUID());
        return active(player) && state.deck;
    }

    /**
     * Null unless the player is carried. The point is ship-local.
     */
    public static @Nullable Vec3 cabinFeet(ServerPlayer player) {
        State state = states.get(player.getUUID());
        return cabin(player) ? state.local : null;
    }

    /**
     * Ship-local box of the carried body, centred half a standing height above the feet. A stored
     * pose overrides the floor-derived orientation.
     */
    static @Nullable net.minecraft.world.phys.AABB cabinBounds(ServerPlayer player) {
        State state = states.get(player.getUUID());
        if (!cabin(player)) return null;
        double height = player.getDimensions(Pose.STANDING).height();
        Vec3 centre = state.local.add(Vec3.atLowerCornerOf(state.down.getOpposite().getNormal()).scale(height * .5));
        return PlayerCollisionShape.centered(centre, player.getBbWidth(), height,
                state.pose == null ? GravityCollisionFrame.orientation(state.down) : state.pose);
    }

    /**
     * Requires the stored player object to be this exact instance. Riding, sleeping or dead
     * players are never active.
     */
    public static boolean active(ServerPlayer player) {
        State state = states.get(player.getUUID());
        return state != null && state.player == player && !player.isPassenger()
                && !player.isSleeping() && player.isAlive();
    }

    /**
     * Returns the stored velocity even when the state is no longer active. Zero is returned when
     * there is no state.
     */
    public static Vec3 velocity(ServerPlayer player) {
        State state = states.get(player.getUUID());
        return state == null ? Vec3.ZERO : state.velocity;
    }

    /**
     * World-space eye point, look direction and velocity for something leaving the player's hand.
     */
    public record ThrowFrame(Vec3 eye, Vec3 direction, Vec3 velocity) {}

    @Nullable
    public static ThrowFrame throwFrame(ServerPlayer player) {
        // Returns null without an active state.
        State state = states.get(player.getUUID());
        if (state == null || !active(player)) return null;
        // A free player uses the vanilla eye and look together with the walk velocity.
        if (!cabin(player)) {
            return new ThrowFrame(player.getEyePosition(), player.getLookAngle(), state.velocity);
        }

        // The carried eye is rebuilt in ship space. It is half a height from the feet along up to
        // the body centre, then eyeHeight minus that half height along the body's own up axis.
        double centreToEyes = player.getDimensions(Pose.STANDING).height() * .5;
        Quaterniond local = state.pose == null
                ? GravityCollisionFrame.orientation(state.down) : new Quaterniond(state.pose);
        Vec3 centre = state.local.add(
                Vec3.atLowerCornerOf(state.down.getOpposite().getNormal()).scale(centreToEyes));
        Vec3 shipEye = centre.add(UniverseTravel.rotate(local,
                new Vec3(0.0, player.getEyeHeight() - centreToEyes, 0.0)));
        Vec3 eye = state.ship.logicalPose().transformPosition(shipEye);
        // With a stored pose, the client look is used as is. Otherwise the look is rotated by the
        // ship orientation composed with the floor orientation.
        Vec3 look = state.pose != null ? player.getLookAngle() : UniverseTravel.rotate(
                new Quaterniond(state.ship.logicalPose().orientation()).mul(local), player.getLookAngle());
        // Motion is the ship's velocity at the eye point plus the relative velocity turned into
        // world axes.
        org.joml.Vector3d physicsVelocity = Sable.HELPER.getVelocity(
                player.level(), state.ship, new org.joml.Vector3d(shipEye.x, shipEye.y, shipEye.z),
                new org.joml.Vector3d());
        Vec3 motion = state.ship.logicalPose().transformNormal(state.relative)
                .add(physicsVelocity.x, physicsVelocity.y, physicsVelocity.z);
        return new ThrowFrame(eye, look, motion);
    }

    /** Directly constrains the owning walking/cabin body without making it a passenger. */
    public static boolean tether(ServerPlayer player, ServerSubLevel ship, Vec3 local, double maxLength) {
        // Only an active walk on the given ship can be tethered.
        State state = states.get(player.getUUID());
        if (state == null || state.ship != ship || !active(player)) return false;
        // When carried, the constraint acts on the ship-relative velocity at the body centre. The
        // anchor is ship-local with zero velocity, because both ends share the ship frame.
        if (state.cabin != null || state.deck) {
            double height = player.getDimensions(Pose.STANDING).height();
            Vec3 centre = state.local
                    .add(Vec3.atLowerCornerOf(state.down.getOpposite().getNormal()).scale(height * .5));
            state.relative = TetherConstraint.velocity(centre, state.relative, local, Vec3.ZERO, maxLength);
            return true;
        }
        // When free, the anchor is moved to world space with the ship's velocity there. The body
        // centre is taken half the bounding height above the feet.
        Vec3 anchor = ship.logicalPose().transformPosition(local);
        org.joml.Vector3d physicsVelocity = Sable.HELPER.getVelocity(
                player.level(), ship, new org.joml.Vector3d(local.x, local.y, local.z), new org.joml.Vector3d());
        state.velocity = TetherConstraint.velocity(
                player.position().add(0.0, player.getBbHeight() * 0.5, 0.0),
                state.velocity, anchor, new Vec3(physicsVelocity.x, physicsVelocity.y, physicsVelocity.z),
                maxLength);
        // The constrained per-second velocity is applied as one tick of movement.
        player.setDeltaMovement(state.velocity.scale(0.05));
        return true;
    }

    /** Current ship-local body centre, whether or not the player is inside a cabin. */
    public static Vec3 harnessLocal(ServerPlayer player, ServerSubLevel ship) {
        // A carried player on this ship gets its stored feet plus half the bounding height along
        // up. Anyone else has its world centre mapped into the ship frame.
        State state = states.get(player.getUUID());
        if (state != null && state.ship == ship && cabin(player)) {
            return state.local.add(Vec3.atLowerCornerOf(state.down.getOpposite().getNormal())
                    .scale(player.getBbHeight() * .5));
        }
        return ship.logicalPose().transformPositionInverse(
                player.position().add(0.0, player.getBbHeight() * 0.5, 0.0));
    }

    /** Ship the player is carried by or has recently been near. */
    @Nullable
    public static ServerSubLevel nearbyShip(ServerPlayer player) {
        // Null for a missing or stale state and for a removed ship.
        State state = states.get(player.getUUID());
        if (state == null || state.player != player || state.ship.isRemoved()) return null;
        // Carried players stay bound to their ship.
        if ((state.cabin != null || state.deck) && active(player)) return state.ship;
        // Player position expressed in the ship's local frame, where the plot box lives.
        Vector3d relative = state.ship.logicalPose().transformPositionInverse(
                new Vector3d(player.getX(), player.getY(), player.getZ()));
        long now = player.level().getGameTime();
        // Free players keep the ship for two seconds after leaving its padded bounds.
        double throwMargin = 256.0 + state.velocity.length() * 0.2;
        if (state.ship.getPlot().getBoundingBox().toAABB().inflate(throwMargin).contains(relative.x, relative.y, relative.z)) {
            state.lastNear = now;
        }
        // 40 ticks is two seconds at twenty ticks per second. After that without being near, the
        // ship is dropped.
        return now - state.lastNear <= 40 ? state.ship : null;
    }

    /** Ship the active player interacts with. */
    public static @Nullable ServerSubLevel interactionShip(ServerPlayer player) {
        // Unlike nearbyShip, there is no time window. Only an active state on a live ship
        // qualifies.
        State state = states.get(player.getUUID());
        return state != null && state.player == player && !state.ship.isRemoved()
                && active(player) ? state.ship : null;
    }

    /**
     * Runs once per player tick. In order, it restores or claims state, refreshes the seal, checks
     * the end conditions, handles the surface handoff and release, repairs the position, and
     * integrates motion. Several branches call end or resumeSurface and return early, so later
     * steps only see a live state.
     */
    public static void tick(ServerPlayer player) {
        State state = states.get(player.getUUID());
        // tryRestore may rebuild state from persistent data through begin, so the map is read
        // again afterwards.
        if (state == null) tryRestore(player);
        state = states.get(player.getUUID());
        // Creative flight ends any walk and skips all further processing.
        if (player.isCreative() && player.getAbilities().flying) {
            if (state != null) end(player);
            return;
        }
        // Look for a ship interior the player has drifted into.
        if (state == null || state.cabin == null) {
            if (PassiveSpaceContact.active(player) && (!player.isCreative() || !player.getAbilities().flying)) {
                // Each ship in the player's frame is tested in turn. The first that yields feet
                // claims the player.
                for (ServerSubLevel ship : HugeShipPhysics.ships(player.serverLevel(), HugeWorldRuntime.frameId(player))) {
                    Vec3 local = ship.logicalPose().transformPositionInverse(
                            player.position().add(0.0, player.getDimensions(Pose.STANDING).height() * .5, 0.0));
                    // The body centre must be within the ship's plot box widened by 2 blocks.
                    if (!ship.getPlot().getBoundingBox().toAABB().inflate(2.0).contains(local)) continue;
                    Vec3 feet = ship.logicalPose().transformPositionInverse(player.position());
                    // The cabin search only runs every fifth tick.
                    Optional<CabinVolume> cabin = player.tickCount % 5 == 0
                            ? ShipCabin.find(ship, feet, player.getDimensions(Pose.STANDING).height())
                            : Optional.empty();
                    // A spin contact is looked for only when no room was found, the point is in
                    // the ship's interior, and the ship is accelerating.
                    RotatingCabin.Contact spin = cabin.isEmpty() && ShipCabin.interior(ship, local)
                            && RotatingCabin.accelerating(ship)
                            ? RotatingCabin.contact(ship, local, PlayerCollisionShape.width(player.getBbWidth()),
                                    player.getDimensions(Pose.STANDING).height()) : null;
                    // Interior without a spin contact places the feet half a standing height below
                    // the body centre.
                    boolean buildDeck = spin == null && ShipCabin.interior(ship, local);
                    Vec3 localFeet = cabin.isPresent() ? feet
                            : spin != null ? spin.feet()
                            : buildDeck ? local.add(0.0, -player.getDimensions(Pose.STANDING).height() * .5, 0.0)
                            : null;
                    // A ship that gives no room, spin contact or interior point is skipped.
                    if (localFeet == null) continue;
                    // An existing state passes on its velocity. Otherwise the per-tick delta is
                    // scaled by 20 to a per-second value.
                    Vec3 velocity = state == null ? player.getDeltaMovement().scale(20.0) : state.velocity;
                    state = new State(player, ship, HugeWorldRuntime.frameId(player), velocity);
                    states.put(player.getUUID(), state);
                    state.cabin = cabin.orElseGet(() -> new CabinVolume(java.util.Set.of(), java.util.Set.of()));
                    state.sealed = cabin.isPresent();
                    Vec3 load = RotatingCabin.force(ship, localFeet);
                    // A found room under at least standard spin gravity uses the spin floor.
                    // Otherwise the floor is the spin contact's, or straight down.
                    state.down = cabin.isPresent()
                            && SpinGravity.strongest(load) >= SpinGravity.standard()
                            ? SpinGravity.down(load) : spin == null ? Direction.DOWN : spin.down();
                    // For a sealed room, the chosen floor is checked against nearby collision
                    // through safeDown, and the feet are re-expressed in that floor's frame.
                    if (state.sealed) {
                        state.down = OrientedCabinCollision.safeDown(localFeet, PlayerCollisionShape.width(player.getBbWidth()),
                                player.getDimensions(Pose.STANDING).height(),
                                state.geometry.at(ship, localFeet, localFeet, PlayerCollisionShape.width(player.getBbWidth()),
                                        player.getDimensions(Pose.STANDING).height()), Direction.DOWN, state.down);
                        localFeet = SpinGravity.reorient(localFeet, Direction.DOWN, state.down,
                                player.getDimensions(Pose.STANDING).height());
                    }
                    state.local = localFeet;
                    // The relative velocity is derived from the player's world position and
                    // velocity against the ship.
                    state.relative = RotatingCabin.relative(ship, player.position(), velocity);
                    PacketDistributor.sendToPlayer(player, new SpacewalkStatePacket(state.frame,
                            ship.getUniqueId(), velocity, Vec3.ZERO,
                            localFeet, state.sealed ? 5 : 3, clock(player), state.relative, state.down));
                    break; // only one ship claims the player
                }
            }
        }
        // No state exists and no ship claimed the player, so there is nothing to advance.
        if (state == null) return;
        // Every fifth tick the seal is rechecked from the eye point. A packet is sent only when
        // the result changes.
        if (state.cabin != null && player.tickCount % 5 == 0) {
            Vec3 eye = state.local.add(Vec3.atLowerCornerOf(state.down.getOpposite().getNormal())
                    .scale(player.getDimensions(Pose.STANDING).height() * .8));
            boolean sealed = ShipCabin.findEye(state.ship, eye).isPresent();
            if (sealed != state.sealed) {
                state.sealed = sealed;
                PacketDistributor.sendToPlayer(player, new SpacewalkStatePacket(state.frame,
                        state.ship.getUniqueId(), state.velocity, Vec3.ZERO, state.local,
                        state.sealed ? 5 : 3, clock(player), state.relative, state.down));
            }
        }
        // Sleeping ends the walk, hands the player back to Sable tracking of the ship, and
        // restores normal gravity.
        if (player.isSleeping()) {
            end(player);
            ((EntityMovementExtension) player).sable$setTrackingSubLevel(state.ship);
            player.setDeltaMovement(Vec3.ZERO);
            player.setNoGravity(false);
            return;
        }
        // The walk ends on a replaced player object, riding, death, a disabled huge world,
        // transit, or a removed ship while carried.
        if (state.player != player || player.isPassenger() || !player.isAlive()
                || !HugeWorldRuntime.enabled(player) || UniverseTravel.transit(player)
                || (state.ship.isRemoved() && (state.cabin != null || state.deck))) {
            end(player);
            return;
        }
        // A free player in any pressure above 0.00001 leaves the spacewalk.
        if (state.cabin == null
                && HugeShipPhysics.pressure(player.level(), player.position(), state.frame) > 0.00001) {
            end(player);
            return;
        }
        // A free player uses its own position. A carried player's world point comes from the ship
        // pose and the stored feet.
        Vec3 shipPoint = state.cabin == null && !state.deck ? player.position()
                : state.ship.logicalPose().transformPosition(state.local);
        if (state.cabin != null || state.deck) {
            // Hand the player to the planet surface once the ship has settled or touched down.
            RigidBodyHandle cabinBody = RigidBodyHandle.of(state.ship);
            HugeWorldRuntime.Habitat portal = HugeWorldRuntime.portalWindow(state.frame);
            ServerSubLevel planet = portal == null ? null : portal.body();
            // The planet body comes from the frame's portal window and is ignored once removed.
            RigidBodyHandle planetBody = planet == null || planet.isRemoved() ? null : RigidBodyHandle.of(planet);
            org.joml.Vector3d cabinVelocity = Sable.HELPER.getVelocity(
                    player.level(), state.ship, new org.joml.Vector3d(state.local.x, state.local.y, state.local.z),
                    new org.joml.Vector3d());
            org.joml.Vector3d groundVelocity = planetBody == null || !planetBody.isValid()
                    ? null : Sable.HELPER.getVelocity(player.level(), planet,
                    planet.logicalPose().transformPositionInverse(new org.joml.Vector3d(shipPoint.x, shipPoint.y, shipPoint.z)),
                    new org.joml.Vector3d());
            // Settling needs surface movement at this point, valid ship and planet bodies, and
            // matching linear and angular motion between them.
            boolean settling = HugeShipPhysics.surfaceMovement(player.level(), shipPoint, state.frame, true)
                    && cabinBody != null && cabinBody.isValid() && groundVelocity != null
                    && SurfaceCabinExit.settled(cabinVelocity, groundVelocity,
                    cabinBody.getAngularVelocity(new org.joml.Vector3d()), planetBody.getAngularVelocity(new org.joml.Vector3d()));
            state.settledTicks = settling ? state.settledTicks + 1 : 0;
            // Touchdown is sampled every fifth tick.
            if (player.level().getGameTime() % 5 == 0) state.touchdownTicks = HugeShipPhysics.surfaceMovement(
                    player.level(), shipPoint, state.frame, true) && ShipTerrainContact.touchdown(state.ship)
                    ? state.touchdownTicks + 5 : 0;
            // Diagnostic logging, enabled by a system property, once every 20 ticks.
            if (Boolean.getBoolean("stellarascent.hugeClientPlanetCabin") && player.level().getGameTime() % 20 == 0) {
                StellarAscent.LOGGER.info(
                        "PLANET CABIN MOTION: settled={} surface={} shipVelocity={} groundVelocity={} shipSpin={} groundSpin={} local={} relative={}",
                        state.settledTicks,
                        HugeShipPhysics.surfaceMovement(player.level(), shipPoint, state.frame, true),
                        cabinVelocity,
                        groundVelocity,
                        cabinBody.getAngularVelocity(new org.joml.Vector3d()),
                        planetBody == null ? null : planetBody.getAngularVelocity(new org.joml.Vector3d()),
                        state.local,
                        state.relative);
            }
            // World down expressed in ship axes, through the conjugate of the ship orientation.
            org.joml.Vector3d outdoorDownBody = new Quaterniond(state.ship.logicalPose().orientation())
                    .conjugate().transform(new org.joml.Vector3d(0.0, -1.0, 0.0));
            // The handoff is tried every fifth tick after 40 settled ticks or 10 touchdown ticks.
            // The relative velocity along outdoor down must be under 0.5, or the body must be
            // supported in that direction.
            if ((state.settledTicks >= 40 || state.touchdownTicks >= 10) && player.level().getGameTime() % 5 == 0
                    && (Math.abs(state.relative.dot(new Vec3(outdoorDownBody.x, outdoorDownBody.y, outdoorDownBody.z))) < .5
                    || SurfaceCabinExit.supported(state.local, PlayerCollisionShape.width(player.getBbWidth()),
                    player.getDimensions(Pose.STANDING).height(), state.down,
                    state.pose == null ? GravityCollisionFrame.orientation(state.down) : state.pose,
                    outdoorDownBody, state.shapes))) {
                double playerHeight = player.getDimensions(Pose.STANDING).height();
                // Body orientation in ship axes. The ship's inverse rotation is composed with the
                // player's current gravity direction.
                Quaterniond body = new Quaterniond(state.ship.logicalPose().orientation()).conjugate()
                        .mul(GravityCollisionFrame.orientation(gravitychanger.api.GravityChangerAPI.getGravityDirection(player)));
                // Collision is gathered in a box padded to the height plus 2 blocks on both axes.
                List<VoxelShape> shipCollision = state.geometry.at(
                        state.ship, state.local, state.local, playerHeight + 2.0, playerHeight + 2.0);
                org.joml.Vector3d outdoorUp = body.transform(new org.joml.Vector3d(0.0, playerHeight * .8, 0.0));
                State handoff = state;
                // An exit point must be inside the ship. For a sealed room, the point 0.8 of the
                // height up along outdoor up must also lie in the room's air.
                Vec3 exit = SurfaceCabinExit.find(state.local, PlayerCollisionShape.width(player.getBbWidth()),
                        playerHeight, state.down, state.pose == null ? GravityCollisionFrame.orientation(state.down) : state.pose,
                        body, shipCollision, foot -> ShipCabin.inside(handoff.ship, foot)
                        && (!handoff.sealed || handoff.cabin.air().contains(BlockPos.containing(foot.add(outdoorUp.x, outdoorUp.y, outdoorUp.z)))));
                // Diagnostic log that also shows where an exit would be without the room
                // restriction.
                if (Boolean.getBoolean("stellarascent.hugeClientPlanetCabin") && state.settledTicks % 20 < 5) {
                    StellarAscent.LOGGER.info(
                            "PLANET CABIN HANDOFF: settled={} release={} unrestricted={} local={} upright={} relative={}",
                            state.settledTicks, exit, SurfaceCabinExit.find(state.local, PlayerCollisionShape.width(player.getBbWidth()),
                                    playerHeight, state.down, state.pose == null ? GravityCollisionFrame.orientation(state.down) : state.pose,
                                    body, shipCollision, foot -> true), state.local, body, state.relative);
                }
                // A found exit moves the player there in world space and hands it to the surface,
                // which removes the state.
                if (exit != null) {
                    Vec3 releaseWorld = state.ship.logicalPose().transformPosition(exit);
                    player.teleportTo(releaseWorld.x, releaseWorld.y, releaseWorld.z);
                    player.connection.resetPosition();
                    resumeSurface(player, state.ship, state.relative, exit);
                    return;
                }
            }
        }
        // A free player that reaches surface movement ends the walk and falls under normal
        // gravity.
        if (state.cabin == null && !state.deck
                && HugeShipPhysics.surfaceMovement(player.level(), shipPoint, state.frame, true)) {
            end(player);
            player.setNoGravity(false);
            return;
        }
        // Deck shapes are refreshed every fifth tick, and the support check below uses this cache.
        if (state.deck && player.level().getGameTime() % 5 == 0)
            state.shapes = ShipDeck.shapes(state.ship, state.local);
        // Leaving an unsupported deck makes the world velocity the ship's point velocity plus the
        // relative velocity rotated into world axes. Mode 0 is then sent.
        if (state.deck && !ShipDeck.supported(state.local,
                PlayerCollisionShape.width(player.getBbWidth()), state.shapes)) {
            org.joml.Vector3d current = Sable.HELPER.getVelocity(
                    player.level(), state.ship, new org.joml.Vector3d(state.local.x, state.local.y, state.local.z),
                    new org.joml.Vector3d());
            state.ship.logicalPose().orientation().transform(
                    new org.joml.Vector3d(state.relative.x, state.relative.y, state.relative.z)).add(current)
                    .get(current);
            state.velocity = new Vec3(current.x, current.y, current.z);
            // Leaving an unsupported deck carries the ship's local velocity into free flight.
            state.deck = false;
            PacketDistributor.sendToPlayer(player, new SpacewalkStatePacket(state.frame,
                    state.ship.getUniqueId(), state.velocity, state.acceleration, state.local, 0, clock(player)));
        }
        if (state.cabin != null || state.deck) {
            // A cabin body that no longer overlaps the ship's plot is released into free flight.
            if (!state.deck && !CabinOccupancy.overlaps(state.ship.getPlot().getBoundingBox().toAABB(),
                    state.local, PlayerCollisionShape.width(player.getBbWidth()), player.getDimensions(Pose.STANDING).height(),
                    state.down)) {
                // The same velocity composition as the deck release. Clearing cabin makes the
                // player free from this tick on.
                org.joml.Vector3d current = Sable.HELPER.getVelocity(player.level(), state.ship,
                        new org.joml.Vector3d(state.local.x, state.local.y, state.local.z), new org.joml.Vector3d());
                state.ship.logicalPose().orientation().transform(new org.joml.Vector3d(
                        state.relative.x, state.relative.y, state.relative.z)).add(current).get(current);
                state.velocity = new Vec3(current.x, current.y, current.z);
                state.cabin = null;
                PacketDistributor.sendToPlayer(player, new SpacewalkStatePacket(state.frame,
                        state.ship.getUniqueId(), state.velocity, state.acceleration, state.local, 0, clock(player)));
            }
            // Still carried, so the body is checked against current collision and moved to the
            // nearest clear point if it overlaps.
            if (state.cabin != null || state.deck) {
                double width = PlayerCollisionShape.width(player.getBbWidth());
                double height = player.getDimensions(Pose.STANDING).height();
                List<VoxelShape> shapes = state.deck ? ShipDeck.shapes(state.ship, state.local)
                        : state.geometry.at(state.ship, state.local, state.local, width, height);
                // Held handles collide as well.
                shapes = HeldHandleCollision.serverShapes(player, shapes);
                Vec3 footprint = Vec3.atLowerCornerOf(state.down.getOpposite().getNormal()).scale(height * .5);
                org.joml.Quaterniond pose = state.pose == null ? GravityCollisionFrame.orientation(state.down) : state.pose;
                // The box shrinks by 1.0E-6 on each side before the overlap test.
                AABB body = PlayerCollisionShape.centered(state.local.add(footprint), width, height, pose).deflate(1.0E-6);
                boolean serverRepair = false;
                if (!PlayerCollisionShape.clear(body, shapes)) {
                    Vec3 repaired = PlayerCollisionShape.nearestClear(
                            state.local, width, height, footprint, pose, shapes);
                    if (repaired != null) {
                        state.local = repaired;
                        serverRepair = true;
                    }
                }
                // A repaired position is pushed to the client with mode 7 if sealed and 6 if not.
                if (serverRepair) {
                    PacketDistributor.sendToPlayer(player, new SpacewalkStatePacket(state.frame,
                            state.ship.getUniqueId(), state.velocity, state.acceleration, state.local,
                            state.sealed ? 7 : 6, clock(player), state.relative, state.down,
                            RotatingCabin.force(state.ship, state.local)));
                }
                // The world position is rewritten from the ship pose every tick, so the body
                // follows the ship's motion and rotation.
                Vec3 world = state.ship.logicalPose().transformPosition(state.local);
                player.setPos(world.x, world.y, world.z);
                player.connection.resetPosition();
                // World velocity is re-derived from the ship's point velocity and the relative
                // velocity. It is not integrated while carried.
                org.joml.Vector3d current = Sable.HELPER.getVelocity(player.level(), state.ship,
                        new org.joml.Vector3d(state.local.x, state.local.y, state.local.z), new org.joml.Vector3d());
                state.ship.logicalPose().orientation().transform(new org.joml.Vector3d(
                        state.relative.x, state.relative.y, state.relative.z)).add(current).get(current);
                state.velocity = new Vec3(current.x, current.y, current.z);
            }
            // Refreshes the restore point with the current ship-local feet and velocity.
            saveAnchor(player, state);
        }
        boolean carried = state.cabin != null || state.deck;
        // Only a free player integrates acceleration, over one tick of 0.05 s. For example, an
        // acceleration of (0, -9.8, 0) adds (0, -0.49, 0) per tick.
        state.acceleration = carried ? Vec3.ZERO
                : HugeShipPhysics.acceleration(player.level(), player.position(), state.velocity, state.frame);
        if (!carried) state.velocity = state.velocity.add(state.acceleration.scale(0.05));
        // Carried players get zero delta movement, because setPos already placed them.
        player.setDeltaMovement(carried ? Vec3.ZERO : state.velocity.scale(0.05));
        player.setNoGravity(true);
        player.fallDistance = 0.0F;
        // Every fourth tick a mode 1 packet refreshes the client's velocity and acceleration. Its
        // position field is zero.
        if (player.level().getGameTime() % 4L == 0L) {
            PacketDistributor.sendToPlayer(player, new SpacewalkStatePacket(state.frame,
                    state.ship.getUniqueId(), state.velocity, state.acceleration, Vec3.ZERO, 1, clock(player)));
        }
    }

    public static void handPush(ServerPlayer player, Vec3 impulse) {
        // Without a state the impulse is dropped.
        State state = states.get(player.getUUID());
        if (state == null) return;
        state.velocity = state.velocity.add(impulse);
        // When carried, the impulse also enters the relative velocity, rotated into ship axes by
        // the conjugate orientation.
        if (state.cabin != null || state.deck) {
            state.relative = state.relative.add(UniverseTravel.rotate(
                    new Quaterniond(state.ship.logicalPose().orientation()).conjugate(), impulse));
        }
    }

    public static void relocate(ServerPlayer player) {
        // Calls begin with the stored ship and velocity. begin leaves an active state on the same
        // ship untouched, so this restarts only a state that is no longer active.
        State state = states.get(player.getUUID());
        if (state != null) begin(player, state.ship, state.velocity);
    }

    public static void report(ServerPlayer player, UUID frame, Vec3 velocity) {
        long now = player.level().getGameTime();
        State state = states.get(player.getUUID());
        // The report is rejected unless it is for an active state, comes after the last accepted
        // report, names the current frame, and is finite.
        if (state == null || !active(player) || now <= state.lastReport || !state.frame.equals(frame)
                || !SpacewalkMomentum.finite(velocity)) return;
        // Elapsed seconds are capped at 2. For example, 20 ticks gives 1.0.
        double elapsedTicks = Math.min(2.0, (now - state.lastReport) * 0.05);
        // The limit is current speed plus acceleration times elapsed seconds plus 10. For example,
        // 30 + 10 × 1 + 10 = 50.
        double limit = state.velocity.length()
                + state.acceleration.length() * elapsedTicks + 10.0;
        // When carried, a ship moving at 5 and spinning at 0.1 allows at least 5 + 51.2 + 10 =
        // 66.2.
        if (state.cabin != null || state.deck) {
            limit = Math.max(limit, state.ship.latestLinearVelocity.length()
                    + state.ship.latestAngularVelocity.length() * 512.0 + 10.0);
        }
        // Anything faster is ignored, with no correction sent.
        if (velocity.length() > limit) return;
        state.velocity = velocity;
        state.lastReport = now;
        player.setDeltaMovement(velocity.scale(0.05));
    }

    /** Validates a client's cabin motion against the server's collision shapes. */
    public static void cabinReport(ServerPlayer player, CabinMotionPacket packet) {
        // Only carried, active states accept a report that names their frame and ship with finite
        // point and velocity.
        State state = states.get(player.getUUID());
        if (state == null || (state.cabin == null && !state.deck) || !active(player)
                || !state.frame.equals(packet.frame()) || !state.ship.getUniqueId().equals(packet.ship())
                || !SpacewalkMomentum.finite(packet.point()) || !SpacewalkMomentum.finite(packet.velocity())) {
            return;
        }
        // A supplied pose must be finite and of unit length within 0.001.
        if (packet.pose() != null && (!packet.pose().isFinite()
                || Math.abs(packet.pose().lengthSquared() - 1.0) > 0.001)) return;
        long now = player.level().getGameTime();
        // Elapsed seconds are clamped between 0.05 and 1.0.
        double elapsed = Math.clamp((now - state.lastReport) * 0.05, 0.05, 1.0);
        // The reported point may lie up to 8 blocks plus relative speed (capped at 128) times
        // elapsed seconds from the stored feet. For example, speed 20 over 10 ticks allows 8 + 20
        // × 0.5 = 18 blocks.
        double positionLimit = 8.0 + Math.min(state.relative.length(), 128.0) * elapsed;
        if (packet.point().distanceToSqr(state.local) > positionLimit * positionLimit
                || packet.velocity().length() > 4096.0) return;
        double width = PlayerCollisionShape.width(player.getBbWidth());
        double height = player.getDimensions(Pose.STANDING).height();
        // Shapes cover the span from the stored feet to the reported point.
        state.shapes = state.geometry.at(state.ship, state.local, packet.point(), width, height);
        // Held handles collide as well.
        state.shapes = HeldHandleCollision.serverShapes(player, state.shapes);
        Direction accepted = packet.down();
        // A requested floor change is judged against spin and load. Rejecting it keeps the current
        // floor.
        if (accepted != state.down) {
            Vec3 omega = RotatingCabin.omega(state.ship);
            boolean touchingSide = OrientedCabinCollision.touchingSide(
                    state.local, PlayerCollisionShape.width(player.getBbWidth()), player.getDimensions(Pose.STANDING).height(),
                    state.shapes, state.down, accepted);
            Vector3d center = state.ship.logicalPose().rotationPoint();
            Vec3 centrifugal = SpinGravity.outward(omega,
                    state.local.subtract(new Vec3(center.x(), center.y(), center.z())));
            Vec3 force = RotatingCabin.linearLoad(state.ship);
            boolean wallCycle = CabinFloorPolicy.wallCycle(force.add(centrifugal), centrifugal);
            // Probes a 0.02 step toward the current floor to see whether the body is grounded.
            boolean witness = OrientedCabinCollision.step(
                    state.local, Vec3.atLowerCornerOf(state.down.getNormal()).scale(.02), width, height,
                    state.shapes, state.down).grounded();
            // In a wall cycle, the body must touch the new side and the transfer must be allowed.
            // Otherwise the request must equal the floor the policy picks.
            if (wallCycle ? !(touchingSide && OrientedCabinCollision.transferAllowed(
                    state.down, accepted, omega, force.add(centrifugal)))
                    : accepted != CabinFloorPolicy.floor(state.down, force, witness)) accepted = state.down;
        }
        // The turn can adjust both the accepted floor and the starting feet.
        OrientedCabinCollision.Turn turn = OrientedCabinCollision.transition(
                state.local, PlayerCollisionShape.width(player.getBbWidth()), player.getDimensions(Pose.STANDING).height(),
                state.shapes, state.down, accepted);
        accepted = turn.down();
        Vec3 movementStart = turn.feet();
        if (packet.pose() != null) {
            // A turn can change the floor; clear the rotation against the turned feet.
            double rotationClearanceHeight = player.getDimensions(Pose.STANDING).height();
            Vec3 rotationCentre = movementStart.add(Vec3.atLowerCornerOf(
                    accepted.getOpposite().getNormal()).scale(rotationClearanceHeight * .5));
            // Any correction needed to rotate from the stored pose into the requested one is added
            // to the start point.
            Vec3 rotationCorrection = PlayerCollisionShape.rotationClearance(
                    rotationCentre, player.getBbWidth(), rotationClearanceHeight,
                    state.pose == null ? GravityCollisionFrame.orientation(state.down) : state.pose,
                    packet.pose(), state.shapes);
            if (rotationCorrection != null) movementStart = movementStart.add(rotationCorrection);
        }
        org.joml.Quaterniond requestedPose = packet.pose() != null
                ? packet.pose() : GravityCollisionFrame.orientation(accepted);
        // Tests whether the reported end point already overlaps the shapes.
        boolean initialOccluded = !PlayerCollisionShape.clear(PlayerCollisionShape.centered(
                packet.point().add(Vec3.atLowerCornerOf(accepted.getOpposite().getNormal())
                        .scale(height * 0.5)), width, height, requestedPose), state.shapes);
        // Floating motion uses the step scaled by 20 as a per-second velocity. Otherwise the
        // report path is swept along the accepted floor.
        CabinCollision.Step clipped = packet.pose() != null
                ? PlayerCollisionShape.floating(
                        movementStart, packet.point().subtract(movementStart).scale(20.0), width,
                        height, accepted, packet.pose(), state.shapes)
                : OrientedCabinCollision.reportPath(movementStart, packet.point(), width,
                        height, state.shapes, accepted);
        // The report is taken when the end was clear, the floor was not overridden, and the sweep
        // reached within 0.01 of the reported point (1e-4 squared).
        if (!initialOccluded && accepted == packet.down()
                && clipped.point().distanceToSqr(packet.point()) <= 1e-4) {
            Vec3 acceptedFeet = clipped.point();
            Vec3 headFeet = acceptedFeet.add(Vec3.atLowerCornerOf(
                    accepted.getOpposite().getNormal()).scale(height * 0.5));
            if (!PlayerCollisionShape.clear(PlayerCollisionShape.centered(
                    headFeet, width, height, requestedPose), state.shapes)) {
                // Fall back to the current feet; if those are not clear either, leave the state unchanged.
                acceptedFeet = state.local;
                Vec3 survivingFeet = acceptedFeet.add(Vec3.atLowerCornerOf(
                        state.down.getOpposite().getNormal()).scale(height * 0.5));
                if (!PlayerCollisionShape.clear(PlayerCollisionShape.centered(
                        survivingFeet, width, height, state.pose == null
                                ? GravityCollisionFrame.orientation(state.down) : state.pose), state.shapes)) {
                    return;
                }
            }
            // Commits pose, floor, feet and the sweep's velocity together.
            state.pose = packet.pose() == null ? null : new Quaterniond(packet.pose());
            state.down = accepted;
            state.local = acceptedFeet;
            state.relative = clipped.velocity();
            state.lastReport = now;
            return;
        }
        // Diagnostic log, enabled by a system property.
        if (Boolean.getBoolean("stellarascent.hugeClientSpin")) {
            StellarAscent.LOGGER.info(
                    "CABIN CORRECTION: from={} requested={} clipped={} down={} requestedDown={}",
                    movementStart, packet.point(), clipped.point(), accepted, packet.down());
        }
        // From here the report is corrected, so the relative velocity is zeroed unless the sweep's
        // end point is clear.
        state.relative = Vec3.ZERO;
        if (!initialOccluded && accepted == packet.down()
                && PlayerCollisionShape.clear(PlayerCollisionShape.centered(
                clipped.point().add(Vec3.atLowerCornerOf(accepted.getOpposite().getNormal())
                        .scale(height * .5)), width, height, requestedPose), state.shapes)) {
            state.local = clipped.point();
            state.relative = clipped.velocity();
            state.lastReport = now;
        }
        // The server's feet, changed or not, are pushed to the player and the client is sent mode
        // 7 if sealed and 6 if not.
        Vec3 world = state.ship.logicalPose().transformPosition(state.local);
        player.setPos(world.x, world.y, world.z);
        player.connection.resetPosition();
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
        PacketDistributor.sendToPlayer(player, new SpacewalkStatePacket(state.frame,
                state.ship.getUniqueId(), state.velocity, Vec3.ZERO, state.local,
                state.sealed ? 7 : 6, clock(player), state.relative, state.down,
                RotatingCabin.force(state.ship, state.local)));
    }

    public static void rebase(ServerPlayer player, UUID newFrame,
                              HugeSurfaceFrame from, HugeSurfaceFrame to) {
        State state = states.get(player.getUUID());
        // Without a state there is nothing to move between frames.
        if (state == null) return;
        state.frame = newFrame;
        // Velocity is carried across the frame change at the player's position. Acceleration is
        // only rotated, through the destination's cosmic-to-scene after the source's
        // scene-to-cosmic.
        state.velocity = HugeShipPhysics.transferVelocity(
                player.serverLevel(), from, to, player.position(), state.velocity);
        state.acceleration = UniverseTravel.rotate(
                to.cosmicToScene().mul(from.sceneToCosmic()), state.acceleration);
    }

    public static void end(ServerPlayer player) {
        // Removing the entry first makes a second call a no-op. Only the ship and local keys are
        // removed, and mode 2 is sent.
        State state = states.remove(player.getUUID());
        if (state == null) return;
        player.getPersistentData().remove(SAVED_SHIP);
        player.getPersistentData().remove(SAVED_LOCAL);
        PacketDistributor.sendToPlayer(player, new SpacewalkStatePacket(
                state.frame, state.ship.getUniqueId(), state.velocity, Vec3.ZERO, Vec3.ZERO, 2, clock(player)));
    }

    /** Ship-relative velocity while carried in a cabin or on a deck. */
    public static @Nullable Vec3 passengerRelative(ServerPlayer player) {
        // Null unless the same player object is carried.
        State state = states.get(player.getUUID());
        return state == null || state.player != player || (state.cabin == null && !state.deck)
                ? null : state.relative;
    }

    /** Ship-local feet of a carried player who is not riding anything. */
    public static @Nullable Vec3 passengerPoint(ServerPlayer player, ServerSubLevel ship) {
        // Also null while riding or when the state belongs to another ship.
        State state = states.get(player.getUUID());
        return !player.isPassenger() && state != null && state.player == player
                && state.ship == ship && (state.cabin != null || state.deck)
                ? state.local : null;
    }

    public static Direction passengerDown(ServerPlayer player) {
        // Falls back to the player's gravity direction when no matching state exists.
        State state = states.get(player.getUUID());
        return state == null || state.player != player
                ? GravityChangerAPI.getGravityDirection(player) : state.down;
    }

    public static void restorePassenger(ServerPlayer player, ServerSubLevel ship, ShipPassengerAnchor anchor) {
        // Rebuilds carriage from an anchor. World velocity is the anchor's relative velocity
        // rotated out of ship axes plus the ship's velocity at the anchor.
        UUID frame = HugeWorldRuntime.frameId(player);
        if (frame == null) return;
        org.joml.Vector3d carried = Sable.HELPER.getVelocity(
                player.level(), ship, new org.joml.Vector3d(
                        anchor.local().x, anchor.local().y, anchor.local().z), new org.joml.Vector3d());
        Vec3 velocity = ship.logicalPose().transformNormal(anchor.relative())
                .add(carried.x, carried.y, carried.z);
        Vec3 world = ship.logicalPose().transformPosition(anchor.local());
        player.teleportTo(world.x, world.y, world.z);
        State state = new State(player, ship, frame, velocity);
        state.local = anchor.local();
        state.relative = anchor.relative();
        state.down = anchor.down();
        // The room is searched from the anchor. With no room, an empty volume keeps the player
        // carried but unsealed.
        java.util.Optional<CabinVolume> cabin = ShipCabin.find(ship, state.local, player.getBbHeight());
        state.cabin = cabin.orElseGet(() -> new CabinVolume(java.util.Set.of(), java.util.Set.of()));
        state.sealed = cabin.isPresent();
        // Move a restored body out of any collision shapes it overlaps.
        List<VoxelShape> shapes = state.geometry.at(ship, state.local, state.local,
                PlayerCollisionShape.width(player.getBbWidth()), player.getBbHeight());
        Vec3 repaired = PlayerCollisionShape.nearestClear(
                state.local, player.getBbWidth(), player.getBbHeight(), state.down, shapes);
        if (repaired != null) state.local = repaired;
        // Creative flight and the space-fly flag are both switched off, so the restored body is
        // not ended or moved by flight.
        if (player.isCreative() && player.getAbilities().flying) {
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }
        SpaceData data = SpaceData.load(player);
        if (data.spaceFlyEnabled) {
            data.spaceFlyEnabled = false;
            data.save(player);
        }
        states.put(player.getUUID(), state);
        saveAnchor(player, state);
        ((EntityMovementExtension) player).sable$setTrackingSubLevel(null);
        player.setPos(ship.logicalPose().transformPosition(state.local));
        player.setNoGravity(true);
        player.setDeltaMovement(velocity.scale(0.05));
        player.fallDistance = 0.0F;
        // Mode is 5 if sealed and 3 if not, with the spin force at the repaired feet.
        PacketDistributor.sendToPlayer(player, new SpacewalkStatePacket(frame, ship.getUniqueId(), velocity,
                Vec3.ZERO, state.local, state.sealed ? 5 : 3, clock(player), state.relative,
                state.down, RotatingCabin.force(ship, state.local)));
    }

    private static void tryRestore(ServerPlayer player) {
        CompoundTag saved = player.getPersistentData();
        // Needs both keys, or nothing is restored.
        if (!saved.hasUUID(SAVED_SHIP) || !saved.contains(SAVED_LOCAL)) return;
        var container = SubLevelContainer.getContainer(player.serverLevel());
        if (container == null) return;
        UUID target = saved.getUUID(SAVED_SHIP);
        ServerSubLevel ship = null;
        // Only a live sub-level with the saved UUID qualifies.
        for (var candidate : container.getAllSubLevels()) {
            if (candidate instanceof ServerSubLevel s && s.getUniqueId().equals(target) && !s.isRemoved()) {
                ship = s;
                break;
            }
        }
        if (ship == null) return;
        CompoundTag local = saved.getCompound(SAVED_LOCAL);
        // Missing coordinate keys read as 0.0 from the compound.
        Vec3 shipPoint = new Vec3(local.getDouble("X"), local.getDouble("Y"), local.getDouble("Z"));
        // The starting velocity is the ship's velocity at the saved point.
        org.joml.Vector3d carried = Sable.HELPER.getVelocity(player.level(), ship, new org.joml.Vector3d(
                shipPoint.x, shipPoint.y, shipPoint.z), new org.joml.Vector3d());
        Vec3 velocity = new Vec3(carried.x, carried.y, carried.z);
        // A non-finite point or velocity discards the saved keys, so the restore is not retried.
        if (!finite(shipPoint) || !finite(velocity)) {
            saved.remove(SAVED_SHIP);
            saved.remove(SAVED_LOCAL);
            return;
        }
        // Passing the point as beforeDismount makes begin redo the room and release search from
        // it.
        begin(player, ship, velocity, shipPoint);
    }

    private static void saveAnchor(ServerPlayer player, State state) {
        // Only carried states are written. A free walk leaves earlier keys as they are.
        if (state.cabin == null && !state.deck) return;
        CompoundTag saved = player.getPersistentData();
        saved.putUUID(SAVED_SHIP, state.ship.getUniqueId());
        CompoundTag local = new CompoundTag();
        local.putDouble("X", state.local.x);
        local.putDouble("Y", state.local.y);
        local.putDouble("Z", state.local.z);
        saved.put(SAVED_LOCAL, local);
        // Velocity is stored per axis beside the ship and local keys.
        saved.putDouble("StellarCabinVX", state.velocity.x);
        saved.putDouble("StellarCabinVY", state.velocity.y);
        saved.putDouble("StellarCabinVZ", state.velocity.z);
    }

    private static boolean finite(Vec3 vector) {
        return Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }

    /**
     * Leaves carriage for the planet surface. This always removes state and the restore keys, then
     * returns the player to Sable tracking of the ship.
     */
    private static void resumeSurface(
            ServerPlayer player, ServerSubLevel ship, Vec3 relative, Vec3 local
    ) {
        State state = states.remove(player.getUUID());
        player.getPersistentData().remove(SAVED_SHIP);
        player.getPersistentData().remove(SAVED_LOCAL);
        ((EntityMovementExtension) player).sable$setTrackingSubLevel(ship);
        // The relative velocity is turned into world axes and scaled by 0.05 to one tick of
        // movement.
        Vector3d world = ship.logicalPose().orientation()
                .transform(new Vector3d(relative.x, relative.y, relative.z)).mul(.05);
        player.setDeltaMovement(new Vec3(world.x, world.y, world.z));
        player.setNoGravity(false);
        player.fallDistance = 0.0F;
        HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
        // Within a habitat, gravity is set to point down, with a strength from InteriorLayers
        // based on the player's surface position and the planet's surface gravity.
        if (habitat != null) {
            HugeSurfaceFrame frame = habitat.frame();
            gravitychanger.api.GravityChangerAPI.setBaseGravityDirection(player, Direction.DOWN);
            gravitychanger.api.GravityChangerAPI.setBaseGravityStrength(player,
                    InteriorLayers.gravity(
                            frame.patch().surface().fromBody(frame.sceneToBody(new Vector3d(
                                    player.getX(), player.getY(), player.getZ()))),
                            frame.patch().surface().halfExtent(),
                            com.obrolio.stellarascent.universe.UniverseRegistry
                                    .surfaceGravity(habitat.planet())));
        }
        // Mode 10 is sent only when a state was actually removed.
        if (state != null) {
            PacketDistributor.sendToPlayer(player, new SpacewalkStatePacket(
                    state.frame, ship.getUniqueId(), Vec3.ZERO, Vec3.ZERO, local, 10,
                    clock(player), relative));
        }
    }

    /** Returns a callback that moves a carried player into the next frame. */
    public static Runnable gatewayTransfer(ServerPlayer player, UUID newFrame, Quaterniond cosmicDelta) {
        // Delegates with no extra velocity shift.
        return gatewayTransfer(player, newFrame, cosmicDelta, Vec3.ZERO);
    }

    /** Rotates velocity and acceleration into the next frame, adding a velocity shift. */
    public static Runnable gatewayTransfer(
            ServerPlayer player, UUID newFrame, Quaterniond cosmicDelta, Vec3 relativeShift
    ) {
        // Without a carried state, the callback does nothing.
        State state = states.get(player.getUUID());
        if (state == null || !cabin(player)) return () -> {};
        // The new velocity and acceleration are computed now, but they are applied only when the
        // callback runs.
        Vec3 velocity = UniverseTravel.rotate(cosmicDelta, state.velocity).add(relativeShift);
        Vec3 acceleration = UniverseTravel.rotate(cosmicDelta, state.acceleration);
        return () -> {
            state.frame = newFrame;
            state.velocity = velocity;
            state.acceleration = acceleration;
            // Both timers restart, so reports and the near-ship window count from the transfer.
            state.lastNear = state.lastReport = player.level().getGameTime();
            // Puts the captured state back in the map when the callback runs.
            states.put(player.getUUID(), state);
            ((EntityMovementExtension) player).sable$setTrackingSubLevel(null);
            // Mode is 4 for a deck, otherwise 5 if sealed and 3 if not.
            PacketDistributor.sendToPlayer(player, new SpacewalkStatePacket(newFrame, state.ship.getUniqueId(),
                    velocity, acceleration, state.local, state.deck ? 4 : state.sealed ? 5 : 3,
                    clock(player), state.relative, state.down));
        };
    }

    /**
     * Interpolation tick of the Sable tracking system, sent with every packet.
     */
    private static int clock(ServerPlayer player) {
        return SubLevelContainer.getContainer(player.serverLevel()).trackingSystem().getInterpolationTick();
    }

    /**
     * Drops every player's state. Persistent anchors are not touched.
     */
    public static void reset() { states.clear(); }
}
