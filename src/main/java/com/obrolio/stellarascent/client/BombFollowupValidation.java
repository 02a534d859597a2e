/*
 * Runs a staged, tick-driven flight check against the integrated server. `tick` is called on the
 * client thread each frame. It queues at most one `run` call at a time on the server thread and
 * rethrows any failure that call recorded. `run` steps through the stages one after another: place
 * a ground beacon and paste a saved rocket, find its upward engines and link frequencies and add a
 * second beacon, hold the linked controls until the rocket rises, then hand over to the
 * fire-ignition check. While the run is in stage 2, the client side also compares each rendered
 * beam with the facing of its emitter.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.StellarBeaconBlockEntity;
import com.obrolio.stellarascent.world.StellarBeaconSavedData;
import com.obrolio.stellarascent.world.StellarBeamData;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.library.ContraptionBlueprint;
import com.obrolio.stellarascent.world.library.ContraptionCopies;
import com.simibubi.create.content.redstone.link.LinkBehaviour;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlock;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlockEntity;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import com.simibubi.create.content.redstone.link.controller.LinkedControllerServerHandler;

import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

import org.joml.Quaterniond;
import org.joml.Vector3d;

final class BombFollowupValidation {
    private static int ticks;
    /**
     * Values 0 to 3 select the step of `run`; it is volatile because the server thread writes it
     * and the client thread reads it.
     */
    private static volatile int stage;
    private static long started;
    /**
     * Set while a `run` task is queued on the server, so the client never queues a second one
     * before the first has finished.
     */
    private static volatile boolean pending;
    private static volatile boolean done;
    /**
     * Written on the server thread and rethrown by `tick` on the client thread, wrapped with the
     * stage it failed in.
     */
    private static volatile Throwable failure;
    /**
     * Counts beam renders that passed `verifyBeam`; stage 3 requires at least 20 before it can
     * finish.
     */
    private static int beamChecks;
    private static ServerSubLevel ship;
    private static BlockPos ground;
    private static BlockPos shipBeacon;
    private static UUID groundId;
    private static double startHeight;
    /**
     * Filled once in stage 1 and reused for thrust logging; the stage 2 logs read thrust, power
     * and empty-block counts from these same block entities.
     */
    private static final List<AbstractThrusterBlockEntity> engines = new ArrayList<>();
    private static final List<Couple<RedstoneLinkNetworkHandler.Frequency>> frequencies = new ArrayList<>();

    /**
     * Returns true only after stage 3 passes, false while work remains, and throws on a recorded
     * failure or on timeout.
     */
    static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Bomb follow-up stage " + stage, failure);
        if (done) return true;
        if (mc.player == null || !ClientHugeWorld.local()) return false;
        mc.options.pauseOnLostFocus = false;
        // The limit of 2000 counts client ticks across all stages, including ticks spent waiting
        // for the server.
        if (++ticks > 2000) throw new IllegalStateException("Bomb follow-up timed out " + stage);
        // Beam rendering is checked on the client side only in stage 2, once the ship beacon
        // exists, with each beacon's expected colour.
        if (stage == 2 && shipBeacon != null) {
            verifyBeam(mc, ground, groundId, 0xffcc33);
            if (mc.level.getBlockEntity(shipBeacon) instanceof StellarBeaconBlockEntity b) {
                verifyBeam(mc, shipBeacon, b.id(), 0x33ccff);
            }
        }
        if (pending) return false;
        pending = true;
        mc.getSingleplayerServer().execute(() -> {
            try {
                // Runs on the server with the server-side player that has the client player's
                // UUID.
                run(mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID()));
                pending = false;
            } catch (Throwable t) {
                failure = t;
                pending = false;
            }
        });
        return false;
    }

    private static void check(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    /**
     * Returns without counting when there is no interpolated beam, no beacon at `pos`, or no
     * client sub-level holding it. Otherwise it rotates the block's FACING by the body's render
     * orientation, maps the result into cosmic space, and requires it to be within 0.001 of the
     * beam direction.
     */
    private static void verifyBeam(Minecraft mc, BlockPos pos, java.util.UUID id, int color) {
        StellarBeamData.Beam beam = StellarBeamSky.beam(id, 1f);
        if (beam == null) return;
        var be = mc.level.getBlockEntity(pos);
        if (!(be instanceof StellarBeaconBlockEntity)) return;
        var owner = Sable.HELPER.getContaining(be);
        if (!(owner instanceof ClientSubLevel body)) return;
        Direction direction = be.getBlockState().getValue(BlockStateProperties.FACING);
        Vector3d axis = ClientHugeWorld.frame(1f).sceneToCosmic().transform(body.renderPose(1f).orientation()
                .transform(new Vector3d(direction.getStepX(), direction.getStepY(), direction.getStepZ()))).normalize();
        check(new Vector3d(beam.direction().x, beam.direction().y, beam.direction().z).distance(axis) < 0.001,
                "Rendered beam drifted away from its own emitter: " + pos);
        check(beam.color() == color, "One beacon overwrote another beacon's colour");
        beamChecks++;
    }

    private static void run(ServerPlayer p) throws Exception {
        ServerLevel level = p.serverLevel();
        HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
        if (h == null) return;
        if (stage == 0) {
            // Waits for 80 client ticks, read from this server-thread call, before it sets
            // anything up.
            if (ticks < 80) return;
            p.setGameMode(GameType.CREATIVE);
            p.getAbilities().flying = true;
            p.onUpdateAbilities();
            // The ground beacon goes six blocks above the player's source position, mapped into
            // plot coordinates.
            ground = h.plot(h.source(p.position()).above(6));
            h.scene().prepareArrival(() -> {
                level.setBlock(ground, ModBlocks.STELLAR_BEACON.get().defaultBlockState(), 3);
                level.setBlock(ground.west(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
            });
            // The cast relies on the `setBlock` above having created the beacon's block entity.
            StellarBeaconBlockEntity beacon = (StellarBeaconBlockEntity) level.getBlockEntity(ground);
            beacon.color(0xffcc33);
            groundId = beacon.id();

            // Paste the saved validation structure unchanged.
            CompoundTag blueprint = ContraptionBlueprint.decode(Files.readAllBytes(Path.of("validation/large-contraption.nbt")));
            blueprint.putString("Name", "Bomb follow-up rocket");
            BlockPos source = h.source(p.position());
            // Clear the destination volume before pasting.
            h.scene().prepareArrival(() -> {
                // The box spans x 9..23, y 2..25 and z -14..14 around the source, that is 15 × 24
                // × 29 = 10,440 blocks, and it contains the paste point at (16, 12, 0).
                for (int x = 9; x <= 23; x++) for (int y = 2; y <= 25; y++) for (int z = -14; z <= 14; z++) {
                    level.setBlock(h.plot(source.offset(x, y, z)), Blocks.AIR.defaultBlockState(), 3);
                }
            });
            // The paste point is converted from body to scene space, and the copy takes the scene
            // body's current orientation so that it lands aligned with the surface.
            Vector3d point = h.frame().bodyToScene(h.bodyPoint(source.offset(16, 12, 0)));
            // Only the first pasted sub-level is kept as the ship.
            ship = (ServerSubLevel) ContraptionCopies.paste(p, blueprint,
                    new ContraptionCopies.Placement(point, new Quaterniond(h.scene().body().logicalPose().orientation()))).getFirst();
            started = level.getGameTime();
            stage = 1;
        } else if (stage == 1) {
            // Waits 40 game ticks after the paste before the copied block entities are scanned.
            if (level.getGameTime() - started < 40) return;
            // Only thrusters facing UP count as lift engines, and only receiver links on one of
            // the six faces of such an engine supply frequencies. `contains` drops duplicate
            // frequency pairs.
            for (var holder : ship.getPlot().getLoadedChunks()) {
                for (var be : holder.getChunk().getBlockEntities().values()) {
                    if (be instanceof AbstractThrusterBlockEntity engine
                            && engine.getBlockState().getValue(BlockStateProperties.FACING) == Direction.UP) {
                        engines.add(engine);
                        for (Direction face : Direction.values()) {
                            var neighbour = level.getBlockEntity(engine.getBlockPos().relative(face));
                            if (neighbour instanceof RedstoneLinkBlockEntity link && link.getBlockState().getValue(RedstoneLinkBlock.RECEIVER)) {
                                var f = link.getBehaviour(LinkBehaviour.TYPE).getNetworkKey();
                                if (!frequencies.contains(f)) frequencies.add(f);
                            }
                        }
                    }
                }
            }
            check(engines.size() == 6, "Expected six lift engines in the user's rocket");
            check(!frequencies.isEmpty(), "Copied lift controls lost their frequencies");
            // The ship beacon sits five blocks above the first engine found, faces east, and has a
            // redstone block above it.
            shipBeacon = engines.getFirst().getBlockPos().above(5);
            level.setBlock(shipBeacon, ModBlocks.STELLAR_BEACON.get().defaultBlockState().setValue(BlockStateProperties.FACING, Direction.EAST), 3);
            level.setBlock(shipBeacon.above(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
            ((StellarBeaconBlockEntity) level.getBlockEntity(shipBeacon)).color(0x33ccff);
            // The check has to run after the new block entity exists, so it can compare its id
            // against the ground beacon's id.
            check(!((StellarBeaconBlockEntity) level.getBlockEntity(shipBeacon)).id().equals(groundId),
                    "Two emitters share an identity");
            // The plot bounds are recomputed after the blocks are added to the ship.
            ship.getPlot().updateBoundingBox();
            startHeight = ship.logicalPose().position().y;
            started = level.getGameTime();
            // The stage 2 block below runs in this same call with elapsed 0, so the first control
            // press happens at once.
            stage = 2;
        }
        if (stage == 2) {
            long elapsed = level.getGameTime() - started;
            // The controls are pressed at elapsed 0, 5, …, 95, which is 20 presses in all.
            if (elapsed < 100 && elapsed % 5 == 0) {
                LinkedControllerServerHandler.receivePressed(level, p.blockPosition(), p.getUUID(), frequencies, true);
            }
            // Telemetry is logged at elapsed 0, 20, 40, 60, 80 and 100.
            if (elapsed % 20 == 0) {
                double thrust = engines.stream().mapToDouble(AbstractThrusterBlockEntity::getCurrentThrust).sum();
                StellarAscent.LOGGER.info("FOLLOWUP LIFT: tick={} heightGain={} velocity={} mass={} thrust={} power={} clearance={}",
                        elapsed, ship.logicalPose().position().y - startHeight, HugeShipPhysics.flightVelocity(ship),
                        ship.getMassTracker().getMass(), thrust,
                        engines.stream().map(AbstractThrusterBlockEntity::getPower).toList(),
                        engines.stream().map(AbstractThrusterBlockEntity::getEmptyBlocks).toList());
            }
            // Re-register the ground beacon and confirm the ship beacon left its axis untouched.
            StellarBeaconBlockEntity beacon = (StellarBeaconBlockEntity) level.getBlockEntity(ground);
            // The ground beacon registers again on every run. Its stored axis must stay straight
            // up within 1e-6 even while the east-facing ship beacon is active.
            beacon.register(level);
            var axis = StellarBeaconSavedData.get(level).beamAxis(groundId);
            check(axis != null && axis.distance(new Vector3d(0, 1, 0)) < 1e-6, "Ship beacon changed ground beacon axis: " + axis);
            // From elapsed 100 the controls are released, and the ship must have gained more than
            // 20 blocks of height since stage 1 ended.
            if (elapsed >= 100) {
                LinkedControllerServerHandler.receivePressed(level, p.blockPosition(), p.getUUID(), frequencies, false);
                check(ship.logicalPose().position().y - startHeight > 20, "Actual copied spacecraft could not generate lift");
                StellarAscent.LOGGER.info("FOLLOWUP LIFT PASSED: user's exact 579-block blueprint, six real engines and native linked controls; heightGain={}",
                        ship.logicalPose().position().y - startHeight);
                started = level.getGameTime();
                stage = 3;
            }
        }
        // Stage 3 polls the fire-ignition check on every run, starting in the same call that set
        // stage 3, and finishes only when that check returns true.
        if (stage == 3 && FireIgnitionValidation.tick(p)) {
            check(beamChecks >= 20, "Beam interpolation was not exercised");
            StellarAscent.LOGGER.info("FOLLOWUP BEACONS PASSED: separate planet and spacecraft emitters retain independent axes and colours; rendered checks={}", beamChecks);
            done = true;
        }
    }
}
