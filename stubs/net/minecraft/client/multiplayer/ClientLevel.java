// Plain stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: only what this project calls.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelData;

/** The level the client sees: the entities it was sent, kept in the level's own maps. */
public class ClientLevel extends Level {
    private final ClientPacketListener connection;
    private final ClientChunkCache chunkSource;
    private final GameRules gameRules = new GameRules();
    private final BiomeManager biomeManager;

    /** The sky brightness factor, 1 at full day, falling as the sky darkens. */
    public float getSkyDarken(float partialTick) { return 1.0F - getSkyDarken() / 15.0F; }

    public ClientLevel(ClientPacketListener connection, LevelData levelData, ResourceKey<Level> dimension, RegistryAccess registryAccess, DimensionType dimensionType, long seed) {
        super(levelData, dimension, registryAccess, dimensionType, true, RandomSource.create(seed));
        this.connection = connection;
        this.biomeManager = new BiomeManager(this, BiomeManager.obfuscateSeed(seed));
        this.chunkSource = new ClientChunkCache(this, Minecraft.getInstance() == null ? 12 : Minecraft.getInstance().options.getEffectiveRenderDistance());
    }

    public void addEntity(Entity entity) { entities.put(entity.getUUID(), entity); }
    public void removeEntity(int id, Entity.RemovalReason reason) { Entity entity = getEntity(id); if (entity != null) { entity.setRemoved(reason); entities.remove(entity.getUUID()); } }
    /**
     * Old position and rotation are not saved before the tick, unlike Minecraft.
     */
    public void tickNonPassenger(Entity entity) { entity.tickCount++; entity.tick(); }
    /** The client's entity tick: each entity that rides nothing, riders after their vehicle. */
    public void tickEntities() {
        // Riders get tick() rather than rideTick(), and riders of riders are not ticked, unlike
        // Minecraft.
        for (Entity entity : java.util.List.copyOf(entities.values())) if (!entity.isRemoved() && !entity.isPassenger()) { tickNonPassenger(entity); for (Entity rider : entity.getPassengers()) tickNonPassenger(rider); }
    }
    /** The sky's colour seen from a position: day blue, darkening towards night with the sun's angle. */
    public Vec3 getSkyColor(Vec3 cameraPosition, float partialTick) {
        double day = Math.max(0.0, Math.min(1.0, Math.cos((getDayTime() % 24000L + partialTick) / 24000.0 * 2.0 * Math.PI - Math.PI / 2.0) * 2.0 + 0.5));
        return new Vec3(0.47 * day, 0.65 * day, day);
    }
    public Iterable<Entity> entitiesForRendering() { return entities.values(); }
    public ClientChunkCache getChunkSource() { return chunkSource; }
    public BiomeManager getBiomeManager() { return biomeManager; }
    int loadedChunkCount() { return chunkCount(); }

    @Override public GameRules getGameRules() { return gameRules; }

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof AbstractClientPlayer p) players.add(p);
        return players;
    }
}
