package com.obrolio.stellarascent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A validation fixture of the mod, turned on by its system properties, run over the ticks of the start. */
class FixtureJobsTest {
    @Test
    void theRespawnPlanetFixturePassesOnTheStart() throws Exception {
        String out = Launch.run(List.of("-Dstellarascent.respawnPlanetValidation=true", "-Dstellarascent.hugeGameplayValidation=true"),
                Collections.nCopies(1000, "").toArray(String[]::new));
        assertTrue(out.contains("RESPAWN PLANET VALIDATION PASSED"), () -> "the fixture did not pass:\n" + out);
    }
}
