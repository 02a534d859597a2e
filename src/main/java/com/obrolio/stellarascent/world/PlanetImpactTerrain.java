/*
 * Carves impact craters into a planet's body sub-level a little at a time during server ticks, and
 * estimates a planet's material mix from sampled block states. Each tick picks one overworld
 * player in rotation, finds the craters on that player's planet and advances at most one
 * unfinished crater through process. process walks the crater's columns, digs each one down to a
 * floor and refills the bottom layers with deposit or antimatter ore. Progress lives in per-crater
 * Work objects cached per sub-level and is copied into the sub-level's user data tag after each
 * step, so carving resumes after a reload.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.physics.PlanetBodyFrame;
import com.obrolio.stellarascent.physics.PlanetSubLevels;
import com.obrolio.stellarascent.universe.AntimatterDistribution;
import com.obrolio.stellarascent.universe.AtmosphericEntry;
import com.obrolio.stellarascent.universe.CelestialImpacts;
import com.obrolio.stellarascent.universe.ImpactMaterial;
import com.obrolio.stellarascent.universe.ImpactRuntime;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.universe.UniverseSavedData;
import com.obrolio.stellarascent.universe.UniverseTravel;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.EmbeddedPlotLevelAccessor;

import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "stellarascent")
public final class PlanetImpactTerrain {
    /**
     * Key of the compound in the sub-level's user data that holds one saved Work tag per crater,
     * stored under the crater id as a decimal string.
     */
    private static final String TAG = "StellarImpactTerrainV1";
    /**
     * Live Work per sub-level and crater id; weak keys let an entry go once its sub-level object
     * is no longer referenced elsewhere, while the saved tag stays the durable copy.
     */
    private static final Map<ServerSubLevel, Map<Long, Work>> WORK = new WeakHashMap<>();

    /**
     * Resumable carving state for one crater: done marks finished column indices of the shape,
     * cursor is the next index to search, current is the column being dug or -1, radius is the
     * next height to write on that column and floor is its fill level.
     */
    private static final class Work {
        final CraterShape shape;
        final BitSet done;
        int cursor, current = -1, floor, radius, completed, antimatterLeft;
        boolean announced;

        Work(CelestialImpacts.Crater crater, CompoundTag tag) {
            shape = new CraterShape(crater);
            done = BitSet.valueOf(tag.getLongArray("Done"));
            // floorMod keeps a stale or negative cursor in range, and max(1, ...) avoids a
            // division by zero when the shape has no columns.
            cursor = Math.floorMod(tag.getInt("Cursor"), Math.max(1, shape.size()));
            current = tag.contains("Current") ? tag.getInt("Current") : -1;
            // A saved column index beyond the shape is discarded, which forces a fresh search.
            if (current >= shape.size()) current = -1;
            // completed is rebuilt from the bitset rather than saved, so it matches done after a
            // load.
            floor = tag.getInt("Floor"); radius = tag.getInt("Radius"); completed = done.cardinality();
            announced = tag.getBoolean("Announced");
            // A saved antimatter budget is clamped to 0..2; a crater without saved state starts
            // from the crater's own antimatter count.
            antimatterLeft = tag.contains("AntimatterLeft") ? Math.clamp(tag.getInt("AntimatterLeft"), 0, 2) : crater.antimatter();
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putLongArray("Done", done.toLongArray());
            tag.putInt("Cursor", cursor);
            tag.putInt("Current", current);
            tag.putInt("Floor", floor);
            tag.putInt("Radius", radius);
            tag.putInt("AntimatterLeft", antimatterLeft);
            tag.putBoolean("Announced", announced);
            return tag;
        }

        /**
         * Needs current to hold a valid column index; it marks that column done, counts it and
         * returns the Work to search mode.
         */
        void finish() {
            done.set(current);
            completed++;
            current = -1;
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        ServerLevel level = event.getServer().overworld();
        if (UniverseRegistry.catalog() == null || level.players().isEmpty()) return;
        ServerPlayer player = level.players().get(Math.floorMod((int) level.getGameTime(), level.players().size()));
        int planet = UniverseTravel.planet(player);
        UniverseRegistry.Entry entry = UniverseRegistry.entry(planet);
        if (!ImpactRuntime.alive(entry.system(), entry.body())) return;
        ServerSubLevel body = PlanetSubLevels.body(level, planet);
        if (body == null || body.isRemoved()) return;
        // Only craters whose body matches this planet's body in its system are carved here.
        List<CelestialImpacts.Crater> craters = UniverseSavedData.get(level).impacts(entry.system()).craters().stream()
                .filter(c -> c.body() == entry.body()).toList();
        if (craters.isEmpty()) return;

        Map<Long, Work> jobs = WORK.computeIfAbsent(body, k -> new HashMap<>());
        // The compound is put back into the user tag below after each step, which also covers the
        // case where it did not exist yet.
        CompoundTag stored = body.getUserDataTag().getCompound(TAG);
        // The starting crater also rotates with game time, so craters take turns instead of the
        // first one always going first.
        int first = Math.floorMod((int) level.getGameTime(), craters.size());
        // Wall-time limit of 1.5 ms for this tick's carving, checked inside process alongside its
        // block budgets.
        long deadline = System.nanoTime() + 1_500_000L;
        // Looks at up to eight craters from the starting one and skips finished ones, but
        // processes and saves only the first unfinished crater it meets, then stops.
        for (int i = 0; i < Math.min(8, craters.size()); i++) {
            CelestialImpacts.Crater crater = craters.get((first + i) % craters.size());
            String key = Long.toString(crater.id());
            // Work is built from the saved tag only on first use; later ticks reuse the cached
            // object.
            Work work = jobs.computeIfAbsent(crater.id(), k -> new Work(crater, stored.getCompound(key)));
            if (work.completed >= work.shape.size()) continue;
            process(level, body, planet, crater, work, deadline);
            stored.put(key, work.save());
            CompoundTag userTag = body.getUserDataTag();
            userTag.put(TAG, stored);
            body.setUserDataTag(userTag);
            break;
        }
    }

    /**
     * Advances one crater until a budget runs out: 2048 block reads, 96 writes, 96 column searches
     * or the deadline. In search mode it takes the next unfinished column, finds its ground and
     * sets floor and radius; in dig mode each pass moves one height down the current column.
     */
    private static void process(ServerLevel level, ServerSubLevel body, int planet, CelestialImpacts.Crater crater,
            Work work, long deadline) {
        int reads = 0, writes = 0, searches = 0;
        EmbeddedPlotLevelAccessor accessor = body.getPlot().getEmbeddedLevelAccessor();
        while (reads < 2048 && writes < 96 && searches < 96 && System.nanoTime() < deadline) {
            if (work.current < 0) {
                int index = work.cursor;
                // The cursor wraps around the shape, so columns skipped for now are retried on a
                // later pass.
                work.cursor = (index + 1) % work.shape.size();
                searches++;
                if (work.done.get(index)) continue;
                CraterShape.Column c = work.shape.column(index);
                // Columns shallower than 0.75 blocks are marked done without any edits.
                if (c.depth() < 0.75) {
                    work.current = index;
                    work.finish();
                    continue;
                }
                BlockPos surface = FaceTileStreamer.loadedSurface(body, planet, PhysicalCube.Face.values()[ c.face().ordinal()], c.u(), c.v());
                // The surface here is not loaded; the column stays undone and comes back when the
                // cursor wraps.
                if (surface == null) continue;
                // top is the surface height along the face's local axis; digging later starts
                // there, so anything above the ground on this column is cleared too.
                int top = (int) c.face().localY(surface.getX(), surface.getY(), surface.getZ());
                int r = top;
                BlockPos ground = surface;
                // Walk down until the first solid, full, non-plant block.
                while (r > Math.max(Math.abs(c.u()), Math.abs(c.v()))) {
                    BlockState state = accessor.getBlockState(ground);
                    reads++;
                    if (!state.isAir() && state.getFluidState().isEmpty()
                            && !state.is(BlockTags.LOGS)
                            && !state.is(BlockTags.LEAVES)
                            && state.isCollisionShapeFullBlock(level, com.obrolio.stellarascent.physics.PlanetBodyFrame.toPlot(body, ground)))
                        break;
                    // Next position one step lower on the column, rebuilt in body coordinates from
                    // the face basis.
                    ground = new BlockPos((int) c.face().x(c.u(), --r, c.v()),
                            (int) c.face().y(c.u(), r, c.v()),
                            (int) c.face().z(c.u(), r, c.v()));
                    // An unloaded chunk ends the walk, leaving r at the last height reached.
                    if (body.getPlot().getChunk(body.getPlot().toLocal(new ChunkPos(com.obrolio.stellarascent.physics.PlanetBodyFrame.toPlot(body, ground)))) == null) break;
                }
                // The floor is the ground height minus the rounded-up depth, but never below
                // max(|u|, |v|). For u=10, v=-20, ground r=100 and depth 3.2 it is max(20, 96) =
                // 96.
                work.floor = Math.max(Math.max(Math.abs(c.u()), Math.abs(c.v())), r - (int) Math.ceil(c.depth()));
                work.radius = top;
                work.current = index;
                // Effects and the chat message run once per crater, when its first column enters
                // dig mode, and the flag is saved with the Work.
                if (!work.announced) {
                    Vec3 normal = crater.direction();
                    // The crater direction is scaled by 192 divided by AtmosphericEntry.radius of
                    // that direction, giving the body-local point that picks the face and surface
                    // for the effects.
                    double factor = 192.0 / AtmosphericEntry.radius(normal);
                    Vec3 center = normal.scale(factor);
                    PhysicalCube.Face face = PhysicalCube.faceLocal(center.x, center.y, center.z);
                    FaceOrientation basis = FaceOrientation.values()[face.ordinal()];
                    BlockPos impact = FaceTileStreamer.loadedSurface(body, planet, face,
                            (int) basis.localX(center.x, center.y, center.z), (int) basis.localZ(center.x, center.y, center.z));
                    // If the impact point's surface is not loaded, the effects use the current
                    // column's surface instead; the point is lifted two blocks against the face's
                    // gravity and converted to world coordinates.
                    Vec3 point = com.obrolio.stellarascent.physics.PlanetBodyFrame.toWorld(body, Vec3Center(impact == null ? surface : impact)
                            .add(Vec3.atLowerCornerOf(face.gravity().getOpposite().getNormal()).scale(2.0)));
                    level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, point.x, point.y, point.z, 1, 0.0, 0.0, 0.0, 0.0);
                    level.sendParticles(ParticleTypes.FLASH, point.x, point.y, point.z, 3, 2.0, 2.0, 2.0, 0.0);
                    level.sendParticles(ParticleTypes.EXPLOSION, point.x, point.y, point.z,
                            24, crater.radius() * 0.35, 2.0, crater.radius() * 0.35, 0.05);
                    level.playSound(null, point.x, point.y, point.z, SoundEvents.GENERIC_EXPLODE, SoundSource.BLOCKS, 8.0F, 0.65F);
                    // Only players whose current planet is this one get the message.
                    for (ServerPlayer p : level.players())
                        if (UniverseTravel.planet(p) == planet)
                            p.sendSystemMessage(Component.literal("Impact on " + UniverseRegistry.entry(planet).spec().name()
                                    + ": " + face + " face, local " + (int) center.x + ", " + (int) center.y + ", "
                                    + (int) center.z + "; crater radius " + (int) crater.radius() + " blocks."));
                    work.announced = true;
                }
            }
            CraterShape.Column c = work.shape.column(work.current);
            FaceOrientation f = c.face();
            int r = work.radius;
            // Digging ends two layers below the floor, and the climate sample then records floor +
            // 1 and the material color for this column's tile. With floor 96 the writes happen at
            // 96, 95 and 94, and the column finishes when radius reaches 93.
            if (r < work.floor - 2) {
                PlanetSurfaceData.get(level).updateClimateSample(planet, f.ordinal(), c.u(), c.v(),
                        work.floor + 1, crater.material().color());
                work.finish();
                continue;
            }
            BlockPos pos = new BlockPos((int) f.x(c.u(), r, c.v()), (int) f.y(c.u(), r, c.v()), (int) f.z(c.u(), r, c.v()));
            // Heights whose position falls in another face's region are skipped, so a column never
            // writes into a neighbouring face.
            if (PhysicalCube.faceLocal(pos.getX(), pos.getY(), pos.getZ()).ordinal() != f.ordinal()) {
                work.radius--;
                continue;
            }
            BlockPos plot = com.obrolio.stellarascent.physics.PlanetBodyFrame.toPlot(body, pos);
            // An unloaded chunk skips this height but still costs one read, so passing through
            // unloaded chunks also uses up the budget.
            if (body.getPlot().getChunk(body.getPlot().toLocal(new ChunkPos(plot))) == null) { work.radius--; reads++; continue; }
            reads++;
            BlockState old = accessor.getBlockState(pos);
            int centerU = CraterShape.centerU(crater, f), centerV = CraterShape.centerV(crater, f);
            // Antimatter is possible only at or below the floor while budget remains; craterCell
            // decides from crater id, face, column position, the crater center on this face, its
            // rounded-up radius and the remaining count.
            boolean antimatter = r <= work.floor && work.antimatterLeft > 0
                    && AntimatterDistribution.craterCell(crater.id(), f.ordinal(), c.u(), c.v(),
                    centerU, centerV, (int) Math.ceil(crater.radius()), work.antimatterLeft);
            // Heights above the floor become air; at or below it the block is antimatter ore or a
            // deposit sampled with a seed built from the crater id and block position.
            BlockState next = r > work.floor ? Blocks.AIR.defaultBlockState()
                    : antimatter ? ModBlocks.ANTIMATTER_ORE.get().defaultBlockState()
                    : deposit(crater.material().sample(crater.id() * 397L + pos.asLong()));
            // Below the floor, air stays air, so hollows under the crater are not filled; only the
            // floor layer itself is written even where it is empty.
            if (r < work.floor && old.isAir()) { work.radius--; continue; }
            // Only real changes count as writes and use up antimatter, so ore that is already in
            // place does not drain the budget.
            if (old != next) {
                accessor.setBlock(pos, next, 2, 8);
                writes++;
                if (antimatter) work.antimatterLeft--;
            }
            work.radius--;
        }
    }

    private static Vec3 Vec3Center(BlockPos pos) {
        return Vec3.atCenterOf(pos);
    }

    /**
     * Maps a sampled element to the vanilla ore block placed in crater floors; ROCK and any
     * element without a case become stone.
     */
    public static BlockState deposit(ImpactMaterial.Element element) {
        Block block = switch (element) {
            case IRON -> Blocks.IRON_ORE;
            case COPPER -> Blocks.COPPER_ORE;
            case GOLD -> Blocks.GOLD_ORE;
            case DIAMOND -> Blocks.DIAMOND_ORE;
            case REDSTONE -> Blocks.REDSTONE_ORE;
            case LAPIS -> Blocks.LAPIS_ORE;
            case EMERALD -> Blocks.EMERALD_ORE;
            case ICE -> Blocks.PACKED_ICE;
            default -> Blocks.STONE;
        };
        return block.defaultBlockState();
    }

    /**
     * Samples the given block states at a fixed stride, counts them by element and records the
     * resulting ImpactMaterial for the planet's body in the universe saved data.
     */
    public static void sampleComposition(ServerLevel level, int planet, net.minecraft.world.level.block.state.BlockState[] states) {
        if (UniverseRegistry.catalog() == null) return;
        UniverseRegistry.Entry entry = UniverseRegistry.entry(planet);
        double[] amounts = new double[ImpactMaterial.Element.values().length];
        int count = 0;
        // The stride spreads samples across the array: arrays under 8192 states are read in full,
        // while 10000 states give stride 2, so about 5000 are read.
        int stride = Math.max(1, states.length / 4096);
        // The starting offset depends on the planet, so different planets sample different
        // positions.
        for (int i = Math.floorMod(planet * 31, stride); i < states.length; i += stride) {
            BlockState s = states[i];
            // Null, air and fluid-bearing states are not counted.
            if (s == null || s.isAir() || !s.getFluidState().isEmpty()) continue;
            // Checks run in order, so the first matching ore tag or storage block decides; ice,
            // packed ice, blue ice and snow count as ICE, anything else as ROCK.
            ImpactMaterial.Element e = s.is(BlockTags.DIAMOND_ORES) || s.is(Blocks.DIAMOND_BLOCK) ? ImpactMaterial.Element.DIAMOND
                    : s.is(BlockTags.IRON_ORES) || s.is(Blocks.IRON_BLOCK) ? ImpactMaterial.Element.IRON
                    : s.is(BlockTags.COPPER_ORES) || s.is(Blocks.COPPER_BLOCK) ? ImpactMaterial.Element.COPPER
                    : s.is(BlockTags.GOLD_ORES) || s.is(Blocks.GOLD_BLOCK) ? ImpactMaterial.Element.GOLD
                    : s.is(BlockTags.REDSTONE_ORES) ? ImpactMaterial.Element.REDSTONE
                    : s.is(BlockTags.LAPIS_ORES) ? ImpactMaterial.Element.LAPIS
                    : s.is(BlockTags.EMERALD_ORES) ? ImpactMaterial.Element.EMERALD
                    : s.is(Blocks.ICE) || s.is(Blocks.PACKED_ICE) || s.is(Blocks.BLUE_ICE) || s.is(Blocks.SNOW_BLOCK)
                    ? ImpactMaterial.Element.ICE : ImpactMaterial.Element.ROCK;
            amounts[e.ordinal()]++;
            count++;
        }
        // Nothing is recorded when no solid state was sampled.
        if (count > 0) {
            UniverseSavedData data = UniverseSavedData.get(level);
            data.impacts(entry.system()).sampledMaterial(entry.body(), new ImpactMaterial(amounts), count);
            data.setDirty();
        }
    }

    private PlanetImpactTerrain() {
    }
}
