/*
 * Checks the pocket speedometer's reading in two ways. The first test runs the launcher as a child
 * JVM that prints payloads, feeds it commands and checks that no PocketSpeedPacket appears before
 * the give answer and that one appears after it. The second test builds a server and a placed
 * player in this JVM, wraps each handleMovePlayer call in PlayerSpeedMotion.begin and end, and
 * reads PlayerSpaceSpeed.sample after a normal step and after a teleport-length jump.
 */
package com.obrolio.stellarascent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.PlayerSpaceSpeed;
import com.obrolio.stellarascent.world.PlayerSpeedMotion;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.ModLauncher;

import org.junit.jupiter.api.Test;

/** Payloads sent where the code implies: the pocket speedometer's reading. */
class PayloadJobsTest {
    @Test
    void aCarriedPocketSpeedometerIsSentItsReadingEachTick() throws Exception {
        // The child uses the same Java executable and class path as the test, so it loads the same
        // mod and libraries.
        Path java = Path.of(System.getProperty("java.home"), "bin", "java");
        Process process = new ProcessBuilder(java.toString(), "-Dnetwork.printPayloads=true", "-cp", System.getProperty("java.class.path"),
                "net.neoforged.fml.loading.ModLauncher", "--world", Files.createTempDirectory("stellarascent-world").toString()).redirectErrorStream(true).start();
        // The two /stellarstatus lines put turns before and after the give, so the output can show
        // payloads from the time without the item and from the time with it.
        process.getOutputStream().write("/stellarstatus\n/give @s stellarascent:pocket_speedometer\n/stellarstatus\n".getBytes(StandardCharsets.UTF_8));
        // Closing the child's input ends its command stream, so it can finish and close its
        // output.
        process.getOutputStream().close();
        // readAllBytes returns only at the end of the child's output, so waitFor below just bounds
        // the wait for the exit.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor(120, TimeUnit.SECONDS);
        int given = out.indexOf("Gave 1 [stellarascent:pocket_speedometer] to Player");
        // given > 0 requires earlier output. Everything before the give answer must be free of the
        // packet, so no reading goes out while the item is not carried.
        assertTrue(given > 0 && !out.substring(0, given).contains("PocketSpeedPacket"), out);
        assertTrue(out.indexOf("Payload to Player: PocketSpeedPacket[", given) > 0, out);
    }

    /**
     * The step (0.5, 0, -1.2) has length √1.69 = 1.3 blocks, and 1.3 × 20 ticks per second gives
     * the expected 26.0.
     */
    @Test
    void anAcceptedMoveIsReadAsTheSpeedOfThatTickAndATeleportLengthJumpIsNot() throws Exception {
        ServerPlayer player = player();
        player.getInventory().add(new ItemStack(ModItems.POCKET_SPEEDOMETER.get()));
        move(player, 0.5, 0.0, -1.2);
        assertEquals(26.0, PlayerSpaceSpeed.sample(player), 1e-9);
        // This moves the player's tick count past the tick of the first sample before the second
        // move.
        player.tickCount += 10;
        // By the same rule, 100 blocks in one tick would read 2000. The expected reading is 0, so
        // a jump this long does not count as speed.
        move(player, 100.0, 0.0, 0.0);
        assertEquals(0.0, PlayerSpaceSpeed.sample(player));
    }

    /** A move as the client reports it, measured as PlayerSpeedMotionMixin measures it around the handler. */
    private static void move(ServerPlayer player, double dx, double dy, double dz) {
        // The false flag is passed the same way to begin and to end.
        PlayerSpeedMotion.begin(player, false);
        player.connection.handleMovePlayer(new ServerboundMovePlayerPacket(player.getX() + dx, player.getY() + dy, player.getZ() + dz, 0.0F, 0.0F));
        PlayerSpeedMotion.end(player, false);
    }

    private static ServerPlayer player() throws Exception {
        // bootstrap must come before createServer, because the server needs the bootstrapped
        // registries.
        ModLauncher.bootstrap();
        MinecraftServer server = ModLauncher.createServer(Files.createTempDirectory("payload-test"));
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Mover");
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
        player.moveTo(0.5, 64.0, 0.5, 0.0F, 0.0F);
        // Placing the player gives it the connection listener that move() calls handleMovePlayer
        // on.
        server.getPlayerList().placeNewPlayer(new Connection(PacketFlow.SERVERBOUND), player, CommonListenerCookie.createInitial(profile, false));
        return player;
    }
}
