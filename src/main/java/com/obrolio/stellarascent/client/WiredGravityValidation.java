/*
 * Runs a staged electrical and rotational-power validation from the client tick, with the real
 * work done on the integrated server. Each client tick samples the client copies of the two
 * instruments and, when no server task is pending, queues one call of owner on the server thread.
 * owner advances a stage machine held in static fields, mostly one stage per call with at least 20
 * game ticks between stages; it places blocks, wires and motors and asserts results through check.
 * A throw on the server side is stored in failure and rethrown by the next client tick.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.ArtificialGravityManipulatorBlock;
import com.obrolio.stellarascent.world.ArtificialGravityManipulatorBlockEntity;
import com.obrolio.stellarascent.world.GravimeterBlock;
import com.obrolio.stellarascent.world.GravimeterBlockEntity;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.MountableDeviceBlock;
import com.obrolio.stellarascent.world.huge.GatewayValidationSupport;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.RotatingCabin;
import com.obrolio.stellarascent.world.huge.WirePowerFixture;
import com.obrolio.stellarascent.world.portal.PortalDestination;
import com.obrolio.stellarascent.world.portal.StellarGateways;
import com.obrolio.stellarascent.world.portal.StellarPortalBlock;
import com.obrolio.stellarascent.world.portal.StellarPortalBlockEntity;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

/** Proves real redstone, dangling and data denial, FE supply, portal state/reconnect/reload, and Create torque paths. */
final class WiredGravityValidation {

    /**
     * ticks counts client ticks for the timeout and start delay; stage selects the owner branch;
     * frontIndex indexes Direction.values() for the manipulator front; step is the sub-step inside
     * stage 10.
     */
    private static int ticks, stage, frontIndex, step;
    /**
     * Game time of the last stage transition; later stages compare against it before doing
     * anything.
     */
    private static long since;
    /**
     * Written on the server thread and read on the client thread, hence volatile; busy stops a
     * second owner task being queued before the first finishes.
     */
    private static volatile boolean busy, complete;
    private static volatile Throwable failure;
    /**
     * clientMeter and clientProjector latch true once the client has seen the instruments powered,
     * so later stages that cut power do not clear them.
     */
    private static boolean artDone, clientMeter, clientProjector;
    private static BlockPos meterPos, portalPos, manipPos, secondPos;
    private static UUID gate;
    private static ServerSubLevel ship;
    /**
     * Handles from WirePowerFixture.attach whose connector positions are cut and rebuilt in stages
     * 4 to 7.
     */
    private static WirePowerFixture.Supply meterSupply, portalSupply;

    /**
     * Returns true once, after the server stages, the art validation and the client power
     * observations have all finished; returns false while waiting and throws on failure or
     * timeout.
     */
    static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException(
                "Wired gravity fixture stage=" + stage + " face=" + frontIndex + " step=" + step, failure);
        // Skipped ticks do not advance the counter, so the 100-tick start delay and the timeout
        // count only ticks in the local huge world.
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        // Keeps the integrated server from pausing when the window loses focus, which would freeze
        // the game time the stages wait on.
        mc.options.pauseOnLostFocus = false;
        // 1800 client ticks is 90 seconds at 20 ticks per second for the whole run.
        if (++ticks > 1800) throw new IllegalStateException("Wired gravity timeout stage=" + stage);
        // The art validation runs alongside this one; its result latches so it is not ticked again
        // once done.
        if (!artDone) artDone = GravityManipulatorArtValidation.tick(mc);
        if (meterPos != null && mc.level.getBlockEntity(meterPos) instanceof GravimeterBlockEntity m)
            clientMeter |= m.powered() && m.gs() > 0.0;
        if (portalPos != null && mc.level.getBlockEntity(portalPos) instanceof StellarPortalBlockEntity p)
            clientProjector |= p.powered();
        if (!busy && !complete) {
            // Set before queueing and cleared in the finally block, so exactly one owner call is
            // in flight at a time even when it throws.
            busy = true;
            UUID id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                try {
                    // The player is looked up by UUID on the server thread because mc.player is
                    // the client-side entity.
                    owner(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
                } catch (Throwable t) {
                    failure = t;
                } finally {
                    busy = false;
                }
            });
        }
        if (!complete || !artDone) return false;
        // Checked only after the server finished, giving the client copies time to receive the
        // synced power state.
        check(clientMeter && clientProjector, "Electrical state never reached client renderers");
        StellarAscent.LOGGER.info("WIRED GRAVITY PASSED: redstone/dangling/unpowered wire rejection, live FE "
                + "supply, meter reset, active portal shutdown, reconnect, async opening cancellation, transient "
                + "reload power; real motor CW/CCW/stop/front rejection in six directions, 24 baked/wrench frames, "
                + "removal cleanup and deterministic multi-controller suppression");
        return true;
    }

    /**
     * Executes one step of the stage machine per call and does nothing during the first 100 client
     * ticks, letting the world settle before fixtures are placed.
     */
    private static void owner(ServerPlayer player) {
        if (player == null || ticks < 100) return;
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        // The block registry returns air for an unknown id, which stage 0 uses to detect that the
        // connector block is not registered.
        Block connector = BuiltInRegistries.BLOCK.get(
                ResourceLocation.parse("create_new_age:electrical_connector"));
        // Setup runs at once, without the 20-tick wait used by later stages.
        if (stage == 0) {
            check(connector != Blocks.AIR, "Missing electrical connector");
            HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(player);
            meterPos = h.plot(h.source(player.position()).above(4));
            portalPos = meterPos.south(6);
            level.setBlock(meterPos, ModBlocks.GRAVIMETER.get().defaultBlockState(), 3);
            level.setBlock(portalPos, ModBlocks.STELLAR_PORTAL.get().defaultBlockState(), 3);
            // Each instrument gets a redstone block on its west side and an unwired connector on
            // top; stage 1 asserts that neither counts as power.
            for (BlockPos pos : List.of(meterPos, portalPos)) {
                level.setBlock(pos.west(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
                level.setBlock(pos.above(), connector.defaultBlockState()
                        .setValue(BlockStateProperties.FACING, Direction.UP), 3);
            }
            StellarPortalBlockEntity projector = (StellarPortalBlockEntity) level.getBlockEntity(portalPos);
            // The portal identity is what StellarGateways.isOpen is queried with in later stages.
            gate = projector.identity();
            GatewayValidationSupport.unlock(player, h.planet());
            projector.configure(h.planet(), PortalDestination.ORBIT);
            next(1, now); return;
        }
        // Every stage from 1 on waits at least 20 game ticks after the previous transition, giving
        // power changes time to propagate.
        if (now - since < 20) return;
        GravimeterBlockEntity meter = (GravimeterBlockEntity) level.getBlockEntity(meterPos);
        StellarPortalBlockEntity projector = (StellarPortalBlockEntity) level.getBlockEntity(portalPos);
        if (stage == 1) {
            check(!meter.powered() && !projector.powered() && meter.gs() == 0.0
                    && level.getSignal(meterPos, Direction.UP) == 0,
                    "Redstone/dangling connector powered an instrument");
            // An open attempt while unpowered must leave the gateway closed.
            StellarGateways.open(player, projector);
            check(!StellarGateways.isOpen(level, gate), "Unpowered projector opened a portal");
            // Joining the two dangling connectors forms a wire with no source; stage 2 asserts
            // this alone powers nothing.
            WirePowerFixture.connect(level, meterPos.above(), portalPos.above());
            next(2, now);
        } else if (stage == 2) {
            check(!meter.powered() && !projector.powered(), "Unpowered data wire activated instruments");
            meterSupply = WirePowerFixture.attach(level, meterPos);
            portalSupply = WirePowerFixture.attach(level, portalPos);
            next(3, now);
        } else if (stage == 3) {
            check(meter.powered() && projector.powered() && meter.gs() > 0.1
                    && level.getSignal(meterPos, Direction.UP) > 0, "Live wire supply did not run instruments");
            StellarGateways.open(player, projector);
            check(StellarGateways.isOpen(level, gate), "Powered portal never began opening");
            next(4, now);
        } else if (stage == 4) {
            // Polled on every call until the block state reports ACTIVE; since is not reset here,
            // so the 300-tick limit runs from the start of stage 4, e.g. entering at game time
            // 1000 fails after 1300.
            if (!projector.getBlockState().getValue(StellarPortalBlock.ACTIVE)) {
                check(now - since < 300, "Powered portal failed to prepare");
                return;
            }
            // Cutting only the meter's device-side connector tests that one instrument loses power
            // while the other keeps it.
            level.removeBlock(meterSupply.deviceConnector(), false); next(5, now);
        } else if (stage == 5) {
            // Readings, directional readings and the redstone output must all drop to zero, while
            // the portal stays powered.
            check(!meter.powered() && meter.gs() == 0.0 && meter.directionalGs().lengthSqr() == 0.0
                    && level.getSignal(meterPos, Direction.UP) == 0 && projector.powered(),
                    "Meter wire cut did not clear its readings/output independently");
            // Rebuilds and rewires the meter supply, then cuts the portal's source side so stage 6
            // sees the reverse situation.
            level.setBlock(meterSupply.deviceConnector(), connector.defaultBlockState()
                    .setValue(BlockStateProperties.FACING, Direction.UP), 3);
            WirePowerFixture.connect(level, meterSupply.deviceConnector(), meterSupply.sourceConnector());
            level.removeBlock(portalSupply.sourceConnector(), false); next(6, now);
        } else if (stage == 6) {
            // Losing supply while ACTIVE must both close the gateway and clear the block state.
            check(meter.powered() && !projector.powered() && !StellarGateways.isOpen(level, gate)
                    && !projector.getBlockState().getValue(StellarPortalBlock.ACTIVE),
                    "Lost supply left an active portal behind");
            level.setBlock(portalSupply.sourceConnector(), connector.defaultBlockState()
                    .setValue(BlockStateProperties.FACING, Direction.UP), 3);
            WirePowerFixture.connect(level, portalSupply.deviceConnector(), portalSupply.sourceConnector());
            next(7, now);
        } else if (stage == 7) {
            check(projector.powered(), "Portal did not recover wire power");
            // Starts an opening, cuts the device connector and refreshes power in the same server
            // tick, so the pending opening has to be cancelled rather than completed.
            StellarGateways.open(player, projector);
            level.removeBlock(portalSupply.deviceConnector(), false);
            projector.refreshPower(); next(8, now);
        } else if (stage == 8) {
            check(!StellarGateways.isOpen(level, gate),
                    "Cancelled asynchronous opening recreated a portal without power");
            // Simulates a reload by loading a fresh block entity from the live meter's saved data;
            // the meter is powered at this point, so this proves saved power and readings are not
            // restored without a new supply.
            GravimeterBlockEntity restored = new GravimeterBlockEntity(meterPos, meter.getBlockState());
            restored.setLevel(level);
            restored.loadWithComponents(meter.saveWithFullMetadata(player.registryAccess()),
                    player.registryAccess());
            restored.onLoad();
            check(!restored.powered() && restored.gs() == 0.0,
                    "Saved power/readings survived reload without a new supply");
            try {
                GatewayValidationSupport.Craft craft = GatewayValidationSupport.craft(player);
                ship = craft.ship();
                // The manipulator sits two blocks above the craft's controller so its surrounding
                // shell does not touch the controller.
                manipPos = craft.controller().above(2);
            } catch (Exception e) {
                throw new IllegalStateException("Native assembled controller craft", e);
            }
            secondPos = manipPos.east(3);
            // Fills all 26 neighbours with iron; east(2) then bridges the shell to secondPos at
            // east(3), and the centre and west blocks are overwritten next.
            for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++) for (int z = -1; z <= 1; z++)
                if (x != 0 || y != 0 || z != 0)
                    level.setBlock(manipPos.offset(x, y, z), Blocks.IRON_BLOCK.defaultBlockState(), 3);
            level.setBlock(manipPos.east(2), Blocks.IRON_BLOCK.defaultBlockState(), 3);
            level.setBlock(manipPos, ModBlocks.ARTIFICIAL_GRAVITY_MANIPULATOR.get().defaultBlockState(), 3);
            level.setBlock(manipPos.west(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
            // The plot bounding box is refreshed after block changes so the new blocks lie inside
            // the craft.
            ship.getPlot().updateBoundingBox();
            next(9, now);
        } else if (stage == 9) {
            // A redstone block beside the manipulator must not suppress gravity.
            check(!ArtificialGravityManipulatorBlockEntity.disabled(ship),
                    "Directional redstone still suppressed gravity");
            level.removeBlock(manipPos.west(), false);
            // frontIndex is 0 here, so the first tested front is the first Direction value.
            install(player, Direction.values()[frontIndex]);
            step = 0; next(10, now);
        } else if (stage == 10) {
            Direction front = Direction.values()[frontIndex];
            ArtificialGravityManipulatorBlockEntity manipulator =
                    (ArtificialGravityManipulatorBlockEntity) level.getBlockEntity(manipPos);
            // The powered side is the face opposite the front, where install placed the rear
            // motor.
            BlockPos motor = manipPos.relative(front.getOpposite());
            check(manipulator != null, "Manipulator disappeared: state=" + level.getBlockState(manipPos)
                    + " shipRemoved=" + ship.isRemoved());
            if (step == 0) {
                // Step 0 follows install's +64 rpm rear motor: mode 1, no suppression, and the
                // recorded source is that motor.
                check(manipulator.mode() == 1 && !ArtificialGravityManipulatorBlockEntity.disabled(ship)
                                && motor.equals(manipulator.source),
                        "Actual rear motor failed clockwise enable: raw="
                                + manipulator.getSpeed() + " source=" + manipulator.source);
                // Reversing to -64 rpm must switch to mode -1 and suppress the cabin force.
                motor(level, motor, front, -64);
                step++;
            } else if (step == 1) {
                // Suppression must both flag the ship and zero the rotating-cabin force at the
                // manipulator centre.
                check(manipulator.mode() == -1 && ArtificialGravityManipulatorBlockEntity.disabled(ship)
                                && RotatingCabin.force(ship, Vec3.atCenterOf(manipPos)).lengthSqr() == 0,
                        "Anticlockwise motor failed to suppress cabin force");
                motor(level, motor, front, 0);
                step++;
            } else if (step == 2) {
                check(manipulator.mode() == 0 && !ArtificialGravityManipulatorBlockEntity.disabled(ship),
                        "Stopped shaft retained gravity suppression");
                // Moves the motor to the front face pointing back at the manipulator; step 3
                // requires the front to be ignored (mode 0).
                level.removeBlock(motor, false);
                motor(level, manipPos.relative(front), front.getOpposite(), 64);
                step++;
            } else {
                check(manipulator.mode() == 0, "Front face accepted rotational power");
                level.removeBlock(manipPos.relative(front), false);
                frontIndex++;
                // After all six fronts, a final north-facing install runs clockwise while a second
                // manipulator is driven anticlockwise from a motor at its south face.
                if (frontIndex >= Direction.values().length) {
                    install(player, Direction.NORTH);
                    level.setBlock(secondPos,
                            ModBlocks.ARTIFICIAL_GRAVITY_MANIPULATOR.get().defaultBlockState(), 3);
                    motor(level, secondPos.south(), Direction.NORTH, -64);
                    ship.getPlot().updateBoundingBox();
                    next(11, now); return;
                }
                install(player, Direction.values()[frontIndex]);
                step = 0;
            }
            // Reset after every sub-step so each one also waits 20 game ticks.
            since = now;
        } else if (stage == 11) {
            // With one controller allowing and one suppressing, suppression must win.
            check(ArtificialGravityManipulatorBlockEntity.disabled(ship),
                    "Allowing controller overrode the suppressing controller");
            level.removeBlock(secondPos, false); next(12, now);
        } else if (stage == 12) {
            check(!ArtificialGravityManipulatorBlockEntity.disabled(ship),
                    "Removed controller left suppression behind");
            // After a NORTH install the rear motor sits to the south, so this reverses the
            // remaining controller to anticlockwise.
            motor(level, manipPos.south(), Direction.NORTH, -64); next(13, now);
        } else if (stage == 13) {
            check(ArtificialGravityManipulatorBlockEntity.disabled(ship), "Final suppressing motor failed");
            level.removeBlock(manipPos, false); next(14, now);
        } else if (stage == 14) {
            // Removing the last controller must also clear the suppression flag saved in the
            // ship's user data.
            check(!ArtificialGravityManipulatorBlockEntity.disabled(ship)
                            && !ship.getUserDataTag().getBoolean("StellarArtificialGravityDisabled"),
                    "Removing the final controller left a saved suppression flag");
            // Dismounts the player before removing the craft sublevel, then marks the run
            // complete.
            player.stopRiding();
            SubLevelContainer.getContainer(level).removeSubLevel(ship, SubLevelRemovalReason.REMOVED);
            complete = true;
        }
    }

    /**
     * Rebuilds the manipulator with the given front; the up direction comes from frontIndex % 4,
     * so frontIndex 5 uses up index 1. It then drives it clockwise from its rear.
     */
    private static void install(ServerPlayer player, Direction facing) {
        player.serverLevel().setBlock(manipPos,
                MountableDeviceBlock.orient(ModBlocks.ARTIFICIAL_GRAVITY_MANIPULATOR.get().defaultBlockState(),
                        facing, MountableDeviceBlock.up(facing, frontIndex % 4)), 3);
        motor(player.serverLevel(), manipPos.relative(facing.getOpposite()), facing, 64);
        ship.getPlot().updateBoundingBox();
    }

    /**
     * Places or reuses a creative motor facing the given way and sets its generated speed;
     * negative rpm runs it anticlockwise.
     */
    private static void motor(ServerLevel level, BlockPos p, Direction facing, int rpm) {
        BlockState motor = AllBlocks.CREATIVE_MOTOR.getDefaultState().setValue(BlockStateProperties.FACING,
                facing);
        // An identical existing state is left in place so its block entity, and the kinetic
        // network around it, is not replaced.
        if (!level.getBlockState(p).equals(motor)) level.setBlock(p, motor, 3);
        check(level.getBlockEntity(p) instanceof CreativeMotorBlockEntity,
                "Motor fixture chunk unloaded: " + p);
        ((CreativeMotorBlockEntity) level.getBlockEntity(p)).generatedSpeed.setValue(rpm);
    }

    private static void next(int value, long now) { stage = value; since = now; }
    /**
     * Throws instead of returning, so a failing stage stops at once and, on the server thread, is
     * reported through failure.
     */
    private static void check(boolean condition, String message) { if (!condition) throw new IllegalStateException(message); }
    private WiredGravityValidation() {}
}
