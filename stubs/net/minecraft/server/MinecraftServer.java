// Plain stand-in for Minecraft's net.minecraft.server.MinecraftServer: only what this project calls.
package net.minecraft.server;

import net.minecraft.server.level.ServerPlayer;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.commands.Commands;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.level.storage.WorldData;

import org.slf4j.LoggerFactory;

/**
 * The server: its levels by dimension, players, commands, game rules and tick count, and a queue of
 * tasks run on the server thread (the thread that made it).
 */
public class MinecraftServer implements Executor {
    /**
     * The server thread is whichever thread built this object; Minecraft's server is handed a
     * thread of its own to run on.
     */
    private final Thread serverThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final RegistryAccess registryAccess;
    private final WorldData worldData;
    private final Path worldPath;
    private final LevelStorageSource.LevelStorageAccess storageSource;
    /** The executor that this server's levels are made with: its own task queue. */
    private final Executor executor = this;
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final GameRules gameRules = new GameRules();
    private final StructureTemplateManager structureManager = new StructureTemplateManager();
    private volatile boolean running = true;
    private boolean worldsDirty;
    private int tickCount;
    private float smoothedTickTime;

    /** A server over the built-in registries plus empty world-generation registries, which the caller may fill. */
    public MinecraftServer(WorldData worldData, Path worldPath) {
        this.worldData = worldData;
        this.worldPath = worldPath;
        this.storageSource = new LevelStorageSource.LevelStorageAccess(worldPath);
        List<Registry<?>> all = new ArrayList<>();
        BuiltInRegistries.REGISTRY.forEach(all::add);
        all.add(new MappedRegistry<>(Registries.BANNER_PATTERN));
        all.add(new MappedRegistry<>(Registries.BIOME));
        all.add(new MappedRegistry<>(Registries.DIMENSION_TYPE));
        all.add(new MappedRegistry<>(Registries.NOISE));
        all.add(new MappedRegistry<>(Registries.NOISE_SETTINGS));
        all.add(new MappedRegistry<>(Registries.STRUCTURE));
        all.add(new MappedRegistry<>(Registries.STRUCTURE_SET));
        all.add(new MappedRegistry<>(Registries.CONFIGURED_FEATURE));
        all.add(new MappedRegistry<>(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST));
        all.add(new MappedRegistry<>(Registries.ENCHANTMENT));
        this.registryAccess = new RegistryAccess.ImmutableRegistryAccess(all);
    }

    /** Adds a level under its dimension key. */
    public void addLevel(ServerLevel level) { levels.put(level.dimension(), level); }

    public RegistryAccess registryAccess() { return registryAccess; }
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public GameRules getGameRules() { return gameRules; }
    public StructureTemplateManager getStructureManager() { return structureManager; }
    public WorldData getWorldData() { return worldData; }
    public Path getWorldPath(LevelResource resource) { return worldPath.resolve(resource.id()).normalize(); }
    public int getTickCount() { return tickCount; }
    public float getCurrentSmoothedTickTime() { return smoothedTickTime; }
    public boolean isRunning() { return running; }
    /**
     * The waitForShutdown flag is ignored in this stub; Minecraft's server also joins its thread
     * when the flag is set.
     */
    public void halt(boolean waitForShutdown) { running = false; }
    public void markWorldsDirty() { worldsDirty = true; }
    /**
     * Every op gets level 4 and everyone else 0 here, where Minecraft reads the permission level
     * stored for each op.
     */
    public int getProfilePermissions(GameProfile profile) { return playerList.isOp(profile) ? 4 : 0; }
    /**
     * The forced flag, the difficulty lock and hardcore are ignored and players are not told of
     * the change, unlike Minecraft's setDifficulty.
     */
    public void setDifficulty(Difficulty difficulty, boolean forced) { if (worldData instanceof PrimaryLevelData data) data.setDifficulty(difficulty); }

    /** Saves the players, each level's saved data, and the level data to level.dat. */
    public boolean saveEverything(boolean suppressLog, boolean flush, boolean forced) {
        playerList.saveAll();
        for (ServerLevel level : levels.values()) level.save(null, flush, false);
        if (worldData instanceof PrimaryLevelData data) {
            CompoundTag root = new CompoundTag();
            root.put("Data", data.createTag());
            try {
                NbtIo.writeCompressed(root, worldPath.resolve("level.dat"));
            } catch (IOException e) {
                LoggerFactory.getLogger(MinecraftServer.class).error("Failed to save level {}", worldPath, e);
            }
        }
        worldsDirty = false;
        return true;
    }

    /** One server tick: counts it, runs the queued tasks and autosaves every 6000 ticks; the caller ticks the levels and posts the tick events. */
    public void tickServer(BooleanSupplier haveTime) {
        long start = System.nanoTime();
        tickCount++;
        runAllTasks();
        if (tickCount % 6000 == 0) saveEverything(true, false, false);
        for (ServerPlayer player : playerList.getPlayers()) if (player.connection != null) player.connection.tick();
        smoothedTickTime = smoothedTickTime * 0.8F + (System.nanoTime() - start) / 1_000_000.0F * 0.2F;
    }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Runs the task now on the server thread, or queues it for the server thread. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    public CompletableFuture<Void> submit(Runnable task) { return submit(() -> { task.run(); return null; }); }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        if (isSameThread()) return CompletableFuture.completedFuture(task.get());
        CompletableFuture<V> result = new CompletableFuture<>();
        tasks.add(() -> { try { result.complete(task.get()); } catch (Throwable t) { result.completeExceptionally(t); } });
        return result;
    }

    /** Runs queued tasks until the condition holds. */
    public void managedBlock(BooleanSupplier done) {
        while (!done.getAsBoolean()) {
            Runnable task = tasks.poll();
            if (task != null) task.run();
            else LockSupport.parkNanos(100_000L);
        }
    }

    public void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }
}
