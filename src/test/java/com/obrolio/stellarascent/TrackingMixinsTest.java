/*
 * Runs Pairing.run through Launch.inMixinLoader, so the chunk map's tracking runs with the mod's
 * mixin. It builds a server and places a player at (0.5, 64, 0.5). It then adds two zombies two
 * blocks east of the player, the first tagged with TransitCorpses.TAG and the second plain. For
 * each zombie it reads by reflection whether the player's connection is in its tracked entry's
 * seenBy set. The expected result is that the corpse is unseen and the plain zombie is seen.
 */
package com.obrolio.stellarascent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;
import com.obrolio.stellarascent.world.huge.TransitCorpses;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.fml.loading.ModLauncher;

import org.junit.jupiter.api.Test;

/** The entity tracking mixin at the chunk map's TrackedEntity, its rule seen on classes loaded through the start's Mixin loader. */
class TrackingMixinsTest {
    @Test
    void aTransitCorpseWithoutItsLiveEntryIsSeenByNoOneEvenNextToThePlayer() throws Exception {
        assertEquals(List.of(false, true), Launch.inMixinLoader(Pairing.class));
    }

    /** A zombie tagged as a transit corpse and a plain one, each two blocks from the joined player: whether each is paired. */
    public static final class Pairing {
        public static List<Boolean> run() throws Exception {
            ModLauncher.bootstrap();
            MinecraftServer server = ModLauncher.createServer(Files.createTempDirectory("stellarascent-world"));
            ServerLevel level = server.overworld();
            GameProfile profile = new GameProfile(UUID.randomUUID(), "Player");
            ServerPlayer player = new ServerPlayer(server, level, profile, ClientInformation.createDefault());
            player.moveTo(0.5, 64.0, 0.5, 0.0F, 0.0F);
            // Placing the player gives it a connection and puts it on the server's player list, so
            // the chunk map can pair entities with it.
            server.getPlayerList().placeNewPlayer(new Connection(PacketFlow.SERVERBOUND), player, CommonListenerCookie.createInitial(profile, false));
            List<Boolean> seen = new ArrayList<>();
            // Both zombies stand at the same spot, so the tag is the only difference between them.
            for (boolean corpse : new boolean[] {true, false}) {
                Entity zombie = EntityType.ZOMBIE.create(level);
                zombie.moveTo(2.5, 64.0, 0.5);
                // The tag is the only corpse marker set here.
                if (corpse) zombie.getPersistentData().putBoolean(TransitCorpses.TAG, true);
                // Adding the entity creates its tracked entry, and pairing is read at once without
                // a tick.
                level.addFreshEntity(zombie);
                seen.add(seenBy(level.getChunkSource().chunkMap, zombie).contains(player.connection));
            }
            return seen;
        }

        /**
         * entityMap is keyed by entity id, and its value's seenBy set holds the connections that
         * entity is sent to. If either field is not found by that name, a
         * ReflectiveOperationException is thrown.
         */
        private static Set<?> seenBy(ChunkMap map, Entity entity) throws ReflectiveOperationException {
            Field entities = ChunkMap.class.getDeclaredField("entityMap");
            entities.setAccessible(true);
            Object tracked = ((Map<?, ?>) entities.get(map)).get(entity.getId());
            Field seenBy = tracked.getClass().getDeclaredField("seenBy");
            seenBy.setAccessible(true);
            return (Set<?>) seenBy.get(tracked);
        }
    }
}
