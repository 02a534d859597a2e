/*
 * Methods through which a raid reports whether a habitat manages it, is bound to a habitat and
 * feature origin, and returns that habitat.
 */
package com.obrolio.stellarascent.world.huge;

import net.minecraft.core.BlockPos;

public interface PlanetRaid {
    boolean stellarAscent$managed();

    void stellarAscent$bind(HugeWorldRuntime.Habitat habitat, BlockPos featureOrigin);

    HugeWorldRuntime.Habitat stellarAscent$habitat();
}
