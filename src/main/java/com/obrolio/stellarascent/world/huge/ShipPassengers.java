/*
 * Keeps each ship passenger's anchor in the player's persistent data and puts the player back on
 * that ship after login or a ship-bed respawn. Each player tick, capture rewrites the saved tag
 * from current occupancy and pressure may send cabin acceleration. begin records a Pending request
 * and freezes the player. waitForShip is polled while a request is pending: it loads the ship,
 * resolves a bed stand-up spot and hands placement to HugeWorldRuntime.reconnectShip, falling back
 * after TIMEOUT. arrived finishes the request, re-seats the player and restores velocity. Static
 * collections keyed by player or ship UUID link these calls and are cleared when the server stops.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.CabinPressurePacket;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;
import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.HoldingSubLevel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;

/** Saves ship passengers and restores them onto their ship after login or a ship bed respawn. */
@EventBusSubscriber(modid = "stellarascent")
public final class ShipPassengers {
    public static boolean validationOffline;
    public static final String TAG = "StellarShipPassenger";
    /**
     * Measured in game-time ticks since begin: 600 ticks is 30 seconds at 20 ticks per second.
     */
    private static final long TIMEOUT = 600L;

    /**
     * started is the game time at begin. bed is non-null only for bed respawns, and angle is
     * passed to BedBlock.findStandUpPosition.
     */
    private record Pending(ServerPlayer player, ShipPassengerAnchor anchor,
                           long started, BlockPos bed, float angle) {}

    private static final Map<UUID, Pending> pending = new HashMap<>();
    /**
     * Players between removing and removed, for whom capture does nothing.
     */
    private static final Set<UUID> loggingOut = new HashSet<>();
    /**
     * Ship ids whose held sub-level load has already been requested, so the request is made once
     * per ship.
     */
    private static final Set<UUID> loading = new HashSet<>();
    /**
     * Players whose reconnect has been handed to HugeWorldRuntime, so later polls do not start it
     * again.
     */
    private static final Set<UUID> arranging = new HashSet<>();

    public static boolean restoring(ServerPlayer p) { return pending.containsKey(p.getUUID()); }

    public static ServerSubLevel pendingShip(ServerPlayer p) {
        Pending request = pending.get(p.getUUID());
        if (request == null) return null;
        SubLevel sub = SubLevelContainer.getContainer(p.serverLevel()).getSubLevel(request.anchor.ship());
        // A removed ship is treated as not loaded.
        return sub instanceof ServerSubLevel ship && !ship.isRemoved() ? ship : null;
    }

    public static void capture(ServerPlayer p) {
        // Capture is skipped while a restore is pending, so the frozen player's position cannot
        // overwrite the saved anchor.
        if (restoring(p) || loggingOut.contains(p.getUUID())
                || !HugeWorldFormat.enabled(p.serverLevel()) || !p.isAlive()) return;
        ServerSubLevel ship = HugeShipPhysics.occupied(p);
        CompoundTag tag = p.getPersistentData();
        // Leaving the ship clears the tag, so a later login does not restore onto it.
        if (ship == null) { tag.remove(TAG); return; }
        Vec3 local = HugeSpacewalk.cabinFeet(p);
        // Without a cabin foot position, the world position is inverse-transformed into ship-local
        // coordinates.
        if (local == null) local = ship.logicalPose().transformPositionInverse(p.position());
        Vec3 relative = HugeSpacewalk.passengerRelative(p);
        if (relative == null) relative = Vec3.ZERO;
        BlockPos seat = null;
        if (p.getVehicle() instanceof SeatEntity vehicle) {
            BlockPos pos = vehicle.blockPosition();
            // A seat is kept only if its block centre lies inside the ship's plot bounds.
            if (ship.getPlot().getBoundingBox().toAABB().contains(Vec3.atCenterOf(pos))) seat = pos;
        }
        ShipPassengerAnchor anchor = new ShipPassengerAnchor(ship.getUniqueId(),
                p.level().dimension().location().toString(), local, relative, seat, HugeSpacewalk.passengerDown(p));
        tag.put(TAG, anchor.save());
        HugeSurfaceFrame frame = HugeWorldRuntime.navigationFrame(ship);
        if (frame != null && ship.getUserDataTag() != null) {
            ship.getUserDataTag().put("StellarShipFrame", frame.save());
        }
    }

    public static void removing(ServerPlayer p) {
        // capture must run before the player is marked as logging out, because capture returns
        // early once the mark is set.
        capture(p);
        loggingOut.add(p.getUUID());
        pending.remove(p.getUUID());
        arranging.remove(p.getUUID());
    }

    public static void removed(ServerPlayer p) { loggingOut.remove(p.getUUID()); }

    public static boolean login(ServerPlayer p) {
        // getCompound gives an empty tag when the key is absent, so players with no save return
        // false.
        CompoundTag n = p.getPersistentData().getCompound(TAG);
        if (n.isEmpty()) return false;
        ShipPassengerAnchor anchor;
        try {
            anchor = ShipPassengerAnchor.load(n);
        } catch (IllegalArgumentException e) {
            // An unreadable save is deleted, so it is not retried at the next login.
            p.getPersistentData().remove(TAG);
            return false;
        }
        // A save for another dimension is kept but not used, and the method returns false.
        if (!anchor.dimension().equals(p.level().dimension().location().toString())) return false;
        begin(p, anchor, null, 0.0F);
        return true;
    }

    public static void begin(ServerPlayer p, ShipPassengerAnchor anchor) {
        begin(p, anchor, null, 0.0F);
    }

    public static void cancel(ServerPlayer p) {
        Pending old = pending.remove(p.getUUID());
        if (old != null) loading.remove(old.anchor.ship());
        arranging.remove(p.getUUID());
    }

    private static void begin(ServerPlayer p, ShipPassengerAnchor anchor, BlockPos bed, float angle) {
        // The start time is recorded for TIMEOUT. The player is unmounted, any spacewalk is ended,
        // and motion and gravity are turned off so the player cannot fall while the ship loads.
        pending.put(p.getUUID(), new Pending(p, anchor, p.level().getGameTime(), bed, angle));
        p.stopRiding();
        HugeSpacewalk.end(p);
        p.setDeltaMovement(Vec3.ZERO);
        p.setNoGravity(true);
    }

    public static void bed(ServerPlayer p, UUID ship, BlockPos bed, float angle) {
        // The bed centre is only a placeholder position; waitForShip replaces it with the bed's
        // stand-up spot.
        begin(p, new ShipPassengerAnchor(ship, p.level().dimension().location().toString(),
                Vec3.atCenterOf(bed), Vec3.ZERO, null, Direction.DOWN), bed, angle);
    }

    /**
     * Returns true while the player is held, after a fallback and after a timed-out normal login.
     * Returns false when there is no request or once the reconnect has been started.
     */
    public static boolean waitForShip(ServerPlayer p) {
        Pending request = pending.get(p.getUUID());
        if (request == null) return false;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(p.serverLevel());
        SubLevel body = container.getSubLevel(request.anchor.ship());
        // loading.add returns false for a ship already in the set, so the held sub-level load is
        // requested only once per ship.
        if (body == null && loading.add(request.anchor.ship())) {
            HoldingSubLevel holding = container.getHoldingChunkMap().getHoldingSubLevel(request.anchor.ship());
            if (holding != null) container.getHoldingChunkMap().loadHoldingSubLevel(holding);
        }
        if (body instanceof ServerSubLevel ship && !ship.isRemoved()) {
            if (arranging.contains(p.getUUID())) return false;
            if (request.bed != null) {
                ChunkPos atChunk = new ChunkPos(request.bed);
                // A bed chunk that is not loaded is waited on until TIMEOUT; after that the block
                // state is read anyway.
                if (p.serverLevel().getChunkSource().getChunkNow(atChunk.x, atChunk.z) == null
                        && p.level().getGameTime() - request.started < TIMEOUT) return true;
                BlockState block = p.level().getBlockState(request.bed);
                Optional<Vec3> at = block.getBlock() instanceof BedBlock
                        ? BedBlock.findStandUpPosition(EntityType.PLAYER, p.level(), request.bed,
                        block.getValue(BedBlock.FACING), request.angle)
                        : Optional.empty();
                // If the block is no longer a bed or has no free stand-up spot, the player goes to
                // the planet spawn.
                if (at.isEmpty()) { fallback(p, request); return true; }
                ShipPassengerAnchor a = request.anchor;
                ShipPassengerAnchor anchor = new ShipPassengerAnchor(a.ship(), a.dimension(),
                        at.get(), Vec3.ZERO, null, Direction.DOWN);
                // The stand-up position replaces the bed centre in the stored request.
                request = new Pending(p, anchor, request.started, request.bed, request.angle);
                pending.put(p.getUUID(), request);
            }
            if (HugeWorldRuntime.reconnectShip(p, ship, request.anchor.local())) {
                arranging.add(p.getUUID());
                return false;
            }
        }
        // When time runs out, a bed respawn falls back to the planet. Any other request drops the
        // save and runs a normal login.
        if (p.level().getGameTime() - request.started > TIMEOUT) {
            if (request.bed != null) { fallback(p, request); return true; }
            pending.remove(p.getUUID());
            loading.remove(request.anchor.ship());
            StellarAscent.LOGGER.warn("Cannot restore ship passenger {}: ship {} is unavailable; using normal login",
                    p.getGameProfile().getName(), request.anchor.ship());
            arranging.remove(p.getUUID());
            p.getPersistentData().remove(TAG);
            HugeWorldRuntime.login(p);
            return true;
        }
        // While still waiting, the freeze is reapplied on every poll and fall distance is reset so
        // no fall damage builds up.
        p.setDeltaMovement(Vec3.ZERO);
        p.setNoGravity(true);
        p.fallDistance = 0.0F;
        return true;
    }

    private static void fallback(ServerPlayer p, Pending request) {
        pending.remove(p.getUUID());
        loading.remove(request.anchor.ship());
        arranging.remove(p.getUUID());
        // The ship bed is invalidated before respawning, and the standard invalid-spawn message is
        // shown.
        ShipBeds.invalidate(p);
        UniverseTravel.respawn(p);
        HugeWorldRuntime.spawn(p, UniverseTravel.planet(p));
        p.sendSystemMessage(Component.translatable("block.minecraft.spawn.not_valid"));
    }

    public static void arrived(ServerPlayer p, ServerSubLevel ship) {
        Pending request = pending.remove(p.getUUID());
        // The request is removed before the ship check, so a call for a different ship discards
        // it.
        if (request == null || !request.anchor.ship().equals(ship.getUniqueId())) return;
        loading.remove(ship.getUniqueId());
        arranging.remove(p.getUUID());
        ShipPassengerAnchor anchor = request.anchor;
        // The saved seat is reused only if it is still a seat block; otherwise the passenger is
        // restored by position.
        if (anchor.seat() != null && p.level().getBlockState(anchor.seat()).getBlock() instanceof SeatBlock) {
            SeatBlock.sitDown(p.level(), anchor.seat(), p);
        }
        if (!p.isPassenger()) HugeSpacewalk.restorePassenger(p, ship, anchor);
        Vec3 point = HugeSpacewalk.cabinFeet(p);
        if (point == null) point = ship.logicalPose().transformPositionInverse(p.position());
        Vector3d carried = Sable.HELPER.getVelocity(p.level(), ship,
                new Vector3d(point.x, point.y, point.z), new Vector3d());
        // The saved relative velocity is rotated into world space and added to the ship's velocity
        // at the feet. Scaling by 0.05 turns per-second velocity into per-tick movement, and
        // hurtMarked makes the new motion get sent to the client.
        Vec3 velocity = ship.logicalPose().transformNormal(anchor.relative())
                .add(carried.x, carried.y, carried.z);
        p.setDeltaMovement(velocity.scale(0.05));
        p.hurtMarked = true;
        p.fallDistance = 0.0F;
        // The request is already removed, so this capture saves the restored state.
        capture(p);
        StellarAscent.LOGGER.info("SHIP PASSENGER RESTORED: player={} ship={} hull={} velocity={} seated={}",
                p.getGameProfile().getName(), ship.getUniqueId(), point, velocity, p.isPassenger());
    }

    /**
     * Lowest priority makes this handler run after the other handlers for the same tick event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(PlayerTickEvent.Post e) {
        if (e.getEntity() instanceof ServerPlayer p) { capture(p); pressure(p); }
    }

    /** Every fifth tick an occupant is sent its ship's sampled acceleration, within the client's seven-tick freshness. */
    private static void pressure(ServerPlayer p) {
        // Samples only when tickCount is a multiple of 5: tick 10 sends, and ticks 11 to 14 do
        // not.
        ServerSubLevel ship = p.tickCount % 5 == 0 ? HugeShipPhysics.occupied(p) : null;
        Vector3d acceleration = ship == null ? null : ShipCabinForces.sample(ship, new Vector3d());
        if (acceleration != null) PacketDistributor.sendToPlayer(p, new CabinPressurePacket(ship.getUniqueId(), new Vec3(acceleration.x, acceleration.y, acceleration.z)));
    }

    @SubscribeEvent public static void stopped(ServerStoppedEvent e) {
        // The static collections outlive a server run, so they are emptied when it stops.
        pending.clear(); loading.clear(); loggingOut.clear(); arranging.clear();
    }

    private ShipPassengers() {}
}
