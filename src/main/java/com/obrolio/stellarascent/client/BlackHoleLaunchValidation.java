/*
 * Runs a scripted black hole launch check from the client in singleplayer. On every tenth counted
 * client tick while the universe view is active and no step is pending, tick posts one stage of a
 * five-stage state machine to the integrated server thread. The stages park the player at a black
 * hole, check the solo launch speed, upload a stored contraption, nudge the resulting ship and
 * trigger a crossing, then measure transport distance and local ship and player separation. The
 * static fields carry state between the two threads, and tick returns true only once a boosted
 * frame has arrived and a screenshot was requested.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.LibraryActionPacket;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.GalacticModel;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.library.ContraptionBlueprint;
import com.obrolio.stellarascent.world.library.ContraptionLibraryServer;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

final class BlackHoleLaunchValidation {
    /**
     * Counts only the client ticks that pass the early-return guard; past 1800 the run fails with
     * the current stage in the message.
     */
    private static int ticks;
    private static int stage;
    /**
     * The volatile fields are written inside the server task and read on the client tick, so each
     * thread must see the other's latest value.
     */
    private static volatile Throwable failure;
    private static volatile boolean busy;
    private static volatile boolean done;
    /**
     * before is the observer position when stage 4 timing starts; local is the player's position
     * at the moment the ship was nudged.
     */
    private static Vec3 before, local;
    private static Vector3d shipPosition;
    private static UUID shipId;
    /**
     * tick is the server game time of the last stage change; shipTick is the game time of the ship
     * nudge, used for the local motion estimate.
     */
    private static long tick, shipTick;

    static boolean tick(Minecraft mc) {
        // A failure stored by the server task is rethrown here on the next client tick, so it ends
        // the run on the client thread.
        if (failure != null) throw new IllegalStateException("Black hole launch fixture", failure);
        if (done) {
            var frame = ClientHugeWorld.frame(1);
            // Frame 1 must report boosted, otherwise the client never saw the travelling state
            // even though the server checks passed.
            if (frame == null || !frame.boosted()) throw new IllegalStateException("Client did not receive travelling frame");
            Screenshot.grab(mc.gameDirectory, "dev260-black-hole-launch.png", mc.getMainRenderTarget(), ignored -> {});
            return true;
        }
        if (mc.player == null || !ClientUniverse.active() || busy) return false;
        // Clears the option so that losing window focus does not pause the game during the run.
        mc.options.pauseOnLostFocus = false;
        if (++ticks > 1800) throw new IllegalStateException("Black hole launch timed out, stage " + stage);
        // With 10-tick spacing, stages that wait on game time are checked repeatedly until their
        // condition holds.
        if (ticks % 10 != 0) return false;
        // Set before posting, and cleared only in the task's finally block, so at most one server
        // task from this method is pending at a time.
        busy = true;
        var id = mc.player.getUUID();
        // Each stage runs on the server thread; failures are handed back to the client tick
        mc.getSingleplayerServer().execute(() -> {
            try {
                var p = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
                var data = UniverseSavedData.get(p.serverLevel());
                long now = p.level().getGameTime();
                if (stage == 0) {
                    p.setGameMode(GameType.CREATIVE);
                    UniverseTravel.depart(p);
                    UniverseTravel.resetDrive(p);
                    SpaceData settings = SpaceData.load(p);
                    settings.spaceFlyEnabled = false;
                    settings.save(p);
                    var hole = data.galactic().hole(0, data.seconds());
                    // Stores the hole's position relative to the current system's location as the
                    // player's position, with zero velocity.
                    UniverseTravel.storeAsteroidPosition(p, hole.position().subtract(CollisionPhysics.position(data.location(UniverseTravel.system(p)))), Vec3.ZERO);
                    tick = now; stage = 1;
                } else if (stage == 1 && now - tick >= 20) {
                    if (!p.isAlive() || UniverseTravel.velocity(p).length() < 6.260866623e8)
                        throw new IllegalStateException("Solo launch failed: " + UniverseTravel.velocity(p));
                    StellarAscent.LOGGER.info("BLACK HOLE SOLO PASSED: alive, speed={} ly/s", UniverseTravel.velocity(p).length() / GalacticModel.LY);
                    UniverseTravel.resetDrive(p);
                    UniverseTravel.approachBlackHole(p, 0);
                    p.getAbilities().flying = true; p.onUpdateAbilities();
                    p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CONTRAPTION_LIBRARY.get()));
                    p.inventoryMenu.broadcastChanges();
                    var tag = ContraptionBlueprint.decode(Files.readAllBytes(Path.of("validation/large-contraption.nbt")));
                    tag.putString("Name", "Slingshot ship");
                    byte[] bytes = ContraptionBlueprint.encode(tag);
                    var request = UUID.randomUUID();
                    // Sends the blueprint in 30,000-byte slices, each carrying the total length
                    // and its offset; for example, 70,000 bytes gives offsets 0, 30000 and 60000,
                    // and the last slice holds 10,000 bytes.
                    for (int at = 0; at < bytes.length; at += 30_000) ContraptionLibraryServer.receive(p, new LibraryActionPacket(1, request, new UUID(0, 0), "Slingshot ship", 0, bytes.length, at, Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + 30_000))));
                    stage = 2;
                } else if (stage == 2) {
                    var ships = SubLevelContainer.getContainer(p.serverLevel()).getAllSubLevels();
                    // Stage 2 repeats on each pass until a sub-level with this name exists and the
                    // player is no longer in transit.
                    var ship = ships.stream().filter(b -> "Slingshot ship".equals(b.getName())).findFirst().orElse(null);
                    if (ship != null && !UniverseTravel.transit(p)) {
                        var handle = RigidBodyHandle.of(ship);
                        StellarAscent.LOGGER.info("LAUNCH BEFORE velocity={} gravity={}", handle.getLinearVelocity(new Vector3d()), HugeShipPhysics.acceleration(ship, new Vec3(ship.logicalPose().position().x(), ship.logicalPose().position().y(), ship.logicalPose().position().z()), Vec3.ZERO));
                        // The added delta is (2, 0, 0) minus the current velocity, which aims the
                        // ship at 2 along x; stage 4 later requires the velocity to be within 0.1
                        // of that.
                        handle.addLinearAndAngularVelocity(new Vector3d(2, 0, 0).sub(handle.getLinearVelocity(new Vector3d())), new Vector3d());
                        shipId = ship.getUniqueId();
                        shipPosition = new Vector3d(ship.logicalPose().position());
                        local = p.position(); shipTick = now;
                        Vec3 launchPoint = UniverseTravel.observer(p);
                        HugeWorldRuntime.validationBlackHoleCrossing(p);
                        // The crossing call must leave the observer position within 1e-6 of where
                        // it was before the call.
                        if (UniverseTravel.observer(p).distanceTo(launchPoint) > 1.0e-6) throw new IllegalStateException("Slingshot teleported the spacecraft");
                        stage = 3; tick = now;
                    }
                } else if (stage == 3 && HugeWorldRuntime.transportVelocity(p).length() >= 6.31778359230e8) {
                    before = UniverseTravel.observer(p); tick = now; stage = 4;
                } else if (stage == 4 && now - tick >= 40) {
                    // Expected distance is the constant times elapsed seconds, so 40 game ticks
                    // means 2 seconds and twice the constant.
                    double expected = 6.32410770000e8 * (now - tick) / 20;
                    double actual = UniverseTravel.observer(p).distanceTo(before);
                    // Allows a 0.1% deviation of the distance ratio from 1.
                    if (Math.abs(actual / expected - 1) > .001) throw new IllegalStateException("Transport speed mismatch " + actual / expected);
                    // orElseThrow makes a vanished ship a failure that is handed back to the
                    // client.
                    var ship = SubLevelContainer.getContainer(p.serverLevel()).getAllSubLevels().stream().filter(b -> b.getUniqueId().equals(shipId)).findFirst().orElseThrow();
                    var handle = RigidBodyHandle.of(ship);
                    if (!handle.getLinearVelocity(new Vector3d()).isFinite()) throw new IllegalStateException("Nonfinite native velocity");
                    StellarAscent.LOGGER.info("LAUNCH AFTER velocity={} gravity={} frame={} position={} start={}", handle.getLinearVelocity(new Vector3d()), HugeShipPhysics.acceleration(ship, new Vec3(ship.logicalPose().position().x(), ship.logicalPose().position().y(), ship.logicalPose().position().z()), Vec3.ZERO), ship.getUserDataTag(), ship.logicalPose().position(), shipPosition);
                    double shipMotion = ship.logicalPose().position().distance(shipPosition);
                    double playerMotion = p.position().distanceTo(local);
                    // At 2 blocks per second, 80 ticks after the nudge gives 8 blocks; the ship
                    // may miss this by up to 4 blocks, while the player may drift at most 5.
                    double expectedLocal = (now - shipTick) / 20.0 * 2;
                    if (!p.isAlive() || Math.abs(shipMotion - expectedLocal) > 4 || playerMotion > 5 || handle.getLinearVelocity(new Vector3d()).distance(new Vector3d(2, 0, 0)) > .1)
                        throw new IllegalStateException("Local separation " + shipMotion + " / " + playerMotion);
                    StellarAscent.LOGGER.info("BLACK HOLE SHIP PASSED: travelled {} ly, local ship/player motion {} / {} blocks", actual / GalacticModel.LY, shipMotion, playerMotion);
                    done = true;
                }
            } catch (Throwable t) {
                // Catches every throwable, including errors, so nothing escapes on the server
                // thread and the client tick reports it instead.
                failure = t;
            } finally {
                // Runs even when a stage did nothing this pass, so the next tenth tick can post
                // again.
                busy = false;
            }
        });
        return false;
    }
}
