package com.obrolio.stellarascent.world.huge;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.FreeLookAimPacket;
import com.obrolio.stellarascent.network.HugeFramePacket;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.TravelTeleport;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.portal.StellarGateways;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.joml.Quaterniond;
import org.joml.Vector3d;

@EventBusSubscriber(modid = "stellarascent")
public final class HugeWorldRuntime {
    private static HugeWorldRuntime runtime;

    private final ServerLevel level;
    private final VanillaSourceLevels sources;
    private final ColumnPageSource columns;
    private final ColumnPageSource collisionColumns;
    private final ColumnPageSource netherColumns;
    private final ColumnPageSource endColumns;
    private final ColumnPageSource opticalColumns;
    private final VanillaSourceLevels netherSources;
    private final VanillaSourceLevels endSources;
    private final TerrainPageStore store;
    private final NativePagePalettes palettes;
    private final Map<UUID, Traveller> players = new HashMap<>();
    private final List<Window> windows = new ArrayList<>();
    /**
     * One bit per window slot; a set bit means a live window owns that slot.
     */
    private final BitSet allocatedSlots = new BitSet(64);
    private boolean closing;

    public static void validationClientCollisionHold(ServerPlayer p) {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")) {
            throw new IllegalStateException("Not a test client");
        }
        var t = get(p.serverLevel()).players.get(p.getUUID());
        if (t == null || t.clientCollisionHolds == 0) {
            throw new IllegalStateException("Delayed client collision receipt never held movement");
        }
        if (t.handoverMotionTicks == 0) {
            throw new IllegalStateException("Terrain checkpoints still froze the moving player");
        }
        StellarAscent.LOGGER.info("HUGE CLIENT VALIDATION: {} movement checks held for real client collision receipts", t.clientCollisionHolds);
        StellarAscent.LOGGER.info("HUGE CLIENT VALIDATION: player kept moving through {} terrain-checkpoint ticks", t.handoverMotionTicks);
    }

    public static void validationStaleFrontier(ServerPlayer p) {
        if (!Boolean.getBoolean("stellarascent.hugeClientAirOnly")) {
            throw new IllegalStateException("Not an air-flight fixture");
        }
        var t = get(p.serverLevel()).players.get(p.getUUID());
        if (t == null || t.active == null) {
            throw new IllegalStateException("Missing active flight window");
        }
        var body = t.active.frame().sceneToBody(vector(p.position()));
        // Puts the frontier target one million blocks along the body x axis, far beyond any loaded
        // terrain.
        t.frontierTarget = body.add(1_000_000.0, 0.0, 0.0);
    }

    public static void validationClientSurface(ServerPlayer p, CubeSurface.Face face) {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")) {
            throw new IllegalStateException("Not a test client");
        }
        int moon = UniverseRegistry.inSystem(0)
                .stream()
                .filter(e -> e.spec().name().equals("Luna"))
                .findFirst()
                .orElseThrow()
                .planet();
        // Spaceflight is turned off and flying is cleared before the surface spawn, so the player
        // arrives standing rather than in flight.
        p.server.getCommands().performPrefixedCommand(p.createCommandSourceStack().withPermission(4), "spaceflight disable");
        p.getAbilities().flying = false;
        p.onUpdateAbilities();
        spawn(p, moon);
        runtime.players.get(p.getUUID()).spawnFace = face;
    }

    public static void validationClientFastApproach(ServerPlayer p) {
        validationClientApproach(p, 250_000);
    }

    public static void validationTraceFlight(ServerPlayer p) {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")) {
            throw new IllegalStateException("Not a test client");
        }
        var t = get(p.serverLevel()).players.get(p.getUUID());
        if (t == null) {
            StellarAscent.LOGGER.info("HUGE SERVER DEPARTURE TRACE: no local traveller");
            return;
        }
        StellarAscent.LOGGER.info("HUGE SERVER DEPARTURE TRACE: position={} motion={} drive={} age={} frontier={} pending={} checkpoint={} bind={} safe={} stats={}",
                p.position(), p.getDeltaMovement(), t.driveLook, p.tickCount - t.driveTick, t.frontierTarget,
                t.pending != null, t.checkpointing, t.bindingWait, t.safeBodyPosition, t.active == null ? null : t.active.pager.stats());
    }

    public static void validationPrewarmedEntry(ServerPlayer p) {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")) {
            throw new IllegalStateException("Not a test client");
        }
        var t = get(p.serverLevel()).players.get(p.getUUID());
        if (t == null || !t.warmCommit) {
            throw new IllegalStateException("Approach did not pre-acknowledge and immediately commit terrain");
        }
        StellarAscent.LOGGER.info("HUGE CLIENT WARM ENTRY: terrain proof acknowledged before entry; no boundary hold");
    }

    public static void validationClientApproach(ServerPlayer p, int speed) {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")) {
            throw new IllegalStateException("Not a test client");
        }
        int planet = UniverseTravel.planet(p);
        UniverseRegistry.Entry e = UniverseRegistry.entry(planet);
        UniverseTravel.depart(p);
        var body = UniverseSavedData.get(p.serverLevel()).bodyNow(e.system(), e.body(), p.serverLevel().getGameTime());
        var spin = HugePlanetDynamics.orientation(p.serverLevel(), planet, p.serverLevel().getGameTime());
        // Places the start point 512 blocks above the terrain half-extent on the body's rotated
        // local up axis.
        var local = spin.transform(new Vector3d(0.0,
                HugeBody.terrain(e.spec(), WorldScale.HUGE).halfExtent() + 512L, 0.0));
        // Body-local blocks are divided by blocks-per-AU, then added to the body's current cosmic
        // position.
        var cosmic = new Vector3d(local).div(WorldScale.HUGE.blocksPerAU()).add(body.x(), body.y(), body.z());
        var nbt = travel(p);
        nbt.putDouble("X", cosmic.x);
        nbt.putDouble("Y", cosmic.y);
        nbt.putDouble("Z", cosmic.z);
        // The direction from the start point toward the body centre, turned from cosmic space into
        // the player's scene frame.
        var over = UniverseTravel.sceneToCosmic(p).conjugate().transform(new Vector3d(local).negate().normalize());
        // Yaw is atan2(-x, z) and pitch is -asin(y), so the player faces the body centre. The
        // clamp keeps asin from returning NaN when rounding pushes y slightly past ±1.
        TravelTeleport.move(p, p.getX(), p.getY(), p.getZ(), (float) Math.toDegrees(Math.atan2(-over.x, over.z)),
                (float) Math.toDegrees(-Math.asin(Math.clamp(over.y, -1.0, 1.0))));
        p.server.getCommands().performPrefixedCommand(p.createCommandSourceStack().withPermission(4),
                "spaceflight " + speed);
        UniverseService.send(p);
        FreeLookAimPacket.send(p);
    }

    public static void validationRecordMined(ServerPlayer p, Vector3d point) {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")) {
            throw new IllegalStateException("Not a test client");
        }
        // getList gives an empty list when the key is absent, so the list is always put back to
        // store the new entry.
        ListTag list = p.getPersistentData().getList("HugeValidationMined", Tag.TAG_COMPOUND);
        CompoundTag value = new CompoundTag();
        value.putInt("Planet", UniverseTravel.planet(p));
        value.putDouble("X", point.x);
        value.putDouble("Y", point.y);
        value.putDouble("Z", point.z);
        list.add(value);
        p.getPersistentData().put("HugeValidationMined", list);
    }

    public static void validationClientPreview(ServerPlayer p, boolean sun, boolean ground) {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")) {
            throw new IllegalStateException("Not a test client");
        }
        validationClientBodyPreview(p, sun ? UniverseRegistry.find(0, 0).planet() : 0, ground);
    }

    public static void validationClientBodyPreview(ServerPlayer p, int planet, boolean ground) {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")) {
            throw new IllegalStateException("Not a test client");
        }
        UniverseTravel.depart(p);
        UniverseRegistry.Entry e = UniverseRegistry.entry(planet);
        boolean sun = e.spec().kind() == UniverseCatalog.Kind.STAR;
        var body = UniverseSavedData.get(p.serverLevel()).bodyNow(e.system(), e.body(), p.serverLevel().getGameTime());
        double surface = HugeBody.terrain(e.spec(), WorldScale.HUGE).halfExtent();
        var spin = HugePlanetDynamics.orientation(p.serverLevel(), planet, p.serverLevel().getGameTime());
        // Ground preview starts 512 blocks above the surface, otherwise at three half-extents from
        // the centre.
        var local = spin.transform(new Vector3d(0.0, ground ? surface + 512.0 : surface * 3.0, 0.0));
        // With detailed terrain on a body that is not a star, the viewpoint is moved to the side
        // facing the system's body 0, at three half-extents.
        if (!sun && Boolean.getBoolean("stellarascent.hugeClientDetailedTerrain")) {
            var star = UniverseSavedData.get(p.serverLevel()).bodyNow(e.system(), 0, p.serverLevel().getGameTime());
            local.set(star.x() - body.x(), star.y() - body.y(), star.z() - body.z()).normalize().mul(surface * 3.0);
        }
        var cosmic = new Vector3d(local).div(WorldScale.HUGE.blocksPerAU()).add(body.x(), body.y(), body.z());
        var nbt = travel(p);
        nbt.putInt("Planet", planet);
        nbt.putInt("System", e.system());
        nbt.putDouble("X", cosmic.x);
        nbt.putDouble("Y", cosmic.y);
        nbt.putDouble("Z", cosmic.z);
        // Velocity is zeroed first; only the detailed-terrain case below replaces it with the
        // body's own velocity, so the viewer moves along with the body.
        nbt.putDouble("VX", 0.0);
        nbt.putDouble("VY", 0.0);
        nbt.putDouble("VZ", 0.0);
        var over = UniverseTravel.sceneToCosmic(p).conjugate().transform(new Vector3d(local).negate().normalize());
        TravelTeleport.move(p, p.getX(), p.getY(), p.getZ(), (float) Math.toDegrees(Math.atan2(-over.x, over.z)),
                (float) Math.toDegrees(-Math.asin(Math.clamp(over.y, -1.0, 1.0))));
        p.server.getCommands().performPrefixedCommand(p.createCommandSourceStack().withPermission(4), "spaceflight 20");
        if (!sun && Boolean.getBoolean("stellarascent.hugeClientDetailedTerrain")) {
            nbt.putDouble("VX", body.vx());
            nbt.putDouble("VY", body.vy());
            nbt.putDouble("VZ", body.vz());
        }
        UniverseService.send(p);
        FreeLookAimPacket.send(p);
    }

    public static void validationCheckpointLocation(ServerPlayer p) {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")) {
            throw new IllegalStateException("Not a test client");
        }
        var t = get(p.serverLevel()).players.get(p.getUUID());
        if (t == null || t.active == null || t.pending != null) {
            throw new IllegalStateException("Cannot checkpoint pending arrival");
        }
        var point = t.active.frame().sceneToBody(vector(p.position()));
        CompoundTag value = new CompoundTag();
        value.putInt("Planet", UniverseTravel.planet(p));
        value.putDouble("X", point.x);
        value.putDouble("Y", point.y);
        value.putDouble("Z", point.z);
        p.getPersistentData().put("HugeValidationLocation", value);
    }

    public static CompletableFuture<Void> validationRejoined(ServerPlayer p) {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")) {
            throw new IllegalStateException("Not a test client");
        }
        var r = get(p.serverLevel());
        var t = r.players.get(p.getUUID());
        CompoundTag expected = p.getPersistentData().getCompound("HugeValidationLocation");
        if (t == null || t.active == null || t.pending != null || !expected.contains("Planet")) {
            throw new IllegalStateException("Missing rejoin checkpoint");
        }
        var point = t.active.frame().sceneToBody(vector(p.position()));
        if (UniverseTravel.planet(p) != expected.getInt("Planet")
                || point.distance(expected.getDouble("X"), expected.getDouble("Y"), expected.getDouble("Z")) > 0.1) {
            throw new IllegalStateException("Rejoin moved the player from its body-relative save: "
                    + point + " expected " + expected);
        }
        // Copied so the asynchronous check reads its own snapshot instead of the player's live
        // persistent data.
        var saved = p.getPersistentData().getList("HugeValidationMined", Tag.TAG_COMPOUND).copy();
        // Exactly six mined records are required; fewer or more fails the check.
        if (saved.size() != 6) {
            throw new IllegalStateException("Missing six-face mining checkpoint");
        }
        // Page keys and block offsets are worked out here on the calling thread, so the async task
        // only reads the store and decodes sections.
        var pages = new ArrayList<PageKey>();
        var blocks = new ArrayList<BlockPos>();
        for (Tag raw : saved) {
            CompoundTag record = (CompoundTag) raw;
            int planet = record.getInt("Planet");
            var terrain = HugeBody.terrain(UniverseRegistry.entry(planet).spec(), WorldScale.HUGE);
            var surface = terrain.surface(planet);
            var location = surface.fromBody(new Vector3d(record.getDouble("X"), record.getDouble("Y"), record.getDouble("Z")));
            var key = address(surface, location);
            pages.add(key);
            // Block position inside the page, measured from the key's minimum corner and floored
            // so that fractional body coordinates select the cell that contains the point.
            blocks.add(new BlockPos((int) Math.floor(location.u() - key.minU()),
                    (int) Math.floor(location.height() - key.minHeight()),
                    (int) Math.floor(location.v() - key.minV())));
        }
        // Reading the store can throw IOException, which is wrapped in CompletionException so it
        // completes the returned future exceptionally. A page that is missing or a block that is
        // not air fails the future with IllegalStateException.
        return CompletableFuture.runAsync(() -> {
            try {
                for (int i = 0; i < pages.size(); i++) {
                    var key = pages.get(i);
                    byte[] bytes = r.store.read(key).orElseThrow(
                            () -> new IllegalStateException("Mined page not saved " + key));
                    var encoded = NativeTerrainPage.decode(bytes);
                    LevelChunkSection section = r.palettes.decode(encoded);
                    var block = blocks.get(i);
                    if (!section.getBlockState(block.getX(), block.getY(), block.getZ()).isAir()) {
                        throw new IllegalStateException("Mining edit lost across restart on " + key);
                    }
                }
            } catch (IOException exception) {
                throw new CompletionException(exception);
            }
        });
    }

    static HugeFramePacket validationPreparation(ServerPlayer p) {
        if (!Boolean.getBoolean("stellarascent.hugeGameplayValidation")) {
            throw new IllegalStateException("Not a test server");
        }
        Traveller t = get(p.serverLevel()).players.get(p.getUUID());
        // Returns the first non-null packet in the order sent, then binding, then collisionPacket.
        return t == null ? null : t.sent != null ? t.sent
                : t.binding != null ? t.binding : t.collisionPacket;
    }

    static void validationSurfaceSpawn(ServerPlayer p, int planet, CubeSurface.Face face) {
        if (!Boolean.getBoolean("stellarascent.hugeGameplayValidation")) {
            throw new IllegalStateException("Not a test server");
        }
        spawn(p, planet);
        runtime.players.get(p.getUUID()).spawnFace = face;
    }

    static ServerSubLevel validationBody(ServerPlayer p) {
        if (!Boolean.getBoolean("stellarascent.hugeGameplayValidation")) {
            throw new IllegalStateException("Not a test server");
        }
        Traveller t = get(p.serverLevel()).players.get(p.getUUID());
        return t == null || t.active == null ? null : t.active.scene.body();
    }

    static HugeSurfaceFrame validationFrame(ServerPlayer p) {
        if (!Boolean.getBoolean("stellarascent.hugeGameplayValidation")) {
            throw new IllegalStateException("Not a test server");
        }
        return get(p.serverLevel()).players.get(p.getUUID()).active.frame();
    }

    static void validationRebase(ServerPlayer p, Vector3d bodyPoint) {
        if (!Boolean.getBoolean("stellarascent.hugeGameplayValidation")) {
            throw new IllegalStateException("Not a test server");
        }
        var r = get(p.serverLevel());
        var t = r.players.get(p.getUUID());
        if (t == null || t.active == null || t.pending != null) {
            throw new IllegalStateException("Not ready to rebase");
        }
        // The player is moved to the scene position of the point before preparing, so the
        // preparation starts from where the player now is.
        var scene = t.active.frame().bodyToScene(bodyPoint);
        p.setPos(scene.x, scene.y, scene.z);
        r.prepare(p, t, t.active.planet, bodyPoint);
    }

    public static String validationState(ServerPlayer p) {
        if (!Boolean.getBoolean("stellarascent.hugeGameplayValidation")
                && !Boolean.getBoolean("stellarascent.hugeClientValidation")) {
            throw new IllegalStateException("Not a test server");
        }
        Traveller t = get(p.serverLevel()).players.get(p.getUUID());
        return t == null ? "no traveller"
                : "active=" + (t.active == null ? null : t.active.scene.body())
                        + " pending=" + (t.pending == null ? null : t.pending.pager.stats())
                        + " destination=" + t.destination
                        + " checkpoint=" + t.checkpointing
                        + " durable=" + (t.active == null || t.active.pager.durable())
                        + " blocked=" + (t.active == null ? null : t.active.pager.durabilityStatus())
                        + " publish=" + (t.pending != null && t.pending.publish)
                        + " ack=" + t.acknowledged
                        + " ticket=" + t.sent
                        + " transit=" + UniverseTravel.transit(p);
    }

    /**
     * Creates the travel compound when it is absent, so later writes go into the player's
     * persistent data and not into a temporary tag.
     */
    private static CompoundTag travel(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains("StellarAscentUniverseTravel")) {
            data.put("StellarAscentUniverseTravel", new CompoundTag());
        }
        return data.getCompound("StellarAscentUniverseTravel");
    }

    private static Vector3d vector(Vec3 point) {
        return new Vector3d(point.x, point.y, point.z);
    }

    /**
     * Pages are 16 blocks along u, v and height. Flooring before floorDiv keeps negative
     * coordinates in the correct page: u = -1.5 floors to -2, then floorDiv(-2, 16) = -1, while u
     * = 17.9 gives page 1.
     */
    private static PageKey address(CubeSurface surface, CubeSurface.Point point) {
        return new PageKey(surface.body(), point.face(),
                Math.floorDiv((long) Math.floor(point.u()), 16),
                Math.floorDiv((long) Math.floor(point.v()), 16),
                Math.floorDiv((long) Math.floor(point.height()), 16));
    }

    private static Vec3 vec(Vector3d vector) {
        return new Vec3(vector.x, vector.y, vector.z);
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        HugeWorldRuntime r = runtime;
        // Only the runtime that belongs to the stopping server is shut down; events from another
        // server instance are ignored.
        if (r == null || r.level.getServer() != event.getServer()) return;
        // Player state is captured first, while the column sources and windows are still open.
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            NativeBoatLogin.capture(player);
        }
        // Set before anything is closed, so the rest of the runtime can see that shutdown has
        // begun.
        r.closing = true;
        // Column sources are closed before the vanilla source levels stop accepting work, and both
        // happen before any window is retired.
        r.columns.close();
        r.opticalColumns.close();
        r.collisionColumns.close();
        r.netherColumns.close();
        r.endColumns.close();
        r.sources.stopAccepting();
        r.netherSources.stopAccepting();
        r.endSources.stopAccepting();
        // Each window is retired once here; the loop below only pumps them until they finish
        // closing.
        for (Window w : r.windows) w.retire();
        // Give retiring windows up to 30 seconds to flush and close their pagers.
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!r.windows.isEmpty() && System.nanoTime() < deadline) {
            // Iterate a snapshot, because finished windows are removed from r.windows inside this
            // loop and removing from the live list would break the iteration.
            for (Window w : List.copyOf(r.windows)) {
                w.pump();
                // A window is dropped only once both its terrain pager and its collision pager
                // report closed; until then its scene stays open and its slot stays allocated.
                if (w.pager.stats().closed() && w.collisionPager.stats().closed()) {
                    w.scene.close();
                    r.windows.remove(w);
                    // Release the slot only after the scene is closed, so a slot number never
                    // refers to two live scenes.
                    r.allocatedSlots.clear(w.slot);
                }
            }
            // Sleep about 1 ms between passes instead of spinning while pagers finish their work.
            if (!r.windows.isEmpty()) LockSupport.parkNanos(1_000_000L);
        }
        // Reached when the deadline expired with windows still open; their scenes are kept, not
        // closed, so the unfinished data survives.
        if (!r.windows.isEmpty()) {
            StellarAscent.LOGGER.error(
                    "Huge terrain checkpoint did not complete; native recovery scenes retained, do not delete them");
        }
        if (r.store.deferredWrites() > 0) {
            StellarAscent.LOGGER.warn("{} terrain writes were retained in the durable recovery journal; "
                    + "reads replay those records before older terrain. Last promotion failure:",
                    r.store.deferredWrites(), r.store.lastDeferredWrite().orElse(null));
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        PlanetLanding.clear();
        // Clear the shared runtime only when it belongs to the server that stopped, so a newer
        // runtime is not dropped by an older server's event.
        if (runtime != null && runtime.level.getServer() == event.getServer()) {
            runtime = null;
        }
        HugePlanetDynamics.reset();
        StellarGateways.reset();
    }

    private HugeWorldRuntime() {
        throw new AssertionError();
    }
}
