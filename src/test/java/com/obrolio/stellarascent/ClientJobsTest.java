/*
 * Starts the launcher with the "client" argument through Launch.run, sends five commands on its
 * standard input and checks the merged output for the shader count, the command replies and the
 * version, failing on an uncaught thread exception or an untranslated message key.
 */
package com.obrolio.stellarascent;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The client start (argument "client") and the client's resources: shaders and the language file. */
class ClientJobsTest {
    private static void has(String output, String... parts) {
        for (String part : parts) assertTrue(output.contains(part), () -> "missing \"" + part + "\" in:\n" + output);
    }

    @Test
    void clientStartRegistersEveryShaderFromTheModsFilesRunsTheCommandsToTheEndAndPrintsTranslatedText() throws Exception {
        String output = Launch.run(List.of("client"), "/gamemode creative", "/spacefly 100", "/stellarstatus",
                "/astralresearch open research life_support", "/stellarthruster break");
        has(output, "Client started: 13 shaders", "Flight speed replaced: 100 blocks/s", "1.0.0 | experimental",
                "No working thruster nearby to break");
        // A raw message key in the output means that text was printed without a translation.
        assertFalse(output.contains("Exception in thread") || output.contains("message.stellarascent.thruster_none"), output);
    }
}
