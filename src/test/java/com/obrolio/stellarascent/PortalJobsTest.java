/*
 * Starts the launcher as a child JVM, asks it to create a portal and reads its output line by line
 * until the creation answer yields the portal's UUID. It then sends two more commands and closes
 * the child's input. The first command sends a body through that portal. The second tries to arm
 * the player's UUID as a portal. The whole output must contain the transport message and the
 * refusal for a UUID that is not a loaded portal.
 */
package com.obrolio.stellarascent;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** /stellarportal on a portal that it created itself, whose UUID is read from the start's answer. */
class PortalJobsTest {
    /**
     * A group of 36 hex digits and hyphens matches the standard text form of a UUID.
     */
    private static final Pattern CREATED = Pattern.compile("Created and armed portal ([0-9a-f-]{36})");

    @Test
    void aCreatedPortalSendsABodyWhileAPlayerIsNoPortal() throws Exception {
        // The child writes UTF-8, which is the charset the reader below decodes with, so non-ASCII
        // answers are read intact.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dstdout.encoding=UTF-8",
                "-cp", System.getProperty("java.class.path"), "net.neoforged.fml.loading.ModLauncher", "--world", java.nio.file.Files.createTempDirectory("stellarascent-world").toString()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder all = new StringBuilder();
        try (Writer in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8)) {
            in.write("/gamemode creative\n/stellarportal create 100000000 100000000 64\n");
            in.flush();
            String portal = null;
            // The loop stops at the first UUID, at the end of output, or at a line starting
            // "Celestial portal:". A failed create therefore ends the wait and is not kept in the
            // buffer.
            for (String line; portal == null && (line = out.readLine()) != null && !line.startsWith("Celestial portal:"); ) {
                all.append(line).append('\n');
                Matcher m = CREATED.matcher(line);
                if (m.find()) portal = m.group(1);
            }
            assertNotNull(portal, () -> "no portal created in:\n" + all);
            // This is the offline-mode UUID scheme for a player named "Player", which is the
            // joined player's id, so the arm command targets a player.
            UUID player = UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8));
            in.write("/stellarportal send 4 " + portal + "\n/stellarportal arm " + player + "\n");
        }
        // All the remaining output is collected, including the answers to the send and arm
        // commands.
        for (String line; (line = out.readLine()) != null; ) all.append(line).append('\n');
        process.waitFor();
        for (String part : new String[]{"Transported Luna through the portal", "Celestial portal: That UUID is not a loaded Immersive Portal."})
            assertTrue(all.toString().contains(part), () -> "missing \"" + part + "\" in:\n" + all);
    }
}
