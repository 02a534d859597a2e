package com.obrolio.stellarascent;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The player's streamed planet terrain session (dry spawn, column pages, window) in single player, over the ticks of the client start. */
class TerrainJobsTest {
    @Test
    void theClientAcknowledgesTheWindowSoThePlayerStandsOnThePlanetAndPlanetFaceMovesIt() throws Exception {
        // A hundred ticks for the window to be acknowledged before the status, then thirty for
        // /planetface to take effect.
        List<String> lines = new ArrayList<>(Collections.nCopies(100, ""));
        lines.add("/stellarstatus");
        lines.add("/planetface top edge");
        lines.addAll(Collections.nCopies(30, ""));
        String out = Launch.run(List.of("client"), lines.toArray(String[]::new));
        // The mod's own client code acknowledges the prepared frame once its sections have arrived and compiled.
        assertTrue(out.contains("diameter=176974 unit blocks | local terrain"), () -> "no local terrain in:\n" + out);
        assertTrue(out.contains("Arriving on top of Aster."), () -> "no arrival in:\n" + out);
        // A disconnect would mean the session failed even if the earlier lines appeared.
        assertFalse(out.contains("lost connection"), () -> "the player was disconnected:\n" + out);
    }
}
