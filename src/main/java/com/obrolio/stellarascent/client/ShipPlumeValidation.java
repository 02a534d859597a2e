/*
 * Collects evidence, when the hugeClientThrusters system property is set, that active thruster
 * nozzles on a fast ship render close to the seated camera. rendered runs for each thruster draw
 * with its pose stack: it counts calls, and for active nozzles moving at 1,000 or more it tracks
 * peak speed and million-speed draws, rejects non-finite transforms, and throws if the nozzle of
 * the player's own ship is more than 32 blocks from the camera. It then counts draws and changes
 * of the active frame session. tick registers frame once and every 40 ticks logs each thruster in
 * the ridden ship's plot, while frame logs camera and player distances to the seat. finish turns
 * the accumulated counters into a pass or a failure.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/** Checks that rendered thruster nozzle transforms stay near the seated camera while the ship moves fast. */
public final class ShipPlumeValidation {
    /**
     * calls counts every invocation while enabled, draws counts qualifying draws, changes counts
     * session switches between them, and fastDraws counts draws at 1,000,000 or more.
     */
    private static int draws, changes, calls, fastDraws;
    private static java.util.UUID session;
    private static double peakDrawSpeed, maxDrawDistance;
    /**
     * Starting at -1 lets tick count 0 log.
     */
    private static long lastRenderLog = -1;
    /**
     * The frame listener is added lazily on the first enabled tick.
     */
    private static boolean registered;

    public static void frame(net.neoforged.neoforge.client.event.RenderLevelStageEvent event) {
        if (!Boolean.getBoolean("stellarascent.hugeClientThrusters")
                || event.getStage() != net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Logs once every 40 ticks, and only on the first frame of that tick, because several
        // frames can render within a single tick.
        if (mc.player == null || !mc.player.isPassenger() || mc.player.tickCount % 40 != 0
                || lastRenderLog == mc.player.tickCount) return;
        lastRenderLog = mc.player.tickCount;
        if (!(Sable.HELPER.getContaining(mc.player.getVehicle()) instanceof ClientSubLevel ship)) return;
        var cam = mc.gameRenderer.getMainCamera().getPosition();
        // The camera is mapped through the render pose and the player through the logical pose,
        // and both distances are taken to the vehicle position.
        var local = ship.renderPose().transformPositionInverse(new Vector3d(cam.x, cam.y, cam.z));
        var seat = mc.player.getVehicle().position();
        var p = ship.logicalPose().transformPositionInverse(
                new Vector3d(mc.player.getX(), mc.player.getY(), mc.player.getZ()));
        StellarAscent.LOGGER.info("HUGE PLUME FRAME: cameraToSeat={} playerToSeat={} partial={} frozenPartial={} calls={}",
                local.distance(seat.x, seat.y, seat.z), p.distance(seat.x, seat.y, seat.z),
                mc.getTimer().getGameTimeDeltaPartialTick(false),
                mc.getTimer().getGameTimeDeltaPartialTick(true), calls);
    }

    public static void rendered(
            dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity be,
            float partial,
            com.mojang.blaze3d.vertex.PoseStack stack) {
        if (!Boolean.getBoolean("stellarascent.hugeClientThrusters")) return;
        calls++;
        // calls is counted before the activity filters, so it includes idle thrusters.
        if (!be.isVisuallyActive()
                || !dev.propulsionteam.propulsionsimulated.content.thruster.ThrusterPlumeResolver
                        .resolve(be).active()) {
            return;
        }
        if (!(Sable.HELPER.getContaining(be.getLevel(), be.getBlockPos()) instanceof ClientSubLevel ship)) {
            return;
        }
        Vec3 local = be.getParticleDebugNozzlePositionLocal();
        // The nozzle's local position is turned into a point velocity at the level's game time; a
        // null result skips the draw.
        Vector3d v = HugeShipFrames.pointVelocity(ship.getUniqueId(),
                new Vector3d(local.x, local.y, local.z), be.getLevel().getGameTime());
        // Slow draws, below 1,000, are not evidence and are ignored.
        if (v == null || v.length() < 1_000D) return;
        peakDrawSpeed = Math.max(peakDrawSpeed, v.length());
        if (v.length() >= 1_000_000D) fastDraws++;
        // A non-finite pose would also make the distance check below meaningless.
        if (!stack.last().pose().isFinite()) {
            throw new IllegalStateException("Nonfinite nozzle render transform");
        }
        Minecraft mc = Minecraft.getInstance();
        // The distance check applies only when the player rides something in this same ship.
        if (mc.player != null && mc.player.isPassenger()
                && Sable.HELPER.getContaining(mc.player.getVehicle()) == ship) {
            // Distance from the camera to the rendered block centre
            double distance = new org.joml.Vector3f(0.5F, 0.5F, 0.5F).mulPosition(stack.last().pose()).length();
            maxDrawDistance = Math.max(maxDrawDistance, distance);
            // A nozzle centre rendered 40 blocks from the camera, for instance, fails here.
            if (distance > 32D) {
                throw new IllegalStateException("Rendered engine detached from seated camera: " + distance);
            }
        }
        var frame = ClientHugeWorld.active();
        if (frame == null) return;
        // The first draw only records the session, and later draws count a change whenever the
        // session differs; with no active frame the draw is not counted.
        if (session != null && !session.equals(frame.session())) changes++;
        session = frame.session();
        draws++;
    }

    static void tick(Minecraft mc) {
        if (!Boolean.getBoolean("stellarascent.hugeClientThrusters")) return;
        if (!registered) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                    ShipPlumeValidation::frame);
            registered = true;
        }
        // Runs every 40 ticks, like frame.
        if (mc.player.tickCount % 40 != 0) return;
        if (!(Sable.HELPER.getContaining(mc.player.getVehicle()) instanceof ClientSubLevel ship)) return;
        var box = ship.getPlot().getBoundingBox();
        // Every position in the plot bounding box, corners included, is looked up in the client
        // level, so the cost grows with the box volume.
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(box.minX(), box.minY(), box.minZ()),
                new BlockPos(box.maxX(), box.maxY(), box.maxZ()))) {
            if (!(mc.level.getBlockEntity(pos)
                    instanceof dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity be)) {
                continue;
            }
            var cam = mc.gameRenderer.getMainCamera().getPosition();
            var local = ship.renderPose().transformPositionInverse(new Vector3d(cam.x, cam.y, cam.z));
            StellarAscent.LOGGER.info(
                    "HUGE PLUME CHECK: calls={} draws={} peakDrawSpeed={} throttle={} power={} active={} nozzleDistance={}",
                    calls, draws, peakDrawSpeed, be.getEffectiveThrottle(), be.getPower(),
                    be.isVisuallyActive(), local.distance(pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5));
        }
    }

    static void finish() {
        if (!Boolean.getBoolean("stellarascent.hugeClientThrusters")) return;
        // && binds tighter than ||, so the 30 fast draws are required only under the rocket-stress
        // property; otherwise 10 draws and 3 session changes suffice.
        if (draws < 10 || changes < 3
                || Boolean.getBoolean("stellarascent.hugeClientRocketStress")
                        && fastDraws < 30) {
            throw new IllegalStateException(
                    "No high-speed attached plume rendering evidence: " + draws
                            + " changes=" + changes + " maxSpeed=" + peakDrawSpeed
                            + " fastDraws=" + fastDraws);
        }
        StellarAscent.LOGGER.info(
                "HUGE PLUME PASSED: {} active nozzle-local draws over {} frame changes; "
                        + "peak draw speed {} blocks/s, {} million-speed draws, max camera distance {} blocks",
                draws, changes, peakDrawSpeed, fastDraws, maxDrawDistance);
    }

    private ShipPlumeValidation() {}
}
