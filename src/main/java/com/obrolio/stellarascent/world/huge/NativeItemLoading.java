package com.obrolio.stellarascent.world.huge;

/** Per-entity flag for waiting on native terrain loading. */
public interface NativeItemLoading {
    /**
     * Mixin-style prefixed names keep these accessors from clashing with entity members.
     */
    boolean stellarAscent$terrainLoading();

    void stellarAscent$terrainLoading(boolean enabled);
}
