/*
 * Runs a scripted check, driven from client ticks, of a player gripping a hull's handle while
 * tethered to the same hull. It builds a tested hull and an identical control hull and has the
 * player grip the iron handle. It installs a hand-made joint in the grip, attaches the player's
 * harness to the rope connector and then measures two things: whether the grip reports a joint,
 * and how far the tested hull's spin departs from the control's. tick queues at most one
 * server-thread task at a time, and owner advances a stage machine (0, 1, 3) at most once per game
 * tick. Failures caught on the server thread are rethrown from the next client tick.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.mixin.HandlePlayersAccess;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.oxygen.PlayerTethers;

import dev.ryanhcode.sable.api.physics.constraint.FreeConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.FreeConstraintHandle;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.blocks.handle.HandleBlockEntity;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

final class HandleRopeValidation {
    /**
     * This returns true once done, and it throws the stored failure, or a timeout after 1200
     * counted ticks.
     */
    static boolean tick(Minecraft mc) {
    if (failure != null) throw new IllegalStateException("Handle/rope stage " + stage, failure);
    if (done) return true;
    if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
    // Pause on lost focus is turned off so the integrated server keeps ticking while the window is
    // unfocused.
    mc.options.pauseOnLostFocus = false;
    if (++ticks > 1200) throw new IllegalStateException("handle/rope timeout");
    // busy allows only one queued server task; it is cleared in finally, so a failing task still
    // lets the next tick report its failure.
    if (busy) return false;
    busy = true;
    var id = mc.player.getUUID();
    // All server state is touched inside this task on the server thread, and the player is looked
    // up there by UUID.
    mc.getSingleplayerServer().execute(() -> {
        try { owner(mc.getSingleplayerServer().getPlayerList().getPlayer(id)); }
        catch (Throwable t) { failure = t; }
        finally { busy = false; }
    });
    return false;
}
private static void owner(ServerPlayer p) throws Exception {
    // Setup waits until 80 counted client ticks have passed.
    if (p == null || ticks < 80) return;
    ServerLevel level = p.serverLevel();
    long now = level.getGameTime();
    // Client ticks can repeat within one game tick, so each game tick runs at most one step.
    if (now == last) return;
    last = now;
    if (stage == 0) {
        // Stage 0 waits until the player has a habitat.
        var habitat = HugeWorldRuntime.habitat(p);
        if (habitat == null) return;
        p.setGameMode(GameType.CREATIVE);
        // The tested hull sits 25 blocks along +x and 250 blocks above the player; the control
        // hull sits 50 blocks along +x.
        ship = craft(p, new Vector3d(p.getX() + 25, p.getY() + 250, p.getZ()), habitat);
        // A second hull serves as the reference for the measured spin difference.
        control = craft(p, new Vector3d(p.getX() + 50, p.getY() + 250, p.getZ()), habitat);
        // These are the rope connector and handle positions that craft places.
        anchor = base(ship).offset(2, 1, 0);
        bar = base(ship).offset(2, 1, 1);
        since = now;
        stage = 1;
    } else if (stage == 1 && now - since > 10) {
        HandleBlockEntity handle = (HandleBlockEntity) level.getBlockEntity(bar);
        // The standing point is 2 blocks toward -z from the handle's center, lowered by eye
        // height, and converted to world space through the hull's pose.
        point = ship.logicalPose().transformPosition(Vec3.atCenterOf(bar).add(0, -p.getEyeHeight(), -2));
        p.teleportTo(point.x, point.y, point.z);
        p.setOnGround(true);
        p.getAbilities().flying = false;
        p.onUpdateAbilities();
        handle.startGrabbingServer(p.getUUID(), 3.0f);
        var entry = ((HandlePlayersAccess) handle).stellarAscent$players().get(p.getUUID());
        // scrollDistance and constraintHandle are read and written on the grip entry by
        // reflection.
        var range = entry.getClass().getDeclaredField("scrollDistance");
        range.setAccessible(true);
        require(range.getFloat(entry) > 0, "initial ordinary grip not eligible");
        Vector3d at = ship.logicalPose().transformPosition(handle.getGrabCenter(), new Vector3d());
        // A free constraint at the grab center is created and stored as the entry's joint, so a
        // joint exists before the tether is attached.
        FreeConstraintHandle oldJoint = (FreeConstraintHandle) SubLevelContainer.getContainer(level)
            .physicsSystem().getPipeline().addConstraint(null, ship,
                new FreeConstraintConfiguration(at, handle.getGrabCenter(), new Quaterniond()));
        var field = entry.getClass().getDeclaredField("constraintHandle");
        field.setAccessible(true);
        field.set(entry, oldJoint);
        require(oldJoint.isValid(), "pre-tether native joint not created");
        require(PlayerTethers.attachEntity(p, anchor), "player harness not attached");
        since = now;
        // The stage goes straight from 1 to 3.
        stage = 3;
    } else if (stage == 3) {
        // Each tick the player is held at the standing point with zero velocity.
        p.setPos(point);
        p.setDeltaMovement(Vec3.ZERO);
        p.setOnGround(true);
        HandleBlockEntity handle = (HandleBlockEntity) level.getBlockEntity(bar);
        var entry = ((HandlePlayersAccess) handle).stellarAscent$players().get(p.getUUID());
        require(entry != null, "native grip lifetime lost");
        var method = entry.getClass().getDeclaredMethod("hasJoint");
        method.setAccessible(true);
        // hasJoint is sampled only after more than 2 ticks, and one true reading sticks.
        if (now - since > 2) jointObserved |= (Boolean) method.invoke(entry);
        var a = RigidBodyHandle.of(ship);
        var b = RigidBodyHandle.of(control);
        // spin keeps the largest angular-velocity difference seen between the tested hull and the
        // control hull.
        spin = Math.max(spin, a.getAngularVelocity(new Vector3d()).sub(b.getAngularVelocity(new Vector3d())).length());
        if (now - since > 30) {
            StellarAscent.LOGGER.info("HANDLE ROPE MEASURED: nativeJointObserved={} spinDelta={} freelySimulatedHulls=true existingMotorBeforeTether=true",
                    jointObserved, spin);
            // With the baseline property set, a seen joint and a spin above 0.01 are expected;
            // otherwise no joint and a spin below 1e-6 are expected.
            if (Boolean.getBoolean("stellarascent.hugeClientHandleRopeBaseline"))
                require(jointObserved && spin > 0.01, "handle conflict did not reproduce");
            else require(!jointObserved && spin < 1.0e-6, "handle motor reacted against tethered player");
            // The grip and the tether are both released before done is set.
            handle.stopGrabbingServer(p.getUUID());
            PlayerTethers.detach(p);
            done = true;
        }
    }
}
/**
 * Allocates a force-loaded hull at the given position and tags it with the habitat id and planet.
 * It builds a 3×3×3 iron cube around base with the connector and handle beside it, then rebuilds
 * the bounding box and mass data.
 */
private static ServerSubLevel craft(ServerPlayer p, Vector3d at, HugeWorldRuntime.Habitat habitat) {
    ServerLevel level = p.serverLevel();
    ServerSubLevelContainer c = SubLevelContainer.getContainer(level);
    ServerSubLevel body = (ServerSubLevel) c.allocateNewSubLevel(new Pose3d(
        at, new Quaterniond(), new Vector3d(), new Vector3d(1)));
    c.addForceLoadTicket(body, SubLevelLoadingTicketType.COMMAND_FORCED, Unit.INSTANCE);
    body.getPlot().newEmptyChunk(body.getPlot().getCenterChunk());
    BlockPos pos = base(body);
    // The rotation point is the center of the base block, which is the middle of the cube.
    body.logicalPose().rotationPoint().set(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    var tag = new CompoundTag();
    tag.putUUID("StellarHugeShipWindow", habitat.id());
    tag.putInt("StellarAscentGravityOwner", habitat.planet());
    body.setUserDataTag(tag);
    // The cube spans -1 to 1 on each axis, so offset 2 puts the connector and handle just outside
    // its +x face, one block up.
    for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++) for (int z = -1; z <= 1; z++)
        level.setBlock(pos.offset(x, y, z), Blocks.IRON_BLOCK.defaultBlockState(), 3);
    for (var entry : Map.of(pos.offset(2, 1, 0), "simulated:rope_connector",
            pos.offset(2, 1, 1), "simulated:iron_handle").entrySet())
        level.setBlock(entry.getKey(), BuiltInRegistries.BLOCK.get(ResourceLocation
            .parse(entry.getValue())).defaultBlockState(), 3);
    // The bounding box and mass data are recomputed after all blocks are placed.
    body.getPlot().updateBoundingBox();
    body.buildMassTracker();
    body.updateMergedMassData(1.0f);
    return body;
}
private static BlockPos base(ServerSubLevel body) {
    var c = body.getPlot().getCenterChunk();
    // For example, a center chunk whose minimum block x and z are 0 gives (8, 40, 8).
    return new BlockPos(c.getMinBlockX() + 8, 40, c.getMinBlockZ() + 8);
}
private static void require(boolean ok, String why) {
    if (!ok) throw new IllegalStateException(why);
}
    /**
     * These three are written on the server thread and read on the client thread.
     */
    private static volatile boolean busy, done;
    private static volatile Throwable failure;
    private static int ticks, stage;
    private static long since;
    private static long last = Long.MIN_VALUE;
    private static ServerSubLevel ship, control;
    private static BlockPos anchor, bar;
    private static Vec3 point;
    private static double spin;
    private static boolean jointObserved;

    private HandleRopeValidation() {}
}
