/*
 * Exposes three private MinecraftServer fields through accessor methods: the level storage access,
 * the server's executor, and the map from dimension keys to loaded server levels.
 */
package com.obrolio.stellarascent.mixin;

import java.util.Map;
import java.util.concurrent.Executor;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MinecraftServer.class)
public interface HugeSourceServerAccessor {
    @Accessor("storageSource")
    LevelStorageSource.LevelStorageAccess stellarAscent$storage();

    @Accessor("executor")
    Executor stellarAscent$executor();

    /**
     * The accessor returns the field's own map object, so changes made through it are changes to
     * the server's level map.
     */
    @Accessor("levels")
    Map<ResourceKey<Level>, ServerLevel> stellarAscent$levels();
}
