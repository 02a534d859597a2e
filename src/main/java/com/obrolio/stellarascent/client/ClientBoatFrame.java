/*
 * Applies a server boat-frame snapshot to the boat the local player rides, and holds client boat
 * movement back near water-frame sections that are not loaded. receive checks that the packet
 * matches the active huge-world session and the player's root vehicle. It then teleports the boat,
 * clears its frame and interpolation history, and re-attaches it to the active body's sub-level.
 * Next it turns each passenger's view by the packet rotation and acknowledges the frame to the
 * server. residentMove takes a proposed movement and returns it unchanged or zero, and zeroes the
 * boat's motion whenever it refuses a move.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.BoatFrameAckPacket;
import com.obrolio.stellarascent.network.BoatFramePacket;
import com.obrolio.stellarascent.physics.BoatFrameAccess;
import com.obrolio.stellarascent.physics.BoatWaterFrame;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.mixinterface.entity.entities_stick_sublevels.EntityStickExtension;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;

public final class ClientBoatFrame {

    public static void receive(BoatFramePacket packet) {
        Minecraft mc = Minecraft.getInstance();
        var active = ClientHugeWorld.active();
        // The snapshot is dropped unless a huge world is active, its session equals the packet's
        // frame, and the player's root vehicle is a boat with the packet's UUID.
        if (mc.player == null || active == null || !active.session().equals(packet.frame())
            || !(mc.player.getRootVehicle() instanceof Boat boat) || !boat.getUUID().equals(packet.vehicle())) return;

        ((EntityStickExtension) boat).sable$setPlotPosition(null);
        boat.absMoveTo(packet.position().x, packet.position().y, packet.position().z, packet.yaw(), packet.pitch());
        boat.setDeltaMovement(packet.motion());
        ((BoatFrameAccess) boat).stellarAscent$resetFrame();
        // A fixed snapshot is a teleport, not continuous movement; spawn both sides of the interpolator in its frame.
        boat.xo = boat.xOld = boat.getX(); boat.yo = boat.yOld = boat.getY(); boat.zo = boat.zOld = boat.getZ();
        boat.yRotO = boat.getYRot(); boat.xRotO = boat.getXRot();
        // The tracking sub-level becomes null when the level has no sub-level container or the
        // active body is not present in it.
        var container = SubLevelContainer.getContainer((Level) boat.level());
        var body = container == null ? null : container.getSubLevel(active.body());
        ((EntityMovementExtension) boat).sable$setTrackingSubLevel(body);
        for (Entity rider : boat.getIndirectPassengers()) {
            var d = packet.rotation();
            var look = rider.getLookAngle();
            var v = d.transform(new Vector3d(look.x, look.y, look.z));
            // If the rotation's x, y and z components together are under 1e-10 in magnitude, it is
            // treated as no rotation and riders keep their yaw and pitch exactly, avoiding float
            // drift from the round trip through a look vector.
            boolean translationOnly = Math.abs(d.x) + Math.abs(d.y) + Math.abs(d.z) < 1.0E-10;
            float yaw = rider.getYRot(), pitch = rider.getXRot(), head = rider.getYHeadRot();
            // Re-seating the rider first moves it to the boat's new position before its rotation
            // and history are rewritten.
            if (rider.getVehicle() != null) rider.getVehicle().positionRider(rider);
            // Yaw comes from the rotated look vector as atan2(-x, z): v = (0, 0, 1) gives 0
            // degrees and v = (-1, 0, 0) gives 90.
            rider.setYRot(translationOnly ? yaw : (float) Math.toDegrees(Math.atan2(-v.x, v.z)));
            // Pitch is -asin(y), with y clamped so rounding can't produce NaN; v.y = 1 gives -90,
            // looking straight up.
            rider.setXRot(translationOnly ? pitch : (float) Math.toDegrees(-Math.asin(Math.clamp(v.y, -1.0, 1.0))));
            // The head keeps the same offset from body yaw that it had before the turn.
            rider.setYHeadRot(head + rider.getYRot() - yaw);
            rider.yRotO = rider.getYRot(); rider.xRotO = rider.getXRot();
            rider.xo = rider.xOld = rider.getX(); rider.yo = rider.yOld = rider.getY(); rider.zo = rider.zOld = rider.getZ();
        }
        PacketDistributor.sendToServer(new BoatFrameAckPacket(packet.frame(), packet.vehicle()));
    }

    public static Vec3 residentMove(Boat boat, Vec3 movement) {
        // While entering a universe with no huge world active, the boat is held still and its fall
        // distance reset so it cannot drift or build fall damage.
        if (ClientHugeWorld.active() == null && ClientUniverse.entering()) {
            boat.setDeltaMovement(Vec3.ZERO);
            boat.fallDistance = 0f;
            return Vec3.ZERO;
        }
        // Only the local huge world gets client-side checks against unloaded water-frame sections.
        if (!ClientHugeWorld.local()) return movement;
        var water = BoatWaterFrame.find(boat);
        if (water == null) return movement;
        // One sample per 8 blocks of movement: a length of 20 gives ceil(2.5) = 3 steps, sampled
        // at fractions 0, 1/3, 2/3 and 1; anything over 64 blocks makes more than 8 steps and is
        // refused outright.
        int steps = Math.max(1, (int) Math.ceil(movement.length() / 8.0));
        if (steps > 8) return Vec3.ZERO;
        double hw = boat.getBbWidth() * 0.5;
        for (int i = 0; i <= steps; i++) {
            // Each sample probes 18 points: a 3 by 3 grid across half the boat's width, at 0.2
            // below its base and at its top.
            for (double ox : new double[] {-hw, 0.0, hw}) for (double oz : new double[] {-hw, 0.0, hw})
            for (double oy : new double[] {-0.2, boat.getBbHeight()}) {
                var local = water.local(boat.position().add(movement.scale((double) i / steps))).add(ox, oy, oz);
                BlockPos pos = BlockPos.containing(local);
                var plot = water.body().getPlot();
                var chunk = plot.getChunk(plot.toLocal(new ChunkPos(pos)));
                if (chunk == null || pos.getY() < chunk.getMinBuildHeight() || pos.getY() >= chunk.getMaxBuildHeight()
                    || ClientHugeWorld.awaitingSection(water.body().getUniqueId(), pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4)) {
                    boat.setDeltaMovement(Vec3.ZERO);
                    boat.fallDistance = 0f;
                    return Vec3.ZERO;
                }
            }
        }
        return movement;
    }

    private ClientBoatFrame() {}
}
