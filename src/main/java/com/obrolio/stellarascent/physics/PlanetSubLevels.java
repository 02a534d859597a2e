/*
 * Keeps planets as persistent Sable sub-levels on the overworld server. When a container becomes
 * ready, every shared cache is reset and a one-time cleanup is scheduled. Each server tick then
 * disconnects players if a legacy layout was found; otherwise it runs the pending cleanup and
 * advances UniverseService. activate reuses a loaded body or calls initialize, which resolves the
 * saved UUID, wakes a sleeping body, tags it, builds an anchor and a core, and force-loads it.
 * unload reverses this by parking the body in its own holding chunk. BODY_IDS and LOCAL_SCENES
 * carry per-session state between these paths.
 */
package com.obrolio.stellarascent.physics;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.ImpactRuntime;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.ProceduralUniverse;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseService;
import com.obrolio.stellarascent.world.CoreGeology;
import com.obrolio.stellarascent.world.FaceTileStreamer;
import com.obrolio.stellarascent.world.PhysicalCube;
import com.obrolio.stellarascent.world.huge.HugeNativeValidation;
import com.obrolio.stellarascent.world.huge.HugeWorldFormat;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.neoforge.event.ForgeSableSubLevelContainerReadyEvent;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.EmbeddedPlotLevelAccessor;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.storage.holding.GlobalSavedSubLevelPointer;
import dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Planets as persistent Sable sub-levels: allocation, tagging, core generation and unloading.
 */
@EventBusSubscriber(modid = "stellarascent")
public final class PlanetSubLevels {
    /**
     * User-data key holding the planet id; cleanupObsoleteBodies and isPlanet both test for its
     * presence.
     */
    public static final String PLANET_TAG = "StellarAscentPlanet";
    /**
     * Planet id to sub-level UUID for this session only. It is cleared on container ready, after
     * cleanup and on legacy detection, so body() returns null until initialize fills it again.
     */
    private static final Map<Integer, UUID> BODY_IDS = new ConcurrentHashMap<>();
    /**
     * Set only around allocateNewSubLevel, so isPlanet answers true for a body allocated on this
     * thread before its tag is written.
     */
    private static final ThreadLocal<Integer> ALLOCATING_PLANET = new ThreadLocal<>();
    /**
     * Raised on container ready and lowered after one cleanup pass in serverTick.
     */
    private static volatile boolean CLEANUP_PENDING;
    /**
     * Once true, activate returns null and every tick disconnects all overworld players; only
     * containerReady clears it.
     */
    private static boolean legacyLayout;
    private static final String CLIMATE_TAG = "StellarAscentClimateV1";
    /**
     * tag() always writes this flag as true, and initialize treats any found body that lacks it as
     * the older layout.
     */
    private static final String ALIEN_PRESET = "StellarAscentVanillaSourceV3";
    public static final String DIVERSE_TERRAIN = "StellarAscentEnvironmentTerrainV1";

    public static boolean diverseTerrain(ServerSubLevel body) {
        // getBoolean yields false for a missing key, so a body without the flag uses vanilla
        // terrain.
        return body != null && body.getUserDataTag() != null
                && body.getUserDataTag().getBoolean(DIVERSE_TERRAIN);
    }

    public static PlanetEnvironment terrainEnvironment(ServerSubLevel body, int planet) {
        // A tagged body gets the full environment from its catalog spec; otherwise it gets a
        // vanilla environment seeded only by the spec's terrain seed.
        UniverseCatalog.BodySpec spec = UniverseRegistry.entry(planet).spec();
        return diverseTerrain(body) ? PlanetEnvironment.of(spec) : PlanetEnvironment.vanilla(spec.terrainSeed());
    }
    // Missing environment tags default to enabled unless the body already carries the vanilla-source preset tag.
    public static void initializeEnvironmentTags(CompoundTag tag) {
        // Only absent keys are written, so a stored false survives re-tagging. tag() calls this
        // before it sets ALIEN_PRESET, so a brand-new tag gets both flags true.
        if (!tag.contains(CLIMATE_TAG)) tag.putBoolean(CLIMATE_TAG, !tag.contains(ALIEN_PRESET));
        if (!tag.contains(DIVERSE_TERRAIN)) tag.putBoolean(DIVERSE_TERRAIN, !tag.contains(ALIEN_PRESET));
    }

    @SubscribeEvent
    public static void containerReady(ForgeSableSubLevelContainerReadyEvent event) {
        // Reacts only to server overworld containers; other dimensions and client containers are
        // ignored.
        if (!(event.getLevel() instanceof ServerLevel level
                && level.dimension() == Level.OVERWORLD
                && event.getContainer() instanceof ServerSubLevelContainer)) return;
        // Drops ids, the legacy flag and scene placements held from any earlier container,
        // together with the dependent motion, slot, frame, celestial, streaming and universe
        // state.
        BODY_IDS.clear();
        legacyLayout = false;
        PlanetMotion.reset();
        PlanetSceneSlots.reset();
        LOCAL_SCENES.clear();
        PlanetPlayerFrame.reset();
        CelestialSystem.reset();
        FaceTileStreamer.reset();
        UniverseService.reset();
        // Cleanup is deferred to serverTick, which runs it only once the chunk source exists and
        // the huge world format is off.
        CLEANUP_PENDING = true;
        StellarAscent.LOGGER.info("Streamed planet service ready; astronomical coordinates stay outside the chunk grid");
    }

    @SubscribeEvent
    public static void serverTick(ServerTickEvent.Pre event) {
        // While native validation is enabled, no disconnects, cleanup or universe ticking happen.
        if (HugeNativeValidation.enabled()) return;
        ServerLevel level = event.getServer().overworld();
        if (level == null) return;
        if (legacyLayout) {
            // Iterates a snapshot so changes to the player list during disconnects do not disturb
            // the loop; this repeats every tick while the flag stays set.
            for (ServerPlayer player : List.copyOf(level.players())) {
                player.connection.disconnect(Component.literal(
                        "This vanilla-generation planet layout requires a NEW world. "
                        + "Your existing save was not converted or deleted; use its "
                        + "previous mod version to play it."));
            }
            // Returning here also stops UniverseService from ticking.
            return;
        }
        if (CLEANUP_PENDING && level.getChunkSource() != null
                && !HugeWorldFormat.enabled(level)) cleanupObsoleteBodies(level);
        UniverseService.tick(level);
    }

    private static void cleanupObsoleteBodies(ServerLevel level) {
        if (!(SubLevelContainer.getContainer(level) instanceof ServerSubLevelContainer container)) return;
        // A copy is iterated because removeSubLevel changes the container while the loop runs.
        for (ServerSubLevel old : List.copyOf(container.getAllSubLevels())) {
            var tag = old.getUserDataTag();
            // Bodies written by tag() always carry the physics-proxy flag, so only planet-tagged
            // bodies without it count as retired.
            boolean retiredPlanet = tag != null && tag.contains(PLANET_TAG)
                    && !tag.getBoolean("StellarAscentPhysicsProxy");
            // A null tag becomes an empty name that matches neither sun nor moon, so the
            // getBoolean on the next line is never reached with a null tag.
            String celestial = tag == null ? "" : tag.getString("StellarAscentCelestialBody");
            boolean obsoleteDistantProxy = ("sun".equals(celestial) || "moon".equals(celestial))
                    && !tag.getBoolean("StellarAscentLocalCelestialProxyV4");
            if (!retiredPlanet && !obsoleteDistantProxy) continue;
            var plot = old.getPlot().plotPos;
            container.removeSubLevel(plot.x, plot.z, SubLevelRemovalReason.REMOVED);
            StellarAscent.LOGGER.info("Removed oversized legacy celestial body {}",
                    old.getUniqueId());
        }
        // Forgets every cached UUID, so the next activate goes back through initialize and the
        // saved data.
        BODY_IDS.clear();
        CLEANUP_PENDING = false;
    }

    /** Prepare a planet for whatever representation currently needs it. */
    public static ServerSubLevel activate(ServerLevel level, int planetId) {
        // Returns null when the layout is legacy, when a catalog exists and the impact runtime
        // reports the body dead, when the container or chunk source is missing, or when
        // initialization or placement fails.
        if (legacyLayout) return null;
        var catalog = UniverseRegistry.catalog();
        if (catalog != null) {
            var entry = UniverseRegistry.entry(planetId);
            if (!ImpactRuntime.alive(entry.system(), entry.body())) return null;
        }
        ServerSubLevel existing = body(level, planetId);
        // A loaded, live body is not re-initialized; it is only placed in its scene.
        if (existing != null && !existing.isRemoved()) return placeInLocalScene(existing, planetId) ? existing : null;
        var container = SubLevelContainer.getContainer(level);
        if (container == null || level.getChunkSource() == null) return null;
        // High ids take a scene slot and have their motion pose set to it before initialize, which
        // reads PlanetMotion.center when it allocates a new body.
        if (planetId >= 2048) {
            int slot = PlanetSceneSlots.acquire(planetId);
            PlanetMotion.setPose(planetId, PlanetSceneSlots.x(slot), 0,
                    PlanetSceneSlots.z(slot), new Quaterniond());
        }
        ServerSubLevel ready = initialize(level, container, PhysicalCube.planet(planetId));
        return ready != null && placeInLocalScene(ready, planetId) ? ready : null;
    }

    /** Moves a body with id 2048 or above into its scene slot once; false if it cannot be teleported. */
    private static boolean placeInLocalScene(ServerSubLevel body, int id) {
        if (id < 2048) return true;
        // The slot is acquired before the LOCAL_SCENES check, so even an already placed body asks
        // for its slot on every call.
        int slot = PlanetSceneSlots.acquire(id);
        if (LOCAL_SCENES.contains(id)) return true;
        Vec3 origin = PlanetBodyFrame.origin(body);
        // Delta moves the body origin to (slot x, 0, slot z). For example, origin (10, 5, -3) with
        // a slot at (100, 200) gives delta (90, -5, 203).
        Vector3d delta = new Vector3d(PlanetSceneSlots.x(slot) - origin.x, -origin.y,
                PlanetSceneSlots.z(slot) - origin.z);
        // Bodies already within 1e-4 blocks of the target (squared 1e-8) are not teleported, but
        // they are still recorded as placed.
        if (delta.lengthSquared() > 1.0E-8) {
            RigidBodyHandle handle = RigidBodyHandle.of(body);
            // The id is not added to LOCAL_SCENES on failure, so a later call retries the move.
            if (handle == null || !handle.isValid()) return false;
            Vector3d position = new Vector3d(body.logicalPose().position()).add(delta);
            handle.teleport(position, body.logicalPose().orientation());
            // After the physics teleport, the logical pose, last pose and global bounds are
            // brought into line, and the safe lock is shifted by the same delta.
            body.logicalPose().position().set(position);
            body.updateLastPose();
            body.forceUpdateGlobalBounds();
            CelestialSystem.translateSafeLock(body, delta);
        }
        LOCAL_SCENES.add(id);
        Vec3 at = PlanetBodyFrame.origin(body);
        // The motion pose is synced to the body's actual origin after any move.
        PlanetMotion.setPose(id, at.x, at.y, at.z, body.logicalPose().orientation());
        return true;
    }

    /**
     * Ids whose bodies have been moved into their scene slot. It is a plain HashSet, cleared on
     * container ready and pruned by unload.
     */
    private static final Set<Integer> LOCAL_SCENES = new HashSet<>();

    private static ServerSubLevel initialize(ServerLevel level, ServerSubLevelContainer container,
                                             PhysicalCube.Planet planet) {
        // Same saved-data name as unload uses, so sleeping records written there are read here.
        PlanetSubLevelData data = level.getDataStorage().computeIfAbsent(
                PlanetSubLevelData.FACTORY, "stellarascent_planet_sublevels");
        // The stored UUID is cached at once so that body() can find the body even before it is
        // loaded.
        UUID id = data.id(planet.id());
        BODY_IDS.put(planet.id(), id);
        ServerSubLevel body = (ServerSubLevel) container.getSubLevel(id);
        // A body that is not loaded but recorded as sleeping is pulled back from its parking chunk
        // under the same UUID, then marked awake; the method gives up if it still cannot be found.
        if (body == null && data.sleeping(planet.id()) != null) {
            SubLevelHoldingChunkMap holding = container.getHoldingChunkMap();
            holding.snatchAndLoad(new GlobalSavedSubLevelPointer(
                    new ChunkPos(data.sleeping(planet.id())), (short) 0, (short) 0), id);
            body = (ServerSubLevel) container.getSubLevel(id);
            if (body == null) return null;
            data.awake(planet.id());
        }
        // Any existing body lacking the preset flag belongs to the older layout; the whole session
        // then stops handing out planets.
        if (body != null && (body.getUserDataTag() == null
                || !body.getUserDataTag().getBoolean(ALIEN_PRESET))) {
            legacyLayout = true;
            BODY_IDS.clear();
            StellarAscent.LOGGER.error("Older planet layout detected; refusing to write compact terrain into this save. Create a new world.");
            return null;
        }
        // A new body is allocated at the planet's motion center with identity orientation, and its
        // UUID replaces the old one both in the cache and in saved data.
        if (body == null) {
            Vec3 c = PlanetMotion.center(planet.id());
            Pose3d pose = new Pose3d(new Vector3d(c.x, c.y, c.z), new Quaterniond(),
                    new Vector3d(), new Vector3d(1.0));
            ALLOCATING_PLANET.set(planet.id());
            try {
                body = (ServerSubLevel) container.allocateNewSubLevel(pose);
            } finally {
                ALLOCATING_PLANET.remove();
            }
            BODY_IDS.put(planet.id(), body.getUniqueId());
            data.replace(planet.id(), body.getUniqueId());
        }

        // The order matters: tagging first keeps earlier flags such as core generation, and blocks
        // are placed before the mass tracker is built. The force-load ticket added here is the one
        // unload removes.
        tag(body, planet);
        PhysicsStaffServerHandler.get(level).removeLock(body);
        ensureAnchor(body);
        ensureCore(body, planet);
        body.buildMassTracker();
        container.addForceLoadTicket(body, SubLevelLoadingTicketType.COMMAND_FORCED, Unit.INSTANCE);
        // Planet 0 is the only one registered with the celestial system, as ASTER.
        if (planet.id() == 0) CelestialSystem.initializeBody(body, CelestialSystem.Body.ASTER);
        Vec3 origin = PlanetBodyFrame.origin(body);
        PlanetMotion.setPose(planet.id(), origin.x, origin.y, origin.z, body.logicalPose().orientation());
        StellarAscent.LOGGER.info("Planet {} attached to optimized Simulated contraption proxy {} with estimated whole-planet mass {} from {} solid blocks (loaded and unloaded)",
                planet.name(), body.getUniqueId(), VirtualPlanetMassData.estimatedMass(),
                VirtualPlanetMassData.estimatedSolidBlocks());
        return body;
    }

    private static void tag(ServerSubLevel body, PhysicalCube.Planet planet) {
        // The existing tag is reused, so flags written earlier, such as the core-generated marker,
        // persist across re-tagging.
        CompoundTag tag = body.getUserDataTag();
        if (tag == null) tag = new CompoundTag();
        initializeEnvironmentTags(tag);
        tag.putInt(PLANET_TAG, planet.id());
        tag.putBoolean(ALIEN_PRESET, true);
        tag.putString("StellarAscentCelestialBody", planet.id() == 0 ? "aster" : "planet");
        tag.putBoolean("StellarAscentVirtualMass", true);
        tag.putBoolean("StellarAscentPhysicsProxy", true);
        tag.putBoolean("StellarAscentSimulatedContraption", true);
        tag.putDouble("StellarAscentEstimatedMass", VirtualPlanetMassData.estimatedMass());
        tag.putLong("StellarAscentEstimatedSolidBlocks", VirtualPlanetMassData.estimatedSolidBlocks());
        body.setUserDataTag(tag);
        body.setName("Stellar Ascent - " + planet.name() + " [virtualized Simulated contraption]");
    }

    private static void ensureAnchor(ServerSubLevel body) {
        // Creates the plot's center chunk if absent, then places obsidian at local origin only
        // when that block is air, so the plot is never empty before bounds are updated.
        ChunkPos globalChunk = body.getPlot().getCenterChunk();
        ChunkPos plotIndex = body.getPlot().toLocal(globalChunk);
        if (body.getPlot().getChunk(plotIndex) == null) body.getPlot().newEmptyChunk(globalChunk);
        EmbeddedPlotLevelAccessor local = body.getPlot().getEmbeddedLevelAccessor();
        BlockPos anchor = BlockPos.ZERO;
        if (local.getBlockState(anchor).isAir()) local.setBlock(anchor, Blocks.OBSIDIAN.defaultBlockState(), 2, 0);
        body.getPlot().updateBoundingBox();
        body.forceUpdateGlobalBounds();
    }

    private static void ensureCore(ServerSubLevel body, PhysicalCube.Planet planet) {
        CompoundTag tag = body.getUserDataTag();
        // The core is generated once per body; the flag written at the end makes later calls
        // return here.
        if (tag != null && tag.getBoolean("StellarAscentCoreGenerated")) return;
        int radius = 12;
        double radius2 = (double) radius * radius;
        // With radius 12, minChunk is floorDiv(-12, 16) = -1 and maxChunk is 0. That gives 2×2
        // chunks and section rows -1 and 0, covering local coordinates -16..15 on each axis.
        int minChunk = Math.floorDiv(-radius, 16);
        int maxChunk = Math.floorDiv(radius, 16);
        for (int localChunkX = minChunk; localChunkX <= maxChunk; localChunkX++) {
            for (int localChunkZ = minChunk; localChunkZ <= maxChunk; localChunkZ++) {
                ChunkPos center = body.getPlot().getCenterChunk();
                ChunkPos global = new ChunkPos(center.x + localChunkX, center.z + localChunkZ);
                ChunkPos plotIndex = body.getPlot().toLocal(global);
                LevelChunk chunk = body.getPlot().getChunk(plotIndex);
                if (chunk == null) {
                    body.getPlot().newEmptyChunk(global);
                    chunk = body.getPlot().getChunk(plotIndex);
                }
                // Chunks that still cannot be created are skipped, leaving that part of the core
                // empty.
                if (chunk == null) continue;
                for (int sectionY = minChunk; sectionY <= maxChunk; sectionY++) {
                    // sectionY << 4 is the section's lowest block y; indices outside the chunk's
                    // section array are skipped.
                    int sectionIndex = chunk.getSectionIndex(sectionY << 4);
                    if (sectionIndex < 0 || sectionIndex >= chunk.getSections().length) continue;
                    LevelChunkSection old = chunk.getSections()[sectionIndex];
                    // Each touched section is rebuilt from air, so blocks outside the sphere in
                    // that section end up as air; only the biomes of the old section are kept.
                    PalettedContainer<BlockState> states = new PalettedContainer<>(Block.BLOCK_STATE_REGISTRY,
                            Blocks.AIR.defaultBlockState(), PalettedContainer.Strategy.SECTION_STATES);
                    boolean occupied = false;
                    for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) {
                        // Coordinates are relative to the plot center. For example, localChunkX -1
                        // with x 4 gives lx -12.
                        int lx = (localChunkX << 4) + x, ly = (sectionY << 4) + y, lz = (localChunkZ << 4) + z;
                        double distance2 = (double) lx * lx + (double) ly * ly + (double) lz * lz;
                        // Squared distances avoid a square root: (12, 0, 0) gives 144 and is
                        // inside, while (12, 1, 0) gives 145 and is outside.
                        if (distance2 > radius2) continue;
                        BlockState state = CoreGeology.state(
                                ProceduralUniverse.mix(planet.id() * 0x51ED2705L),
                                planet.id(), lx, ly, lz, distance2, radius2);
                        states.set(x, y, z, state);
                        occupied = true;
                    }
                    // Sections that hold no block inside the sphere keep their old contents.
                    if (!occupied) continue;
                    LevelChunkSection replacement = new LevelChunkSection(states, old.getBiomes());
                    chunk.getSections()[sectionIndex] = replacement;
                    // Collision data is refreshed for the replaced section so physics sees the new
                    // blocks.
                    PlanetCollisionSections.replace(body, chunk, sectionY, replacement);
                    // Update the section's light status and report corner block changes so tracking clients
                    // pick up the replaced section.
                    body.getPlot().getLightEngine().updateSectionStatus(SectionPos.of(chunk.getPos(), sectionY), false);
                    PlotChunkHolder holder = body.getPlot().getChunkHolder(plotIndex);
                    if (holder != null) {
                        holder.handleBlockChange(0, sectionY << 4, 0,
                                Blocks.AIR.defaultBlockState(), Blocks.OBSIDIAN.defaultBlockState());
                        holder.handleBlockChange(15, (sectionY << 4) + 15, 15,
                                Blocks.AIR.defaultBlockState(), Blocks.OBSIDIAN.defaultBlockState());
                    }
                    // Marks the chunk for saving so the new section is persisted.
                    chunk.setUnsaved(true);
                }
            }
        }
        // The bounds are recomputed once after all sections have changed.
        body.getPlot().updateBoundingBox();
        body.forceUpdateGlobalBounds();
        if (tag == null) tag = new CompoundTag();
        tag.putBoolean("StellarAscentCoreGenerated", true);
        body.setUserDataTag(tag);
    }

    public static boolean isPlanet(ServerSubLevel body) {
        CompoundTag tag = body.getUserDataTag();
        // getUserDataTag is called before the thread-local check, so body must be non-null; during
        // allocation the result is true even without a tag.
        return ALLOCATING_PLANET.get() != null || tag != null && tag.contains(PLANET_TAG);
    }

    public static ServerSubLevel body(ServerLevel level, int planetId) {
        // The result depends only on the session cache: an id never activated, or one that was
        // unloaded, gives null. The body returned may already be removed.
        UUID id = BODY_IDS.get(planetId);
        if (id == null) return null;
        var container = SubLevelContainer.getContainer(level);
        return container == null ? null : (ServerSubLevel) container.getSubLevel(id);
    }

    public static Vec3 worldCenter(ServerLevel level, int planetId) {
        ServerSubLevel body = body(level, planetId);
        // Without a cached body, the motion model's center is used instead of the body frame.
        if (body == null) return PlanetMotion.center(planetId);
        return PlanetBodyFrame.origin(body);
    }

    /** Parks an untracked planet body in the holding map and records it as sleeping; false if it must stay loaded. */
    public static boolean unload(ServerLevel level, int planetId) {
        ServerSubLevel body = body(level, planetId);
        var entry = UniverseRegistry.entry(planetId);
        boolean destroyed = !ImpactRuntime.alive(entry.system(), entry.body());
        // Planet 0 stays loaded unless destroyed, and so does any body that is missing, removed,
        // watched by players or still being streamed.
        if ((planetId == 0 && !destroyed) || body == null || body.isRemoved()
                || !body.getTrackingPlayers().isEmpty() || FaceTileStreamer.busy(planetId)) return false;
        var container = SubLevelContainer.getContainer(level);
        PlanetSubLevelData data = level.getDataStorage().computeIfAbsent(
                PlanetSubLevelData.FACTORY, "stellarascent_planet_sublevels");
        // The low 16 bits of the id choose x and the high bits choose z, each doubled. Id 3 parks
        // at (-1,799,994, 1,000,000), and id 65537 at (-1,799,998, 1,000,002).
        ChunkPos parking = new ChunkPos(-1_800_000 + (planetId & 0xFFFF) * 2,
                1_000_000 + (planetId >>> 16) * 2);
        // The ticket removed here is the one initialize added; without removing it the body would
        // stay force-loaded.
        container.removeForceLoadTicket(body, SubLevelLoadingTicketType.COMMAND_FORCED, Unit.INSTANCE);
        // Each planet id gets its own parking chunk far from the play area.
        container.getHoldingChunkMap().moveToUnloaded(body, parking);
        container.getHoldingChunkMap().updateChunkStatus(parking, false);
        // The parking chunk is stored as a long, which initialize reads back through data.sleeping
        // to wake the body.
        data.sleep(planetId, parking.toLong());
        FaceTileStreamer.releaseColdPlanet(planetId, body.getUniqueId());
        // Session state is dropped, so the next activate runs initialize again and re-acquires a
        // slot and scene placement.
        BODY_IDS.remove(planetId);
        PlanetMotion.retire(planetId);
        PlanetSceneSlots.release(planetId);
        LOCAL_SCENES.remove(planetId);
        return true;
    }

    private PlanetSubLevels() {}
}
