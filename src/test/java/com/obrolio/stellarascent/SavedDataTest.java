/*
 * Checks saved data in two ways. The start tests run Launch twice on the same temporary world
 * folder and compare the answers of the two runs with the parties file the first run left. The
 * unit tests build StellarBeaconSavedData in memory, save it into a CompoundTag and load it back,
 * or load a hand-made tag in the legacy form.
 */
package com.obrolio.stellarascent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrolio.stellarascent.world.StellarBeaconSavedData;
import com.obrolio.stellarascent.world.party.PartyData;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Saved data written to NBT and read back: across two starts on one world folder, and the beacon loader's rules. */
class SavedDataTest {
    @Test
    void secondStartOnTheWorldFolderKeepsTheFirstStartsState(@TempDir Path world) throws Exception {
        // The first run disables research and skips time, and "Your flight plan awaits." is
        // expected in its output as the first-join prompt.
        String first = Launch.run(world, "/astralpoints give Player 250", "/astralresearch disable", "/stellartime skip 2", "/spacecoords");
        String second = Launch.run(world, "/astralresearch", "/astralpoints give Player 5", "/spacecoords");
        assertTrue(first.contains("Your flight plan awaits."));
        // Research stays disabled: no first-join prompt.
        assertFalse(second.contains("Your flight plan awaits."));
        // The universe clock goes on from the skip (a new world's coordinates lie billions of units away).
        assertTrue(coordinates(first).distance(coordinates(second)) < 1.0E7, first + second);
        // The second start read the 250 AP back and added its 5; the journal's mission paid nothing, research being off.
        CompoundTag parties = NbtIo.readCompressed(world.resolve("data/stellarascent_parties_v1.dat"), NbtAccounter.unlimitedHeap());
        // This is the offline-mode UUID of the player named "Player", which is the key the party
        // data is stored under.
        UUID player = UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8));
        // The expected total comes from 250 given in the first run plus 5 in the second, 255, with
        // nothing from the mission.
        assertEquals(255, PartyData.load(parties.getCompound("data"), null).progress(player).research().points());
    }

    @Test
    void secondStartKeepsThePlayersCreativeMode(@TempDir Path world) throws Exception {
        Launch.run(world, "/gamemode creative");
        // The second run gives no gamemode command, so the Creative mode that /spacefly requires
        // must come from the first run's saved player.
        String second = Launch.run(world, "/spacefly 500");
        assertTrue(second.contains("Flight speed replaced: 500 blocks/s") && !second.contains("requires Creative mode"), second);
    }

    /**
     * Takes the last "Space coordinates" line and parses its last three space-separated tokens;
     * for example, "Space coordinates 1.0 2.0 -3.0" gives (1, 2, -3). If the phrase or a newline
     * after it is missing, substring gets -1 and throws.
     */
    private static Vector3d coordinates(String out) {
        int at = out.lastIndexOf("Space coordinates");
        String[] p = out.substring(at, out.indexOf('\n', at)).trim().split(" ");
        return new Vector3d(Double.parseDouble(p[p.length - 3]), Double.parseDouble(p[p.length - 2]), Double.parseDouble(p[p.length - 1]));
    }

    @Test
    void beaconsRoundTripThroughNbt() {
        StellarBeaconSavedData data = new StellarBeaconSavedData();
        UUID id = UUID.randomUUID();
        data.put(new StellarBeaconSavedData.Entry(id, "Home", "minecraft:overworld", 2, null, 1.5, 64.0, -3.0, 0xff0000));
        // The surface point is set after put and outside the entry, so the round trip must keep it
        // apart from the entry's fields.
        data.surfacePoint(id, new Vector3d(10.0, 20.0, 30.0));
        // The save takes null for its second argument, so the beacon data is written without a
        // registry provider.
        CompoundTag tag = data.save(new CompoundTag(), null);

        StellarBeaconSavedData loaded = StellarBeaconSavedData.load(tag);
        // The active lists must be equal after the load, so whatever the entry saved as active
        // must load that way.
        assertEquals(data.active(), loaded.active());
        assertEquals(new Vector3d(10.0, 20.0, 30.0), loaded.surfacePoint(id));
    }

    @Test
    void legacyDataLoadsInactiveUnderTheNewDefaultName() {
        CompoundTag row = new CompoundTag();
        UUID id = UUID.randomUUID();
        row.putUUID("Id", id);
        row.putString("Name", "Stellar Beacon");
        row.putBoolean("Active", true);
        ListTag list = new ListTag();
        list.add(row);
        // An empty compound sits beside the valid row; the load must not fail on it, and only the
        // row with an Id is then looked up.
        list.add(new CompoundTag());
        CompoundTag tag = new CompoundTag();
        tag.put("Beacons", list);

        StellarBeaconSavedData loaded = StellarBeaconSavedData.load(tag);
        // The legacy Active flag is set true, yet nothing loads as active.
        assertTrue(loaded.active().isEmpty());
        // The stored legacy name "Stellar Beacon" is expected to load as "Astral Beacon".
        assertEquals("Astral Beacon", loaded.entry(id).name());
        assertFalse(loaded.entry(id).active());
        // The row has no colour, so the entry gets the default 0x35d8ff, the same value
        // NavigationJobsTest gives its beacon.
        assertEquals(0x35d8ff, loaded.entry(id).color());
        // Renaming an id that was never loaded must return false.
        assertFalse(loaded.rename(UUID.randomUUID(), "Absent"));
    }
}
