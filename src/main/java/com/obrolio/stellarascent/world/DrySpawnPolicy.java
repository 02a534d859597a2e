package com.obrolio.stellarascent.world;

/** Decides whether a surface position is dry and open enough for a spawn. */
public final class DrySpawnPolicy {
    /**
     * Every condition must hold: no water of any kind or foliage, solid ground underfoot and air
     * above.
     */
    public static boolean allowed(boolean ocean, boolean river, boolean fluid,
                                  boolean foliage, boolean solidFloor, boolean clearHeadroom) {
        return !ocean && !river && !fluid && !foliage && solidFloor && clearHeadroom;
    }
    private DrySpawnPolicy() {}
}
