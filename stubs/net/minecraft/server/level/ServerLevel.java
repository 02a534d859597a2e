// Plain stand-in for Minecraft's net.minecraft.server.level.ServerLevel: only what this project calls.
package net.minecraft.server.level;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.LevelChunk;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.entity.raid.Raids;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.CustomSpawner;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.ticks.LevelTicks;
import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.TickPriority;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerLevelData serverLevelData;
    private final long seed;
    private final boolean tickTime;
    private final ServerChunkCache chunkSource;
    private final PersistentEntitySectionManager<Entity> entityManager = new PersistentEntitySectionManager<>();
    private final DimensionDataStorage dataStorage;
    private final StructureManager structureManager;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final LevelTicks<Block> blockTicks = new LevelTicks<>(pos -> getChunkSource().chunkMap.getDistanceManager().inEntityTickingRange(pos));
    private final Set<Long> forcedChunks = new HashSet<>();
    private final Raids raids;
    private long subTickCount;


    public ServerLevel(MinecraftServer server, Executor dispatcher, LevelStorageSource.LevelStorageAccess storage, ServerLevelData levelData,
            ResourceKey<Level> dimension, LevelStem stem, ChunkProgressListener progressListener, boolean isDebug, long seed,
            List<CustomSpawner> customSpawners, boolean tickTime, Object randomSequences) {
        super(levelData, dimension, server.registryAccess(), stem.type().value(), false, RandomSource.create(seed));
        this.server = server;
        this.serverLevelData = levelData;
        this.seed = seed;
        this.tickTime = tickTime;
        ChunkGenerator generator = stem.generator();
        NoiseGeneratorSettings noise = generator instanceof NoiseBasedChunkGenerator n ? n.generatorSettings().value() : NoiseGeneratorSettings.dummy();
        RandomState randomState = RandomState.create(noise, registryAccess().lookupOrThrow(Registries.NOISE), seed);
        this.chunkSource = new ServerChunkCache(this, generator, randomState, generator.createState(registryAccess().lookupOrThrow(Registries.STRUCTURE_SET), randomState, seed));
        this.dataStorage = new DimensionDataStorage(storage.getDimensionPath(dimension).resolve("data"), registryAccess());
        this.structureManager = new StructureManager(this);
        this.raids = dataStorage.computeIfAbsent(new SavedData.Factory<>(() -> new Raids(this), (tag, registries) -> new Raids(this)), "raids");
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public ServerLevel getLevel() { return this; }
    @Override public ServerLevelData getLevelData() { return serverLevelData; }
    @Override public long getSeed() { return seed; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    @Override public int getSeaLevel() { return chunkSource.getGenerator().getSeaLevel(); }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public StructureManager structureManager() { return structureManager; }
    public BiomeManager getBiomeManager() { return new BiomeManager(this, BiomeManager.obfuscateSeed(seed)); }
    @Override public GameRules getGameRules() { return server.getGameRules(); }
    /** The number of chunks made so far. */
    public int loadedChunkCount() { return chunkCount(); }

    // ---- time and weather
    public void setDayTime(long time) { serverLevelData.setDayTime(time); }
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        serverLevelData.setClearWeatherTime(clearTime);
        serverLevelData.setRainTime(weatherTime);
        serverLevelData.setThunderTime(weatherTime);
        serverLevelData.setRaining(raining);
        serverLevelData.setThundering(thundering);
        // The rain and thunder levels jump to full or zero at once here. The game's
        // setWeatherParameters only stores the weather and lets those levels ease toward it over
        // later ticks.
        rainLevel = raining ? 1.0F : 0.0F;
        thunderLevel = thundering ? 1.0F : 0.0F;
    }

    // ---- entities and players
    @Override public List<ServerPlayer> players() { return players; }
    @Override public boolean addFreshEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false)).isCanceled()) return false;
        if (entity instanceof ServerPlayer player && !players.contains(player)) players.add(player);
        boolean added = super.addFreshEntity(entity);
        if (added) chunkSource.addEntity(entity);
        return added;
    }
    public void addNewPlayer(ServerPlayer player) { addFreshEntity(player); }
    /** Adds the entity and its riders unless one of them is here already. */
    public boolean tryAddFreshEntityWithPassengers(Entity entity) {
        for (Entity e : entity.getSelfAndPassengers().toList()) if (entities.containsKey(e.getUUID())) return false;
        addFreshEntityWithPassengers(entity);
        return true;
    }
    public void addFreshEntityWithPassengers(Entity entity) { addFreshEntity(entity); for (Entity passenger : entity.getPassengers()) addFreshEntityWithPassengers(passenger); }
    public boolean addWithUUID(Entity entity) { return !entities.containsKey(entity.getUUID()) && addFreshEntity(entity); }
    public Entity getEntity(UUID id) { Entity e = entities.get(id); return e == null || e.isRemoved() ? null : e; }
    public Iterable<Entity> getAllEntities() { return List.copyOf(entities.values()); }
    /**
     * Each direct rider gets a full tick() here, and riders of riders get no tick at all. The game
     * instead gives each rider rideTick() and walks passengers to every depth.
     */
    public void tickNonPassenger(Entity entity) { tickOne(entity); for (Entity passenger : entity.getPassengers()) tickOne(passenger); }
    /** One entity's tick between the game bus's EntityTickEvent.Pre and Post; a cancelled Pre skips it. */
    private static void tickOne(Entity entity) { entity.tickCount++; if (EventHooks.fireEntityTickPre(entity).isCanceled()) return; entity.tick(); EventHooks.fireEntityTickPost(entity); }

    // ---- chunks
    /** Generates the chunk, except in Sable's sub-level plot area, whose chunks are made empty and never generated. */
    @Override protected net.minecraft.world.level.chunk.LevelChunk makeChunk(ChunkPos pos) {
        dev.ryanhcode.sable.api.sublevel.SubLevelContainer plots = dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(this);
        return plots != null && plots.inBounds(pos.x, pos.z) ? super.makeChunk(pos) : chunkSource.generate(pos);
    }
    /**
     * Only the set of forced chunks changes here and no ticket is added, so a forced chunk is not
     * kept loaded, unlike the game.
     */
    public boolean setChunkForced(int x, int z, boolean forced) { long key = ChunkPos.asLong(x, z); return forced ? forcedChunks.add(key) : forcedChunks.remove(key); }

    // ---- scheduled ticks and the level's own tick
    @Override public void scheduleTick(BlockPos pos, Block block, int delay) { getChunkAt(pos).getBlockTicks().schedule(new ScheduledTick<>(block, pos.immutable(), getGameTime() + delay, TickPriority.NORMAL, nextSubTickCount())); }
    public LevelTicks<Block> getBlockTicks() { return blockTicks; }

    /** One game tick: clocks and weather, the chunk tickets, due block ticks, block entity tickers, then entities; removed entities leave. */
    public void tick(BooleanSupplier hasTimeLeft) {
        // Unlike the game, this tick never checks for sleeping players, so sleeping does not skip
        // the night.
        serverLevelData.setGameTime(serverLevelData.getGameTime() + 1);
        if (tickTime && getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) serverLevelData.setDayTime(serverLevelData.getDayTime() + 1);
        advanceWeatherCycle();
        chunkSource.tick(hasTimeLeft, true);
        long now = getGameTime();
        blockTicks.tick(now, 65536, (pos, block) -> { BlockState state = getBlockState(pos); if (state.is(block)) state.tick(this, pos, random); });
        for (ServerPlayer player : players) { chunkSource.move(player); getChunkAt(player.blockPosition()).incrementInhabitedTime(1); }
        int randomTickSpeed = getGameRules().getInt(GameRules.RULE_RANDOMTICKING);
        for (LevelChunk chunk : List.copyOf(loadedChunks())) if (nearPlayer(chunk.getPos())) tickChunk(chunk, randomTickSpeed);
        for (BlockEntity be : blockEntities()) tickBlockEntity(be);
        raids.tick();
        for (Entity entity : List.copyOf(entities.values())) if (!entity.isRemoved() && !entity.isPassenger()) tickNonPassenger(entity);
        for (Entity entity : List.copyOf(entities.values())) if (entity.isRemoved()) { chunkSource.removeEntity(entity); NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this)); }
        entities.values().removeIf(Entity::isRemoved);
        players.removeIf(Entity::isRemoved);
    }

    /** Chunks within eight chunks of a player tick, as within the host's simulation distance. */
    private boolean nearPlayer(ChunkPos pos) {
        for (ServerPlayer player : players) if (Math.abs(player.chunkPosition().x - pos.x) <= 8 && Math.abs(player.chunkPosition().z - pos.z) <= 8) return true;
        return false;
    }

    /** A chunk's share of the level tick: precipitation on a random column while it rains, then random block ticks in each section. */
    public void tickChunk(LevelChunk chunk, int randomTickSpeed) {
        int x = chunk.getPos().getMinBlockX(), z = chunk.getPos().getMinBlockZ();
        // Thunderstorms strike no lightning here, unlike the game's chunk tick.
        if (isRaining() && random.nextInt(48) == 0) tickPrecipitation(new BlockPos(x + random.nextInt(16), 0, z + random.nextInt(16)));
        LevelChunkSection[] sections = chunk.getSections();
        for (int i = 0; i < sections.length; i++) {
            if (sections[i].hasOnlyAir()) continue;
            int y = chunk.getMinBuildHeight() + (i << 4);
            for (int n = 0; n < randomTickSpeed; n++) {
                BlockPos pos = new BlockPos(x + random.nextInt(16), y + random.nextInt(16), z + random.nextInt(16));
                BlockState state = sections[i].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
                if (!state.isAir()) state.randomTick(this, pos, random);
            }
        }
    }

    /** Snow settles on the top block of a column where it rains in cold air. */
    public void tickPrecipitation(BlockPos pos) {
        // Only snow is placed here. Unlike the game, water does not freeze into ice and the block
        // below the column gets no precipitation.
        BlockPos top = getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, pos);
        if (isRainingAt(top) && getBiome(top).value().coldEnoughToSnow(top) && getBlockState(top).isAir() && !getBlockState(top.below()).isAir())
            setBlockAndUpdate(top, Blocks.SNOW.defaultBlockState());
    }

    /** The host's weather clock: counts the clear, rain and thunder timers down, flips weather when one runs out, and eases the levels toward it. */
    private void advanceWeatherCycle() {
        if (!dimensionType().hasSkyLight()) return;
        if (getGameRules().getBoolean(GameRules.RULE_WEATHER_CYCLE)) {
            int clear = serverLevelData.getClearWeatherTime(), thunderTime = serverLevelData.getThunderTime(), rainTime = serverLevelData.getRainTime();
            boolean thundering = serverLevelData.isThundering(), raining = serverLevelData.isRaining();
            if (clear > 0) {
                clear--;
                thunderTime = thundering ? 0 : 1;
                rainTime = raining ? 0 : 1;
                thundering = false;
                raining = false;
            } else {
                if (thunderTime > 0) { if (--thunderTime == 0) thundering = !thundering; }
                else thunderTime = thundering ? 3600 + random.nextInt(12000) : 12000 + random.nextInt(168000);
                if (rainTime > 0) { if (--rainTime == 0) raining = !raining; }
                else rainTime = raining ? 12000 + random.nextInt(12000) : 12000 + random.nextInt(168000);
            }
            serverLevelData.setClearWeatherTime(clear);
            serverLevelData.setThunderTime(thunderTime);
            serverLevelData.setRainTime(rainTime);
            serverLevelData.setThundering(thundering);
            serverLevelData.setRaining(raining);
        }
        rainLevel = Math.max(0.0F, Math.min(1.0F, rainLevel + (serverLevelData.isRaining() ? 0.01F : -0.01F)));
        thunderLevel = Math.max(0.0F, Math.min(1.0F, thunderLevel + (serverLevelData.isThundering() ? 0.01F : -0.01F)));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void tickBlockEntity(BlockEntity be) {
        if (be.isRemoved() || !(be.getBlockState().getBlock() instanceof EntityBlock block)) return;
        BlockEntityTicker ticker = block.getTicker(this, be.getBlockState(), be.getType());
        if (ticker != null) ticker.tick(this, be.getBlockPos(), be.getBlockState(), be);
    }

    public Holder<Biome> getUncachedNoiseBiome(int x, int y, int z) { return chunkSource.getGenerator().getBiomeSource().getNoiseBiome(x, y, z, chunkSource.randomState().sampler()); }

    public void save(Object progressListener, boolean flush, boolean skipSave) { if (!skipSave) { chunkSource.save(flush); dataStorage.save(); } }
    /**
     * Only the world border is checked; the game also refuses positions under spawn protection.
     */
    @Override public boolean mayInteract(Player player, BlockPos pos) { return getWorldBorder().isWithinBounds(pos); }
    /**
     * Gives an empty flag set, where the game returns the features enabled in the world's data.
     */
    public FeatureFlagSet enabledFeatures() { return FeatureFlagSet.of(); }
    public Raids getRaids() { return raids; }
    public Raid getRaidAt(BlockPos pos) { return raids.getNearbyRaid(pos, 9216); }
    /** Whether entities at the position tick: its chunk is in entity-ticking range. */
    public boolean isPositionEntityTicking(BlockPos pos) { return chunkSource.chunkMap.getDistanceManager().inEntityTickingRange(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4)); }
    /** Villages are found through points of interest, which the stand-in does not keep; so no position is in one. */
    public boolean isVillage(BlockPos pos) { return false; }
    /** A counter that orders ticks scheduled in the same game tick. */
    public long nextSubTickCount() { return subTickCount++; }
    /** Particles go to clients; the stand-in has none, so none are sent. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return 0; }
}
