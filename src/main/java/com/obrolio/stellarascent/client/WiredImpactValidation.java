/*
 * Runs an in-game end-to-end check of the flight assist's Impact mode against a beacon carried by
 * a moving sub-level. start builds the fixture and checks mode selection and save/load right away.
 * tick then runs a redstone off/on sequence and watches the approach once per game tick until it
 * passes or throws. client checks on the client side that the opened navigation menu shows the
 * Impact selector. All three share the static fields below, so start must run first, and the final
 * check in tick needs client to have set menuVerified.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.NavigationRequest;
import com.obrolio.stellarascent.physics.AstralFlightAssist;
import com.obrolio.stellarascent.world.AstralFlightAssistBlockEntity;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.StellarBeaconBlockEntity;
import com.obrolio.stellarascent.world.StellarBeaconSavedData;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.navigation.NavigationControls;
import com.obrolio.stellarascent.world.navigation.SpaceNavigation;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter.LinkedTypewriterBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

final class WiredImpactValidation {
    /**
     * The second sub-level made by start; it carries the beacon and gets its own velocity in tick.
     */
    private static ServerSubLevel target;
    private static StellarBeaconBlockEntity beacon;
    /**
     * Game time when start finished; every stage in tick is timed from it.
     */
    private static long started;
    /**
     * Game time of the last tick call; Long.MIN_VALUE lets the first call through.
     */
    private static long lastTick = Long.MIN_VALUE;
    /**
     * Redstone sequence position: 0 before the first power check, 1 after the signal is cut, 2
     * after it is restored.
     */
    private static int signalStage;
    private static int keySamples;
    private static int menuTicks;
    /**
     * Relative speed on the first approach tick, floored at 0.01 so the zero test never captures
     * it a second time.
     */
    private static double initialSpeed;
    /**
     * Highest closing speed seen while within 80 blocks of the beacon.
     */
    private static double nearSpeed;
    private static boolean moving;
    private static boolean menuVerified;

    static void start(ServerPlayer p, ServerSubLevel craft, AstralFlightAssistBlockEntity assist) {
        ServerLevel level = p.serverLevel();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        HugeSurfaceFrame frame = SpaceNavigation.frame(craft);
        Vector3d centre = craft.logicalPose().transformPosition(new Vector3d(craft.getMassTracker().getCenterOfMass()));
        CubeSurface.Face face = frame.patch().surface().fromBody(frame.sceneToBody(centre)).face();
        // The face's body-space up axis is rotated into the scene and scaled to 4000, giving the
        // lift vector for the craft.
        Vector3d up = frame.bodyToSceneRotation().transform(face.toBody(0.0, 1.0, 0.0)).mul(4000.0);
        Vector3d raised = new Vector3d(craft.logicalPose().position()).add(up);
        // The physics body is teleported and the logical pose is set to match, then the last pose
        // and bounding box are refreshed from it.
        RigidBodyHandle.of(craft).teleport(raised, craft.logicalPose().orientation());
        craft.logicalPose().position().set(raised);
        craft.updateLastPose();
        craft.updateBoundingBox();
        // The target spawns 400 blocks along x and 30 up from the raised craft's centre of mass,
        // with identity orientation.
        Vector3d at = craft.logicalPose().transformPosition(new Vector3d(craft.getMassTracker().getCenterOfMass())).add(400.0, 30.0, 0.0);
        target = (ServerSubLevel) container.allocateNewSubLevel(new Pose3d(at, new Quaterniond(), new Vector3d(), new Vector3d(1.0)));
        target.setUserDataTag(craft.getUserDataTag().copy());
        target.setName("Moving impact target fixture");
        // A force-load ticket keeps the target sub-level loaded for the whole run.
        container.addForceLoadTicket(target, SubLevelLoadingTicketType.COMMAND_FORCED, Unit.INSTANCE);
        ChunkPos chunk = target.getPlot().getCenterChunk();
        target.getPlot().newEmptyChunk(chunk);
        // The beacon goes mid-chunk at y 32 in a fresh empty chunk, and the redstone block east of
        // it must leave it active.
        BlockPos pos = new BlockPos(chunk.getMinBlockX() + 8, 32, chunk.getMinBlockZ() + 8);
        level.setBlock(pos, ModBlocks.STELLAR_BEACON.get().defaultBlockState(), 3);
        level.setBlock(pos.east(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        beacon = (StellarBeaconBlockEntity) level.getBlockEntity(pos);
        beacon.register(level);
        require(beacon.active(), "moving target beacon not powered");
        assist.targetBeacon(beacon.id());
        // The player stands at the assist's world position only for the two requests and the menu
        // open, then returns to the saved position.
        Vec3 previous = p.position();
        p.setPos(craft.logicalPose().transformPosition(Vec3.atCenterOf(assist.getBlockPos())));
        // Mode 2 must select Impact and clear Orbit; the next request sends mode 3, which must
        // leave Impact in place.
        NavigationControls.receive(p, new NavigationRequest(assist.getBlockPos(), 14, "", 2));
        require(assist.impacting() && !assist.orbiting(), "production mode request did not select Impact");
        NavigationControls.receive(p, new NavigationRequest(assist.getBlockPos(), 14, "", 3));
        require(assist.impacting(), "invalid mode accepted");
        // Opens the real navigation menu, which client later inspects.
        NavigationControls.open(p, assist.getBlockPos());
        p.setPos(previous);
        // Round-trips the block entity through NBT into a fresh instance to prove mode and target
        // survive.
        CompoundTag saved = assist.saveWithoutMetadata(level.registryAccess());
        AstralFlightAssistBlockEntity restored = new AstralFlightAssistBlockEntity(assist.getBlockPos(), assist.getBlockState());
        restored.loadWithComponents(saved, level.registryAccess());
        require(restored.impacting() && beacon.id().equals(restored.targetBeacon()), "Impact mode/target lost on save/load");
        // Rewrites the tag into the older form with only an Orbiting flag and no FlightMode, which
        // must still load as Orbit.
        saved.remove("FlightMode");
        saved.putBoolean("Orbiting", true);
        restored.loadWithComponents(saved, level.registryAccess());
        require(restored.orbiting(), "legacy Orbit save lost its mode");
        // Powers the assist from the south; tick expects autopilot engaged by elapsed 10.
        level.setBlock(assist.getBlockPos().south(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        started = level.getGameTime();
    }

    /**
     * Returns true once the craft reaches the moving target at full speed and false while waiting.
     * It throws on any failed check or at 1100 ticks.
     */
    static boolean tick(ServerPlayer p, ServerSubLevel craft, AstralFlightAssistBlockEntity assist, LinkedTypewriterBlockEntity writer) {
        ServerLevel level = p.serverLevel();
        long now = level.getGameTime();
        long elapsed = now - started;
        // Extra calls within one game tick are ignored, so counters and one-shot steps advance
        // once per tick.
        if (now == lastTick) return false;
        lastTick = now;
        // Once, after 5 ticks, the target's velocity becomes the craft's plus 3 along z, applied
        // as the difference from its current velocity.
        if (!moving && elapsed >= 5) {
            Vector3d velocity = RigidBodyHandle.of(craft).getLinearVelocity(new Vector3d()).add(0.0, 0.0, 3.0);
            RigidBodyHandle.of(target).addLinearAndAngularVelocity(
                    velocity.sub(RigidBodyHandle.of(target).getLinearVelocity(new Vector3d())), new Vector3d());
            moving = true;
        }
        if (elapsed >= 10 && signalStage == 0) {
            require(assist.autopilot() && assist.impacting(), "redstone did not engage Impact");
            level.removeBlock(assist.getBlockPos().south(), false);
            signalStage = 1;
        }
        // With the signal off, autopilot must stop and release all keys while keeping Impact and
        // its beacon; the signal is then restored.
        if (elapsed >= 20 && signalStage == 1) {
            require(!assist.autopilot() && writer.getPressedKeys().isEmpty() && assist.impacting()
                    && beacon.id().equals(assist.targetBeacon()), "redstone off forgot Impact settings or held keys");
            level.setBlock(assist.getBlockPos().south(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
            signalStage = 2;
        }
        // Approach checks begin 10 ticks after the signal returns.
        if (elapsed < 30) return false;
        require(assist.autopilot() && assist.impacting(), "Impact did not resume");
        Vector3d destination = SpaceNavigation.targetInScene(craft, StellarBeaconSavedData.get(level).target(level, beacon.id()));
        Vector3d point = craft.logicalPose().transformPosition(new Vector3d(craft.getMassTracker().getCenterOfMass()));
        Vector3d offset = destination.sub(point);
        // Craft velocity relative to the target, e.g. craft 60 and target 57 along one line gives
        // 3.
        Vector3d relative = RigidBodyHandle.of(craft).getLinearVelocity(new Vector3d())
                .sub(RigidBodyHandle.of(target).getLinearVelocity(new Vector3d()));
        // Every 40 ticks the assist is stepped directly, and its reported speed must be within 1
        // of the relative speed, not the absolute one.
        if (elapsed % 40L == 0) {
            AstralFlightAssist.step(assist, craft, RigidBodyHandle.of(craft));
            require(Math.abs(assist.speed() - relative.length()) < 1.0,
                    "flight speed is not relative to the moving target: " + assist.speed() + " expected=" + relative.length());
        }
        double range = offset.length();
        // Closing speed is the relative velocity projected onto the direction to the beacon; it is
        // positive while approaching.
        double closing = relative.dot(new Vector3d(offset).normalize());
        if (initialSpeed == 0) initialSpeed = Math.max(0.01, relative.length());
        if (!writer.getPressedKeys().isEmpty()) keySamples++;
        // Impact must never enter a braking or holding phase.
        require(!assist.autopilotStatus().equals("BRAKING") && !assist.autopilotStatus().equals("HOLDING")
                && !assist.autopilotStatus().equals("NO BRAKES"), "Impact planned an arrival brake");
        if (range < 80.0) nearSpeed = Math.max(nearSpeed, closing);
        if (elapsed % 80L == 0) {
            StellarAscent.LOGGER.info("WIRED IMPACT: range={} closing={} relative={} offset={} targetMotion={} phase={} keys={}",
                    range, closing, relative, offset, RigidBodyHandle.of(target).getLinearVelocity(new Vector3d()), assist.autopilotStatus(),
                    writer.getPressedKeys());
        }
        // Under 18 blocks it passes only if keys were held on more than 20 ticks, closing exceeds
        // 20 and the initial speed plus 10, and it is at least 90% of nearSpeed; nearSpeed 50
        // needs 45.
        if (range < 18.0) {
            require(keySamples > 20 && closing > 20.0 && closing > initialSpeed + 10.0 && closing >= nearSpeed * 0.9,
                    "Impact slowed at target: " + range + " / " + closing);
            require(menuVerified, "Impact selection missing from actual navigation menu");
            StellarAscent.LOGGER.info("WIRED IMPACT PASSED: moving native target, full-speed entry inside 24-block "
                            + "travel stand-off; range={} closing={} initialRelativeSpeed={} keySamples={}; mode/target "
                            + "save-load and redstone off/on retained",
                    range, closing, initialSpeed, keySamples);
            assist.autopilot(false);
            return true;
        }
        // Fails when 1100 ticks pass without coming within 18 blocks.
        require(elapsed < 1100, "native Impact missed moving target: " + range);
        return false;
    }

    static void client(Minecraft mc) {
        // menuTicks rises only while the navigation screen is open, and the button check runs on
        // the fourth such call.
        if (!menuVerified && mc.screen instanceof NavigationScreen screen && ++menuTicks >= 4) {
            require(screen.children().stream().anyMatch(c -> c instanceof Button b && b.getMessage().getString().contains("Mode: Impact")),
                    "Impact mode selector not rendered");
            // Saves a screenshot of the menu to the game directory before closing it.
            Screenshot.grab(mc.gameDirectory, "impact-mode-menu.png", mc.getMainRenderTarget(), m -> {});
            menuVerified = true;
            mc.setScreen(null);
        }
    }

    /**
     * A false condition throws IllegalStateException with the message, which ends the run.
     */
    private static void require(boolean pass, String message) {
        if (!pass) throw new IllegalStateException(message);
    }

    private WiredImpactValidation() {}
}
