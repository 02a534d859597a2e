package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.physics.PlanetBodyFrame;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.ticks.LevelChunkTicks;
import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.TickPriority;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Native terrain of one surface patch, held as real blocks in the plot of a Sable body. Pages are
 * decoded into the plot block by block through the patch mapping (inverted patches come out
 * mirrored), and every page keeps its metadata, a revision and the sections it occupies, so
 * collision, proofs, snapshots and client packets can follow it.
 */
public final class NativePatchScene {
    private final ServerSubLevel body;
    private final CubeSurface.Patch patch;
    private final ServerLevel level;
    private final NativePagePalettes palettes;
    /** Whether the patch is parked: its plot chunks then refuse edits and hold their ticks. */
    private final BooleanSupplier paused;
    /** Page tags without block data (structure sites and the like), by page. */
    private final Map<PageKey, CompoundTag> metadata = new HashMap<>();
    /**
     * Exact bytes of each page's last install: used to spot an unchanged reinstall and as the base
     * for snapshots.
     */
    private final Map<PageKey, byte[]> installed = new HashMap<>();
    private final Map<PageKey, Long> revisions = new HashMap<>();
    /**
     * Plot sections (SectionPos longs) each page filled, limited to the build height.
     */
    private final Map<PageKey, Set<Long>> sections = new HashMap<>();
    /**
     * Owning page of each section; a page installed later into a shared section takes it over.
     */
    private final Map<Long, PageKey> owners = new HashMap<>();
    /**
     * Resident pages whose section holds only air; always a subset of installed.
     */
    private final Set<PageKey> empty = new HashSet<>();
    /**
     * Source section of each page as it was before any crater, kept once per page.
     */
    private final Map<PageKey, LevelChunkSection> impactBeds = new HashMap<>();
    /**
     * Ids of the craters already carved into each page, so no crater carves a page twice.
     */
    private final Map<PageKey, Set<Long>> scars = new HashMap<>();
    /**
     * Plot chunks waiting to be sent, in the order they changed.
     */
    private final Set<ChunkPos> dirty = new LinkedHashSet<>();
    private final List<Runnable> arrivals = new ArrayList<>();
    /**
     * One counter shared by all pages, so every install or edit gets a larger revision than any
     * before it.
     */
    private long revision;
    private long collisionRevision;
    private long packetSends;
    private long impactPages;
    private long impactBlocks;
    private long impactNanos;
    private boolean closed;
    /** Set while flushPackets marks chunks unsaved, which is no edit of their pages. */
    private boolean flushing;

    public NativePatchScene(ServerSubLevel body, CubeSurface.Patch patch) {
        // A scene made this way is never paused.
        this(body, patch, () -> false);
    }

    public NativePatchScene(ServerSubLevel body, CubeSurface.Patch patch, BooleanSupplier paused) {
        this.body = body;
        this.patch = patch;
        this.level = (ServerLevel) body.getLevel();
        this.palettes = new NativePagePalettes(level.registryAccess());
        this.paused = paused;
    }

    public ServerSubLevel body() { return body; }

    public CubeSurface.Patch patch() { return patch; }

    /** Plot position of a block of a page, given in page-local coordinates (y along height). */
    private BlockPos plot(PageKey key, int x, int y, int z) {
        // Page-local x maps to u, z to v and y to height.
        Vector3d local = patch.blockInScene(key.minU() + x, key.minV() + z, key.minHeight() + y);
        return PlanetBodyFrame.toPlot(body, BlockPos.containing(local.x, local.y, local.z));
    }

    private LevelChunk chunk(BlockPos pos, boolean create) {
        ChunkPos global = new ChunkPos(pos);
        // The plot chunk is looked up by its position local to the plot.
        LevelChunk chunk = body.getPlot().getChunk(body.getPlot().toLocal(global));
        if (chunk == null && create) {
            body.getPlot().newEmptyChunk(global);
            chunk = body.getPlot().getChunk(body.getPlot().toLocal(global));
            // The chunk and its tick queues report edits to the pages they hold and pause with the
            // patch.
            for (Object part : List.of(chunk, chunk.getBlockTicks(), chunk.getFluidTicks())) {
                ((NativeDirtyWatch) part).stellarAscent$watch(section -> edited(global, section));
                ((NativeDirtyWatch) part).stellarAscent$pauseWhen(paused);
            }
        }
        return chunk;
    }

    /** A change in a plot section (any section for ALL_SECTIONS) is an edit of the pages in it. */
    private void edited(ChunkPos pos, int section) {
        // Without this guard, setUnsaved in flushPackets would count as an edit and move page
        // revisions on.
        if (flushing) return;
        // Every page's sections are scanned on each change; the break refreshes a page only once,
        // even when several of its sections match.
        for (var page : List.copyOf(sections.entrySet()))
            for (long s : page.getValue())
                if (SectionPos.x(s) == pos.x && SectionPos.z(s) == pos.z
                        && (section == NativeDirtyWatch.ALL_SECTIONS || SectionPos.y(s) == section)) {
                    refreshCollision(page.getKey());
                    break;
                }
    }

    /** Schedules the page's ticks of one kind in the plot chunks, at their plot positions. */
    private <T> void schedule(PageKey key, CompoundTag page, String list, Registry<T> registry,
                              Function<LevelChunk, LevelChunkTicks<T>> ticks) {
        for (Tag raw : NativeTerrainPage.positioned(page, list, 0, 0, 0)) {
            CompoundTag tick = (CompoundTag) raw;
            BlockPos pos = plot(key, tick.getInt("x"), tick.getInt("y"), tick.getInt("z"));
            ResourceLocation id = ResourceLocation.tryParse(tick.getString("i"));
            // An unparsable or unknown id drops the tick; the stored delay is added to the current
            // game time.
            if (id != null) registry.getOptional(id).ifPresent(type -> ticks.apply(chunk(pos, true)).schedule(new ScheduledTick<>(type, pos,
                    level.getGameTime() + tick.getInt("t"), TickPriority.byValue(tick.getInt("p")), level.nextSubTickCount())));
        }
    }

    private LevelChunkSection section(BlockPos pos, boolean create) {
        // Outside the build height there is no section: get then reads air and set drops the
        // block.
        if (pos.getY() < level.getMinBuildHeight() || pos.getY() >= level.getMaxBuildHeight()) return null;
        LevelChunk chunk = chunk(pos, create);
        return chunk == null ? null : chunk.getSection(chunk.getSectionIndex(pos.getY()));
    }

    private BlockState get(BlockPos pos) {
        LevelChunkSection section = section(pos, false);
        // A chunk that does not exist yet reads as air and is not created.
        return section == null ? Blocks.AIR.defaultBlockState()
                : section.getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    private void set(BlockPos pos, BlockState state) {
        LevelChunkSection section = section(pos, true);
        if (section == null) return;
        section.setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
        dirty.add(new ChunkPos(pos));
    }

    /**
     * Decodes the page into the plot. Bytes equal to the ones already installed change nothing,
     * so their sections and revision stay as they are. Undecodable bytes are refused.
     */
    public boolean install(PageKey key, byte[] bytes) {
        if (closed) return false;
        byte[] old = installed.get(key);
        // Identical bytes return at once, so the revision, the sections and the section objects
        // stay as they are.
        if (old != null && Arrays.equals(old, bytes)) return true;
        CompoundTag page;
        LevelChunkSection source;
        try {
            page = NativeTerrainPage.decode(bytes);
            source = palettes.decode(page);
        } catch (IOException | RuntimeException invalid) {
            return false;
        }
        Set<Long> occupied = new LinkedHashSet<>();
        for (int y = 0; y < 16; y++)
            for (int z = 0; z < 16; z++)
                for (int x = 0; x < 16; x++) {
                    BlockPos pos = plot(key, x, y, z);
                    // A replaced page must not leave the old page's block entities behind.
                    if (old != null && level.getBlockEntity(pos) != null) level.removeBlockEntity(pos);
                    set(pos, source.getBlockState(x, y, z));
                    // Only positions inside the build height count as occupied.
                    if (pos.getY() >= level.getMinBuildHeight() && pos.getY() < level.getMaxBuildHeight())
                        occupied.add(SectionPos.asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4));
                }
        // Block entities are made in the plot at the same page-local positions (source
        // coordinates modulo 16).
        for (Tag raw : page.getList("block_entities", Tag.TAG_COMPOUND)) {
            CompoundTag data = (CompoundTag) raw;
            // floorMod puts any coordinate into 0..15: x = -1 becomes 15, x = 17 becomes 1.
            BlockPos pos = plot(key, Math.floorMod(data.getInt("x"), 16), Math.floorMod(data.getInt("y"), 16),
                    Math.floorMod(data.getInt("z"), 16));
            // The entity is loaded against the block state set by the loop above.
            BlockEntity entity = BlockEntity.loadStatic(pos, get(pos), data, level.registryAccess());
            if (entity != null) level.setBlockEntity(entity);
        }
        schedule(key, page, "block_ticks", BuiltInRegistries.BLOCK, LevelChunk::getBlockTicks);
        schedule(key, page, "fluid_ticks", BuiltInRegistries.FLUID, LevelChunk::getFluidTicks);
        // Metadata keeps every tag of the page except the block data and block entities, including
        // ticks and scars.
        CompoundTag meta = page.copy();
        meta.remove("Section");
        meta.remove("block_entities");
        metadata.put(key, meta);
        // A page that was snapshot after carving keeps its craters carved.
        if (page.contains("ImpactScars")) scars.put(key, new HashSet<>(Arrays.stream(page.getLongArray("ImpactScars")).boxed().toList()));
        installed.put(key, bytes.clone());
        sections.put(key, occupied);
        // A section shared with another page now belongs to this one.
        for (long s : occupied) owners.put(s, key);
        if (source.hasOnlyAir()) empty.add(key); else empty.remove(key);
        // Any install that gets here moves the revision on, even when the blocks end up the same.
        revisions.put(key, ++revision);
        collisionRevision++;
        body.getPlot().updateBoundingBox();
        // Actions waiting for terrain run after every install.
        runArrivals();
        return true;
    }

    /** Clears the page's blocks from the plot and forgets everything kept for it. */
    public void remove(PageKey key) {
        // A page that is not resident is ignored.
        if (!installed.containsKey(key)) return;
        for (int y = 0; y < 16; y++)
            for (int z = 0; z < 16; z++)
                for (int x = 0; x < 16; x++) {
                    BlockPos pos = plot(key, x, y, z);
                    if (level.getBlockEntity(pos) != null) level.removeBlockEntity(pos);
                    set(pos, Blocks.AIR.defaultBlockState());
                }
        // Its impact bed and scars are forgotten too, so a later install can be carved again.
        installed.remove(key); metadata.remove(key); revisions.remove(key); empty.remove(key);
        impactBeds.remove(key); scars.remove(key);
        Set<Long> occupied = sections.remove(key);
        // A section is released only while this page still owns it; another page may have taken it
        // over.
        if (occupied != null) for (long s : occupied) owners.remove(s, key);
        collisionRevision++;
    }

    public boolean contains(PageKey key) { return installed.containsKey(key); }

    public Set<PageKey> pages() { return Set.copyOf(installed.keySet()); }

    /**
     * installed is a HashMap, so this is any resident page, not the earliest one.
     */
    public Optional<PageKey> firstPage() { return installed.keySet().stream().findFirst(); }

    /** Revision of the page's last install or edit; 0 when it is not installed. */
    public long revision(PageKey key) { return revisions.getOrDefault(key, 0L); }

    /** The page as it stands in the plot now, edits included, encoded with its metadata. */
    public byte[] snapshot(PageKey key) throws IOException {
        if (!installed.containsKey(key)) throw new IOException("Page not resident: " + key);
        // The installed section is the base, so its biomes carry over into the snapshot.
        LevelChunkSection copy = palettes.decode(NativeTerrainPage.decode(installed.get(key)));
        ListTag entities = new ListTag();
        // Plot position to page-local position, so the ticks in the page can be found and stored
        // page-locally.
        Map<BlockPos, int[]> local = new HashMap<>();
        for (int y = 0; y < 16; y++)
            for (int z = 0; z < 16; z++)
                for (int x = 0; x < 16; x++) {
                    BlockPos pos = plot(key, x, y, z);
                    local.put(pos, new int[] {x, y, z});
                    // Blocks are read back from the plot, so edits and craters are in the
                    // snapshot.
                    copy.setBlockState(x, y, z, get(pos));
                    BlockEntity entity = level.getBlockEntity(pos);
                    if (entity == null) continue;
                    CompoundTag data = entity.saveWithFullMetadata(level.registryAccess());
                    // Pages hold block entities at page-local positions (0..15), as capture writes them.
                    data.putInt("x", x); data.putInt("y", y); data.putInt("z", z);
                    entities.add(data);
                }
        CompoundTag meta = metadata.getOrDefault(key, new CompoundTag()).copy();
        meta.put("block_entities", entities);
        // The ticks still scheduled in the page go with it, due as many ticks from now as they are.
        meta.put("block_ticks", ticks(local, LevelChunk::getBlockTicks, BuiltInRegistries.BLOCK));
        meta.put("fluid_ticks", ticks(local, LevelChunk::getFluidTicks, BuiltInRegistries.FLUID));
        // The ids of the craters already carved into the page go with it.
        meta.putLongArray("ImpactScars", scars.getOrDefault(key, Set.of()).stream().mapToLong(Long::longValue).toArray());
        return NativeTerrainPage.encode(palettes.encode(copy, meta));
    }

    /** The scheduled ticks of one kind at the given plot positions, each at its page-local position. */
    private <T> ListTag ticks(Map<BlockPos, int[]> local, Function<LevelChunk, LevelChunkTicks<T>> queue, Registry<T> registry) {
        ListTag list = new ListTag();
        Set<LevelChunk> chunks = new LinkedHashSet<>();
        for (BlockPos pos : local.keySet()) { LevelChunk chunk = chunk(pos, false); if (chunk != null) chunks.add(chunk); }
        // Every tick in the chunks the page touches is visited; ticks outside the page are skipped
        // by the lookup.
        for (LevelChunk chunk : chunks) queue.apply(chunk).getAll().forEach(tick -> {
            int[] at = local.get(tick.pos());
            if (at == null) return;
            CompoundTag data = new CompoundTag();
            data.putString("i", registry.getKey(tick.type()).toString());
            data.putInt("x", at[0]); data.putInt("y", at[1]); data.putInt("z", at[2]);
            // Remaining delay relative to now; a tick already due is stored with a delay of zero
            // or less.
            data.putInt("t", (int) (tick.triggerTick() - level.getGameTime()));
            data.putInt("p", tick.priority().getValue());
            list.add(data);
        });
        return list;
    }

    /** Structure starts captured with the page; empty when it has none or is not resident. */
    public ListTag structureSites(PageKey key) {
        CompoundTag meta = metadata.get(key);
        return meta == null ? new ListTag() : meta.getList("StructureSites", Tag.TAG_COMPOUND);
    }

    /**
     * Runs the action once terrain is resident: at once when a page is installed, otherwise with
     * the next install.
     */
    public void prepareArrival(Runnable action) {
        if (closed) return;
        arrivals.add(action);
        // With any page already resident, the action runs at once.
        if (!installed.isEmpty()) runArrivals();
    }

    private void runArrivals() {
        // The list is copied and cleared before running, so actions that queue new arrivals do not
        // disturb this run.
        List<Runnable> ready = List.copyOf(arrivals);
        arrivals.clear();
        ready.forEach(Runnable::run);
    }

    /** Proofs for the plot sections that the resident pages among the given ones occupy. */
    public List<SectionProof> collisionProofs(Collection<? extends PageKey> required) {
        LinkedHashMap<Long, SectionProof> proofs = new LinkedHashMap<>();
        for (PageKey key : required) {
            Set<Long> occupied = sections.get(key);
            if (occupied == null) continue;
            for (long s : occupied) {
                // A section shared by several of the pages is proven once.
                if (proofs.containsKey(s)) continue;
                int x = SectionPos.x(s), y = SectionPos.y(s), z = SectionPos.z(s);
                proofs.put(s, new SectionProof(x, y, z, SectionProof.digest(section(new BlockPos(x << 4, y << 4, z << 4), false))));
            }
        }
        return List.copyOf(proofs.values());
    }

    /** Whether the page is resident and holds nothing but air. */
    public boolean collisionEmpty(PageKey key) { return empty.contains(key); }

    public long collisionRevision() { return collisionRevision; }

    /** Whether any resident page gave the body something to collide with. */
    public boolean collisionInitialized() { return installed.size() > empty.size(); }

    /** Whether the plot section at these section coordinates is filled by a resident page. */
    public boolean collisionSectionReady(int x, int y, int z) { return owners.containsKey(SectionPos.asLong(x, y, z)); }

    /** The section object itself, so callers can cache shapes until it is replaced. */
    public Object collisionSectionIdentity(int x, int y, int z) {
        // The same object is returned until the plot chunk's section is replaced; an unchanged
        // reinstall keeps it.
        return section(new BlockPos(x << 4, y << 4, z << 4), false);
    }

    /** A page was edited in place: its revision moves on and collision caches are dropped. */
    public void refreshCollision(PageKey key) {
        // For a page that is not resident, only the collision revision moves on.
        if (installed.containsKey(key)) {
            revisions.put(key, ++revision);
            Set<Long> occupied = sections.get(key);
            // The page's chunks are queued again so clients receive the edit.
            if (occupied != null) for (long s : occupied) dirty.add(new ChunkPos(SectionPos.x(s), SectionPos.z(s)));
        }
        collisionRevision++;
    }

    /** Collision boxes of the plot block, in plot coordinates. */
    public void collisionBoxes(BlockPos pos, List<AABB> out) {
        BlockState state = get(pos);
        if (state.isAir()) return;
        // Shapes are relative to the block and are moved into plot coordinates.
        for (AABB box : state.getCollisionShape(level, pos).toAabbs()) out.add(box.move(pos));
    }

    /** Water volumes of the plot block, waterlogged blocks included. */
    public void waterBoxes(BlockPos pos, List<AABB> out) {
        BlockState state = get(pos);
        if (!state.getFluidState().is(FluidTags.WATER)) return;
        for (AABB box : state.getFluidState().getShape(level, pos).toAabbs()) out.add(box.move(pos));
    }

    /**
     * For a resident waterlogged solid block (a block that is both collider and water), the
     * collision and water boxes must both be present. Returns false until such a block exists.
     */
    public boolean validateMixedLiquidCollider() {
        ArrayList<AABB> solid = new ArrayList<>(), wet = new ArrayList<>();
        for (PageKey key : installed.keySet())
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++)
                    for (int x = 0; x < 16; x++) {
                        BlockPos pos = plot(key, x, y, z);
                        BlockState state = get(pos);
                        // Only a waterlogged block with a collision shape qualifies; the first one
                        // found settles the result.
                        if (state.isAir() || !state.getFluidState().is(FluidTags.WATER)
                                || state.getCollisionShape(level, pos).isEmpty()) continue;
                        solid.clear(); wet.clear();
                        collisionBoxes(pos, solid); waterBoxes(pos, wet);
                        if (solid.isEmpty() || wet.isEmpty())
                            throw new IllegalStateException("Mixed liquid block lost a collider at " + pos);
                        return true;
                    }
        return false;
    }

    /** Sends up to limit changed plot chunks to the players that track the body. */
    public void flushPackets(int limit) {
        Set<UUID> tracking = body.getTrackingPlayers();
        var it = dirty.iterator();
        for (int sent = 0; sent < limit && it.hasNext(); sent++) {
            ChunkPos pos = it.next();
            // The chunk leaves the queue before the null check; a missing chunk is dropped and
            // still counts toward the limit.
            it.remove();
            LevelChunk chunk = body.getPlot().getChunk(body.getPlot().toLocal(pos));
            if (chunk == null) continue;
            flushing = true;
            chunk.setUnsaved(true);
            flushing = false;
            // Only players whose UUID tracks the body get the packet.
            for (ServerPlayer player : level.players()) {
                if (!tracking.contains(player.getUUID())) continue;
                player.connection.send(new ClientboundLevelChunkWithLightPacket(chunk, level.getLightEngine(), null, null));
                packetSends++;
            }
        }
    }

    public long packetSends() { return packetSends; }

    public boolean hasImpactBed(PageKey key) { return impactBeds.containsKey(key); }

    /** Keeps the page's source section from before any crater, once. */
    public void impactBed(PageKey key, byte[] original) throws IOException {
        // Only the first call stores a bed; later calls, whatever their bytes, keep the original.
        if (!impactBeds.containsKey(key)) impactBeds.put(key, palettes.decode(NativeTerrainPage.decode(original)));
    }

    /** Whether a resident page still has to be carved by the crater. */
    public boolean needsImpact(PageKey key, ImpactCrater crater) {
        if (!installed.containsKey(key) || key.face() != crater.face()
                || scars.getOrDefault(key, Set.of()).contains(crater.id())) return false;
        double u = key.minU(), v = key.minV();
        // A page spans [minU, minU+16). A crater at u = 100 with radius 10 overlaps pages whose
        // minU lies strictly between 74 and 110, that is 80 and 96.
        return u < crater.u() + crater.radius() && u + 16 > crater.u() - crater.radius()
                && v < crater.v() + crater.radius() && v + 16 > crater.v() - crater.radius()
                && key.minHeight() + 16 > -crater.depth();
    }

    /**
     * Removes every block of the page above the crater floor, leaving the fluid that its impact bed
     * held there (the sea over a crater stays sea); returns whether it was carved.
     */
    public boolean impact(PageKey key, ImpactCrater crater) {
        if (!needsImpact(key, crater)) return false;
        long start = System.nanoTime();
        LevelChunkSection bed = impactBeds.get(key);
        for (int z = 0; z < 16; z++)
            for (int x = 0; x < 16; x++) {
                double floor = crater.floor(key.minU() + x + 0.5, key.minV() + z + 0.5);
                // An infinite floor marks a column the crater does not reach.
                if (floor == Double.POSITIVE_INFINITY) continue;
                for (int y = 0; y < 16; y++) {
                    // Blocks below the crater floor stay.
                    if (key.minHeight() + y < floor) continue;
                    BlockPos pos = plot(key, x, y, z);
                    BlockState fill = bed == null ? Blocks.AIR.defaultBlockState()
                            : bed.getBlockState(x, y, z).getFluidState().createLegacyBlock();
                    // Unchanged blocks are skipped, and any two kinds of air count as equal, so
                    // only real changes are counted and marked dirty.
                    if (get(pos) == fill || get(pos).isAir() && fill.isAir()) continue;
                    set(pos, fill);
                    impactBlocks++;
                }
            }
        // The scar is recorded even when nothing changed, so the page is not checked against this
        // crater again.
        scars.computeIfAbsent(key, k -> new HashSet<>()).add(crater.id());
        refreshCollision(key);
        impactPages++;
        impactNanos += System.nanoTime() - start;
        return true;
    }

    public String impactPerformance() {
        return "pages=" + impactPages + " blocks=" + impactBlocks + " ms=" + String.format(java.util.Locale.ROOT, "%.3f", impactNanos / 1.0E6);
    }

    /**
     * Bores a capsule of the given radius from one body point to another through the page;
     * returns the number of blocks removed.
     */
    public int excavate(PageKey key, Vector3d from, Vector3d to, double radius) {
        if (!installed.containsKey(key)) return 0;
        Vector3d axis = new Vector3d(to).sub(from);
        // Squared length, used to normalise the projection below.
        double length = axis.lengthSquared();
        int removed = 0;
        for (int y = 0; y < 16; y++)
            for (int z = 0; z < 16; z++)
                for (int x = 0; x < 16; x++) {
                    // Block centre in body coordinates; height is measured from the surface at
                    // halfExtent.
                    Vector3d point = key.face().toBody(key.minU() + x + 0.5,
                            patch.surface().halfExtent() + key.minHeight() + y + 0.5, key.minV() + z + 0.5);
                    // Projection of the point onto the segment, clamped to its ends; a zero-length
                    // segment bores a sphere around from.
                    double t = length == 0 ? 0 : Math.clamp(new Vector3d(point).sub(from).dot(axis) / length, 0.0, 1.0);
                    // Squared distances are compared, so no square root is taken.
                    if (new Vector3d(axis).mul(t).add(from).distanceSquared(point) > radius * radius) continue;
                    BlockPos pos = plot(key, x, y, z);
                    if (get(pos).isAir()) continue;
                    set(pos, Blocks.AIR.defaultBlockState());
                    removed++;
                }
        // Revision and collision are touched only when a block was removed.
        if (removed > 0) refreshCollision(key);
        return removed;
    }

    /** Mushrooms do not belong in the core station area; they are cleared from every page. */
    public void sanitizeCoreMushrooms() {
        for (PageKey key : installed.keySet()) {
            boolean changed = false;
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++)
                    for (int x = 0; x < 16; x++) {
                        BlockPos pos = plot(key, x, y, z);
                        BlockState state = get(pos);
                        if (state.is(Blocks.BROWN_MUSHROOM) || state.is(Blocks.RED_MUSHROOM)) {
                            set(pos, Blocks.AIR.defaultBlockState());
                            changed = true;
                        }
                    }
            if (changed) refreshCollision(key);
        }
    }

    /**
     * Fixture: reinstalling the same bytes must keep the section object and revision, while new
     * bytes move the revision on. Runs on a disposable body that is removed again.
     */
    public static void validateSectionReuse(ServerLevel level) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) throw new IllegalStateException("No sub-level container");
        ServerSubLevel ground = (ServerSubLevel) container.allocateNewSubLevel(new dev.ryanhcode.sable.companion.math.Pose3d(
                new Vector3d(0, 4096, 0), new Quaterniond(), new Vector3d(), new Vector3d(1)));
        try {
            NativePatchScene scene = new NativePatchScene(ground, new CubeSurface.Patch(new CubeSurface(0L, 88_487L), CubeSurface.Face.TOP, 0L, 0L, 0L));
            NativePagePalettes palettes = new NativePagePalettes(level.registryAccess());
            PageKey key = new PageKey(0, CubeSurface.Face.TOP, 0, 0, 0);
            byte[] stone = NativeTerrainPage.encode(palettes.empty(Blocks.STONE.defaultBlockState()));
            if (!scene.install(key, stone)) throw new IllegalStateException("Section reuse page refused");
            long first = scene.revision(key);
            Object identity = scene.collisionSectionIdentity(ground.getPlot().getCenterChunk().x, 0, ground.getPlot().getCenterChunk().z);
            // A cloned array tests that equality goes by content, not by array identity.
            if (!scene.install(key, stone.clone()) || scene.revision(key) != first
                    || scene.collisionSectionIdentity(ground.getPlot().getCenterChunk().x, 0, ground.getPlot().getCenterChunk().z) != identity)
                throw new IllegalStateException("Unchanged page was rebuilt instead of reused");
            if (!scene.install(key, NativeTerrainPage.encode(palettes.empty(Blocks.DIRT.defaultBlockState()))) || scene.revision(key) == first)
                throw new IllegalStateException("Changed page kept its old revision");
            scene.remove(key);
            scene.close();
        } catch (IOException failed) {
            throw new IllegalStateException("Section reuse codec", failed);
        } finally {
            // The disposable body is removed even when the fixture throws.
            container.removeSubLevel(ground, SubLevelRemovalReason.REMOVED);
        }
    }

    /** Stops accepting pages and arrivals; blocks already placed stay with the body. */
    public void close() {
        // Blocks stay in the plot; only LazyNativePatch.close removes the body.
        closed = true;
        arrivals.clear();
        // Chunk packets not yet sent are dropped.
        dirty.clear();
    }
}
