/*
 * Hands out one GenerationSnapshotLock per ServerLevel, created on its first request; weak keys
 * let a level and its lock be collected once nothing else refers to the level.
 */
package com.obrolio.stellarascent.world.huge;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

/** Registry for one generation lock per live server level. */
public final class SourceTerrainSnapshots {
    private static final Map<ServerLevel, GenerationSnapshotLock> locks =
            Collections.synchronizedMap(new WeakHashMap<>());

    public static GenerationSnapshotLock lock(ServerLevel level) {
        synchronized (locks) {
            return locks.computeIfAbsent(level, l -> new GenerationSnapshotLock());
        }
    }

    private SourceTerrainSnapshots() {}
}
