/*
 * Every fifth server tick, for each overworld player inside a huge-world habitat, this builds a
 * distance-sorted plan of random-spread structure cells around the player's source position. It
 * samples those cells on one background worker, with at most two jobs in flight, and sends
 * finished previews to the player as packets. Finished futures move from pending into a
 * size-bounded, insertion-ordered cache. A per-player set of handled keys stops previews from
 * being sent twice. The cache, pending jobs, plans and sent sets are all cleared when the server
 * instance changes. The nearby methods read the same cache to find which distant preview a look
 * ray hits when no loaded structure answers.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.EndStructurePacket;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.discovery.LoadedStructureScans;
import com.obrolio.stellarascent.world.discovery.StructureSurvey;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Samples distant structures for huge-world habitats and streams their previews to players. */
@EventBusSubscriber(modid = "stellarascent")
public final class EndStructureHorizon {
	/**
	 * Pseudo set name for the End pillar ring, which is built locally instead of sampled; its key
	 * always uses cell 0,0.
	 */
	private static final String END_PILLARS = "end_pillars";
	/**
	 * Horizontal block radius from the source origin within which the pillar preview is kept; both
	 * checks add 256 blocks of slack.
	 */
	private static final int END_PILLAR_REACH = 8192;
	/**
	 * One structure-set grid cell: layer is 0 for the surface, 1 for the nether and 2 for the End,
	 * and x, z are cell indices in units of the placement spacing.
	 */
	private record Key(int planet, CubeSurface.Face face, int layer, String set, int x, int z) {}
	/**
	 * kind is the chosen structure id, or the set name as a fallback; an empty piece list is still
	 * cached so the cell is not sampled again.
	 */
	private record Summary(String kind, List<StructurePreview.Face> pieces) {}
	/**
	 * distance is measured from the cell centre to the player's source position, not from the
	 * actual structure chunk, and only orders the plan.
	 */
	private record Candidate(Key key, StructureSet set, RandomSpreadStructurePlacement placement, double distance) {}
	/**
	 * Insertion order makes the eviction loop at the end of tick drop the oldest entries first.
	 */
	private static final Map<Key, Summary> cache = new LinkedHashMap<>();
	/**
	 * Keys already handled per player, including empty cells; they are trimmed to the current plan
	 * each tick, so a cell that leaves and re-enters the plan is sent again.
	 */
	private static final Map<UUID, Set<Key>> sent = new HashMap<>();
	/**
	 * Snapshot of the level's generation objects, so the worker never reads the ServerLevel
	 * itself.
	 */
	private record Source(RegistryAccess registries, net.minecraft.world.level.chunk.ChunkGenerator generator,
			net.minecraft.world.level.levelgen.RandomState random, net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager templates,
			long seed, net.minecraft.world.level.LevelHeightAccessor height, net.minecraft.world.level.dimension.DimensionType dimension) {}
	/**
	 * A single daemon thread runs sampling jobs one at a time at reduced priority and does not
	 * keep the JVM alive.
	 */
	private static final java.util.concurrent.ExecutorService WORKER = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "Stellar structure horizon");
		t.setDaemon(true);
		t.setPriority(Thread.NORM_PRIORITY - 2);
		return t;
	});
	/**
	 * Futures for cells being sampled, keyed like the cache and drained into it at the start of
	 * each active tick.
	 */
	private static final Map<Key, java.util.concurrent.CompletableFuture<Summary>> pending = new HashMap<>();
	/**
	 * Stores the block position the plan was built at, so the plan is reused until the player
	 * moves 32 blocks on either axis or changes planet, face or layer.
	 */
	private record Plan(int planet, CubeSurface.Face face, int layer, int x, int z, List<Candidate> candidates) {}
	private static final Map<UUID, Plan> plans = new HashMap<>();
	/**
	 * Compared only by identity to detect a new server.
	 */
	private static Object server;

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		// A new server instance invalidates everything sampled or sent for the old one.
		if (server != event.getServer()) {
			server = event.getServer();
			cache.clear();
			sent.clear();
			pending.clear();
			plans.clear();
		}
		net.minecraft.server.level.ServerLevel overworld = event.getServer().overworld();
		// Example: game time 1003 returns here, while 1005 proceeds.
		if (!HugeWorldFormat.enabled(overworld) || overworld.getGameTime() % 5L != 0L) return;
		// A 3 ms budget, checked only before starting another sampling job.
		long deadline = System.nanoTime() + 3_000_000L;
		// Counts new jobs across all players in this tick, not per player.
		int generated = 0;
		// A failed job caches an empty summary under the set name, so that cell is not retried.
		for (var it = pending.entrySet().iterator(); it.hasNext();) {
			var e = it.next();
			if (e.getValue().isDone()) {
				try {
					cache.put(e.getKey(), e.getValue().join());
				} catch (java.util.concurrent.CompletionException exception) {
					StellarAscent.LOGGER.warn("Distant structure sampling failed at {}", e.getKey(), exception);
					cache.put(e.getKey(), new Summary(e.getKey().set, List.of()));
				}
				it.remove();
			}
		}
		// Forget plans and sent sets of players who are no longer online.
		sent.keySet().removeIf(id -> event.getServer().getPlayerList().getPlayer(id) == null);
		plans.keySet().removeIf(id -> event.getServer().getPlayerList().getPlayer(id) == null);
		for (ServerPlayer player : overworld.players()) {
			HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
			if (habitat == null) {
				sent.remove(player.getUUID());
				plans.remove(player.getUUID());
				continue;
			}
			int layer = habitat.end() ? 2 : habitat.inner() ? 1 : 0;
			CubeSurface.Face face = habitat.frame().patch().face();
			// The source dimension id is built from the planet in hex, the lower-case face name
			// and a layer suffix; for example, planet 26 on the End layer gives
			// "stellarascent:huge_source/v1/1a/<face>/end".
			var source = event.getServer().getLevel(net.minecraft.resources.ResourceKey.create(Registries.DIMENSION,
					net.minecraft.resources.ResourceLocation.parse("stellarascent:huge_source/v1/"
							+ Integer.toHexString(habitat.planet()) + "/" + face.name().toLowerCase(java.util.Locale.ROOT)
							+ (layer == 2 ? "/end" : layer == 1 ? "/nether" : ""))));
			if (source == null) continue;
			Registry<StructureSet> sets = source.registryAccess().registryOrThrow(Registries.STRUCTURE_SET);
			// at is in source-dimension block coordinates, which all cell math and distances use.
			BlockPos at = habitat.source(player.position());
			Plan previous = plans.get(player.getUUID());
			List<Candidate> plan;
			// The differences are taken as longs so that subtracting far-apart ints cannot
			// overflow.
			if (previous == null || previous.planet != habitat.planet() || previous.face != face
					|| previous.layer != layer || Math.abs((long) previous.x - at.getX()) >= 32L
					|| Math.abs((long) previous.z - at.getZ()) >= 32L) {
				ArrayList<Candidate> next = new ArrayList<>();
				for (String name : structureSets(habitat, source, layer)) {
					StructureSet set = sets.get(net.minecraft.resources.ResourceLocation.parse(name));
					// Only random-spread placements are planned; sets with other placements are
					// skipped.
					if (set == null || !(set.placement() instanceof RandomSpreadStructurePlacement p)) continue;
					int spacing = p.spacing();
					// The player's chunk is floor-divided by spacing, so chunk -1 with spacing 32
					// falls in cell -1, not 0.
					int rx = Math.floorDiv(at.getX() >> 4, spacing), rz = Math.floorDiv(at.getZ() >> 4, spacing);
					// The reach in cells covers about 512 chunks, capped at 16; spacing 32 gives
					// min(16, 17) = 16, and spacing 40 gives 12 + 1 = 13.
					int reach = Math.min(16, 512 / spacing + 1);
					for (int x = -reach; x <= reach; x++) for (int z = -reach; z <= reach; z++) {
						// Cells are kept within a disc of radius reach, not the whole square.
						if (x * x + z * z > reach * reach) continue;
						Key k = new Key(habitat.planet(), face, layer, name, rx + x, rz + z);
						// For example, cell 2 with spacing 32 has its centre at x = 2.5 * 32 * 16
						// = 1280.
						double distance = Math.hypot((k.x + .5) * spacing * 16.0 - at.getX(),
								(k.z + .5) * spacing * 16.0 - at.getZ());
						next.add(new Candidate(k, set, p, distance));
					}
				}
				next.sort(Comparator.comparingDouble(Candidate::distance));
				plan = List.copyOf(next);
				plans.put(player.getUUID(), new Plan(habitat.planet(), face, layer, at.getX(), at.getZ(), plan));
			} else plan = previous.candidates;
			Set<Key> delivered = sent.computeIfAbsent(player.getUUID(), id -> new java.util.HashSet<>());
			HashSet<Key> keep = new HashSet<>();
			plan.forEach(c -> keep.add(c.key));
			Key pillarKey = new Key(habitat.planet(), face, layer, END_PILLARS, 0, 0);
			if (layer == 2 && Math.hypot(at.getX(), at.getZ()) <= END_PILLAR_REACH + 256) keep.add(pillarKey);
			// Dropping keys that are outside the plan lets them be resent if the player returns.
			delivered.retainAll(keep);
			// The pillar ring is sent once per stay within range and is built on the server thread
			// from the planet's terrain seed.
			if (layer == 2 && Math.hypot(at.getX(), at.getZ()) <= END_PILLAR_REACH + 256 && !delivered.contains(pillarKey)) {
				delivered.add(pillarKey);
				PacketDistributor.sendToPlayer(player, new EndStructurePacket(habitat.planet(), face, 2,
						END_PILLARS, 0, 0, endPillarPreview(
						UniverseRegistry.entry(habitat.planet()).spec().terrainSeed())));
			}
			// Caps previews sent to each player per tick at two.
			int packets = 0;
			for (Candidate candidate : plan) {
				Key k = candidate.key;
				if (delivered.contains(k)) continue;
				Summary summary = cache.get(k);
				if (summary == null) {
					// An in-flight cell is skipped without ending the loop, so nearer ready cells
					// behind it can still be sent.
					if (pending.containsKey(k)) continue;
					// Throttle sampling: at most two new jobs per tick, two in flight, within the time budget.
					if (generated >= 2 || pending.size() >= 2 || System.nanoTime() > deadline) break;
					generated++;
					// The placement is queried with the cell's corner chunk, which is the cell
					// index times spacing.
					net.minecraft.world.level.ChunkPos pos = candidate.placement.getPotentialStructureChunk(
							source.getSeed(), k.x * candidate.placement.spacing(), k.z * candidate.placement.spacing());
					// Candidates outside the face, inset per layer, are recorded as empty.
					long edge = HugeBody.terrain(UniverseRegistry.entry(k.planet).spec(), WorldScale.HUGE)
							.surface(k.planet).halfExtent() - (k.layer == 2 ? 448L : k.layer == 1 ? 272L : 0L);
					if (Math.abs(pos.getMiddleBlockX()) > edge || Math.abs(pos.getMiddleBlockZ()) > edge) {
						cache.put(k, new Summary(k.set, List.of()));
						continue;
					}
					// Cells where the placement's own test rejects this chunk are cached as empty,
					// without running the worker.
					if (!candidate.placement.isStructureChunk(source.getChunkSource().getGeneratorState(), pos.x, pos.z)) {
						cache.put(k, new Summary(k.set, List.of()));
						continue;
					}
					// Capture the level's sampling dependencies for the worker thread.
					Source context = new Source(source.registryAccess(),
							source.getChunkSource().getGenerator(), source.getChunkSource().randomState(),
							source.getServer().getStructureManager(), source.getSeed(),
							net.minecraft.world.level.LevelHeightAccessor.create(
									source.getMinBuildHeight(), source.getHeight()), source.dimensionType());
					// The result is only cached and sent after a later tick drains the finished
					// future.
					pending.put(k, java.util.concurrent.CompletableFuture.supplyAsync(
							() -> sample(context, candidate, pos), WORKER));
					continue;
				}
				// Empty cells are marked as handled too, so they are not looked up again for this
				// player.
				delivered.add(k);
				if (summary.pieces.isEmpty()) continue;
				PacketDistributor.sendToPlayer(player, new EndStructurePacket(k.planet, k.face, k.layer, summary.kind,
						k.x, k.z, summary.pieces));
				if (++packets >= 2) break;
			}
		}
		// Evicts the oldest entries until at most 4096 remain and the total piece count is at most
		// 600,000; keys evicted here stay in players' sent sets.
		int faces = cache.values().stream().mapToInt(v -> v.pieces.size()).sum();
		while (cache.size() > 4096 || faces > 600_000) {
			Summary old = cache.remove(cache.keySet().iterator().next());
			faces -= old.pieces.size();
		}
	}

	/**
	 * Returns the id strings of every structure set the generator can place that holds at least
	 * one structure not in the underground-structures step; the ids are sorted so candidate order
	 * is stable.
	 */
	private static List<String> structureSets(HugeWorldRuntime.Habitat habitat,
			net.minecraft.server.level.ServerLevel source, int layer) {
		return source.getChunkSource().getGeneratorState().possibleStructureSets().stream()
				.filter(set -> set.value().structures().stream().anyMatch(s ->
						s.structure().value().step() != net.minecraft.world.level.levelgen.GenerationStep.Decoration.UNDERGROUND_STRUCTURES))
				.flatMap(set -> set.unwrapKey().stream()).map(key -> key.location().toString()).sorted().toList();
	}

	/**
	 * Ten pillars start at 18 degrees and are spaced 36 degrees apart, each 42 to 44 blocks from
	 * the origin and 80 to 111 blocks tall; the seed drives both values, so every planet gets its
	 * own fixed ring.
	 */
	private static java.util.List<StructurePreview.Face> endPillarPreview(long seed) {
		ArrayList<StructurePreview.Face> out = new ArrayList<>(720);
		for (int i = 0; i < 10; i++) {
			double angle = Math.PI * 2.0 * i / 10.0 + Math.PI / 10.0;
			int radius = 42 + Math.floorMod(com.obrolio.stellarascent.universe.ProceduralUniverse.mix(
					seed ^ i * -7046029254386353131L), 3);
			// Subtracting 4 centres the 8-block cube on the rounded point.
			int x = (int) Math.round(Math.cos(angle) * radius) - 4;
			int z = (int) Math.round(Math.sin(angle) * radius) - 4;
			int height = 80 + Math.floorMod(com.obrolio.stellarascent.universe.ProceduralUniverse.mix(seed
					+ i * 7146057691288625177L), 32);
			// Each pillar is previewed as a stack of 8-block cubes with all six faces.
			for (int y = 0; y < (height + 7) / 8; y++) {
				// Stacks start at y 64.
				int py = 64 + y * 8;
				for (int face = 0; face < 6; face++) {
					out.add(new StructurePreview.Face(x, py, z, face, 0x1A1023, 8));
				}
			}
		}
		return java.util.List.copyOf(out);
	}

	/** Scans along the player's look direction without capturing pieces. */
	public static CompoundTag nearby(ServerPlayer player) {
		return nearby(player, false);
	}

	/** Scans along the player's look direction, attaching the pieces when capture is set. */
	public static CompoundTag nearby(ServerPlayer player, boolean capture) {
		// Defaults to the look direction, a 96-block ray range and at most 48 blocks from the
		// player to the structure.
		return nearby(player, capture, player.getLookAngle(), 96.0, 48.0);
	}

	/** Finds the structure hit along the given direction, preferring loaded structures over cached distant ones. */
	public static CompoundTag nearby(ServerPlayer player, boolean capture, Vec3 direction,
			double range, double maxDistance) {
		HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
		if (habitat == null) return null;
		// A structure in loaded chunks answers first; the cache is only consulted when that scan
		// finds nothing.
		CompoundTag resident = LoadedStructureScans.nearby(player, habitat, capture, direction, range, maxDistance);
		if (resident != null) return resident;
		// The block hit along the ray must lie inside a cached piece for that preview to count.
		BlockPos hit = LoadedStructureScans.aimedBlock(player, habitat, false, direction, range);
		if (hit == null) return null;
		int layer = habitat.end() ? 2 : habitat.inner() ? 1 : 0;
		CubeSurface.Face face = habitat.frame().patch().face();
		BlockPos at = habitat.source(player.position());
		double best = Double.POSITIVE_INFINITY;
		Summary selected = null;
		Key selectedKey = null;
		double cx = 0, cy = 0, cz = 0;
		for (var entry : cache.entrySet()) {
			Key key = entry.getKey();
			Summary summary = entry.getValue();
			if (key.planet() != habitat.planet() || key.face() != face || key.layer() != layer
					|| summary.pieces().isEmpty()) continue;
			// Each piece is a cube of side size, with half-open bounds on every axis.
			boolean touched = summary.pieces().stream().anyMatch(piece -> hit.getX() >= piece.x()
					&& hit.getX() < piece.x() + piece.size() && hit.getY() >= piece.y()
					&& hit.getY() < piece.y() + piece.size() && hit.getZ() >= piece.z()
					&& hit.getZ() < piece.z() + piece.size());
			if (!touched) continue;
			// The bounding box of all pieces, used for distance and centre.
			int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
			int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
			for (StructurePreview.Face piece : summary.pieces()) {
				minX = Math.min(minX, piece.x()); minY = Math.min(minY, piece.y()); minZ = Math.min(minZ, piece.z());
				maxX = Math.max(maxX, piece.x() + piece.size()); maxY = Math.max(maxY, piece.y() + piece.size());
				maxZ = Math.max(maxZ, piece.z() + piece.size());
			}
			// Per-axis gap to the box, zero inside it; with minX 100 and maxX 140, x 90 and x 150
			// both give 10, while x 120 gives 0.
			double dx = Math.max(minX - Math.min(at.getX(), minX), Math.max(0, at.getX() - maxX));
			double dz = Math.max(minZ - Math.min(at.getZ(), minZ), Math.max(0, at.getZ() - maxZ));
			double dy = Math.max(minY - Math.min(at.getY(), minY), Math.max(0, at.getY() - maxY));
			double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
			// The closest box within maxDistance wins; on a tie the entry found first is kept.
			if (distance > maxDistance || distance >= best) continue;
			best = distance;
			selected = summary;
			selectedKey = key;
			cx = (minX + maxX) * .5; cy = (minY + maxY) * .5; cz = (minZ + maxZ) * .5;
		}
		if (selected == null) return null;
		CompoundTag scan = LoadedStructureScans.record(player, habitat, selected.kind(), cx, cy, cz, best,
				selected.pieces().size());
		if (capture) StructureSurvey.attach(scan, selected.pieces());
		return scan;
	}

	/**
	 * Seeds a random source with the chunk's large-feature seed and draws a weighted structure
	 * from the set. If the draw fails to generate a valid start, it removes that entry and draws
	 * again from the rest. The first valid start becomes preview pieces, and an empty summary is
	 * returned if none succeeds.
	 */
	private static Summary sample(Source source, Candidate candidate,
			net.minecraft.world.level.ChunkPos pos) {
		ArrayList<StructureSet.StructureSelectionEntry> entries = new ArrayList<>(candidate.set.structures());
		net.minecraft.world.level.levelgen.WorldgenRandom random =
				new net.minecraft.world.level.levelgen.WorldgenRandom(
						new net.minecraft.world.level.levelgen.LegacyRandomSource(0L));
		random.setLargeFeatureSeed(source.seed, pos.x, pos.z);
		while (!entries.isEmpty()) {
			int total = entries.stream().mapToInt(StructureSet.StructureSelectionEntry::weight).sum();
			// Walks the weights until the roll goes negative: with weights 3 and 1, roll 2 picks
			// entry 0 and roll 3 picks entry 1; a single entry skips the random call.
			int roll = entries.size() == 1 ? 0 : random.nextInt(total), chosen = 0;
			while ((roll -= entries.get(chosen).weight()) >= 0) chosen++;
			StructureSet.StructureSelectionEntry selected = entries.remove(chosen);
			Structure structure = selected.structure().value();
			var generator = source.generator;
			StructureStart start = structure.generate(source.registries, generator,
					generator.getBiomeSource(), source.random, source.templates, source.seed, pos, 0,
					source.height, structure.biomes()::contains);
			if (!start.isValid()) continue;
			String kind = selected.structure().unwrapKey().map(key -> key.location().toString())
					.orElse(candidate.key.set);
			net.minecraft.world.level.levelgen.structure.BoundingBox bounds = start.getBoundingBox();
			// On the nether layer, a start that dips below y 1 is raised; otherwise it is lowered
			// so its top is at most 94, but never so far that its bottom goes below 1. For
			// example, minY 30 and maxY 100 give a shift of -6.
			int shift = candidate.key.layer == 1
					? Math.max(1 - bounds.minY(), Math.min(0, 94 - bounds.maxY())) : 0;
			return new Summary(kind, StructurePreview.sample(start, source.registries, generator,
					source.random, source.height, source.seed, source.dimension, shift));
		}
		return new Summary(candidate.key.set, List.of());
	}
	private EndStructureHorizon() {}
}
