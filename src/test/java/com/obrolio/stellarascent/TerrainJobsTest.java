package com.obrolio.stellarascent;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The player's streamed planet terrain session (dry spawn, column pages, window) over the ticks of the start. */
class TerrainJobsTest {
    @Test
    void theSessionFindsADrySpawnAndPreparesItsWindowWhileThePlayerStaysConnected() throws Exception {
        String[] lines = new String[101];
        Arrays.fill(lines, "");
        lines[100] = "/stellarstatus";
        String out = Launch.run(lines);
        // The window waits for the client's acknowledgement of the prepared frame, which a start without a client never sends.
        assertTrue(out.contains("diameter=176974 unit blocks | preparing surface"), () -> "no prepared surface in:\n" + out);
        assertFalse(out.contains("lost connection"), () -> "the player was disconnected:\n" + out);
    }
}
