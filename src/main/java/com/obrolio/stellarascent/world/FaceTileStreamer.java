package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.physics.PlanetBodyFrame;
import com.obrolio.stellarascent.physics.PlanetMotion;
import com.obrolio.stellarascent.physics.PlanetSubLevels;
import com.obrolio.stellarascent.universe.AtmosphericEntry;
import com.obrolio.stellarascent.universe.TravelTeleport;
import com.obrolio.stellarascent.universe.UniverseTravel;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Decides when the streamed terrain of a planet body is present: a face column counts as loaded
 * once every plot chunk from the top of the atmosphere down to its floor is loaded on the body.
 * It also runs the server half of the surface spawn handshake, where the client reports the
 * floor it stands on and the server releases the player only once both sides agree.
 */
public final class FaceTileStreamer {
    /** Progress of a player held at the planet surface after spawning. */
    public enum SpawnSurfaceState { WAITING_FOR_PLANET, WAITING_FOR_TERRAIN, WAITING_FOR_TRACKING, TRACKED }

    /** Client report that it stands on this floor (body-local block) of this body. */
    private record Acknowledgement(UUID body, BlockPos floor) {}

    /** Columns are scanned from this body-local height down, as the client probes them. */
    private static final int TOP = 456, BOTTOM = 64;
    /** A planet counts as busy this many ticks after a query found its terrain missing. */
    private static final long BUSY_TICKS = 200;

    /**
     * Keyed by player UUID, as is HOLDS.
     */
    private static final Map<UUID, Acknowledgement> ACKS = new HashMap<>();
    private static final Map<UUID, SpawnSurfaceState> HOLDS = new HashMap<>();
    /**
     * Planet id to the game time of its last terrain miss.
     */
    private static final Map<Integer, Long> WAITING = new HashMap<>();

    /** Drops every acknowledgement, hold and waiting mark; the container that held them is gone. */
    public static void reset() {
        ACKS.clear();
        HOLDS.clear();
        WAITING.clear();
    }

    /**
     * The floor block (body-local) of a face column, or null while any plot chunk between the
     * top of the scan and that floor is not loaded, or when the column has no floor.
     */
    public static BlockPos loadedSurface(ServerSubLevel body, int planet, PhysicalCube.Face face, int u, int v) {
        if (body == null || body.isRemoved()) return null;
        // Relies on FaceOrientation declaring its constants in the same order as
        // PhysicalCube.Face.
        FaceOrientation basis = FaceOrientation.values()[face.ordinal()];
        var plot = body.getPlot().getEmbeddedLevelAccessor();
        ChunkPos checked = null;
        // Scans from 456 down to 64 inclusive; the first block with a collision shape is the
        // floor.
        for (int height = TOP; height >= BOTTOM; height--) {
            BlockPos local = BlockPos.containing(basis.x(u, height, v), basis.y(u, height, v), basis.z(u, height, v));
            BlockPos plotPos = PlanetBodyFrame.toPlot(body, local);
            ChunkPos chunk = new ChunkPos(plotPos);
            // The chunk is looked up only when the scan enters a new plot chunk.
            if (!chunk.equals(checked)) {
                if (body.getPlot().getChunk(body.getPlot().toLocal(chunk)) == null) {
                    // Any unloaded chunk above the floor marks the planet busy and gives null,
                    // even if a floor lies below it.
                    WAITING.put(planet, gameTime());
                    return null;
                }
                checked = chunk;
            }
            BlockState state = plot.getBlockState(local);
            // Non-air blocks with no collision shape are passed over and never count as the floor.
            if (!state.isAir() && !state.getCollisionShape(plot, local).isEmpty()) return local;
        }
        return null;
    }

    /**
     * True where block physics may run: anywhere outside planet bodies, and inside a planet body
     * only where its plot chunk is loaded.
     */
    public static boolean physicsReady(ServerLevel level, BlockPos pos) {
        SubLevel containing = Sable.HELPER.getContaining(level, pos);
        // The plain world and non-planet sub-levels are always ready.
        if (!(containing instanceof ServerSubLevel body) || !PlanetSubLevels.isPlanet(body)) return true;
        return body.getPlot().getChunk(body.getPlot().toLocal(new ChunkPos(pos))) != null;
    }

    /** True once the server has the terrain of the column a descending player is above. */
    public static boolean approachReady(int planet, AtmosphericEntry.Column column) {
        ServerLevel level = overworld();
        ServerSubLevel body = level == null ? null : PlanetSubLevels.body(level, planet);
        // No server or no body gives false here, whereas readyAt treats those cases as ready.
        return body != null && loadedSurface(body, planet, column.face(), column.u(), column.v()) != null;
    }

    /**
     * True when the column below a world position is loaded on its planet's body; positions with
     * no active planet body have nothing to wait for.
     */
    public static boolean readyAt(BlockPos position) {
        ServerLevel level = overworld();
        if (level == null) return true;
        PhysicalCube.Planet planet = PhysicalCube.nearestPlanet(position.getX() + .5, position.getY() + .5, position.getZ() + .5);
        ServerSubLevel body = planet == null ? null : PlanetSubLevels.body(level, planet.id());
        if (body == null) return true;
        Vec3 local = PlanetBodyFrame.toLocal(body, Vec3.atCenterOf(position));
        AtmosphericEntry.Column column = AtmosphericEntry.column(local);
        return loadedSurface(body, planet.id(), column.face(), column.u(), column.v()) != null;
    }

    /** The cube face below the player on their current planet. */
    public static PhysicalCube.Face spawnFace(ServerPlayer player) {
        Vec3 local = PlanetMotion.worldToLocal(UniverseTravel.planet(player), player.position());
        return PhysicalCube.faceLocal(local.x, local.y, local.z);
    }

    /**
     * One tick of the spawn hold: waits for the planet body and the terrain of the column under
     * the player, then stands the player on that floor and waits until the client tracks the body
     * and reports the same floor.
     */
    public static SpawnSurfaceState holdAtLoadedSurface(ServerPlayer player) {
        SpawnSurfaceState state = hold(player);
        // The last state of each player is kept for diagnostics.
        HOLDS.put(player.getUUID(), state);
        return state;
    }

    private static SpawnSurfaceState hold(ServerPlayer player) {
        int planet = UniverseTravel.planet(player);
        ServerSubLevel body = PlanetSubLevels.body(player.serverLevel(), planet);
        if (body == null || body.isRemoved()) return SpawnSurfaceState.WAITING_FOR_PLANET;
        Vec3 local = PlanetBodyFrame.toLocal(body, player.position());
        AtmosphericEntry.Column column = AtmosphericEntry.column(local);
        BlockPos floor = loadedSurface(body, planet, column.face(), column.u(), column.v());
        if (floor == null) return SpawnSurfaceState.WAITING_FOR_TERRAIN;
        var plot = body.getPlot().getEmbeddedLevelAccessor();
        // The feet stand on top of the floor's collision shape, against the face's gravity.
        Vec3 feet = SurfaceSpawnGeometry.feet(floor, plot.getBlockState(floor).getCollisionShape(plot, floor),
                column.face().gravity().getOpposite());
        Vec3 world = PlanetBodyFrame.toWorld(body, feet);
        // Kept on the floor while the client catches up; a drift of more than a block is undone.
        if (player.position().distanceToSqr(world) > 1.0) TravelTeleport.move(player, world.x, world.y, world.z);
        Acknowledgement ack = ACKS.get(player.getUUID());
        // Release needs both tracking and an ack for this body; the client's floor may differ from
        // the server's by up to 2 blocks (Manhattan).
        if (!body.getTrackingPlayers().contains(player.getUUID()) || ack == null
                || !ack.body().equals(body.getUniqueId()) || ack.floor().distManhattan(floor) > 2)
            return SpawnSurfaceState.WAITING_FOR_TRACKING;
        return SpawnSurfaceState.TRACKED;
    }

    /**
     * Records the client's report that it stands on a floor of a body. Reports for a body other
     * than the player's current planet body are ignored.
     */
    public static void acknowledgeClientSurface(ServerPlayer player, UUID bodyId, BlockPos floor) {
        if (bodyId == null || floor == null) return;
        ServerSubLevel body = PlanetSubLevels.body(player.serverLevel(), UniverseTravel.planet(player));
        if (body == null || !body.getUniqueId().equals(bodyId)) return;
        // An immutable copy, because the passed BlockPos may be mutable and reused.
        ACKS.put(player.getUUID(), new Acknowledgement(bodyId, floor.immutable()));
    }

    public static void clearSpawnAcknowledgement(ServerPlayer player) {
        ACKS.remove(player.getUUID());
        HOLDS.remove(player.getUUID());
    }

    /** True while some query found this planet's terrain missing within the last 200 ticks. */
    public static boolean busy(int planet) {
        Long since = WAITING.get(planet);
        // Example: a miss at tick 1000 keeps the planet busy through tick 1199; at tick 1200 it is
        // free.
        return since != null && gameTime() - since < BUSY_TICKS;
    }

    /** Forgets the planet's waiting mark and every acknowledgement made against its parked body. */
    public static void releaseColdPlanet(int planet, UUID bodyId) {
        WAITING.remove(planet);
        ACKS.values().removeIf(ack -> ack.body().equals(bodyId));
    }

    /** One line for logs and the status command. */
    public static String diagnostics() {
        long now = gameTime();
        StringBuilder waiting = new StringBuilder();
        WAITING.forEach((planet, since) -> {
            // Expired marks stay in WAITING but are not listed.
            if (now - since < BUSY_TICKS) waiting.append(waiting.isEmpty() ? "" : ",").append(planet);
        });
        Map<SpawnSurfaceState, Integer> holds = new HashMap<>();
        HOLDS.values().forEach(state -> holds.merge(state, 1, Integer::sum));
        return "tiles waiting on planets [" + waiting + "], spawn holds " + holds + ", client acks " + ACKS.size();
    }

    private static ServerLevel overworld() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.overworld();
    }

    private static long gameTime() {
        ServerLevel level = overworld();
        // Without a server the time is 0, so marks stored while a server ran compare against 0.
        return level == null ? 0 : level.getGameTime();
    }

    private FaceTileStreamer() {
    }
}
