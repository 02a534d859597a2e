/*
 * A client-driven in-game fixture that steps through a fixed sequence of space-physics checks and
 * throws on the first one that fails. The checks cover creative jetpack thrust, a blueprint ship
 * spawned from the contraption library, vacuum brakes under gravity, a physics staff lock, per-key
 * suit thrust axes, and cabin controls inside a built sub-level. tick is called every client tick:
 * stages 1, 6 and 8 drive key mappings on the client, while the other stages run as a task on the
 * integrated server thread. Static volatile fields (stage, busy, failure, done) carry progress
 * between the two threads. A failure caught on the server is rethrown by the next client tick.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.JetpackInputPacket;
import com.obrolio.stellarascent.network.LibraryActionPacket;
import com.obrolio.stellarascent.physics.CabinInteraction;
import com.obrolio.stellarascent.physics.FlightBrakes;
import com.obrolio.stellarascent.physics.SceneOrbitalGravity;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.TravelTeleport;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.HugeSpacewalk;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.WorldScale;
import com.obrolio.stellarascent.world.library.ContraptionBlueprint;
import com.obrolio.stellarascent.world.library.ContraptionLibraryServer;
import com.obrolio.stellarascent.world.oxygen.JetpackThrust;
import com.obrolio.stellarascent.world.oxygen.OxygenContent;
import com.obrolio.stellarascent.world.oxygen.SpaceJetpack;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.blocks.handle.ClientHandleHandler;
import dev.simulated_team.simulated.content.blocks.handle.HandleBlock;
import dev.simulated_team.simulated.content.blocks.handle.HandleBlockEntity;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;
import dev.simulated_team.simulated.index.SimClickInteractions;
import dev.simulated_team.simulated.util.hold_interaction.HoldInteractionManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * All state is static and never reset, so once done is set every later tick returns true straight
 * away.
 */
final class SpaceForceValidation {
  private static int ticks;
  /**
   * Goes 0 through 9 in order and is written by both the client and server threads, hence
   * volatile.
   */
  private static volatile int stage;
  /**
   * Set by the server task's catch block and rethrown, wrapped, at the top of the next tick.
   */
  private static volatile Throwable failure;
  /**
   * Set before a server task is queued and cleared in its finally block, so at most one task is
   * pending at a time.
   */
  private static volatile boolean busy;
  private static volatile boolean done;

  private static BlockPos handlePos;
  private static BlockPos wallPos;
  private static Vec3 cabinOrigin;
  /**
   * Counts client ticks spent in stage 8 while the client reports the player inside the cabin; the
   * whole cabin timeline keys off it.
   */
  private static int cabinTicks;
  /**
   * Peak angular speed seen during the wall-push window, ticks 30 to 65.
   */
  private static double pushSpin;
  private static ClientHandleHandler grip;
  private static Quaterniond gripPose;

  /**
   * Reference position sampled partway through each thrust window, used to measure displacement.
   */
  private static Vec3 nativeStart;
  /**
   * Counts stage-6 ticks; each of the six axes gets 24 ticks, so the stage lasts 144 ticks.
   */
  private static int nativeTicks;

  /**
   * Universe velocity at the start of stage 1, the baseline for the thrust check.
   */
  private static Vec3 velocity;
  /**
   * Server game time when the current timed stage began; the stages wait on now - at.
   */
  private static long at;
  private static ServerSubLevel ship;
  /**
   * Ship position taken when a drift check starts; later positions are measured against it.
   */
  private static Vector3d anchor;

  /**
   * Returns true only after the server sets done; otherwise it returns false. It throws on a
   * server failure or when 2400 counted ticks pass.
   */
  static boolean tick(Minecraft mc) {
    if (failure != null) throw new IllegalStateException("Space forces fixture", failure);
    if (done) return true;
    // Waiting for a player and an active client universe does not use up the timeout budget.
    if (mc.player == null || !ClientUniverse.active()) return false;
    // Stops the game pausing when the window loses focus, so an unattended run keeps ticking.
    mc.options.pauseOnLostFocus = false;
    if (++ticks > 2400)
      throw new IllegalStateException("Space forces timeout stage=" + stage);
    // Stage 1 holds forward for 80 of every 100 ticks, giving repeated real key burns.
    mc.options.keyUp.setDown(stage == 1 && ticks % 100 < 80);
    if (stage == 6) {
      nativeTicks++;
      // Example: nativeTicks 30 gives axis 1 (back key) and phase 5.
      int axis = (nativeTicks - 1) / 24;
      int phase = (nativeTicks - 1) % 24;
      KeyMapping[] keys = {
        mc.options.keyUp,
        mc.options.keyDown,
        mc.options.keyLeft,
        mc.options.keyRight,
        mc.options.keyJump,
        SpaceEquipmentClient.DOWN
      };
      // Only the key for the current axis is held; once the axis reaches 6, no entry matches.
      for (int i = 0; i < 6; i++) keys[i].setDown(i == axis);
      // A huge mouse delta checks the head clamps: the body attitude must not change, and the view
      // relative to the body must stop at 75° yaw and 89.9° pitch.
      if (axis == 0 && phase == 6) {
        var before = FreeFlightCamera.bodyRotation(1f);
        FreeFlightCamera.mouse(mc.player, 10_000d, 10_000d);
        // The inverse body rotation times the head rotation, applied to forward (-Z), gives the
        // view direction in the body's frame.
        var look = new Quaterniond(before)
            .conjugate()
            .mul(FreeFlightCamera.rotation(1f))
            .transform(new Vector3d(0, 0, -1));
        if (Math.abs(before.dot(FreeFlightCamera.bodyRotation(1f))) < 0.999999
            || Math.abs(Math.toDegrees(Math.atan2(look.x, -look.z)) - 75) > 0.01
            || Math.abs(-Math.toDegrees(Math.asin(look.y)) - 89.9) > 0.01)
          throw new IllegalStateException("Head limits or fixed body attitude failed");
      }
      // Sampled at phase 3, a few ticks after the key goes down, so the start point already
      // reflects the new axis.
      if (phase == 3) nativeStart = mc.player.position();
      if (axis < 6 && phase == 21) {
        double moved = mc.player.position().distanceTo(nativeStart);
        var force = SpaceEquipmentClient.lastThrust();
        // The last thrust is rotated into the body frame by the conjugate pose, so each key can be
        // compared with a fixed local direction.
        var local = SpaceEquipmentClient.bodyPose(mc.player)
            .conjugate()
            .transform(new Vector3d(force.x, force.y, force.z));
        Vec3 expected = new Vec3[] {
              new Vec3(0, 0, -1),
              new Vec3(0, 0, 1),
              new Vec3(-1, 0, 0),
              new Vec3(1, 0, 0),
              new Vec3(0, 1, 0),
              new Vec3(0, -1, 0)
            }[axis];
        // Needs at least 0.05 blocks of movement and a normalized local force within 0.01 of the
        // expected unit axis.
        if (moved < 0.05 || vec(local).normalize().distanceTo(expected) > 0.01)
          throw new IllegalStateException(
              "Native suit axis "
                  + axis
                  + " moved="
                  + moved
                  + " force="
                  + local
                  + " clock="
                  + NativeMotionClock.current());
        StellarAscent.LOGGER.info(
            "NATIVE SUIT AXIS PASSED: axis={} displacement={}", axis, moved);
      }
      // Reached at nativeTicks 145; all keys are released and the server stage 7 builds the cabin.
      if (axis >= 6) {
        for (var key : keys) key.setDown(false);
        stage = 7;
      }
    }
    // The cabin timeline only advances while the client sees the player in the cabin.
    if (stage == 8 && ClientSpacewalk.cabin(mc.player)) {
      cabinTicks++;
      // Forward is held on ticks 0 to 14, jump on ticks 3 to 12, and back on ticks 15 to 29.
      mc.options.keyJump.setDown(cabinTicks >= 3 && cabinTicks < 13);
      mc.options.keyUp.setDown(cabinTicks < 15);
      mc.options.keyDown.setDown(cabinTicks >= 15 && cabinTicks < 30);
      if (cabinTicks == 5) nativeStart = ClientSpacewalk.cabinFeet();
      // The cabin feet must have moved at least 0.05 between tick 5 and tick 14.
      if (cabinTicks == 14 && ClientSpacewalk.cabinFeet().distanceTo(nativeStart) < 0.05)
        throw new IllegalStateException("No cabin jetpack displacement");
      // Fires on ticks 30, 36, 42, 48 and 54: five hand pushes east against the wall block, each
      // paired with a punch of that sub-level block.
      if (cabinTicks >= 30 && cabinTicks < 60 && cabinTicks % 6 == 0) {
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
            new com.obrolio.stellarascent.network.HandPushPacket(wallPos, net.minecraft.core.Direction.EAST));
        mc.getConnection()
            .send(
                new net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket(
                    new dev.ryanhcode.sable.network.packets.tcp.ServerboundPunchSubLevelPacket(
                        wallPos, new Vector3d(0, 0, 0), new Vector3d(1, 0, 0))));
      }
      if (cabinTicks >= 30 && cabinTicks <= 65)
        pushSpin = Math.max(pushSpin, FreeFlightCamera.angularVelocity().length());
      // The pushes must have produced some spin before the handle grip starts at tick 65.
      if (cabinTicks == 65) {
        if (pushSpin < 1.0e-4)
          throw new IllegalStateException("Push did not impart rotation before contact");
        grip = SimClickInteractions.HANDLE_HANDLER;
        mc.options.keyUse.setDown(true);
        grip.startHold(mc.level, mc.player, handlePos);
      }
      // Use stays held from tick 65 to tick 144, and a true return from activeTick counts as a
      // rejected grip.
      if (cabinTicks >= 65 && cabinTicks < 145) {
        mc.options.keyUse.setDown(true);
        if (grip.activeTick(mc.level, mc.player))
          throw new IllegalStateException(
              "Handle rejected cabin grip tick="
                  + cabinTicks
                  + " target="
                  + grip.getInteractionPos()
                  + " block="
                  + mc.level.getBlockState(handlePos)
                  + " be="
                  + mc.level.getBlockEntity(handlePos)
                  + " eye="
                  + CabinInteraction.view(mc.player)
                  + " hand="
                  + grip.getHandOrNull(mc.player));
      }
      // Between ticks 75 and 95 the yaw-left key must still rotate the body while the handle is
      // held.
      if (cabinTicks == 75) {
        gripPose = FreeFlightCamera.bodyRotation(1f);
        FreeFlightCamera.YAW_LEFT.setDown(true);
      }
      if (cabinTicks == 95) {
        FreeFlightCamera.YAW_LEFT.setDown(false);
        if (Math.abs(gripPose.dot(FreeFlightCamera.bodyRotation(1f))) > 0.99999)
          throw new IllegalStateException("Handlebar blocked manual tilt");
        StellarAscent.LOGGER.info("HANDLEBAR MANUAL TILT PASSED");
      }
      // After the grip is released, the leftover angular speed must be at most 0.005.
      if (cabinTicks == 145) {
        HoldInteractionManager.stop();
        mc.options.keyUse.setDown(false);
        if (FreeFlightCamera.angularVelocity().length() > 0.005)
          throw new IllegalStateException(
              "Grip retained rotation " + FreeFlightCamera.angularVelocity());
        StellarAscent.LOGGER.info(
            "CABIN CONTROLS PASSED: actual thrust, repeated wall pushes, handle grip and angular settling");
        stage = 9;
      }
    }
    // While a server task is pending, no new one is queued.
    if (busy) return false;
    busy = true;
    var id = mc.player.getUUID();
    mc.getSingleplayerServer()
        .execute(
            () -> {
              try {
                var p = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
                var level = p.serverLevel();
                long now = level.getGameTime();
                // Stage 0 sets up a creative player with a creative jetpack and a stored asteroid
                // position far away, then records the baseline velocity and time.
                if (stage == 0) {
                  p.setGameMode(GameType.CREATIVE);
                  UniverseTravel.depart(p);
                  UniverseTravel.resetDrive(p);
                  UniverseTravel.storeAsteroidPosition(
                      p, new Vec3(100_000, 100_000, 100_000), Vec3.ZERO);
                  p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(OxygenContent.CREATIVE_JETPACK.get()));
                  JetpackThrust.input(p, new JetpackInputPacket(true, Vec3.ZERO));
                  UniverseService.send(p);
                  velocity = UniverseTravel.velocity(p);
                  at = now;
                  stage = 1;
                } else if (stage == 7) {
                  var container = dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(level);
                  ship =
                      (ServerSubLevel)
                          container.allocateNewSubLevel(
                              new dev.ryanhcode.sable.companion.math.Pose3d(
                                  new Vector3d(p.getX() + 12, p.getY(), p.getZ()),
                                  new Quaterniond(),
                                  new Vector3d(),
                                  new Vector3d(1)));
                  var chunk = ship.getPlot().getCenterChunk();
                  ship.getPlot().newEmptyChunk(chunk);
                  var centre = new BlockPos(chunk.getMinBlockX() + 8, 10, chunk.getMinBlockZ() + 8);
                  // Using the cabin's floor centre as the rotation point makes the sub-level pivot
                  // about the cabin.
                  cabinOrigin = Vec3.atLowerCornerOf(centre).add(0.5, 0, 0.5);
                  ship
                      .logicalPose()
                      .rotationPoint()
                      .set(cabinOrigin.x, cabinOrigin.y, cabinOrigin.z);
                  // Builds a hollow 7×6×7 iron shell: walls at |x| or |z| equal to 3, floor at y
                  // -1, ceiling at y 4, leaving a 5×4×5 interior.
                  for (int x = -3; x <= 3; x++)
                    for (int y = -1; y <= 4; y++)
                      for (int z = -3; z <= 3; z++)
                        if (Math.abs(x) == 3 || Math.abs(z) == 3 || y == -1 || y == 4)
                          level.setBlock(
                              centre.offset(x, y, z),
                              Blocks.IRON_BLOCK.defaultBlockState(),
                              2);
                  // The handle sits one block inside the west wall, facing east, and the pushes
                  // target the wall block directly behind it.
                  handlePos = centre.offset(-2, 1, 0);
                  wallPos = centre.offset(-3, 1, 0);
                  level.setBlock(
                      handlePos,
                      BuiltInRegistries.BLOCK
                          .get(
                              net.minecraft.resources.ResourceLocation.parse(
                                  "simulated:iron_handle"))
                          .defaultBlockState()
                          .setValue(HandleBlock.FACING, Direction.EAST),
                      2);
                  // The plot bounds are refreshed after all the blocks are placed.
                  ship.getPlot().updateBoundingBox();
                  var tag = new net.minecraft.nbt.CompoundTag();
                  tag.putUUID(
                      "StellarHugeShipWindow", HugeWorldRuntime.frameId(p));
                  ship.setUserDataTag(tag);
                  p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                  ((HandleBlockEntity) level.getBlockEntity(handlePos))
                      .startGrabbingServer(p.getUUID(), 3f);
                  // The plot-space cabin origin is mapped through the ship's logical pose to a
                  // world position for the teleport.
                  var at = ship.logicalPose().transformPosition(cabinOrigin);
                  TravelTeleport.move(p, at.x, at.y, at.z);
                  p.getAbilities().flying = false;
                  p.onUpdateAbilities();
                  p.setDeltaMovement(Vec3.ZERO);
                  HugeSpacewalk.begin(p, ship, Vec3.ZERO);
                  // Drift in stage 9 is measured from this spawn position.
                  anchor = new Vector3d(ship.logicalPose().position());
                  stage = 8;
                } else if (stage == 8) {
                  // During the client's push window the server marks the player as on the ground.
                  if (cabinTicks >= 30 && cabinTicks < 60) p.setOnGround(true);
                } else if (stage == 9) {
                  // Stage 9 fails if the ship drifted more than 150 blocks or the player has left
                  // the cabin.
                  double displacement = anchor.distance(ship.logicalPose().position());
                  if (displacement > 150 || !HugeSpacewalk.cabin(p))
                    throw new IllegalStateException(
                        "Lost cabin during hand pushes: drift=" + displacement);
                  StellarAscent.LOGGER.info(
                      "CABIN CONTAINMENT PASSED: no escape or hull launch during wall/handle interaction, displacement={}",
                      displacement);
                  done = true;
                } else if (stage == 1 && now - at > 80) {
                  // The velocity change is scaled by blocksPerAU and must reach at least 8; the
                  // jetpack must also still be infinite.
                  double change =
                      UniverseTravel.velocity(p).subtract(velocity).length()
                          * UniverseTravel.blocksPerAU(p);
                  if (change < 8
                      || !SpaceJetpack.infinite(p.getItemBySlot(EquipmentSlot.CHEST)))
                    throw new IllegalStateException("Creative suit thrust missing " + change);
                  StellarAscent.LOGGER.info(
                      "CREATIVE JETPACK PASSED: real key burns changed speed by {} blocks/s",
                      change);
                  // Takes off the jetpack and hands over the contraption library item so the
                  // blueprint upload can spawn a ship.
                  p.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
                  UniverseTravel.approach(p, 0);
                  p.getAbilities().flying = true;
                  p.onUpdateAbilities();
                  p.setItemInHand(
                      net.minecraft.world.InteractionHand.MAIN_HAND,
                      new ItemStack(ModItems.CONTRAPTION_LIBRARY.get()));
                  p.inventoryMenu.broadcastChanges();
                  // The blueprint is read from a path relative to the working directory and
                  // round-tripped through decode and encode.
                  var tag = ContraptionBlueprint.decode(Files.readAllBytes(Path.of("validation/user-test-1.nbt")));
                  byte[] bytes = ContraptionBlueprint.encode(tag);
                  UUID request = UUID.randomUUID();
                  // Upload the blueprint in 30000-byte pieces
                  for (int offset = 0; offset < bytes.length; offset += 30000)
                    ContraptionLibraryServer.receive(
                        p,
                        new LibraryActionPacket(
                            1,
                            request,
                            new UUID(0, 0),
                            "test 1",
                            0,
                            bytes.length,
                            offset,
                            java.util.Arrays.copyOfRange(
                                bytes,
                                offset,
                                Math.min(bytes.length, offset + 30000))));
                  stage = 2;
                  at = now;
                } else if (stage == 2) {
                  // Stage 2 looks for a sub-level named "test 1" on each server task and stays in
                  // stage 2 until one exists.
                  ship =
                      (ServerSubLevel)
                          dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(level)
                              .getAllSubLevels().stream()
                          .filter(b -> "test 1".equals(b.getName()))
                          .map(b -> (ServerSubLevel) b)
                          .findFirst()
                          .orElse(null);
                  if (ship != null) {
                    anchor = new Vector3d(ship.logicalPose().position());
                    at = now;
                    stage = 3;
                  }
                } else if (stage == 3 && now - at > 80) {
                  var h = RigidBodyHandle.of(ship);
                  double drift = anchor.distance(ship.logicalPose().position());
                  StellarAscent.LOGGER.info(
                      "USER SHIP SPAWN: brake={} pressure={} drift={} velocity={} acceleration={} unbrakedField={}",
                      FlightBrakes.power(ship),
                      HugeShipPhysics.pressure(ship),
                      drift,
                      h.getLinearVelocity(new Vector3d()),
                      SceneOrbitalGravity.acceleration(
                          ship, vec(ship.logicalPose().position()), Vec3.ZERO),
                      HugeShipPhysics.acceleration(
                          level,
                          vec(ship.logicalPose().position()),
                          Vec3.ZERO,
                          HugeWorldRuntime.frameId(p)));
                  Vec3 point = vec(ship.logicalPose().position());
                  Vec3 motion = vec(h.getLinearVelocity(new Vector3d()));
                  Vec3 gravity = SceneOrbitalGravity.acceleration(ship, point, motion);
                  Vec3 free = HugeShipPhysics.acceleration(
                      level, point, motion, HugeWorldRuntime.frameId(p));
                  var gravityEntry = UniverseRegistry.entry(0);
                  var gravityState =
                      UniverseSavedData.get(level)
                          .bodyNow(
                              gravityEntry.system(),
                              gravityEntry.body(),
                              level.getGameTime());
                  Vec3 toCenter =
                      CollisionPhysics.position(gravityState)
                          .subtract(UniverseTravel.observer(p));
                  // The body centre is put in scene space by rotating the cosmic offset from the
                  // observer into the scene frame, scaling it to blocks and adding the player
                  // position; it is only logged.
                  Vec3 center =
                      p.position()
                          .add(
                              UniverseTravel.rotate(
                                      HugeWorldRuntime.sceneToCosmic(p).conjugate(),
                                      toCenter)
                                  .scale(WorldScale.HUGE.blocksPerAU()));
                  Vec3 inward = center.subtract(point).normalize();
                  StellarAscent.LOGGER.info(
                      "APPROACH GRAVITY: ship={} free={} inwardDot={} drift={}",
                      gravity,
                      free,
                      gravity.dot(inward),
                      drift);
                  if (FlightBrakes.power(ship) == 0
                      || gravity.distanceTo(free) > 1.0e-8
                      || motion.dot(gravity) <= 0
                      || drift < 0.1)
                    throw new IllegalStateException("Brake suppressed free fall");
                  // A sideways and spinning kick that the brake should damp over the next 160
                  // ticks.
                  h.addLinearAndAngularVelocity(
                      new Vector3d(30, 15, -20), new Vector3d(1, 2, 3));
                  at = now;
                  stage = 4;
                } else if (stage == 4 && now - at > 160) {
                  var h = RigidBodyHandle.of(ship);
                  Vec3 v = vec(h.getLinearVelocity(new Vector3d()));
                  Vec3 g = SceneOrbitalGravity.acceleration(
                      ship, vec(ship.logicalPose().position()), v);
                  // Removes the part of v along g only when it points with gravity. Example: g
                  // (0,-1,0) and v (0.2,-5,0) leave sideways (0.2,0,0), which is within 0.3.
                  Vec3 sideways =
                      v.subtract(
                          g.scale(Math.max(0, v.dot(g) / g.lengthSqr())));
                  if (sideways.length() > 0.3
                      || h.getAngularVelocity(new Vector3d()).length() > 0.1
                      || v.dot(g) <= 0)
                    throw new IllegalStateException(
                        "Brake failed to preserve falling while damping lateral motion: "
                            + v
                            + " transverse="
                            + sideways);
                  StellarAscent.LOGGER.info(
                      "VACUUM BRAKE PASSED: preserved gravitational fall while damping sideways drift and spin");
                  // Locks the ship with the physics staff and records the anchor for stage 5.
                  var staff = PhysicsStaffServerHandler.get(level);
                  staff.toggleLock(ship.getUniqueId());
                  anchor = new Vector3d(ship.logicalPose().position());
                  at = now;
                  stage = 5;
                } else if (stage == 5) {
                  var h = RigidBodyHandle.of(ship);
                  // For 80 game ticks every server task pushes the locked ship; after that the
                  // drift must stay at most 0.1.
                  if (now - at < 80)
                    h.addLinearAndAngularVelocity(
                        new Vector3d(40, 10, 20), new Vector3d(1, 2, 3));
                  else {
                    double drift = anchor.distance(ship.logicalPose().position());
                    if (drift > 0.1)
                      throw new IllegalStateException("Staff lock yielded to force " + drift);
                    var staff = PhysicsStaffServerHandler.get(level);
                    // Toggling a second time unlocks the ship, and the brake's lock flag must
                    // clear with it.
                    staff.toggleLock(ship.getUniqueId());
                    if (FlightBrakes.staffLocked(ship))
                      throw new IllegalStateException("Unlock retained lock flag");
                    StellarAscent.LOGGER.info(
                        "STAFF FORCE LOCK PASSED: held real user ship against repeated impulses, drift={}",
                        drift);
                    // Puts the jetpack back on so the client can test each suit thrust axis in
                    // stage 6.
                    p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(OxygenContent.CREATIVE_JETPACK.get()));
                    JetpackThrust.input(p, new JetpackInputPacket(true, Vec3.ZERO));
                    stage = 6;
                  }
                }
              } catch (Throwable e) {
                failure = e;
              } finally {
                busy = false;
              }
            });
    // done is set on the server thread, so it is reported only on a later tick.
    return false;
  }

  /**
   * Copies a JOML vector into a Minecraft Vec3.
   */
  private static Vec3 vec(Vector3dc value) {
    return new Vec3(value.x(), value.y(), value.z());
  }
}
