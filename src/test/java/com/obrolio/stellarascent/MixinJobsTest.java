package com.obrolio.stellarascent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The start applies the mod's mixins: their effect seen through a command. */
class MixinJobsTest {
    @Test
    void theSpawnMixinJoinsTheHugeWorldPlayerAtTheFixedPointNotWhereTheHostPutIt() throws Exception {
        // The launcher puts the player at y 64; PlayerListSpawnMixin moves it to y 512 in the huge-world format.
        String output = Launch.run("/tp ~ ~ ~");
        // The echo of /tp ~ ~ ~ is the position left unchanged, so it shows where the join put the
        // player.
        assertTrue(output.contains("Teleported Player to 0.500000, 512.000000, 0.500000"), () -> output);
    }
}
