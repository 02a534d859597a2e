/*
 * Each test but one sends its commands through Launch.run to a fresh launcher process and world
 * and checks that every expected reply, refusals included, appears in the merged output; the
 * galaxy cell test calls GalaxyCoordinates directly in the test JVM.
 */
package com.obrolio.stellarascent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrolio.stellarascent.universe.GalaxyCoordinates;

import org.junit.jupiter.api.Test;

/** Each server job of the mod, typed at the start as the operator player. */
class JobsTest {
    /**
     * No start arguments, and a temporary world folder that Launch deletes afterwards.
     */
    private static String run(String... commands) throws Exception {
        return Launch.run(commands);
    }

    private static void has(String output, String... parts) {
        for (String part : parts) assertTrue(output.contains(part), () -> "missing \"" + part + "\" in:\n" + output);
    }

    @Test
    void modStartsAndAStatusAnswersWithItsVersionWhileAMistypedCommandIsRefused() throws Exception {
        // The second command is misspelled on purpose and must be refused.
        has(run("/stellarstatus", "/stelarstatus"), "1.0.0 | experimental 1:72", "Unknown or incomplete command");
    }

    @Test
    void flightSpeedBranchesAndTheirRefusals() throws Exception {
        // The first /spacefly 500 comes before creative mode and is refused; maxspeed sets
        // 1.00e+22, and /flightspeed 0 falls below the 0.05 minimum.
        has(run("/spacefly status", "/spacefly 500", "/gamemode creative", "/spacefly 500", "/spacefly build 5", "/spacefly maxspeed",
                "/spacefly assist off", "/spacefly coast", "/spaceflight disable", "/flightspeed 0"),
                "Space flight requires Creative mode.", "Flight speed replaced: 500 blocks/s", "Build flight on: 5 blocks/s",
                "Flight speed replaced: 1.00e+22 blocks/s", "Hover assist off", "Orbital coast", "Space flight disabled.",
                "Double must not be less than 0.05");
    }

    @Test
    void circularOrbitAroundANamedPlanet() throws Exception {
        // Index 1 picks the first listed body, Sol-1, as the travel list test also shows.
        has(run("/gamemode creative", "/stellarorbit circular 1"), "Circular orbit around Sol-1: radius");
    }

    @Test
    void weatherAndTimeSkip() throws Exception {
        // A time skip of 0 is refused by the 0.001 minimum.
        has(run("/stellarweather acid_rain", "/stellarweather clear", "/stellartime skip 2.5", "/stellartime 0"),
                "Acid rain enabled on Aster for 10 minutes.", "cleared on Aster.", "Advanced 2.5 years.",
                "Double must not be less than 0.001");
    }

    @Test
    void giantCreaturesAndAliens() throws Exception {
        // An unknown alien kind fails argument parsing.
        has(run("/spacewhale", "/planetworm", "/stellaralien humanoid", "/stellaralien nosuch"),
                "stellar whale is now orbiting Aster", "worm is burrowing beneath your location on Aster",
                "| humanoid |", "Incorrect argument for command");
    }

    @Test
    void lifeReportAndEndArena() throws Exception {
        // A fresh world holds no dragon arena, so only the refusal can be checked.
        has(run("/stellarlife", "/stellarend dragon"), "Life on Aster:", "No Ender Dragon arena is loaded in this world.");
    }

    @Test
    void travelListsTheSystemAndStarTravelSearchesTheCatalogue() throws Exception {
        has(run("/stellartravel list", "/stellartravel info 1", "/gamemode creative", "/stellartravel star red_dwarf"),
                "1: Sol-1 [PLANET", "Sol-1 |", "Searching the star catalogue for a red dwarf");
    }

    @Test
    void asteroidsAndImpacts() throws Exception {
        // A belt of 5000 exceeds the 2047 limit, and the launch line fails parsing with the error
        // marker placed right after its rock argument.
        has(run("/stellarasteroids list", "/stellarasteroids belt 5000", "/stellarimpact status", "/stellarimpact launch 1 10 100 rock"),
                "Nearest asteroids", "Integer must not be more than 2047", "simulated debris bodies", "...0 100 rock<--[HERE]");
    }

    @Test
    void cosmosAndPortals() throws Exception {
        // No gamemode command runs first, so the portal command meets the Creative-only refusal.
        has(run("/stellarcosmos info", "/stellarportal create 3 3 1"), "black hole 4.300e+06 solar masses",
                "Celestial portal controls are Creative-only.");
    }

    @Test
    void aGalaxyCellWhoseLegacyHandleIsTakenGetsAPairOfItsOwn() {
        long seed = 4040L; double cell = 2_500_000;
        // Resets the table for this seed with an empty array before any lookup.
        GalaxyCoordinates.reset(seed, new long[0]);
        // Cells outside the legacy range take new pairs from the top: (-64,-64,-32) with its
        // partner (-63,-64,-32), then three more, the last of them handle 1048566.
        GalaxyCoordinates.lookup(seed, -64 * cell, -64 * cell, -32 * cell, true);
        // x takes 1000, 1002 and 1004: the three further pairs.
        for (int x = 1000; x <= 1004; x += 2) GalaxyCoordinates.lookup(seed, x * cell, 0, 0, true);
        // 1048566 is the legacy handle of (62,-64,-32), so that cell needs a new pair.
        int id = GalaxyCoordinates.lookup(seed, 62 * cell, -64 * cell, -32 * cell, true);
        // The handle returned must map back to (62,-64,-32) itself, not to the cell whose pair
        // took 1048566.
        assertEquals(new GalaxyCoordinates.Cell(62, -64, -32), GalaxyCoordinates.cell(seed, id));
    }

    @Test
    void beaconsUnderBothNames() throws Exception {
        // Both command names answer, each with its empty-state refusal.
        has(run("/astralbeacon list", "/stellarbeacon rename x"), "No astral beacons registered.", "No beacon is selected.");
    }

    @Test
    void researchPointsPagesAndSwitches() throws Exception {
        // Player is the name of the operator who types the commands.
        has(run("/astralpoints give Player 50", "/astralresearch open research nosuchpage", "/astralresearch unlockall",
                "/astralresearch disable"), "Added 50 AP", "Unknown Astral Research page.",
                "All Astral Research blueprints and upgrades unlocked.", "Astral Research disabled for this world.");
    }

    @Test
    void geneticsFloraAndPrehistory() throws Exception {
        has(run("/dna sample mob egg_layer", "/stellarflora give fern", "/stellarprehistoric list"), "DNA sample given.",
                "(fern, seed 25)", "0: Tundra mammoth");
    }

    @Test
    void theUniverseMovesThePlayersSpaceCoordinatesAsTheServerTicks() throws Exception {
        // Two /spacecoords lines with ten blank lines between them, giving the server time to tick
        // before the second reading.
        String[] lines = new String[12];
        java.util.Arrays.fill(lines, "");
        lines[0] = "/spacecoords";
        lines[11] = "/spacecoords";
        // Keeps only the coordinate replies; there must be exactly two, and they must differ.
        var coordinates = run(lines).lines().filter(line -> line.startsWith("Space coordinates")).toList();
        assertTrue(coordinates.size() == 2 && !coordinates.get(0).equals(coordinates.get(1)), () -> "no motion in " + coordinates);
    }

    @Test
    void planetFaceNavigationAndThrusters() throws Exception {
        // The expected reply shows the player at the start stands on no planet, so planetface is
        // refused while tracking and the thruster check still answer.
        has(run("/planetface top edge", "/spacecoords track 36 1.0 2.0 3.0", "/stellarthruster break"),
                "Stand on a planet first.", "Tracking space coordinates 36 1.0 2.0 3.0", "No working thruster nearby to break");
    }
}
