/*
 * Stops simulated bodies of unrelated scenes from colliding, both body against body and entity
 * against body. Each `update` pass sorts the level's bodies by their user data tags into streamed
 * terrain patches and ships, and collects the pairs that must not touch into a `wanted` set. For
 * each such pair, `exclude` creates or reuses a constraint with contacts disabled, and constraints
 * left out of `wanted` are removed afterwards. The static `exclusions` map and `terrainPairs`
 * persist between passes. `reset` forgets every handle without calling `remove` on it. `allows` is
 * a separate per-entity test that matches an entity's habitat, frame or window against a body.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.client.ClientHugeWorld;
import com.obrolio.stellarascent.client.HugeShipFrames;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Keeps unrelated simulated scenes from resolving against each other's collision.
 *
 * <p>Pairs of bodies that must not touch get a constraint with contacts
 * disabled: streamed terrain patches among themselves, and ships against
 * terrain or ships of another window.
 */
public final class NativeSceneIsolation {
    /**
     * Key for an unordered body pair; `exclude` always puts the smaller UUID first, so both orders
     * of two bodies map to one entry.
     */
    private record Pair(UUID first, UUID second) {}

    /**
     * Live exclusion constraints kept across `update` calls, so each pair is constrained once and
     * dropped only when a pass no longer wants it.
     */
    private static final Map<Pair, PhysicsConstraintHandle> exclusions =
            new HashMap<>();
    /**
     * Number of terrain-to-terrain pairs for which `exclude` returned true in the latest `update`.
     */
    private static int terrainPairs;

    public static int terrainPairs() { return terrainPairs; }

    /** Two windows are separate only when both are known and differ. */
    public static boolean separate(UUID ship, UUID terrain) {
        // Null on either side counts as not separate, and so does the same UUID twice.
        return ship != null && terrain != null && !ship.equals(terrain);
    }

    /**
     * With the huge world format off, every patch counts as current; otherwise the patch must be
     * the very body of the portal window registered for that id.
     */
    private static boolean currentTerrain(
            ServerSubLevel body, UUID window) {
        if (!HugeWorldFormat.enabled(body.getLevel())) return true;
        var current = HugeWorldRuntime.portalWindow(window);
        return current != null && current.body() == body;
    }

    public static void update(ServerLevel level) {
        var container = SubLevelContainer.getContainer(level);
        // With no container the method returns early, so existing exclusions are kept as they are.
        if (container == null) return;
        List<ServerSubLevel> terrain = new ArrayList<>();
        List<ServerSubLevel> ships = new ArrayList<>();
        for (SubLevel sub : container.getAllSubLevels()) {
            // Removed and non-server bodies are skipped, so their pairs fall out of `wanted` and
            // the sweep below removes their constraints.
            if (!(sub instanceof ServerSubLevel body) || body.isRemoved()) continue;
            var data = body.getUserDataTag();
            if (data == null) continue;
            // A body counts as terrain only with both the surface flag and a session UUID; failing
            // that, a window UUID makes it a ship.
            if (data.getBoolean("StellarHugeSurfacePatch")
                    && data.hasUUID("HugeSession")) terrain.add(body);
            else if (data.hasUUID("StellarHugeShipWindow")) ships.add(body);
        }
        // Each ship is tested against every patch and every ship.
        List<ServerSubLevel> obstacles = new ArrayList<>(terrain);
        obstacles.addAll(ships);
        Set<Pair> wanted = new HashSet<>();
        var pipeline = SubLevelPhysicsSystem
                .require(level).getPipeline();
        // Rebuilt on every pass rather than adjusted incrementally.
        terrainPairs = 0;
        // Every patch pair is excluded whatever its session, so patches never collide with each
        // other; 4 patches give 6 pairs.
        for (int i = 0; i < terrain.size(); i++) {
            for (int j = i + 1; j < terrain.size(); j++) {
                if (exclude(terrain.get(i), terrain.get(j),
                        wanted, pipeline)) terrainPairs++;
            }
        }
        for (ServerSubLevel ship : ships) {
            for (ServerSubLevel ground : obstacles) {
                boolean surface = ground.getUserDataTag()
                        .getBoolean("StellarHugeSurfacePatch")
                        && ground.getUserDataTag().hasUUID("HugeSession");
                // For ship-to-ship pairs, only the ordering with the smaller UUID first passes, so
                // each pair is handled once; a ship compared with itself gives 0 and is skipped.
                if (!surface && ship.getUniqueId().compareTo(
                        ground.getUniqueId()) >= 0) continue;
                // Patches are compared by their session, ships by their window tag.
                UUID groundWindow = ground.getUserDataTag()
                        .getUUID(surface ? "HugeSession"
                                : "StellarHugeShipWindow");
                // A ship is excluded from bodies of another window, and also from a patch of its
                // own window that is not that window's current patch.
                if (separate(ship.getUserDataTag().getUUID(
                                "StellarHugeShipWindow"), groundWindow)
                        || (surface && !currentTerrain(
                                ground, groundWindow))) {
                    // The result is ignored here, so `terrainPairs` counts terrain pairs only.
                    exclude(ship, ground, wanted, pipeline);
                }
            }
        }
        // Any constraint not wanted in this pass is removed from physics if it is still valid. It
        // is then dropped through the iterator, which lets the map be edited during the loop.
        var stale = exclusions.entrySet().iterator();
        while (stale.hasNext()) {
            var entry = stale.next();
            if (!wanted.contains(entry.getKey())) {
                if (entry.getValue().isValid()) entry.getValue().remove();
                stale.remove();
            }
        }
    }

    private static boolean exclude(
            ServerSubLevel first, ServerSubLevel second, Set<Pair> wanted, PhysicsPipeline pipeline) {
        // Putting the smaller UUID first makes the key and the constraint's first body the same
        // whatever order the caller passed.
        if (first.getUniqueId().compareTo(second.getUniqueId()) > 0) {
            var swap = first; first = second; second = swap;
        }
        Pair key = new Pair(first.getUniqueId(), second.getUniqueId());
        // The pair is marked wanted before any check below. If creation fails, the sweep therefore
        // keeps the old entry, and the next pass tries again.
        wanted.add(key);
        var existing = exclusions.get(key);
        // A valid handle is reused. An invalid one falls through and is replaced by the `put`
        // below.
        if (existing != null && existing.isValid()) return true;
        var bodyA = RigidBodyHandle.of(first);
        var bodyB = RigidBodyHandle.of(second);
        // If either body lacks a valid rigid body, nothing is created, and the false result keeps
        // the pair out of `terrainPairs`.
        if (!bodyA.isValid() || !bodyB.isValid()) return false;
        // Both anchors sit at each body's centre of mass, with identity rotations.
        GenericConstraintHandle handle = (GenericConstraintHandle) pipeline.addConstraint(first, second,
                new GenericConstraintConfiguration(
                        new Vector3d(first.getMassTracker().getCenterOfMass()),
                        new Vector3d(second.getMassTracker().getCenterOfMass()),
                        new Quaterniond(), new Quaterniond(), Set.of()));
        if (handle == null) return false;
        // Turning contacts off on this constraint is what keeps the two bodies from colliding.
        handle.setContactsEnabled(false);
        exclusions.put(key, handle);
        return true;
    }

    /**
     * The handles are forgotten without being removed from the physics pipeline.
     */
    public static void reset() {
        exclusions.clear();
        terrainPairs = 0;
    }

    static int exclusionCount() { return exclusions.size(); }

    /**
     * Whether the entity belongs to the same scene as the body: streamed
     * surface patches are matched against the entity's habitat or window,
     * ships against the player's window.
     */
    public static boolean allows(Entity entity, SubLevel body) {
        // Streamed surface patches are recognised by their name.
        boolean terrain = body.getName() != null
                && body.getName().startsWith("Stellar Ascent streamed surface ");
        if (terrain) {
            // On a server in the huge world format, a mob's habitat comes from its arena, or
            // failing that from the nearest habitat. The mob may touch only that habitat's scene
            // body, and only while that body is current for the habitat id.
            if (entity instanceof Mob mob) {
                if (mob.level() instanceof ServerLevel level
                        && body instanceof ServerSubLevel serverBody
                        && HugeWorldFormat.enabled(level)) {
                    var anchor = HugeEcology.arenaHabitat(mob);
                    if (anchor == null) anchor = HugeEcology.near(
                            level, mob.position());
                    return anchor != null && anchor.scene() != null
                            && anchor.scene().body() == serverBody
                            && currentTerrain(serverBody, anchor.id());
                }
                // A client-side mob in a local huge world may touch only the active frame's body.
                // A mob meeting neither case falls through to the checks below.
                if (mob.level().isClientSide && ClientHugeWorld.local()) {
                    var frame = ClientHugeWorld.active();
                    return frame != null && frame.body().equals(body.getUniqueId());
                }
            }
            if (entity instanceof Boat boat) {
                // A boat steered by a server player follows the player's rule.
                if (boat.getControllingPassenger() instanceof ServerPlayer player) {
                    return allows(player, body);
                }
                if (boat.level() instanceof ServerLevel level
                        && body instanceof ServerSubLevel serverBody
                        && HugeWorldFormat.enabled(level)) {
                    // Unsteered server boats use only the nearest habitat, with no check that the
                    // patch is current.
                    var anchor = HugeEcology.near(level, boat.position());
                    return anchor != null && anchor.scene().body() == serverBody;
                }
                if (boat.level().isClientSide && ClientHugeWorld.local()) {
                    var frame = ClientHugeWorld.active();
                    return frame != null && frame.body().equals(body.getUniqueId());
                }
            }
            // A server player may touch a patch only when their frame id equals the patch's
            // session and the patch is current for it.
            if (entity instanceof ServerPlayer player
                    && body instanceof ServerSubLevel surface) {
                var data = surface.getUserDataTag();
                UUID session = HugeWorldRuntime.frameId(player);
                return session != null && data != null
                        && data.hasUUID("HugeSession")
                        && session.equals(data.getUUID("HugeSession"))
                        && currentTerrain(surface, session);
            }
            if (entity instanceof ItemEntity item
                    && body instanceof ServerSubLevel surface
                    && item.getPersistentData().contains("StellarTerrainItem")) {
                // A terrain item still waiting, as `NativeTerrainItems` reports it, touches no
                // patch. Otherwise its stored frame window must equal the patch's session.
                if (NativeTerrainItems.waiting(item)) return false;
                var data = item.getPersistentData();
                UUID frame = data.hasUUID("StellarItemFrameWindow")
                        ? data.getUUID("StellarItemFrameWindow") : null;
                var surfaceData = surface.getUserDataTag();
                return frame != null && surfaceData != null
                        && surfaceData.hasUUID("HugeSession")
                        && frame.equals(surfaceData.getUUID("HugeSession"))
                        && currentTerrain(surface, frame);
            }
            // A client-side player may touch only the active frame's body.
            if (entity.level().isClientSide
                    && entity instanceof Player) {
                var frame = ClientHugeWorld.active();
                return frame != null && frame.body().equals(body.getUniqueId());
            }
            // Any other entity collides with patches without restriction.
            return true;
        }
        // For a ship with a window tag, a server player may touch it only when the player's frame
        // id equals that window; a null frame id gives false.
        if (entity instanceof ServerPlayer player
                && body instanceof ServerSubLevel ship) {
            var data = ship.getUserDataTag();
            if (data != null && data.hasUUID("StellarHugeShipWindow")) {
                return data.getUUID("StellarHugeShipWindow").equals(
                        HugeWorldRuntime.frameId(player));
            }
        }
        if (entity.level().isClientSide) {
            // Contraptions stay allowed for entities riding them or within
            // 32 blocks of their plot bounds.
            if (body instanceof ClientSubLevel
                    && body.getName() != null
                    && body.getName().endsWith(
                            "[virtualized Simulated contraption]")) {
                if (Sable.HELPER.getTrackingOrVehicleSubLevel(entity)
                        == body) return true;
                // The entity position is moved into plot-local space by the inverse pose so it can
                // be compared with the plot box. A box from minX 0 to maxX 15 admits local x from
                // -32 to 47.
                Vector3d local = body.logicalPose().transformPositionInverse(
                        new Vector3d(entity.getX(), entity.getY(), entity.getZ()));
                var box = body.getPlot().getBoundingBox();
                if (local.x >= box.minX() - 32
                        && local.x <= box.maxX() + 32
                        && local.y >= box.minY() - 32
                        && local.y <= box.maxY() + 32
                        && local.z >= box.minZ() - 32
                        && local.z <= box.maxZ() + 32) return true;
            }
            // Other client-side bodies, and contraptions the entity is neither riding nor near,
            // are allowed only while `HugeShipFrames` reports them visible.
            return HugeShipFrames.visible(body.getUniqueId());
        }
        // On the server, non-player entities against non-terrain bodies are always allowed.
        return true;
    }

    private NativeSceneIsolation() {}
}
