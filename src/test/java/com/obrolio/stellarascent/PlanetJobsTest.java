/*
 * Drives the client start with scripted input: creative mode, a landing or an asteroid approach, a
 * run of blank lines, then the commands under test. Each test checks that the output contains the
 * given phrases. land builds that script for a planet number. has checks every phrase and names
 * the first one missing, with the whole output.
 */
package com.obrolio.stellarascent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs of the player standing on a planet, from the client start: land, tick until the terrain is there, then act. */
class PlanetJobsTest {
    private static String land(int planet, int ticks, String... then) throws Exception {
        List<String> lines = new ArrayList<>(List.of("/gamemode creative", "/stellartravel land " + planet));
        // Each blank line gives the start one more turn before the commands that need terrain, so
        // 200 blanks means 200 such turns.
        lines.addAll(Collections.nCopies(ticks, ""));
        lines.addAll(List.of(then));
        // The "client" argument selects the client start, which the landing and terrain jobs run
        // under.
        return Launch.run(List.of("client"), lines.toArray(String[]::new));
    }

    private static void has(String output, String... parts) {
        for (String part : parts) assertTrue(output.contains(part), () -> "missing \"" + part + "\" in:\n" + output);
    }

    @Test
    void onSol1AShrubIsPlantedAndAFrozenSpecimenIsBuriedInTheGroundUnderThePlayer() throws Exception {
        has(land(1, 200, "/stellarflora plant shrub", "/stellarprehistoric"), "Planted ", "(shrub) at", "Frozen ", "blocks away");
    }

    @Test
    void theAllOceanSol4StillHasADryShoreToLandOn() throws Exception {
        has(land(5, 300, "/stellarstatus"), "| local terrain |");
    }

    @Test
    void aRockApproachedWithoutPoweredFlightIsLandedOnAndLeft() throws Exception {
        // The asteroid test builds its own script: an approach to belt 0, 300 blank turns, then a
        // leave command, with the approach and the return both expected in the output.
        List<String> lines = new ArrayList<>(List.of("/gamemode creative", "/stellarasteroids belt 0"));
        lines.addAll(Collections.nCopies(300, ""));
        lines.add("/stellarasteroids leave");
        has(Launch.run(List.of("client"), lines.toArray(String[]::new)), "Approaching asteroid -1", "Returned to orbital flight.");
    }
}
