// Plain stand-in for Minecraft's net.minecraft.world.level.Level: only what this project calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.BlockCapability;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, TRIGGER }

    public final boolean isClientSide;
    public final RandomSource random;
    protected final LevelData levelData;
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final RegistryAccess registryAccess;
    private final WorldBorder worldBorder = new WorldBorder();
    private final DamageSources damageSources = new DamageSources();
    private final TickRateManager tickRateManager = new TickRateManager();
    private final net.minecraft.world.item.crafting.RecipeManager recipeManager = new net.minecraft.world.item.crafting.RecipeManager();
    private final LevelLightEngine lightEngine = new LevelLightEngine(this);
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    protected final Map<UUID, Entity> entities = new LinkedHashMap<>();
    protected float rainLevel;
    protected float thunderLevel;

    protected Level(LevelData levelData, ResourceKey<Level> dimension, RegistryAccess registryAccess, DimensionType dimensionType, boolean isClientSide, RandomSource random) {
        this.levelData = levelData; this.dimension = dimension; this.registryAccess = registryAccess; this.dimensionType = dimensionType; this.isClientSide = isClientSide; this.random = random;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public DimensionType dimensionType() { return dimensionType; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public MinecraftServer getServer() { return null; }
    public LevelData getLevelData() { return levelData; }
    public WorldBorder getWorldBorder() { return worldBorder; }
    public TickRateManager tickRateManager() { return tickRateManager; }
    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() { return recipeManager; }
    public DamageSources damageSources() { return damageSources; }
    public LevelLightEngine getLightEngine() { return lightEngine; }
    public <T> HolderLookup<T> holderLookup(ResourceKey<? extends Registry<? extends T>> key) { return registryAccess.lookupOrThrow(key); }
    public Difficulty getDifficulty() { return levelData.getDifficulty(); }
    public abstract GameRules getGameRules();
    public RandomSource getRandom() { return random; }
    public boolean isClientSide() { return isClientSide; }
    @Override public int getHeight() { return dimensionType.height(); }
    @Override public int getMinBuildHeight() { return dimensionType.minY(); }

    // ---- time and weather
    @Override public long getGameTime() { return levelData.getGameTime(); }
    public long getDayTime() { return levelData.getDayTime(); }
    @Override public long dayTime() { return levelData.getDayTime(); }
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) { return new DifficultyInstance(getDifficulty(), getDayTime(), getChunkAt(pos).getInhabitedTime(), getMoonBrightness()); }
    /**
     * Uses the day time in every dimension; Minecraft puts a dimension type's fixed time in its
     * place.
     */
    public float getTimeOfDay(float partialTick) { double d = frac(getDayTime() / 24000.0 - 0.25); double e = 0.5 - Math.cos(d * Math.PI) / 2.0; return (float) (d * 2.0 + e) / 3.0F; }
    public float getSunAngle(float partialTick) { return getTimeOfDay(partialTick) * (float) (Math.PI * 2); }
    public int getSkyDarken() {
        double g = 1.0 - (Math.cos(getTimeOfDay(1.0F) * Math.PI * 2) * 2.0 + 0.5);
        g = 1.0 - Math.max(0.0, Math.min(1.0, g));
        g *= 1.0 - rainLevel * 5.0 / 16.0;
        // Raw thunder level; Minecraft scales thunder by rain first, so here thunder darkens even
        // a dry sky.
        g *= 1.0 - thunderLevel * 5.0 / 16.0;
        return (int) ((1.0 - g) * 11.0);
    }
    public boolean isDay() { return !dimensionType.hasFixedTime() && getSkyDarken() < 4; }
    /**
     * Returns the current level whatever partialTick is; Minecraft blends from the previous tick's
     * level.
     */
    public float getRainLevel(float partialTick) { return rainLevel; }
    public void setRainLevel(float level) { rainLevel = Math.max(0.0F, Math.min(1.0F, level)); }
    public void setThunderLevel(float level) { thunderLevel = Math.max(0.0F, Math.min(1.0F, level)); }
    /**
     * Runs the tick directly; Minecraft turns anything it throws into a crash report naming the
     * entity.
     */
    public <T extends Entity> void guardEntityTick(java.util.function.Consumer<T> tick, T entity) { tick.accept(entity); }
    /** Sounds played only on this side; nothing is heard here. */
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}
    public boolean isRaining() { return rainLevel > 0.2F; }
    /** Rain falls on a block that sees the sky while it rains. */
    /** The sky is seen where its light is full and no sub-level hangs over the position (Sable's check, as its mixin adds it). */
    @Override public boolean canSeeSky(BlockPos pos) { return LevelAccessor.super.canSeeSky(pos) && !dev.ryanhcode.sable.mixinhelpers.entity.sublevels_block_sky.SubLevelsBlockSkyMixinHelper.checkSkyWithSublevels(this, pos); }
    /**
     * The biome's precipitation is not checked, so snowy and dry biomes count as raining here,
     * unlike in Minecraft.
     */
    public boolean isRainingAt(BlockPos pos) { return isRaining() && canSeeSky(pos) && getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, pos).getY() <= pos.getY(); }
    public boolean isThundering() { return dimensionType.hasSkyLight() && !dimensionType.hasCeiling() && thunderLevel * rainLevel > 0.9F; }
    private static double frac(double v) { return v - Math.floor(v); }

    // ---- chunks and blocks
    public LevelChunk getChunk(int x, int z) {
        LevelChunk chunk = chunks.get(ChunkPos.asLong(x, z));
        if (chunk != null) return chunk;
        chunk = makeChunk(new ChunkPos(x, z));
        LevelChunk made = chunks.putIfAbsent(ChunkPos.asLong(x, z), chunk);
        if (made != null) return made;
        if (this instanceof ServerLevel server) chunk.registerTickContainerInLevel(server);
        return chunk;
    }
    /** A new chunk for the position: empty here; a server level generates it. */
    protected LevelChunk makeChunk(ChunkPos pos) { return new LevelChunk(this, pos); }
    /**
     * Status and load are ignored; Minecraft gives null for an absent chunk when load is false.
     */
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) { return getChunk(x, z); }
    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    public LevelChunk getChunk(BlockPos pos) { return getChunkAt(pos); }
    protected int chunkCount() { return chunks.size(); }
    public Collection<LevelChunk> loadedChunks() { return chunks.values(); }
    public LevelChunk loadedChunk(long pos) { return chunks.get(pos); }
    /** Every chunk of the stand-in level loads on demand, so each one counts as present. */
    @Override public boolean hasChunk(int x, int z) { return true; }
    public boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos); }
    public boolean isInWorldBounds(BlockPos pos) { return !isOutsideBuildHeight(pos) && worldBorder.isWithinBounds(pos); }

    /** Reads load the chunk, as the host does. */
    @Override public BlockState getBlockState(BlockPos pos) { return isOutsideBuildHeight(pos) ? Blocks.AIR.defaultBlockState() : getChunkAt(pos).getBlockState(pos); }
    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { LevelChunk c = isOutsideBuildHeight(pos) ? null : chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4)); return c == null ? null : c.getBlockEntity(pos); }

    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) { return setBlock(pos, state, flags); }
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        LevelChunk chunk = getChunkAt(pos);
        BlockState old = chunk.setBlockState(pos, state, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if (old == null) return false;
        boolean moved = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        if (!isClientSide) old.onRemove(this, pos, state, moved);
        if (state.hasBlockEntity()) {
            BlockEntity be = chunk.getBlockEntity(pos);
            if (be == null || !be.getType().isValid(state)) {
                be = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                if (be != null) setBlockEntity(be);
            } else be.setBlockState(state);
        }
        if (!isClientSide) state.onPlace(this, pos, old, moved);
        // Only neighbour notices follow the change: unlike Minecraft, neighbouring shapes are not
        // updated and clients are not sent it.
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(pos, old.getBlock());
        return true;
    }
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }
    public boolean removeBlock(BlockPos pos, boolean isMoving) { return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0)); }
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) { return destroyBlock(pos, dropBlock, null); }
    /** Breaks the block; with drops, its loot falls as item entities at the block's centre (the breaker's main-hand item is the tool). */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock && this instanceof ServerLevel server) {
            // Minecraft uses an empty stack as the tool, so main-hand enchantments change drops
            // only here.
            ItemStack tool = entity instanceof LivingEntity living ? living.getMainHandItem() : ItemStack.EMPTY;
            // Drops spawn exactly at the centre and the doTileDrops rule is not checked; Minecraft
            // pops them at a random offset.
            for (ItemStack drop : Block.getDrops(state, server, pos, getBlockEntity(pos), entity, tool))
                if (!drop.isEmpty()) addFreshEntity(new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, drop));
        }
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
    }
    public boolean mayInteract(Player player, BlockPos pos) { return true; }
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) { return capability.getCapability(this, pos, getBlockState(pos), getBlockEntity(pos), context); }
    /** Whether the state's collision shape at the position is free of entities. */
    public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) {
        VoxelShape shape = state.getCollisionShape(this, pos, context);
        return shape.isEmpty() || isUnobstructed(null, shape.move(pos.getX(), pos.getY(), pos.getZ()));
    }
    public boolean isUnobstructed(Entity except, VoxelShape shape) {
        if (shape.isEmpty()) return true;
        AABB box = shape.bounds();
        // Every entity obstructs, by bounds; Minecraft skips entities that don't block building,
        // such as dropped items, and tests exact shapes.
        for (Entity e : entities.values()) if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box)) return false;
        return true;
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (isOutsideBuildHeight(pos)) return;
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        BlockEntity old = getChunkAt(pos).putBlockEntity(blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
        blockEntity.onLoad();
    }
    public void removeBlockEntity(BlockPos pos) { LevelChunk c = isOutsideBuildHeight(pos) ? null : chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4)); BlockEntity be = c == null ? null : c.getBlockEntity(pos); if (be != null) { c.removeBlockEntity(pos); be.setRemoved(); } }
    /** Every loaded block entity, in no fixed order. */
    public List<BlockEntity> blockEntities() { List<BlockEntity> out = new ArrayList<>(); for (LevelChunk c : chunks.values()) out.addAll(c.getBlockEntities().values()); return out; }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}
    /**
     * Neighbours are told at once in Direction order; Minecraft queues notices west, east, down,
     * up, north, south.
     */
    public void updateNeighborsAt(BlockPos pos, Block block) { for (Direction d : Direction.values()) neighborChanged(pos.relative(d), block, pos); }
    public void neighborChanged(BlockPos pos, Block block, BlockPos fromPos) { if (!isClientSide) getBlockState(pos).handleNeighborChanged(this, pos, block, fromPos, false); }

    public int getSignal(BlockPos pos, Direction direction) { BlockState s = getBlockState(pos); int i = s.getSignal(this, pos, direction); return s.isRedstoneConductor(this, pos) ? Math.max(i, getDirectSignalTo(pos)) : i; }
    public int getDirectSignal(BlockPos pos, Direction direction) { return getBlockState(pos).getDirectSignal(this, pos, direction); }
    public int getDirectSignalTo(BlockPos pos) { int i = 0; for (Direction d : Direction.values()) i = Math.max(i, getDirectSignal(pos.relative(d), d)); return i; }
    public boolean hasNeighborSignal(BlockPos pos) { return getBestNeighborSignal(pos) > 0; }
    public int getBestNeighborSignal(BlockPos pos) { int i = 0; for (Direction d : Direction.values()) i = Math.max(i, getSignal(pos.relative(d), d)); return i; }

    public int getSeaLevel() { return 63; }
    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) { return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ()); }

    // ---- light (sky light from an open column above, block light spread from the blocks that emit it)
    @Override public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.BLOCK) return blockLight(pos);
        return !dimensionType.hasSkyLight() ? 0 : LevelAccessor.super.getBrightness(layer, pos);
    }

    /**
     * Block light as the host's light engine spreads it: an emitter's level falls by one for each block it enters (by the block's
     * light dimming where that is more) and does not enter opaque blocks; it spreads through loaded chunks only. Searched back
     * from the position, nearest first, as far as a brighter emitter could still be.
     */
    private int blockLight(BlockPos pos) {
        int best = getBlockState(pos).getLightEmission();
        byte[] reached = new byte[29 * 29 * 29];
        List<List<BlockPos>> rings = new ArrayList<>();
        for (int i = 0; i < 15; i++) rings.add(new ArrayList<>());
        rings.get(0).add(pos);
        reached[lightIndex(pos, pos)] = 1;
        for (int lost = 0; lost < 15 - best; lost++) {
            for (BlockPos at : rings.get(lost)) {
                if (reached[lightIndex(pos, at)] != lost + 1) continue;
                BlockState state = getBlockState(at);
                best = Math.max(best, state.getLightEmission() - lost);
                // Only light dimming limits the spread; Minecraft also stops light between faces
                // whose occlusion shapes meet, as at slabs and stairs.
                int next = lost + Math.max(1, state.getLightBlock(this, at));
                if (next >= 15 - best) continue;
                for (Direction d : Direction.values()) {
                    BlockPos to = at.relative(d);
                    if (Math.abs(to.getX() - pos.getX()) > 14 || Math.abs(to.getY() - pos.getY()) > 14 || Math.abs(to.getZ() - pos.getZ()) > 14
                            || isOutsideBuildHeight(to) || !chunks.containsKey(ChunkPos.asLong(to.getX() >> 4, to.getZ() >> 4))) continue;
                    int i = lightIndex(pos, to);
                    if (reached[i] != 0 && reached[i] <= next + 1) continue;
                    reached[i] = (byte) (next + 1);
                    rings.get(next).add(to);
                }
            }
        }
        return best;
    }
    private static int lightIndex(BlockPos from, BlockPos at) { return ((at.getX() - from.getX() + 14) * 29 + at.getY() - from.getY() + 14) * 29 + at.getZ() - from.getZ() + 14; }
    public int getMaxLocalRawBrightness(BlockPos pos) { return getRawBrightness(pos, getSkyDarken()); }

    @Override public Holder<Biome> getNoiseBiome(int x, int y, int z) { return getChunk(x >> 2, z >> 2).getNoiseBiome(x, y, z); }
    /**
     * Takes the containing cell's biome directly; Minecraft's biome manager jitters among nearby
     * cells by seed.
     */
    public Holder<Biome> getBiome(BlockPos pos) { return getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2); }

    // ---- entities
    public boolean addFreshEntity(Entity entity) { entities.put(entity.getUUID(), entity); return true; }
    public Entity getEntity(int id) { for (Entity e : entities.values()) if (e.getId() == id) return e; return null; }
    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> out = new ArrayList<>();
        // Parts of multipart entities are not returned; Minecraft adds each matching part as well.
        for (Entity e : List.copyOf(entities.values())) if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && predicate.test(e)) out.add(e);
        return out;
    }
    public <T extends Entity> List<T> getEntities(net.minecraft.world.level.entity.EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : List.copyOf(entities.values())) { T t = test.tryCast(e); if (t != null && !e.isRemoved() && e.getBoundingBox().intersects(box) && predicate.test(t)) out.add(t); }
        return out;
    }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : List.copyOf(entities.values())) if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box) && predicate.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }
    public abstract List<? extends Player> players();
    public boolean hasNearbyAlivePlayer(double x, double y, double z, double range) {
        for (Player p : players()) if (!p.isSpectator() && p.isAlive() && p.distanceToSqr(x, y, z) < range * range) return true;
        return false;
    }
    public Player getPlayerByUUID(UUID id) { for (Player p : players()) if (p.getUUID().equals(id)) return p; return null; }
    public Player getNearestPlayer(Entity entity, double maxDistance) {
        Player best = null; double bestSq = Double.MAX_VALUE;
        for (Player p : players()) { double d = p.distanceToSqr(entity); if ((maxDistance < 0 || d < maxDistance * maxDistance) && d < bestSq && !p.isSpectator()) { best = p; bestSq = d; } }
        return best;
    }
    public boolean noCollision(AABB box) { return noCollision(null, box); }
    /**
     * Only blocks count, by shape bounds; Minecraft tests exact shapes and also hard-colliding
     * entities and the world border.
     */
    public boolean noCollision(Entity entity, AABB box) {
        for (int x = (int) Math.floor(box.minX); x <= (int) Math.floor(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY); y <= (int) Math.floor(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ); z <= (int) Math.floor(box.maxZ); z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    var shape = getBlockState(p).getCollisionShape(this, p);
                    if (!shape.isEmpty() && shape.bounds().move(p).intersects(box)) return false;
                }
        return true;
    }

    // ---- effects the stand-in does not draw or play
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player except, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void broadcastEntityEvent(Entity entity, byte event) {}

    /** Breaks the blocks in reach of the blast, weaker blocks farther out, as the ray walk of the host does on average. */
    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        // Every interaction but NONE destroys blocks; Minecraft consults mobGriefing for MOB and
        // only triggers blocks for TRIGGER.
        Explosion explosion = new Explosion(this, source, x, y, z, radius, interaction != ExplosionInteraction.NONE);
        explosion.explode();
        return explosion;
    }

    /** Walks the ray in short steps and stops in the first block whose shape bounds hold the point, or in a fluid when fluids count. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo(), d = to.subtract(from);
        double len = d.length();
        // Sampling every 0.05 blocks can skip thin shapes and corners and tests bounds; Minecraft
        // walks each crossed block against exact shapes.
        for (double t = 0; t <= len; t += 0.05) {
            Vec3 at = from.add(d.scale(len == 0 ? 0 : t / len));
            BlockPos p = BlockPos.containing(at);
            VoxelShape shape = context.getBlockShape(getBlockState(p), this, p);
            // The face given points back along the ray, not the face struck, and fluid fills its
            // block, unlike Minecraft.
            if (!shape.isEmpty() && shape.bounds().move(p).contains(at) || context.fluidHits() && !getFluidState(p).isEmpty())
                return new BlockHitResult(at, Direction.getNearest(-d.x, -d.y, -d.z), p, false);
        }
        // This miss faces along the ray; Minecraft's miss faces back toward its start.
        return BlockHitResult.miss(to, Direction.getNearest(d.x, d.y, d.z), BlockPos.containing(to));
    }

    @Override public void close() throws java.io.IOException {}
}
