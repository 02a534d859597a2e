/*
 * Moves the local player during a spacewalk in one of two ways. In free flight it integrates a
 * scene-space velocity with the frame acceleration and sweeps the player through the world. In
 * cabin mode it keeps the feet in ship-local coordinates, moves them against the ship's collision
 * shapes, and then places the player in the scene. Server state packets arrive through receive,
 * which parks them in pending until commit brings in their frame or travel finds their ship
 * loaded. travel is the per-tick entry point: it picks creative flight, cabinTravel or the
 * free-flight branch, and each path sends the resulting velocity to the server. All state is
 * static and shared with the camera, render and grip helpers; reset clears it.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.CabinMotionPacket;
import com.obrolio.stellarascent.network.HugeFramePacket;
import com.obrolio.stellarascent.network.HugeShipFramePacket;
import com.obrolio.stellarascent.network.SpacewalkStatePacket;
import com.obrolio.stellarascent.network.SpacewalkVelocityPacket;
import com.obrolio.stellarascent.physics.CabinCollision;
import com.obrolio.stellarascent.physics.CabinDynamics;
import com.obrolio.stellarascent.physics.CabinFloorPolicy;
import com.obrolio.stellarascent.physics.CabinGravityMode;
import com.obrolio.stellarascent.physics.CabinLadders;
import com.obrolio.stellarascent.physics.CabinOccupancy;
import com.obrolio.stellarascent.physics.GravityCollisionFrame;
import com.obrolio.stellarascent.physics.HandGrip;
import com.obrolio.stellarascent.physics.OrientedCabinCollision;
import com.obrolio.stellarascent.physics.PlayerCollisionShape;
import com.obrolio.stellarascent.physics.SpacewalkMomentum;
import com.obrolio.stellarascent.physics.SpinGravity;
import com.obrolio.stellarascent.physics.SuitImpulse;
import com.obrolio.stellarascent.universe.FreeAttitude;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.huge.HugeSpacewalkValidation;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.InteriorLayers;
import com.obrolio.stellarascent.world.huge.NativePlayerSweep;
import com.obrolio.stellarascent.world.huge.ShipCabin;
import com.obrolio.stellarascent.world.huge.ShipDeck;
import com.obrolio.stellarascent.world.oxygen.SpaceJetpack;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.LivingEntityMovementExtension;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.entity_collision.SubLevelEntityCollision;
import dev.simulated_team.simulated.content.blocks.handle.HandleBlock;
import dev.simulated_team.simulated.util.hold_interaction.HoldInteractionManager;

import gravitychanger.api.GravityChangerAPI;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Client spacewalk and cabin state. */
public final class ClientSpacewalk {
    /**
     * Session id of the active frame. While it is null, active() is false, travel returns false
     * and commit leaves velocity alone.
     */
    private static UUID frame;
    /**
     * Id of the sub-level the player is tied to; ship() resolves it against the client level on
     * every call.
     */
    private static UUID ship;
    /**
     * Scene-space velocity. Each integration step multiplies it by 0.05 per elapsed clock step to
     * get the displacement.
     */
    private static Vec3 velocity = Vec3.ZERO;
    /**
     * Frame acceleration from the latest packet. commit rotates it together with velocity when the
     * frame changes.
     */
    private static Vec3 acceleration = Vec3.ZERO;
    /**
     * Creative-flight motion added to velocity on the previous tick. It is subtracted again next
     * tick, so only the current control input stays in velocity instead of stacking up.
     */
    private static Vec3 creativeDrive = Vec3.ZERO;
    /**
     * A packet deferred until its frame is committed or, for mode 10, until its ship is loaded. A
     * later deferred packet overwrites an earlier one.
     */
    private static SpacewalkStatePacket pending;
    /**
     * Ship-local entry point from the last state packet. It is non-null only until the first
     * travel tick after the ship is present, which consumes it.
     */
    private static Vec3 startLocal;
    /**
     * Ship-local relative velocity from the packet. It is copied into relative on the first cabin
     * tick.
     */
    private static Vec3 startRelative = Vec3.ZERO;
    /**
     * Cabin load from the packet. It replaces the computed outward load on the entry tick and
     * during the grounded handoff while ship forces are missing.
     */
    private static Vec3 startLoad = Vec3.ZERO;
    /**
     * Scene position of referenceLocal under the ship's logical pose. Free-flight offsets are
     * measured from it.
     */
    private static Vector3d referencePosition;
    /**
     * Ship-local anchor, the rotation point at the time of capture. freeFeet re-projects it
     * through the interpolated render pose.
     */
    private static Vector3d referenceLocal;
    /**
     * Player's previous position minus the anchor under the ship's last pose. Paired with
     * freeOffset for render interpolation.
     */
    private static Vec3 freeOldOffset;
    /**
     * Player's current position minus the anchor under the ship's logical pose. A null value makes
     * freeFeet return null.
     */
    private static Vec3 freeOffset;
    /**
     * Tick of the last state packet, or of the newest ship frame seen while in creative flight.
     */
    private static int momentumTick;
    /**
     * Clock value of the last integration. NaN means no step has run yet, so free flight uses zero
     * elapsed steps and cabin mode uses a delta of one.
     */
    private static double freeTick = Double.NaN;
    private static boolean cabin;
    private static boolean deck;
    private static boolean sealed;
    /**
     * Set when mode 6 or 7 arrives for the same ship while in a cabin. It keeps the gravity mode
     * and floating pose across the re-entry.
     */
    private static boolean correctingCabin;
    /**
     * Feeds jetpack thrust into the free-flight velocity; reset clears its state.
     */
    private static final SuitImpulse suitImpulse = new SuitImpulse();
    private static boolean cabinGrounded;
    /**
     * Jump key state from the previous cabin tick. A held key therefore starts only one jump.
     */
    private static boolean jumpHeld;
    /**
     * Set by modes 8 and 9. The player enters the cabin already standing on a floor.
     */
    private static boolean startGrounded;
    /**
     * Counts six cabin ticks down after a grounded entry. While it runs and no ship forces are
     * known, startLoad stands in for the load.
     */
    private static int groundedHandoffTicks;
    /**
     * Strength of the smoothed load, taken from filteredOutward each cabin tick that has a usable
     * load.
     */
    private static double spinStrength;
    /**
     * Outward load smoothed across ticks. It is zeroed when no usable load exists.
     */
    private static Vec3 filteredOutward = Vec3.ZERO;
    private static final CabinGravityMode gravityMode = new CabinGravityMode();
    /**
     * Floor direction in ship-local axes. Up is its opposite, and every oriented collision query
     * is built around it.
     */
    private static Direction cabinDown = Direction.DOWN;
    /**
     * Floor direction of the previous tick. cabinEye uses it to interpolate the body centre.
     */
    private static Direction cabinOldDown = Direction.DOWN;
    /**
     * Visual orientation of the current floor. It eases toward the logical floor orientation a
     * little each tick.
     */
    private static final Quaterniond stance = new Quaterniond();
    /**
     * Stance from the previous tick. cabinEye and cabinRotation slerp from it to stance by the
     * partial tick.
     */
    private static final Quaterniond oldStance = new Quaterniond();
    /**
     * Last ship-local body attitude accepted while floating. It starts the stepped rotation search
     * and is the first fallback when a new attitude overlaps.
     */
    private static Quaterniond floatingPose;
    /**
     * Feet position this tick in ship-local coordinates. It is null when the player is outside a
     * cabin or the entry point is not yet placed.
     */
    private static Vec3 cabinFeet;
    /**
     * Feet position of the previous tick. It is the interpolation start, the base for the stride,
     * and the rollback point when a correction fails.
     */
    private static Vec3 cabinOld;
    /**
     * Velocity relative to the ship, in ship-local axes. The collision step moves the feet by this
     * value times delta.
     */
    private static Vec3 relative = Vec3.ZERO;
    /**
     * Ship-local point the player is being pulled toward while gripping.
     */
    private static Vec3 gripTarget;
    /**
     * Tick of the last grip call. Gripping lapses when more than two ticks pass without a new
     * call.
     */
    private static int gripTick;
    private static UUID gripShip;
    private static BlockPos gripBlock;
    /**
     * Supplies collision shapes around a ship-local sweep. A new instance is created whenever the
     * cabin state is rebuilt.
     */
    private static ShipCabin.Geometry geometry = new ShipCabin.Geometry();
    /**
     * Shapes fetched for this tick's sweep. They are reused by the attitude checks, the collision
     * step and the deck step-down.
     */
    private static List<VoxelShape> cabinShapes = List.of();

    /**
     * True only in cabin mode with placed feet, an active spacewalk, and neither avatar preview
     * nor creative flight running.
     */
    public static boolean cabin(Player player) {
        return !AvatarPreview.active()
                && !CreativeFlightControl.active(player)
                && active(player) && cabin && cabinFeet != null;
    }

    /**
     * Cabin mode in which the gravity mode has not switched to walking.
     */
    public static boolean floating(Player player) {
        return cabin(player) && !gravityMode.walking();
    }

    /**
     * Handles mouse look in the cabin; false lets the caller apply normal look. Floating hands the
     * input to the free-flight camera. Walking turns 0.15 degrees per unit, so a delta of 10 gives
     * 1.5 degrees, and pitch is kept within plus or minus 90.
     */
    public static boolean turn(Player player, double mouseX, double mouseY) {
        if (!cabin(player)) return false;
        if (floating(player)) return FreeFlightCamera.mouse(player, mouseX, mouseY);
        float yaw = (float) (mouseX * 0.15);
        float pitch = (float) (mouseY * 0.15);
        player.setYRot(player.getYRot() + yaw);
        player.setXRot(Mth.clamp(player.getXRot() + pitch, -90.0F, 90.0F));
        // The previous rotation is shifted by the same amounts, so frame interpolation does not
        // sweep across the turn.
        player.yRotO += yaw;
        player.xRotO = Mth.clamp(player.xRotO + pitch, -90.0F, 90.0F);
        return true;
    }

    /**
     * Ship-local feet position, or null outside a cabin.
     */
    public static Vec3 cabinFeet() {
        return cabinFeet;
    }

    /**
     * Passes the cabin shapes through unchanged before each attitude test.
     */
    private static List<VoxelShape> attitudeShapes(List<VoxelShape> shapes) {
        return shapes;
    }

    /** Test a scene-space body pose against the cabin geometry around the feet. */
    public static boolean bodyFits(Quaterniond pose) {
        // Outside a cabin, or with no ship loaded, every pose counts as fitting.
        LocalPlayer player = Minecraft.getInstance().player;
        SubLevel body = ship();
        if (!cabin(player) || body == null)
            return true;
        double height = player.getDimensions(net.minecraft.world.entity.Pose.STANDING).height();
        // Body centre is half the standing height above the feet along the cabin's up. For a
        // 1.8-tall body on a DOWN floor, it is 0.9 above the feet.
        Vec3 centre = cabinFeet.add(Vec3.atLowerCornerOf(cabinDown.getOpposite().getNormal())
                .scale(height * 0.5));
        // Multiplying by the conjugate of the ship's orientation turns the scene pose into a
        // ship-local one, matching the shape coordinates.
        var local = new Quaterniond(body.logicalPose().orientation()).conjugate().mul(pose);
        // Shapes are queried for a zero-length sweep at the feet, with 0.90 passed in the width
        // slot.
        return PlayerCollisionShape.clear(PlayerCollisionShape.centered(
                        centre, player.getBbWidth(), height, local),
                attitudeShapes(geometry.at(body, cabinFeet, cabinFeet, 0.90, height)));
    }

    /** Test a rendered-frame rotation and commit its client-side correction. */
    public static boolean turnBody(Quaterniond current, Quaterniond result) {
        // Returns false if no cabin or ship exists, or if rotationClearance finds no offset that
        // lets the body turn from current to result. Both rotations are moved into ship-local axes
        // first.
        LocalPlayer player = Minecraft.getInstance().player;
        SubLevel body = ship();
        if (!cabin(player) || body == null) return false;
        double height = player.getDimensions(net.minecraft.world.entity.Pose.STANDING).height();
        var local = new Quaterniond(body.logicalPose().orientation()).conjugate();
        Vec3 centre = cabinFeet.add(Vec3.atLowerCornerOf(cabinDown.getOpposite().getNormal())
                .scale(height * 0.5));
        // The shape query is wider than in bodyFits (1.5, and height plus 1.0), so the swept
        // turning body is covered.
        Vec3 correction = PlayerCollisionShape.rotationClearance(
                centre, player.getBbWidth(), height,
                new Quaterniond(local).mul(current),
                new Quaterniond(local).mul(result),
                attitudeShapes(geometry.at(body, cabinFeet, cabinFeet, 1.5, height + 1.0)));
        if (correction == null) return false;
        cabinFeet = cabinFeet.add(correction);
        // The previous feet move by the same correction, so render interpolation between old and
        // new feet shows no slide.
        if (cabinOld != null) cabinOld = cabinOld.add(correction);
        return true;
    }

    public static Direction cabinDown() {
        return cabinDown;
    }

    /**
     * Only the local player counts. The player must not be riding, sleeping or dead, a frame must
     * be set, and the huge world must report local.
     */
    public static boolean active(Player player) {
        return player == Minecraft.getInstance().player
                && frame != null
                && !player.isPassenger()
                && !player.isSleeping()
                && player.isAlive()
                && ClientHugeWorld.local();
    }

    public static Vec3 velocity() {
        return velocity;
    }

    /**
     * Adds a scene-space impulse to velocity. In a cabin, cabinTravel rebuilds velocity from
     * relative each tick, so the impulse is also rotated into ship-local axes and added to
     * relative.
     */
    public static void handPush(Vec3 acceleration) {
        velocity = velocity.add(acceleration);
        if (cabin && ship() != null) {
            relative = relative.add(rotate(
                    new Quaterniond(ship().logicalPose().orientation()).conjugate(), acceleration));
        }
    }

    public static void receive(SpacewalkStatePacket packet) {
        // Each packet feeds the motion clock, even one that is then deferred.
        NativeMotionClock.heartbeat(packet.tick());
        // Mode 2 clears all spacewalk state, including any deferred packet.
        if (packet.mode() == 2) {
            reset();
            return;
        }
        HugeFramePacket active = ClientHugeWorld.active();
        // Packets for another frame wait until that frame is committed.
        if (active == null || !active.session().equals(packet.frame())) {
            // Deferring here replaces any packet already waiting.
            pending = packet;
            return;
        }
        // Mode 10 puts the player back on the body's surface at the packet's local point and ends
        // the spacewalk.
        if (packet.mode() == 10) {
            Minecraft client = Minecraft.getInstance();
            ClientSubLevelContainer container = SubLevelContainer.getContainer(client.level);
            SubLevel body = container == null ? null : container.getSubLevel(packet.ship());
            if (body == null || body.isRemoved()) {
                // Wait for the body to arrive before placing the player on it.
                pending = packet;
                // travel retries this packet once the sub-level shows up.
                return;
            }
            // The local point is converted to a scene position through the body's logical pose.
            Vec3 surfacePoint = body.logicalPose().transformPosition(packet.localPoint());
            if (client.player == null) return;
            // The view direction is taken before reset. reset clears the cabin state that cabin()
            // and cabinRotation rely on.
            final Vec3 look = FreeFlightCamera.active(client.player)
                    ? FreeFlightCamera.direction()
                    : cabin(client.player)
                    ? vec(new Quaterniond(cabinRotation(1.0F, client.player.getYRot(), client.player.getXRot()))
                    .transform(new Vector3d(0.0, 0.0, -1.0)))
                    : client.player.getLookAngle();
            reset();
            HugeSurfaceFrame surface = ClientHugeWorld.frame(1.0F);
            GravityChangerAPI.setBaseGravityDirection(client.player, Direction.DOWN);
            // Gravity strength comes from the point's body-space position, the patch half extent
            // and the planet's surface gravity.
            GravityChangerAPI.setBaseGravityStrength(client.player,
                    InteriorLayers.gravity(
                            surface.patch().surface().fromBody(surface.sceneToBody(new Vector3d(
                                    surfacePoint.x, surfacePoint.y, surfacePoint.z))),
                            surface.patch().surface().halfExtent(),
                            UniverseRegistry.surfaceGravity(active.planet())));
            // Reset the free-flight perspective at the surface transition.
            FreeFlightCamera.reset();
            // Turns the look vector into yaw and pitch. Looking along +Z gives yaw 0, along -X
            // gives yaw 90, and straight up gives pitch -90; the clamp keeps asin defined under
            // rounding.
            float yaw = (float) Math.toDegrees(Math.atan2(-look.x, look.z));
            float pitch = (float) Math.toDegrees(-Math.asin(Math.clamp(look.y, -1.0, 1.0)));
            client.player.setYRot(yaw);
            client.player.setXRot(pitch);
            // Previous and head and body rotations get the same yaw, so the first frame does not
            // interpolate from the spacewalk view.
            client.player.yRotO = client.player.yHeadRotO = client.player.yHeadRot = yaw;
            client.player.yBodyRotO = client.player.yBodyRot = yaw;
            client.player.setPos(surfacePoint);
            // Previous positions equal the new one, so the player does not appear to slide from
            // the old spot.
            client.player.xo = client.player.xOld = surfacePoint.x;
            client.player.yo = client.player.yOld = surfacePoint.y;
            client.player.zo = client.player.zOld = surfacePoint.z;
            // The packet's relative velocity is turned into scene axes and scaled by 0.05 to give
            // one tick of motion.
            client.player.setDeltaMovement(
                    body.logicalPose().transformNormal(packet.relative()).scale(0.05));
            client.player.setNoGravity(false);
            client.player.fallDistance = 0.0F;
            client.player.setOnGround(true);
            ((LivingEntityMovementExtension) client.player).sable$getInheritedVelocity().zero();
            ((EntityMovementExtension) client.player).sable$setTrackingSubLevel(body);
            // This system property only raises a flag for the disembark validation run.
            if (Boolean.getBoolean("stellarascent.hugeClientLunarDisembark"))
                LunarHandoffViewValidation.surfaceReceived = true;
            return;
        }
        // A mode 3 or 5 packet for the ship the player is already in only updates the sealed flag
        // and acceleration. The current feet and motion stay as they are.
        if (cabin && cabinFeet != null && packet.frame().equals(frame) && packet.ship().equals(ship)
                && (packet.mode() == 3 || packet.mode() == 5)) {
            sealed = packet.mode() == 5;
            acceleration = packet.acceleration();
            return;
        }
        // Rebuilds all spacewalk state for modes 0 and 3 to 9, and for any mode when no frame is
        // set yet.
        if (packet.mode() == 0 || packet.mode() == 3 || packet.mode() == 5 || packet.mode() == 4
                || packet.mode() == 6 || packet.mode() == 7 || packet.mode() == 8 || packet.mode() == 9
                || frame == null) {
            correctingCabin = cabin && packet.ship().equals(ship)
                    && (packet.mode() == 6 || packet.mode() == 7);
            // A mode 0 packet for the current cabin ship whose local point lies within one block
            // of the feet keeps the client's velocity and feet. For example, feet (2,3,4) and
            // point (2.5,3,4.5) are 0.5 apart squared, so they are kept.
            Vec3 exitVelocity = cabin && packet.mode() == 0
                    && packet.ship().equals(ship)
                    && cabinFeet != null
                    && packet.localPoint().distanceToSqr(cabinFeet) < 1.0 ? velocity : null;
            Vec3 localStart = exitVelocity == null ? null : cabinFeet;
            startGrounded = packet.mode() == 8 || packet.mode() == 9;
            // Grounded entries (modes 8 and 9) start the six-tick load handoff.
            groundedHandoffTicks = startGrounded ? 6 : 0;
            deck = packet.mode() == 4;
            sealed = packet.mode() == 5 || packet.mode() == 7 || packet.mode() == 9;
            // Combining the flags, cabin is true for modes 3 through 9 and false for mode 0 and
            // for other modes received without a frame.
            cabin =
                    sealed || packet.mode() == 3 || packet.mode() == 6 || deck
                    || startGrounded;
            cabinGrounded = deck || startGrounded;
            jumpHeld = false;
            relative = Vec3.ZERO;
            // Feet stay unset until cabinTravel places them from startLocal.
            cabinOld = cabinFeet = null;
            gripTarget = null;
            gripBlock = null;
            filteredOutward = Vec3.ZERO;
            if (!correctingCabin) {
                // Keep the gravity mode across a cabin correction; clear it
                // for a fresh entry.
                gravityMode.reset();
            }
            // A fresh geometry instance, so no shapes from the previous entry are reused.
            geometry = new ShipCabin.Geometry();
            cabinShapes = List.of();
            frame = packet.frame();
            ship = packet.ship();
            velocity = packet.velocity();
            momentumTick = packet.tick();
            // Elapsed time for the next step is measured from now.
            freeTick = NativeMotionClock.current();
            if (exitVelocity != null) {
                velocity = exitVelocity;
            }
            Player player = Minecraft.getInstance().player;
            // Zeroing vanilla motion and dropping sub-level tracking leaves movement entirely to
            // travel.
            if (player != null) {
                player.setDeltaMovement(Vec3.ZERO);
                ((EntityMovementExtension) player).sable$setTrackingSubLevel(null);
            }
            freeOffset = null;
            freeOldOffset = null;
            cabinDown = packet.down();
            startLoad = packet.cabinLoad();
            startRelative = packet.relative();
            // When client motion is kept, the current feet become the entry point instead of the
            // server's.
            startLocal = localStart == null ? packet.localPoint() : localStart;
            referencePosition = null;
            referenceLocal = null;
            // A grounded entry turns on the gravity mode at the entry load's strength, so the
            // player can stand on the first tick.
            if (startGrounded) {
                gravityMode.engage(SpinGravity.strongest(startLoad));
            }
        }
        // Every packet that reaches this point updates the acceleration, including modes that
        // change nothing else.
        acceleration = packet.acceleration();
    }

    /**
     * Returns null when there is no level, no ship id, no container, or no matching sub-level.
     */
    public static SubLevel ship() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || ship == null) return null;
        ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
        return container == null ? null : container.getSubLevel(ship);
    }

    /**
     * Moves state into a newly committed frame. Velocity and acceleration are rotated by the
     * frame's rotation, and in free flight the origin's velocity is added. Then a packet waiting
     * for this frame is replayed through receive, which may defer it again.
     */
    public static void commit(UUID newFrame, Quaterniond delta, Vec3 origin) {
        if (frame != null) {
            frame = newFrame;
            velocity = rotate(delta, velocity);
            acceleration = rotate(delta, acceleration);
            // In a cabin, velocity is rebuilt from the ship's motion every tick, so only free
            // flight takes on the origin term.
            if (!cabin) velocity = velocity.add(origin);
        }
        if (pending != null && pending.frame().equals(newFrame)) {
            SpacewalkStatePacket next = pending;
            pending = null;
            receive(next);
        }
    }

    public static boolean travel(Player player, Vec3 fallbackAcceleration) {
        // A deferred mode 10 packet is replayed as soon as its sub-level is loaded. It is cleared
        // first, because receive may defer it again.
        if (pending != null && pending.mode() == 10) {
            SpacewalkStatePacket done = pending;
            ClientLevel clientLevel = Minecraft.getInstance().level;
            ClientSubLevelContainer container = clientLevel == null ? null
                    : SubLevelContainer.getContainer(clientLevel);
            if (container != null && container.getSubLevel(done.ship()) != null) {
                pending = null;
                receive(done);
            }
        }
        // Returns false when normal movement should apply. Returns true once this class has moved
        // the player for the tick.
        if (CreativeFlightControl.vanillaPlanet(player)) return false;
        if (!active(player)) return false;
        // Creative flight takes priority over the suit and cabin modes.
        if (CreativeFlightControl.active(player)) {
            // Elapsed clock steps since the last integration, never negative and zero before the
            // first step.
            double steps = physicsTick(player);
            double elapsed = Double.isFinite(freeTick)
                    ? Math.max(0.0, steps - freeTick) : 0.0;
            Vec3 controlled = CreativeFlightControl.motion;
            // Swaps last tick's creative motion for the current one and adds the frame
            // acceleration. With drive (1,0,0) last tick and (0,0,2) now, velocity v becomes v
            // minus (1,0,0) plus (0,0,2). The grip then steers the result.
            velocity = gripVelocity(player,
                    velocity.subtract(creativeDrive).add(controlled)
                            .add(acceleration.scale(0.05 * elapsed)));
            creativeDrive = controlled;
            // Integer.MIN_VALUE means no frame is known for the ship, and the old tick is kept.
            int newestShip = HugeShipFrames.latestTick(ship);
            if (newestShip != Integer.MIN_VALUE) momentumTick = newestShip;
            freeTick = physicsTick(player);
            ((LivingEntityMovementExtension) player).sable$getInheritedVelocity().zero();
            ((EntityMovementExtension) player).sable$setTrackingSubLevel(null);
            Vec3 plannedScene = velocity.scale(0.05 * elapsed);
            // The planned displacement is constrained before the move. Velocity is then rebuilt
            // from the distance actually covered, so blocked directions lose speed.
            plannedScene = NativePlayerSweep.constrain(player, plannedScene);
            Vec3 beforeScene = player.position();
            player.setDeltaMovement(plannedScene);
            player.move(MoverType.SELF, plannedScene);
            velocity = NativePlayerSweep.landingVelocity(
                    player, velocity, plannedScene,
                    player.position().subtract(beforeScene));
            // Clearing vanilla motion stops the game from moving the player a second time this
            // tick.
            player.setDeltaMovement(Vec3.ZERO);
            // No anchor or offsets are kept in creative flight, so freeFeet returns null and the
            // plain position is rendered.
            referencePosition = null;
            freeOldOffset = freeOffset = null;
            startLocal = null;
            player.fallDistance = 0.0F;
            // Creative flight reports velocity every tick, while the suit branch below sends every
            // other tick.
            PacketDistributor.sendToServer(new SpacewalkVelocityPacket(frame, velocity));
            return true;
        }
        // Cleared so a later creative session does not subtract stale drive.
        creativeDrive = Vec3.ZERO;
        // Cabin mode takes over the whole tick.
        if (cabin) return cabinTravel(player, fallbackAcceleration);
        SubLevel ship = ship();
        // First free-flight tick after entry: the player is placed at the stored ship-local point
        // and a ship anchor is captured.
        if (startLocal != null) {
            // Until the ship arrives, carry the player by the frame velocity.
            if (ship == null) {
                ((LivingEntityMovementExtension) player).sable$getInheritedVelocity()
                        .set(velocity.x * 0.05, velocity.y * 0.05, velocity.z * 0.05);
                // Inherited velocity is one tick of frame velocity, scaled by 0.05.
                return true;
            }
            // Uses the ship's last pose, and sets current and previous positions alike, so the
            // first interpolated frame has nothing to blend.
            Vector3d previousRotation = ship.lastPose().transformPosition(new Vector3d(startLocal.x, startLocal.y, startLocal.z));
            player.setPos(previousRotation.x, previousRotation.y, previousRotation.z);
            player.xo = previousRotation.x;
            player.yo = previousRotation.y;
            player.zo = previousRotation.z;
            player.xOld = previousRotation.x;
            player.yOld = previousRotation.y;
            player.zOld = previousRotation.z;
            startLocal = null;
            // The anchor is the ship's rotation point. Its scene position under the last pose
            // starts the offset pair.
            referenceLocal = new Vector3d(ship.logicalPose().rotationPoint());
            referencePosition = ship.lastPose().transformPosition(new Vector3d(referenceLocal));
        }

        // Vanilla gravity is switched off; only the frame acceleration moves the player in free
        // flight.
        GravityChangerAPI.setBaseGravityStrength(player, 0.0);
        player.setNoGravity(true);
        player.fallDistance = 0.0F;
        EntityMovementExtension movement = (EntityMovementExtension) player;
        Vector3d inherited =
                ((LivingEntityMovementExtension) player).sable$getInheritedVelocity();
        Minecraft client = Minecraft.getInstance();
        double steps = physicsTick(player);
        double elapsed = Double.isFinite(freeTick) ? Math.max(0.0, steps - freeTick) : 0.0;
        // freeTick never moves backwards, even if the clock reading drops.
        freeTick = Double.isFinite(freeTick) ? Math.max(freeTick, steps) : steps;
        boolean thrust = SpaceJetpack.active(player);
        if (thrust) {
            // Lift is +1 for jump and -1 for the down key, so both held cancel to 0. It is 0 while
            // a screen is open.
            double lift = client.screen == null
                    ? (client.options.keyJump.isDown() ? 1 : 0) - (SpaceEquipmentClient.DOWN.isDown() ? 1 : 0)
                    : 0.0;
            // Input is built in body axes, rotated into the scene by the body pose, scaled by 0.40
            // per elapsed step and added through the suit impulse.
            var local = FreeAttitude.movement(fallbackAcceleration.x, lift, fallbackAcceleration.z);
            var pose = SpaceEquipmentClient.bodyPose(player);
            velocity = suitImpulse.add(velocity,
                    SpaceEquipmentClient.thrust(player, rotate(pose, vec(local))).scale(0.40 * elapsed));
            player.setDeltaMovement(Vec3.ZERO);
        }
        // Equipment limits apply first, then grip steering replaces the velocity while a handle is
        // held.
        velocity = gripVelocity(player,
                SpaceEquipmentClient.constrain(player, velocity, 0.05 * elapsed));
        // Midpoint integration: the displacement uses the velocity half a step ahead. With
        // v=(2,0,0), a=(0,-4,0) and one step, change is (0,-0.2,0), step velocity (2,-0.1,0), move
        // (0.1,-0.005,0) and new velocity (2,-0.2,0).
        Vec3 change = acceleration.scale(0.05 * elapsed);
        Vec3 step = velocity.add(change.scale(0.5));
        Vec3 movementStep = step.scale(0.05 * elapsed);
        movementStep = NativePlayerSweep.constrain(player, movementStep);
        velocity = velocity.add(change);
        // Inherited ship velocity is cleared, so the sub-level does not add its own motion to the
        // move.
        inherited.zero();
        player.setDeltaMovement(Vec3.ZERO);
        Vec3 beforeScene = player.position();
        player.move(MoverType.SELF, movementStep);
        // Re-derive velocity from the displacement actually moved after collision.
        velocity = NativePlayerSweep.landingVelocity(
                player, velocity, movementStep, player.position().subtract(beforeScene));

        // Count contacts for spacewalk validation runs.
        SubLevelEntityCollision.CollisionInfo collision = movement.sable$getCollisionInfo();
        // Counts only when the validation system property is set and the move hit something.
        if (collision != null && collision.firstCollisions != null
                && !collision.firstCollisions.isEmpty()
                && Boolean.getBoolean("stellarascent.hugeClientSpacewalk")) {
            HugeSpacewalkValidation.spinContacts++;
        }
        // Detach from any tracked sub-level after the scene-space move.
        movement.sable$setTrackingSubLevel(null);
        // Motion and inherited velocity are cleared again after the move, so nothing carries into
        // vanilla physics.
        player.setDeltaMovement(Vec3.ZERO);
        inherited.zero();
        // The anchor is re-projected under the ship's logical pose; it becomes null when the ship
        // is gone or no anchor was captured.
        referencePosition = ship == null || ship.isRemoved() || referenceLocal == null
                ? null : ship.logicalPose().transformPosition(new Vector3d(referenceLocal));
        if (referencePosition != null) {
            Vector3d anchor = ship.lastPose().transformPosition(new Vector3d(referenceLocal));
            // The previous position is measured from the anchor at the last pose and the current
            // position at the logical pose. freeFeet blends the two against the render pose.
            freeOldOffset = new Vec3(player.xo, player.yo, player.zo).subtract(vec(anchor));
            freeOffset = player.position().subtract(vec(referencePosition));
        } else {
            freeOffset = freeOldOffset = null;
        }
        // Velocity is reported on even ticks only.
        if (player.tickCount % 2 == 0) {
            PacketDistributor.sendToServer(new SpacewalkVelocityPacket(frame, velocity));
        }
        return true;
    }

    /**
     * Time base shared by both movement modes for elapsed-step counting.
     */
    private static double physicsTick(Player player) {
        ClientSubLevelContainer container =
                (ClientSubLevelContainer) SubLevelContainer.getContainer(player.level());
        return NativeMotionClock.current();
    }

    private static boolean cabinTravel(Player player, Vec3 fallbackAcceleration) {
        SubLevel ship = ship();
        // A cabin entry whose ship has not loaded yet keeps its state and is carried by the frame
        // velocity until the ship arrives.
        if (ship == null && startLocal != null) {
            ((LivingEntityMovementExtension) player).sable$getInheritedVelocity()
                    .set(velocity.x * 0.05, velocity.y * 0.05, velocity.z * 0.05);
            // Returning true keeps vanilla movement off while the player drifts.
            return true;
        }
        // If the ship is missing or removed, cabin mode ends and travel runs again. With cabin
        // false, the second call takes the free-flight branch and does not come back here.
        if (ship == null || ship.isRemoved()) { sealed = cabin = deck = false; cabinOld = cabinFeet = null; gripTarget = null; gripBlock = null; ((EntityMovementExtension) player).sable$setTrackingSubLevel(null); ((LivingEntityMovementExtension) player).sable$getInheritedVelocity().zero(); return travel(player, fallbackAcceleration); }
        // Stop a held Simulated interaction once the use key is released.
        if (!Minecraft.getInstance().options.keyUse.isDown() && HoldInteractionManager.isActive()) {
            // Ends a held interaction once the use key is up.
            HoldInteractionManager.stop();
        }
        // True only on the first cabin tick after an entry, while startLocal is still set.
        boolean fromOutside = startLocal != null;
        if (fromOutside) {
            // A cabin correction keeps the current gravity mode and pose; a
            // fresh entry starts over.
            if (!correctingCabin && !startGrounded) {
                // A grounded entry already engaged the gravity mode in receive, so it is not reset
                // here.
                gravityMode.reset();
            }
            if (!correctingCabin) {
                floatingPose = null;
            }
            cabinOld = cabinFeet = startLocal;
            startLocal = null;
            // Move the entry point to the nearest clear spot if the body
            // starts inside cabin geometry.
            double sourceHeight = player.getDimensions(net.minecraft.world.entity.Pose.STANDING).height();
            // Checks whether the standing body at the entry point overlaps cabin shapes. If so,
            // the feet move to the nearest clear spot, or stay where they are if none is found.
            double sourceWidth = PlayerCollisionShape.width(player.getBbWidth());
            List<VoxelShape> sourceShapes = geometry.at(ship, cabinFeet, cabinFeet, sourceWidth, sourceHeight);
            Vec3 sourceCentre = cabinFeet.add(Vec3.atLowerCornerOf(cabinDown.getOpposite().getNormal()).scale(sourceHeight * 0.5));
            AABB sourceBody = PlayerCollisionShape.centered(sourceCentre, sourceWidth, sourceHeight, GravityCollisionFrame.orientation(cabinDown));
            if (!PlayerCollisionShape.clear(sourceBody, sourceShapes)) {
                Vec3 recovered = PlayerCollisionShape.nearestClear(cabinFeet, sourceWidth, sourceHeight, cabinDown, sourceShapes);
                if (recovered != null) cabinOld = cabinFeet = recovered;
            }
        }
        if (cabinFeet == null) {
            // No feet were placed, so this tick does nothing further.
            return true;
        }
        double steps = NativeMotionClock.current();
        // Elapsed clock steps, clamped to 0 through 2, and 1 on entry or before the first step.
        // For example, freeTick 10 and clock 13.5 give 2.
        double delta = !fromOutside && Double.isFinite(freeTick) ? Math.clamp(steps - freeTick, 0.0, 2.0) : 1.0;
        freeTick = steps;
        // Previous feet and floor are saved before anything moves, for interpolation and rollback.
        cabinOld = cabinFeet; cabinOldDown = cabinDown;
        // On entry the stance snaps to the floor orientation. Otherwise oldStance takes the stance
        // from the end of the previous tick.
        if (fromOutside) { stance.set(GravityCollisionFrame.orientation(cabinDown)); oldStance.set(stance); }
        else oldStance.set(stance);
        var ancestorPose = new Quaterniond(ship.logicalPose().orientation());
        var samplePoint = new Vector3d(cabinFeet.x, cabinFeet.y, cabinFeet.z);
        // The ship's velocity at the feet comes from the latest ship frame when available,
        // otherwise from the sub-level helper.
        Vector3d millimetreVelocity = HugeShipFrames.pointVelocity(
                ship.getUniqueId(), samplePoint, NativeMotionClock.current());
        Vec3 ancestorVelocity = millimetreVelocity == null
                ? vec(Sable.HELPER.getVelocity(player.level(), ship, new Vector3d(cabinFeet.x, cabinFeet.y, cabinFeet.z), new Vector3d()))
                : vec(millimetreVelocity);
        var forces = HugeShipFrames.forces(ship.getUniqueId(), NativeMotionClock.current());
        var ancestorInverse = new Quaterniond(ancestorPose).conjugate();
        if (fromOutside) relative = startRelative;
        // Angular velocity, angular acceleration and, only when marked proper, linear acceleration
        // are rotated into ship-local axes. The lever is the feet measured from the rotation
        // point.
        Vec3 omega = forces == null ? Vec3.ZERO : rotate(ancestorInverse, vec(forces.omega()));
        Vec3 lever = cabinFeet.subtract(vec(ship.logicalPose().rotationPoint()));
        Vec3 properAcceleration = forces != null && forces.proper() ? rotate(ancestorInverse, vec(forces.acceleration())) : Vec3.ZERO;
        Vec3 alpha = forces == null ? Vec3.ZERO : rotate(ancestorInverse, vec(forces.alpha()));
        Vec3 outward = CabinDynamics.force(Vec3.ZERO, properAcceleration, omega, alpha, lever);
        // A grounded handoff with no ship forces uses the entry load instead of the computed one.
        boolean handoffLoad = forces == null && groundedHandoffTicks > 0;
        if (handoffLoad) outward = startLoad;
        if (groundedHandoffTicks > 0) groundedHandoffTicks--;
        // On entry, a non-negligible packet load overrides the computed one.
        if (fromOutside && startLoad.lengthSqr() > 1.0e-9) outward = startLoad;
        // The first sample after a zero filter is taken as is; later samples move 35 percent
        // toward the new load. For example, (0,-1,0) then (0,-2,0) gives (0,-1.35,0).
        filteredOutward = filteredOutward.lengthSqr() < 1.0e-9
                ? outward : filteredOutward.lerp(outward, 0.35);
        boolean previouslyWalking = gravityMode.walking();
        // A load is unusable when forces are missing outside a handoff or its length is at most
        // 0.1. The entry tick always counts as usable.
        if (((forces == null && !handoffLoad) || !(outward.lengthSqr() > 0.01)) && !fromOutside) {
            filteredOutward = Vec3.ZERO;
            spinStrength = 0.0;
            // Without a usable load the mode still updates so it can decay.
            gravityMode.update(0.0, delta * 0.05);
        } else {
            // The gravity mode is updated with the raw load, while spinStrength follows the
            // filtered one.
            spinStrength = SpinGravity.strongest(filteredOutward);
            gravityMode.update(SpinGravity.strongest(outward), delta * 0.05);
        }
        // Drop stored relative velocity when leaving walking mode.
        if (previouslyWalking && !gravityMode.walking()) relative = Vec3.ZERO;
        // Only a walking mode can keep ground contact.
        if (!gravityMode.walking()) cabinGrounded = false;
        // A grip counts here only if it is on this cabin's ship.
        boolean gripping = gripping(player) && ship.getUniqueId().equals(gripShip);
        // Floor contact is probed against the geometry around the current feet.
        List<VoxelShape> supportShapes = geometry.at(ship, cabinFeet, cabinFeet,
                PlayerCollisionShape.width(player.getBbWidth()), player.getDimensions(net.minecraft.world.entity.Pose.STANDING).height());
        // Probes 0.02 toward the floor to see whether the feet rest on support.
        Vec3 contactUp = Vec3.atLowerCornerOf(cabinDown.getOpposite().getNormal());
        boolean contact = OrientedCabinCollision.step(cabinFeet, contactUp.scale(-0.02),
                PlayerCollisionShape.width(player.getBbWidth()), player.getDimensions(net.minecraft.world.entity.Pose.STANDING).height(), supportShapes, cabinDown).grounded();
        // A change to walking is postponed if the floor policy does not allow aligning with the
        // current contact and vertical relative speed.
        if (!previouslyWalking && gravityMode.walking()
                && !CabinFloorPolicy.canAlign(contact, relative.dot(contactUp))) {
            gravityMode.deferStanding();
        }
        // A change to walking is also postponed if the standing body would overlap cabin shapes.
        if (!previouslyWalking && gravityMode.walking() && !PlayerCollisionShape.clear(
                OrientedCabinCollision.box(cabinFeet, PlayerCollisionShape.width(player.getBbWidth()),
                        player.getDimensions(net.minecraft.world.entity.Pose.STANDING).height(), cabinDown), supportShapes)) {
            gravityMode.deferStanding();
        }
        Minecraft client = Minecraft.getInstance();
        boolean walkingSupport = cabinGrounded && gravityMode.walking();
        CabinLadders.Contact ladder = CabinLadders.find(ship.getLevel(), cabinFeet,
                PlayerCollisionShape.width(player.getBbWidth()), player.getDimensions(net.minecraft.world.entity.Pose.STANDING).height(), cabinDown);
        // A jump attempt is only the first tick the key is down, since jumpHeld holds last tick's
        // state.
        boolean jumpingAttempt = client.options.keyJump.isDown() && !jumpHeld;
        // Touching a wall also allows a jump, unless a ladder is in reach.
        boolean wallContact = OrientedCabinCollision.touchingWall(cabinFeet,
                PlayerCollisionShape.width(player.getBbWidth()), player.getDimensions(net.minecraft.world.entity.Pose.STANDING).height(), supportShapes, cabinDown);
        // A jump counts from a floor or a wall, but never while a ladder is in reach.
        boolean contactJump = ladder == null && (walkingSupport || wallContact) && jumpingAttempt;
        // Input is rotated by yaw and then into the floor frame. With no input, the facing
        // direction is used, so floor selection always has a direction.
        Vec3 requestedMove = rotate(GravityCollisionFrame.orientation(cabinDown),
                new Vec3(fallbackAcceleration.x, 0.0, fallbackAcceleration.z).yRot((float) Math.toRadians(-player.getYRot())));
        if (requestedMove.lengthSqr() < 1.0e-8) {
            // With no input, fall back to the facing direction.
            requestedMove = rotate(GravityCollisionFrame.orientation(cabinDown),
                    new Vec3(0.0, 0.0, 1.0).yRot((float) Math.toRadians(-player.getYRot())));
        }
        Vec3 spinOutward = SpinGravity.outward(omega, lever);
        Vec3 linearOutward = properAcceleration.scale(-1.0);
        // The floor is chosen by jumpFloor when the spin and linear load pass the wall-cycle test,
        // and by the floor policy otherwise. On entry the current floor is kept.
        boolean orbitalOutward = CabinFloorPolicy.wallCycle(spinOutward.add(linearOutward), spinOutward);
        // The collision transition below validates the chosen floor and keeps
        // the current one if the destination is occupied.
        Direction requestedDown = fromOutside ? cabinDown
                : orbitalOutward
                        ? OrientedCabinCollision.jumpFloor(cabinFeet,
                                PlayerCollisionShape.width(player.getBbWidth()),
                                player.getDimensions(net.minecraft.world.entity.Pose.STANDING).height(),
                                supportShapes, cabinDown,
                                linearOutward.add(spinOutward), omega, requestedMove, contactJump)
                        : CabinFloorPolicy.floor(cabinDown, linearOutward, contact);
        boolean cycledFloor = false;
        // A floor change goes through the collision transition, which may keep the current floor
        // if the destination does not fit.
        if (!fromOutside && requestedDown != cabinDown) {
            List<VoxelShape> turnShapes = geometry.at(ship, cabinFeet, cabinFeet,
                    PlayerCollisionShape.width(player.getBbWidth()), player.getDimensions(net.minecraft.world.entity.Pose.STANDING).height());
            var cycle = OrientedCabinCollision.transition(cabinFeet, PlayerCollisionShape.width(player.getBbWidth()),
                    player.getDimensions(net.minecraft.world.entity.Pose.STANDING).height(), turnShapes, cabinDown, requestedDown);
            requestedDown = cycle.down();
            if (requestedDown != cabinDown) {
                var rotation = OrientedCabinCollision.turnRotation(cabinDown, requestedDown);
                // Keeps the look fixed relative to the ship across the floor change. Every yaw
                // field, previous ones included, shifts by the same wrapped change, so yaw 170
                // moving to -170 turns by 20 degrees, not -340.
                Vec3 preservedLook = OrientedCabinCollision.carryLocalLook(
                        Vec3.directionFromRotation(player.getXRot(), player.getYRot()),
                        cabinDown, requestedDown);
                float preservedYaw = (float) Math.toDegrees(Math.atan2(-preservedLook.x, preservedLook.z));
                float preservedPitch = (float) -Math.toDegrees(Math.asin(Math.clamp(
                        preservedLook.y, -1.0, 1.0)));
                float yawChange = Mth.wrapDegrees(preservedYaw - player.getYRot());
                player.setYRot(player.getYRot() + yawChange);
                player.yRotO += yawChange;
                player.setXRot(preservedPitch);
                player.xRotO = preservedPitch;
                player.yHeadRot += yawChange;
                player.yHeadRotO += yawChange;
                player.yBodyRot += yawChange;
                player.yBodyRotO += yawChange;
                // Relative velocity turns with the floor, and the feet take the transition's
                // position.
                relative = rotate(rotation, relative);
                cabinFeet = cycle.feet();
                // An orbital floor cycle lands the player grounded right away. A policy change
                // does not.
                cycledFloor = orbitalOutward;
                cabinGrounded = orbitalOutward;
                walkingSupport = orbitalOutward;
            }
        }
        cabinDown = requestedDown;
        // Logical orientation of the selected floor; the visual stance below
        // blends toward it.
        var logicalStance = GravityCollisionFrame.orientation(cabinDown);
        // On entering walking, the stance and camera snap to the floor. Otherwise the stance eases
        // 22 percent toward it each tick.
        if (!previouslyWalking && gravityMode.walking()) {
            FreeFlightCamera.contactOrientation(new Quaterniond(ancestorPose).mul(logicalStance));
            stance.set(logicalStance); oldStance.set(logicalStance);
        }
        else stance.slerp(logicalStance, 0.22).normalize();
        // Horizontal input rotated by yaw and then into the floor frame gives the walking
        // direction.
        Vec3 facing = new Vec3(fallbackAcceleration.x, 0.0, fallbackAcceleration.z).yRot((float) Math.toRadians(-player.getYRot()));
        Vec3 footDirection = rotate(logicalStance, facing);
        Vec3 up = Vec3.atLowerCornerOf(cabinDown.getOpposite().getNormal());
        // On a supported floor, relative becomes the input direction at 4.3, or 5.6 when
        // sprinting. It is normalised only above length 1, so partial input walks slower. A jump
        // adds 8.4 along up unless a ladder is in reach or the floor just cycled.
        if (walkingSupport) {
            if (footDirection.lengthSqr() > 1.0) footDirection = footDirection.normalize();
            relative = footDirection.scale(player.isSprinting() ? 5.6 : 4.3);
            if (ladder == null && !cycledFloor && client.options.keyJump.isDown() && !jumpHeld) relative = relative.add(up.scale(8.4));
        }
        // Saved here so next tick can detect a fresh press.
        jumpHeld = client.options.keyJump.isDown();
        // Walking applies the filtered load straight down. Floating runs the full rigid-body
        // dynamics with fresh forces, or drifts under the filtered load without them.
        if (gravityMode.walking()) relative = relative.add(up.scale(-SpinGravity.strongest(filteredOutward) * 0.05 * delta));
        else if (forces != null) relative = CabinDynamics.step(relative, Vec3.ZERO,
                properAcceleration, omega, alpha, lever, 0.05 * delta);
        // Without fresh ship forces, keep integrating with the filtered load.
        else if (filteredOutward.lengthSqr() > 1.0e-9)
            relative = CabinDynamics.step(relative, filteredOutward, Vec3.ZERO, Vec3.ZERO, Vec3.ZERO, Vec3.ZERO, 0.05 * delta);
        // Resets grounded walking to the input speed, so the gravity added above does not build
        // up. A contact jump keeps its upward push.
        if (walkingSupport && !contactJump) {
            relative = footDirection.scale(player.isSprinting() ? 5.6 : 4.3);
        }
        // A ladder overrides relative unless a handle is gripped; jump, sneak and backward input
        // steer the climb.
        if (ladder != null && !gripping) relative = CabinLadders.motion(ladder, relative, footDirection,
                client.options.keyJump.isDown(), client.options.keyShift.isDown(), fallbackAcceleration.z < -0.1);
        // Jetpack input is in floor axes while walking and in body axes while floating. It goes
        // into the scene through the ship orientation, then back to ship-local, scaled by 0.40 per
        // delta.
        if (SpaceJetpack.active(player)) {
            double inputLift = (client.options.keyJump.isDown() ? 1 : 0)
                    - (SpaceEquipmentClient.DOWN.isDown() ? 1 : 0);
            var cameraInput = new Vec3(fallbackAcceleration.x, inputLift, fallbackAcceleration.z)
                    .yRot((float) Math.toRadians(-player.getYRot()));
            Vec3 scene = rotate(logicalStance, cameraInput);
            if (!gravityMode.walking()) scene = rotate(SpaceEquipmentClient.bodyPose(player),
                    vec(FreeAttitude.movement(fallbackAcceleration.x, inputLift, fallbackAcceleration.z)));
            else scene = rotate(ancestorPose, scene);
            scene = SpaceEquipmentClient.thrust(player, scene);
            relative = relative.add(rotate(ancestorInverse, scene).scale(0.40 * delta));
        }
        // Gripping pulls relative velocity toward the grip target, routed around a handle block
        // when one is held.
        if (gripping) {
            Vec3 target = gripTarget;
            if (gripBlock != null) {
                var state = ship.getLevel().getBlockState(gripBlock);
                var shape = state.getCollisionShape(ship.getLevel(), gripBlock);
                if (!shape.isEmpty() && state.hasProperty(HandleBlock.FACING)) {
                    double height = player.getDimensions(net.minecraft.world.entity.Pose.STANDING).height();
                    // Body attitude in ship-local space.
                    Quaterniond scene = gravityMode.walking() ? logicalStance
                            : new Quaterniond(ancestorPose).conjugate().mul(FreeFlightCamera.bodyRotation(1.0F));
                    var pose = PlayerCollisionShape.centered(Vec3.ZERO, player.getBbWidth(), height, scene);
                    // The waypoint takes the body pose and the handle's bounds in ship space, so
                    // the path goes around the handle rather than through it.
                    target = HandGrip.orbitWaypoint(cabinFeet, target, pose,
                            shape.move(gripBlock.getX(), gripBlock.getY(), gripBlock.getZ()).bounds(), up.scale(height * 0.5),
                            state.getValue(HandleBlock.FACING));
                }
            }
            Vec3 guide = target.subtract(cabinFeet);
            relative = HandGrip.step(relative, guide, 0.05 * delta);
        }
        // Equipment limits apply at the body centre before the sweep.
        relative = SpaceEquipmentClient.constrainCabin(player, ship.getUniqueId(),
                cabinFeet.add(up.scale(player.getDimensions(net.minecraft.world.entity.Pose.STANDING).height() * 0.5)), relative, 0.05 * delta);
        // Shapes are fetched for the sweep from the current feet to the feet advanced by relative
        // times 0.05 times delta.
        cabinShapes = geometry.at(ship, cabinFeet, cabinFeet.add(relative.scale(0.05 * delta)),
                PlayerCollisionShape.width(player.getBbWidth()), player.getDimensions(net.minecraft.world.entity.Pose.STANDING).height());
        // Floating attitude is the camera's body rotation in ship-local axes. It is null while
        // walking.
        Quaterniond floatingAttitude = gravityMode.walking() ? null
                : new Quaterniond(ancestorPose).conjugate().mul(FreeFlightCamera.bodyRotation(1.0F));
        double collisionWidth = PlayerCollisionShape.width(player.getBbWidth());
        float collisionHeight = player.getDimensions(net.minecraft.world.entity.Pose.STANDING).height();
        // When the wanted floating attitude overlaps and an earlier pose exists, turns of 15, 7.5
        // and 2.5 percent are tried. The first whose clearance is at most 0.05 blocks (0.0025
        // squared) is taken; otherwise the earlier pose stays.
        if (floatingAttitude != null && floatingPose != null && !PlayerCollisionShape.clear(PlayerCollisionShape.centered(
                cabinFeet.add(up.scale(collisionHeight * 0.5)), collisionWidth, collisionHeight, floatingAttitude), cabinShapes)) {
            Vec3 centre = cabinFeet.add(up.scale(collisionHeight * 0.5));
            Quaterniond requested = new Quaterniond(floatingAttitude);
            Quaterniond clear = new Quaterniond(floatingPose);
            // Try progressively smaller turns toward the wanted pose.
            for (double blend : new double[]{0.15, 0.075, 0.025}) {
                // Each candidate is measured from the previous pose, not from the last candidate
                // tried.
                Quaterniond candidate = new Quaterniond(floatingPose).slerp(requested, blend);
                Vec3 clearance = PlayerCollisionShape.rotationClearance(centre, collisionWidth, collisionHeight,
                        floatingPose, candidate, cabinShapes);
                if (clearance != null && clearance.lengthSqr() <= 0.0025) {
                    cabinFeet = cabinFeet.add(clearance);
                    clear = candidate;
                    break;
                }
            }
            // The renderer and camera share the accepted body pose.
            floatingAttitude = clear;
            // The camera takes the accepted pose, so view and body stay aligned.
            FreeFlightCamera.contactOrientation(new Quaterniond(ancestorPose).mul(clear));
        }
        Quaterniond accepted = floatingAttitude == null ? logicalStance : floatingAttitude;
        Vec3 centreOffset = up.scale(collisionHeight * 0.5);
        Vec3 collisionCentre = cabinFeet.add(centreOffset);
        // If the accepted body still overlaps, it slides to a clear spot within 0.5 blocks (0.25
        // squared). It takes the floor stance if that fits, falls back to last tick's feet if
        // still blocked, and stops.
        if (!PlayerCollisionShape.clear(PlayerCollisionShape.centered(collisionCentre, collisionWidth, collisionHeight, accepted), cabinShapes)) {
            // Slide to a nearby clear offset if the body overlaps the cabin.
            Vec3 revised = PlayerCollisionShape.nearestClear(cabinFeet, collisionWidth,
                    collisionHeight, centreOffset, accepted, cabinShapes);
            if (revised != null && revised.distanceToSqr(cabinFeet) <= 0.25) {
                cabinFeet = revised;
                collisionCentre = cabinFeet.add(centreOffset);
            }
            if (PlayerCollisionShape.clear(PlayerCollisionShape.centered(collisionCentre, collisionWidth, collisionHeight, logicalStance), cabinShapes)) {
                // While walking, no separate floating attitude is kept.
                floatingAttitude = gravityMode.walking() ? null : new Quaterniond(logicalStance);
                FreeFlightCamera.contactOrientation(new Quaterniond(ancestorPose).mul(logicalStance));
            }
            if (!PlayerCollisionShape.clear(PlayerCollisionShape.centered(collisionCentre, collisionWidth, collisionHeight, accepted), cabinShapes) && cabinOld != null) {
                Vec3 oldCentre = cabinOld.add(centreOffset);
                if (PlayerCollisionShape.clear(PlayerCollisionShape.centered(oldCentre, collisionWidth, collisionHeight, accepted), cabinShapes)) {
                    cabinFeet = cabinOld;
                    collisionCentre = oldCentre;
                }
            }
            // Stop motion after a collision correction.
            relative = Vec3.ZERO;
        }
        // A last overlap check on the floating attitude falls back to the stored pose, or the
        // floor stance if none exists, when that fits. The result becomes the next tick's stored
        // pose.
        if (floatingAttitude != null) {
            Vec3 identity = cabinFeet.add(up.scale(player.getDimensions(net.minecraft.world.entity.Pose.STANDING).height() * 0.5));
            if (!PlayerCollisionShape.clear(PlayerCollisionShape.centered(identity, player.getBbWidth(), player.getDimensions(net.minecraft.world.entity.Pose.STANDING).height(),
                    floatingAttitude), cabinShapes)) {
                Quaterniond clear = floatingPose == null ? logicalStance : floatingPose;
                if (PlayerCollisionShape.clear(PlayerCollisionShape.centered(identity, player.getBbWidth(), player.getDimensions(net.minecraft.world.entity.Pose.STANDING).height(),
                        clear), cabinShapes)) {
                    floatingAttitude = new Quaterniond(clear);
                    FreeFlightCamera.contactOrientation(new Quaterniond(ancestorPose).mul(clear));
                }
            }
            floatingPose = new Quaterniond(floatingAttitude);
        } else floatingPose = null;
        // Floating sweeps the rotated body box; walking uses the oriented walk, which snaps to
        // floors only when grounded, walking and not gripping.
        CabinCollision.Step step = floatingAttitude != null
                ? PlayerCollisionShape.floating(cabinFeet, relative.scale(delta),
                PlayerCollisionShape.width(player.getBbWidth()), player.getDimensions(net.minecraft.world.entity.Pose.STANDING).height(),
                cabinDown, floatingAttitude, cabinShapes)
                : OrientedCabinCollision.walk(cabinFeet, relative.scale(delta),
                PlayerCollisionShape.width(player.getBbWidth()), player.getDimensions(net.minecraft.world.entity.Pose.STANDING).height(),
                cabinShapes, cabinDown, cabinGrounded && gravityMode.walking() && !gripping);
        cabinFeet = step.point();
        // Relative velocity is read back from the step. A near-zero delta skips the division.
        if (delta > 1.0e-8) relative = step.velocity().scale(1.0 / delta);
        // Stride along the floor: the component along up is removed. A step of (0.1,0.05,0) with
        // up (0,1,0) leaves (0.1,0,0), so the animation speed is min(1, 0.4).
        Vec3 localStep = cabinFeet.subtract(cabinOld);
        localStep = localStep.subtract(up.scale(localStep.dot(up)));
        // Drive only the walk animation speed from the tangential stride.
        if (!gravityMode.walking()) {
            player.walkAnimation.setSpeed(0.0F);
            player.walkAnimation.update(0.0F, 1.0F);
        } else player.walkAnimation.update((float) Math.min(
                1.0, localStep.length() * 4.0), 0.4F);
        // Grounding is recomputed from the step, unless no time elapsed.
        if (delta > 1.0e-8)
            cabinGrounded = OrientedCabinCollision.groundedAfter(
                    cabinGrounded, contactJump, cycledFloor, step, up, gravityMode.walking(), relative);
        // On a deck, while walking and not moving upward in local y, the feet step down onto
        // support and grounding follows deck support.
        if (deck && gravityMode.walking() && relative.y <= 0.0) {
            cabinFeet = ShipDeck.stepDown(cabinFeet,
                    PlayerCollisionShape.width(player.getBbWidth()), player.getDimensions(net.minecraft.world.entity.Pose.STANDING).height(), cabinShapes);
            cabinGrounded = ShipDeck
                    .supported(cabinFeet,
                            PlayerCollisionShape.width(player.getBbWidth()),
                            cabinShapes);
        }
        if (!gravityMode.walking()) cabinGrounded = false;
        // Current feet go through the logical pose and previous feet through the last pose.
        // Vanilla interpolation between the two then follows the ship's motion.
        Vector3d latestPosition = ship.logicalPose().transformPosition(new Vector3d(cabinFeet.x, cabinFeet.y, cabinFeet.z));
        Vector3d oldLatestPosition = ship.lastPose().transformPosition(new Vector3d(cabinOld.x, cabinOld.y, cabinOld.z));
        player.setPos(latestPosition.x, latestPosition.y, latestPosition.z);
        player.xo = oldLatestPosition.x;
        player.yo = oldLatestPosition.y;
        player.zo = oldLatestPosition.z;
        player.xOld = oldLatestPosition.x;
        player.yOld = oldLatestPosition.y;
        player.zOld = oldLatestPosition.z;
        // Vanilla physics is kept idle; only the on-ground flag reflects walking on a floor.
        player.setOnGround(gravityMode.walking() && cabinGrounded);
        player.setDeltaMovement(Vec3.ZERO);
        player.setNoGravity(true);
        player.fallDistance = 0.0F;
        GravityChangerAPI.setBaseGravityStrength(player, 0.0);
        ((EntityMovementExtension) player).sable$setTrackingSubLevel(null);
        ((LivingEntityMovementExtension) player).sable$getInheritedVelocity().zero();
        // Scene velocity is the ship's velocity at the feet plus relative rotated into the scene.
        velocity = ancestorVelocity.add(rotate(ancestorPose, relative));
        PacketDistributor.sendToServer(new CabinMotionPacket(frame, ship.getUniqueId(),
                cabinFeet, relative, cabinDown, floatingAttitude));
        // Once the body no longer overlaps the ship's plot bounds, the player switches to free
        // flight. The anchor and offsets are set up as in travel, so freeFeet renders from the
        // next frame.
        if (!CabinOccupancy.overlaps(ship.getPlot().getBoundingBox().toAABB(), cabinFeet,
                collisionWidth, collisionHeight, cabinDown)) {
            cabinGrounded = sealed = deck = cabin = false;
            referenceLocal = new Vector3d(ship.logicalPose().rotationPoint());
            referencePosition = ship.logicalPose().transformPosition(new Vector3d(referenceLocal));
            freeOldOffset = vec(oldLatestPosition).subtract(vec(ship.lastPose().transformPosition(new Vector3d(referenceLocal))));
            freeOffset = vec(latestPosition).subtract(vec(referencePosition));
            cabinOld = cabinFeet = null;
            gravityMode.reset();
        }
        return true;
    }

    /**
     * Returns null unless a free-flight anchor and both offsets exist for a loaded client
     * sub-level.
     */
    public static Vec3 freeFeet(Player player, float partial) {
        if (!active(player) || cabin || freeOffset == null || freeOldOffset == null || referenceLocal == null) return null;
        if (!(ship() instanceof ClientSubLevel body) || body.isRemoved()) return null;
        // Render the body from the ship's interpolated pose plus the stored offsets.
        Vector3d newMount = body.renderPose(partial).transformPosition(new Vector3d(referenceLocal));
        // The anchor goes through the ship's render pose for this partial tick, and the stored
        // offsets are blended around it.
        return SpacewalkMomentum.renderedFeet(freeOldOffset, freeOffset, vec(newMount), partial);
    }

    /**
     * Returns null without a client sub-level or placed feet. The body centre is blended between
     * last and current feet, each lifted along its own floor's up, then moved through the render
     * pose.
     */
    public static Vec3 cabinEye(float partial, double eyeHeight) {
        if (!(ship() instanceof ClientSubLevel body) || cabinFeet == null) return null;
        double middle = Minecraft.getInstance().player.getDimensions(net.minecraft.world.entity.Pose.STANDING).height() * 0.5;
        Vec3 current = cabinFeet.add(Vec3.atLowerCornerOf(cabinDown.getOpposite().getNormal()).scale(middle));
        if (cabinOld != null) {
            current = cabinOld.add(Vec3.atLowerCornerOf(cabinOldDown.getOpposite().getNormal()).scale(middle)).lerp(current, partial);
        }
        Vector3d eye = body.renderPose(partial).transformPosition(new Vector3d(current.x, current.y, current.z));
        // The eye sits eyeHeight minus half the body height above the centre. With height 1.8 and
        // eyeHeight 1.62 that is 0.72, rotated by the camera body or the blended stance.
        if (FreeFlightCamera.active(Minecraft.getInstance().player))
            return vec(eye).add(rotate(FreeFlightCamera.bodyRotation(partial), new Vec3(0.0, eyeHeight - middle, 0.0)));
        Quaterniond sceneRotation = new Quaterniond(body.renderPose(partial).orientation());
        sceneRotation.mul(new Quaterniond(oldStance).slerp(stance, partial));
        return vec(eye).add(rotate(sceneRotation, new Vec3(0.0, eyeHeight - middle, 0.0)));
    }

    /**
     * The ship's render orientation times the blended stance, then yaw (as 180 minus yaw) and
     * pitch. It casts and dereferences ship(), so a ship must be loaded.
     */
    public static Quaternionf cabinRotation(float partial, float yaw, float pitch) {
        Quaternionf result = new Quaternionf(((ClientSubLevel) ship()).renderPose(partial).orientation());
        result.mul(new Quaternionf(new Quaterniond(oldStance).slerp(stance, partial)));
        return result.rotateY((float) Math.toRadians(180.0F - yaw)).rotateX((float) Math.toRadians(-pitch));
    }

    /**
     * Rotates a game vector with a double-precision quaternion.
     */
    private static Vec3 rotate(Quaterniond rotation, Vec3 vector) {
        return vec(rotation.transform(new Vector3d(vector.x, vector.y, vector.z)));
    }
    private static Vec3 vec(Vector3dc value) { return new Vec3(value.x(), value.y(), value.z()); }
    /**
     * Gripping holds only while a grip was refreshed within two ticks, use is down and sneak is
     * not.
     */
    public static boolean gripping(Player player) {
        return player != null && gripTarget != null && player.tickCount - gripTick <= 2
                && Minecraft.getInstance().options.keyUse.isDown()
                && !Minecraft.getInstance().options.keyShift.isDown();
    }
    public static void grip(SubLevel subject, Vec3 point, int tick) {
        grip(subject, point, tick, null);
    }

    /**
     * Refreshing a grip on the same ship within two ticks moves the target at most 0.24 toward the
     * new point, then 35 percent of that. Target (0,0,0) and point (1,0,0) give (0.084,0,0). A new
     * grip on the cabin ship starts at the feet.
     */
    public static void grip(SubLevel subject, Vec3 point, int tick, BlockPos block) {
        UUID subjectId = subject.getUniqueId();
        if (gripTarget != null && subjectId.equals(gripShip)
                && tick - gripTick <= 2) {
            Vec3 delta = point.subtract(gripTarget);
            double maximum = 0.24;
            if (delta.lengthSqr() > maximum * maximum)
                point = gripTarget.add(delta.normalize().scale(maximum));
            gripTarget = gripTarget.lerp(point, 0.35);
        } else {
            gripTarget = cabinFeet != null && subjectId.equals(ship) ? cabinFeet : point;
        }
        gripShip = subjectId; gripBlock = block; gripTick = tick;
    }

    /** Steer the velocity toward the held grip point, relative to the ship's motion. */
    public static Vec3 gripVelocity(Player player, Vec3 current) {
        // Returns the velocity unchanged unless gripping with the ship present. Otherwise the
        // velocity relative to the ship's motion at the grip point is stepped toward the target's
        // scene position.
        if (!gripping(player)) return current;
        var level = SubLevelContainer.getContainer(player.level());
        var ship = level == null ? null : level.getSubLevel(gripShip);
        if (ship == null) return current;
        Vec3 target = gripTarget;
        // Route the grip target around the handle for the current body attitude.
        if (gripBlock != null) {
            var state = ship.getLevel().getBlockState(gripBlock);
            var shape = state.getCollisionShape(ship.getLevel(), gripBlock);
            if (!shape.isEmpty() && state.hasProperty(HandleBlock.FACING)) {
                double height = player.getDimensions(net.minecraft.world.entity.Pose.STANDING).height();
                // Body attitude comes from the free-flight camera, or else from the current
                // gravity direction.
                Quaterniond scene = FreeFlightCamera.active(player)
                        ? FreeFlightCamera.bodyRotation(1.0F)
                        : GravityCollisionFrame.orientation(GravityChangerAPI.getGravityDirection(player));
                var pose = new Quaterniond(ship.logicalPose().orientation()).conjugate().mul(scene);
                // The hand is placed half the body height up the body's axis, in ship-local axes.
                Vec3 hand = rotate(new Quaterniond(pose), new Vec3(0.0, height * 0.5, 0.0));
                target = HandGrip.orbitWaypoint(ship.logicalPose().transformPositionInverse(player.position()),
                        target, PlayerCollisionShape.centered(Vec3.ZERO, player.getBbWidth(), height, pose),
                        shape.move(gripBlock.getX(), gripBlock.getY(), gripBlock.getZ()).bounds(),
                        hand, state.getValue(HandleBlock.FACING));
            }
        }
        // Ship velocity is sampled at the stored grip point; the step acts on velocity relative to
        // it.
        Vec3 shipVelocity = vec(Sable.HELPER.getVelocity(player.level(), ship,
                new Vector3d(gripTarget.x, gripTarget.y, gripTarget.z), new Vector3d()));
        return shipVelocity.add(HandGrip.step(current.subtract(shipVelocity),
                ship.logicalPose().transformPosition(target).subtract(player.position()), 0.05));
    }

    /**
     * When the tracked ship is rebased, the anchor is rotated then shifted, and both offsets are
     * rotated, so the rendered free-flight body stays continuous.
     */
    public static void rebaseReference(UUID subject, Vector3d delta, Quaterniond q) {
        if (subject.equals(ship) && referencePosition != null) {
            referencePosition = q.transform(referencePosition).add(delta);
            if (freeOffset != null) {
                freeOffset = rotate(q, freeOffset);
                freeOldOffset = rotate(q, freeOldOffset);
            }
        }
    }

    /**
     * Cabin only, for the same ship. Velocity gains spinShift crossed with the lever from the pose
     * position to the feet, plus velocityShift. Without feet the lever runs to the player, or is
     * zero with no player.
     */
    public static void shiftMomentum(HugeShipFramePacket packet) {
        if (!cabin || !packet.ship().equals(ship) || frame == null) return;
        LocalPlayer player = Minecraft.getInstance().player;
        Vector3d arm = cabinFeet == null
                ? player == null ? new Vector3d() : new Vector3d(player.getX(), player.getY(), player.getZ()).sub(packet.pose().position())
                : packet.pose().transformPosition(new Vector3d(cabinFeet.x, cabinFeet.y, cabinFeet.z)).sub(packet.pose().position());
        velocity = velocity.add(vec(packet.spinShift().cross(arm).add(packet.velocityShift())));
    }

    /**
     * Clears every spacewalk field, including a deferred packet, so active() reads false
     * afterwards.
     */
    public static void reset() {
        creativeDrive = Vec3.ZERO;
        correctingCabin = false;
        freeTick = Double.NaN; freeOffset = null; freeOldOffset = null; suitImpulse.reset();
        frame = null;
        ship = null;
        velocity = Vec3.ZERO;
        acceleration = Vec3.ZERO;
        pending = null;
        startLocal = null;
        startLoad = Vec3.ZERO;
        startRelative = Vec3.ZERO;
        referencePosition = null;
        referenceLocal = null;
        cabin = false;
        deck = false;
        sealed = false;
        cabinGrounded = false;
        cabinOld = cabinFeet = null;
        relative = Vec3.ZERO;
        gripTarget = null;
        gripBlock = null;
        filteredOutward = Vec3.ZERO;
        if (!correctingCabin) gravityMode.reset();
        geometry = new ShipCabin.Geometry();
        cabinShapes = List.of();
    }

    /**
     * Static-only holder; it is never instantiated.
     */
    private ClientSpacewalk() {
    }
}
