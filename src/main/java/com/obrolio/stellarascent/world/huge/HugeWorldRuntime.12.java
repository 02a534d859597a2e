package com.obrolio.stellarascent.world.huge;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.HugeFramePacket;
import com.obrolio.stellarascent.universe.OrbitalGravity;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.StellarSurface;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.portal.LayerDestination;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;
import org.joml.Vector3d;

@EventBusSubscriber(modid = "stellarascent")
public final class HugeWorldRuntime {
    private static HugeWorldRuntime runtime;
    private final ServerLevel level;
    private final ColumnPageSource columns;
    private final ColumnPageSource netherColumns;
    private final ColumnPageSource endColumns;
    private final HugeTerrainGenerator generator;
    private final NativePagePalettes palettes;
    private final Map<UUID, Traveller> players = new HashMap<>();
    private final List<Window> windows = new ArrayList<>();

    public static void portalArrival(ServerPlayer player, int planet, Vector3d point, Consumer<Habitat> build) {
        // Bodies without terrain at the current time fall back to ordinary orbital approach, with
        // no window built.
        if (!StellarSurface.terrain(UniverseRegistry.entry(planet).spec(), UniverseSavedData.get(player.serverLevel()).seconds())) {
            UniverseTravel.approach(player, planet);
            return;
        }
        HugeWorldRuntime huge = get(player.serverLevel());
        // Leaves any earlier window before the travel tag is rewritten and new state is
        // registered.
        leave(player);
        // Reuses a live window of the same planet and layer only when the arrival point fits it,
        // so portals that land close together share terrain.
        Window reused = huge.windows.stream()
                .filter(window -> !window.retiring && window.planet == planet
                        && sameLayer(window, point) && window.fits(point) && fits(window, point))
                .findFirst().orElse(null);
        CompoundTag travel = travel(player);
        travel.putInt("Planet", planet);
        travel.putInt("System", UniverseRegistry.entry(planet).system());
        travel.putBoolean("Transit", false);
        travel.remove("Entering");
        Traveller state = new Traveller();
        state.heldPosition = vector(player.position());
        huge.players.put(player.getUUID(), state);
        // prepare sets state.pending, which the block below reads, so this call must come first.
        huge.prepare(player, state, planet, point, reused);
        state.spawn = true;
        state.velocity = Vec3.ZERO;
        state.arrivalBlocks = build;
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0;
        // With arrival blocks to build, the page at the surface height under the point is kept
        // resident until they are placed.
        if (build != null) {
            CubeSurface.Patch patch = state.pending.scene.patch();
            long surfaceHeight = (long) Math.floor(patch.surface().fromBody(point).height());
            state.pending.massSupport = new PageKey(planet, patch.face(),
                    Math.floorDiv(patch.originU(), 16), Math.floorDiv(patch.originV(), 16),
                    Math.floorDiv(surfaceHeight, 16));
            state.pending.updateInterest();
        }
    }

    public static void portalMotion(ServerPlayer player, Vec3 direction, Vec3 velocity) {
        // Does nothing when no runtime exists or the player has no travel state.
        Traveller state = runtime == null ? null : runtime.players.get(player.getUUID());
        if (state != null) {
            state.portalTransfer = true;
            state.direction = direction;
            state.velocity = velocity;
        }
    }

    /** Moves a player through a portal on a ship into the window that ship belongs to. */
    public static boolean portalToShip(ServerPlayer player, ServerSubLevel ship, Vec3 portalLocal) {
        if (runtime == null) return false;
        CompoundTag data = ship.getUserDataTag();
        // Only ships tagged with a window id can hand a player into a window.
        if (data == null || !data.hasUUID("StellarHugeShipWindow")) return false;
        Window window = runtime.windows.stream()
                .filter(candidate -> !candidate.retiring
                        && candidate.id.equals(data.getUUID("StellarHugeShipWindow")))
                .findFirst().orElse(null);
        if (window == null) return false;
        // The portal's ship-local point is turned into scene space, then into body coordinates,
        // through the window's frame.
        Vector3d cosmic = vector(ship.logicalPose().transformPosition(portalLocal));
        Vector3d body = window.frame().sceneToBody(cosmic);
        leave(player);
        CompoundTag travel = travel(player);
        travel.putInt("Planet", window.planet);
        travel.putInt("System", UniverseRegistry.entry(window.planet).system());
        travel.putBoolean("Transit", false);
        // Entering stays true until the pending window is ready, unlike a surface arrival, which
        // removes it.
        travel.putBoolean("Entering", true);
        Traveller state = new Traveller();
        state.spawn = true;
        state.pending = window;
        state.destination = body;
        state.heldPosition = vector(player.position());
        state.direction = player.getLookAngle();
        state.portalShip = ship;
        state.portalLocal = portalLocal;
        // Registering the occupant and its demand keeps the window and the pages at the
        // destination loaded.
        window.occupants.add(player.getUUID());
        window.demand(body);
        runtime.players.put(player.getUUID(), state);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0;
        return true;
    }

    public static boolean reconnectShip(ServerPlayer player, ServerSubLevel ship, Vec3 portalLocal) {
        HugeWorldRuntime huge = get(player.serverLevel());
        CompoundTag data = ship.getUserDataTag();
        if (data == null || !data.hasUUID("StellarHugeShipWindow")) return false;
        // With no navigation frame, the window is rebuilt from the frame archived on the ship.
        if (navigationFrame(ship) == null) {
            if (!data.contains("StellarShipFrame")) return false;
            HugeSurfaceFrame archived;
            try {
                archived = HugeSurfaceFrame.load(data.getCompound("StellarShipFrame"));
            } catch (IllegalArgumentException ignored) {
                return false;
            }
            int origin = (int) archived.patch().surface().body();
            // Origins that are invalid or destroyed cannot be revived.
            if (!UniverseRegistry.valid(origin) || destroyed(ship.getLevel(), origin)) return false;
            UniverseRegistry.Entry entry = UniverseRegistry.entry(origin);
            OrbitalGravity.State body = UniverseSavedData.get(ship.getLevel()).bodyNow(
                    entry.system(), entry.body(), ship.getLevel().getGameTime());
            Vector3d cosmic = archived.sceneToAU(vector(ship.logicalPose().transformPosition(portalLocal)));
            // Offset from the body centre in AU, scaled to blocks.
            Vector3d local = cosmic.sub(body.x(), body.y(), body.z())
                    .mul(WorldScale.HUGE.blocksPerAU());
            CubeSurface surface = HugeBody.terrain(entry.spec(), WorldScale.HUGE).surface(origin);
            // On a rotating surface the point is turned back by the body's current orientation
            // into body-fixed axes.
            if (!CubeSurface.Patch.inertial(surface, local)) {
                HugePlanetDynamics.orientation(ship.getLevel(), origin, ship.getLevel().getGameTime())
                        .conjugate().transform(local);
            }
            // No more than 16 windows may exist; at the cap the revive is refused.
            if (huge.windows.size() >= 16) return false;
            Window revived = huge.new Window(origin, local, true);
            revived.shipLease = true;
            huge.windows.add(revived);
            // Moves the ship's physics from the archived frame onto the new window's frame so the
            // ship keeps its place.
            HugeShipPhysics.rebase(ship.getLevel(), data.getUUID("StellarHugeShipWindow"),
                    revived.id, archived, revived.frame());
        }
        // Both paths end in the ordinary portal transfer once a window holds the ship's id.
        return portalToShip(player, ship, portalLocal);
    }

    public static CompletableFuture<Vector3d> portalSite(ServerPlayer player, int planet,
                                                         CubeSurface.Face face, long u, long v, boolean inner) {
        return portalSite(player, planet, face, u, v, inner, false);
    }

    public static void portalCoreArrival(ServerPlayer player, int planet, boolean end) {
        CoreNetwork.legacyRoute(player, planet, end);
    }

    public static CompletableFuture<Vector3d> portalSite(ServerPlayer player, int planet,
                                                         CubeSurface.Face face, long u, long v,
                                                         boolean inner, boolean end) {
        if (!StellarSurface.terrain(UniverseRegistry.entry(planet).spec(), UniverseSavedData.get(player.serverLevel()).seconds())) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Black holes have no block surface"));
        }
        HugeWorldRuntime runtime = get(player.serverLevel());
        runtime.generator.register(planet);
        UniverseCatalog.BodySpec spec = UniverseRegistry.entry(planet).spec();
        // Stars and airless bodies on the outer surface skip the page request and take the first
        // air height from BarrenSurface, so this branch completes right away.
        if (!inner && !end && (spec.kind() == UniverseCatalog.Kind.STAR
                || PlanetEnvironment.of(spec).airless())) {
            CubeSurface surface = HugeBody.terrain(spec, WorldScale.HUGE).surface(planet);
            // Cell centres are at +0.5 on u and v; the height is counted from the cube's
            // half-extent outward.
            return CompletableFuture.completedFuture(face.toBody(u + 0.5, surface.halfExtent()
                    + BarrenSurface.firstAir(spec.terrainSeed(), face, u, v), v + 0.5));
        }
        long halfExtent = HugeBody.terrain(spec, WorldScale.HUGE).halfExtent();
        long limit = LayerDestination.edge(halfExtent, inner, end);
        // A negative limit means the body is too small to hold the requested interior layer.
        if (limit < 0) return CompletableFuture.failedFuture(
                new IllegalArgumentException("Body too small for requested interior layer"));
        // Clamps the site into the layer's usable square before working out which 16-block column
        // to load.
        u = Math.clamp(u, -limit, limit);
        v = Math.clamp(v, -limit, limit);
        ColumnPageSource.Column key = new ColumnPageSource.Column(planet, face,
                Math.floorDiv(u, 16), Math.floorDiv(v, 16));
        ColumnPageSource destinationSource = end ? runtime.endColumns
                : inner ? runtime.netherColumns : runtime.columns;
        CompletableFuture<Map<Long, byte[]>> compressed = destinationSource.request(key);
        return compressed.thenApply(records -> {
            HashMap<Long, LevelChunkSection> sections = new HashMap<>();
            try {
                for (Map.Entry<Long, byte[]> record : records.entrySet()) {
                    sections.put(record.getKey(), runtime.palettes.decode(
                            NativeTerrainPage.decode(record.getValue())));
                }
            } catch (IOException error) {
                // Wraps the decode failure so the returned future completes exceptionally and the
                // caller sees the IOException as its cause.
                throw new CompletionException(error);
            }
            // Column centre in blocks, for example column u = 3 gives 3 * 16 + 8 = 56.
            long centerU = key.u() * 16L + 8L;
            long centerV = key.v() * 16L + 8L;
            // Outside the inner layer NaN marks "nothing found", so the finite check after the
            // loop throws; the inner layer falls back to -242 and always yields a height.
            double bestHeight = inner ? -242 : Double.NaN;
            // Scans rings of growing Chebyshev radius around the column centre, from 0 to 7, so
            // the hit nearest the centre wins; ring 7 reaches the edge of the 16-wide column (8 -
            // 7 = 1, 8 + 7 = 15), and index 0 is never visited.
            search: for (int ring = 0; ring <= 7; ring++) {
                for (int z = -ring; z <= ring; z++) {
                    for (int x = -ring; x <= ring; x++) {
                        // Keeps only cells on the ring's border; the inner cells were already
                        // visited by smaller rings.
                        if (Math.max(Math.abs(x), Math.abs(z)) != ring) continue;
                        int pillar = 8 + x, column = 8 + z;
                        int top = end ? 255 : inner ? -164 : 255;
                        int bottom = end ? 0 : inner ? -252 : -127;
                        for (int absolute = top; absolute >= bottom; absolute--) {
                            // End records are keyed by section index shifted by a per-column base,
                            // so the lookup adds the offset while the in-section Y still uses the
                            // unshifted value.
                            int offset = end ? InteriorLayers.endBase(face, centerU, centerV) : 0;
                            // floorDiv keeps negative heights in the right section, for example -1
                            // maps to section -1, not 0.
                            LevelChunkSection access = sections.get(Math.floorDiv((long) absolute + offset, 16));
                            if (access == null) continue;
                            BlockState state = access.getBlockState(pillar, Math.floorMod(absolute, 16), column);
                            if (!state.isAir()) {
                                if (!inner) {
                                    centerU = key.u() * 16L + pillar;
                                    centerV = key.v() * 16L + column;
                                    // Surface arrivals land on the first block of air above the
                                    // highest non-air block; the offset puts that height back into
                                    // the End layer's frame.
                                    bestHeight = offset + absolute + 1.0;
                                    break search;
                                }
                                // Inside the inner layer only a solid block with no fluid counts,
                                // and it acts as a ceiling; the scan keeps going down past
                                // anything else.
                                if (!state.getFluidState().isEmpty() || !state.isSolid()) continue;
                                // Require five air blocks below a solid ceiling block.
                                boolean cleared = true;
                                for (int depth = 1; depth <= 5; depth++) {
                                    int belowY = absolute - depth;
                                    // A missing section below counts as blocked, so a gap in the
                                    // loaded records can never be taken for open air.
                                    LevelChunkSection below = sections.get(Math.floorDiv((long) belowY, 16));
                                    if (below == null || !below.getBlockState(pillar,
                                            Math.floorMod(belowY, 16), column).isAir()) {
                                        cleared = false;
                                        break;
                                    }
                                }
                                if (!cleared) continue;
                                centerU = key.u() * 16L + pillar;
                                centerV = key.v() * 16L + column;
                                // The inner destination is the ceiling block's own Y; the five air
                                // blocks under it are the space for the arrival.
                                bestHeight = absolute;
                                break search;
                            }
                        }
                    }
                }
            }
            if (!Double.isFinite(bestHeight)) throw new IllegalStateException("No terrain beneath portal destination " + key);
            CubeSurface surface1 = HugeBody.terrain(UniverseRegistry.entry(planet)
                    .spec(), WorldScale.HUGE).surface(planet);
            return face.toBody(centerU + 0.5, surface1.halfExtent() + bestHeight, centerV + 0.5);
        });
    }

    /** Places the player at a fixed body point for the impact validation fixtures. */
    public static void validationImpactArrival(ServerPlayer player, int planet, Vector3d body) {
        // These validation hooks throw unless their system property is set, so ordinary play
        // cannot reach them.
        if (!(Boolean.getBoolean("stellarascent.hugeClientMeteors")
                || Boolean.getBoolean("stellarascent.hugeClientImpact")
                || Boolean.getBoolean("stellarascent.hugeClientSkyTravel")
                || Boolean.getBoolean("stellarascent.hugeClientAurora"))) throw new IllegalStateException("Not an impact fixture");
        HugeWorldRuntime huge = get(player.serverLevel());
        leave(player);
        CompoundTag travel = travel(player);
        travel.putInt("Planet", planet);
        travel.putBoolean("Transit", false);
        travel.remove("Entering");
        Traveller state = new Traveller();
        state.heldPosition = vector(player.position());
        huge.players.put(player.getUUID(), state);
        huge.prepare(player, state, planet, body);
    }

    public static boolean validateFastCorridor(ServerPlayer player, Vec3 scene, Vec3 velocity) {
        if (!(Boolean.getBoolean("stellarascent.hugeClientValidation") && Boolean.getBoolean("stellarascent.hugeClientFastTerrainFlight")))
            throw new IllegalStateException("Not a fast terrain flight fixture");
        HugeWorldRuntime huge = get(player.serverLevel());
        Traveller state = huge.players.get(player.getUUID());
        if (state == null || state.active == null) return false;
        Window window = state.active;
        HugeSurfaceFrame frame = window.frame();
        Set<PageKey> pages = FlightTerrainPath.corridor(frame, vector(scene), vector(velocity), 1.2, 2.0);
        Vector3d body = frame.sceneToBody(vector(scene));
        // Takes the first page the corridor returned as the demand key; the corridor must not be
        // empty.
        var nearest = pages.iterator().next();
        // The demand lasts 80 ticks from now, so it lapses unless it is renewed.
        window.residentDemands.put(nearest, new Window.PortalDemand(body, pages, huge.level.getGameTime() + 80));
        window.refreshCollision();
        // Logs once every 100 ticks to keep the output small.
        if (player.tickCount % 100 == 0) StellarAscent.LOGGER.info(
                "FAST TERRAIN FLIGHT WARM: required={} resident={} native={} bound={} stats={} firstMissing={}",
                pages.size(), pages.stream().filter(window.pager::resident).count(),
                window.scene.physicallyReady(pages), !state.bindingWait, window.pager.stats(),
                pages.stream().filter(key -> !window.ready(List.of(key))).findFirst());
        return window.ready(pages);
    }

    public static Vector3d poweredValidationPosition(ServerPlayer player) {
        if (!Boolean.getBoolean("stellarascent.hugeClientPoweredOnly"))
            throw new IllegalStateException("Not a powered flight test");
        Traveller state = runtime == null ? null : runtime.players.get(player.getUUID());
        return state == null || state.active == null ? null
                : state.active.frame().sceneToBody(vector(player.position()));
    }

    public static void validateFlightEntry(ServerPlayer player) {
        if (!Boolean.getBoolean("stellarascent.hugeClientPoweredOnly"))
            throw new IllegalStateException("Not a powered flight test");
        int origin = UniverseTravel.planet(player);
        UniverseTravel.depart(player);
        Vec3 before = UniverseTravel.observer(player);
        UniverseTravel.input(player, true, player.getLookAngle());
        enter(player, origin, before);
        Traveller state = runtime.players.get(player.getUUID());
        // Entry must commit straight away, with no pending window, no entering flag and no held
        // position.
        if (state.active == null || state.pending != null || UniverseTravel.entering(player)
                || state.heldPosition != null)
            throw new IllegalStateException("Creative entry parked awaiting terrain");
        if (state.driveLook.lengthSqr() < 0.99 || player.getDeltaMovement().lengthSqr() < 1)
            throw new IllegalStateException("Creative entry lost thrust");
        // Observer drift in blocks, converted from AU; more than 0.05 fails the check.
        double displacement = UniverseTravel.observer(player).distanceTo(before)
                * WorldScale.HUGE.blocksPerAU();
        if (displacement > 0.05)
            throw new IllegalStateException("Entry observer jumped " + displacement + " blocks");
        StellarAscent.LOGGER.info("FLIGHT ENTRY PASSED: committed without terrain wait, "
                + "thrust retained, position error={} blocks", displacement);
    }

    static HugeSurfaceFrame shipValidationFrame(ServerPlayer player) {
        if (!(Boolean.getBoolean("stellarascent.hugeClientShipOnly")
                || Boolean.getBoolean("stellarascent.hugeClientRocketOnly")))
            throw new IllegalStateException("Not a ship test");
        Traveller state = runtime == null ? null : runtime.players.get(player.getUUID());
        return state == null || state.active == null ? null : state.active.frame();
    }

    static String shipValidationTerrain(ServerPlayer player) {
        Traveller state = runtime.players.get(player.getUUID());
        Window active = state.active;
        HugeSurfaceFrame frame = active.frame();
        Vector3d body = frame.sceneToBody(vector(player.position()));
        CubeSurface.Point point = active.scene.patch().surface().fromBody(body);
        Vector3d under = point.face().toBody(point.u(), active.scene.patch().surface().halfExtent(),
                point.v());
        List<PageKey> required = active.required(under);
        long missing = required.stream().filter(key -> !active.pager.resident(key)).count();
        ServerSubLevel body1 = active.scene.body();
        return "patch=" + active.scene.patch() + " pending=" + (state.pending == null ? "none"
                : state.pending.scene.patch() + " " + state.pending.pager.stats())
                + " pages=" + active.pager.stats() + " groundReady=" + active.ready(required)
                + " groundMissing=" + missing + " terrain=" + (body1 == null ? "none"
                : (body1.getUniqueId() + " pos=" + body1.logicalPose()
                + " removed=" + body1.isRemoved()
                + " initialized=" + active.scene.scene().collisionInitialized()));
    }

    static HugeFramePacket validationCheckpoint(ServerPlayer player, boolean expire) {
        if (!Boolean.getBoolean("stellarascent.hugeClientInteractionCheckpoint"))
            throw new IllegalStateException("Not a checkpoint test");
        Traveller state = runtime == null ? null : runtime.players.get(player.getUUID());
        if (state == null || !state.checkpointing || state.sent == null
                || state.pending == null) return null;
        // Moves the checkpoint start back 1200 ticks and 60 seconds so the wait reads as expired.
        if (expire) state.checkpointWait.begin(player.tickCount - 1200, System.nanoTime() - 60_000_000_000L);
        return state.sent;
    }

    static NativePatchScene shipValidationScene(ServerPlayer player) {
        if (!Boolean.getBoolean("stellarascent.hugeClientCrash"))
            throw new IllegalStateException("Not a crash fixture");
        Traveller state = runtime.players.get(player.getUUID());
        return state == null || state.active == null ? null : state.active.scene.scene();
    }

    /** Recenters the player's window on the ship and commits the new frame at once. */
    static void validationShipRecenter(ServerPlayer player, ServerSubLevel ship) {
        if (!Boolean.getBoolean("stellarascent.hugeClientLunar"))
            throw new IllegalStateException("Not a lunar test");
        HugeWorldRuntime huge = get(player.serverLevel());
        Traveller state = huge.players.get(player.getUUID());
        // Drops any pending window and unpauses the active scene before a new one is prepared.
        if (state.pending != null) {
            state.pending.retire();
            state.pending = null;
            state.active.scene.paused(false);
        }
        Vector3d body = state.active.frame().sceneToBody(ship.logicalPose().position());
        huge.prepare(player, state, state.active.planet, body);
        // The frame packet is built by hand and committed at once instead of waiting for the
        // client to confirm.
        state.pending.publish = true;
        Window window = state.pending;
        state.sent = new HugeFramePacket(1, window.id,
                state.sequence += 1, window.planet, window.scene.patch(),
                HugeFramePacket.NONE, vec(window.scene.anchor()), window.scene.orientation(), List.of());
        HugeLunarValidation.relocationSession = window.id;
        huge.commit(player, state);
    }

    static ServerSubLevel shipValidationBody(ServerPlayer player) {
        if (!(Boolean.getBoolean("stellarascent.hugeClientShipOnly")
                || Boolean.getBoolean("stellarascent.hugeClientRocketOnly")))
            throw new IllegalStateException("Not a ship test");
        Traveller state = runtime == null ? null : runtime.players.get(player.getUUID());
        return state == null || state.active == null ? null : state.active.scene.body();
    }

    /** Prepares a replacement window at the player's current position. */
    public static void validationClientHandoff(ServerPlayer player) {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation"))
            throw new IllegalStateException("Not a test client");
        HugeWorldRuntime huge = get(player.serverLevel());
        Traveller state = huge.players.get(player.getUUID());
        if (state == null || state.active == null || state.pending != null)
            throw new IllegalStateException("Not ready to hand off");
        huge.prepare(player, state, state.active.planet, state.active.frame().sceneToBody(
                vector(player.position())));
    }

    /** Spawns on Luna and prepares a window next to a cube edge. */
    public static void validationClientEdge(ServerPlayer player) {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation"))
            throw new IllegalStateException("Not a test client");
        int origin = UniverseRegistry.inSystem(0).stream()
                .filter(entry -> entry.spec().name().equals("Luna")).findFirst().orElseThrow().planet();
        spawn(player, origin);
        HugeWorldRuntime huge = get(player.serverLevel());
        Traveller state = huge.players.get(player.getUUID());
        long ribbon = HugeBody.terrain(UniverseRegistry.entry(origin).spec(),
                WorldScale.HUGE).halfExtent();
        // Puts the window 12 blocks inside the cube edge and 48 blocks above the half-extent.
        huge.prepare(player, state, origin, new Vector3d(ribbon - 12, ribbon + 48, 0.5));
        state.direction = new Vec3(1, 0, 0);
    }

    /** Removes the active terrain body to exercise window retirement. */
    public static void validationClientRetirement(ServerPlayer player) {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation"))
            throw new IllegalStateException("Not a test client");
        Traveller state = get(player.serverLevel()).players.get(player.getUUID());
        if (state == null || state.active == null || state.pending != null
                || state.active.scene.body() == null) throw new IllegalStateException("No live test surface");
        // Removing the terrain body directly makes the runtime go through its retirement path.
        SubLevelContainer.getContainer(player.serverLevel()).removeSubLevel(state.active.scene.body(),
                SubLevelRemovalReason.REMOVED);
    }
}
