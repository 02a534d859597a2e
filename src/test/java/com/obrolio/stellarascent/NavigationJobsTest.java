/*
 * Runs the mod's start in this JVM with two track commands on standard input, capturing standard
 * output, and uses two bus listeners to set up a beacon selection between those commands. The
 * login listener stores the joined player. The first post-tick that finds that player takes it,
 * places an Astral Flight Assist two blocks east, stores a beacon named Home and hands the server
 * a selection request for it. The test then expects the answer asking for a selection to come
 * before the answer reporting that Home is tracked.
 */
package com.obrolio.stellarascent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrolio.stellarascent.network.NavigationRequest;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.StellarBeaconSavedData;
import com.obrolio.stellarascent.world.navigation.NavigationControls;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.ModLauncher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.junit.jupiter.api.Test;

/**
 * The Astral Flight Assist's beacon selection (action 4), which a client's click sends: the start has
 * no client, so the request is handed to the server's handler on the tick after the first command.
 * The start runs in this test's class loader (without the mixin loader), so its bus is the test's.
 */
class NavigationJobsTest {
    @Test
    void aBeaconSelectedInTheFlightAssistIsWhatTrackFollows() throws Exception {
        AtomicReference<ServerPlayer> joined = new AtomicReference<>();
        // Both listeners are registered before the start runs, so the start's bus delivers the
        // login and the ticks to them.
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, e -> joined.set((ServerPlayer) e.getEntity()));
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, e -> {
            // getAndSet(null) empties the slot, so the setup runs on one tick only; every later
            // tick finds null and returns.
            ServerPlayer player = joined.getAndSet(null);
            if (player == null) return;
            ServerLevel level = player.serverLevel();
            BlockPos assist = player.blockPosition().east(2);
            // Flag 3 makes the change notify neighbours and go to clients, as a normal placement
            // would.
            level.setBlock(assist, ModBlocks.ASTRAL_FLIGHT_ASSIST.get().defaultBlockState(), 3);
            UUID beacon = UUID.randomUUID();
            // The request below names this beacon by the string form of its UUID, so the entry
            // must already be stored when the request is handled.
            StellarBeaconSavedData.get(level).put(new StellarBeaconSavedData.Entry(beacon, "Home", "minecraft:overworld", 0, null, 0, 64, 0, 0x35d8ff));
            // The request points at the assist placed above, so the selection is made through that
            // block.
            NavigationControls.receive(player, new NavigationRequest(assist, 4, beacon.toString(), 0));
        });
        // The real streams are kept so the finally block can restore them; otherwise later code in
        // this JVM would read from the byte array and write into the buffer.
        InputStream stdin = System.in;
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The first track runs before the selection is made and the second after it, so each
            // of the two expected answers has its own command.
            System.setIn(new ByteArrayInputStream("/stellarbeacon track\n/stellarbeacon track\n".getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
            // The start ends once its scripted input is used up, so the buffer holds every answer
            // when it is read below.
            ModLauncher.start(new String[] {"--world", java.nio.file.Files.createTempDirectory("stellarascent-world").toString()});
        } finally {
            System.setIn(stdin);
            System.setOut(stdout);
        }
        String text = out.toString(StandardCharsets.UTF_8);
        // A missing text gives -1, so the check needs the prompt to be found and "Tracking Home"
        // to come later, for example 120 and 480.
        int before = text.indexOf("Select an active beacon in Astral Flight Assist."), after = text.indexOf("Tracking Home");
        assertTrue(before >= 0 && after > before, text);
    }
}
