package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.network.HugeFramePacket;
import com.obrolio.stellarascent.physics.BuildFlight;
import com.obrolio.stellarascent.physics.PlanetBodyFrame;
import com.obrolio.stellarascent.universe.CollisionPhysics;
import com.obrolio.stellarascent.universe.FreefallFrame;
import com.obrolio.stellarascent.universe.OrbitalField;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.StellarSurface;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.portal.StellarGateways;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.zip.DeflaterOutputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Server runtime for the huge-world terrain frames of travelling players. */
@EventBusSubscriber(modid = "stellarascent")
public final class HugeWorldRuntime {
    private static HugeWorldRuntime runtime;
    private final ServerLevel level;
    private final ColumnPageSource columns;
    private final ColumnPageSource opticalColumns;

    /** Single low-priority daemon thread that builds optical column snapshots. */
    private static final ExecutorService OPTICAL_WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Stellar optical chunk snapshots");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });
    private final HugeTerrainGenerator generator;
    private final TerrainPageStore store;
    private final NativePagePalettes palettes;
    private final Map<UUID, Traveller> players = new HashMap<>();
    private final List<Window> windows = new ArrayList<>();
    private boolean closing;

    public static CompletableFuture<byte[]> opticalColumn(ServerPlayer player, int planet,
                                                          CubeSurface.Face face, long columnX, long columnZ) {
        HugeWorldRuntime runtime = get(player.serverLevel());
        runtime.generator.register(planet);
        ColumnPageSource.Column column = new ColumnPageSource.Column(planet, face, columnX, columnZ);
        UniverseCatalog.BodySpec body = UniverseRegistry.entry(planet).spec();
        Map<Long, byte[]> resident = new HashMap<>();
        // Pages of this column that live scenes already hold are snapshotted directly.
        try {
            // This scan runs on the calling thread before any async step, because the live scenes
            // and the window list belong to the server thread.
            for (Window candidate : runtime.windows) {
                if (candidate.planet == planet && candidate.scene.patch().face() == face) {
                    NativePatchScene scene = candidate.scene.scene();
                    if (scene == null) continue;
                    Set<PageKey> pages = scene.pages();
                    // Verticals run from -8 up to but not including 16, giving 24 pages per
                    // column; the same range is used in every loop of this method.
                    for (long vertical = -8L; vertical < 16L; vertical++) {
                        PageKey key = new PageKey(planet, face, columnX, columnZ, vertical);
                        if (pages.contains(key)) resident.put(vertical, scene.snapshot(key));
                    }
                }
            }
        } catch (IOException exception) {
            return CompletableFuture.failedFuture(exception);
        }
        // Airless bodies and stars are treated as analytic: their pages are generated on demand
        // instead of requested from the column sources.
        boolean analytic = PlanetEnvironment.of(body).airless() || body.kind() == UniverseCatalog.Kind.STAR;
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Runs on the optical worker: pages already taken from live scenes win over stored
                // copies, and only the gaps are read from the page store.
                for (long vertical = -8L; vertical < 16L; vertical++) {
                    if (resident.containsKey(vertical)) continue;
                    PageKey key = new PageKey(planet, face, columnX, columnZ, vertical);
                    byte[] page = runtime.store.read(key).orElse(null);
                    if (page != null) resident.put(vertical, page);
                }
                return resident;
            } catch (Exception exception) {
                throw new CompletionException(exception);
            }
        }, OPTICAL_WORKER).thenCompose(saved -> {
            // A column with all 24 pages already resident or stored (verticals -8 through 15)
            // needs no generation, and analytic bodies are generated page by page later on the
            // worker, so both skip the server-thread request.
            if (analytic || saved.size() == 24) {
                return CompletableFuture.completedFuture(Map.<Long, byte[]>of());
            }
            CompletableFuture<Map<Long, byte[]>> source = new CompletableFuture<>();
            // Column page sources are only touched on the server thread; the result is bridged
            // back through a separate future so the worker chain continues once generation
            // finishes.
            player.server.execute(() -> {
                // Requests that arrive while the world is closing fail with a cancellation instead
                // of starting new generation.
                if (runtime.closing) {
                    source.completeExceptionally(new CancellationException("World closed"));
                    return;
                }
                // Reuse an in-flight or completed column request before starting an optical one.
                CompletableFuture<Map<Long, byte[]>> pending = runtime.columns.requestIfPresent(column);
                if (pending == null) pending = runtime.opticalColumns.request(column);
                pending.whenComplete((generated, error) -> {
                    if (error != null) source.completeExceptionally(error);
                    else source.complete(generated);
                });
            });
            return source;
        }).thenApplyAsync(generated -> {
            try {
                ListTag sections = new ListTag();
                for (long vertical = -8L; vertical < 16L; vertical++) {
                    PageKey key = new PageKey(planet, face, columnX, columnZ, vertical);
                    byte[] page = resident.get(vertical);
                    // Airless bodies and stars are generated directly on the worker, and the
                    // closing flag is passed so generation can stop early when the world shuts
                    // down.
                    if (page == null) page = analytic
                            ? runtime.generator.generate(key, () -> runtime.closing)
                            : generated.get(vertical);
                    // A page that is neither resident, stored nor generated is left out, so the
                    // client receives only the sections that exist.
                    if (page == null) continue;
                    CompoundTag native$ = NativeTerrainPage.decode(page);
                    // All-air sections are dropped to keep the packet small; the client must treat
                    // a missing height as empty.
                    if (runtime.palettes.decode(native$).hasOnlyAir()) continue;
                    CompoundTag section = new CompoundTag();
                    // The vertical index fits in an int because it always lies between -8 and 15.
                    section.putInt("H", (int) vertical);
                    section.put("Section", native$.getCompound("Section"));
                    sections.add(section);
                }
                CompoundTag tag = new CompoundTag();
                tag.put("Sections", sections);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (DataOutputStream output = new DataOutputStream(new DeflaterOutputStream(bytes))) {
                    NbtIo.write(tag, output);
                }
                // The compressed NBT must stay within 1 MiB (1048576 bytes) or the column is
                // failed rather than sent; the check runs after compression, so a column of many
                // detailed sections can still fit.
                if (bytes.size() > 1048576)
                    throw new IOException("Optical column exceeds packet budget");
                return bytes.toByteArray();
            } catch (Exception exception) {
                throw new CompletionException(exception);
            }
        }, OPTICAL_WORKER);
    }

    public static boolean enabled(ServerPlayer player) {
        return HugeWorldFormat.enabled(player.serverLevel());
    }

    public static String diagnostics(ServerPlayer player) {
        if (!enabled(player))
            return "compact terrain (huge-world test mode disabled)";
        int planet = UniverseTravel.planet(player);
        HugeBody body = HugeBody.terrain(UniverseRegistry.entry(planet).spec(), WorldScale.HUGE);
        Traveller traveller = runtime == null ? null : runtime.players.get(player.getUUID());
        String state = UniverseTravel.transit(player) ? "space"
                : traveller == null ? "preparing spawn"
                : traveller.pending != null ? "preparing surface"
                : traveller.bindingWait ? "waiting for client collision"
                : traveller.active != null ? "local terrain" : "finding dry spawn";
        String memory = traveller != null && traveller.active != null
                ? " | pages=" + traveller.active.pager.stats().resident() + "/32768" : "";
        // The diameter is twice the half extent, in unit blocks at the 1:72 huge scale; 32768 is
        // the page count shown as the residency limit.
        return "experimental 1:72 | diameter=" + 2L * body.halfExtent()
                + " unit blocks | " + state + memory;
    }

    /** Moves a player from space onto the huge-world surface of the given planet. */
    public static boolean enter(ServerPlayer player, int planet, Vec3 position) {
        UniverseCatalog.BodySpec manualBody = UniverseRegistry.entry(planet).spec();
        if (!StellarSurface.terrain(manualBody, UniverseSavedData.get(player.serverLevel()).seconds())) {
            return false;
        }
        HugeWorldRuntime runtime = get(player.serverLevel());
        UniverseRegistry.Entry destination = UniverseRegistry.entry(planet);
        UniverseSavedData saved = UniverseSavedData.get(player.serverLevel());
        OrbitalGravity.State bodyState = saved.bodyNow(destination.system(), destination.body(),
                player.serverLevel().getGameTime());
        Quaterniond travelFrame = UniverseTravel.sceneToCosmic(player);
        Vec3 carriedVelocity = UniverseTravel.rotate(travelFrame, UniverseTravel.currentDriveLook(player));
        Vec3 intentLook = UniverseTravel.rotate(travelFrame, player.getLookAngle());
        Quaterniond carriedSpin = HugePlanetDynamics.orientation(player.serverLevel(), planet,
                player.serverLevel().getGameTime());
        // When the arrival patch counts as inertial, the frame does not spin with the planet, so
        // the carried spin is reset to identity before the position is made body relative.
        if (CubeSurface.Patch.inertial(HugeBody.terrain(destination.spec(), WorldScale.HUGE).surface(planet),
                vector(position.subtract(CollisionPhysics.position(bodyState))).mul(WorldScale.HUGE.blocksPerAU())))
            carriedSpin.identity();
        // The AU offset from the body centre is scaled to blocks and un-rotated by the planet
        // spin, which gives a position in the body's own fixed frame.
        Vector3d bodyRelative = new Quaterniond(carriedSpin).conjugate().transform(
                vector(position.subtract(bodyState.x(), bodyState.y(), bodyState.z()))
                        .mul(WorldScale.HUGE.blocksPerAU()));
        Traveller traveller = new Traveller();
        traveller.arrivalView.set(travelFrame);
        // The player is held at the current position until a local frame is active.
        traveller.heldPosition = vector(player.position());
        runtime.players.put(player.getUUID(), traveller);
        // prepare must run before the code below, since everything after it reads
        // traveller.pending.
        runtime.prepare(player, traveller, planet, bodyRelative);
        CompoundTag data = travel(player);
        data.putBoolean("Transit", false);
        traveller.direction = UniverseTravel.rotate(traveller.pending.frame().cosmicToScene(), intentLook);
        // Remote patches are treated as inertial.
        Vec3 surfaceFrameVelocity = traveller.pending.scene.patch().remote()
                ? Vec3.ZERO : HugePlanetDynamics.angularVelocity(player.serverLevel(), planet);
        Vec3 worldRelative = OrbitalField.relativeVelocity(UniverseTravel.velocity(player), surfaceFrameVelocity,
                position.subtract(CollisionPhysics.position(bodyState)), CollisionPhysics.velocity(bodyState));
        // Velocities are stored per tick, so blocks per second are divided by 20; space flight
        // arrives at rest.
        traveller.velocity = SpaceData.load(player).spaceFlyEnabled ? Vec3.ZERO
                : vec(traveller.pending.frame().relativeVelocityToScene(vector(worldRelative)).div(20.0));
        Vec3 landingFreefall = OrbitalField.relativeVelocity(UniverseTravel.freeFallVelocity(player),
                surfaceFrameVelocity, position.subtract(CollisionPhysics.position(bodyState)),
                CollisionPhysics.velocity(bodyState));
        traveller.flightDrift = vec(traveller.pending.frame().relativeVelocityToScene(vector(landingFreefall)));
        boolean handoffFlight = player.isCreative() && !player.isPassenger()
                && (SpaceData.load(player).spaceFlyEnabled
                || data.getBoolean("SurfaceFlying"));
        // A frame that needs freefall carries the free-fall velocity; the player
        // keeps only the remainder relative to it.
        if (traveller.pending.freefall == null && traveller.pending.needsFreefall()) {
            FreefallFrame field = new FreefallFrame();
            OrbitalField flightField = saved.flightField(destination.system());
            field.restore(Vec3.ZERO, landingFreefall, flightField.acceleration(
                    vec(traveller.pending.baseFrame().sceneToAU(traveller.pending.scene.anchor())),
                    saved.age(player.serverLevel().getGameTime())));
            traveller.pending.freefall = field;
            traveller.pending.freefallTick = player.serverLevel().getGameTime();
            // The frame absorbs the free-fall part, so the player keeps only the difference, and
            // the drift is cleared because it now lives in the field.
            Vec3 controllerReference = worldRelative.subtract(landingFreefall);
            traveller.velocity = vec(traveller.pending.frame()
                    .relativeVelocityToScene(vector(controllerReference)).div(20.0));
            traveller.flightDrift = Vec3.ZERO;
        }
        // Stars are excluded, so a creative flyer arriving at a star still goes through the normal
        // prepare path.
        if (handoffFlight && destination.spec().kind() != UniverseCatalog.Kind.STAR) {
            // Creative flight arrives without carried velocity and commits the frame at once.
            traveller.velocity = Vec3.ZERO;
            traveller.flightDrift = Vec3.ZERO;
            Window window = traveller.pending;
            ServerSubLevel ship = window.scene.body();
            traveller.driveLook = UniverseTravel.rotate(window.frame().cosmicToScene(), carriedVelocity);
            traveller.driveTick = player.tickCount;
            if (SpaceData.load(player).spaceFlyEnabled) {
                Vec3 drift = traveller.driveLook.scale(SpaceData.load(player).spaceFlySpeed)
                        .add(traveller.flightDrift).scale(0.05);
                // Space-flight drift is the drive speed scaled by 0.05 and capped at 256 per tick;
                // for example a speed of 10000 gives 500, which is clipped to 256.
                traveller.velocity = drift.length() > 256.0
                        ? drift.normalize().scale(256.0) : drift;
            }
            // The frame packet is built here by hand, with a fresh sequence number, because commit
            // is called without waiting for a prepare round trip.
            traveller.sent = new HugeFramePacket(1, window.id,
                    traveller.sequence += 1L, window.planet, window.scene.patch(),
                    ship == null ? HugeFramePacket.NONE : ship.getUniqueId(),
                    vec(window.scene.anchor()), window.scene.orientation(), List.of());
            runtime.commit(player, traveller);
        }
        // A frame that is already ready is sent and committed right away.
        if (traveller.pending != null && traveller.acknowledged
                && traveller.pending.ready(traveller.pending.required(bodyRelative))) {
            runtime.sendPrepare(player, traveller, traveller.pending.required(bodyRelative));
            // acknowledged is checked again because sendPrepare can clear it.
            if (traveller.acknowledged) {
                traveller.warmCommit = true;
                runtime.commit(player, traveller);
            }
        }
        // Keep the player still until a local frame is active.
        if (traveller.active == null) hold(player, traveller);
        UniverseService.send(player);
        return true;
    }

    /**
     * Called before construction interactions. In transit the player is first
     * landed on the nearest body of the system; returns whether a committed
     * local frame is ready for construction.
     */
    public static boolean constructionFrame(ServerPlayer player) {
        if (!enabled(player)) return true;
        if (UniverseTravel.transit(player)) {
            if (player.isCreative() && player.getAbilities().flying) travel(player).putBoolean("SurfaceFlying", true);
            UniverseSavedData storage = UniverseSavedData.get(player.serverLevel());
            Vec3 playerPosition = UniverseTravel.observer(player);
            // In transit, the body whose current position is closest to the observer is chosen; an
            // empty system falls back to the player's recorded planet.
            UniverseRegistry.Entry destination = UniverseRegistry.inSystem(UniverseTravel.system(player)).stream()
                    .min(Comparator.comparingDouble(body -> playerPosition.distanceToSqr(CollisionPhysics.position(
                            storage.bodyNow(body.system(), body.body(), player.level().getGameTime())))))
                    .orElse(UniverseRegistry.entry(UniverseTravel.planet(player)));
            enter(player, destination.planet(), playerPosition);
        }
        Traveller traveller = runtime == null ? null : runtime.players.get(player.getUUID());
        if (traveller == null) return false;
        resumeForInteraction(player);
        // The construction window is held open for 60 ticks after each interaction, which
        // nearConstruction honours.
        traveller.constructionUntil = player.tickCount + 60;
        // Construction is allowed only with a committed frame, nothing pending, no wait on client
        // collision and no spawn search still running.
        return traveller.active != null && traveller.pending == null && !traveller.bindingWait && !traveller.spawn;
    }

    /** Whether the active frame treats the scene point as air for construction. */
    public static boolean constructionAir(ServerPlayer player, Vec3 position) {
        return constructionAir(player).test(position);
    }

    /** Air test against the player's current frame; nothing is air without an active frame. */
    public static Predicate<Vec3> constructionAir(ServerPlayer player) {
        Traveller traveller = runtime == null ? null : runtime.players.get(player.getUUID());
        if (!enabled(player) || UniverseTravel.transit(player) || traveller == null || traveller.active == null)
            return position -> false;
        HugeSurfaceFrame frame = traveller.active.frame();
        return position -> {
            Vector3d body = frame.sceneToBody(vector(position));
            CubeSurface.Point patchPoint = frame.patch().surface().fromBody(body);
            // Points above height 1024, or inside roof or end layers, count as air, so
            // construction there is not blocked by generated terrain.
            return patchPoint.height() > 1024.0 || InteriorLayers.roof(patchPoint.height())
                    || InteriorLayers.end(patchPoint.height());
        };
    }

    private boolean nearConstruction(ServerPlayer player, Traveller traveller) {
        if (BuildFlight.enabled(player)) return true;
        if (traveller.active != null
                && StellarGateways.nearOpening(traveller.active.id, player.position())) return true;
        if (player.tickCount < traveller.constructionUntil) return true;
        // Any ship bound to the active window within 192 blocks of the player keeps construction
        // mode on.
        AABB reach = player.getBoundingBox().inflate(192.0);
        for (ServerSubLevel ship : SubLevelContainer.getContainer(level).getAllSubLevels()) {
            CompoundTag tag = ship.getUserDataTag();
            // This loop only runs when traveller.active is set, because the gateway check above
            // reads it first and an earlier return does not cover the null case.
            if (ship.isRemoved() || tag == null || !tag.hasUUID("StellarHugeShipWindow")
                    || !tag.getUUID("StellarHugeShipWindow").equals(traveller.active.id)) continue;
            BoundingBox3dc box = ship.boundingBox();
            if (reach.intersects(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()))
                return true;
        }
        return false;
    }

    public static Vec3 transportVelocity(ServerPlayer player) {
        Traveller traveller = runtime == null ? null : runtime.players.get(player.getUUID());
        // A launch spin takes priority over freefall; without either, the frame carries no
        // transport velocity.
        return traveller == null || traveller.active == null ? Vec3.ZERO
                : traveller.active.launchSpin != null ? traveller.active.launchSpeed()
                : traveller.active.freefall == null ? Vec3.ZERO : traveller.active.freefall.velocity();
    }

    /** True while the active frame is in a launch spin. */
    public static boolean slingshot(ServerPlayer player) {
        Traveller traveller = runtime == null ? null : runtime.players.get(player.getUUID());
        return traveller != null && traveller.active != null && traveller.active.launchSpin != null;
    }

    public static Vec3 frameAngularVelocity(ServerPlayer player) {
        Traveller traveller = runtime == null ? null : runtime.players.get(player.getUUID());
        // Remote and launching frames do not corotate with the planet.
        return traveller != null && traveller.active != null
                && (traveller.active.scene.patch().remote() || traveller.active.launchSpin != null)
                ? Vec3.ZERO : HugePlanetDynamics.angularVelocity(player.serverLevel(), UniverseTravel.planet(player));
    }

    public static Vec3 flightDrift(ServerPlayer player) {
        Traveller traveller = runtime == null ? null : runtime.players.get(player.getUUID());
        return traveller == null ? Vec3.ZERO : traveller.flightDrift;
    }

    public static Vec3 poweredFlightVelocity(ServerPlayer player) {
        Traveller traveller = runtime == null ? null : runtime.players.get(player.getUUID());
        if (traveller == null) return player.getDeltaMovement().scale(20.0);
        // A drive command stays in effect for six ticks after it was last given.
        Vec3 command = player.tickCount - traveller.driveTick <= 6
                ? traveller.driveLook.scale(SpaceData.load(player).spaceFlySpeed) : Vec3.ZERO;
        return traveller.flightDrift.add(command);
    }

    public static UUID frameId(ServerPlayer player) {
        // During a scan on this thread, fake players take the scan habitat's frame instead of a
        // traveller's.
        if (player instanceof FakePlayer && scanHabitat.get() != null) return scanHabitat.get().id();
        Traveller traveller = runtime == null ? null : runtime.players.get(player.getUUID());
        return traveller == null || traveller.active == null ? null : traveller.active.id;
    }

    /** Ends a flying spacewalk and clears the stored drive command. */
    public static void resetDrive(ServerPlayer player) {
        if (HugeSpacewalk.active(player) && SpaceData.load(player).spaceFlyEnabled)
            HugeSpacewalk.end(player);
        Traveller traveller = runtime == null ? null : runtime.players.get(player.getUUID());
        if (traveller != null) {
            traveller.driveLook = Vec3.ZERO;
            traveller.driveTick = 0;
        }
    }

    /** A huge-world frame with its scene, mapping source block positions to pages, plots and body points. */
    public record Habitat(UUID id, int planet, HugeSurfaceFrame frame, NativePatchScene scene) {
        public boolean inner() { return frame.patch().inverted(); }
        public boolean end() { return frame.patch().end(); }
        public boolean roof() {
            return InteriorLayers.roof(frame.patch().originHeight());
        }

        public boolean roofAt(Vec3 position) {
            Vector3d body = frame.sceneToBody(new Vector3d(position.x, position.y, position.z));
            CubeSurface.Point point = frame.patch().surface().fromBody(body);
            return InteriorLayers.spawnForbidden(point.height());
        }
        public boolean deep() { return inner() || end(); }
        public BlockPos plot(BlockPos source) {
            CubeSurface.Patch patch = frame.patch();
            Vector3d body = bodyPoint(source);
            // Interior plots shift half a block down along the face normal so block centres line
            // up with the mirrored layers.
            if (inner()) body.add(patch.face().toBody(0.0, -0.5, 0.0));
            Vector3d patchCoordinate = patch.fromBody(body);
            return PlanetBodyFrame.toPlot(scene.body(), BlockPos.containing(
                    patchCoordinate.x, patchCoordinate.y, patchCoordinate.z));
        }

        public PageKey page(BlockPos source) {
            // Interior faces mirror z: source z becomes -z-1, so z 0 maps to -1 and no column is
            // shared across the mirror.
            long z = inner() ? (long) (-source.getZ() - 1) : source.getZ();
            // Interior layers count downward from -161 (y 0 gives -161); surface layers are y -
            // 64, so y 64 is layer 0.
            long layer = inner() ? -160 - source.getY() - 1
                    : end() ? (long) (InteriorLayers.endBase(frame.patch().face(), source.getX(), source.getZ())
                    + source.getY())
                    : source.getY() - 64;
            return frame.patch().surface().page(frame.patch().face(), source.getX(), z, layer);
        }

        public boolean loaded(BlockPos source) {
            long z = inner() ? (long) (-source.getZ() - 1) : source.getZ();
            // A position is loaded only while the scene's body exists, the column lies on the
            // surface and the page is held.
            return scene != null && !scene.body().isRemoved()
                    && frame.patch().surface().containsColumn(source.getX(), z) && scene.contains(page(source));
        }

        public Vector3d bodyPoint(BlockPos source) {
            CubeSurface.Patch patch = frame.patch();
            // The level must stay consistent with page() and source(); the three mappings together
            // decide how blocks round-trip.
            double level = inner() ? InteriorLayers.altitude(source.getY())
                    : end() ? (double) (InteriorLayers.endBase(patch.face(), source.getX(), source.getZ())
                    + source.getY()) : source.getY() - 64;
            // Interior faces run along mirrored z.
            return patch.face().toBody(source.getX() + 0.5,
                    patch.surface().halfExtent() + level, inner() ? -source.getZ() - 0.5 : source.getZ() + 0.5);
        }

        public BlockPos source(Vec3 position) {
            Vector3d body = frame.patch().face().fromBody(frame.sceneToBody(vector(position)));
            double layer = body.y - frame.patch().surface().halfExtent();
            // This reverses bodyPoint: the height above the half extent is turned back into a
            // source y for each layer kind.
            return BlockPos.containing(body.x, inner() ? InteriorLayers.netherY(layer)
                    : end() ? layer - InteriorLayers.endBase(frame.patch().face(), body.x, body.z)
                    : layer + 64.0, inner() ? -body.z : body.z);
        }

        public Vec3 endTarget() {
            CubeSurface.Patch patch = frame.patch();
            // The end target lies 76 blocks above the boss base on the face's centre column.
            Vector3d target = patch.face().toBody(0.0, patch.surface().halfExtent()
                    + InteriorLayers.BOSS_BASE + 76L, 0.0);
            Vector3d world = frame.bodyToScene(target);
            return new Vec3(world.x, world.y, world.z);
        }
    }

    /**
     * Per-thread scan state, so concurrent scans on different threads do not share a habitat or a
     * camera cell.
     */
    private static final ThreadLocal<Habitat> scanHabitat = new ThreadLocal<>();

    private static final ThreadLocal<BlockPos> scanCamera = new ThreadLocal<>();

    public static boolean scanningCamera(BlockPos cell) {
        return cell.equals(scanCamera.get());
    }

}
